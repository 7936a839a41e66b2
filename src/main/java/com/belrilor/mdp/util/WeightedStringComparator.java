package com.belrilor.mdp.util;

import com.belrilor.mdp.impl.ComparatorImpl;

/**
 * Orders display names the way indexes and tables of contents list them:
 * character by character on ISO-8859-1 bytes, where each byte has a weight
 * and not its code. Upper and lower case letters weigh the same, and so do
 * accented letters and their base letter (e, E, é and È are equal).
 * Characters that are neither letters nor digits weigh least, in code order,
 * then come the digits, then the letters.
 * A string sorts before every longer string that starts with it.
 */
public class WeightedStringComparator implements ComparatorImpl
{
	private static final WeightedStringComparator instance = new WeightedStringComparator();

	/** weight of each ISO-8859-1 byte */
	private static final int[] weights = new int[256];

	/**
	 * The weights are built once, at class load. The order of the three passes below sets the
	 * ranks: other characters first, then digits, then letters.
	 */
	static
	{
		// the base letter of each ISO-8859-1 byte 0xC0 - 0xFF, or 0 if it is not a letter
		String latin1Letters =
			"aaaaaaaceeeeiiii" +    // C0 - CF
			"dnooooo\0ouuuuyts" +   // D0 - DF
			"aaaaaaaceeeeiiii" +    // E0 - EF
			"dnooooo\0ouuuuyty";    // F0 - FF
		char[] baseLetter = new char[256];
		for (int c = 0; c < 256; c++)
		{
			// Only ASCII letters and bytes from 0xC0 up can be letters. Every byte from 0x80 to
			// 0xBF, and each 0 in latin1Letters, counts as a non-letter.
			if (c >= 'A' && c <= 'Z')
				baseLetter[c] = (char)(c - 'A' + 'a');
			else if (c >= 'a' && c <= 'z')
				baseLetter[c] = (char)c;
			else if (c >= 0xC0)
				baseLetter[c] = latin1Letters.charAt(c - 0xC0);
		}

		int weight = 0;
		// neither letters nor digits, in code order
		for (int c = 0; c < 256; c++)
		{
			if (baseLetter[c] == 0 && !(c >= '0' && c <= '9'))
				weights[c] = weight++;
		}
		// digits
		for (int c = '0'; c <= '9'; c++)
			weights[c] = weight++;
		// letters
		for (int c = 0; c < 256; c++)
		{
			if (baseLetter[c] != 0)
				weights[c] = weight + (baseLetter[c] - 'a');
		}
	}

	public static WeightedStringComparator getInstance()
	{
		return instance;
	}

	/**
	 * Compares two objects by their text: a String itself, anything else
	 * through toString().
	 * @return a negative number, 0 or a positive number as o1 sorts before,
	 *         with or after o2.
	 */
	public int compare(Object o1, Object o2)
	{
		return weightedCompare(bytes(o1), bytes(o2), -1, false);
	}

	/**
	 * Compares at most the first length characters of s1 and s2: the result
	 * is 0 when both start with the same length characters (by weight).
	 */
	public int compare(String s1, String s2, int length)
	{
		return weightedCompare(bytes(s1), bytes(s2), length, false);
	}

	/**
	 * Compares s1 with s2 as unfinished input.
	 * @return 0 if s1 starts with s2, otherwise as compare(s1, s2).
	 */
	public int comparePartial(String s1, String s2)
	{
		return weightedCompare(bytes(s1), bytes(s2), -1, true);
	}

	/**
	 * @param length the number of characters compared at most; -1 for all.
	 * @param partial true if b1 starting with b2 counts as equal.
	 */
	public int compare(byte[] b1, byte[] b2, int length, boolean partial)
	{
		return weightedCompare(b1, b2, length, partial);
	}

	public static int compare(byte[] b1, byte[] b2)
	{
		return weightedCompare(b1, b2, -1, false);
	}

	/**
	 * Compares at most the first length bytes of b1 and b2.
	 */
	public static int compare(byte[] b1, byte[] b2, int length)
	{
		return weightedCompare(b1, b2, length, false);
	}

	/**
	 * @return 0 if b1 starts with b2, otherwise as compare(b1, b2).
	 */
	public static int comparePartial(byte[] b1, byte[] b2)
	{
		return weightedCompare(b1, b2, -1, true);
	}

	private static int weightedCompare(byte[] b1, byte[] b2, int length, boolean partial)
	{
		int n1 = b1.length;
		int n2 = b2.length;
		// A negative length means no limit.
		if (length >= 0)
		{
			if (n1 > length)
				n1 = length;
			if (n2 > length)
				n2 = length;
		}
		int n = (n1 < n2) ? n1 : n2;
		for (int i = 0; i < n; i++)
		{
			// & 0xFF turns Java's signed bytes (-128 to 127) into indexes from 0 to 255; without
			// it, byte 0xE9 would be index -23 and throw.
			int w1 = weights[b1[i] & 0xFF];
			int w2 = weights[b2[i] & 0xFF];
			if (w1 != w2)
				return (w1 < w2) ? -1 : 1;
		}
		if (n1 == n2)
			return 0;
		// A longer b1 that matched so far starts with b2. A shorter b1 sorts first even when
		// partial is set: comparePartial of "ab" and "abc" is -1.
		if (n1 > n2)
			return partial ? 0 : 1;
		return -1;
	}

	private static byte[] bytes(Object o)
	{
		String s = (o instanceof String) ? (String)o : o.toString();
		return EncodingConversions.unicodeToISO8859Bytes(s);
	}
}
