package zaltevo.versioned.agent;

import zaltevo.trace.Trace;
import zaltevo.versioned.jrpc.RPCError;
import zaltevo.versioned.jrpc.XDRMessageIOV;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.util.Vector;

/**
 * UTM Device implements very basic disk functions, such as
 * open, read, write.  Also implements support for converting
 * byte arrays into integers.
 *
 * The disk functions are device specific and are carried out
 * by native methods.
 *
 */

public class UTMDevice
{
  // static class variables
  // the native library only has to be loaded once
  private static boolean m_LoadAgentLibrary = true;

  // UTM Specific constants
  public static final int        UTM_BLOCK_SIZE        = 512;
  /**
   * Written into every command block at WRITE_MAGIC_COOKIE_OFFSET by setAsciiBytes. That method
   * keeps only the low byte of each char, so any edit here changes the bytes sent.
   */
  public static final String     UTM_MAGIC_COOKIE      = "|MagicCookieEnablesfeaturesforRAIDManagement| |tnemeganaMDIARrofserutaefselbanEeikooCcigaM| UTM UTM UTM UTM    MTU MTU MTU MTU $";

  // UTM Commands
  private static final int     UTM_SYMBOL_REQUEST       = 1;
  public final String         UTM_TOKEN_REQUEST_STRING = "Get UTM Token Value";
  /**
   * The first poll comes this many ms after the command write. Each in-progress retry then waits
   * 200 ms longer than the last, capped at UTM_DEFAULT_MAX_POLL_DELAY (10, 210, 410 ... 5000 ms).
   */
  public static final int        UTM_DEFAULT_WAIT_TIME           = 10;   // 10 ms. to start
  private static final int        UTM_DEFAULT_WAIT_TIME_INCREMENT = 200;  // 200 ms. is added to the wait time
  private static final int        UTM_DEFAULT_MAX_POLL_DELAY      = 5000; // maximum delay between two polls in ms.
  /**
   * Not-ready retries sleep 1000 ms each and are counted across the whole call, so the 121st
   * not-ready reply throws.
   */
  private static final int        UTM_NOT_READY_TIMEOUT           = 120000; // 2 minutes
		    
  private static final int        UTM_NOT_READY_SLEEP_TIME        = 1000; //1000ms = 1s 
		                                                          
                                                                      
  // Write Command Block Offsets
  private static final int     WRITE_MAGIC_COOKIE_OFFSET = 0;
  /**
   * Command block layout, integers big-endian: header word at 128, 2-byte command length at 132,
   * host tag at 160, command data from 184 on.
   */
  private static final int     WRITE_HEADER_OFFSET       = 128;
  private static final int     WRITE_LENGTH_OFFSET       = 132;
  public static final int     WRITE_HOST_TAG_OFFSET     = 160;
  public static final int     WRITE_LUN_NUMBER_OFFSET   = 164;
  public static final int     WRITE_COMMAND_DATA_OFFSET = 184;

  // Read Token Block Offsets
  private static final int            READ_HEADER_OFFSET = 0;
  /**
   * Reply block layout: host tag at 32, UTM status at 40, SCSI status at 44, data length at 48,
   * data from 52. All are read as big-endian 4-byte ints.
   */
  private static final int            READ_HOST_TAG_OFFSET = 32;
  public static final int         READ_UTM_STATUS_OFFSET = 40;
  public static final int         READ_SCSI_STATUS_OFFSET = 44;
  private static final int            READ_DATA_LENGTH_OFFSET = 48;
  public static final int         READ_DATA_OFFSET = 52;

  // UTM Token Block Offsets
  public static final int         UTM_TOKEN_VALUE_OFFSET = 52;
  private static final int            UTM_SIGNATURE_BLOCK = 512;
  private static final int            UTM_SIGNATURE_STRING_OFFSET = 52;
  /**
   * The signature-block fields at 89, 93 and 97 are not 4-byte aligned; bytesToInt reads them at
   * any offset.
   */
  private static final int            UTM_LUN_STATUS_OFFSET = 89;
  public static final int         UTM_TOKEN_ACCESS_LBA_OFFSET = 93;
  private static final int            UTM_MAX_IO_BLOCKS_OFFSET = 97;
  private static final String         UTM_SIGNATURE_STRING = "Universal Transport Mechanism LUN";
  
  // UTM Return Statuses
  private static final int            UTM_ERROR_MASK = 0x80000000;
  public static final int            UTM_COMPLETE = 0x0;
  private static final int            UTM_IN_PROGRESS = 0x1;
  private static final int            UTM_TOKEN_ISSUED = 0x2;
  private static final int            UTM_TOKEN_REQUESTED = 0x3;
  /**
   * Same value as UTM_TOKEN_ISSUED, but it is compared against the SCSI status word at
   * READ_SCSI_STATUS_OFFSET, not the UTM status.
   */
  private static final int            UTM_SCSI_CHECK_CONDITION = 0x2;		

  /**
   * Shared by all instances and changed only through the synchronized generateHostTag.
   */
  private static int m_HostTag = 0;        // Current Host Tag is always unique

  // class instance variables
  private int m_WaitTime;
  private int m_WaitTimeTotal;
  private int m_MaxWaitTime;
  private int m_Handle = -1;
  private UTMDeviceDescriptor
    m_UTMDeviceDescriptor;

  /**
   * constructor for UTMDevice - when UTMDeviceDescriptor is given UTMDevice
   * automatically open itself for a given file
   *
   * @param devDesc UTMDeviceDescriptor
   *
   * @exception java.io.IOException thrown if opening given file failed
   *
   */
  public UTMDevice(UTMDeviceDescriptor devDesc) throws IOException
  {
    loadAgentLibrary();
    m_UTMDeviceDescriptor = devDesc;
    // Uses the descriptor's device name. Only this constructor sets the descriptor that
    // doUTMTransaction needs for the token LBA.
    m_Handle = nativeOpen(devDesc.getUTMDeviceName());

    Trace.println(2, "UTMDevice: Opened device "+m_UTMDeviceDescriptor.getUTMDeviceName()
                     +": handle "+m_Handle);
  } // constructor

  /**
   * constructor for UTMDevice - when given a file name UTMDevice
   * automatically open itself for a given file name with MNX API
   *
   * @param name file name
   *
   * @exception java.io.IOException thrown if opening given file failed
   *
   */
  public UTMDevice(String name) throws IOException
  {
    loadAgentLibrary();
    // Leaves the descriptor null, so doUTMTransaction fails with a NullPointerException on this
    // instance.
    m_UTMDeviceDescriptor = null;
    m_Handle = nativeOpen(name);
  } // constructor

  /**
   * constructor for UTMDevice - when given a file name UTMDevice
   * automatically open itself for a given file name
   *
   * @param name file name
   *
   * @param selector true to open with nativeOpenx, false to open with nativeOpen
   *
   * @exception java.io.IOException thrown if opening given file failed
   *
   */
  public UTMDevice(String name, boolean selector) throws IOException
  {
    loadAgentLibrary();
    m_UTMDeviceDescriptor = null;

    if(selector)
       m_Handle = nativeOpenx(name);
    else
       m_Handle = nativeOpen(name);

  } // constructor

  /**
   * Reads 4 bytes at startPosition as a big-endian int: bytes 00 00 01 02 give 258, and a first
   * byte of 0x80 or above gives a negative value.
   */
  public static int bytesToInt(byte value[], int startPosition)
  {
    int result = 0;
    // Fewer than 4 bytes between startPosition and the end is reported as an unchecked exception.
    if((value.length - startPosition) < 4)
      {
      throw new RuntimeException
        ("UTMDevice.bytesToInt() called with startPosition="+startPosition+" and a buffer of length "+value.length
        );
      }
    int arrayIndex = startPosition + 3;
    int shiftIndex = 0;
    while(arrayIndex >= startPosition)
      {
      // Masking drops sign extension, so each byte lands in its own 8 bits and += acts as OR.
      result += (value[arrayIndex] & 0x000000FF) << shiftIndex;
      arrayIndex--;
      shiftIndex += 8;
      }
    return result;
  }

  /**
   *
   * close method is used to close native method
   *
   */
  public void close()
  {
    Trace.println(3, "UTMDevice: Closing handle "+m_Handle);
    nativeClose(m_Handle);
    // The handle stays -1 until open() assigns a new one.
    m_Handle = -1;
  } // close()

  /**
   * Copies the message's buffers in order, starting at destinationPosition, until getMessageSize()
   * bytes are copied; the last buffer may be cut short. outputBuffer must have room for the whole
   * message.
   */
  private void copyXDRMessage(XDRMessageIOV xdrMessage, byte[] outputBuffer, int destinationPosition)
  {
    int nBuffers = 0;
    int inputBufferSrcPos = 0;
    int messageSize = xdrMessage.getMessageSize();
    int position = 0;
    while(position < messageSize)
      {
      byte[] inputBuffer = xdrMessage.getBuffer(nBuffers++);
      int copyLength = Math.min(inputBuffer.length, messageSize - position);
      System.arraycopy(inputBuffer, 0, outputBuffer, destinationPosition + position, copyLength);
      position += copyLength;
      }
  }

  public void doSCSIInquiry(byte[] SCSICommand, byte[] buffer, int timeout)
    throws IOException, java.security.NoSuchAlgorithmException
  {
    nativeDoSCSIInquiry(m_Handle, SCSICommand, buffer, timeout);
  }                                                    

  /**
   * Writes a token request to the descriptor's token LBA and reads back the token, then writes the
   * command at the token LBA. It polls that block until the UTM status is complete and builds the
   * reply from it. A SCSI check condition restarts the whole sequence with a new token.
   * maxWaitSeconds bounds only the in-progress polling of one pass.
   */
  public XDRMessageIOV doUTMTransaction(XDRMessageIOV commandData, int maxWaitSeconds)
                 throws IOException, RPCError
  {
    byte[] readTokenBlock = new byte[UTM_BLOCK_SIZE];
    byte[] writeCommandBlock = null;
    byte[] UTMReplyBlock = null;
    boolean controllerReady = false;
    int writeCommand = 0;
    int currentReadStatus = 0;
    byte[] firstBuffer;
    int tokenLBA = 0;
    int maxIOBlocks = 0;
    int commandSize = 0;
    int writeBlockCount = 0;
    int dataLength = 0;
    int replyDataLength = 0;
    int tokenValue = 0;
    int currentWriteStatus = 0;
    int hostTag = 0;

    int timeoutTotals=0;
    // Converted to ms for readRetryWait; 0 makes the first in-progress reply time out.
    m_MaxWaitTime = maxWaitSeconds*1000;

    loadAgentLibrary();

    do  // repeated while the controller reports not ready
    {

    commandSize = commandData.getMessageSize();
    // Rounds up to whole blocks: a 400-byte command needs (400 + 184 + 511) / 512 = 2 blocks, 1024
    // bytes.
    writeBlockCount = (commandSize + WRITE_COMMAND_DATA_OFFSET + UTM_BLOCK_SIZE - 1) / UTM_BLOCK_SIZE;
    writeCommandBlock = new byte[writeBlockCount * UTM_BLOCK_SIZE];

    // Clear the write buffer header

    int index = 0;
    while(index < WRITE_COMMAND_DATA_OFFSET)
      {
      writeCommandBlock[index] = (byte) 0x00;
      ++index;
      }

    // Fill command header
    intTo4Bytes(UTM_SYMBOL_REQUEST, writeCommandBlock, WRITE_HEADER_OFFSET);

    // Set magic cookie
    setAsciiBytes(UTM_MAGIC_COOKIE, writeCommandBlock, WRITE_MAGIC_COOKIE_OFFSET);

    // The token request gets its own tag. The command gets a fresh one below, and only that one is
    // checked in the reply.
    int token_hostTag = generateHostTag();

    intTo4Bytes(token_hostTag, writeCommandBlock, WRITE_HOST_TAG_OFFSET);

    // Set token request string
    setAsciiBytes(UTM_TOKEN_REQUEST_STRING, writeCommandBlock, WRITE_COMMAND_DATA_OFFSET);

    // 1. Write the token request to the token LBA of this device

    int UTMTokenLBA = m_UTMDeviceDescriptor.getUTMTokenLBA();

    Trace.startGroup(3);
    Trace.printf(3,"UTMDevice: Issuing the token write command to block 0x%x",new Integer(UTMTokenLBA));
    Trace.printBuffer(3, "", writeCommandBlock);
    Trace.endGroup(3);

    // Only the first block is written; the request string ends well before the 512-byte boundary.
    write(UTMTokenLBA, writeCommandBlock, 1);

    Trace.println(3, "UTMDevice: Token write complete");

    // 2. Read 1 block and verify the token has been issued

    read(UTMTokenLBA, readTokenBlock, 1);

    Trace.startGroup(3);
    Trace.printf(3,"UTMDevice: Issued the token read command to block 0x%x",new Integer(UTMTokenLBA));
    Trace.printBuffer(3, "", readTokenBlock);
    Trace.endGroup(3);

    currentReadStatus = bytesToInt(readTokenBlock, READ_UTM_STATUS_OFFSET);

    // Any other status, including values with the error bit, ends the transaction here without a
    // retry.
    if (currentReadStatus != UTM_TOKEN_ISSUED)
      {
      Trace.printf(2, "UTMDevice: No token issued, UTM Status = 0x%x",new Integer(currentReadStatus));
      throw new IOException("UTMDevice: No token issued, UTM Status = "+currentReadStatus);
      }

    // The token is used as the LBA for the command write and for every reply read.
    tokenValue = bytesToInt( readTokenBlock, UTM_TOKEN_VALUE_OFFSET);

    Trace.printf(2, "UTMDevice: Obtained token = 0x%x",new Integer(tokenValue));

    // 3. Issue the command blocks

    // Set host tag for issued command block
    hostTag = generateHostTag();

    // Put the hosttag into the write command
    intTo4Bytes(hostTag, writeCommandBlock, WRITE_HOST_TAG_OFFSET);

    // Copy the command to the write buffer
    copyXDRMessage(commandData, writeCommandBlock, WRITE_COMMAND_DATA_OFFSET);
    // Set the transfer length of the command data
    intTo2Bytes(commandSize, writeCommandBlock, WRITE_LENGTH_OFFSET);

    Trace.startGroup(3);
    Trace.printf(3, "UTMDevice: Issuing the write command to token 0x%x",new Integer(tokenValue));
    Trace.printBuffer(3, "", writeCommandBlock);
    Trace.endGroup(3);

    // The command overwrites the request string from offset 184 on, while the cookie, header and
    // new host tag stay in place. The length at 132 is 2 bytes, so only the low 16 bits of
    // commandSize are written.
    write(tokenValue, writeCommandBlock, writeBlockCount);

    Trace.println(3, "UTMDevice: Write command complete");

    // 4. Read the block and verify it is completed

    try
      {
      // Gives the controller a head start before the first poll; the same 10 ms seeds the backoff
      // state below. An interrupted sleep is ignored.
      Thread.sleep(UTM_DEFAULT_WAIT_TIME);
      }
    catch(Exception e)
      {
      }
    // Backoff state is reset on every pass of the outer loop, so each not-ready retry gets the
    // full maxWaitSeconds again.
    m_WaitTime = UTM_DEFAULT_WAIT_TIME;
    m_WaitTimeTotal = UTM_DEFAULT_WAIT_TIME;

    // Poll the reply block; if the controller is not ready, leave the loop
    // so the whole command is issued again
		while (true)
		{
		read(tokenValue, readTokenBlock, 1);

    Trace.startGroup(3);
    Trace.printf(3,"UTMDevice: Read block 0x%x",new Integer(tokenValue));
    Trace.printBuffer(3, "", readTokenBlock);
    Trace.endGroup(3);
	  	
		// The SCSI status is checked first, so a not-ready reply is retried instead of failing the
		// host tag check below.
		currentReadStatus = bytesToInt(readTokenBlock, READ_SCSI_STATUS_OFFSET);
		if ( currentReadStatus == UTM_SCSI_CHECK_CONDITION )
		{
			controllerReady=false;
			// total time > 2 mins
		 	if(timeoutTotals >= UTM_NOT_READY_TIMEOUT)
			{
				AgentServer.appendMessage(0,AgentResource.getString("CONTROLLER_NOT_READY"));						
				throw new IOException("UTMDevice: Controller Not Ready TimeOut");  			
			}

		  try
		  {
		     Thread.currentThread().sleep(UTM_NOT_READY_SLEEP_TIME);
		  }
		  catch(Exception e)
		  {
		  }
         	  // Counted after the sleep; the total spans all passes of this call, not one pass.
         	  timeoutTotals+=UTM_NOT_READY_SLEEP_TIME;
			 	
			Trace.println(2, "UTMDevice: Controller Not Ready, retry the command"); 
			// Leaves the poll loop with controllerReady false, so the do-while reissues the token
			// request and the command from the start.
			break;
		}

	    controllerReady=true;
		
     // Verify had equals host tag in command

     if(hostTag != bytesToInt(readTokenBlock, READ_HOST_TAG_OFFSET))
       {
       Trace.printf(2, "UTMDevice: Host tag mismatch on read of block 0x%x",new Integer(tokenValue));
       throw new IOException("UTMDevice: Host tag mismatch");
       }
      
      // get the UTM status

      int utmReadCommandStatus = bytesToInt(readTokenBlock, READ_UTM_STATUS_OFFSET);

      // Logged only; the status checks below decide the outcome.
      if ( (utmReadCommandStatus & UTM_ERROR_MASK) != 0)
      {
        Trace.printf(2, "UTMDevice: Error bit is set, status = 0x%x", new Integer(utmReadCommandStatus));
      }

      // Determine if the code is still executing

      if (utmReadCommandStatus == UTM_IN_PROGRESS)
     {
         // the code is still executing so repeat the loop

        Trace.println(3,"UTMDevice: Command is still in progress");
        // Throws once the summed waits reach m_MaxWaitTime; otherwise it sleeps and lengthens the
        // next delay.
        readRetryWait();
        continue;
        } // if

      // Check for for error code
      else if(utmReadCommandStatus != UTM_COMPLETE)
        {
       Trace.printf(2, "UTMDevice: Status = 0x%x, Error bit is not set, but command neither complete nor in progress",
       new Integer(utmReadCommandStatus));
       throw new IOException("UTMDevice: UTM read status = "+utmReadCommandStatus);
       } // else if

      // The command is complete

      else
        {
        Trace.println(3, "UTMDevice: Command is complete.");
        break;
        } // else

      } // while

    Trace.println(3, "UTMDevice: Controller ready is "+controllerReady);

  }while(controllerReady==false);  

      // Build the reply message

      XDRMessageIOV reply = new XDRMessageIOV();

      // The length comes from the last block polled, which also holds the first data bytes, at
      // most 460 (512 - 52).
      replyDataLength = bytesToInt(readTokenBlock, READ_DATA_LENGTH_OFFSET);

      // Find the maximum length of the first buffer
      int bufferLength = Math.min(replyDataLength, UTM_BLOCK_SIZE - READ_DATA_OFFSET);

      // Create the first buffer
      firstBuffer = new byte[bufferLength];
      int index = 0;
      while(index < bufferLength)
        {
        firstBuffer[index] = readTokenBlock[READ_DATA_OFFSET + index];
        ++index;
        } // while loop

      // Add the first buffer to the reply
      reply.addFullBuffer(firstBuffer);

  Trace.println(2, "UTMDevice: Built reply, 1st buffer, length "+bufferLength);

  // Do we need to read more than one block

  if(replyDataLength > bufferLength)
    {
      // NEED TO READ MORE THAN 1 BLOCK

      // Build character array for reading data

      int leftDataLength = replyDataLength - bufferLength;
      // With replyDataLength 1000, 540 bytes remain after the first 460 and are read as (540 +
      // 511) / 512 = 2 blocks. addLastBuffer keeps only the 540.
      int replyBlockCount = (leftDataLength + UTM_BLOCK_SIZE  - 1) / UTM_BLOCK_SIZE;
      UTMReplyBlock = new byte[replyBlockCount * UTM_BLOCK_SIZE];

      Trace.println(2, "UTMDevice: Need to read "+UTMReplyBlock.length+" bytes, dataLength = "+leftDataLength);

      // Read the rest of the data from the LUN

      read(tokenValue, UTMReplyBlock, replyBlockCount);

      Trace.printBuffer(3, "UTMDevice: Data read", UTMReplyBlock);

      // Add the remainder of the data to the reply

      reply.addLastBuffer(UTMReplyBlock, leftDataLength);
      } // if

      return reply;

   } // UTMTransaction

    /**
     * generateHostTag method is used to generate unique host tag value
     *
     * @return int host tag value
     *
     */
    public static synchronized int generateHostTag()
    {
       // Pre-increment, so the first tag is 1. After Integer.MAX_VALUE calls the value wraps to
       // negative numbers.
       return ++m_HostTag;
    }

  /**
   * getAllUTMDevices method is used to get all UTM devices
   *
   * @return all UTMDeviceDescriptors
   *
   * @exception java.io.IOException thrown when read/write of a device failed
   *
   */
  public static UTMDeviceDescriptor[] getAllUTMDevices() throws IOException
  {
    // One buffer is reused for every candidate; isUTMDevice overwrites it with each device's
    // signature block.
    byte[] signatureBlock = new byte[UTM_BLOCK_SIZE];

    Vector utm_dev_desc = new Vector();

    UTMDeviceDescriptor[] utm_desc  = null;

    int tokenValue=0;
    int maxIOBlocks = 0;

    Object[] arguments = new Object[2];

    String displayMsg = null;

    String status = null;

    loadAgentLibrary();

    // get all UTM device candidates
    String devices[] = nativeGetAllUTMDeviceCandidates();

    Trace.println(2, "UTMDevice: There are "+devices.length+" Device Candidates");
    // for each UTM device candidate
    for (int i = 0; i < devices.length; i++)
    {
      // check whether it is UTM device or not
      if(isUTMDevice(devices[i], signatureBlock))
      {
         // Token LBA and max I/O block count come from the signature block just read for this
         // candidate.
         tokenValue = bytesToInt(signatureBlock, UTM_TOKEN_ACCESS_LBA_OFFSET);
    	  Trace.printf(2,"UTMDevice "+devices[i]+": Token LBA = 0x%x", new Integer(tokenValue));
 			
         maxIOBlocks = bytesToInt(signatureBlock, UTM_MAX_IO_BLOCKS_OFFSET);
    	  Trace.println(2,"UTMDevice "+devices[i]+": Max I/O Blocks = "+maxIOBlocks);
 			 
 			 // report the device and add it to the list of UTM devices
    	  arguments[0] = devices[i];
    	  arguments[1] = AgentResource.getString("ACTIVATING");
    	  String msg = AgentResource.getString("DISPLAY_MSG");
    	  AgentServer.appendMessage(0, MessageFormat.format(msg, arguments));

 			  utm_dev_desc.addElement(new UTMDeviceDescriptor(devices[i], tokenValue, maxIOBlocks));
      }
      else
      {
        // not a UTM device, so skip it
        arguments[0] = devices[i];
        arguments[1] = AgentResource.getString("SKIPPING");
        String msg = AgentResource.getString("DISPLAY_MSG");
        AgentServer.appendMessage(0, MessageFormat.format(msg, arguments));
      }
    }

    Trace.println(2,"UTMDevice: There are "+utm_dev_desc.size()+" UTM LUNS");

    // copy all utm devices found to utm_devices array and return this array
    utm_desc = new UTMDeviceDescriptor[utm_dev_desc.size()];
    // Descriptors keep candidate order; no matching candidates yields a zero-length array, not
    // null.
    utm_dev_desc.copyInto(utm_desc);
    return utm_desc;
  } // getAllUTMDevices()


  /**
   * getOSNameForLUN method is used to get os name for LUN number
   *
   * @param lun int lun number to search for os name
   *
   * @param devAttr String object device attribute
   *
   * @return os name for the LUN
   *
   */
  public String getOSNameForLUN(int lun, String devAttr)
  {
    Trace.println(3, "UTMDevice: calling getOSNameForLUN ");
    return  nativeGetOSNameForLUN(lun, devAttr);
  }


  /**
   * getUTMDeviceDescriptor method is used to get UTMDeviceDescriptor
   *
   * @return UTMDeviceDescriptor
   *
   */
   public UTMDeviceDescriptor getUTMDeviceDescriptor()
   {
      return m_UTMDeviceDescriptor;
   }

    /**
     * Writes the low 16 bits big-endian, so 400 becomes 0x01 0x90 and higher bits are dropped.
     */
    public static void intTo2Bytes(int val, byte buffer[], int startPosition)
  {
    if((buffer.length - startPosition) < 2)
      {
      throw new RuntimeException
        ("UTMDevice.intTo2Bytes() called with startPosition="+startPosition+" and a buffer of length "+buffer.length
        );
      }
    buffer[startPosition] = (byte)((val >> 8) & 0x000000FF);
    buffer[startPosition + 1] = (byte)((val) & 0x000000FF);
  }

  /**
     * converts int type to 4 bytes using big endian method
     *
     * @param val int value to be converted to big endian
     *
     * @param buffer byte array where the result will be kept
     *
     * @param startPosition int starting position for the result
     *
     */
  public static void intTo4Bytes(int val, byte buffer[], int startPosition)
  {
    if((buffer.length - startPosition) < 4)
      {
      throw new RuntimeException
        ("UTMDevice.intTo4Bytes() called with startPosition="+startPosition+" and a buffer of length "+buffer.length
        );
      }
    // Big-endian: 0x01020304 is stored as 01 02 03 04.
    buffer[startPosition] = (byte)((val >> 24) & 0x000000FF);
    buffer[startPosition + 1] = (byte)((val >> 16) & 0x000000FF);
    buffer[startPosition + 2] = (byte)((val >> 8) & 0x000000FF);
    buffer[startPosition + 3] = (byte)((val) & 0x000000FF);
  }

  /**
   * isUTMDevice method is used to whether the given device is UTM
   * device or not
   *
   * @param name String object name of the device
   *
   * @param signatureBlock byte array where reading data will be
   * kept
   *
   * @return boolean true if given device is UTM device, false
   * otherwise
   *
   * @exception java.io.IOException thrown when read from the given
   * device failed
   *
   */
  public  static boolean isUTMDevice(String name, byte signatureBlock[]) throws IOException
  {
    int LUNStatus = 0;

    String utmSignature = null;

    UTMDevice device = null;

    // A device that cannot be opened or read counts as not UTM; only IOException is absorbed this
    // way. signatureBlock must hold at least 512 bytes.
    try
    {
      // Attempt to read the signature block

      device = new UTMDevice(name);

      // Read the SIGNATURE block
      device.read(UTM_SIGNATURE_BLOCK, signatureBlock, 1);

    Trace.startGroup(3);
    Trace.println(3,"UTMDevice: Attempted to read Signature Block");
    Trace.printBuffer(3, "", signatureBlock);
    Trace.endGroup(3);

    } // try
    catch(IOException ioe)
    {
      // if read of the signature block fails, then return false

      if(device != null)
        device.close();
      return false;
      } // catch

    // Closed before parsing, so the checks below use only the buffer.
    device.close();

    // Make sure the signature string matches

    utmSignature = new String(signatureBlock, UTM_SIGNATURE_STRING_OFFSET, UTM_SIGNATURE_STRING.length());

    // Decoded with the platform default charset and compared over exactly the signature's length,
    // so bytes after it are ignored.
    if(!utmSignature.equals(UTM_SIGNATURE_STRING))
      {
      // did not find the UTM string

      return false;
      }

    // Retrieve LUN status from the Signature Block

    LUNStatus = bytesToInt(signatureBlock, UTM_LUN_STATUS_OFFSET);

    // If status is not good, then skip this LUN

    if( LUNStatus != 0x0)
      {
      // if the LUN is flagged as not available, then skip it
      Trace.println(2, "UTMDevice "+name+": LUN Status = "+LUNStatus+", skipping");
      // Any nonzero LUN status excludes the device, even with a valid signature.
      return false;
      } // if

    return true;
  } // isUTMDevice()

  /**
   * loadAgentLibrary method is used to load the native library for
   * MNX API
   *
   */
  public static void loadAgentLibrary()
  {
    // Cleared only after a successful load, so a failed load is tried again on the next call.
    if(!m_LoadAgentLibrary)
      return;

    try
    {
      Trace.println(2,"Attempting to load the SM7agent library.");
      // Looked up by name on java.library.path and mapped to the platform's library file name.
      System.loadLibrary("SM7agent");
      Trace.println(2,"Successfully loaded the SM7agent library.");
      m_LoadAgentLibrary = false;
    }
    catch(Exception e)
    {
      Trace.println(2, "Error loading library SM7agent. Exception was: "+e.getMessage());
    } // catch
  } // loadAgentLibrary()

  /**
   * nativeClose method is used to close native
   *
   * @param handle int handle specifying whose device to be closed
   *
   */
  private native void nativeClose(int handle);

      /**
   * native method definition
   */
  private native void nativeDoSCSIInquiry(int handle, byte[] SCSICommand,byte[] buffer, int timeout)
    throws IOException, java.security.NoSuchAlgorithmException;

  /**
   * nativeGetAllDiskDevices method is used to get all physical
   * disk devices
   *
   * @return String array of physical disk drives
   *
   * @exception java.io.IOException thrown when read/write of a
   * device failed
   *
   */
  public static native String[] nativeGetAllDiskDevices() throws IOException;
  public static native String[] nativeGetAllUTMDeviceCandidates() throws IOException;
  private native String nativeGetOSNameForLUN(int lun, String devAttr);

  /**
    * native method definition
    */
  private native int nativeOpen(String str) throws IOException;
  private native int nativeOpenx(String str) throws IOException;

  /**
    * native method definition
    */
  private native void nativeRead(int handle, long offset, byte buffer[], int nBlocks)
    throws IOException;

  /**
    * native method definition
    */
  private native void nativeWrite(int handle, long offset, byte buffer[], int nBlocks)
    throws IOException;


  /**
   * open method is used to open native
   *
   * @param devicename String object device name
   *
   * @exception java.io.IOException thrown when read from the given device failed
   *
   */
  public void open(String devicename) throws IOException
  {

    Trace.println(3, "UTMDevice: Openning device " + devicename);
    m_Handle = nativeOpen(devicename);
  } // open()

  /**
   * read method is used to read given bytes from the device
   *
   * @param blockOffset int block offset where reading will be
   * started
   *
   * @param buffer byte array where reading data will be kept
   *
   * @param nBlocks int number of blocks
   *
   * @exception java.io.IOException thrown when read from the given
   * device failed
   *
   */
  public void read(int blockOffset, byte[] buffer, int nBlocks)
    throws IOException
  {
    // read nBlocks blocks starting at blockOffset into the buffer
    nativeRead(m_Handle, blockOffset, buffer,nBlocks);
  } // read()

  /**
   * readRetryWait method is used to wait between two reads
   *
   * @exception java.io.IOException thrown if time out
   *
   */
  private void readRetryWait() throws IOException
  {
    // if waited too long, then error
    if(m_WaitTimeTotal >= m_MaxWaitTime)
      {
      // Checked before sleeping, so the summed wait can pass m_MaxWaitTime by up to one delay of
      // at most 5000 ms.
      Trace.println(2,"UTMDevice: Waited "+m_WaitTimeTotal+" ms but UTM command never completed.");
      throw new IOException("UTMDevice: UTM command timeout");
      } // if

    // wait the prescribed amount of time
    try
      {
      Thread.currentThread().sleep(m_WaitTime);
      }
    catch(Exception e)
      {
      // interruption is ignored
      }

    // increment the total wait time
    m_WaitTimeTotal += m_WaitTime;
    Trace.println(3,"UTMDevice: Waited "+m_WaitTime+" ms. for command to complete, total time "+m_WaitTimeTotal);

    // increase the wait time for the next attempt
    m_WaitTime += UTM_DEFAULT_WAIT_TIME_INCREMENT;
    // Delays run 10, 210, 410 ... The 26th would be 5010 and is capped to 5000.
    if(m_WaitTime > UTM_DEFAULT_MAX_POLL_DELAY)
      m_WaitTime = UTM_DEFAULT_MAX_POLL_DELAY;
  } // readRetryWait()

  /**
   * Copies one byte per char, keeping the low 8 bits, and truncates at the end of the buffer. No
   * terminator is written.
   */
  public static void setAsciiBytes(String val, byte buffer[], int startPosition)
  {
    int valueLength = val.length();
    // A startPosition past the end makes valueLength negative, so nothing is written.
    if((valueLength + startPosition) > buffer.length)
      valueLength = buffer.length - startPosition;
    int index = 0;
    while(index < valueLength)
      {
      buffer[startPosition + index] = (byte)(val.charAt(index));
      ++index;
      }
  } // setAsciiBytes()

  /**
   * write method is used to write given byte array to given device
   *
   * @param blockOffset int block offset where writing will be
   * started
   *
   * @param buffer byte array holding the data to be written
   *
   * @param nBlocks int number of blocks
   *
   * @exception java.io.IOException thrown when write to the given
   * device failed
   *
   */
  public void write(int blockOffset, byte buffer[], int nBlocks)
    throws IOException
  {
    nativeWrite(m_Handle, blockOffset, buffer,nBlocks);
  } // write()
}
