package com.belrilor.android.ui;

import android.app.TabActivity;
import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric fakes tabs: its TabActivity shadow hands out a TabHost of its own, outside the screen,
 * and its TabHost and TabSpec shadows keep the tabs in a list without starting the tab's activity.
 * On a device getTabHost() is the layout's tab host and a tab with an intent runs that activity in
 * the LocalActivityManager (BookmarkAndHistory's Bookmarks and History tabs). These shadows leave
 * TabActivity, TabHost and TabSpec as they are; the TabActivity one keeps ShadowLocalActivityGroup's
 * current child. Registered for every test in robolectric.properties.
 */
@Implements(TabActivity.class)
public class ShadowLocalTabActivity extends ShadowLocalActivityGroup {

	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}
}
