/*
 * Lists the disk devices reported by the native agent library, probes each with SCSI inquiry
 * commands (standard data plus four vendor-specific vital product data pages), and prints one
 * formatted line per qualifying volume with its device name, array name, volume label, LUN and
 * unique ID in hex. main drives the scan. For each device it tries a direct inquiry on LUN 0, and
 * once that raises NoSuchAlgorithmException it uses performInquiryThruUTM for that device and
 * every later one. That path sends the same commands as UTMDevice token writes and reads through
 * getInquiryDataThruUTM and walks LUNs 0 to 31, while performNativeInquiry checks only LUN 0. Both
 * paths accept a volume only when the hardware, firmware and software pages carry the expected
 * four-character stamps and the unique ID has at least one nonzero byte. The process exits 0 if
 * either path returned true for at least one device, otherwise 1.
 */
package zaltevo.versioned.agent;

import zaltevo.trace.Trace;
import zaltevo.versioned.symbol.UnicodeTranslator;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;

public class DeviceIdentifier {
   /**
    * Each CDB built below is six bytes: the opcode goes in byte 0 and the allocation length, which
    * is also the size of the receive buffer, goes in byte 4.
    */
   public static final int STD_INQUIRY = 18;
   public static final int STD_INQUIRY_LENGTH = 36;
   /**
    * Page codes go in CDB byte 2, with byte 1 set to EVPD_ON so that a vital product data page is
    * returned instead of standard data. Both code and length are cast to byte, so 192 is stored as
    * -64 and 255 as -1, which are the unsigned wire values 0xC0 and 0xFF.
    */
   public static final int HW_VERSION_VPD_PAGE = 192;
   public static final int HW_VERSION_VPD_PAGE_LENGTH = 158;
   public static final int FW_VERSION_VPD_PAGE = 193;
   public static final int FW_VERSION_VPD_PAGE_LENGTH = 255;
   public static final int SW_VERSION_VPD_PAGE = 194;
   public static final int SW_VERSION_VPD_PAGE_LENGTH = 255;
   public static final int EXTENDED_ID_PAGE = 200;
   public static final int EXTENDED_ID_PAGE_LENGTH = 255;
   public static final int EVPD_ON = 1;
   /**
    * The UTM path probes LUNs 0 through 31 inclusive, 32 iterations per device.
    */
   public static final int MAX_LUN_SUPPORTED = 31;
   /**
    * In the UTM path a LUN is skipped unless byte 0 of its standard inquiry data is zero.
    */
   public static final int OWNEDLUN_OFFSET = 0;
   /**
    * The 15 bytes taken here match the 15 characters of UNIVERSALXPORT, so an exact String.equals
    * comparison can succeed.
    */
   public static final int PRODUCTID_OFFSET = 16;
   public static final int PRODUCTID_LENGTH = 15;
   public static final String UNIVERSALXPORT = "Universal Xport";
   /**
    * Each version page carries its four-character stamp in bytes 4 to 7.
    */
   public static final int STAMP_OFFSET = 4;
   public static final int STAMP_LENGTH = 4;
   public static final String S4HWSTAMP = "hwr4";
   public static final String S4FWSTAMP = "fwr4";
   public static final String S4SWSTAMP = "swr4";
   /**
    * Within the extended ID page each field is a length byte followed by that many data bytes, so
    * the ID, volume label and array label are each read as a length and then a copy.
    */
   public static final int VOLUNIQUEIDLENGTH_OFFSET = 11;
   public static final int VOLUNIQUEID_OFFSET = 12;
   public static final int VOLUSRLABELLENGTH_OFFSET = 28;
   public static final int VOLUSRLABEL_OFFSET = 29;
   public static final int SAUSRLABELLENGTH_OFFSET = 106;
   public static final int SAUSRLABEL_OFFSET = 107;
   /**
    * The volume LUN is read as 8 big-endian bytes, 167 to 174, which fits inside the 255-byte
    * extended ID buffer.
    */
   public static final int LUN_OFFSET = 167;
   private static String[] hexTable = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "a", "b", "c", "d", "e", "f"};
   /**
    * Polling in getInquiryDataThruUTM adds 100 ms per retry and throws once the total exceeds
    * 2000. Traced: reads happen at 0, 100, …, 2000 and 2100, so there are 22 reads and 21 sleeps
    * totalling 2100 ms before it fails.
    */
   private static final int SLEEPTIMEINCREMENT = 100;
   private static final int SLEEPTIMEMAX = 2000;
   private static Trace trace = Trace.getTrace();

   // Reads 8 bytes starting at startPosition as a big-endian value.
   private static long bytesToLong(byte[] inBuff, int startPosition) {
      long sum = 0;
      // Fewer than 8 bytes after startPosition raises a RuntimeException instead of reading past
      // the buffer.
      if (inBuff.length - startPosition < 8) {
         throw new RuntimeException("DeviceIdentifier.bytesToLong() called with startPosition=" + startPosition + " and a buffer of length " + inBuff.length);
      } else {
         int endPosition = startPosition + 8 - 1;
         int shiftBits = 0;

         // Walks backward from the last byte while shifting by 0, 8, …, 56. The & 255 stops sign
         // extension, so bytes 00 00 00 00 00 00 01 FF give 511 and not a negative value.
         for(int i = endPosition; i >= startPosition; shiftBits += 8) {
            sum = sum + ((long)(inBuff[i] & 255) << shiftBits);
            --i;
         }

         return sum;
      }
   }

   /**
    * Makes two exchanges. It first writes a token request to a fixed token and reads back the
    * token the controller assigns. It then writes the six CDB bytes and the LUN to that token and
    * polls it until the UTM status reports completion. The caller's inquiryData length sets how
    * many response bytes are copied, so cdb must have at least 6 bytes and the buffer must fit
    * inside the response block.
    */
   public static void getInquiryDataThruUTM(String deviceID, byte[] cdb, byte[] inquiryData, UTMDevice dev, int lun) throws IOException {
      int utmStatus = 0;
      int sleepTime = 0;
      int token = 513;
      byte[] utmCommand = new byte[UTMDevice.UTM_BLOCK_SIZE];
      byte[] utmToken = new byte[UTMDevice.UTM_BLOCK_SIZE];

      for(int i = 0; i < UTMDevice.UTM_BLOCK_SIZE; ++i) {
         utmCommand[i] = 0;
         utmToken[i] = 0;
      }

      // Ask the controller which token to use for the inquiry command
      UTMDevice.setAsciiBytes(UTMDevice.UTM_MAGIC_COOKIE, utmCommand, 0);
      // Each command block gets a freshly generated host tag.
      UTMDevice.intTo4Bytes(UTMDevice.generateHostTag(), utmCommand, UTMDevice.WRITE_HOST_TAG_OFFSET);
      UTMDevice.setAsciiBytes(dev.UTM_TOKEN_REQUEST_STRING, utmCommand, UTMDevice.WRITE_COMMAND_DATA_OFFSET);
      dev.write(token, utmCommand, 1);

      try {
         Thread.sleep(UTMDevice.UTM_DEFAULT_WAIT_TIME);
      } catch (Exception e) {
         ;
      }

      // Reads the token reply only after the default wait, so the controller has time to fill it.
      dev.read(token, utmToken, 1);
      // Every later write and read in this method goes to serverToken, not the fixed request
      // token.
      int serverToken = UTMDevice.bytesToInt(utmToken, UTMDevice.UTM_TOKEN_VALUE_OFFSET);
      byte[] readCommand = new byte[UTMDevice.UTM_BLOCK_SIZE];
      byte[] serverResponse = new byte[UTMDevice.UTM_BLOCK_SIZE];

      for(int i = 0; i < UTMDevice.UTM_BLOCK_SIZE; ++i) {
         readCommand[i] = 0;
         serverResponse[i] = 0;
      }

      UTMDevice.setAsciiBytes(UTMDevice.UTM_MAGIC_COOKIE, readCommand, 0);
      UTMDevice.intTo4Bytes(UTMDevice.generateHostTag(), readCommand, UTMDevice.WRITE_HOST_TAG_OFFSET);
      // The CDB occupies bytes 168 to 173 of the command block.
      readCommand[168] = cdb[0];
      readCommand[169] = cdb[1];
      readCommand[170] = cdb[2];
      readCommand[171] = cdb[3];
      readCommand[172] = cdb[4];
      readCommand[173] = cdb[5];
      UTMDevice.intTo4Bytes(lun, readCommand, UTMDevice.WRITE_LUN_NUMBER_OFFSET);
      Trace.startGroup(3);
      Trace.printf(3, "UTMDevice: Issuing the write command to token 0x%x", new Integer(serverToken));
      Trace.printBuffer(3, "", readCommand);
      Trace.endGroup(3);
      dev.write(serverToken, readCommand, 1);

      try {
         // A short 40 ms pause comes before the first poll, separate from the polling budget.
         Thread.sleep(40L);
      } catch (Exception e) {
         ;
      }

      // Poll for the response until the UTM status clears or the wait limit is exceeded
      while(true) {
         dev.read(serverToken, serverResponse, 1);
         int scsiStatus = UTMDevice.bytesToInt(serverResponse, UTMDevice.READ_SCSI_STATUS_OFFSET);
         utmStatus = UTMDevice.bytesToInt(serverResponse, UTMDevice.READ_UTM_STATUS_OFFSET);
         // Completion with a nonzero SCSI status raises IOException; only completion with status 0
         // copies data and returns.
         if (utmStatus == UTMDevice.UTM_COMPLETE) {
            if (scsiStatus != 0) {
               throw new IOException("DeviceIdentifier scsiStatus and UTMStatus is " + scsiStatus + utmStatus);
            }

            Trace.startGroup(3);
            Trace.printf(3, "UTMDevice: Issued the read command to token 0x%x", new Integer(serverToken));
            Trace.printBuffer(3, "", serverResponse);
            Trace.endGroup(3);

            // Payload bytes start at READ_DATA_OFFSET in the response, so inquiry byte i comes
            // from serverResponse[READ_DATA_OFFSET + i].
            for(int i = 0; i < inquiryData.length; ++i) {
               inquiryData[i] = serverResponse[i + UTMDevice.READ_DATA_OFFSET];
            }

            return;
         }

         if (sleepTime > SLEEPTIMEMAX) {
            throw new IOException("DeviceIdentifier scsiStatus and UTMStatus is " + scsiStatus + utmStatus);
         }

         sleepTime += SLEEPTIMEINCREMENT;

         try {
            Thread.sleep(SLEEPTIMEINCREMENT);
         } catch (Exception e) {
            ;
         }
      }
   }

   public static void main(String[] args) {
      String[] allDevs = null;
      int lun = 0;
      int success = 0;
      boolean nativeAvailable = true;
      boolean tryAgain = true;
      // Builds and shows the banner before any device access.
      String versionString = AgentResource.getString("SM7DEVICES") + VersionStamp.getVersion();
      String title = versionString + "\n";
      title += AgentResource.getString("BUILT") + VersionStamp.getBuildTime();
      title += "\n";
      title += AgentResource.getString("COPYRIGHT");
      title += "\n";
      AgentServer.displayMessage(0, title);

      // If the library fails to load or devices cannot be listed, pending messages are flushed and
      // the process exits 1, so allDevs is non-null past this block.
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
            // Devices that cannot be opened are skipped silently.
            dev = new UTMDevice(allDevs[cnt], tryAgain);
         } catch (IOException e) {
            continue;
         }

         // This LUN 0 standard inquiry only selects a path. IOException drops the device, while
         // NoSuchAlgorithmException switches to the UTM path.
         byte[] inquiryCDB = new byte[6];
         byte[] inquiryData = new byte[STD_INQUIRY_LENGTH];
         inquiryCDB[0] = STD_INQUIRY;
         inquiryCDB[4] = STD_INQUIRY_LENGTH;

         try {
            dev.doSCSIInquiry(inquiryCDB, inquiryData, lun);
         } catch (IOException e) {
            dev.close();
            continue;
         } catch (NoSuchAlgorithmException e) {
            // Native inquiry is unavailable; fall back to UTM from now on
            nativeAvailable = false;
         }

         // nativeAvailable is never set back to true, so after the first NoSuchAlgorithmException
         // every remaining device goes through the UTM path.
         if (!nativeAvailable) {
            isUTM = performInquiryThruUTM(dev, allDevs[cnt]);
         } else {
            isUTM = performNativeInquiry(dev, allDevs[cnt]);
         }

         if (isUTM) {
            success = 1;
         }
      }

      // Exit status 1 with a message when neither path returned true for any device.
      if (success == 0) {
         AgentServer.displayMessage(0, AgentResource.getString("NO_DEVICES_FOUND"));
         System.exit(1);
      }

      AgentServer.outputAllMessages();
      System.exit(0);
   }

   /**
    * Returns false and closes dev if deviceID is not a UTM device or that check throws. Otherwise
    * it runs the five inquiries on each LUN. A stamp mismatch, an all-zero unique ID or an
    * IOException skips only that LUN, and the method returns true after the loop however many LUNs
    * were printed.
    */
   private static boolean performInquiryThruUTM(UTMDevice dev, String deviceID) {
      String productID = null;
      boolean nonZeroFound = false;
      long volumeLUN = 0L;
      String volumeUserLabel = null;
      String volumeID = null;
      String arrayName = null;
      byte[] data = new byte[UTMDevice.UTM_BLOCK_SIZE];

      try {
         if (!UTMDevice.isUTMDevice(deviceID, data)) {
            dev.close();
            return false;
         }
      } catch (IOException e) {
         dev.close();
         return false;
      }

      for(int lun = 0; lun <= MAX_LUN_SUPPORTED; ++lun) {
         try {
            byte[] cdb = new byte[6];
            byte[] inquiryData = new byte[STD_INQUIRY_LENGTH];
            cdb[0] = STD_INQUIRY;
            cdb[4] = STD_INQUIRY_LENGTH;
            getInquiryDataThruUTM(deviceID, cdb, inquiryData, dev, lun);
            if (inquiryData[OWNEDLUN_OFFSET] != 0) {
               continue;
            }

            // The product ID keeps all 15 bytes, including padding, because it is compared whole
            // against UNIVERSALXPORT.
            productID = new String(inquiryData, PRODUCTID_OFFSET, PRODUCTID_LENGTH);
            // Each buffer is sized to the allocation length in its CDB, and that size also sets
            // how many bytes getInquiryDataThruUTM copies.
            int second_data_length = 158;
            cdb = new byte[6];
            inquiryData = new byte[second_data_length];
            cdb[0] = STD_INQUIRY;
            cdb[1] = EVPD_ON;
            cdb[2] = (byte) HW_VERSION_VPD_PAGE;
            cdb[4] = (byte) HW_VERSION_VPD_PAGE_LENGTH;
            getInquiryDataThruUTM(deviceID, cdb, inquiryData, dev, lun);
            String hwStamp = new String(inquiryData, STAMP_OFFSET, STAMP_LENGTH);
            if (!hwStamp.equals(S4HWSTAMP)) {
               continue;
            }

            int third_data_length = 255;
            cdb = new byte[6];
            inquiryData = new byte[third_data_length];
            cdb[0] = STD_INQUIRY;
            cdb[1] = EVPD_ON;
            cdb[2] = (byte) FW_VERSION_VPD_PAGE;
            cdb[4] = (byte) FW_VERSION_VPD_PAGE_LENGTH;
            getInquiryDataThruUTM(deviceID, cdb, inquiryData, dev, lun);
            String fwStamp = new String(inquiryData, STAMP_OFFSET, STAMP_LENGTH);
            if (!fwStamp.equals(S4FWSTAMP)) {
               continue;
            }

            int fourth_data_length = 255;
            cdb = new byte[6];
            inquiryData = new byte[fourth_data_length];
            cdb[0] = STD_INQUIRY;
            cdb[1] = EVPD_ON;
            cdb[2] = (byte) SW_VERSION_VPD_PAGE;
            cdb[4] = (byte) SW_VERSION_VPD_PAGE_LENGTH;
            getInquiryDataThruUTM(deviceID, cdb, inquiryData, dev, lun);
            String swStamp = new String(inquiryData, STAMP_OFFSET, STAMP_LENGTH);
            if (!swStamp.equals(S4SWSTAMP)) {
               continue;
            }

            int fifth_data_length = 255;
            cdb = new byte[6];
            inquiryData = new byte[fifth_data_length];
            cdb[0] = STD_INQUIRY;
            cdb[1] = EVPD_ON;
            cdb[2] = (byte) EXTENDED_ID_PAGE;
            cdb[4] = (byte) EXTENDED_ID_PAGE_LENGTH;
            getInquiryDataThruUTM(deviceID, cdb, inquiryData, dev, lun);
            // The array label length byte sets both the new array's size and the copy count.
            byte saUserLabelLength = inquiryData[SAUSRLABELLENGTH_OFFSET];
            byte[] origSAUserLabelBytes = new byte[saUserLabelLength];

            for(int i = 0; i < saUserLabelLength; ++i) {
               origSAUserLabelBytes[i] = inquiryData[SAUSRLABEL_OFFSET + i];
            }

            arrayName = UnicodeTranslator.getString(origSAUserLabelBytes).trim();
            // A product ID equal to UNIVERSALXPORT gets a fixed label in place of the one read
            // from the page.
            if (productID.equals(UNIVERSALXPORT)) {
               volumeUserLabel = "Access volume";
            } else {
               byte volUserLabelLength = inquiryData[VOLUSRLABELLENGTH_OFFSET];
               byte[] origVolUserLabelBytes = new byte[volUserLabelLength];

               for(int i = 0; i < volUserLabelLength; ++i) {
                  origVolUserLabelBytes[i] = inquiryData[VOLUSRLABEL_OFFSET + i];
               }

               volumeUserLabel = UnicodeTranslator.getString(origVolUserLabelBytes).trim();
            }

            volumeLUN = bytesToLong(inquiryData, LUN_OFFSET);
            byte uniqueIDLength = inquiryData[VOLUNIQUEIDLENGTH_OFFSET];
            byte[] uniqueID = new byte[uniqueIDLength];
            // Reset on every LUN because the flag is declared outside the loop and a previous LUN
            // may have set it.
            nonZeroFound = false;

            for(int i = 0; i < uniqueIDLength; ++i) {
               uniqueID[i] = inquiryData[VOLUNIQUEID_OFFSET + i];
               if (uniqueID[i] != 0) {
                  nonZeroFound = true;
               }
            }

            if (!nonZeroFound) {
               continue;
            }

            // Example: unique ID bytes 0x00 0x1f 0xa0 become "001fa0".
            volumeID = toHexNoSpaces(uniqueID);
         } catch (IOException e) {
            continue;
         }

         // The device column comes from getOSNameForLUN, so each LUN reports its own name, whereas
         // the native path prints deviceID.
         Object[] args = new Object[]{dev.getOSNameForLUN(lun, deviceID), arrayName, volumeUserLabel, Long.toString(volumeLUN), volumeID};
         AgentServer.displayMessage(0, MessageFormat.format(AgentResource.getString("SM7DEVICES_OUTPUT"), args));
      }

      dev.close();
      return true;
   }

   /**
    * Checks LUN 0 only. Any stamp mismatch, all-zero unique ID or IOException closes dev and
    * returns false; otherwise it prints one line, closes dev and returns true.
    */
   private static boolean performNativeInquiry(UTMDevice dev, String deviceID) {
      int lun = 0;
      String productID = null;
      boolean nonZeroFound = false;
      long volumeLUN = 0L;
      String volumeUserLabel = null;
      String volumeID = null;
      String arrayName = null;

      try {
         byte[] cdb = new byte[6];
         byte[] inquiryData = new byte[STD_INQUIRY_LENGTH];
         cdb[0] = STD_INQUIRY;
         cdb[4] = STD_INQUIRY_LENGTH;
         dev.doSCSIInquiry(cdb, inquiryData, lun);
         productID = new String(inquiryData, PRODUCTID_OFFSET, PRODUCTID_LENGTH);
         int second_data_length = 158;
         cdb = new byte[6];
         inquiryData = new byte[second_data_length];
         cdb[0] = STD_INQUIRY;
         cdb[1] = EVPD_ON;
         cdb[2] = (byte) HW_VERSION_VPD_PAGE;
         cdb[4] = (byte) HW_VERSION_VPD_PAGE_LENGTH;
         dev.doSCSIInquiry(cdb, inquiryData, lun);
         String hwStamp = new String(inquiryData, STAMP_OFFSET, STAMP_LENGTH);
         if (!hwStamp.equals(S4HWSTAMP)) {
            dev.close();
            return false;
         }

         int third_data_length = 255;
         cdb = new byte[6];
         inquiryData = new byte[third_data_length];
         cdb[0] = STD_INQUIRY;
         cdb[1] = EVPD_ON;
         cdb[2] = (byte) FW_VERSION_VPD_PAGE;
         cdb[4] = (byte) FW_VERSION_VPD_PAGE_LENGTH;
         dev.doSCSIInquiry(cdb, inquiryData, lun);
         String fwStamp = new String(inquiryData, STAMP_OFFSET, STAMP_LENGTH);
         if (!fwStamp.equals(S4FWSTAMP)) {
            dev.close();
            return false;
         }

         int fourth_data_length = 255;
         cdb = new byte[6];
         inquiryData = new byte[fourth_data_length];
         cdb[0] = STD_INQUIRY;
         cdb[1] = EVPD_ON;
         cdb[2] = (byte) SW_VERSION_VPD_PAGE;
         cdb[4] = (byte) SW_VERSION_VPD_PAGE_LENGTH;
         dev.doSCSIInquiry(cdb, inquiryData, lun);
         String swStamp = new String(inquiryData, STAMP_OFFSET, STAMP_LENGTH);
         if (!swStamp.equals(S4SWSTAMP)) {
            dev.close();
            return false;
         }

         int fifth_data_length = 255;
         cdb = new byte[6];
         inquiryData = new byte[fifth_data_length];
         cdb[0] = STD_INQUIRY;
         cdb[1] = EVPD_ON;
         cdb[2] = (byte) EXTENDED_ID_PAGE;
         cdb[4] = (byte) EXTENDED_ID_PAGE_LENGTH;
         dev.doSCSIInquiry(cdb, inquiryData, lun);
         byte saUserLabelLength = inquiryData[SAUSRLABELLENGTH_OFFSET];
         byte[] origSAUserLabelBytes = new byte[saUserLabelLength];

         for(int i = 0; i < saUserLabelLength; ++i) {
            origSAUserLabelBytes[i] = inquiryData[SAUSRLABEL_OFFSET + i];
         }

         arrayName = UnicodeTranslator.getString(origSAUserLabelBytes);
         arrayName = arrayName.trim();
         if (productID.equals(UNIVERSALXPORT)) {
            volumeUserLabel = "Access volume";
         } else {
            byte volUserLabelLength = inquiryData[VOLUSRLABELLENGTH_OFFSET];
            byte[] origVolUserLabelBytes = new byte[volUserLabelLength];

            for(int i = 0; i < volUserLabelLength; ++i) {
               origVolUserLabelBytes[i] = inquiryData[VOLUSRLABEL_OFFSET + i];
            }

            volumeUserLabel = UnicodeTranslator.getString(origVolUserLabelBytes);
            volumeUserLabel = volumeUserLabel.trim();
         }

         // Uses the same 8-byte big-endian read as the UTM path, from bytes 167 to 174 of the
         // extended ID page.
         volumeLUN = bytesToLong(inquiryData, LUN_OFFSET);
         byte uniqueIDLength = inquiryData[VOLUNIQUEIDLENGTH_OFFSET];
         byte[] uniqueID = new byte[uniqueIDLength];

         for(int i = 0; i < uniqueIDLength; ++i) {
            uniqueID[i] = inquiryData[VOLUNIQUEID_OFFSET + i];
            if (uniqueID[i] != 0) {
               nonZeroFound = true;
            }
         }

         // A unique ID made only of zero bytes, or of zero length, rejects the device.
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

      Object[] args = new Object[]{deviceID, arrayName, volumeUserLabel, Long.toString(volumeLUN), volumeID};
      AgentServer.displayMessage(0, MessageFormat.format(AgentResource.getString("SM7DEVICES_OUTPUT"), args));
      dev.close();
      return true;
   }

   /**
    * Produces two lowercase hex digits per byte with no separators, and an empty array gives "".
    * The >> 4 keeps the sign, so & 15 is needed. For byte -95 (0xA1), -95 >> 4 is -6, -6 & 15 is
    * 10 giving "a", and -95 & 15 is 1, so the result is "a1".
    */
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
