package com.belrilor.android.ui;

import android.app.Activity;

/**
 * Base of the screens that run outside the home screen and the title group. While one of them is
 * in front it is the controller's active activity, so alerts, dialogs and screens the controller
 * opens attach to it.
 */
public class ActiveActivity extends Activity
{
	@Override
	protected void onResume()
	{
		super.onResume();
		// Registered on every resume, so returning to this screen makes it active again.
		Controller.getController().setActiveActivity(this);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Only this screen's own registration is dropped; the controller then falls back to the
		// title group or the home screen.
		Controller controller = Controller.getController();
		if (controller.getActiveActivity() == this)
			controller.setActiveActivity(null);
	}
}
