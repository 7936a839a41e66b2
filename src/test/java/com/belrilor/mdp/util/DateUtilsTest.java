package com.belrilor.mdp.util;

import static org.junit.Assert.*;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.Test;

/**
 * The date and type conversions that server dates, MedAlert attributes, tracking records and
 * title attributes go through (DateUtils, TypeConversions).
 */
public class DateUtilsTest {

	/**
	 * The month is 0-based, as in GregorianCalendar, and the time is local. Expected values
	 * therefore follow the machine's time zone, as the code under test does.
	 */
	private static Date local(int year, int month0, int day, int h, int m, int s) {
		return new GregorianCalendar(year, month0, day, h, m, s).getTime();
	}

	@Test
	public void serverDatesAreReadAsLocalMidnightAndBadOnesRefused() {
		// DownloadItem's release and push dates: "yyyy.MM.dd", months counted from 1
		assertEquals(local(2024, Calendar.JANUARY, 31, 0, 0, 0), DateUtils.parseDottedDate(" 2024.01.31 ").getTime());
		// Month 13 is refused, not rolled over into the next year.
		assertNull(DateUtils.parseDottedDate("2024.13.01"));
		assertNull(DateUtils.parseDottedDate("2024-01-31"));
		assertNull(DateUtils.parseDottedDate("2024.1x.31"));
		assertNull(DateUtils.parseDottedDate(null));
		// what ProductUpdateCheck sends back in the same form reads as the same day
		Date sent = local(2023, Calendar.MARCH, 5, 17, 45, 0);
		String dotted = TypeConversions.dateToString_yyyyMMdd(sent, '.');
		assertEquals("2023.03.05", dotted);
		// The time of day is dropped: 17:45 becomes midnight of the same day.
		assertEquals(DateUtils.startOfDay(sent), DateUtils.parseDottedDate(dotted).getTime());
		assertEquals(local(2023, Calendar.MARCH, 5, 0, 0, 0), TypeConversions.stringToDate_yyyyMMdd("2023-03-05"));
		// Single-digit months and days are refused. Two digits are required.
		assertNull(TypeConversions.stringToDate_yyyyMMdd("2023-3-5"));
	}

	@Test
	public void medAlertDatesSurviveTheirAttributeForm() {
		// NativeMedAlertManager writes getDateAsString and reads it back with parseSlashedDate
		Date expiry = local(2025, Calendar.DECEMBER, 9, 13, 30, 0);
		String written = DateUtils.getDateAsString(expiry);
		// The month comes first: MM/dd/yyyy.
		assertEquals("12/09/2025", written);
		assertEquals(local(2025, Calendar.DECEMBER, 9, 0, 0, 0), DateUtils.parseSlashedDate(written).getTime());
		assertNull(DateUtils.parseSlashedDate("2025/12/09x"));
		assertNull(DateUtils.parseSlashedDate("12.09.2025"));
	}

	@Test
	public void trackingTimesCountFromLocalMidnight() {
		Date t = new Date(local(2024, Calendar.JUNE, 2, 1, 2, 3).getTime() + 4);
		// 01:02:03.004 is ((1 * 60 + 2) * 60 + 3) * 1000 + 4 = 3723004 ms.
		assertEquals(((1 * 60 + 2) * 60 + 3) * 1000 + 4, DateUtils.getMillisSinceMidnight(t));
		assertEquals(local(2024, Calendar.JUNE, 2, 0, 0, 0).getTime(), DateUtils.startOfDay(t.getTime()));
		assertEquals("2024-06-02 01:02:03", TypeConversions.clickTimeToString(t));
	}

	@Test
	public void attributeFlagsAndNumbers() {
		// title and topic attributes ("HighPriorityAlert", attribute 35, "Hide") are written in several ways
		assertTrue(TypeConversions.stringToBoolean(" Yes "));
		assertTrue(TypeConversions.stringToBoolean("TRUE"));
		assertTrue(TypeConversions.stringToBoolean("1"));
		assertFalse(TypeConversions.stringToBoolean("0"));
		assertFalse(TypeConversions.stringToBoolean(null));
		assertFalse(TypeConversions.stringToBoolean("maybe"));
		// The second argument is returned only for words that are not recognised. "off" is
		// recognised as false.
		assertTrue(TypeConversions.stringToBoolean("maybe", true));
		assertFalse(TypeConversions.stringToBoolean("off", true));
		assertEquals(42, TypeConversions.stringToInt(" 42 "));
		// A malformed number gives 0 instead of throwing.
		assertEquals(0, TypeConversions.stringToInt("4x2"));
		// Controller's update list: values trimmed, empty ones kept in place
		assertArrayEquals(new String[] { "K2ABDATA", "", "K2CDDATA" },
				TypeConversions.csvToStringArray("K2ABDATA, ,K2CDDATA "));
	}
}
