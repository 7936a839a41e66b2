package com.belrilor.android.ui;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrilor.android.history.ToolsHistoryScreenEntry;
import com.belrilor.mdp.ui.AbstractController;
import com.elrevio.AdPlatform.RSAdHostView;

/**
 * The tools tab: the web server's tools page.
 */
public class TabToolsActivity extends WebActivity
{
	/**
	 * Path of the tools page on the web server, beside the store's UniverseAction.UNIVERSE_URL.
	 */
	public static final String TOOLS_URL = "/mobile/tools.aspx";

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
			label.setText("Tools");
		}

		ImageView viewIcon = (ImageView) findViewById(R.id.icon);
		if (viewIcon != null)
		{
			viewIcon.setImageResource(R.drawable.tools_selected_32x32);
		}
	}

	/**
	 * The page on the web server, e.g. "http://www.server.example/mobile/tools.aspx".
	 */
	@Override
	protected String getInitialUrl()
	{
		return "http://" + controller.getGlobalValue(AbstractController.KEY_WEBSERVER, "www.reader-vendor.example")
				+ TOOLS_URL;
	}

	@Override
	protected boolean needAccountVerification()
	{
		return false;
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
			adHostView.setValueForLocalStateKey(this, Controller.TOOLS_SCREEN_VIEW_NAME, Controller.VIEW_NAME);
			adHostView.setValueForLocalStateKey(this, "", Controller.DOCUMENT_ID);
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		if (controller.getApplicationState().getGlobalBoolean("userInfo"))
		{
			controller.saveLastViewedScreenHistoryEntry(new ToolsHistoryScreenEntry());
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
