package com.belrilor.android.install;

import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.belrilor.android.ui.HomeActivity;
import com.belrilor.android.ui.MenuIds;

import java.io.File;
import java.nio.file.Files;
import java.util.zip.CRC32;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Jobs 26 (purchased resources by serial number), 27 (free resources) and 30 (reader update)
 * against the replacement server, whose licence stand-in refuses every registration.
 */
@RunWith(RobolectricTestRunner.class)
public class InstallJobsTest {
	private ServerRig rig;

	@After
	public void stopServer() {
		if (rig != null) {
			rig.stop();
		}
	}

	/**
	 * A serial number in SerialNumber's written form: reseller, no flags, one 2-character product
	 * id (test input only; the licence stand-in refuses it, and it unlocks nothing).
	 */
	public static String serial(String reseller, String product) {
		String digits = "456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		String rest = reseller + "4" + "4" + product;
		CRC32 crc = new CRC32();
		crc.update(rest.getBytes());
		long sum = (crc.getValue() ^ (crc.getValue() >>> 20)) & 0xFFFFF;
		StringBuilder plain = new StringBuilder();
		for (int i = 3; i >= 0; i--) {
			plain.append(digits.charAt((int) (sum >> (5 * i)) & 31));
		}
		plain.append(rest);
		StringBuilder written = new StringBuilder();
		int previous = 0;
		for (int i = 0; i < plain.length(); i++) {
			previous = (digits.indexOf(plain.charAt(i)) + previous + i) & 31;
			written.append(digits.charAt(previous));
		}
		return written.toString();
	}

	/** Job 26: a well-formed serial goes to the licence server, whose refusal the app shows. */
	@Test
	public void serialNumberIsRegisteredAndTheRefusalShown() throws Exception {
		rig = new ServerRig().sampleInstalled().signedIn();
		rig.home();
		rig.d.menu(MenuIds.MENU_NEW_RESOURCE);
		assertEquals(ServerRig.USER, ((EditText) rig.d.view("account")).getText().toString());
		rig.type("serial", serial("BT", "66"));
		rig.d.click(rig.d.view("validate"));
		rig.dialogWith("This serial number will first be registered");
		rig.tap("Yes");
		String refusal = rig.dialogWith("Error 3");
		assertTrue(refusal, refusal.contains("This server registers no serial numbers, trials or transfers. (Error 3)"));
		rig.tap("OK");
		assertTrue(rig.d.current() instanceof HomeActivity);
	}

	/** A serial that doesn't parse stays on the form with an error; one without downloads says so. */
	@Test
	public void badSerialNumbersAreRefused() throws Exception {
		rig = new ServerRig().sampleInstalled().signedIn();
		rig.home();
		rig.d.menu(MenuIds.MENU_NEW_RESOURCE);
		rig.type("serial", "ABCD-EFGH-JKLM");
		rig.d.click(rig.d.view("validate"));
		assertEquals("The serial number you entered is not valid.", ((EditText) rig.d.view("serial")).getError().toString());
		// not a reseller that registers first, and the server has nothing for its product
		rig.type("serial", serial("XY", "66"));
		rig.d.click(rig.d.view("validate"));
		rig.dialogWith("No download information could be found.");
		rig.tap("OK");
		assertTrue(rig.d.current() instanceof HomeActivity);
	}

	/** Installing without an account sends the user to the account screen first. */
	@Test
	public void installWithoutAccountAsksForOne() throws Exception {
		rig = new ServerRig().sampleInstalled();
		rig.home();
		rig.d.menu(MenuIds.MENU_NEW_RESOURCE);
		rig.dialogWith("You need a Lumenbook account to install new resources");
		rig.tap("OK");
		assertTrue(rig.d.current() instanceof AccountActivity);
	}

	/**
	 * Job 27: the server's free resource is listed; its trial registration goes to the licence
	 * stand-in, which refuses: the screen closes and nothing is installed (a refused trial shows no
	 * message, RegistrationItem.processResult).
	 */
	@Test
	public void freeResourceIsListedAndItsTrialRefused() throws Exception {
		rig = new ServerRig().sampleInstalled().signedIn().serverTitle("ZFRE", "Free Sampler", "1.0.0", true);
		rig.home();
		rig.d.row("Free Resources");
		rig.checked();
		assertTrue(rig.d.current() instanceof FreeResourcesActivity);
		assertNotNull(rig.d.text("Free Sampler"));
		rig.d.click(rig.d.view("download"));
		rig.await(() -> rig.d.current() instanceof HomeActivity);
		assertFalse(ServerRig.card("ZFREDATA").exists());
	}

	/** Without an account the free resources can't be checked: the account screen follows. */
	@Test
	public void freeResourcesWithoutAccountAskForOne() throws Exception {
		rig = new ServerRig().sampleInstalled().serverTitle("ZFRE", "Free Sampler", "1.0.0", true);
		rig.home();
		rig.d.row("Free Resources");
		rig.dialogWith("To check for resources, a valid Belrilor account is required.");
		rig.tap("OK");
		assertTrue(rig.d.current() instanceof AccountActivity);
	}

	/** Job 30: the server's newer reader is offered, downloaded and handed to the package installer. */
	@Test
	public void newerReaderIsDownloadedAndInstalled() throws Exception {
		rig = new ServerRig().sampleInstalled().signedIn().write("reader/version.txt", "99.0.0\n")
				.write("reader/reader.apk", "the new reader");
		rig.home();
		rig.d.row("Update Resources");
		rig.dialogWith("A new version 99.0.0 of the Belrilor reader is available.");
		rig.tap("Yes");
		rig.await(() -> !rig.d.handedOut.isEmpty());
		Intent install = rig.d.handedOut.get(0);
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		File apk = new File(Uri.parse(install.getDataString()).getPath());
		assertEquals("the new reader", new String(Files.readAllBytes(apk.toPath()), "UTF-8"));
	}
}
