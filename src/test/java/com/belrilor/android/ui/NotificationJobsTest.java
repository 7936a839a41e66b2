package com.belrilor.android.ui;

import static org.junit.Assert.*;

import android.app.ActivityGroup;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 25, topic notifications: a second title, "Drug Notices" (ZPUBDATA), publishes notifications
 * in its .rpdb that target the topic "Introduction" of the sample title. Opening that topic pops
 * the NotificationDialog; the bell icon lists the notifications (MultiNotificationDialog), and a
 * notification leads to its topic in the publishing title.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationJobsTest {
	/**
	 * The first four characters go into install.cfg at byte 4 and into each record's first source
	 * id; the last four go into its second source id.
	 */
	static final String PUBLISHER = "ZPUBDATA";
	/** Search flags: exact match, in topic names (NotificationSearchTerm). */
	static final int EXACT_IN_TOPICS = 0x2 | 0x20000;

	private final AppDriver d = new AppDriver();

	@Test
	public void notificationPopsUpAndTheBellLeadsToItsTopic() throws Exception {
		// An expiry of -1 means the notification never expires.
		openIntroduction(new String[] { "Dosing update", "The dosing of Drug A has changed.", "-1" });
		Dialog popup = AppDriver.dialog();
		assertNotNull(d.screen(), popup);
		assertEquals("1/1", text(popup, R.id.notification_count));
		assertEquals("Dosing update", text(popup, R.id.title_name));
		assertEquals("The dosing of Drug A has changed.", text(popup, R.id.main_text));
		d.click(popup.findViewById(R.id.dismiss));
		assertNull(AppDriver.dialog());

		d.click(d.view("notification_image"));
		Dialog list = AppDriver.dialog();
		assertEquals("Notification", text(list, R.id.header_text));
		d.row("Dosing update");
		// the dismissed notification is not shown again: its topic in the publishing title opens
		assertTrue(d.page("text"), d.page("text").contains("The summary."));
		// The app has switched to the publishing title, whose display name openIntroduction
		// patched into its install.cfg.
		assertEquals("Drug Notices", Controller.getController().getActiveTitle().getDisplayName());
	}

	@Test
	public void notNowShowsTheNextNotificationOfTheQueue() throws Exception {
		openIntroduction(new String[] { "First notice", "Read the first notice.", "-1" },
				new String[] { "Second notice", "Read the second notice.", "-1" });
		assertEquals("1/2", text(AppDriver.dialog(), R.id.notification_count));
		assertEquals("Notifications", text(AppDriver.dialog(), R.id.header_text));
		String first = text(AppDriver.dialog(), R.id.title_name);
		d.click(AppDriver.dialog().findViewById(R.id.notnow));
		assertEquals("2/2", text(AppDriver.dialog(), R.id.notification_count));
		assertNotEquals(first, text(AppDriver.dialog(), R.id.title_name));
	}

	@Test
	public void expiredNotificationIsDropped() throws Exception {
		// An expiry date in the past keeps the notification from showing and hides the bell.
		openIntroduction(new String[] { "Old notice", "This expired long ago.", "20200101" });
		assertNull(d.screen(), AppDriver.dialog());
		assertEquals(View.GONE, d.view("notification_image").getVisibility());
	}

	/**
	 * Installs the sample title and the publisher with the given notifications (name, message,
	 * expiry yyyymmdd or -1), starts the app and opens Introduction through the index.
	 */
	void openIntroduction(String[]... notifications) throws Exception {
		File dir = Files.createTempDirectory("titles").toFile();
		TitleWriter.writeSample(dir);
		File publisher = TitleWriter.writeSample(Files.createTempDirectory("publisher").toFile());
		byte[] cfg = Files.readAllBytes(new File(publisher, "install.cfg").toPath());
		// Overwrites bytes 4 to 7 only, so the length of install.cfg stays the same.
		System.arraycopy(latin(PUBLISHER.substring(0, 4)), 0, cfg, 4, 4);
		// ISO-8859-1 maps each byte to one char and back, so the binary bytes survive the replace.
		String cfgText = new String(cfg, StandardCharsets.ISO_8859_1).replace(TitleWriter.DISPLAY_NAME, "Drug Notices");
		Files.write(new File(publisher, "install.cfg").toPath(), latin(cfgText));
		Files.write(new File(publisher, TitleWriter.BASE + ".rpdb").toPath(), rpdb(notifications));
		// The folder is renamed to PUBLISHER only after all its files are written.
		Files.move(publisher.toPath(), new File(dir, PUBLISHER).toPath());
		AppDriver.installTitles(dir);
		d.launch();
		d.click(d.view("accept"));
		d.click(d.view("close"));
		d.row(TitleWriter.DISPLAY_NAME);
		d.row("Alpha");
		assertTrue(d.screen(), d.current() instanceof ActivityGroup
				&& ((ActivityGroup) d.current()).getCurrentActivity() instanceof TopicActivity);
	}

	/**
	 * A .rpdb file (ActTitle.loadNotifications, ActNotification): 116-byte header, count, one
	 * descriptor per record (offset from the first record, size, attr 0x08 = active, version),
	 * then the records: target and source creator/type ids, offsets of name, message, ok and
	 * cancel text, topic URL and anchor (-1 = none), expiry, the search terms (flags, offset),
	 * then the strings the offsets point at, each NUL-terminated.
	 */
	static byte[] rpdb(String[]... notifications) {
		TitleWriter.Buf records = new TitleWriter.Buf(), descriptors = new TitleWriter.Buf();
		for (String[] n : notifications) {
			String[] strings = { n[0], n[1], "View", "Not now", "t3.htm", "Introduction" };
			// Bytes before the strings are 16 for the four ids, 7 ints (five offsets, anchor,
			// expiry), a 2-byte term count and 8 for the term's flags and offset: 54 in all.
			int header = 16 + 7 * 4 + 2 + 8;
			TitleWriter.Buf record = new TitleWriter.Buf().fixed("ZTST", 4).fixed("DATA", 4)
					.fixed(PUBLISHER.substring(0, 4), 4).fixed(PUBLISHER.substring(4), 4);
			int[] offsets = new int[strings.length];
			// Each string takes its length plus a NUL, so "Dosing update" at 54 puts the message
			// at 68. This counts one byte per character, so the strings must stay single-byte.
			for (int i = 0, at = header; i < strings.length; at += strings[i].length() + 1, i++)
				offsets[i] = at;
			// Only name, message, ok, cancel and URL have fixed slots. offsets[5] ("Introduction")
			// is the search term.
			for (int i = 0; i < 5; i++)
				record.i(offsets[i]);
			record.i(-1).i(Integer.parseInt(n[2])); // no anchor; the expiry
			// One term, an exact match on topic names, so opening Introduction is what pops the
			// notification.
			record.s(1).i(EXACT_IN_TOPICS).i(offsets[5]);
			for (String s : strings)
				record.z(s);
			// Offset is taken before this record is appended, so it counts from the first record.
			// Attr 0x08 marks it active; version 1.
			descriptors.i(records.size()).s(record.size()).s(0x08).s(1);
			records.b(record.toByteArray());
		}
		// 116 zero bytes of header, then the count, then all descriptors before any record.
		return new TitleWriter.Buf().pad(116).i(notifications.length).b(descriptors.toByteArray())
				.b(records.toByteArray()).toByteArray();
	}

	static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	static byte[] latin(String s) {
		return s.getBytes(StandardCharsets.ISO_8859_1);
	}
}
