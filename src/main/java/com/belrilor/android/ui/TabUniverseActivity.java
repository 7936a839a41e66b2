package com.belrilor.android.ui;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrilor.android.history.StoreHistoryScreenEntry;
import com.belrilor.android.ui.branding.action.UniverseAction;
import com.belrilor.mdp.ui.AbstractController;
import com.elrevio.AdPlatform.RSAdHostView;

/**
 * The store: the web server's universe page, shown once the user's account is known and verified
 * (WebActivity sends the user to the account screen otherwise).
 */
public class TabUniverseActivity extends WebActivity
{
	private RSAdHostView adHostView;
	private View contentView;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		adHostView = (RSAdHostView) findViewById(R.id.AdHostView);
		contentView = findViewById(R.id.web_frame);
		controller.setAdValuesOnCreate(adHostView, contentView, this);

		TextView label = (TextView) findViewById(R.id.label);
		if (label != null)
		{
			label.setText("Store");
		}

		ImageView viewIcon = (ImageView) findViewById(R.id.icon);
		if (viewIcon != null)
		{
			viewIcon.setImageResource(R.drawable.universe_selected_32x32);
		}
	}

	/**
	 * The page on the web server, e.g. "http://www.server.example/mobile/universe.aspx".
	 */
	@Override
	protected String getInitialUrl()
	{
		return "http://" + controller.getGlobalValue(AbstractController.KEY_WEBSERVER, "www.reader-vendor.example")
				+ UniverseAction.UNIVERSE_URL;
	}

	@Override
	protected boolean needAccountVerification()
	{
		return true;
	}

	/**
	 * The screen stands on its own rather than inside a tab host, so there is no tab indicator to
	 * bring up to date when the first site link is followed.
	 */
	@Override
	protected void tabUpdate()
	{
	}

	@Override
	protected void onResume()
	{
		Controller.getController().setActiveActivity(this);
		super.onResume();

		if (controller != null && adHostView != null)
		{
			controller.setAdValuesOnResume(adHostView, contentView, this);
			adHostView.clearLocalState();
			adHostView.setValueForLocalStateKey(this, "Panel", Controller.VIEW_TYPE);
			adHostView.setValueForLocalStateKey(this, Controller.TAB_UNIVERSE_SCREEN_VIEW_NAME, Controller.VIEW_NAME);
			adHostView.setValueForLocalStateKey(this, "", Controller.DOCUMENT_ID);
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		if (controller.getApplicationState().getGlobalBoolean("userInfo"))
		{
			controller.saveLastViewedScreenHistoryEntry(new StoreHistoryScreenEntry());
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		if (controller != null && adHostView != null)
		{
			controller.setAdValuesOnConfigurationChange(newConfig, adHostView, contentView, this);
		}
	}
}
