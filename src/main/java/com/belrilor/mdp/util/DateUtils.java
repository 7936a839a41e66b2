package com.belrilor.mdp.util;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Date helpers. Dates are in local time; months given as numbers are
 * 1-based (1 = January).
 */
public class DateUtils
{
	/**
	 * @param month 1 to 12.
	 * @return a Calendar set to midnight (local time) of that day.
	 */
	public static Calendar makeDate(int year, int month, int day)
	{
		Calendar cal = Calendar.getInstance();
		// clear() zeroes every field first; without it the millisecond and any other field not set
		// below would keep the current time's value.
		cal.clear();
		// Calendar months count from 0, hence month - 1. The calendar is lenient by default, so a
		// day past the month's end rolls over: 2023, 2, 31 gives March 3.
		cal.set(year, month - 1, day, 0, 0, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal;
	}

	/**
	 * Sets the calendar to midnight of its day.
	 * @return the same calendar.
	 */
	public static Calendar startOfDay(Calendar cal)
	{
		// HOUR_OF_DAY rather than HOUR, so an afternoon time goes to midnight and not to noon.
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal;
	}

	/**
	 * @return midnight (local time) of the day of date.
	 */
	public static Date startOfDay(Date date)
	{
		return new Date(startOfDay(date.getTime()));
	}

	/**
	 * @return midnight (local time) of the day of time, in milliseconds.
	 */
	public static long startOfDay(long time)
	{
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time);
		return startOfDay(cal).getTimeInMillis();
	}

	/**
	 * @return the milliseconds since midnight (local time), now.
	 */
	public static int getMillisSinceMidnight()
	{
		return getMillisSinceMidnight(new Date());
	}

	/**
	 * @return the milliseconds from midnight (local time) of the day of date
	 *         to date.
	 */
	public static int getMillisSinceMidnight(Date date)
	{
		// This counts elapsed milliseconds, so on a daylight saving change day it can differ from
		// the clock reading by an hour. It is under one day, so it fits in an int.
		return (int)(date.getTime() - startOfDay(date.getTime()));
	}

	/**
	 * @return the raw offset of the calendar's time zone from UTC, in minutes.
	 */
	public static int getTimeZoneOffsetInMinutes(Calendar cal)
	{
		// ZONE_OFFSET is in milliseconds: -18000000 gives -300.
		return cal.get(Calendar.ZONE_OFFSET) / 60000;
	}

	/**
	 * @return the daylight saving offset in force at the calendar's time, in
	 *         minutes.
	 */
	public static int getDaylightSavingsInMinutes(Calendar cal)
	{
		return cal.get(Calendar.DST_OFFSET) / 60000;
	}

	/**
	 * @return the current offsets of the local time zone in minutes, the raw
	 *         offset and the daylight saving offset separated by a comma, for
	 *         example "-300,60".
	 */
	public static String getTimeZoneOffsets()
	{
		Calendar cal = Calendar.getInstance(TimeZone.getDefault());
		return getTimeZoneOffsetInMinutes(cal) + "," + getDaylightSavingsInMinutes(cal);
	}

	/**
	 * Reads a date written "yyyy.MM.dd", such as "2024.01.31".
	 * @return the day at midnight, or null for null or text in another form.
	 */
	public static Calendar parseDottedDate(String s)
	{
		if (s == null)
			return null;
		// The whole text is trimmed here and each part again in makeDate. Empty tokens are kept,
		// so "2024..31" has three parts and gives null because of the empty month.
		String[] parts = StringParser.split(s.trim(), ".");
		if (parts.length != 3)
			return null;
		return makeDate(parts[0], parts[1], parts[2]);
	}

	/**
	 * Reads a date written "MM/dd/yyyy", such as "01/31/2024", the form that
	 * getDateAsString writes.
	 * @return the day at midnight, or null for null or text in another form.
	 */
	public static Calendar parseSlashedDate(String s)
	{
		if (s == null)
			return null;
		String[] parts = StringParser.split(s.trim(), "/");
		if (parts.length != 3)
			return null;
		// Parts come as month, day, year and are reordered for makeDate.
		return makeDate(parts[2], parts[0], parts[1]);
	}

	/**
	 * @return the date as "MM/dd/yyyy", such as "01/31/2024".
	 */
	public static String getDateAsString(Date date)
	{
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		int month = cal.get(Calendar.MONTH) + 1;
		int day = cal.get(Calendar.DATE);
		return (month < 10 ? "0" : "") + month + "/" + (day < 10 ? "0" : "") + day + "/" + cal.get(Calendar.YEAR);
	}

	private static Calendar makeDate(String year, String month, String day)
	{
		try
		{
			int y = Integer.parseInt(year.trim());
			int m = Integer.parseInt(month.trim());
			int d = Integer.parseInt(day.trim());
			// Only the ranges are checked; February 30 rolls over into March.
			if (m < 1 || m > 12 || d < 1 || d > 31)
				return null;
			return makeDate(y, m, d);
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}
}
