/*
 * Converts text between Unicode and the ISO-8859-2 and windows-1250 code pages, where an 8-bit
 * string holds one byte per char 0..255. The public methods only pick a charset and call encode or
 * decode. The char variants wrap one char into a string and take the first char back.
 * unicodeToAscii instead strips diacritics through Unicode normalization.
 */
package library;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.text.Normalizer;

/**
 * Text conversions between Unicode and 8-bit code pages; 8-bit text has one char 0..255 per byte.
 */
public final class TngConversion {

  private static final Charset LATIN2 = Charset.forName("ISO-8859-2");
  private static final Charset WIN1250 = Charset.forName("windows-1250");

  private TngConversion() {
  }

  private static String encode(String s, Charset cs) {
    if (s == null) return null;
    try {
      // With both actions set to REPLACE, a char the code page lacks becomes the encoder's
      // replacement byte instead of an error.
      ByteBuffer bb = cs.newEncoder().onMalformedInput(CodingErrorAction.REPLACE)
          .onUnmappableCharacter(CodingErrorAction.REPLACE).encode(CharBuffer.wrap(s));
      StringBuilder sb = new StringBuilder(bb.remaining());
      while (bb.hasRemaining()) sb.append((char) (bb.get() & 0xFF));
      return sb.toString();
    } catch (java.nio.charset.CharacterCodingException e) {
      throw new IllegalStateException(e);
    }
  }

  private static String decode(String s, Charset cs) {
    if (s == null) return null;
    byte[] b = new byte[s.length()];
    // The cast keeps only the low 8 bits, so input is expected to hold chars 0..255 as encode
    // makes them.
    for (int i = 0; i < b.length; i++) b[i] = (byte) s.charAt(i);
    return new String(b, cs);
  }

  public static String unicodeToLatin2(String s) {
    return encode(s, LATIN2);
  }

  public static String latin2ToUnicode(String s) {
    return decode(s, LATIN2);
  }

  public static String iso8859_2ToUnicode(String s) {
    return decode(s, LATIN2);
  }

  public static char iso8859_2ToUnicode(char c) {
    return decode(String.valueOf(c), LATIN2).charAt(0);
  }

  public static char unicodeToWin1250(char c) {
    return encode(String.valueOf(c), WIN1250).charAt(0);
  }

  public static char win1250ToUnicode(char c) {
    return decode(String.valueOf(c), WIN1250).charAt(0);
  }

  /** The text without diacritics; other chars outside ASCII become '?'. */
  public static String unicodeToAscii(String s) {
    if (s == null) return null;
    // NFD splits a letter such as 'č' into 'c' and a combining caron, and the mark is then
    // skipped, so "Žilina" gives "Zilina".
    String n = Normalizer.normalize(s, Normalizer.Form.NFD);
    StringBuilder sb = new StringBuilder(s.length());
    for (int i = 0; i < n.length(); i++) {
      char c = n.charAt(i);
      if (Character.getType(c) == Character.NON_SPACING_MARK) continue;
      sb.append(c < 128 ? c : '?');
    }
    return sb.toString();
  }
}
