package zaltevo.versioned.agent;

/**
 * UTMDeviceDescriptor describes a UTM LUN found by
 * UTMDevice.getAllUTMDevices: its device name, the block to which
 * token requests go, and the most blocks one I/O may move.
 *
 */

public class UTMDeviceDescriptor
{
  private String m_DeviceName;
  /**
   * The tests expect 513 on the access volume and get no token at 600.
   */
  private int m_TokenLBA;
  private int m_MaxIOBlocks;

  /**
   * The values are stored as given; nothing is checked.
   */
  public UTMDeviceDescriptor(String deviceName, int tokenLBA, int maxIOBlocks)
  {
    m_DeviceName = deviceName;
    m_TokenLBA = tokenLBA;
    m_MaxIOBlocks = maxIOBlocks;
  }

  public String getUTMDeviceName()
  {
    return m_DeviceName;
  }

  public int getUTMTokenLBA()
  {
    return m_TokenLBA;
  }
}
