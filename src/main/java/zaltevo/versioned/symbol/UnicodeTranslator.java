package zaltevo.versioned.symbol;

import java.nio.charset.StandardCharsets;

/**
 * UnicodeTranslator turns the storage array's Unicode labels, two
 * bytes a character, big-endian, into Strings.
 *
 */

public class UnicodeTranslator
{
  public static String getString(byte[] bytes)
  {
    // Each pair of bytes gives one char: 0x4E 0x2D gives U+4E2D.
    return new String(bytes, StandardCharsets.UTF_16BE);
  }
}
