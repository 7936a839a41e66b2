/*
 * Sends the user toward home. It first trims the shared backstack down to the most recent branding
 * panel that is not marked to be skipped on home. Then it either goes back to that panel, shows
 * the active title's exit screen, or releases the title and starts the home activity.
 * showExitScreen is tried before going back or going home, and when it shows a screen neither of
 * them happens. The steps must run in this order, because each one reads the stack left by the
 * step before.
 */
package com.belrilor.android.ui.branding.action;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import com.belrilor.android.ui.Controller;
import com.belrilor.android.ui.ExtraKeys;
import com.belrilor.android.ui.HomeActivity;
import com.belrilor.android.ui.R;
import com.belrilor.android.ui.branding.AndroidElementFactory;
import com.belrilor.android.ui.branding.PanelController;
import com.belrilor.android.ui.branding.history.BrandingHistoryEntry;
import com.belrilor.mdp.art.Reference;
import com.belrilor.mdp.art.Title;
import com.belrilor.mdp.art.TitleManager;
import com.belrilor.mdp.history.BackstackManager;
import com.belrilor.mdp.ui.branding.ElementFactory;
import com.belrilor.mdp.ui.branding.PanelElement;

public class HomeAction implements AndroidElementAction, ExtraKeys {
	private PanelController panelController;
	private Controller controller;

	public HomeAction(final AndroidElementFactory androidElementFactory) {
		this.panelController = PanelController.getPanelController();
		controller = panelController.getController();
	}

	public void performAction() {
		open();
	}

	public void open() {
		final BackstackManager backStackManager = controller
				.getBackstackManager();
		// Remove all non branding history entries
		while (backStackManager.getMostRecentEntry() != null
				&& !(backStackManager.getMostRecentEntry() instanceof BrandingHistoryEntry)) {
			// This stops at the first branding entry or when the stack is empty. Entries below a
			// branding entry are left in place, whatever their type.
			backStackManager.removeMostRecentEntry();
		}

		// Each pass rebuilds the panel for the top branding entry to read its skipOnHome flag.
		// Skipped panels are removed and the next entry is checked, so a run of skipped panels is
		// removed in full.
		while (backStackManager.getMostRecentEntry() instanceof BrandingHistoryEntry) {
			final BrandingHistoryEntry brandingEntry = (BrandingHistoryEntry) backStackManager
					.getMostRecentEntry();
			final String panelDocumentId = brandingEntry
					.getDocumentId();
			final String panelUrl = brandingEntry.getPanelTopicUrl();
			// A new factory is created on every pass, backed by the singleton panel controller.
			final ElementFactory elementFactory = new AndroidElementFactory(PanelController.getPanelController());
			final PanelElement panel = TitleManager.getInstance()
					.getPanelElement(panelDocumentId, panelUrl, elementFactory);
			// use the most recent first panel topic that is not considered
			// 'skipOnHome'
			if (panel.isSkipOnHome()) {
				backStackManager.removeEntry(brandingEntry);
			} else {
				break;
			}
		}

		// check if the backstack can find a place
		if (backStackManager.canGoBack()) {
			// The && stops early, so showExitScreen runs only when the top entry is a branding
			// entry. Otherwise no step is taken in this branch.
			if (backStackManager.getMostRecentEntry() instanceof BrandingHistoryEntry
					&& !showExitScreen()) {
				backStackManager.goBack();
			}
		} else {
			// With nothing to go back to, the active title is released first. When a leave message
			// is set, goHome is passed to the alert as a callback instead of being called
			// directly.
			if (!showExitScreen()) {
				controller.releaseActiveTitle(false);
				if (controller.getBrandingLeaveMessage() != null) {
					final Runnable runnable = new Runnable() {
						public void run() {
							goHome();

						}
					};
					controller.alert(controller.getBrandingLeaveMessage(),
							runnable);
				} else {
					goHome();
				}
			}
		}
	}

	/**
	 * Show the exit screen, if one is available.
	 * 
	 * @return true if an exit screen was shown
	 */
	private boolean showExitScreen() {
		final Title activeTitle = controller.getActiveTitle();
		if (activeTitle != null) {
			// exit screen topic URL attribute
			final String exitScreenTopicUrl = activeTitle
					.getAttribute(33);
			// A null or blank URL counts as no exit screen; for example, "  " trims to length 0
			// and the method returns false.
			if (exitScreenTopicUrl != null && exitScreenTopicUrl.trim().length() > 0) {
				// hide the menu and header on exit screen
				final Bundle extras = new Bundle();
				// These flags travel with the reference so the exit screen opens without the menu
				// and header.
				extras.putBoolean("hidemenuandheader", true);
				extras.putBoolean("exitscreen", true);
				final Reference ref = activeTitle.createReference(
						exitScreenTopicUrl, null);
				controller.showReference(ref, extras);

				// if we have an exit screen
				return true;
			}
		}

		// no exit screen
		return false;
	}

	private void goHome() {
		final Activity activeActivity = controller.getActiveActivity();
		if (activeActivity != null) {
			// The active activity is captured first, then the work is posted to its UI thread.
			activeActivity.runOnUiThread(new Runnable() {
				public void run() {
					// Color schemes are removed before the home screen starts.
					panelController.removeAllColorScheme();
					final Intent homeIntent = new Intent(activeActivity,
							HomeActivity.class);
					homeIntent.putExtra("requesthome", true);
					// CLEAR_TOP brings an existing home activity forward and closes the activities
					// above it in the task.
					homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					activeActivity.startActivity(homeIntent);
				}
			});
		}
	}

	/**
	 * Obtain an Drawable to use when an icon is not available for this object.
	 */
	public Drawable getDefaultDrawable() {
		final Resources resources = controller.getArtApplicationContext()
				.getResources();
		return resources.getDrawable(R.drawable.home);
	}
}
