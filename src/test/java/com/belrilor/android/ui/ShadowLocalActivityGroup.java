package com.belrilor.android.ui;

import android.app.Activity;
import android.app.ActivityGroup;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Robolectric's ActivityGroup shadow answers getCurrentActivity() with a value tests set by hand;
 * on a device it is the child the LocalActivityManager shows (TitleActivityGroup's screens, the tabs
 * of BookmarkAndHistory). It extends the Activity shadow registered here, as Robolectric wants.
 * Registered for every test in robolectric.properties.
 */
@Implements(ActivityGroup.class)
public class ShadowLocalActivityGroup extends ShadowChildActivity {
	@RealObject
	private ActivityGroup group;

	@Implementation
	protected Activity getCurrentActivity() {
		// This is the child the group's LocalActivityManager last switched to, so it changes as
		// the group switches screens.
		return group.getLocalActivityManager().getCurrentActivity();
	}
}
