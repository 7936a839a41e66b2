/*
 * Holds a list's marker type, its counter value and the marker's x position, and turns a counter
 * into marker text. getListNumber clears a shared buffer, toNumber picks the numbering style from
 * the first character of the type, and toRoman builds roman numerals greedily from the symbol
 * tables.
 */
package com.belrilor.mdp.ui.browser;

/**
 * Contains a list type (e.g. "i" for "small roman numerals") and a value (to count up).
 */
final class ListInfo {

  private static ListInfo[] upperSyms = {
          new ListInfo("M", 1000), new ListInfo("D", 500), new ListInfo("C", 100), new ListInfo("L", 50),
          new ListInfo("X", 10), new ListInfo("V", 5), new ListInfo("I", 1)};
  private static ListInfo[] lowerSyms = {
          new ListInfo("m", 1000), new ListInfo("d", 500), new ListInfo("c", 100), new ListInfo("l", 50),
          new ListInfo("x", 10), new ListInfo("v", 5), new ListInfo("i", 1)};
  /**
   * Reused by every call on this instance; getListNumber resets its length first.
   */
  private StringBuffer sb = new StringBuffer(10);
  String type;
  float value;
  /**
   * Left margin when the list was pushed; LayoutState.popList restores it as the hanging margin.
   */
  float xpos;

  ListInfo(String type, int value) {
    this.type = type;
    this.value = value;
  }

  ListInfo(String type, float value, float xpos) {
    this.type = type;
    this.value = value;
    this.xpos = xpos;
  }

  String getListNumber(String type, int current) {
    sb.setLength(0);
    toNumber(type, current, true);
    sb.append(' ');
    return sb.toString();
  }

  void toNumber(String type, int n, boolean period) {
    if (type != null && type.length() > 0) {
      char c = type.charAt(0);
      switch (c) {
        case '1':
          sb.append(n);
          break;
        case 'a':
        case 'A':
          // For n = 28 and 'A': (28 - 1) / 26 = 1 gives 'A', then 27 % 26 = 1 gives 'B', so the
          // marker is "AB".
          if (n > 26) {  // Two letters past z, e.g. AA, AB
            sb.append((char) (c - 1 + (n - 1) / 26));
          }
          sb.append((char) (c + ((n - 1) % 26)));
          break;
        case 'I':
          toRoman(n, false);
          break;
        case 'i':
          toRoman(n, true);
          break;
        case '(':
          // This allows (I), for ordered list contained in parentheses
          if (type.length() > 1) {
            sb.append('(');
            // With type "(i" and n = 4 this gives "(iv)", and no period follows.
            toNumber(type.substring(1), n, false);
            sb.append(')');
          }
          return;
        default:
          sb.append(type);  // Bullet markers are appended as they are
          return;
      }
    } else {
      sb.append(n);
    }
    if (period) {
      sb.append('.');
    }
  }

  /**
   * The scan restarts from the largest symbol after each append; for n = 9, V is the first value
   * not above 9, and X - I = 9 fits, so "IX" is written and n drops to 0.
   */
  void toRoman(float n, boolean toLower) {
    ListInfo[] syms;
    if (toLower) {
      syms = lowerSyms;
    } else {
      syms = upperSyms;
    }
    while (n > 0) {
      int len = syms.length;
      for (int i = 0; i < len; i++) {
        if (syms[i].value <= n) {
          // Odd indexes (D, L, V) step to the next power of ten below; even ones stay, so for n =
          // 400 C gives D - C = 400 and "CD".
          int shift = i + (i % 2);    // Next lower symbol for 5, 500 or 50
          if (i > 0 && (shift < syms.length) && ((syms[i - 1].value - syms[shift].value) <= n)) {
            // Subtractive form, e.g. IV or XC
            sb.append(syms[shift].type);
            sb.append(syms[i - 1].type);
            n += syms[shift].value - syms[i - 1].value;
          } else {
            sb.append(syms[i].type);
            n -= syms[i].value;
          }
          i = -1;
        }
      }
    }
  }
}
