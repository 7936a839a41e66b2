/*
 * Process start-up raises the VM minimum heap, then installs the data source and controller
 * runtimes.
 */
package com.belrilor.android.ui;

import android.app.Application;
import android.util.Log;

import com.belrilor.android.io.AndroidDataSource;

import dalvik.system.VMRuntime;

public class ArtApplication extends Application {
	Controller controller;

	@Override
	public void onCreate() {
		VMRuntime.getRuntime().setMinimumHeapSize(8*1024 * 1024);
		// Installation failures are logged as warnings, not rethrown.
		try {
			AndroidDataSource.installRuntime(this);
			Controller.installRuntime(this);
		} catch (Exception ex) {
			Log.w("ArtApplication", "ArtApplication.onCreate(): ", ex);
		}
	}
}
