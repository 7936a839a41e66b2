/*
 * Shows the application's name and the reader version, with an ad view that the shared Controller
 * sets up on create, resume and configuration change. The Controller also tracks which screen is
 * active. On pause, the screen saves itself as the one to reopen, unless the user closed it.
 */
package com.belrilor.android.ui;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.belrilor.android.history.AboutHistoryScreenEntry;
import com.belrilor.mdp.art.DataSource;
import com.elrevio.AdPlatform.RSAdHostView;

/**
 * About the reader: the application's name and the reader version it runs.
 */
public class AboutActivity extends Activity
{
	private Controller controller;
	private RSAdHostView adHostView;
	private View contentView;
	/**
	 * Cleared when the user closes the screen (close button or Back), so onPause does not record
	 * it as the screen to reopen at the next start.
	 */
	private boolean shouldSaveHistory = true;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.about);

		controller = Controller.getController();
		adHostView = (RSAdHostView) findViewById(R.id.AdHostView);
		contentView = findViewById(R.id.web_frame);
		controller.setAdValuesOnCreate(adHostView, contentView, this);

		TextView text = (TextView) findViewById(R.id.text);
		text.setText(getAboutText());

		View closeButton = findViewById(R.id.close);
		// The layout may have no close view. Then Back is the only way to leave that skips the
		// history entry.
		if (closeButton != null)
		{
			closeButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					// Cleared before finish(), so the onPause that follows sees false and saves no
					// history entry.
					shouldSaveHistory = false;
					finish();
				}
			});
		}
	}

	/**
	 * For example "Belrilor Reader" and "Version 3.1.0" on the next line.
	 */
	private String getAboutText()
	{
		String version = DataSource.getInstance().getReaderVersion().toString();
		return getString(R.string.app_name) + "\nVersion " + version;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		controller.setActiveActivity(this);

		if (adHostView != null)
		{
			controller.setAdValuesOnResume(adHostView, contentView, this);
			adHostView.clearLocalState();
			adHostView.setValueForLocalStateKey(this, "Panel", Controller.VIEW_TYPE);
			adHostView.setValueForLocalStateKey(this, Controller.ABOUT_SCREEN_VIEW_NAME, Controller.VIEW_NAME);
			// This screen shows no document, so its document id key is set to an empty string.
			adHostView.setValueForLocalStateKey(this, "", Controller.DOCUMENT_ID);
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Cleared only while this screen is still the active one, so another screen that has
		// already made itself active keeps that place.
		if (controller.getActiveActivity() == this)
			controller.setActiveActivity(null);
		// An entry is saved only while the global "userInfo" flag is true.
		if (shouldSaveHistory && controller.getApplicationState().getGlobalBoolean("userInfo"))
		{
			controller.saveLastViewedScreenHistoryEntry(new AboutHistoryScreenEntry());
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// The flag is cleared before super.onKeyDown, which handles Back and closes the
			// screen.
			shouldSaveHistory = false;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		if (adHostView != null)
		{
			controller.setAdValuesOnConfigurationChange(newConfig, adHostView, contentView, this);
		}
	}
}
