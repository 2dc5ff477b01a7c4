package zaltevo.trace;

/**
 * Trace writes diagnostic lines to standard error.  A line is written
 * only when its level is at most the trace level, which the system
 * property zaltevo.trace.level sets; by default (0) nothing is traced.
 *
 * Lines traced between startGroup and endGroup are kept and written
 * together, so that they are not mixed with another thread's lines.
 *
 */

public class Trace
{
  // the one Trace
  private static Trace m_Trace = new Trace();
  /**
   * The level is read once, when the class loads, so setting the property later has no effect; a
   * missing or non-numeric value gives 0.
   */
  private static int m_TraceLevel = Integer.getInteger("zaltevo.trace.level", 0).intValue();

  // the lines of this thread's open group
  private static ThreadLocal<StringBuffer> m_Group = new ThreadLocal<StringBuffer>();

  public static Trace getTrace()
  {
    return m_Trace;
  }

  public static void println(int level, String text)
  {
    if(level > m_TraceLevel)
      return;
    StringBuffer group = m_Group.get();
    // Inside a group the line is only kept; endGroup writes it with the rest.
    if(group != null)
      group.append(text).append('\n');
    else
      System.err.println(text);
  } // println()

  public static void printf(int level, String format, Object arg)
  {
    // Checked here too so that the text is not formatted only to be dropped.
    if(level <= m_TraceLevel)
      println(level, String.format(format, arg));
  }

  /**
   * printBuffer method traces the label, then the bytes of the buffer
   * in hex, 16 a line with their offset
   *
   */
  public static void printBuffer(int level, String label, byte[] buffer)
  {
    if(level > m_TraceLevel)
      return;
    StringBuffer sb = new StringBuffer(label);
    for(int index = 0; index < buffer.length; index++)
      {
      // Every 16 bytes start a new line with a four-digit hex offset; index 16 gives "0010:".
      if(index % 16 == 0)
        sb.append(String.format("%n%04x:", index));
      // Masked so that a negative byte prints as two digits: -1 gives "ff", not "ffffffff".
      sb.append(String.format(" %02x", buffer[index] & 0xFF));
      }
    println(level, sb.toString());
  } // printBuffer()

  public static void startGroup(int level)
  {
    if(level <= m_TraceLevel)
      m_Group.set(new StringBuffer());
  }

  public static void endGroup(int level)
  {
    StringBuffer group = m_Group.get();
    if(group == null)
      return;
    // Removed before writing, so later lines on this thread go straight to standard error again.
    m_Group.remove();
    System.err.print(group);
  } // endGroup()
}
