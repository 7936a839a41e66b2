package com.belrilor.android.ui;

import android.content.Intent;

import com.belrilor.android.install.NewResourcesActivity;
import com.belrilor.android.install.ServerRig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Job 35: another app starts the reader with a voucher (account and serial number); the reader
 * adopts the account and registers the serial, which the licence stand-in refuses.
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
	public void voucherAccountIsAdoptedAndItsSerialRegistered() throws Exception {
		rig = new ServerRig().sampleInstalled();
		AppDriver.newProcess();
		Intent voucher = new Intent(AppDriver.app(), HomeActivity.class);
		voucher.putExtra("serialnumber", com.belrilor.android.install.InstallJobsTest.serial("BT", "66"));
		voucher.putExtra("username", ServerRig.USER);
		voucher.putExtra("userpassword", ServerRig.PASSWORD);
		voucher.putExtra("vouchername", "Sample Voucher");
		voucher.putExtra("actiontype", VoucherManager.READER_ACTION_SERIAL);
		rig.d.start(voucher);
		rig.d.click(rig.d.view("accept"));
		rig.dialogWith("This serial number will first be registered");
		assertTrue(rig.d.current() instanceof NewResourcesActivity);
		assertEquals(ServerRig.USER, Controller.getController().getGlobalValue("/RegistrationScreen/User", null));
		rig.tap("Yes");
		rig.dialogWith("This server registers no serial numbers, trials or transfers. (Error 3)");
	}
}
