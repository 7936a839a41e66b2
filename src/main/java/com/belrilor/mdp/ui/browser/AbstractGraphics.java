/*
 * Shared drawing constants: colours as 0xRRGGBB ints, bit-coded alignment values, and a table of
 * named colours.
 */
package com.belrilor.mdp.ui.browser;

public interface AbstractGraphics {	
	/**
	 * As an int this is -1, which lies outside the 24-bit range the other colours use.
	 */
	public static final int	TRANSPARENT	= 0xFFFFFFFF;
	
	public static final int	WHITE				=	0xFFFFFF;

	public static final int	BLACK				=	0x000000;

	public static final int RED					=	0xFF0000;
	
	public static final int RIMBLUE				=	0x2949E7;
	
	public static final int	SELECTED_LINK_COLOR	=	RIMBLUE;
	
	public static final int LEADING				=	0x002;
	
	public static final int	TRAILING			=	0x001;
	
	public static final int TOP				=	0x030;
	
	public static final int VCENTER			=	0x020;
	
	public static final int VFULL			=	0x038;

	public static final int BASELINE		=	0x008;

	public static final int BOTTOM			=	0x028;
	
	/**
	 * RIGHT, LEFT and HCENTER all include the 0x004 bit, so HALIGN_MASK keeps any of them from a
	 * combined alignment value.
	 */
	public static final int RIGHT				=	0x005;

	public static final int HCENTER				=	0x004;
	
	public static final int LEFT					=	0x006;
	
	/**
	 * LEFT | RIGHT gives 0x007, the same value as HALIGN_MASK.
	 */
	public static final int HFULL					=	LEFT | RIGHT;
	
	public static final int HALIGN_MASK		=	0x007;

	public static final int 	VDEFAULT							=		0;

	/**
	 * TOP, VCENTER, BOTTOM and BASELINE all fit within 0x038, so ANDing with this mask removes the
	 * horizontal bits.
	 */
	public static final int 	VALIGN_MASK							=		VFULL;
	
	
	/**
	 * Each row pairs an upper-case colour name with its "#RRGGBB" hex string.
	 */
	public static final String[][] PREDEF_COLORS = new String[][] {
		new String[] { "AQUA", 		"#00FFFF" },
		new String[] { "BLACK", 	"#000000" },
		new String[] { "BLUE", 		"#0000FF" },
		new String[] { "FUCHSIA", 	"#FF00FF" },
		new String[] { "GREY", 		"#808080" },
		new String[] { "GREEN", 	"#008000" },
		new String[] { "LIME", 		"#00FF00" },
		new String[] { "MAROON", 	"#800000" },
		new String[] { "NAVY", 		"#000080" },
		new String[] { "OLIVE", 	"#808000" },
		new String[] { "PURPLE", 	"#800080" },
		new String[] { "RED", 		"#FF0000" },
		new String[] { "SILVER", 	"#C0C0C0" },
		new String[] { "TEAL", 		"#008080" },
		new String[] { "WHITE", 	"#FFFFFF" },
		new String[] { "YELLOW", 	"#FFFF00" }
	};
}
