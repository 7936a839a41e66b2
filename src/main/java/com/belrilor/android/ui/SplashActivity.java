package com.belrilor.android.ui;

import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.ImageView;

/**
 * This Activity displays an image while Belrilor is initializing.
 */
public class SplashActivity extends ActiveActivity
{
	 ImageView bgImageView;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		bgImageView = (ImageView)findViewById(R.id.splash);
	}
	@Override
	public void onResume() {
		super.onResume();
		// Registered only while visible so the controller reaches a live splash screen.
		Controller.getController().setSplashActivity(this);
	}
	@Override
	public void onPause() {
		super.onPause();
		Controller.getController().setSplashActivity(null);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// the back key is ignored while the splash screen is shown
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
	@Override
	public void onDestroy() {
		// Dropping the view reference lets its image be freed with the activity.
		bgImageView = null;
		super.onDestroy();
	}
}
