/*
 * Splits HTML text into pieces, one per readNextElement call, reusing this one object: every call
 * overwrites type, tag, value and the attribute lists, and the returned index is where the next
 * call starts. The only state carried from one call to the next is rawTextTag. After an opening
 * script or style tag, the next call returns everything up to the matching closing tag as a single
 * type 2 piece, so markup inside it is not split up. Attributes of the last tag are kept in two
 * parallel vectors and read back by the get...Val helpers, which parse numbers, font sizes,
 * colors, alignments and map coordinates, and return the caller's default on input they cannot
 * read. Character references in text and in attribute values are decoded with an entity table
 * built on first use and shared by all instances.
 */
package com.belrilor.mdp.ui.browser;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The HTML tokenizer. Each call to readNextElement reads the next piece of the
 * text into this element: a run of text (type 0, the text with its character
 * references decoded is in value), a tag (type 1, its name as written in tag,
 * its attributes read with the get...Val methods) or something that is not
 * shown (type 2: a comment, a declaration, a CDATA section, a processing
 * instruction, or the body of a script or style element).
 */
public class Element {
    public static final int TYPE_TEXT = 0;
    public static final int TYPE_TAG = 1;
    public static final int TYPE_OTHER = 2;

    /**
     * Results of the last read. tag stays null for text and other pieces, and value stays null for
     * tags.
     */
    int type;
    String tag;
    String value;

    private boolean closingTag;
    /**
     * Parallel lists: entry i of each belongs to the same attribute. Both are cleared at the start
     * of every read, so attributes never carry over from an earlier tag.
     */
    private Vector attributeNames = new Vector();
    private Vector attributeValues = new Vector();
    // The element whose body is read as raw text next (script or style)
    private String rawTextTag;

    /**
     * Built lazily by getEntities and shared by every instance.
     */
    private static Hashtable entities;

    public Element() {
        this(TYPE_TEXT, null, null);
    }

    public Element(int type, String tag, String value) {
        this.type = type;
        this.tag = tag;
        this.value = value;
    }

    /**
     * Reads the element that starts at idx.
     * @return the index just past the element, always greater than idx
     */
    public int readNextElement(String text, int idx) {
        // idx must be below text.length(). At idx == length no branch applies and startsMarkup
        // reads text.charAt(idx), which throws.
        int n = text.length();
        int end;

        this.closingTag = false;
        this.tag = null;
        this.value = null;
        this.attributeNames.removeAllElements();
        this.attributeValues.removeAllElements();

        // rawTextTag is cleared before the length check. When the closing tag sits right at idx
        // (an empty script body), the code falls through and reads that closing tag as a normal
        // tag. When no closing tag exists, the body runs to the end of the text.
        if (this.rawTextTag != null) {
            end = indexOfIgnoreCase(text, "</" + this.rawTextTag, idx);
            this.rawTextTag = null;
            if (end < 0) {
                end = n;
            }
            if (end > idx) {
                this.type = TYPE_OTHER;
                this.value = text.substring(idx, end);
                return end;
            }
        }

        // The search for "-->" starts after the opening "<!--", so "<!-->" is not closed by its
        // own dashes. An unterminated comment takes the rest of the text.
        if (text.startsWith("<!--", idx)) {
            end = text.indexOf("-->", idx + 4);
            end = (end < 0) ? n : end + 3;
            this.type = TYPE_OTHER;
            this.value = text.substring(idx, end);
            return end;
        }
        // The 9 skips the "<![CDATA[" opener. An unterminated section takes the rest of the text,
        // like a comment.
        if (text.startsWith("<![CDATA[", idx)) {
            end = text.indexOf("]]>", idx + 9);
            end = (end < 0) ? n : end + 3;
            this.type = TYPE_OTHER;
            this.value = text.substring(idx, end);
            return end;
        }
        if (startsMarkup(text, idx)) {
            // Safe to read, because startsMarkup only returns true when a character follows the
            // '<'.
            char c1 = text.charAt(idx + 1);
            if (c1 == '!' || c1 == '?') {
                // Declarations and processing instructions end at the first '>', with no regard to
                // quotes inside them.
                end = text.indexOf('>', idx);
                end = (end < 0) ? n : end + 1;
                this.type = TYPE_OTHER;
                this.value = text.substring(idx, end);
                return end;
            }
            return readTag(text, idx);
        }

        // Text runs up to the next markup; a '<' that starts none is text.
        end = idx + 1;
        // end starts at idx + 1, so at least one character is always consumed. This keeps the
        // caller's loop moving when idx holds a '<' that starts no markup, as in "a < b".
        while (end < n && !startsMarkup(text, end)) {
            end++;
        }
        this.type = TYPE_TEXT;
        this.value = decode(text, idx, end);
        return end;
    }

    /**
     * A '<' starts markup only when followed by a letter, '!', '?', or '/' plus a letter. So "<3",
     * "< b" and "</ " stay text.
     */
    private static boolean startsMarkup(String text, int idx) {
        int n = text.length();
        if (text.charAt(idx) != '<' || idx + 1 >= n) {
            return false;
        }
        char c1 = text.charAt(idx + 1);
        if (isLetter(c1) || c1 == '!' || c1 == '?') {
            return true;
        }
        return c1 == '/' && idx + 2 < n && isLetter(text.charAt(idx + 2));
    }

    /**
     * On entry text.charAt(idx + 1) is a letter or '/', so the name read is never empty. When no
     * '>' follows, the tag takes the rest of the text and n is returned.
     */
    private int readTag(String text, int idx) {
        int n = text.length();
        int i = idx + 1;

        if (text.charAt(i) == '/') {
            this.closingTag = true;
            i++;
        }
        int start = i;
        while (i < n && isNameChar(text.charAt(i))) {
            i++;
        }
        this.tag = text.substring(start, i);

        while (i < n) {
            char ch = text.charAt(i);
            if (isSpace(ch)) {
                i++;
                continue;
            }
            if (ch == '>') {
                i++;
                break;
            }
            // A '/' between attributes is skipped. This lets "<br/>" and "<img src='a' />" end
            // normally, but self-closing is not recorded.
            if (ch == '/') {
                i++;
                continue;
            }

            // attribute name
            int nameStart = i;
            // The name ends at whitespace, '=', '>' or "/>". A '/' not followed by '>' stays part
            // of the name.
            while (i < n) {
                ch = text.charAt(i);
                if (isSpace(ch) || ch == '=' || ch == '>'
                        || (ch == '/' && i + 1 < n && text.charAt(i + 1) == '>')) {
                    break;
                }
                i++;
            }
            String name = text.substring(nameStart, i);
            while (i < n && isSpace(text.charAt(i))) {
                i++;
            }

            // attribute value
            String val = "";
            if (i < n && text.charAt(i) == '=') {
                i++;
                while (i < n && isSpace(text.charAt(i))) {
                    i++;
                }
                // A quoted value runs to the matching quote of the same kind, so the other quote
                // may appear inside it. With no closing quote the value takes the rest of the
                // text, and min keeps i at n.
                if (i < n && (text.charAt(i) == '"' || text.charAt(i) == '\'')) {
                    char quote = text.charAt(i);
                    int valueEnd = text.indexOf(quote, i + 1);
                    if (valueEnd < 0) {
                        valueEnd = n;
                    }
                    val = decode(text, i + 1, valueEnd);
                    i = Math.min(valueEnd + 1, n);
                } else {
                    // An unquoted value ends at whitespace or '>'.
                    int valueStart = i;
                    while (i < n && !isSpace(text.charAt(i)) && text.charAt(i) != '>') {
                        i++;
                    }
                    val = decode(text, valueStart, i);
                }
            }
            // An attribute with an empty name, as in "<a =x>", is dropped after its value is read,
            // so the loop still moves forward.
            if (name.length() > 0) {
                this.attributeNames.addElement(name);
                this.attributeValues.addElement(val);
            }
        }

        this.type = TYPE_TAG;
        // Only opening tags arm raw text mode; "</script>" itself does not.
        if (!this.closingTag
                && ("script".equalsIgnoreCase(this.tag) || "style".equalsIgnoreCase(this.tag))) {
            this.rawTextTag = this.tag;
        }
        return i;
    }

    public boolean isClosingTag() {
        return this.closingTag;
    }

    /**
     * @return the value of the attribute (names match in any case), "" for an
     *         attribute without a value, or null if the tag does not have it
     */
    public String getAttributeVal(String name) {
        // The search is linear. With duplicate attributes the first one written wins.
        for (int i = 0; i < this.attributeNames.size(); i++) {
            if (name.equalsIgnoreCase((String) this.attributeNames.elementAt(i))) {
                return (String) this.attributeValues.elementAt(i);
            }
        }
        return null;
    }

    public String getAttributeVal(String name, String defaultValue) {
        String val = getAttributeVal(name);
        return (val == null) ? defaultValue : val;
    }

    /**
     * Reads the number at the start of the value, so "10px" and "50%" give 10
     * and 50.
     */
    public float getFloatVal(String name, float defaultValue) {
        String val = getAttributeVal(name);
        if (val != null) {
            // With fractions allowed, "10px" gives "10", "-2.5em" gives "-2.5" and ".5" gives
            // ".5", so 0.5. A value such as "px" has no number and gives the default.
            String number = leadingNumber(val.trim(), true);
            if (number != null) {
                try {
                    return Float.parseFloat(number);
                } catch (NumberFormatException e) {
                }
            }
        }
        return defaultValue;
    }

    public int getIntVal(String name, int defaultValue) {
        String val = getAttributeVal(name);
        if (val != null) {
            // Fractions are not allowed here, so "2.5" stops at the point and gives 2.
            String number = leadingNumber(val.trim(), false);
            if (number != null) {
                try {
                    return Integer.parseInt(number);
                } catch (NumberFormatException e) {
                }
            }
        }
        return defaultValue;
    }

    /**
     * @return the percentage of a value written as "n%", otherwise defaultValue
     */
    public int getPercentVal(String name, int defaultValue) {
        String val = getAttributeVal(name);
        if (val != null) {
            val = val.trim();
            // Only values ending in '%' count. "50%" gives 50, "12.7%" is cut to 12 by the cast,
            // and a plain "50" gives the default.
            if (val.endsWith("%")) {
                String number = leadingNumber(val, true);
                if (number != null) {
                    try {
                        return (int) Float.parseFloat(number);
                    } catch (NumberFormatException e) {
                    }
                }
            }
        }
        return defaultValue;
    }

    // Font sizes 1 to 7 relative to size 3, the base font size
    private static final float[] FONT_SIZE_FACTORS = {10f / 16, 13f / 16, 1f, 18f / 16, 24f / 16, 32f / 16, 48f / 16};

    /**
     * Reads an HTML font size, 1 to 7 or relative as +n / -n, and returns it as
     * a size for a base size of defaultSize (size 3).
     */
    public int getSizeVal(String name, int defaultSize) {
        String val = getAttributeVal(name);
        if (val != null) {
            val = val.trim();
            String number = leadingNumber(val, false);
            if (number != null) {
                try {
                    // The '+' is removed before parsing while '-' is kept, so "-1" parses to -1.
                    int size = Integer.parseInt(number.startsWith("+") ? number.substring(1) : number);
                    // Relative sizes are offsets from size 3. For example "+2" gives 5, and "-1"
                    // gives 2.
                    if (val.startsWith("+") || val.startsWith("-")) {
                        size += 3;
                    }
                    // Clamping keeps the table index between 0 and 6. For example "9" becomes 7,
                    // which with defaultSize 16 gives round(16 * 48 / 16) = 48. "+2" gives size 5
                    // and round(16 * 24 / 16) = 24.
                    size = Math.max(1, Math.min(7, size));
                    return Math.round(defaultSize * FONT_SIZE_FACTORS[size - 1]);
                } catch (NumberFormatException e) {
                }
            }
        }
        return defaultSize;
    }

    /**
     * COLOR_NAMES and COLOR_VALUES are paired by index. "gray" and "grey" share one value.
     */
    private static final String[] COLOR_NAMES = {
        "black", "silver", "gray", "grey", "white", "maroon", "red", "purple", "fuchsia",
        "green", "lime", "olive", "yellow", "navy", "blue", "teal", "aqua", "orange"
    };
    private static final int[] COLOR_VALUES = {
        0x000000, 0xC0C0C0, 0x808080, 0x808080, 0xFFFFFF, 0x800000, 0xFF0000, 0x800080, 0xFF00FF,
        0x008000, 0x00FF00, 0x808000, 0xFFFF00, 0x000080, 0x0000FF, 0x008080, 0x00FFFF, 0xFFA500
    };

    /**
     * Reads a color as #RRGGBB, #RGB, RRGGBB or a color name.
     * @return the color as 0xRRGGBB, or defaultColor
     */
    public int getColorVal(String name, int defaultColor) {
        String val = getAttributeVal(name);
        if (val != null) {
            val = val.trim();
            // Names are tried first, ignoring case, so a name is never parsed as hex.
            for (int i = 0; i < COLOR_NAMES.length; i++) {
                if (COLOR_NAMES[i].equalsIgnoreCase(val)) {
                    return COLOR_VALUES[i];
                }
            }
            if (val.startsWith("#")) {
                val = val.substring(1);
            }
            // The short form doubles each digit, so "#abc" becomes "aabbcc" and gives 0xAABBCC.
            // Any other length but 6 gives defaultColor.
            if (val.length() == 3) {
                val = "" + val.charAt(0) + val.charAt(0) + val.charAt(1) + val.charAt(1)
                        + val.charAt(2) + val.charAt(2);
            }
            if (val.length() == 6) {
                try {
                    return Integer.parseInt(val, 16);
                } catch (NumberFormatException e) {
                }
            }
        }
        return defaultColor;
    }

    /**
     * Reads an alignment. Horizontal values are in the low three bits (4
     * center, 5 right, 6 left), vertical ones in the next three (32 middle,
     * 40 bottom, 48 top).
     */
    public int getAlignVal(String name, int defaultAlign) {
        String val = getAttributeVal(name);
        if (val != null) {
            // Matching ignores case and surrounding spaces, and "justify" is read as left. Each
            // result is a single horizontal or vertical value, never both combined.
            val = val.trim().toLowerCase();
            if (val.equals("left") || val.equals("justify")) {
                return 6;
            } else if (val.equals("center")) {
                return 4;
            } else if (val.equals("right")) {
                return 5;
            } else if (val.equals("top") || val.equals("texttop")) {
                return 48;
            } else if (val.equals("middle") || val.equals("absmiddle")) {
                return 32;
            } else if (val.equals("bottom") || val.equals("baseline") || val.equals("absbottom")) {
                return 40;
            }
        }
        return defaultAlign;
    }

    /**
     * Reads the coordinates of a map area: "left,top,right,bottom" for a
     * rectangle, "x,y,radius" for a circle and "x1,y1,x2,y2,..." for a polygon,
     * which gives its bounding box.
     * @return the area, or null if there are too few numbers
     */
    public BrowserRect getCoordVal(String name, boolean circle) {
        String val = getAttributeVal(name);
        if (val == null) {
            return null;
        }
        Vector numbers = new Vector();
        int i = 0;
        int n = val.length();
        while (i < n) {
            // Any run of commas and whitespace counts as one separator. A token whose start is not
            // a number is skipped, which shifts the numbers after it. "10px" still counts as 10.
            while (i < n && (isSpace(val.charAt(i)) || val.charAt(i) == ',')) {
                i++;
            }
            int start = i;
            while (i < n && !isSpace(val.charAt(i)) && val.charAt(i) != ',') {
                i++;
            }
            if (i > start) {
                String number = leadingNumber(val.substring(start, i), true);
                if (number != null) {
                    try {
                        numbers.addElement(Float.valueOf(Float.parseFloat(number)));
                    } catch (NumberFormatException e) {
                    }
                }
            }
        }

        // Numbers after the third are ignored. For example "50,60,10" gives x 40, y 50, width 20
        // and height 20.
        if (circle) {
            if (numbers.size() < 3) {
                return null;
            }
            float cx = ((Float) numbers.elementAt(0)).floatValue();
            float cy = ((Float) numbers.elementAt(1)).floatValue();
            float r = ((Float) numbers.elementAt(2)).floatValue();
            return new BrowserRect(cx - r, cy - r, 2 * r, 2 * r);
        }
        if (numbers.size() < 4) {
            return null;
        }
        // Numbers are read as x,y pairs and an odd last number is ignored. A rectangle's two
        // corners are one such pair each, so "30,40,10,20" gives the same box as "10,20,30,40": x
        // 10, y 20, width 20, height 20.
        float left = Float.MAX_VALUE;
        float top = Float.MAX_VALUE;
        float right = -Float.MAX_VALUE;
        float bottom = -Float.MAX_VALUE;
        for (int j = 0; j + 1 < numbers.size(); j += 2) {
            float x = ((Float) numbers.elementAt(j)).floatValue();
            float y = ((Float) numbers.elementAt(j + 1)).floatValue();
            left = Math.min(left, x);
            right = Math.max(right, x);
            top = Math.min(top, y);
            bottom = Math.max(bottom, y);
        }
        return new BrowserRect(left, top, right - left, bottom - top);
    }

    /**
     * Returns a buffer twice as long holding the same characters.
     */
    public char[] grow(char[] buf) {
        // An empty buffer stays empty, since 0 times 2 is 0.
        char[] newBuf = new char[buf.length * 2];
        System.arraycopy(buf, 0, newBuf, 0, buf.length);
        return newBuf;
    }

    public static boolean stringMatch(boolean ignoreCase, String s1, String s2) {
        // Two nulls match, but one null against a string never does.
        if (s1 == null || s2 == null) {
            return s1 == s2;
        }
        return ignoreCase ? s1.equalsIgnoreCase(s2) : s1.equals(s2);
    }

    // The number at the start of s: an optional sign, digits and, if allowed, a
    // decimal point. Null if there is none.
    private static String leadingNumber(String s, boolean allowFraction) {
        // For example "-3.5em" gives "-3.5", "1.2.3" gives "1.2" and "5." gives "5.". "+", "." and
        // "-." have no digit and give null.
        int i = 0;
        int n = s.length();
        if (i < n && (s.charAt(i) == '+' || s.charAt(i) == '-')) {
            i++;
        }
        int digitsStart = i;
        boolean point = false;
        while (i < n) {
            char ch = s.charAt(i);
            if (ch >= '0' && ch <= '9') {
                i++;
            } else if (ch == '.' && allowFraction && !point) {
                point = true;
                i++;
            } else {
                break;
            }
        }
        // A lone decimal point, with or without a sign, is not a number.
        if (i == digitsStart || (point && i == digitsStart + 1)) {
            return null;
        }
        return s.substring(0, i);
    }

    /**
     * Only ASCII letters count, so a tag name starting with any other letter is read as text.
     */
    private static boolean isLetter(char ch) {
        return (ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z');
    }

    private static boolean isNameChar(char ch) {
        return isLetter(ch) || (ch >= '0' && ch <= '9') || ch == '-' || ch == '_' || ch == ':' || ch == '.';
    }

    private static boolean isSpace(char ch) {
        return ch == ' ' || ch == '\t' || ch == '\n' || ch == '\r' || ch == '\f';
    }

    private static int indexOfIgnoreCase(String text, String s, int from) {
        // When s is longer than what remains from from, n falls below from, the loop never runs,
        // and the result is -1.
        int n = text.length() - s.length();
        for (int i = from; i <= n; i++) {
            if (text.regionMatches(true, i, s, 0, s.length())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns text[start, end) with its character references (&amp;, &#160;,
     * &#xA0;, ...) replaced by the characters. Unknown references are kept.
     */
    static String decode(String text, int start, int end) {
        // Fast path: with no '&' inside the range the substring is returned unchanged. The check
        // amp >= end is needed because indexOf searches beyond end.
        int amp = text.indexOf('&', start);
        if (amp < 0 || amp >= end) {
            return text.substring(start, end);
        }
        StringBuffer sb = new StringBuffer(end - start);
        int i = start;
        while (i < end) {
            char ch = text.charAt(i);
            if (ch == '&') {
                int semi = text.indexOf(';', i + 1);
                // A reference needs at least one character and a ';' that lies before end and
                // within 10 characters of the '&'. "&amp;" qualifies, while "&nbsp" without ';'
                // and "&;" are copied as written.
                if (semi > i + 1 && semi < end && semi - i <= 10) {
                    String ref = text.substring(i + 1, semi);
                    int c = -1;
                    // "#160" parses as decimal 160, and "#xA0" as hex A0, also 160. A bare "#" or
                    // "#x" makes parseInt fail, so c is -1 and the text is kept.
                    if (ref.charAt(0) == '#') {
                        try {
                            if (ref.length() > 1 && (ref.charAt(1) == 'x' || ref.charAt(1) == 'X')) {
                                c = Integer.parseInt(ref.substring(2), 16);
                            } else {
                                c = Integer.parseInt(ref.substring(1));
                            }
                        } catch (NumberFormatException e) {
                            c = -1;
                        }
                    } else {
                        Integer entity = (Integer) getEntities().get(ref);
                        if (entity != null) {
                            c = entity.intValue();
                        }
                    }
                    // Only values that fit in one char are replaced. Negative or larger numeric
                    // references, and unknown names, fall through and are copied as written.
                    if (c >= 0 && c <= 0xFFFF) {
                        sb.append((char) c);
                        i = semi + 1;
                        continue;
                    }
                }
            }
            // An '&' that starts no usable reference is copied as a plain character.
            sb.append(ch);
            i++;
        }
        return sb.toString();
    }

    /**
     * synchronized, so threads calling it at the same time build the shared table only once.
     */
    private static synchronized Hashtable getEntities() {
        if (entities == null) {
            entities = new Hashtable();
            String[] names = {
                "quot", "amp", "apos", "lt", "gt",
                "nbsp", "iexcl", "cent", "pound", "curren", "yen", "brvbar", "sect", "uml", "copy",
                "ordf", "laquo", "not", "shy", "reg", "macr", "deg", "plusmn", "sup2", "sup3", "acute",
                "micro", "para", "middot", "cedil", "sup1", "ordm", "raquo", "frac14", "frac12",
                "frac34", "iquest", "Agrave", "Aacute", "Acirc", "Atilde", "Auml", "Aring", "AElig",
                "Ccedil", "Egrave", "Eacute", "Ecirc", "Euml", "Igrave", "Iacute", "Icirc", "Iuml",
                "ETH", "Ntilde", "Ograve", "Oacute", "Ocirc", "Otilde", "Ouml", "times", "Oslash",
                "Ugrave", "Uacute", "Ucirc", "Uuml", "Yacute", "THORN", "szlig", "agrave", "aacute",
                "acirc", "atilde", "auml", "aring", "aelig", "ccedil", "egrave", "eacute", "ecirc",
                "euml", "igrave", "iacute", "icirc", "iuml", "eth", "ntilde", "ograve", "oacute",
                "ocirc", "otilde", "ouml", "divide", "oslash", "ugrave", "uacute", "ucirc", "uuml",
                "yacute", "thorn", "yuml"
            };
            int[] codes = {34, 38, 39, 60, 62};
            // The first five names are paired by index with these codes.
            for (int i = 0; i < codes.length; i++) {
                entities.put(names[i], Integer.valueOf(codes[i]));
            }
            // nbsp to yuml are the characters 160 to 255 in order
            for (int i = codes.length; i < names.length; i++) {
                // The offset counts from the first name after the codes. "nbsp" at index 5 gives
                // 160 + 5 - 5 = 160, and "iexcl" gives 161.
                entities.put(names[i], Integer.valueOf(160 + i - codes.length));
            }
            String[] moreNames = {
                "ndash", "mdash", "lsquo", "rsquo", "ldquo", "rdquo", "bull", "hellip", "trade",
                "euro", "dagger", "larr", "uarr", "rarr", "darr", "harr", "le", "ge", "ne", "asymp",
                "infin", "minus", "alpha", "beta", "gamma", "delta", "mu", "pi", "sigma", "omega"
            };
            int[] moreCodes = {
                0x2013, 0x2014, 0x2018, 0x2019, 0x201C, 0x201D, 0x2022, 0x2026, 0x2122,
                0x20AC, 0x2020, 0x2190, 0x2191, 0x2192, 0x2193, 0x2194, 0x2264, 0x2265, 0x2260, 0x2248,
                0x221E, 0x2212, 0x03B1, 0x03B2, 0x03B3, 0x03B4, 0x03BC, 0x03C0, 0x03C3, 0x03C9
            };
            // moreNames and moreCodes are paired by index, so both arrays must keep the same order
            // and length.
            for (int i = 0; i < moreNames.length; i++) {
                entities.put(moreNames[i], Integer.valueOf(moreCodes[i]));
            }
        }
        return entities;
    }
}
