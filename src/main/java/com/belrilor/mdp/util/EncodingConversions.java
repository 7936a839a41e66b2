package com.belrilor.mdp.util;

/**
 * Maps between ISO-8859-1 bytes and Unicode, with the byte range 0x80 to 0x9f read through the
 * fixed table at the bottom instead of as C1 control codes.
 */
public class EncodingConversions {

  /**
   * Convert an iso-8859-1 byte array to unicode char array
   *
   * @param b the byte array
   *
   * @param ofs the offset
   *
   * @param len the length
   *
   * @return the char array
   */
  public static char[] iso8859ToUnicode(byte[] b, int ofs, int len) {
    // The result always has len chars; ofs plus len past the end of b throws
    // ArrayIndexOutOfBoundsException.
    char[] c = new char[len];
    for (int i = 0; i < len; i++) {
      // Masking with 0xff undoes Java's signed byte, so 0x93 gives 0x0093 rather than 0xff93 and
      // lands in the table range.
      char u = (char)(b[ofs + i] & 0xff);
      if (u >= 0x80 && u <= 0x9f)
        u = iso8859ToUnicode[u - 0x80];
      c[i] = u;
    }
    return c;
  }

  /**
   * Convert an iso-8859-1 char to unicode char Only meaningful for certain characters:
   * 0x80 <= x <= 0x9f. Characters not in this range will not be converted.
   *
   * @param c the c
   *
   * @return the unicode char
   */
  public static char iso8859ToUnicode(char c) {
    if (c >= 0x80 && c <= 0x9f)
      c = iso8859ToUnicode[c - 0x80];
    return c;
  }

  /**
   * Convert an iso-8859-1 char array to unicode char array.
   *
   * @param c the input array
   *
   * @return the output array (the same as the input array)
   */
  public static char[] iso8859ToUnicode(char[] c) {
    int k = c.length;
    for (int i = 0; i < k; i++) {
      char u = c[i];
      // The array is converted in place, so the caller's array is changed and returned as-is.
      if (u >= 0x80 && u <= 0x9f)
        c[i] = iso8859ToUnicode[u - 0x80];
    }
    return c;
  }

  /**
   * Convert a unicode char to iso-8859-1 char. Only characters that map into the range
   * 0x80 <= x <= 0x9f are converted; all others are returned unchanged.
   *
   * @param uc the uc
   *
   * @return the iso-8859-1 char
   */
  private static int unicodeToISO8859(char uc) {
    // Reverse of the table; 0x81, 0x8d, 0x8f and 0x90 have no case, so no Unicode char yields
    // them.
    char c;
    switch (uc) {
      case '\u20ac':
        c = 0x80;
        break;
      case '\u201a':
        c = 0x82;
        break;
      case '\u0192':
        c = 0x83;
        break;
      case '\u201e':
        c = 0x84;
        break;
      case '\u2026':
        c = 0x85;
        break;
      case '\u2020':
        c = 0x86;
        break;
      case '\u2021':
        c = 0x87;
        break;
      case '\u02c6':
        c = 0x88;
        break;
      case '\u2030':
        c = 0x89;
        break;
      case '\u0160':
        c = 0x8a;
        break;
      case '\u2039':
        c = 0x8b;
        break;
      case '\u0152':
        c = 0x8c;
        break;
      case '\u017d':
        c = 0x8e;
        break;
      case '\u2018':
        c = 0x91;
        break;
      case '\u2019':
        c = 0x92;
        break;
      case '\u201c':
        c = 0x93;
        break;
      case '\u201d':
        c = 0x94;
        break;
      case '\u2022':
        c = 0x95;
        break;
      case '\u2013':
        c = 0x96;
        break;
      case '\u2014':
        c = 0x97;
        break;
      case '\u02dc':
        c = 0x98;
        break;
      case '\u2122':
        c = 0x99;
        break;
      case '\u0161':
        c = 0x9a;
        break;
      case '\u203a':
        c = 0x9b;
        break;
      case '\u0153':
        c = 0x9c;
        break;
      // Because the table holds U+FFFD in several slots, U+FFFD always goes back to 0x9d, and a
      // round trip of 0x81 gives 0x9d.
      case '\ufffd':
        c = 0x9d;
        break;
      case '\u017e':
        c = 0x9e;
        break;
      case '\u0178':
        c = 0x9f;
        break;
      default:
        // Unmapped chars pass through whole, even if they are above 0xff.
        c = uc;
    }
    return c;
  }

  /**
   * Convert an unicode char array to iso-8859-1 char array. Not all Unicode chars
   * map to iso-8859-1 chars; those are left unchanged.
   *
   * @param c the c
   *
   * @return the char[]
   */
  public static char[] unicodeToISO8859(char[] c) {
    int len = c.length;
    for (int i = 0; i < len; i++) {
      // Works in place on the given array.
      c[i] = (char)unicodeToISO8859(c[i]);
    }
    return c;
  }

  /**
   * Convert an unicode char array to iso-8859-1 byte array. Not all Unicode chars
   * map to iso-8859-1 chars; those are truncated to their low byte.
   *
   * @param c the c
   *
   * @return the byte[]
   */
  public static byte[] unicodeToISO8859Bytes(char[] c) {
    int len = c.length;
    byte[] b = new byte[len];
    for (int i = 0; i < len; i++) {
      // The cast keeps only the low byte, so an unmapped char such as U+0141 becomes 0x41.
      b[i] = (byte)unicodeToISO8859(c[i]);
    }
    return b;
  }

  /**
   * Convert a unicode string to iso-8859-1 characters. See   {@link #unicodeToISO8859(char[]) unicodeToISO8859(char[])
   * unicodeToISO8859(char[])}
   *
   * @param s the s
   *
   * @return the string
   */
  public static String unicodeToISO8859(String s) {
    // toCharArray gives a fresh array, so s itself is never touched; a null s throws
    // NullPointerException.
    return new String(unicodeToISO8859(s.toCharArray()));
  }

  /**
   * Convert a unicode string to iso-8859-1 characters. See   {@link #unicodeToISO8859(char[]) unicodeToISO8859(char[])
   * unicodeToISO8859(char[])}
   *
   * @param s the s
   *
   * @return the byte[]
   */
  public static byte[] unicodeToISO8859Bytes(String s) {
    return unicodeToISO8859Bytes(s.toCharArray());
  }

  // This array maps 0x80 to 0x9f in ISO-8859-1 to its unicode equivalent.
  // Undefined positions map to \ufffd.
  private final static char iso8859ToUnicode[] =
  { '\u20ac',
    '\uFFFD',
    '\u201a',
    '\u0192',
    '\u201e',
    '\u2026',
    '\u2020',
    '\u2021',
    '\u02c6',
    '\u2030',
    '\u0160',
    '\u2039',
    '\u0152',
    '\uFFFD',
    '\u017d',
    '\uFFFD',
    '\uFFFD',
    '\u2018',
    '\u2019',
    '\u201c',
    '\u201d',
    '\u2022',
    '\u2013',
    '\u2014',
    '\u02dc',
    '\u2122',
    '\u0161',
    '\u203a',
    '\u0153',
    '\uFFFD',
    '\u017e',
    '\u0178' };
}
