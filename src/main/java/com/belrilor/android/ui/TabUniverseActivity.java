package com.belrilor.android.ui;

import com.belrilor.android.history.StoreHistoryScreenEntry;
import com.belrilor.android.ui.branding.action.UniverseAction;
import com.belrilor.mdp.history.HistoryEntry;

/**
 * The store: the web server's universe page, shown once the user's account is known and verified
 * (WebActivity sends the user to the account screen otherwise).
 */
public class TabUniverseActivity extends ServerPageActivity
{
	public TabUniverseActivity()
	{
		super("Store", R.drawable.universe_selected_32x32, UniverseAction.UNIVERSE_URL,
				Controller.TAB_UNIVERSE_SCREEN_VIEW_NAME);
	}

	/**
	 * The store page needs a verified account, so this always returns true.
	 */
	@Override
	protected boolean needAccountVerification()
	{
		return true;
	}

	/**
	 * The store is recorded in history as the store, not as a generic server page.
	 */
	@Override
	protected HistoryEntry createHistoryEntry()
	{
		return new StoreHistoryScreenEntry();
	}
}
