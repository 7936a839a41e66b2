package com.belrilor.mdp.util;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

/**
 * Conversions between the string, number, date and collection forms that
 * attributes, settings and server data use.
 */
public class TypeConversions
{
	/**
	 * @return true for "true", "yes", "y", "on" or "1" (any case, surrounding
	 *         white space ignored); false otherwise, and for null.
	 */
	public static boolean stringToBoolean(String s)
	{
		return stringToBoolean(s, false);
	}

	/**
	 * @return true for "true", "yes", "y", "on" or "1"; false for "false",
	 *         "no", "n", "off" or "0" (any case); defaultValue for null or
	 *         any other text.
	 */
	public static boolean stringToBoolean(String s, boolean defaultValue)
	{
		if (s == null)
			return defaultValue;
		s = s.trim();
		// "1" and "0" are compared exactly, so "01" matches neither and gives defaultValue.
		if (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes") || s.equalsIgnoreCase("y")
			|| s.equalsIgnoreCase("on") || s.equals("1"))
			return true;
		if (s.equalsIgnoreCase("false") || s.equalsIgnoreCase("no") || s.equalsIgnoreCase("n")
			|| s.equalsIgnoreCase("off") || s.equals("0"))
			return false;
		return defaultValue;
	}

	/**
	 * @return the decimal value of s (surrounding white space ignored), or 0
	 *         for null or text that is not a number.
	 */
	public static int stringToInt(String s)
	{
		if (s == null)
			return 0;
		try
		{
			// Only whole decimal numbers in int range count; "1.5" or "3000000000" gives 0.
			return Integer.parseInt(s.trim());
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}

	/**
	 * Reads a year, month and day written in that order as 8 digits, with or
	 * without separators: "20240131", "2024.01.31" or "2024-01-31".
	 * @return midnight (local time) of that day, or null for null or text
	 *         in another form.
	 */
	public static Date stringToDate_yyyyMMdd(String s)
	{
		if (s == null)
			return null;
		StringBuffer digits = new StringBuffer();
		// Every non-digit is dropped, so any separator works. Month and day still need two digits:
		// "2024-1-31" has 7 digits and gives null.
		for (int i = 0, n = s.length(); i < n; i++)
		{
			char c = s.charAt(i);
			if (c >= '0' && c <= '9')
				digits.append(c);
		}
		if (digits.length() != 8)
			return null;
		// parseInt cannot throw here, since only digits remain.
		int year = Integer.parseInt(digits.substring(0, 4));
		int month = Integer.parseInt(digits.substring(4, 6));
		int day = Integer.parseInt(digits.substring(6, 8));
		// Only the ranges are checked; a day past the month's end rolls over into the next month.
		if (month < 1 || month > 12 || day < 1 || day > 31)
			return null;
		return DateUtils.makeDate(year, month, day).getTime();
	}

	/**
	 * @return the date as year, month and day separated by separator, for
	 *         example "2024.01.31" for '.'.
	 */
	public static String dateToString_yyyyMMdd(Date date, char separator)
	{
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		StringBuffer sb = new StringBuffer(10);
		// The year is not padded: year 999 gives "999.01.31".
		sb.append(cal.get(Calendar.YEAR));
		sb.append(separator);
		append2(sb, cal.get(Calendar.MONTH) + 1);
		sb.append(separator);
		append2(sb, cal.get(Calendar.DATE));
		return sb.toString();
	}

	/**
	 * @return the click time as "yyyy-MM-dd HH:mm:ss" in local time.
	 */
	public static String clickTimeToString(Date clickTime)
	{
		Calendar cal = Calendar.getInstance();
		cal.setTime(clickTime);
		StringBuffer sb = new StringBuffer(19);
		sb.append(dateToString_yyyyMMdd(clickTime, '-'));
		sb.append(' ');
		append2(sb, cal.get(Calendar.HOUR_OF_DAY));
		sb.append(':');
		append2(sb, cal.get(Calendar.MINUTE));
		sb.append(':');
		append2(sb, cal.get(Calendar.SECOND));
		return sb.toString();
	}

	/**
	 * @return the comma-separated values of csv, each without surrounding
	 *         white space; empty values are kept.
	 */
	public static String[] csvToStringArray(String csv)
	{
		// Empty values are kept: "a,,b" gives "a", "", "b". null or "" gives an empty array.
		String[] values = StringParser.split(csv, ",");
		for (int i = 0; i < values.length; i++)
			values[i] = values[i].trim();
		return values;
	}

	/**
	 * @return a Vector of Integers holding the values of ints.
	 */
	public static Vector intArrayToVector(int[] ints)
	{
		Vector v = new Vector(ints.length);
		for (int i = 0; i < ints.length; i++)
			v.addElement(Integer.valueOf(ints[i]));
		return v;
	}

	/**
	 * @param v a Vector of Integers (or other Numbers).
	 * @return their int values, in the same order.
	 */
	public static int[] vectorToIntArray(Vector v)
	{
		int[] ints = new int[v.size()];
		for (int i = 0; i < ints.length; i++)
			ints[i] = ((Number)v.elementAt(i)).intValue();
		return ints;
	}

	private static void append2(StringBuffer sb, int value)
	{
		// Pads to two digits only, which is enough for the months, days, hours, minutes and
		// seconds passed here.
		if (value < 10)
			sb.append('0');
		sb.append(value);
	}
}
