package com.belrilor.android.ui;

import android.app.Activity;

import java.lang.reflect.Field;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

/**
 * Robolectric's Activity shadow only marks an activity finished and answers getParent() with a value
 * tests set by hand. On a device a screen hosted by an ActivityGroup (TitleActivityGroup, the tabs of
 * BookmarkAndHistory) has the group as its parent, and its finish() asks the group to finish
 * (Activity.finishFromChild), which closes the group. Registered for every test in robolectric.properties.
 */
@Implements(Activity.class)
public class ShadowChildActivity extends ShadowActivity {
	@RealObject
	private Activity activity;

	@Implementation
	@Override
	protected void finish() {
		// Reads the framework's mParent field, the parent a real ActivityGroup sets, because the
		// shadow's own parent is only what tests set.
		Activity parent = parentOf(activity);
		if (parent != null) {
			parent.finishFromChild(activity);
		} else {
			// A top-level activity only gets Robolectric's own finished mark.
			super.finish();
		}
	}

	@Implementation
	@Override
	protected Activity getParent() {
		// A parent set by a test takes precedence over the framework field.
		Activity parent = super.getParent();
		return parent != null ? parent : parentOf(activity);
	}

	private static Activity parentOf(Activity a) {
		try {
			Field f = Activity.class.getDeclaredField("mParent");
			f.setAccessible(true);
			return (Activity) f.get(a);
		} catch (ReflectiveOperationException e) {
			// If the field cannot be read, the test fails instead of silently using the top-level
			// finish.
			throw new AssertionError(e);
		}
	}
}
