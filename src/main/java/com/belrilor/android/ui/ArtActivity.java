/*
 * Base for the title screens. onCreate takes the shared Controller and its active title, onPause
 * has the controller save state, and onDestroy detaches the wallpaper drawable. Every key press
 * stops audio first. Back then runs the home action, shows the title's exit screen, pops the
 * backstack, or closes the activity. Search releases the title and opens smart search, possibly
 * after a branding leave alert. Subclasses supply apply and createHistoryEntry.
 */
package com.belrilor.android.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;

import com.belrilor.android.ui.branding.AndroidElementFactory;
import com.belrilor.android.ui.branding.PanelController;
import com.belrilor.android.ui.branding.action.HomeAction;
import com.belrilor.android.ui.branding.history.BrandingHistoryEntry;
import com.belrilor.mdp.art.Reference;
import com.belrilor.mdp.art.Title;
import com.belrilor.mdp.art.Topic;
import com.belrilor.mdp.history.BackstackManager;
import com.belrilor.mdp.history.HistoryEntry;

public abstract class ArtActivity extends Activity implements HistoryProducer, MenuIds, ExtraKeys {
	private static final String LOG_TAG = "ArtActivity";
	private static final boolean DBG = false;
	protected Controller controller;
	protected Title title;
	private ProgressDialog progressDialog;
	protected BitmapDrawable mBackgroundBitmap;
	/**
	 * Set by close; while true, Back is no longer intercepted and goes to Activity's default
	 * handling.
	 */
	boolean isClosing = false;

	public Controller getController() {
		return controller;
	}

	public Title getArtTitle() {
		return title;
	}

	/**
	 * onUpdateTitle runs only when the reference changes, so passing the current title again does
	 * nothing.
	 */
	public void setArtTitle(Title title) {
		if (this.title != title) {
			this.title = title;
			onUpdateTitle();
		}
	}

	/**
	 * Any exception is printed and swallowed, and a null bitmap from the controller leaves the
	 * background unchanged.
	 */
	protected void setWallpaper() {
		Window wnd = getWindow();
		try {
			Bitmap bmp = controller.getWallPaper();
			if (bmp != null) {
				BitmapDrawable newBitmapDraw = new BitmapDrawable(bmp);
				if (newBitmapDraw != null) {
					newBitmapDraw.setGravity(Gravity.CENTER);
					wnd.setBackgroundDrawable(null);

					mBackgroundBitmap = null;
					mBackgroundBitmap = newBitmapDraw;
					wnd.setBackgroundDrawable(mBackgroundBitmap);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	protected void onCreate(final Bundle bundle) {
		super.onCreate(bundle);
		this.controller = Controller.getController();
		this.title = controller.getActiveTitle();
	}

	@Override
	protected void onResume() {
		super.onResume();
		this.getWindow().getDecorView().requestFocus(View.FOCUS_DOWN);
	}

	@Override
	protected void onPause() {
		super.onPause();
		controller.saveState();
	}

	@Override
	protected void onDestroy() {

		// Clearing the window background and the drawable's callback detaches the bitmap drawable
		// from the window's view before the activity goes away.
		if (null != mBackgroundBitmap) {
			Window wnd = getWindow();
			wnd.setBackgroundDrawable(null);
			mBackgroundBitmap.setCallback(null);
			mBackgroundBitmap = null;

			mBackgroundBitmap = null;
		}

		super.onDestroy();
	}

	/**
	 * When the Back key is pressed, we will manage the stack operations
	 * ourselves. Otherwise, we'll just use the default processing.
	 */
	public boolean onKeyDown(final int keyCode, KeyEvent event) {
		final boolean handled;

		controller.stopAudio();

		if (KeyEvent.KEYCODE_BACK == keyCode && !isClosing) {
			final BackstackManager mgr = controller.getBackstackManager();
			// A repeat count of exactly 1 means Back is being held; that runs the home action
			// instead of stepping back.
			if (event.getRepeatCount() == 1) {
				HomeAction hmAction = new HomeAction(new AndroidElementFactory(
						PanelController.getPanelController()));
				hmAction.performAction();
				handled = true;
			} else {
				// The entry is read before goBack so it still describes the screen being left; a
				// branding entry gives way to the exit screen when one can be shown.
				HistoryEntry historyEntry = mgr.getMostRecentEntry();
				if (historyEntry instanceof BrandingHistoryEntry
						&& showExitScreen()) {
					return true;
				}

				// goBack returning false means there was nothing to go back to. The exit screen is
				// tried first. Otherwise color schemes are cleared, the title is released and the
				// activity is finished, after the branding leave message is acknowledged if there
				// is one.
				if (!mgr.goBack()) {

					if (!showExitScreen()) {

						PanelController.getPanelController()
								.removeAllColorScheme();
						controller.releaseActiveTitle(false);
						if (controller.getBrandingLeaveMessage() != null) {
							Runnable runnable = new Runnable() {
								public void run() {
									// The alert callback switches to the UI thread before
									// finishing the activity and releasing the title a second time
									// with true.
									runOnUiThread(new Runnable() {
										public void run() {

											ArtActivity.this.close(true);
											controller.releaseActiveTitle(true);
										}
									});
								}
							};
							controller.alert(
									controller.getBrandingLeaveMessage(),
									runnable);
						} else
							close(true);
					}

				} else if (historyEntry instanceof BrandingHistoryEntry) {
					// After a successful goBack out of a branding entry, this activity is finished
					// as well.
					close(true);
				}
				handled = true;
			}
		} else if (KeyEvent.KEYCODE_SEARCH == keyCode) {
			handled = performSearch();
		} else
			handled = super.onKeyDown(keyCode, event);

		return handled;
	}

	/**
	 * Non-topic activities may always show the exit screen. A TopicActivity may show it only when
	 * the topic's reference URL exists and differs from title attribute 33, the URL that
	 * showExitScreen opens, so Back on the exit screen does not reopen it. A missing topic or
	 * reference gives false.
	 */
	private boolean canShowExitScreen() {
		boolean canShowExitScreen = false;

		if (this instanceof TopicActivity) {
			TopicActivity localTopicActivity = (TopicActivity) this;

			Topic localTopic = localTopicActivity.getTopic();
			String localExitScreenUrl = null;

			if (localTopic != null) {
				Reference localPublicationReference;
				localPublicationReference = localTopic.getReference();
				if (localPublicationReference != null) {
					localExitScreenUrl = localPublicationReference
							.getTopicUrl();
				} else {
					localExitScreenUrl = null;
				}
			}

			if ((localExitScreenUrl == null)
					|| (localExitScreenUrl
							.equals(title
									.getAttribute(33)))) {

			} else {
				canShowExitScreen = true;
			}
		} else {
			canShowExitScreen = true;
		}
		return canShowExitScreen;
	}

	/**
	 * Returns true only after navigating. That needs an active title, canShowExitScreen, and a
	 * non-blank attribute 33. The URL is turned into a Reference and shown with bundle flags that
	 * hide the menu and header and mark it as the exit screen.
	 */
	private boolean showExitScreen() {

		Title localTitle;

		localTitle = this.controller.getActiveTitle();
		if (localTitle != null) {
			if (canShowExitScreen()) {

				String localExitScreenUrl;

				localExitScreenUrl = localTitle
						.getAttribute(33);

				if ((localExitScreenUrl != null)
						&& (localExitScreenUrl.trim().length() > 0)) {

					// exit screen topic URL is not blank:
					// show the exit screen without menu and header
					Bundle bundle;
					bundle = new Bundle();
					bundle.putBoolean(
							"hidemenuandheader", true);
					bundle.putBoolean("exitscreen", true);
					Reference localReference = localTitle.createReference(
							localExitScreenUrl, null);
					controller.showReference(localReference, bundle);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * The backstack entry is recorded only when showSearch reports success and an entry exists.
	 * The title and the cached child titles are cleared either way.
	 */
	protected void goToSmartSearch(final HistoryEntry backstackEntry) {
		if (controller.showSearch() && backstackEntry != null) {
			controller.addBackstackEntry(backstackEntry);
		}
		this.title = null;
		releaseCacheInstances();
	}

	/*
	 * This method is used to release user menu instances and set those
	 * instances value to null.
	 */
	public void releaseCacheInstances() {
		// Acts only when the controller's active activity is a TitleActivityGroup. Each embedded
		// child is looked up by its id string and, if present, has its title reference dropped
		// and, where it has one, its title adapter emptied.
		Activity localActivity = controller.getActiveActivity();
		if (localActivity instanceof TitleActivityGroup) {
			TitleActivityGroup localTitleActivityGroup = (TitleActivityGroup) localActivity;

			TocActivity localTocActivity = (TocActivity) localTitleActivityGroup
					.getLocalActivityManager().getActivity("toc");

			if (localTocActivity != null) {
				localTocActivity.setCurrentToc(null);
				localTocActivity.title = null;
				localTocActivity.titleAdapter.setTitle(null);
			}

			IndexActivity localIndexActivity = (IndexActivity) localTitleActivityGroup
					.getLocalActivityManager().getActivity("index");
			if (localIndexActivity != null) {
				localIndexActivity.title = null;
				localIndexActivity.titleAdapter.setTitle(null);
			}

			CheckIndexActivity localCheckIndexActivity = (CheckIndexActivity) localTitleActivityGroup
					.getLocalActivityManager().getActivity("checkindex");

			if (localCheckIndexActivity != null) {
				localCheckIndexActivity.title = null;
				localCheckIndexActivity.titleAdapter.setTitle(null);
			}

			MapIndexActivity localMapIndexActivity = (MapIndexActivity) localTitleActivityGroup
					.getLocalActivityManager().getActivity("mapindex");

			if (localMapIndexActivity != null) {
				localMapIndexActivity.title = null;
				localMapIndexActivity.titleAdapter.setTitle(null);
			}

			CheckResultActivity localCheckResultActivity = (CheckResultActivity) localTitleActivityGroup
					.getLocalActivityManager().getActivity("checkresult");

			if (localCheckResultActivity != null) {
				localCheckResultActivity.title = null;
				localTitleActivityGroup.setTitle((Title) null);
			}

			MapDrugActivity localMapDrugActivity = (MapDrugActivity) localTitleActivityGroup
					.getLocalActivityManager().getActivity("mapdrug");

			if (localMapDrugActivity != null) {
				localMapDrugActivity.title = null;
			}

			MapResultActivity localMapResultActivity = (MapResultActivity) localTitleActivityGroup
					.getLocalActivityManager().getActivity("mapresult");

			if (localMapResultActivity != null) {
				localMapResultActivity.title = null;
			}

			localTitleActivityGroup.setTitle((Title) null);
		}
	}

	/**
	 * Return <code>true</code> if the search event was handled
	 */
	protected boolean performSearch() {
		// The history entry is built before releaseActiveTitle, so it captures the screen as it
		// was. The release runs with false now, and with true only once the leave message is
		// confirmed.
		final HistoryEntry backstackEntry = createHistoryEntry();
		controller.releaseActiveTitle(false);

		String leaveMessage = controller.getBrandingLeaveMessage();
		if (leaveMessage != null) {
			Runnable runnable = new Runnable() {
				public void run() {
					goToSmartSearch(backstackEntry);
					controller.releaseActiveTitle(true);
				}
			};
			controller.alert(controller.getBrandingLeaveMessage(), runnable);

		} else {

			goToSmartSearch(backstackEntry);
		}
		return true;
	}

	protected abstract void apply(Bundle bundle);

	public abstract HistoryEntry createHistoryEntry();

	protected void onUpdateTitle() {
	}

	/**
	 * One dialog is created lazily, indeterminate and not cancelable, and is shown again on later
	 * calls.
	 */
	public void startProgress() {
		if (this.progressDialog == null) {
			this.progressDialog = ProgressDialog.show(this, getTitle(),
					"Working...", true, false);
		} else {
			this.progressDialog.show();
		}
	}

	public void stopProgress() {
		if (this.progressDialog != null) {
			this.progressDialog.dismiss();
		}
	}

	/* Debug helpers */
	private void dbgLog(final String caller) {
		Log.d(LOG_TAG, caller);

	}

	/**
	 * isClosing is set even when finishActivity is false, which stops onKeyDown from intercepting
	 * Back afterwards.
	 */
	public void close(final boolean finishActivity) {
		isClosing = true;
		if (finishActivity)
			finish();
	}// close

}
