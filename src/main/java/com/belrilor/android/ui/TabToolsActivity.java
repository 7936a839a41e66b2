package com.belrilor.android.ui;

import com.belrilor.android.history.ToolsHistoryScreenEntry;
import com.belrilor.mdp.history.HistoryEntry;

/**
 * The tools tab: the web server's tools page.
 */
public class TabToolsActivity extends ServerPageActivity
{
	/**
	 * Path of the tools page on the web server, beside the store's UniverseAction.UNIVERSE_URL.
	 */
	public static final String TOOLS_URL = "/mobile/tools.aspx";

	public TabToolsActivity()
	{
		// Label, icon, page path and ad view name, in the order ServerPageActivity expects.
		super("Tools", R.drawable.tools_selected_32x32, TOOLS_URL, Controller.TOOLS_SCREEN_VIEW_NAME);
	}

	@Override
	protected boolean needAccountVerification()
	{
		// The tools page opens even without a verified account.
		return false;
	}

	@Override
	protected HistoryEntry createHistoryEntry()
	{
		return new ToolsHistoryScreenEntry();
	}
}
