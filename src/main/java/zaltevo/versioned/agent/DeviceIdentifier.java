package zaltevo.versioned.agent;

import zaltevo.trace.Trace;
import zaltevo.versioned.symbol.UnicodeTranslator;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;

public class DeviceIdentifier {
   public static final int STD_INQUIRY = 18;
   public static final int STD_INQUIRY_LENGTH = 36;
   public static final int HW_VERSION_VPD_PAGE = 192;
   public static final int HW_VERSION_VPD_PAGE_LENGTH = 158;
   public static final int FW_VERSION_VPD_PAGE = 193;
   public static final int FW_VERSION_VPD_PAGE_LENGTH = 255;
   public static final int SW_VERSION_VPD_PAGE = 194;
   public static final int SW_VERSION_VPD_PAGE_LENGTH = 255;
   public static final int EXTENDED_ID_PAGE = 200;
   public static final int EXTENDED_ID_PAGE_LENGTH = 255;
   public static final int EVPD_ON = 1;
   public static final int MAX_LUN_SUPPORTED = 31;
   public static final int OWNEDLUN_OFFSET = 0;
   public static final int PRODUCTID_OFFSET = 16;
   public static final int PRODUCTID_LENGTH = 15;
   public static final String UNIVERSALXPORT = "Universal Xport";
   public static final int STAMP_OFFSET = 4;
   public static final int STAMP_LENGTH = 4;
   public static final String S4HWSTAMP = "hwr4";
   public static final String S4FWSTAMP = "fwr4";
   public static final String S4SWSTAMP = "swr4";
   public static final int VOLUNIQUEIDLENGTH_OFFSET = 11;
   public static final int VOLUNIQUEID_OFFSET = 12;
   public static final int VOLUSRLABELLENGTH_OFFSET = 28;
   public static final int VOLUSRLABEL_OFFSET = 29;
   public static final int SAUSRLABELLENGTH_OFFSET = 106;
   public static final int SAUSRLABEL_OFFSET = 107;
   public static final int LUN_OFFSET = 167;
   private static String[] hexTable = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "a", "b", "c", "d", "e", "f"};
   private static final int SLEEPTIMEINCREMENT = 100;
   private static final int SLEEPTIMEMAX = 2000;
   private static Trace trace = Trace.getTrace();

   // Reads 8 bytes starting at startPosition as a big-endian value.
   private static long bytesToLong(byte[] inBuff, int startPosition) {
      long sum = 0;
      if (inBuff.length - startPosition < 8) {
         throw new RuntimeException(new StringBuffer().append("DeviceIdentifier.bytesToLong() called with startPosition=").append(startPosition).append(" and a buffer of length ").append(inBuff.length).toString());
      } else {
         int endPosition = startPosition + 8 - 1;
         int shiftBits = 0;

         for(int i = endPosition; i >= startPosition; shiftBits += 8) {
            sum = sum + ((long)(inBuff[i] & 255) << shiftBits);
            --i;
         }

         return sum;
      }
   }

   public static void getInquiryDataThruUTM(String deviceID, byte[] cdb, byte[] inquiryData, UTMDevice dev, int lun) throws IOException {
      int responseIndex = 0;
      int utmStatus = 0;
      int status = 0;
      int sleepTime = 0;
      int token = 513;
      byte[] utmCommand = new byte[512];
      byte[] utmToken = new byte[512];

      int serverToken;
      for(serverToken = 0; serverToken < 512; ++serverToken) {
         utmCommand[serverToken] = 0;
         utmToken[serverToken] = 0;
      }

      // Ask the controller which token to use for the inquiry command
      UTMDevice.setAsciiBytes("|MagicCookieEnablesfeaturesforRAIDManagement| |tnemeganaMDIARrofserutaefselbanEeikooCcigaM| UTM UTM UTM UTM    MTU MTU MTU MTU $", utmCommand, 0);
      UTMDevice.intTo4Bytes(UTMDevice.generateHostTag(), utmCommand, 160);
      UTMDevice.setAsciiBytes("Get UTM Token Value", utmCommand, 184);
      dev.write(token, utmCommand, 1);

      try {
         Thread.sleep(10L);
      } catch (Exception e) {
         ;
      }

      dev.read(token, utmToken, 1);
      UTMDevice.bytesToInt(utmToken, 40);
      serverToken = UTMDevice.bytesToInt(utmToken, 52);
      byte[] readCommand = new byte[512];
      byte[] serverResponse = new byte[512];

      for(int i = 0; i < 512; ++i) {
         readCommand[i] = 0;
         serverResponse[i] = 0;
      }

      UTMDevice.setAsciiBytes("|MagicCookieEnablesfeaturesforRAIDManagement| |tnemeganaMDIARrofserutaefselbanEeikooCcigaM| UTM UTM UTM UTM    MTU MTU MTU MTU $", readCommand, 0);
      UTMDevice.intTo4Bytes(UTMDevice.generateHostTag(), readCommand, 160);
      readCommand[168] = cdb[0];
      readCommand[169] = cdb[1];
      readCommand[170] = cdb[2];
      readCommand[171] = cdb[3];
      readCommand[172] = cdb[4];
      readCommand[173] = cdb[5];
      UTMDevice.intTo4Bytes(lun, readCommand, 164);
      Trace.startGroup(3);
      Trace.printf(3, "UTMDevice: Issuing the write command to token 0x%x", new Integer(serverToken));
      Trace.printBuffer(3, "", readCommand);
      Trace.endGroup(3);
      dev.write(serverToken, readCommand, 1);

      try {
         Thread.sleep(40L);
      } catch (Exception e) {
         ;
      }

      // Poll for the response until the UTM status clears or the wait limit is exceeded
      while(true) {
         dev.read(serverToken, serverResponse, 1);
         int scsiStatus = UTMDevice.bytesToInt(serverResponse, 44);
         utmStatus = UTMDevice.bytesToInt(serverResponse, 40);
         if (utmStatus == 0) {
            if (scsiStatus != 0) {
               throw new IOException(new StringBuffer().append("DeviceIdentifier scsiStatus and UTMStatus is ").append(scsiStatus).append(utmStatus).toString());
            }

            Trace.startGroup(3);
            Trace.printf(3, "UTMDevice: Issued the read command to token 0x%x", new Integer(serverToken));
            Trace.printBuffer(3, "", serverResponse);
            Trace.endGroup(3);

            for(int i = 0; i < inquiryData.length; ++i) {
               inquiryData[i] = serverResponse[i + 52];
            }

            return;
         }

         if (sleepTime > 2000) {
            throw new IOException(new StringBuffer().append("DeviceIdentifier scsiStatus and UTMStatus is ").append(scsiStatus).append(utmStatus).toString());
         }

         sleepTime += 100;

         try {
            Thread.sleep(100L);
         } catch (Exception e) {
            ;
         }
      }
   }

   public static void main(String[] args) {
      String[] allDevs = null;
      String deviceID = null;
      int deviceAccess = 0;
      int accessible = 0;
      int lun = 0;
      int responseIndex = 0;
      int status = 0;
      int success = 0;
      boolean nativeAvailable = true;
      boolean tryAgain = true;
      String versionString = new StringBuffer().append(AgentResource.getString("SM7DEVICES")).append(VersionStamp.getVersion()).toString();
      String title = new StringBuffer().append(versionString).append("\n").toString();
      title = new StringBuffer().append(title).append(AgentResource.getString("BUILT")).append(VersionStamp.getBuildTime()).toString();
      title = new StringBuffer().append(title).append("\n").toString();
      title = new StringBuffer().append(title).append(AgentResource.getString("COPYRIGHT")).toString();
      title = new StringBuffer().append(title).append("\n").toString();
      AgentServer.displayMessage(0, title);

      try {
         UTMDevice.loadAgentLibrary();
         allDevs = UTMDevice.nativeGetAllDiskDevices();
      } catch (IOException e) {
         AgentServer.outputAllMessages();
         System.exit(1);
      }

      for(int cnt = 0; cnt < allDevs.length; ++cnt) {
         boolean isUTM = false;

         UTMDevice dev;
         try {
            dev = new UTMDevice(allDevs[cnt], tryAgain);
         } catch (IOException e) {
            continue;
         }

         byte[] inquiryCDB = new byte[6];
         byte[] inquiryData = new byte[36];
         inquiryCDB[0] = 18;
         inquiryCDB[4] = 36;

         try {
            dev.doSCSIInquiry(inquiryCDB, inquiryData, lun);
         } catch (IOException e) {
            dev.close();
            continue;
         } catch (NoSuchAlgorithmException e) {
            // Native inquiry is unavailable; fall back to UTM from now on
            nativeAvailable = false;
         }

         if (!nativeAvailable) {
            isUTM = performInquiryThruUTM(dev, allDevs[cnt]);
         } else {
            isUTM = performNativeInquiry(dev, allDevs[cnt]);
         }

         if (isUTM) {
            success = 1;
         }
      }

      if (success == 0) {
         AgentServer.displayMessage(0, AgentResource.getString("NO_DEVICES_FOUND"));
         System.exit(1);
      }

      AgentServer.outputAllMessages();
      System.exit(0);
   }

   private static boolean performInquiryThruUTM(UTMDevice dev, String deviceID) {
      String productID = null;
      int deviceAccess = 0;
      boolean nonZeroFound = false;
      long wwn = 0L;
      String volumeUserLabel = null;
      String volumeID = null;
      String arrayName = null;
      int responseIndex = 0;
      byte[] data = new byte[512];

      try {
         if (!UTMDevice.isUTMDevice(deviceID, data)) {
            dev.close();
            return false;
         }

         int arrayLength = UTMDevice.bytesToInt(data, 93);
      } catch (IOException e) {
         dev.close();
         return false;
      }

      for(int lun = 0; lun <= 31; ++lun) {
         try {
            byte[] cdb = new byte[6];
            byte[] inquiryData = new byte[36];
            cdb[0] = 18;
            cdb[4] = 36;
            getInquiryDataThruUTM(deviceID, cdb, inquiryData, dev, lun);
            if (inquiryData[0] != 0) {
               continue;
            }

            productID = new String(inquiryData, 16, 15);
            int second_data_length = 158;
            cdb = new byte[6];
            inquiryData = new byte[second_data_length];
            cdb[0] = 18;
            cdb[1] = 1;
            cdb[2] = -64;
            cdb[4] = -98;
            getInquiryDataThruUTM(deviceID, cdb, inquiryData, dev, lun);
            String hwStamp = new String(inquiryData, 4, 4);
            if (!hwStamp.equals("hwr4")) {
               continue;
            }

            int third_data_length = 255;
            cdb = new byte[6];
            inquiryData = new byte[third_data_length];
            cdb[0] = 18;
            cdb[1] = 1;
            cdb[2] = -63;
            cdb[4] = -1;
            getInquiryDataThruUTM(deviceID, cdb, inquiryData, dev, lun);
            String fwStamp = new String(inquiryData, 4, 4);
            if (!fwStamp.equals("fwr4")) {
               continue;
            }

            int fourth_data_length = 255;
            cdb = new byte[6];
            inquiryData = new byte[fourth_data_length];
            cdb[0] = 18;
            cdb[1] = 1;
            cdb[2] = -62;
            cdb[4] = -1;
            getInquiryDataThruUTM(deviceID, cdb, inquiryData, dev, lun);
            String swStamp = new String(inquiryData, 4, 4);
            if (!swStamp.equals("swr4")) {
               continue;
            }

            int fifth_data_length = 255;
            cdb = new byte[6];
            inquiryData = new byte[fifth_data_length];
            cdb[0] = 18;
            cdb[1] = 1;
            cdb[2] = -56;
            cdb[4] = -1;
            getInquiryDataThruUTM(deviceID, cdb, inquiryData, dev, lun);
            byte saUserLabelLength = inquiryData[106];
            byte[] origSAUserLabelBytes = new byte[saUserLabelLength];

            for(int i = 0; i < saUserLabelLength; ++i) {
               origSAUserLabelBytes[i] = inquiryData[107 + i];
            }

            arrayName = UnicodeTranslator.getString(origSAUserLabelBytes).trim();
            if (productID.equals("Universal Xport")) {
               volumeUserLabel = "Access volume";
            } else {
               byte volUserLabelLength = inquiryData[28];
               byte[] origVolUserLabelBytes = new byte[volUserLabelLength];

               for(int i = 0; i < volUserLabelLength; ++i) {
                  origVolUserLabelBytes[i] = inquiryData[29 + i];
               }

               volumeUserLabel = UnicodeTranslator.getString(origVolUserLabelBytes).trim();
            }

            wwn = bytesToLong(inquiryData, 167);
            byte uniqueIDLength = inquiryData[11];
            byte[] uniqueID = new byte[uniqueIDLength];
            nonZeroFound = false;

            for(int i = 0; i < uniqueIDLength; ++i) {
               uniqueID[i] = inquiryData[12 + i];
               if (uniqueID[i] != 0) {
                  nonZeroFound = true;
               }
            }

            if (!nonZeroFound) {
               continue;
            }

            volumeID = toHexNoSpaces(uniqueID);
         } catch (IOException e) {
            continue;
         }

         Object[] args = new Object[]{dev.getOSNameForLUN(lun, deviceID), arrayName, volumeUserLabel, Long.toString(wwn), volumeID};
         AgentServer.displayMessage(0, MessageFormat.format(AgentResource.getString("SM7DEVICES_OUTPUT"), args));
      }

      dev.close();
      return true;
   }

   private static boolean performNativeInquiry(UTMDevice dev, String deviceID) {
      int lun = 0;
      String productID = null;
      int deviceAccess = 0;
      boolean nonZeroFound = false;
      long wwn = 0L;
      String volumeUserLabel = null;
      String volumeID = null;
      String arrayName = null;
      int responseIndex = 0;

      try {
         byte[] cdb = new byte[6];
         byte[] inquiryData = new byte[36];
         cdb[0] = 18;
         cdb[4] = 36;
         dev.doSCSIInquiry(cdb, inquiryData, lun);
         productID = new String(inquiryData, 16, 15);
         int second_data_length = 158;
         cdb = new byte[6];
         inquiryData = new byte[second_data_length];
         cdb[0] = 18;
         cdb[1] = 1;
         cdb[2] = -64;
         cdb[4] = -98;
         dev.doSCSIInquiry(cdb, inquiryData, lun);
         String hwStamp = new String(inquiryData, 4, 4);
         if (!hwStamp.equals("hwr4")) {
            dev.close();
            return false;
         }

         int third_data_length = 255;
         cdb = new byte[6];
         inquiryData = new byte[third_data_length];
         cdb[0] = 18;
         cdb[1] = 1;
         cdb[2] = -63;
         cdb[4] = -1;
         dev.doSCSIInquiry(cdb, inquiryData, lun);
         String fwStamp = new String(inquiryData, 4, 4);
         if (!fwStamp.equals("fwr4")) {
            dev.close();
            return false;
         }

         int fourth_data_length = 255;
         cdb = new byte[6];
         inquiryData = new byte[fourth_data_length];
         cdb[0] = 18;
         cdb[1] = 1;
         cdb[2] = -62;
         cdb[4] = -1;
         dev.doSCSIInquiry(cdb, inquiryData, lun);
         String swStamp = new String(inquiryData, 4, 4);
         if (!swStamp.equals("swr4")) {
            dev.close();
            return false;
         }

         int fifth_data_length = 255;
         cdb = new byte[6];
         inquiryData = new byte[fifth_data_length];
         cdb[0] = 18;
         cdb[1] = 1;
         cdb[2] = -56;
         cdb[4] = -1;
         dev.doSCSIInquiry(cdb, inquiryData, lun);
         byte saUserLabelLength = inquiryData[106];
         byte[] origSAUserLabelBytes = new byte[saUserLabelLength];

         for(int i = 0; i < saUserLabelLength; ++i) {
            origSAUserLabelBytes[i] = inquiryData[107 + i];
         }

         arrayName = UnicodeTranslator.getString(origSAUserLabelBytes);
         arrayName = arrayName.trim();
         if (productID.equals("Universal Xport")) {
            volumeUserLabel = "Access volume";
         } else {
            byte volUserLabelLength = inquiryData[28];
            byte[] origVolUserLabelBytes = new byte[volUserLabelLength];

            for(int i = 0; i < volUserLabelLength; ++i) {
               origVolUserLabelBytes[i] = inquiryData[29 + i];
            }

            volumeUserLabel = UnicodeTranslator.getString(origVolUserLabelBytes);
            volumeUserLabel = volumeUserLabel.trim();
         }

         wwn = bytesToLong(inquiryData, 167);
         byte uniqueIDLength = inquiryData[11];
         byte[] uniqueID = new byte[uniqueIDLength];

         for(int i = 0; i < uniqueIDLength; ++i) {
            uniqueID[i] = inquiryData[12 + i];
            if (uniqueID[i] != 0) {
               nonZeroFound = true;
            }
         }

         if (nonZeroFound) {
            volumeID = toHexNoSpaces(uniqueID);
         } else {
            dev.close();
            return false;
         }
      } catch (IOException e) {
         dev.close();
         return false;
      } catch (NoSuchAlgorithmException e) {
      }

      Object[] args = new Object[]{deviceID, arrayName, volumeUserLabel, Long.toString(wwn), volumeID};
      AgentServer.displayMessage(0, MessageFormat.format(AgentResource.getString("SM7DEVICES_OUTPUT"), args));
      dev.close();
      return true;
   }

   public static String toHexNoSpaces(byte[] ba) {
      StringBuffer sb = new StringBuffer(2 * ba.length + 1);

      for(int cnt = 0; cnt < ba.length; ++cnt) {
         int nibble = (ba[cnt] >> 4) & 15;
         sb.append(hexTable[nibble]);
         nibble = ba[cnt] & 15;
         sb.append(hexTable[nibble]);
      }

      return sb.toString();
   }
}
