package com.belrilor.android.ui.branding.action;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import com.belrilor.android.ui.Controller;
import com.belrilor.android.ui.branding.AndroidSplashElement;
import com.belrilor.android.ui.branding.PanelActivity;
import com.belrilor.android.ui.branding.PanelConstants;
import com.belrilor.android.ui.branding.PanelController;
import com.belrilor.mdp.ui.branding.LaunchElement;
import com.belrilor.mdp.ui.branding.SplashElement;

/**
 * Opens the android applications for the android resource URI.
 * 
 */
public class AndroidApplicationAction implements AndroidElementAction,
		PanelConstants {

	private Controller controller;
	private PackageManager packageManager;
	private AndroidSplashElement splashElement;
	private LaunchElement launchElement;
	private PanelController panelController;

	public AndroidApplicationAction(PanelController panelController, AndroidSplashElement aSplash,
			LaunchElement[] launchElements) {
		controller = Controller.getController();
		this.panelController = panelController;
		this.splashElement = aSplash;
		// The package manager is taken from the activity active at construction; if none was
		// active it stays null and open only alerts.
		Activity activity = controller.getActiveActivity();
		if (activity != null) {
			packageManager = activity.getPackageManager();
		}
		if (launchElements != null) {
			int count = launchElements.length;
			for (int i = 0; i < count; i++) {
				// Only launch elements whose OS is "and" apply; if several match, the last one
				// wins. A null OS would throw here.
				if (launchElements[i].getOs().equalsIgnoreCase("and")) {
					launchElement = launchElements[i];
				}
			}
		}

	}

	/**
	 * Installed means the package named by the launch element's path has a launch intent.
	 */
	public boolean isApplicationInstalled() {

		boolean applicationInstalled = false;
		if (launchElement != null && packageManager != null) {
			Intent intent = packageManager.getLaunchIntentForPackage(launchElement
					.getPath());
			if (intent != null) {
				applicationInstalled = true;
			}
		}

		return applicationInstalled;
	}

	/**
	 * Perform an ElementAction for this MenuItem. This method is typically
	 * called when an item in a context menu is selected. Any implementation
	 * that causes a change to the application UI should be performed on the UI
	 * thread.
	 */
	public void performAction() {
		if (splashElement != null) {
			Activity activity = Controller.getController()
					.getActiveActivity();
			// The splash is shown only over a panel screen and when its display policy allows
			// it; otherwise (the home list) the app opens directly.
			if (activity instanceof PanelActivity
					&& splashElement.showSplashDisplayPolicy(true)) {
				// This action is passed along so the panel screen opens it after the splash:
				// result 26 is the one PanelActivity answers with open().
				((PanelActivity) activity).displaySplashElement(splashElement,
						26, this);
			} else {
				open();
			}
		} else {
			open();
		}
	}

	/**
	 * Get an SplashElement associated with this Object if applicable. Returns
	 * null if no SplashElement present.
	 * 
	 */
	public SplashElement getSplashElement() {
		return splashElement;
	}

	/**
	 * Get an LaunchElement associated with this Object if applicable. Returns
	 * null if no LaunchElement present.
	 * 
	 */
	public LaunchElement getLaunchElement() {

		return launchElement;
	}

	/*
	 * Opens the android application for the android resource URI
	 */
	public void open() {

		// Without a launch element or package manager there is nothing to start, so the user gets
		// an alert.
		if (launchElement == null || packageManager == null) {
			controller.alert("Resource is not available.");
			return;
		}

		Intent intent = packageManager.getLaunchIntentForPackage(launchElement
				.getPath());

		Activity activity = controller.getActiveActivity();
		// A null intent means the package is not installed or has no launchable activity.
		if (activity == null || intent == null) {
			controller.alert("Resource is not available.");
			return;

		}
		activity.startActivity(intent);
	}

	/**
	 * Obtain an Drawable to use when an icon is not available for this object.
	 */
	public Drawable getDefaultDrawable() {
		return panelController.getNoImage();
	}

}
