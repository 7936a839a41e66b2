package com.belrilor.android.ui;

import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric can't answer the SDK-sandbox question that ActivityThread asks before it launches a
 * LocalActivityManager child (ActivityGroup, TabActivity): no activity of this app is a sandbox activity.
 * Registered for every test in robolectric.properties.
 */
@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
public class ShadowSdkSandboxActivityAuthority {

	@Implementation
	protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
		// This always returns false, so every LocalActivityManager child starts as an ordinary
		// activity.
		return false;
	}
}
