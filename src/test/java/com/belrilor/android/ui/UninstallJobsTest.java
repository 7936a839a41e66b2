package com.belrilor.android.ui;

import com.belrilor.android.install.ServerRig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Job 31: uninstall resources through the uninstall_action of the home panel. */
@RunWith(RobolectricTestRunner.class)
public class UninstallJobsTest {
	private ServerRig rig;

	@After
	public void stopServer() {
		if (rig != null) {
			rig.stop();
		}
	}

	/** The listed title is deleted once confirmed; with nothing left the list closes. */
	@Test
	public void confirmedTitleIsUninstalled() throws Exception {
		rig = new ServerRig().sampleInstalled();
		rig.home();
		rig.d.row("Uninstall");
		assertTrue(rig.d.current() instanceof UninstallResourcesActivity);
		rig.d.row(TitleWriter.DISPLAY_NAME);
		rig.dialogWith("Are you sure you want to delete Sample Title?");
		// Declining must leave the title's card on disk.
		rig.tap("No");
		assertTrue(ServerRig.card(TitleWriter.DOC_ID).exists());
		rig.d.row(TitleWriter.DISPLAY_NAME);
		rig.tap("Yes");
		// The sample was the only listed title, so after deletion the list has nothing left and
		// closes.
		rig.dialogWith("No resources to uninstall.");
		rig.tap("OK");
		assertTrue(rig.d.current() instanceof HomeActivity);
		assertFalse(ServerRig.card(TitleWriter.DOC_ID).exists());
		assertNull(Controller.getController().getTitle(TitleWriter.DOC_ID));
	}

	/**
	 * Without the list the panel's titles are uninstalled at once; the panel's own title among
	 * them closes the screen that showed the panel, here the home screen.
	 */
	@Test
	public void panelTitlesAreUninstalledAtOnce() throws Exception {
		// The action's doc_id is the sample title itself, the title that owns this home panel.
		rig = new ServerRig().sampleInstalled("<panel_element><tab_element><name>Home</name>"
				+ ServerRig.item("Remove Sample", "<uninstall_action><doc_id>ZTSTDATA</doc_id></uninstall_action>")
				+ "</tab_element></panel_element>");
		rig.home();
		rig.d.row("Remove Sample");
		rig.dialogWith("Uninstall is completed.");
		// Deletion happens before the completion dialog is dismissed.
		assertFalse(ServerRig.card(TitleWriter.DOC_ID).exists());
		rig.tap("OK");
		// Removing the panel's own title closes the home screen, so no screen remains after OK.
		assertNull(rig.d.current());
	}
}
