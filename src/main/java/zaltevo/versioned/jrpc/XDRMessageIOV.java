package zaltevo.versioned.jrpc;

import java.util.Vector;

/**
 * XDRMessageIOV holds an XDR message as a list of byte buffers (an I/O
 * vector).  A full buffer is message data all through; the last buffer
 * may hold fewer message bytes than its length.
 *
 */

public class XDRMessageIOV
{
  private Vector<byte[]> m_Buffers = new Vector<byte[]>();
  /**
   * The sum of the message bytes, not of the buffer lengths: a full 300-byte buffer and 900 bytes
   * of a 1000-byte last buffer give 1200.
   */
  private int m_MessageSize = 0;

  public void addFullBuffer(byte[] buffer)
  {
    addLastBuffer(buffer, buffer.length);
  }

  /**
   * addLastBuffer method adds the buffer whose first length bytes end
   * the message
   *
   */
  public void addLastBuffer(byte[] buffer, int length)
  {
    // The array itself is kept, so a later change to it changes the message.
    m_Buffers.addElement(buffer);
    m_MessageSize += length;
  }

  public byte[] getBuffer(int index)
  {
    // Indexes run from 0 in the order the buffers were added.
    return m_Buffers.elementAt(index);
  }

  public int getMessageSize()
  {
    return m_MessageSize;
  }
}
