package com.belrilor.android.ui;

import android.app.TabActivity;

import org.robolectric.annotation.Implements;

/**
 * Robolectric's TabActivity shadow hands out a TabHost of its own, outside the screen; on a device
 * getTabHost() is the tab host of the layout (BookmarkAndHistory's tabs). This one leaves TabActivity
 * as it is and keeps ShadowLocalActivityGroup's current child. Registered for every test in
 * robolectric.properties.
 */
@Implements(TabActivity.class)
public class ShadowLocalTabActivity extends ShadowLocalActivityGroup {
}
