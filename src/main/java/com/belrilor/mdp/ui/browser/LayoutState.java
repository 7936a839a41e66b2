package com.belrilor.mdp.ui.browser;

/**
 * A LayoutState is a wrapper around a set of internal state variables used 
 * when laying out HTML. Fonts, colors, alignments, lists, tables and margins
 * are kept on stacks that are pushed and popped as elements open and close.
 * 
 * Unmatched end elements (e.g. an end <font> without a start) are ignored
 * by the pop operations rather than underflowing the stacks, and pushes
 * beyond the maximum depth are dropped.
 */
final class LayoutState {

  // List methods
  public static final int LIST_INDENT = 12;
  private static final String[] bulletTypes = {"\u2022 " /* bullet */, "\u2013 " /* en dash */, "\u203A " /* single rt pointing */};

  // Whether derived fonts are anti-aliased.
  boolean antiAliasing;

  // Sizing and layout
  // The minimum width left for content when indenting lists.
  public static final int MIN_WIDTH = 50;
  // For flowcharts: whether a flowchart cell is being laid out.
  boolean flowchartCell;
  // For flowcharts: The minimum node width.
  int minimumFlowchartNodeWidth;
  static public final int DECISION_NODE_COLOR = 0xFFF3CB;
  static public final int INFO_NODE_COLOR = 0xE6F4FE;
  static public final int NUMBER_CIRCLE_COLOR = 0xFFA95E;

  // Vertical spacing around paragraphs.
  static public final int PARA_SPACING = 12;

  // Position in the input
  int inputPos;

  Line mapLine;

  // Document font state
  boolean isBold = false;
  boolean isItalic = false;
  boolean isUnderline = false;
  boolean isStrikeThrough = false;
  boolean isLink = false;
  boolean isImage = false;
  int[] colors = new int[MAX_COLOR_LEVEL];
  int colorLevel = 0;

  // Format state
  float leftMargin = 0;
  float rightMargin = 0;
  float hangingMargin = 0;

  int padding = 0;
  int overflow = 0;
  int baselineOffset = 0;

  ListInfo listStyles[] = new ListInfo[MAX_LIST_LEVEL];
  int listLevel = -1;
  private static final int MAX_LIST_LEVEL = 16;

  HtmlTable[] tables = new HtmlTable[MAX_TABLE_LEVEL];
  int tableLevel = -1;
  private static final int MAX_TABLE_LEVEL = 3;

  boolean preformat = false;
  boolean center = false;
  int[] alignments = new int[MAX_ALIGN_LEVEL];
  int alignmentLevel = 0;
  private static final int MAX_ALIGN_LEVEL = 16;

  float[] margins = new float[MAX_MARGIN_LEVEL];
  int marginsLevel = 0;
  private static final int MAX_MARGIN_LEVEL = 16;

  // Parser state
  boolean runningWhitespace = false;
  boolean charAdded = false;
  String linkTarget = null;
  String anchor = null;

  AbstractFont[] fonts = new AbstractFont[MAX_FONT_LEVEL];
  int fontLevel = 0;
  private static final int MAX_FONT_LEVEL = 16;
  private static final int MAX_COLOR_LEVEL = 16;

  // Text tag types.
  public static final int TAGTYPE_FONT = 1;
  public static final int TAGTYPE_PRE = 2;
  public static final int TAGTYPE_BIG = 3;
  public static final int TAGTYPE_SMALL = 4;
  public static final int TAGTYPE_FONTANDCOLOR = 5;

  LayoutState(AbstractFont font, boolean antiAliasing) {
    fonts[0] = font;
    // Level 0 of every stack is the base state set here, so the pops below never go under it.
    alignments[0] = 6;
    this.antiAliasing = antiAliasing;
  }

  void pushColor(int color) {
    // Minus one means no color was given, so nothing is pushed and the caller's matching popColor
    // drops the enclosing color instead.
    if (color != -1 && colorLevel + 1 < MAX_COLOR_LEVEL) {
      // The slot is skipped when the stack is full, so a later pop removes the enclosing color too
      // early rather than overflowing.
      colors[++colorLevel] = color;
    }
  }

  void popColor() {
    if (colorLevel > 0) {
      colorLevel--;
    }
  }

  int getColor() {
    return colors[colorLevel];
  }

  void pushOrderedList(String type, float start) {
    if (listLevel + 1 < MAX_LIST_LEVEL) {
      listLevel++;
      String s = type == null ? "1" : type;
      listStyles[listLevel] = new ListInfo(s, start, leftMargin);
      // Indent the list, keeping the previous margin for the list marker
      hangingMargin = leftMargin;
      // The indent is capped so that MIN_WIDTH pixels stay between the left and right margins,
      // e.g. left 40, right 80 gives 30 instead of 52.
      leftMargin = Math.min(leftMargin + LIST_INDENT, rightMargin - LayoutState.MIN_WIDTH);
    }
  }

  void pushUnorderedList(String type) {
    if (listLevel + 1 < MAX_LIST_LEVEL) {
      listLevel++;
      // Circle and square get their own markers; otherwise the bullet cycles with the nesting depth.
      if ("circle".equalsIgnoreCase(type)) {
        listStyles[listLevel] = new ListInfo("o", 1, leftMargin);
      } else if ("square".equalsIgnoreCase(type)) {
        listStyles[listLevel] = new ListInfo("#", 1, leftMargin);
      } else {
        // Plain bullets cycle by depth: level 0 gets a bullet, 1 an en dash, 2 a pointer, and 3
        // starts again with a bullet.
        listStyles[listLevel] = new ListInfo(bulletTypes[listLevel % 3], 1, leftMargin);
      }
      // Indent the list, keeping the previous margin for the list marker
      hangingMargin = leftMargin;
      leftMargin = Math.min(leftMargin + LIST_INDENT, rightMargin - LayoutState.MIN_WIDTH);
    }
  }

  void popList(int minPos) {
    if (listLevel >= 0) {
      // The margin saved as hanging when this list was pushed becomes the left margin again.
      leftMargin = hangingMargin;
      listLevel--;
      if (listLevel >= 0) {
        ListInfo item = listStyles[listLevel];
        // The enclosing list's marker position is taken from the xpos saved when that list was
        // pushed.
        hangingMargin = item.xpos;
      }
    }
  }

  ListInfo getList() {
    // Outside any list, fall back to a plain bullet.
    return listLevel < 0 ?
            new ListInfo(bulletTypes[0], 1) :
            listStyles[listLevel];
  }

  void pushFont(int fontStyle, int fontSize, boolean fixedWidth) {
    if (fontLevel + 1 < MAX_FONT_LEVEL) {
      AbstractFont font;
      if (fixedWidth) {
        try {
          // Fonts are derived from the current top, so style and size build on the enclosing font.
          font = getFont().getFixedFont(fontStyle, fontSize, antiAliasing);
        } catch (Exception e) {
          // If no fixed-width font can be built, a derived font flagged as fixed width is used
          // instead.
          font = getFont().derive(fontStyle, fontSize, antiAliasing, true);
        }
      } else {
        font = getFont().derive(fontStyle, fontSize, antiAliasing, false);
      }
      fonts[++fontLevel] = font;
    }
  }

  void popFont() {
    if (fontLevel > 0) {
      fontLevel--;
    }
  }

  AbstractFont getFont() {
    return fonts[fontLevel];
  }

  void adjustFont(int fontStyle) {
    AbstractFont font = fonts[fontLevel];
    if (font.getStyle() != fontStyle) {
      // The top font is replaced in place rather than pushed, so no pop is needed to undo it.
      fonts[fontLevel] = font.derive(fontStyle);
    }
  }

  int getFontStyle() {
    return fonts[fontLevel].getStyle();
  }

  int getFontSize() {
    return fonts[fontLevel].getPointSize();
  }

  int getFontSizeInPixels() {
    return fonts[fontLevel].getPixelSize();
  }

  int getBaseFontSize() {
    return fonts[0].getPointSize();
  }

  boolean isFixedWidthFont() {
    return fonts[fontLevel].isFixedWidth();
  }

  int getAdvance(String text) {
    return fonts[fontLevel].getStringWidth(text);
  }

  int getAdvance(char c) {
    return fonts[fontLevel].getCharWidth(c);
  }

  void pushAlignment(int alignment) {
    if (alignmentLevel + 1 < MAX_ALIGN_LEVEL) {
      alignments[++alignmentLevel] = alignment;
    }
  }

  void popAlignment() {
    if (alignmentLevel > 0) {
      alignmentLevel--;
    }
  }

  int getAlignment() {
    return alignments[alignmentLevel];
  }

  HtmlTable pushTable(float y, Line line, int border) {
    if (tableLevel + 1 < MAX_TABLE_LEVEL) {
      // Past the third level of nested tables nothing is pushed and null is returned, so callers
      // must check for null.
      tables[++tableLevel] = new HtmlTable(y, line, border);
      return tables[tableLevel];
    }
    return null;
  }

  HtmlTable popTable() {
    HtmlTable table = null;
    if (tableLevel >= 0) {
      table = tables[tableLevel--];
      // A table is adjusted only once, when it is popped, after all its cells have been added.
      table.adjustTable();
    }
    return table;
  }

  HtmlTable getTable() {
    return tableLevel >= 0 ? tables[tableLevel] : null;
  }

  void pushMargins() {
    if (marginsLevel + 1 < MAX_MARGIN_LEVEL) {
      // Margins are saved as a left and right pair, so marginsLevel is always even and counts two
      // slots per push.
      margins[marginsLevel++] = leftMargin;
      margins[marginsLevel++] = rightMargin;
    }
  }

  void popMargins() {
    // The check needs a full pair on the stack, so a pop without a push changes nothing.
    if (marginsLevel > 1) {
      rightMargin = margins[--marginsLevel];
      leftMargin = margins[--marginsLevel];
    }
  }
}
