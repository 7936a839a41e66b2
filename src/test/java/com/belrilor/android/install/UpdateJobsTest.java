package com.belrilor.android.install;

import android.widget.CheckBox;

import com.belrilor.android.history.UpdatesHistoryScreenEntry;
import com.belrilor.android.ui.Controller;
import com.belrilor.android.ui.HomeActivity;
import com.belrilor.android.ui.TabUpdatesActivity;
import com.belrilor.android.ui.TitleActivityGroup;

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
 * Jobs 28 (update installed resources, mandatory updates) and 29 (background update checks). The
 * installed sample title (1.0.0) is a free resource of the server, which has version 1.1.0.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateJobsTest {
	private ServerRig rig;

	@After
	public void stopServer() {
		if (rig != null) {
			rig.stop();
		}
	}

	private static String version() throws Exception {
		return new String(Files.readAllBytes(new File(ServerRig.card("ZTSTDATA"), "version.txt").toPath()), "ISO-8859-1");
	}

	/** The background free-resource check, 10 s after the start, has stored the update. */
	private void awaitBackgroundCheck() {
		rig.await(() -> Controller.getController().getUpdateManager().getFreeUpdateCount() > 0);
	}

	/**
	 * Job 29: the background check finds the newer version; the update screen lists it at once,
	 * from the stored list, without asking the server.
	 */
	@Test
	public void backgroundCheckStoresTheUpdate() throws Exception {
		rig = new ServerRig().sampleInstalled().signedIn().serverTitle("ZTST", "Sample Title", "1.1.0", true);
		rig.home();
		awaitBackgroundCheck();
		rig.d.row("Update Resources");
		assertEquals("", ServerRig.dialogText());
		assertTrue(rig.d.current() instanceof UpdateResourcesActivity);
		assertNotNull(rig.d.text("Sample Title"));
		// the tracking client has uploaded the usage metrics
		rig.await(() -> {
			String[] uploads = new File(rig.folder, "uploads").list((dir, name) -> name.startsWith("metrics"));
			return uploads != null && uploads.length > 0;
		});
	}

	/** A hidden update is off the list until 'Show All Resources'. */
	@Test
	public void hiddenUpdateIsNotOfferedAgain() throws Exception {
		rig = new ServerRig().sampleInstalled().signedIn().serverTitle("ZTST", "Sample Title", "1.1.0", true);
		rig.home();
		awaitBackgroundCheck();
		rig.d.row("Update Resources");
		rig.d.click(rig.d.view("hide"));
		rig.dialogWith("This resource has been hidden in this and future downloads until you select 'Show All Resources'.");
		rig.tap("OK");
		assertTrue(rig.d.current() instanceof HomeActivity);
		rig.d.row("Update Resources");
		rig.dialogWith("Your Lumenbook resources are up to date.");
		assertTrue(Controller.getController().hasHiddenResourcesInDownload());
		assertEquals("1.0.0", version());
	}

	/** The Updates tab, reopened as the last viewed screen, checks the account's resources. */
	@Test
	public void updatesTabReopensAndChecks() throws Exception {
		rig = new ServerRig().sampleInstalled().signedIn().lastScreen(UpdatesHistoryScreenEntry.class);
		rig.d.launch();
		rig.d.click(rig.d.view("accept"));
		assertTrue(rig.d.current() instanceof TabUpdatesActivity);
		rig.dialogWith("Your Lumenbook resources are up to date.");
	}

	/** A background check that the server refuses for the account asks the user to correct it. */
	@Test
	public void backgroundCheckWithWrongPasswordAsksForTheAccount() throws Exception {
		rig = new ServerRig().sampleInstalled().signedIn().global("/RegistrationScreen/Password", "S", "changed");
		rig.home();
		rig.dialogWith("Your username (Belrilor account email address) or password is not valid. Do you want to correct this now?");
		rig.tap("Yes");
		assertTrue(rig.d.current() instanceof AccountActivity);
	}

	/** The background check has found the sample title's update, which is mandatory. */
	private void awaitMandatoryUpdate() throws Exception {
		rig = new ServerRig().sampleInstalled().signedIn().serverTitle("ZTST", "Sample Title", "1.1.0", true)
				.write("mandatory.txt", "ZTSTDATA\n");
		rig.home();
		awaitBackgroundCheck();
		rig.await(() -> Controller.getController().getApplicationState().getBooleanValue("ZTSTDATA", Controller.KEY_MANDATORYUPDATE_PENDING));
	}

	/**
	 * Job 28 with a mandatory update: the title can't be opened until it is updated; the update
	 * screen offers it, downloads and installs it, and then the title opens.
	 */
	@Test
	public void mandatoryUpdateIsInstalledBeforeTheTitleOpens() throws Exception {
		awaitMandatoryUpdate();
		rig.d.row("Sample Title");
		rig.dialogWith("This resource must be updated before you can view it.");
		rig.tap("No");
		assertTrue(rig.d.current() instanceof HomeActivity);
		rig.d.row("Sample Title");
		rig.dialogWith("This resource must be updated before you can view it.");
		rig.tap("Yes");
		assertTrue(rig.d.current() instanceof UpdateResourcesActivity);
		assertNotNull(rig.d.text("Sample Title"));
		rig.d.click(rig.d.view("download"));
		rig.await(() -> rig.d.current() instanceof HomeActivity);
		assertEquals("1.1.0", version());
		assertEquals("1.1.0", Controller.getController().getTitle("ZTSTDATA").getVersion().toString());
		rig.d.row("Sample Title");
		assertTrue(rig.d.current() instanceof TitleActivityGroup);
	}

	/** A resource excluded on the list of the resources to update stays unticked. */
	@Test
	public void updateExcludedStaysUnticked() throws Exception {
		awaitMandatoryUpdate();
		rig.d.row("Sample Title");
		rig.tap("Yes");
		rig.d.row("Sample Title");
		rig.d.row("Exclude During Download");
		assertFalse(((CheckBox) rig.d.view("check")).isChecked());
	}

	/** Job 28: an installed update is off the list; the next check finds everything up to date. */
	@Test
	public void updateIsInstalledAndThenUpToDate() throws Exception {
		rig = new ServerRig().sampleInstalled().signedIn().serverTitle("ZTST", "Sample Title", "1.1.0", true);
		rig.home();
		awaitBackgroundCheck();
		rig.d.row("Update Resources");
		rig.d.click(rig.d.view("download"));
		rig.await(() -> rig.d.current() instanceof HomeActivity);
		assertEquals("1.1.0", version());
		rig.d.row("Update Resources");
		rig.dialogWith("Your Lumenbook resources are up to date.");
		rig.tap("OK");
		assertTrue(rig.d.current() instanceof HomeActivity);
		assertFalse(ServerRig.dialogText().contains("Sample Title"));
	}
}
