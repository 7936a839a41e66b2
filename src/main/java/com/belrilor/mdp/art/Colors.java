package com.belrilor.mdp.art;

/**
 * A text color and a background color, each a 0xRRGGBB value, for one area of a ColorScheme.
 */
public class Colors {

	private int textColor;
	private int backgroundColor;

	/**
	 * Turns "#RRGGBB" or "RRGGBB" into a 0xRRGGBB value. Null, fewer than six characters or
	 * non-hex digits give -1, meaning no color. Characters after the sixth are ignored.
	 */
	public static int parseColor(String color) {
		if (color != null) {
			color = color.trim();
			if (color.startsWith("#")) {
				color = color.substring(1);
			}
			try {
				// "#1A2B3C" gives r 0x1A, g 0x2B, b 0x3C, packed to 0x1A2B3C. Under six characters
				// substring throws, and a non-hex pair makes parseInt throw; both land on -1.
				int r = Integer.parseInt(color.substring(0, 2), 16);
				int g = Integer.parseInt(color.substring(2, 4), 16);
				int b = Integer.parseInt(color.substring(4, 6), 16);
				return (r << 16) | (g << 8) | b;
			} catch (Exception e) {
			}
		}
		return -1;
	}

	public Colors(int textColor, int backgroundColor) {
		this.textColor = textColor;
		this.backgroundColor = backgroundColor;
	}

	public int getTextColor() {
		return textColor;
	}

	public int getBackgroundColor() {
		return backgroundColor;
	}
}
