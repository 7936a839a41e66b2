/*
 * Shows the active title's splash image, named by title attribute 14, stretched to the display
 * size, and finishes after the number of milliseconds in the "delay" intent extra. It finishes at
 * once when there is no image or no delay, and the back key is ignored meanwhile so the splash
 * cannot be left early.
 */
package com.belrilor.android.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.belrilor.mdp.art.Title;

import java.util.Timer;
import java.util.TimerTask;

public class TitleSplashActivity extends Activity implements ExtraKeys {

	private Controller controller;
	private int layoutWidth;
	private int layoutHeight;
	
	private View parentView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		parentView = findViewById(R.id.titlesplash);
		controller = Controller.getController();
		final Timer timer = controller.getTimer();
		// Timer tasks run on the timer's thread, so finish is posted to the UI thread.
		final TimerTask timerTask = new TimerTask() {
			public void run() {
				runOnUiThread(new Runnable() {
					public void run() {
						finish();
					}
				});
			}
		};
		if (!createTitleSplash()) {
			finish();
		} else {
			int delay = getIntent().getIntExtra("delay", -1);
			// -1 is the default for an absent extra, so a missing delay closes the splash at once.
			if (delay == -1) {
				finish();
			} else {
                timer.schedule(timerTask, delay);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode) == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private boolean createTitleSplash() {
		Title title = controller.getActiveTitle();
		String docId = title.getDocumentId();
		String splashImage = title.getAttribute(14);
		Display display = getWindowManager().getDefaultDisplay();
		boolean splashShowing;
		if (splashImage == null) {
			splashShowing = false;
		}
		else {		
			// The image is requested at the size measured from the splash layout's root view.
			layoutWidth = controller.getDeviceWidthInPx(parentView);		
			layoutHeight = controller.getDeviceHeightInPx(parentView);
			byte[] image = controller.getImageByteArrayFromURL(docId,
					splashImage, 2, layoutWidth, layoutHeight);
			if (image == null || image.length == 0) {
				splashShowing = false;
			}
			else {
				splashShowing = true;
			}
			if (splashShowing) {
				ImageView splash = (ImageView) findViewById(R.id.splash);
				Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0,
						image.length);
				BitmapDrawable drawable = new BitmapDrawable(bitmap);
				splash.setImageDrawable(drawable);
				
				// The cast needs the splash image's parent to be a LinearLayout; its width and
				// height then take the display size.
				LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)splash.getLayoutParams();
				layoutParams.width = display.getWidth();
				layoutParams.height = display.getHeight();
				splash.setLayoutParams(layoutParams);
			}			
		}
		return splashShowing;
	}

}
