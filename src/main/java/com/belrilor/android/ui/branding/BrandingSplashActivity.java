/*
 * Shows a full-screen splash image and then finishes with a result code supplied by the caller.
 * The image is loaded from a document topic when a doc id and topic url are both given, and
 * otherwise comes as raw bytes in the intent. Two timers control the exit: one allows clicks and
 * the back key to close the screen after a minimum time, the other closes it on its own. When no
 * image is found the activity finishes at once.
 */
package com.belrilor.android.ui.branding;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import com.belrilor.android.ui.Controller;

import java.util.Timer;
import java.util.TimerTask;

/***
 * Branding Splashscreen Page
 * 
 * Allows branding of the library via a splashscreen
 */ 
public class BrandingSplashActivity extends Activity implements
		View.OnClickListener {

	/**
	 * Shared between the UI thread and the timer thread; while false, both clicks and the back key
	 * are ignored.
	 */
	private boolean isClickRegistered;

	private int resultCode;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		Controller controller = Controller.getController();
		if (controller != null) {
			controller.performOrientationLock(controller.getActiveTitle(), this);
		}

		Intent i = getIntent();

		// Defaults: clicks may close, a 1000 ms minimum and a 2000 ms auto-close.
		boolean isClickWillclose = i.getBooleanExtra("clickwillclose", true);
		int minDuration = i.getIntExtra("minduration", 1000);
		int autoDuration = i.getIntExtra("autocloseduration", 2000);
		resultCode = i.getIntExtra("resultcode", Activity.RESULT_OK);

		String docId = i.getStringExtra("docid");
		String imageTopicURL = i.getStringExtra("topicurl");
		byte[] data = null;
		if (docId != null && imageTopicURL != null) {
			data = controller.getImageByteArrayFromURL(docId, imageTopicURL,
					2);
		} else {
			// The splash of an action (PanelActivity.displaySplashElement) comes with its image.
			data = i.getByteArrayExtra("Image");
		}
		// A missing or empty image ends the splash at once, still returning the requested result
		// code.
		if (data == null || data.length == 0) {
			setResult(resultCode);
			finish();
		} else {
			Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			// Show the image
			PanelSplashBitmap bitmapView = new PanelSplashBitmap(this, bitmap);
			bitmapView.setOnClickListener(this);
			setContentView(bitmapView);

			// With a positive minimum, clicks become accepted once it elapses, whatever
			// clickwillclose says. With a zero minimum and clickwillclose false, clicks never
			// close the screen and only the auto-close timer can.
			if (minDuration > 0) {
				isClickRegistered = false;

				TimerTask tt = new TimerTask() {
					@Override
					public void run() {
						isClickRegistered = true;
						Log.v("Test", " isClickRegistered = true.....");
					}
				};
				Timer t = new Timer();

				t.schedule(tt, minDuration);

			} else if (isClickWillclose) {
				isClickRegistered = true;
			}

			// For example, with the defaults, taps are ignored for 1000 ms and the screen closes
			// by itself at 2000 ms.
			if (autoDuration > 0) {

				TimerTask tt = new TimerTask() {
					@Override
					public void run() {
						setResult(resultCode);
						finish();
						Log.v("Test", " in timer tassk on stop called");
					}
				};
				Timer t = new Timer();

				t.schedule(tt, autoDuration);
			}

		}
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	@Override
	public void onPause() {
		super.onPause();

	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is always consumed; it closes the splash only after clicks are accepted.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// back key
			if (!isClickRegistered) {
				return true;
			} else {
				setResult(resultCode);
				finish();
				return true;
			}
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void onClick(View v) {
		if (isClickRegistered) {

			setResult(resultCode);
			finish();
		}
	}

}
