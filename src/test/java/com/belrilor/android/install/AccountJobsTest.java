package com.belrilor.android.install;

import android.preference.Preference;
import android.widget.AdapterView;
import android.widget.EditText;

import com.belrilor.android.ui.AppDriver;
import com.belrilor.android.ui.Controller;
import com.belrilor.android.ui.MenuIds;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Jobs 32 (account: verify, forgot password, change account, hidden server settings) and 33
 * (deregister from Settings), against the server's sign-in stand-in, which knows one account.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
	/**
	 * Set by each test. It is null when a test fails before creating it, hence the check in
	 * stopServer.
	 */
	private ServerRig rig;

	@After
	public void stopServer() {
		if (rig != null) {
			rig.stop();
		}
	}

	private static String global(String key) {
		// Uses a null default, so a missing setting reads as null, which
		// deregisterRemovesAccountAndResources relies on.
		return Controller.getController().getGlobalValue(key, null);
	}

	/** The account screen, as a user without an account reaches it: Install Resources, OK. */
	private void accountScreen() {
		rig.home();
		rig.d.menu(MenuIds.MENU_NEW_RESOURCE);
		rig.tap("OK");
		assertTrue(rig.d.current() instanceof AccountActivity);
	}

	/** Job 32: another password is refused on the form; the server's account is verified and kept. */
	@Test
	public void accountIsVerifiedOnlyWithTheRightPassword() throws Exception {
		rig = new ServerRig().sampleInstalled();
		accountScreen();
		rig.type("email", ServerRig.USER);
		rig.type("password", "wrong");
		rig.d.click(rig.d.view("validate"));
		// Validation is asynchronous, so this waits for the error to appear on the e-mail field.
		rig.await(() -> ((EditText) rig.d.view("email")).getError() != null);
		assertEquals("Your username (Bookhub account email address) or password is not valid.  Please re-enter.",
				((EditText) rig.d.view("email")).getError().toString());
		// A refused password must leave the registration marked not valid.
		assertFalse(Controller.getController().getApplicationState().getGlobalBoolean("/RegistrationScreen/Valid"));
		rig.type("password", ServerRig.PASSWORD);
		rig.d.click(rig.d.view("validate"));
		rig.await(() -> rig.d.current() instanceof FreeResourcesActivity);
		assertEquals(ServerRig.USER, global("/RegistrationScreen/User"));
		assertTrue(Controller.getController().getApplicationState().getGlobalBoolean("/RegistrationScreen/Valid"));
	}

	/** Job 32: forgot password shows the server's answer, for the known and for another address. */
	@Test
	public void forgotPasswordShowsTheServersAnswer() throws Exception {
		rig = new ServerRig().sampleInstalled();
		accountScreen();
		rig.type("email", ServerRig.USER);
		rig.d.click(rig.d.view("forgot_password"));
		rig.dialogWith("Your password has been sent to you.  Please check your email.");
		assertTrue(new File(rig.folder, "uploads").list((dir, name) -> name.startsWith("forgotpassword")).length == 1);
		rig.tap("OK");
		rig.type("email", "someone@example.com");
		rig.d.click(rig.d.view("forgot_password"));
		rig.dialogWith("No account is registered with this e-mail address.");
	}

	/** Job 32: WEBSERVER typed as the user name edits the web server setting instead of signing in. */
	@Test
	public void hiddenServerSettingIsChanged() throws Exception {
		rig = new ServerRig().sampleInstalled();
		accountScreen();
		// Read first, so the dialog can be checked to show the current value.
		String before = global(Controller.KEY_WEBSERVER);
		rig.type("email", "WEBSERVER");
		rig.d.click(rig.d.view("validate"));
		rig.dialogWith("Web Server");
		EditText host = ServerRig.first(AppDriver.dialog().getWindow().getDecorView(), EditText.class);
		assertEquals(before, host.getText().toString());
		// Only OK stores the edited host. The account screen stays in front afterwards.
		host.setText("content.example:8080");
		rig.tap("OK");
		assertEquals("content.example:8080", global(Controller.KEY_WEBSERVER));
		assertTrue(rig.d.current() instanceof AccountActivity);
	}

	/** Job 32: changing to another account removes the old account's resources. */
	@Test
	public void changingTheAccountRemovesTheOldResources() throws Exception {
		rig = new ServerRig().sampleInstalled().signedIn();
		rig.home();
		rig.d.menu(MenuIds.MENU_NEW_RESOURCE);
		rig.d.click(rig.d.view("change_account"));
		rig.tap("OK");
		rig.type("email", "Reader@Example.com");
		rig.d.click(rig.d.view("validate"));
		rig.dialogWith("Resources from the old account will be removed. Do you want to continue?");
		rig.tap("Yes");
		rig.await(() -> !(rig.d.current() instanceof AccountActivity));
		assertEquals("Reader@Example.com", global("/RegistrationScreen/User"));
		// The old account's title data must be gone once the change is confirmed.
		assertFalse(ServerRig.card("ZTSTDATA").exists());
	}

	private void deregister() {
		rig.home();
		rig.d.menu(MenuIds.MENU_SETTINGS);
		AdapterView<?> list = AppDriver.firstList(rig.d.current().getWindow().getDecorView());
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			// Finds the deregister row by its preference key rather than its position, so
			// reordering the settings does not break this.
			if (item instanceof Preference && "myBelrilorDeregisterAccount".equals(((Preference) item).getKey())) {
				rig.d.row(i);
			}
		}
		rig.dialogWith("This choice will unregister this device from your Belrilor account and remove all the resources.");
		rig.tap("Yes");
	}

	/** A change of account whose old account the server won't deregister ends its progress and keeps the old account. */
	@Test
	public void refusedDeregistrationOnAccountChangeEndsTheProgress() throws Exception {
		rig = new ServerRig().sampleInstalled().signedIn().global("/RegistrationScreen/Password", "S", "changed");
		rig.home();
		rig.d.menu(MenuIds.MENU_NEW_RESOURCE);
		rig.d.click(rig.d.view("change_account"));
		rig.tap("OK");
		rig.type("email", "Reader@Example.com");
		rig.type("password", ServerRig.PASSWORD);
		rig.d.click(rig.d.view("validate"));
		rig.dialogWith("Resources from the old account will be removed. Do you want to continue?");
		rig.tap("Yes");
		rig.checked();
		assertTrue(rig.d.current() instanceof AccountActivity);
		// The old account and its title survive the refused change.
		assertEquals(ServerRig.USER, global("/RegistrationScreen/User"));
		assertTrue(ServerRig.card("ZTSTDATA").exists());
	}

	/** Job 33: deregistering removes the account and every resource, and the reader closes. */
	@Test
	public void deregisterRemovesAccountAndResources() throws Exception {
		rig = new ServerRig().sampleInstalled().signedIn();
		deregister();
		rig.dialogWith("Successful unregistration  done. The Belrilor Reader will now close.");
		// Deregistering removes the stored user setting itself, not just its value.
		assertNull(global("/RegistrationScreen/User"));
		assertFalse(ServerRig.card("ZTSTDATA").exists());
	}

	/** A deregistration the server refuses says why and keeps the account and the resources. */
	@Test
	public void refusedDeregistrationKeepsEverything() throws Exception {
		rig = new ServerRig().sampleInstalled().signedIn().global("/RegistrationScreen/Password", "S", "changed");
		deregister();
		rig.dialogWith("Your username (Bookhub account email address) or password is not valid.  Please re-enter.");
		assertEquals(ServerRig.USER, global("/RegistrationScreen/User"));
		assertTrue(ServerRig.card("ZTSTDATA").exists());
		// The title is still known to the controller, not only present as a file.
		assertNotNull(Controller.getController().getTitle("ZTSTDATA"));
	}
}
