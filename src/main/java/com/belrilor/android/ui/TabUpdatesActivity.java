package com.belrilor.android.ui;

import com.belrilor.android.history.UpdatesHistoryScreenEntry;
import com.belrilor.android.install.UpdateResourcesActivity;

/**
 * The updates tab: the update-resources screen, recorded in the ads state and in the last-viewed
 * history as the "Updates" tab rather than as the update-resources screen.
 */
public class TabUpdatesActivity extends UpdateResourcesActivity
{
	@Override
	public void onResume()
	{
		super.onResume();
		// The ad state is replaced only when both exist. Clearing first drops whatever the base
		// screen set, leaving the Updates view type and name and an empty document id.
		if (controller != null && adHostView != null)
		{
			adHostView.clearLocalState();
			adHostView.setValueForLocalStateKey(this, "Panel", Controller.VIEW_TYPE);
			adHostView.setValueForLocalStateKey(this, Controller.UPDATE_SCREEN_VIEW_NAME, Controller.VIEW_NAME);
			adHostView.setValueForLocalStateKey(this, "", Controller.DOCUMENT_ID);
		}
	}

	/**
	 * Runs after the base screen has saved its own entry, so the tab's entry is the one kept.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		// The tab entry is saved only while the global "userInfo" flag is set. Otherwise the base
		// screen's entry stays as the last viewed one.
		if (controller.getApplicationState().getGlobalBoolean("userInfo"))
		{
			controller.saveLastViewedScreenHistoryEntry(new UpdatesHistoryScreenEntry());
		}
	}
}
