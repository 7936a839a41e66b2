package com.belrilor.android.install;

import com.belrilor.android.ui.AppDriver;
import com.belrilor.android.ui.Controller;
import com.belrilor.android.ui.MenuIds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExploreT6Test {
	static void p(ServerRig rig, String label) {
		System.out.println("T6> " + label + "\n" + rig.d.screen() + "DIALOG: " + ServerRig.dialogText());
	}
	@Test
	public void readerDialog() throws Exception {
		ServerRig rig = new ServerRig().sampleInstalled().signedIn().serverTitle("ZTST", "Sample Title", "1.1.0", true)
			.write("reader/version.txt", "99.0.0\n").write("reader/reader.apk", "apk").write("devicevars.properties", "NotifyReaderUpdateOnLaunch=yes\n");
		rig.home();
		rig.await(() -> Controller.getController().getUpdateManager().getFreeUpdateCount() > 0);
		System.out.println("T6> reader " + Controller.getController().getUpdateManager().getReaderItem() + " var " + Controller.getController().isUpdateDialogEnabledByServer());
		p(rig, "before");
		rig.d.launch();
		p(rig, "relaunch");
		java.io.File up = new java.io.File(rig.folder, "uploads");
		System.out.println("T6> uploads " + java.util.Arrays.toString(up.list()));
		rig.stop();
	}
	@Test
	public void hide() throws Exception {
		ServerRig rig = new ServerRig().sampleInstalled().signedIn().serverTitle("ZTST", "Sample Title", "1.1.0", true);
		rig.home();
		rig.await(() -> Controller.getController().getUpdateManager().getFreeUpdateCount() > 0);
		rig.d.row("Update Resources");
		p(rig, "list");
		rig.d.click(rig.d.view("hide"));
		p(rig, "hidden");
		rig.tap("OK");
		p(rig, "ok");
		rig.d.row("Update Resources");
		rig.checked();
		p(rig, "again");
		rig.d.menu(MenuIds.MENU_SHOWALL);
		rig.checked();
		p(rig, "showall");
		rig.stop();
	}
}
