/*
 * Exercises UTMDevice in this JVM on the folder that SM7AGENT_DEVICES names, rewriting its four
 * device files before each test. One test checks that discovery keeps only the access volume and
 * queues an Activating or Skipping message for each file in AgentServer. Two drive
 * doUTMTransaction against that volume, once with token block 513 and once with 600. The last
 * checks the big-endian byte conversions and hex and UTF-16BE text that the devices' data rests
 * on.
 */
package zaltevo.versioned.agent;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Path;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import zaltevo.versioned.jrpc.XDRMessageIOV;
import zaltevo.versioned.symbol.UnicodeTranslator;

/**
 * UTM discovery and transactions on the device folder that SM7AGENT_DEVICES
 * names (set by the build), and the byte conversions they rest on.
 *
 */

public class UTMDeviceTest
{
  /**
   * SM7AGENT_DEVICES must be set in the test environment; this field is built when each test
   * instance is created.
   */
  private Path m_Folder = Path.of(System.getenv("SM7AGENT_DEVICES"));

  @BeforeEach
  void writeDevices() throws Exception
  {
    DeviceIdentifierTest.writeDevices(m_Folder);
  }

  @Test
  void findsTheAccessVolumeAndSkipsTheOthers() throws Exception
  {
    UTMDeviceDescriptor[] found = UTMDevice.getAllUTMDevices();
    assertEquals(1, found.length);
    assertEquals(m_Folder + "/access", found[0].getUTMDeviceName());
    // The token block found by discovery; the transaction test below uses the same value.
    assertEquals(513, found[0].getUTMTokenLBA());

    // System.out is swapped for a buffer so the messages that outputAllMessages prints, and then
    // discards, can be compared.
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    PrintStream out = System.out;
    System.setOut(new PrintStream(output, true));
    try
      {
      AgentServer.outputAllMessages();
      }
    finally
      {
      // Restored in finally so that a failure does not leave later tests printing into the buffer.
      System.setOut(out);
      }
    // One message is expected for each of the four files, in this order, with only the access
    // volume activated.
    assertEquals("UTM device " + m_Folder + "/access: Activating\n"
      + "UTM device " + m_Folder + "/disk: Skipping\n"
      + "UTM device " + m_Folder + "/vol0: Skipping\n"
      + "UTM device " + m_Folder + "/vol1: Skipping\n", output.toString());
  }

  @Test
  void sendsAMessageOfSeveralBlocksAndReadsItsReply() throws Exception
  {
    // Each byte is i * 7 cut to eight bits, so a shifted or misplaced block shows up; byte 300,
    // for example, is 2100 mod 256 = 52.
    byte[] expected = new byte[1200];
    for(int i = 0; i < expected.length; i++)
      expected[i] = (byte) (i * 7);
    XDRMessageIOV message = new XDRMessageIOV();
    // A 300-byte full buffer and a 1000-byte last buffer holding 900 message bytes give a
    // 1200-byte message that spans several blocks.
    message.addFullBuffer(java.util.Arrays.copyOfRange(expected, 0, 300));
    byte[] last = new byte[1000];
    System.arraycopy(expected, 300, last, 0, 900);
    // If the transaction sent bytes past the 900, the reply would be longer than 1200 or differ
    // from expected.
    last[900] = 1;    // past the message's end
    message.addLastBuffer(last, 900);

    XDRMessageIOV reply = new UTMDevice(new UTMDeviceDescriptor(m_Folder + "/access", 513, 128)).doUTMTransaction(message, 5);

    assertEquals(expected.length, reply.getMessageSize());
    byte[] replied = new byte[reply.getMessageSize()];
    int position = 0;
    // Each step copies min(buffer length, bytes still needed), so a last reply buffer longer than
    // the rest of the message is cut off; after a 300-byte buffer, a 1000-byte one would add only
    // 900.
    for(int index = 0; position < replied.length; index++)
      {
      byte[] buffer = reply.getBuffer(index);
      int length = Math.min(buffer.length, replied.length - position);
      System.arraycopy(buffer, 0, replied, position, length);
      position += length;
      }
    assertArrayEquals(expected, replied);
  }

  @Test
  void failsWhereNoTokenIsIssued() throws Exception
  {
    XDRMessageIOV message = new XDRMessageIOV();
    message.addFullBuffer(new byte[10]);
    // Block 600 is not the 513 that discovery reports, and the request is expected to fail with
    // UTM status 0.
    UTMDevice device = new UTMDevice(new UTMDeviceDescriptor(m_Folder + "/access", 600, 128));
    IOException e = assertThrows(IOException.class, () -> device.doUTMTransaction(message, 5));
    assertEquals("UTMDevice: No token issued, UTM Status = 0", e.getMessage());
  }

  @Test
  void convertsBytesAtTheirEdges()
  {
    // Four bytes read big-endian from offset 1 (80 00 FF 01) give 0x8000FF01, a negative int; the
    // 0x80 and 0xFF bytes show no sign extension leaks between bytes.
    assertEquals(0x8000FF01, UTMDevice.bytesToInt(new byte[] {9, (byte) 0x80, 0, (byte) 0xFF, 1}, 1));
    // From offset 2, a 5-byte array has only three bytes left, so the read must throw.
    assertThrows(RuntimeException.class, () -> UTMDevice.bytesToInt(new byte[5], 2));
    byte[] buffer = new byte[6];
    // -2 is written as FF FF FF FE, and intTo2Bytes keeps only the low 16 bits, AB CD, at offsets
    // 4 and 5.
    UTMDevice.intTo4Bytes(-2, buffer, 0);
    UTMDevice.intTo2Bytes(0xABCD, buffer, 4);
    assertArrayEquals(new byte[] {-1, -1, -1, -2, (byte) 0xAB, (byte) 0xCD}, buffer);
    // Offset 3 leaves three of the four bytes needed in a 6-byte buffer, so the write must throw.
    assertThrows(RuntimeException.class, () -> UTMDevice.intTo4Bytes(1, buffer, 3));
    // Each byte becomes two lower-case digits, keeping the leading zero of 0x0A.
    assertEquals("0a80ff", DeviceIdentifier.toHexNoSpaces(new byte[] {0x0A, (byte) 0x80, (byte) 0xFF}));
    // Byte pairs read big-endian: 00 FC gives u00fc and 4E 2D gives u4e2d, one character per pair.
    assertEquals("S\u00fcd \u4e2d", UnicodeTranslator.getString(new byte[] {0, 'S', 0, (byte) 0xFC, 0, 'd', 0, ' ', 0x4E, 0x2D}));
  }
}
