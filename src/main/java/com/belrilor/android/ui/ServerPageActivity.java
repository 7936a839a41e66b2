package com.belrilor.android.ui;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrilor.mdp.history.HistoryEntry;
import com.belrilor.mdp.ui.AbstractController;
import com.elrevio.AdPlatform.RSAdHostView;

/**
 * A page of the web server in the inherited web view, with the ad panel, the screen's label and
 * icon, and the screen's entry saved as the last one viewed. Subclasses give the label, icon, path
 * and view name to the constructor, say whether a verified account is required and make their
 * history entry.
 */
public abstract class ServerPageActivity extends WebActivity
{
	private final String labelText;
	private final int iconId;
	private final String urlPath;
	private RSAdHostView adHostView;
	private View contentView;

	protected ServerPageActivity(String labelText, int iconId, String urlPath, String viewName)
	{
		this.labelText = labelText;
		this.iconId = iconId;
		this.urlPath = urlPath;
		// viewName is an inherited field; it is set here so onResume can pass it to the ad panel.
		this.viewName = viewName;
	}

	/**
	 * The entry that reopens this screen.
	 */
	protected abstract HistoryEntry createHistoryEntry();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		adHostView = (RSAdHostView) findViewById(R.id.AdHostView);
		contentView = findViewById(R.id.web_frame);
		// The views are looked up after super.onCreate, which has to have set the content view for
		// findViewById to find them.
		controller.setAdValuesOnCreate(adHostView, contentView, this);

		TextView label = (TextView) findViewById(R.id.label);
		if (label != null)
		{
			label.setText(labelText);
		}

		ImageView viewIcon = (ImageView) findViewById(R.id.icon);
		if (viewIcon != null)
		{
			viewIcon.setImageResource(iconId);
		}
	}

	/**
	 * The page on the web server, e.g. "http://www.server.example/mobile/feedback.aspx".
	 */
	@Override
	protected String getInitialUrl()
	{
		// urlPath is appended as is, so it has to begin with "/".
		return "http://" + controller.getGlobalValue(AbstractController.KEY_WEBSERVER, "www.reader-vendor.example")
				+ urlPath;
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
		// Registered before super.onResume, so the controller points at this screen while the
		// inherited resume runs.
		Controller.getController().setActiveActivity(this);
		super.onResume();

		// adHostView is null when the layout has no ad panel; otherwise its local state is reset
		// and tagged again on every resume.
		if (controller != null && adHostView != null)
		{
			controller.setAdValuesOnResume(adHostView, contentView, this);
			adHostView.clearLocalState();
			adHostView.setValueForLocalStateKey(this, "Panel", Controller.VIEW_TYPE);
			adHostView.setValueForLocalStateKey(this, viewName, Controller.VIEW_NAME);
			adHostView.setValueForLocalStateKey(this, docId, Controller.DOCUMENT_ID);
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		if (controller.getApplicationState().getGlobalBoolean("userInfo"))
		{
			controller.saveLastViewedScreenHistoryEntry(createHistoryEntry());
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
