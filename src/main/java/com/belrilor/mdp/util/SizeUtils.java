package com.belrilor.mdp.util;

/**
 * Formats byte counts for display.
 */
public class SizeUtils
{
	private static final String[] UNITS = { "bytes", "KB", "MB", "GB", "TB" };

	/**
	 * @param size a number of bytes.
	 * @param decimals the number of digits after the decimal point (none for
	 *        plain bytes).
	 * @return the size in the largest unit it reaches, for example
	 *         "512 bytes", "1.5 KB" or "12.3 MB".
	 */
	public static String getSizeAndUnit(long size, int decimals)
	{
		int unit = 0;
		double value = size;
		// Scaling stops at TB, so larger sizes show as many TB. abs() lets negative sizes scale as
		// well.
		while (unit < UNITS.length - 1 && Math.abs(value) >= 1024)
		{
			value /= 1024;
			unit++;
		}
		// Plain bytes keep the exact count and ignore decimals.
		if (unit == 0)
			return size + " " + UNITS[0];

		long scale = 1;
		for (int i = 0; i < decimals; i++)
			scale *= 10;
		// Rounding the scaled value lets the fraction carry over: 1023.96 KB with 1 decimal gives
		// 10240, written "1024.0 KB".
		long scaled = Math.round(value * scale);
		StringBuffer sb = new StringBuffer();
		if (scaled < 0)
		{
			sb.append('-');
			scaled = -scaled;
		}
		sb.append(scaled / scale);
		if (decimals > 0)
		{
			String fraction = String.valueOf(scaled % scale);
			sb.append('.');
			// Pads the fraction to decimals digits: 1.05 with 2 decimals leaves fraction "5",
			// written "05".
			for (int i = fraction.length(); i < decimals; i++)
				sb.append('0');
			sb.append(fraction);
		}
		sb.append(' ').append(UNITS[unit]);
		return sb.toString();
	}

	public static String getSizeAndUnit(int size, int decimals)
	{
		return getSizeAndUnit((long)size, decimals);
	}
}
