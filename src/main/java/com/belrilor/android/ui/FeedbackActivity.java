package com.belrilor.android.ui;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrilor.android.history.FeedbackHistoryScreenEntry;
import com.belrilor.mdp.ui.AbstractController;
import com.elrevio.AdPlatform.RSAdHostView;

/**
 * Feedback: the web server's feedback page, where the user writes to the publisher.
 */
public class FeedbackActivity extends WebActivity
{
	/**
	 * Path of the feedback page on the web server, beside the store's UniverseAction.UNIVERSE_URL.
	 */
	public static final String FEEDBACK_URL = "/mobile/feedback.aspx";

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
			label.setText("Feedback");
		}

		ImageView viewIcon = (ImageView) findViewById(R.id.icon);
		if (viewIcon != null)
		{
			viewIcon.setImageResource(R.drawable.tools_feedback);
		}
	}

	/**
	 * The page on the web server, e.g. "http://www.server.example/mobile/feedback.aspx".
	 */
	@Override
	protected String getInitialUrl()
	{
		return "http://" + controller.getGlobalValue(AbstractController.KEY_WEBSERVER, "www.reader-vendor.example")
				+ FEEDBACK_URL;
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
			adHostView.setValueForLocalStateKey(this, Controller.FEEDBACK_SCREEN_VIEW_NAME, Controller.VIEW_NAME);
			adHostView.setValueForLocalStateKey(this, "", Controller.DOCUMENT_ID);
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		if (controller.getApplicationState().getGlobalBoolean("userInfo"))
		{
			controller.saveLastViewedScreenHistoryEntry(new FeedbackHistoryScreenEntry());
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
