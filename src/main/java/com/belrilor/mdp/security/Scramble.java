package com.belrilor.mdp.security;

import com.belrilor.mdp.util.DateUtils;
import com.belrilor.mdp.util.zip.CRC32;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

/**
 * Base of the codes a user or the licence server hands to the reader: serial
 * numbers and unlock codes. Such a code is written in a base-32 alphabet of
 * the digits 4-9 and the letters A-Z (4 = 0, 9 = 5, A = 6, ..., Z = 31), the
 * same alphabet ProductInfo's ids use; dashes and spaces typed between the
 * characters are ignored, and lower case is read as upper case.
 * <p>
 * The written form is scrambled: each character's value is the value of the
 * plain character, plus the value of the written character before it, plus
 * its position (0 for the first), modulo 32. decode() undoes this.
 * <p>
 * A decoded code ends with a bundle string: the products the code is for.
 * The bundle is a sequence of items, each made of
 * <ul>
 * <li>one character h, read as flags: h &amp; 1 - the product id has 3
 *     characters (2 otherwise); h &amp; 2 - a 2 character subscription id
 *     follows the product id; h &amp; 4 - a 3 character channel expiration
 *     date (see decodeDate) follows the subscription id. Other values of h
 *     are not allowed;</li>
 * <li>the product id, then the subscription id and the date if h says so.</li>
 * </ul>
 * Each item gives one ProductInfo. A bundle that is empty, cut short, or
 * names an id ProductInfo cannot convert is not valid.
 */
public abstract class Scramble
{
	/** The base-32 digits, by value. */
	protected static final String DIGITS = "456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";

	/** Whether the code stops working when it expires (premium subscription). */
	protected boolean removeIfExpired;

	/** When the code expires; decodeDate fills in this object. */
	protected Date expirationDate = new Date(0);

	/**
	 * @return true for a serial number, false for an unlock code.
	 */
	public abstract boolean isSerialNumber();

	/**
	 * @return the products this code is for, or null if it holds none.
	 */
	public abstract ProductInfo[] decodeBundleString();

	/**
	 * @return s in upper case, without the characters that are neither
	 *         letters nor digits (dashes, spaces); null for null.
	 */
	protected String normalize(String s)
	{
		if (s == null)
			return null;
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0, n = s.length(); i < n; i++)
		{
			char c = Character.toUpperCase(s.charAt(i));
			// '0' to '3' pass here but are not in DIGITS, so decode() rejects them.
			if ((c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9'))
				sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * Normalizes a written code and undoes its scrambling.
	 * @return the plain code, in base-32 digits.
	 * @throws IllegalEncodingException if the code is empty or holds a
	 *         character outside the alphabet.
	 */
	protected String decode(String encoded) throws IllegalEncodingException
	{
		String s = normalize(encoded);
		if (s == null || s.length() == 0)
			throw new IllegalEncodingException("Empty code");
		int n = s.length();
		char[] plain = new char[n];
		int previous = 0;
		for (int i = 0; i < n; i++)
		{
			int value = digitValue(s.charAt(i));
			// The & 31 keeps the difference in 0..31. e.g. "5A": '5' = 1 gives 1, '5'; 'A' = 6
			// gives 6 - 1 - 1 = 4, '8'.
			plain[i] = DIGITS.charAt((value - previous - i) & 31);
			previous = value;
		}
		return new String(plain);
	}

	/**
	 * Writes bytes as base-32 digits, 5 bits per digit, the most significant
	 * bits first; the last digit is padded with 0 bits.
	 * @param scramble whether the digits are scrambled as written codes are.
	 * @throws IllegalEncodingException if offset and length do not lie
	 *         within data.
	 */
	public String unpack5(byte[] data, int offset, int length, boolean scramble)
		throws IllegalEncodingException
	{
		if (data == null || offset < 0 || length < 0 || offset + length > data.length)
			throw new IllegalEncodingException("Bad range for unpack5");

		// Rounds up: 5 bytes give 8 digits; 2 bytes give (16 + 4) / 5 = 4 digits, the last padded
		// with 4 zero bits.
		int count = (length * 8 + 4) / 5;
		char[] digits = new char[count];
		int bits = 0;
		int bitCount = 0;
		int index = offset;
		int previous = 0;
		for (int i = 0; i < count; i++)
		{
			if (bitCount < 5)
			{
				if (index < offset + length)
				{
					// Bits already used stay in the high part of bits; the & 31 below masks them
					// off.
					bits = (bits << 8) | (data[index++] & 0xFF);
					bitCount += 8;
				}
				else
				{
					// No bytes left: the remaining bits are padded with zero bits up to one digit.
					bits <<= 5 - bitCount;
					bitCount = 5;
				}
			}
			int value = (bits >> (bitCount - 5)) & 31;
			bitCount -= 5;
			if (scramble)
			{
				// The scrambling that decode() undoes: previous is the written value, not the
				// plain one.
				value = (value + previous + i) & 31;
				previous = value;
			}
			digits[i] = DIGITS.charAt(value);
		}
		return new String(digits);
	}

	/**
	 * @return the value of s read as base-32 digits, the most significant
	 *         first.
	 * @throws IllegalEncodingException if s is empty, longer than 6 digits,
	 *         or holds a character outside the alphabet.
	 */
	protected static int fromBase32String(String s) throws IllegalEncodingException
	{
		int n = s.length();
		// Six digits are 30 bits, so the value fits in an int and is never negative.
		if (n == 0 || n > 6)
			throw new IllegalEncodingException("Bad base-32 number: " + s);
		int value = 0;
		for (int i = 0; i < n; i++)
			value = (value << 5) | digitValue(s.charAt(i));
		return value;
	}

	/**
	 * @return the low length * 5 bits of value as length base-32 digits.
	 */
	protected static String toBase32String(int value, int length)
	{
		char[] digits = new char[length];
		for (int i = length - 1; i >= 0; i--)
		{
			digits[i] = DIGITS.charAt(value & 31);
			// e.g. toBase32String(1000, 4): 1000 = 31 * 32 + 8, giving "44ZC".
			value >>>= 5;
		}
		return new String(digits);
	}

	/**
	 * @return a 20 bit checksum of data (4 base-32 digits): its CRC-32 with
	 *         the high 12 bits folded onto the low 20 bits.
	 */
	protected int checksum(byte[] data)
	{
		CRC32 crc32 = new CRC32();
		crc32.update(data);
		long crc = crc32.getValue();
		// crc is the unsigned 32-bit CRC; XOR with its top 12 bits, then keep 20 bits (0 to
		// 0xFFFFF).
		return (int)((crc ^ (crc >>> 20)) & 0xFFFFF);
	}

	/**
	 * @param month 0 (January) to 11.
	 * @return midnight (local time) of that day.
	 */
	protected Date makeDate(int year, int month, int day)
	{
		// DateUtils takes months from 1, as decodeDate's (2000, 1, 1) for January 1st shows.
		return DateUtils.makeDate(year, month + 1, day).getTime();
	}

	/**
	 * Reads a date written as the number of days since January 1st, 2000 in
	 * length base-32 digits of s, from offset, and sets date to midnight of
	 * that day.
	 * @return the number of days; 0 (no date: date is left as it was).
	 * @throws IllegalEncodingException if the digits are not valid.
	 */
	protected int decodeDate(String s, int offset, int length, Date date)
		throws IllegalEncodingException
	{
		int days = fromBase32String(s.substring(offset, offset + length));
		// 0 means no date; e.g. 1 gives January 2nd, 2000, and 3 digits reach at most 32767 days.
		if (days != 0)
		{
			Calendar cal = DateUtils.makeDate(2000, 1, 1);
			cal.add(Calendar.DATE, days);
			date.setTime(cal.getTime().getTime());
		}
		return days;
	}

	/**
	 * Splits s into groups of groupLength characters joined by separator,
	 * for display. A last group shorter than minLastGroup stays with the
	 * group before it: space("ABCDEFGHI", '-', 4, 2) is "ABCD-EFGHI".
	 * @return the spaced string; null for null.
	 */
	protected String space(String s, char separator, int groupLength, int minLastGroup)
	{
		if (s == null)
			return null;
		StringBuffer sb = new StringBuffer();
		int n = s.length();
		int start = 0;
		while (start < n)
		{
			int end = start + groupLength;
			// The rest is taken whole when it is shorter than minLastGroup: space("ABCDEF", '-',
			// 4, 2) is "ABCD-EF".
			if (end >= n || n - end < minLastGroup)
				end = n;
			if (start > 0)
				sb.append(separator);
			sb.append(s.substring(start, end));
			start = end;
		}
		return sb.toString();
	}

	/**
	 * Decodes a bundle string (see the class comment).
	 * @return a ProductInfo for each product, or null if the bundle is not
	 *         valid.
	 */
	protected ProductInfo[] decodeBundleString(String bundle)
	{
		if (bundle == null || bundle.length() == 0)
			return null;

		Vector products = new Vector();
		int n = bundle.length();
		int pos = 0;
		try
		{
			while (pos < n)
			{
				int flags = fromBase32String(bundle.substring(pos, pos + 1));
				pos++;
				boolean hasSubId = (flags & 2) == 2;
				boolean hasDate = (flags & 4) == 4;
				// A value above 7, or a date without a subscription id, makes the bundle invalid.
				if (flags > 7 || (hasDate && !hasSubId))
					return null;

				int idLength = ((flags & 1) == 1) ? 3 : 2;
				if (pos + idLength > n)
					return null;
				String id = bundle.substring(pos, pos + idLength);
				// Only checks the characters; the value is not used.
				fromBase32String(id);
				pos += idLength;

				ProductInfo productInfo;
				if (!hasSubId)
					productInfo = new ProductInfo(this, id);
				else
				{
					if (pos + 2 > n)
						return null;
					String subId = bundle.substring(pos, pos + 2);
					fromBase32String(subId);
					pos += 2;

					if (!hasDate)
						productInfo = new ProductInfo(this, id, subId);
					else
					{
						if (pos + 3 > n)
							return null;
						Date date = new Date();
						// A zero date is not allowed inside a bundle.
						if (decodeDate(bundle, pos, 3, date) == 0)
							return null;
						pos += 3;
						productInfo = new ProductInfo(this, id, subId, date);
					}
				}

				// the ids must convert to a document id
				productInfo.getDocumentId();
				products.addElement(productInfo);
			}
		}
		catch (IllegalEncodingException e)
		{
			// One bad item voids the whole bundle; the products read before it are dropped too.
			return null;
		}
		catch (IllegalArgumentException e)
		{
			// An id ProductInfo rejects with an IllegalArgumentException also voids the whole
			// bundle.
			return null;
		}

		ProductInfo[] productInfos = new ProductInfo[products.size()];
		products.copyInto(productInfos);
		return productInfos;
	}

	private static int digitValue(char c) throws IllegalEncodingException
	{
		int value = DIGITS.indexOf(c);
		if (value < 0)
			throw new IllegalEncodingException("Character not allowed: " + c);
		return value;
	}
}
