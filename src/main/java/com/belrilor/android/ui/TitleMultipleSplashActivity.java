/*
 * Plays a sequence of splash images parsed from the topic named by the "multiplesplashtopicurl"
 * intent extra, then finishes. count indexes the current element and advances both when an image
 * is shown and when an element is skipped. scheduleSplash runs on the Controller's timer and
 * returns to the UI thread to show the next element, or to finish once count reaches the sequence
 * size. Each element sets how long clicks are ignored, whether a click closes it and when it
 * closes by itself; the back key is swallowed throughout.
 */
package com.belrilor.android.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.belrilor.android.ui.branding.AndroidElementFactory;
import com.belrilor.android.ui.branding.AndroidSplashElement;
import com.belrilor.android.ui.branding.PanelController;
import com.belrilor.android.ui.branding.PanelSplashBitmap;
import com.belrilor.mdp.art.Title;
import com.belrilor.mdp.art.Topic;
import com.belrilor.mdp.ui.branding.ElementFactory;
import com.belrilor.mdp.ui.branding.ElementParser;
import com.belrilor.mdp.ui.branding.SplashElement;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class TitleMultipleSplashActivity extends Activity implements ExtraKeys,
		View.OnClickListener {
	/**
	 * Index of the next element; once an image is on screen it already points past that element.
	 */
	private int count = 0;
	private Vector splashElements;
	private Timer timer;
	private TimerTask timerTask;
	private Title title;
	private Controller controller;
	private boolean isClickWillclose;
	private boolean isClickRegistered;
	private int minDuration;
	private int delay;
	private boolean isLaunchFromHome;
	private boolean isClicked = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		controller = Controller.getController();
		timer = controller.getTimer();
		title = controller.getActiveTitle();
		splashElements = getTitleSplashElements();
		this.isLaunchFromHome = getIntent().getBooleanExtra("launchfromhome",
				false);
		if (splashElements != null) {
			displaySplashScreen();
		} else {
			finish();
		}

	}

	private void displaySplashScreen() {
		isClickRegistered = false;
		isClicked = false;
		AndroidSplashElement splashElement = (AndroidSplashElement) splashElements
				.elementAt(count);
		this.isClickWillclose = splashElement.isClickWillClose();
		this.minDuration = splashElement.getMinDuration();
		this.delay = splashElement.getAutoCloseDuration();
		// A positive minimum duration enables clicks later on a separate timer; with none, clicks
		// count at once only if the element closes on click.
		if (minDuration > 0) {
			isClickRegistered = false;
			TimerTask timerTask = new TimerTask() {
				@Override
				public void run() {
					isClickRegistered = true;
				}
			};
			Timer timer = new Timer();
			timer.schedule(timerTask, minDuration);
		} else {
			if (isClickWillclose) {
				isClickRegistered = true;
			}
		}

		// Elements whose frequency is "launch" show only when started from home; any element
		// refused here is skipped with an immediate reschedule.
		if (splashElement.showSplashDisplayPolicy(true)
				&& (!splashElement.getFrequency().equals("launch") || this.isLaunchFromHome)) {
			if (!createTitleSplash(splashElement)) {
				// An element without a usable image ends the whole sequence.
				finish();
			} else {
				if (!isClicked) {
					// An auto-close duration of -1 leaves the splash up until a qualifying click.
					if (this.delay != -1) {
						scheduleSplash(delay);
					}
				}
			}
		} else {
			count++;
			scheduleSplash(0);
		}
	}

	private void scheduleSplash(int delay) {
		timerTask = new TimerTask() {
			@Override
			public void run() {
				TitleMultipleSplashActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Example: with three elements, count is 3 after the third is shown, so
						// the next tick finishes the activity.
						if (count == splashElements.size()) {
							finish();
						} else {
							displaySplashScreen();
						}
					}
				});
			}
		};
		timer.schedule(timerTask, delay);
	}

	private Vector getTitleSplashElements() {
		Vector splashElements = null;
		String splashSeqTopicUrl = getIntent().getStringExtra(
				"multiplesplashtopicurl");
		// Returns null, which makes onCreate finish, when there is no active title, topic url,
		// topic or first section, or when parsing throws.
		if (title != null && splashSeqTopicUrl != null) {
			Topic splashSeqTopic = title.getTopic(splashSeqTopicUrl);
			if (splashSeqTopic != null) {
				byte[] topicBytes = splashSeqTopic.getSection(0);
				if (topicBytes != null) {
					ElementFactory factory = new AndroidElementFactory(
							PanelController.getPanelController());
					ElementParser elementParser = new ElementParser(
							title.getDocumentId(), splashSeqTopicUrl, factory);
					try {
						splashElements = elementParser
								.parseSplashSequenceElement(topicBytes);
					} catch (Exception e) {
						System.out
								.println("TitleMultipleSplashActivity.getTitleSplashElements: "
										+ e);
					}
				}
			}
		}
		return splashElements;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode) == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private boolean createTitleSplash(SplashElement splashElement) {
		
		String docId = title.getDocumentId();
		String splashImage = splashElement.getImageTopicUrl();
		boolean splashShowing;

		if (splashImage == null) {
			splashShowing = false;
		} else {
			byte[] image = controller.getImageByteArrayFromURL(docId,
					splashImage, 2);
			if (image == null || image.length == 0) {
				splashShowing = false;
			} else {
				splashShowing = true;
			}
			if (splashShowing) {
				Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0,
						image.length);
				PanelSplashBitmap splashBitmap = new PanelSplashBitmap(this,
						bitmap);
				splashBitmap.setOnClickListener(this);
				setContentView(splashBitmap);
				count++;
			}
		}
		return splashShowing;
	}

	public void onClick(View v) {
		// Cancelling the pending auto-close first keeps a click and the timer from both advancing
		// the sequence.
		if (isClickWillclose && isClickRegistered) {
			isClicked = true;
			if(timerTask != null)
				timerTask.cancel();
			scheduleSplash(0);
		}
	}

}
