package zaltevo.versioned.agent;

import java.util.Vector;

/**
 * AgentServer shows the agent's messages: at once, or kept until
 * outputAllMessages writes them.
 *
 */

public class AgentServer
{
  private static Vector<String> m_Messages = new Vector<String>();

  public static void displayMessage(int type, String message)
  {
    System.out.println(message);
  }

  /**
   * Synchronized with outputAllMessages, so a message appended while they are written waits and is
   * not cleared unwritten.
   */
  public static synchronized void appendMessage(int type, String message)
  {
    m_Messages.addElement(message);
  }

  /**
   * outputAllMessages method writes the kept messages, in order, and
   * forgets them
   *
   */
  public static synchronized void outputAllMessages()
  {
    for(int i = 0; i < m_Messages.size(); i++)
      System.out.println(m_Messages.elementAt(i));
    // Cleared only after all are written, so a second call writes nothing again.
    m_Messages.removeAllElements();
  }
}
