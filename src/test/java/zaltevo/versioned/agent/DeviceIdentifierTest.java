/*
 * Runs DeviceIdentifier's main in a JVM of its own, pointed at a temporary folder of device
 * description files, and checks its exit status and output. writeDevices fills the folder with a
 * plain disk, two array volumes and the array's access volume; UTMDeviceTest reuses it for its own
 * folder. run builds the child's command from this JVM's java.home, library path and class path,
 * and passes the folder through SM7AGENT_DEVICES. Two tests expect the same listing with
 * SM7AGENT_NO_INQUIRY unset and set; a third expects exit status 1 when only the disk is present.
 */
package zaltevo.versioned.agent;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * SM7devices run as its user runs it, in a JVM of its own, on a device
 * folder of the stand-in SM7agent.
 *
 */

public class DeviceIdentifierTest
{
  @TempDir
  Path m_Folder;

  // an array with two volumes and its access volume, and a plain disk
  static void writeDevices(Path folder) throws Exception
  {
    // Needed because UTMDeviceTest passes a folder taken from its environment, which may not exist
    // yet; the temporary folder here already does.
    Files.createDirectories(folder);
    Files.writeString(folder.resolve("disk"), "product=Virtual Disk\n");
    Files.writeString(folder.resolve("vol0"), "product=INF-01-00\narray=Finance\nvolume=Payroll\nlun=0\nid=600a0b80001122330000a1b24c5d6e7f\n");
    Files.writeString(folder.resolve("vol1"), "product=INF-01-00\narray=Finance\nvolume=Ledger\nlun=1\nid=600a0b8000112233\n");
    // The access volume file has no volume line, yet its listing expects "Volume Access volume",
    // so the program must supply that name itself.
    Files.writeString(folder.resolve("access"), "product=Universal Xport\narray=Finance\nlun=31\nid=ff0b80001122330000a1b44c5d6e81\n");
  }

  private Process run(boolean noInquiry) throws Exception
  {
    ProcessBuilder builder = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
      "-Djava.library.path=" + System.getProperty("java.library.path"),
      "-cp", System.getProperty("java.class.path"), DeviceIdentifier.class.getName());
    builder.environment().put("SM7AGENT_DEVICES", m_Folder.toString());
    // Cleared first so that a value inherited from this JVM's environment cannot switch on the
    // access-volume path in the native inquiry test.
    builder.environment().remove("SM7AGENT_NO_INQUIRY");
    if(noInquiry)
      builder.environment().put("SM7AGENT_NO_INQUIRY", "1");
    // Standard error is merged into the one stream, so the text read below holds all of the
    // child's output.
    return builder.redirectErrorStream(true).start();
  }

  private void assertVolumesListed(boolean noInquiry) throws Exception
  {
    writeDevices(m_Folder);
    Process process = run(noInquiry);
    // All output is read before waitFor, so the child cannot stall on a full output pipe while
    // this thread waits for it to exit.
    String output = new String(process.getInputStream().readAllBytes());
    // Passing the output as the message makes a failing assertion show everything the child
    // printed.
    assertEquals(0, process.waitFor(), output);
    assertTrue(output.startsWith("SM7devices, Version 07.10.25.01\nBuilt Thu Mar 29 09:22:18 CST 2001\nCopyright"), output);
    assertTrue(output.contains(m_Folder + "/vol0 [Storage Array Finance, Volume Payroll, LUN 0, Volume ID <600a0b80001122330000a1b24c5d6e7f>]\n"), output);
    assertTrue(output.contains(m_Folder + "/vol1 [Storage Array Finance, Volume Ledger, LUN 1, Volume ID <600a0b8000112233>]\n"), output);
    assertTrue(output.contains(m_Folder + "/access [Storage Array Finance, Volume Access volume, LUN 31, Volume ID <ff0b80001122330000a1b44c5d6e81>]\n"), output);
    // The plain disk must not appear.
    assertFalse(output.contains("/disk"), output);
  }

  @Test
  void listsTheArrayVolumesByNativeInquiry() throws Exception
  {
    assertVolumesListed(false);
  }

  @Test
  void listsTheArrayVolumesThroughTheAccessVolume() throws Exception
  {
    assertVolumesListed(true);
  }

  @Test
  void reportsNoDevicesWhereNoneIsOnAnArray() throws Exception
  {
    // Only the disk is written; no createDirectories is needed because the temporary folder
    // exists.
    Files.writeString(m_Folder.resolve("disk"), "product=Virtual Disk\n");
    Process process = run(false);
    String output = new String(process.getInputStream().readAllBytes());
    assertEquals(1, process.waitFor(), output);
    assertTrue(output.endsWith("No storage array volumes were found on this host.\n"), output);
  }
}
