package com.belrilor.android.install;

import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.belrilor.android.ui.HomeActivity;
import com.belrilor.android.ui.MenuIds;

import java.io.File;
import java.nio.file.Files;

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
	/**
	 * Each test builds its own rig; stopServer frees its server afterwards.
	 */
	private ServerRig rig;

	@After
	public void stopServer() {
		if (rig != null) {
			rig.stop();
		}
	}

	/**
	 * Job 26: a typed serial number goes through SerialNumber, the licence check, which refuses one that
	 * it can't read; the form shows the refusal. No serial that passes is made here.
	 */
	@Test
	public void serialNumberIsRefused() throws Exception {
		rig = new ServerRig().sampleInstalled().signedIn();
		rig.home();
		rig.d.menu(MenuIds.MENU_NEW_RESOURCE);
		// The form is prefilled with the signed-in account.
		assertEquals(ServerRig.USER, ((EditText) rig.d.view("account")).getText().toString());
		// A made-up serial that the licence check refuses.
		rig.type("serial", "ABCD-EFGH-JKLM");
		rig.d.click(rig.d.view("validate"));
		assertEquals("The serial number you entered is not valid.", ((EditText) rig.d.view("serial")).getError().toString());
		// A refusal keeps the user on the form.
		assertTrue(rig.d.current() instanceof NewResourcesActivity);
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
		// true lists the title as free on the server.
		rig = new ServerRig().sampleInstalled().signedIn().serverTitle("ZFRE", "Free Sampler", "1.0.0", true);
		rig.home();
		rig.d.row("Free Resources");
		// Waits for the progress dialog to go before checking the screen.
		rig.checked();
		assertTrue(rig.d.current() instanceof FreeResourcesActivity);
		assertNotNull(rig.d.text("Free Sampler"));
		rig.d.click(rig.d.view("download"));
		// Returning home is the only sign of the refused trial, since it shows no message.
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
		// 99.0.0 is higher than the reader's own version, so the check offers it.
		rig = new ServerRig().sampleInstalled().signedIn().write("reader/version.txt", "99.0.0\n")
				.write("reader/reader.apk", "the new reader");
		rig.home();
		rig.d.row("Update Resources");
		rig.dialogWith("A new version 99.0.0 of the Belrilor reader is available.");
		rig.tap("Yes");
		// The download runs in the background; waits until the app hands out the install intent.
		rig.await(() -> !rig.d.handedOut.isEmpty());
		Intent install = rig.d.handedOut.get(0);
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The intent's data points at the downloaded file, whose bytes must match what the server
		// served.
		File apk = new File(Uri.parse(install.getDataString()).getPath());
		assertEquals("the new reader", new String(Files.readAllBytes(apk.toPath()), "UTF-8"));
	}

	/**
	 * Job 30 from the home screen: a background check found the newer reader; when the server asks
	 * for it (NotifyReaderUpdateOnLaunch), the next start offers it in UpdateReaderDialog.
	 */
	@Test
	public void newerReaderIsOfferedAtTheNextStart() throws Exception {
		rig = new ServerRig().sampleInstalled().signedIn().serverTitle("ZTST", "Sample Title", "1.1.0", true)
				.write("reader/version.txt", "99.0.0\n").write("reader/reader.apk", "the new reader")
				.write("devicevars.properties", "NotifyReaderUpdateOnLaunch=yes\n");
		rig.home();
		// The background check must store the reader item before the relaunch, or the next start
		// has nothing to offer.
		rig.await(() -> com.belrilor.android.ui.Controller.getController().getUpdateManager().getReaderItem() != null);
		// The second launch is the next start that offers the update.
		rig.d.launch();
		rig.dialogWith("A new version of the \nBelrilor Medical Resources \napp is now available!");
		rig.tap("Update Now");
		rig.await(() -> !rig.d.handedOut.isEmpty());
		assertEquals("application/vnd.android.package-archive", rig.d.handedOut.get(0).getType());
	}
}
