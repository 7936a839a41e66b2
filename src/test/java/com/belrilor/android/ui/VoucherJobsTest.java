package com.belrilor.android.ui;

import android.content.Intent;

import com.belrilor.android.install.FreeResourcesActivity;
import com.belrilor.android.install.NewResourcesActivity;
import com.belrilor.android.install.ServerRig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Job 35: another app starts the reader with a voucher (its account and action); the reader
 * adopts the voucher's account and opens what the voucher names (here its free resources); a
 * serial number that doesn't parse is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class VoucherJobsTest {
	private ServerRig rig;

	@After
	public void stopServer() {
		if (rig != null) {
			rig.stop();
		}
	}

	@Test
	public void voucherAccountIsAdoptedAndItsFreeResourcesOpen() throws Exception {
		rig = new ServerRig().sampleInstalled();
		AppDriver.newProcess();
		Intent voucher = new Intent(AppDriver.app(), HomeActivity.class);
		voucher.putExtra("username", ServerRig.USER);
		voucher.putExtra("userpassword", ServerRig.PASSWORD);
		voucher.putExtra("vouchername", "Sample Voucher");
		voucher.putExtra("actiontype", VoucherManager.READER_ACTION_DOWNLOADFREE);
		rig.d.start(voucher);
		rig.d.click(rig.d.view("accept"));
		assertEquals(ServerRig.USER, Controller.getController().getGlobalValue("/RegistrationScreen/User", null));
		assertTrue(rig.d.current() instanceof FreeResourcesActivity);
	}

	@Test
	public void registerSerialVoucherWithASerialThatDoesNotParseIsRefused() throws Exception {
		rig = new ServerRig().sampleInstalled();
		AppDriver.newProcess();
		Intent voucher = new Intent(AppDriver.app(), HomeActivity.class);
		voucher.putExtra("username", ServerRig.USER);
		voucher.putExtra("userpassword", ServerRig.PASSWORD);
		voucher.putExtra("serialnumber", "RNAL-PACK-2024");
		voucher.putExtra("actiontype", VoucherManager.READER_ACTION_SERIAL);
		rig.d.start(voucher);
		rig.d.click(rig.d.view("accept"));
		assertTrue(rig.d.current() instanceof NewResourcesActivity);
		rig.dialogWith("The serial number you entered is not valid.");
		rig.tap("OK");
		// the voucher put off the release notes: they show once home has the focus again
		rig.d.click(rig.d.view("close"));
		assertTrue(rig.d.current() instanceof HomeActivity);
	}
}
