package com.belrilor.android.install;

import android.content.Intent;
import android.preference.Preference;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;

import com.belrilor.android.ui.AppDriver;
import com.belrilor.android.ui.Controller;
import com.belrilor.android.ui.HomeActivity;
import com.belrilor.android.ui.MenuIds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ExploreT6Test {
	static void p(ServerRig rig, String label) {
		System.out.println("T6> " + label + "\n" + rig.d.screen() + "DIALOG: " + ServerRig.dialogText());
	}
	static void pref(AppDriver d, String key) {
		AdapterView<?> list = AppDriver.firstList(d.current().getWindow().getDecorView());
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) instanceof Preference && key.equals(((Preference) list.getAdapter().getItem(i)).getKey())) {
				d.row(i);
				return;
			}
		throw new AssertionError("no pref " + key);
	}
	//@Test
	public void deregisterFails() throws Exception {
		ServerRig rig = new ServerRig().sampleInstalled().signedIn().global("/RegistrationScreen/Password", "S", "changed");
		AppDriver d = rig.home();
		d.menu(MenuIds.MENU_SETTINGS);
		pref(d, "myBelrilorDeregisterAccount");
		p(rig, "confirm");
		rig.tapDialog("Yes");
		rig.until(() -> ServerRig.dialogText().contains("OK"));
		p(rig, "done");
		rig.stop();
	}
	//@Test
	public void deregister() throws Exception {
		ServerRig rig = new ServerRig().sampleInstalled().signedIn();
		AppDriver d = rig.home();
		d.menu(MenuIds.MENU_SETTINGS);
		pref(d, "myBelrilorDeregisterAccount");
		rig.tapDialog("Yes");
		rig.until(() -> ServerRig.dialogText().contains("OK"));
		p(rig, "done");
		rig.tapDialog("OK");
		p(rig, "after");
		System.out.println("T6> user " + Controller.getController().getGlobalValue("/RegistrationScreen/User", null));
		System.out.println("T6> card " + new java.io.File(android.os.Environment.getExternalStorageDirectory(), "Belrilor/ZTSTDATA").exists());
		rig.stop();
	}
	//@Test
	public void changeAccount() throws Exception {
		ServerRig rig = new ServerRig().sampleInstalled().signedIn();
		AppDriver d = rig.home();
		d.menu(MenuIds.MENU_NEW_RESOURCE);
		d.click(d.view("change_account"));
		p(rig, "change");
		rig.tapDialog("OK");
		rig.type("email", "Reader@Example.com");
		d.click(d.view("validate"));
		p(rig, "confirm");
		rig.tapDialog("Yes");
		rig.until(() -> !(d.current() instanceof AccountActivity));
		rig.until(() -> !ServerRig.dialogText().contains("Retriev") && !ServerRig.dialogText().contains("Verifying")&& !ServerRig.dialogText().contains("Applying"));
		p(rig, "after");
		System.out.println("T6> user " + Controller.getController().getGlobalValue("/RegistrationScreen/User", null));
		System.out.println("T6> card " + new java.io.File(android.os.Environment.getExternalStorageDirectory(), "Belrilor/ZTSTDATA").exists());
		rig.stop();
	}
	//@Test
	public void background() throws Exception {
		ServerRig rig = new ServerRig().sampleInstalled().signedIn().global("/RegistrationScreen/Password", "S", "changed");
		AppDriver d = rig.home();
		rig.until(() -> ServerRig.dialogText().contains("not valid"));
		p(rig, "bg");
		rig.stop();
	}
	@Test
	public void feedback() throws Exception {
		ServerRig rig = new ServerRig().sampleInstalled().signedIn();
		AppDriver d = rig.home();
		Controller.getController().saveLastViewedScreenHistoryEntry(new com.belrilor.android.history.FeedbackHistoryScreenEntry());
		java.io.File cur = new java.io.File(AppDriver.app().getDataDir(), "app_Belrilor/CRSRDATA/currentscreen.cur");
		System.out.println("T6F> " + java.util.Arrays.toString(java.nio.file.Files.readAllBytes(cur.toPath())));
		d.launch();
		System.out.println("T6F> " + java.util.Arrays.toString(java.nio.file.Files.readAllBytes(cur.toPath())) + " active " + Controller.getController().getActiveActivity() + " handed " + d.handedOut);
		Controller.getController().getCurrentScreenHistoryManager().load();
		d.settle();
		p(rig, "manual");
		p(rig, "relaunch");
		if (d.view("webview") != null) System.out.println("T6> url " + shadowOf((WebView) d.view("webview")).getLastLoadedUrl());
		rig.stop();
	}
	//@Test
	public void serials() throws Exception {
		ServerRig rig = new ServerRig().sampleInstalled().signedIn();
		AppDriver d = rig.home();
		d.menu(MenuIds.MENU_NEW_RESOURCE);
		rig.type("serial", "ABCD-EFGH-JKLM");
		d.click(d.view("validate"));
		System.out.println("T6> err " + ((EditText) d.view("serial")).getError());
		rig.type("serial", InstallJobsTest.serial("XY", "66"));
		d.click(d.view("validate"));
		rig.until(() -> ServerRig.dialogText().contains("OK"));
		p(rig, "nodl");
		rig.stop();
	}
}
