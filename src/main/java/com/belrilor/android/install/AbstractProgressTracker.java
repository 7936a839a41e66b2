package com.belrilor.android.install;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import com.belrilor.android.ui.R;
import com.belrilor.mdp.util.ProgressTracker;

/**
 * ProgressTracker that shows a dialog with a progress bar and a cancel button.
 * Subclasses supply the layout through {@link #getViewId()}; it must contain a
 * progress bar with id R.id.progress and a cancel button with id R.id.cancel.
 */
abstract class AbstractProgressTracker extends Dialog implements ProgressTracker {
	/** Message to update the progress bar */
	private static final int MSG_PROGRESS = 1;

	/** Message to set the min and max of the progress bar */
	private static final int MSG_MINMAX = 2;

	/**
	 * Null until onCreate() runs; update(int) reads its max, so callers must wait for initialized
	 * first.
	 */
	protected ProgressBar progressBar;

	/**
	 * Lower bound from the last update(min, max, val); the bar itself always runs from 0, so
	 * values are shifted by this.
	 */
	private int min;

	/**
	 * Created on the thread that builds the dialog, so the progress bar is only touched on that
	 * thread while update() may be called from a worker.
	 */
	protected Handler handler = new Handler() {
		public void handleMessage(Message m) {
			switch (m.what) {
			case MSG_MINMAX:
				progressBar.setMax(m.arg2);
			// MSG_MINMAX falls through on purpose, so one message sets the max and then the
			// progress.
			case MSG_PROGRESS:
				progressBar.setProgress(m.arg1);
			}
		}
	};

	/**
	 * Set at the end of onCreate(); update() polls it, so the bar and cancel button exist before
	 * any message is sent.
	 */
	private boolean initialized;

	public AbstractProgressTracker(Activity context) {
		super(context);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getViewId());

		progressBar = (ProgressBar) findViewById(R.id.progress);

		Button cancel = (Button) findViewById(R.id.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AbstractProgressTracker.this.cancel();
			}
		});

		initialized = true;
	}

	@Override
	public void update(int min, int max, int val) {
		/* Wait for onCreate() to finish */
		while (!initialized) {
			// Polls every 250 ms; an interrupt ends the wait early and the update goes ahead
			// anyway.
			if (!shortDelayNoInterrupt())
				break; // interrupted
		}

		// Stored so that later update(int) calls can shift their values by the same offset.
		this.min = min;

		// Clamps val into [min, max] before shifting. With min=10, max=50 and val=60, the bar gets
		// max 40 and progress 40.
		if (val < min)
			val = min;
		if (val > max)
			val = max;
		Message msg = handler.obtainMessage();
		msg.what = MSG_MINMAX;
		msg.arg1 = val - min;
		msg.arg2 = max - min;
		msg.sendToTarget();
	}

	@Override
	public void update(int val) {
		/* Wait for onCreate() to finish */
		while (!initialized) {
			if (!shortDelayNoInterrupt())
				break; // interrupted
		}

		// Rebuilds the absolute max from the bar's 0-based max. With min=10 and bar max 40, this
		// gives 50.
		int max = progressBar.getMax() + min;
		if (val < min)
			val = min;
		if (val > max)
			val = max;
		Message msg = handler.obtainMessage();
		msg.what = MSG_PROGRESS;
		msg.arg1 = val - min;
		msg.sendToTarget();
	}

	/**
	 * Display a warning dialog, if this one is showing. This dialog is not
	 * closed.
	 */
	@Override
	public void warning(final String message) {
		// Posted to the handler so the alert is built on the UI thread even when called from a
		// worker.
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Skips the warning once the tracker has been dismissed or cancelled.
				if (isShowing())
					new AlertDialog.Builder(getContext()).setMessage(message).setIcon(
							android.R.drawable.ic_dialog_info).setNeutralButton("OK", null).create()
							.show();
			}
		});
	}

	/**
	 * Display an error dialog, if this one is showing. This dialog is closed
	 * first; the OK button on the error dialog calls {@link #onError()}.
	 */
	@Override
	public void error(final String message) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (isShowing()) {
					// Dismissed before the alert is shown, so the alert is not covered and the
					// progress dialog cannot be used again.
					dismiss();
					new AlertDialog.Builder(getContext()).setMessage(message).setIcon(
							android.R.drawable.ic_dialog_alert).setNeutralButton("OK",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									onError();
								}
							}).create().show();
				}
			}
		});
	}

	/** Called after the user clicks OK on an error message. */
	protected abstract void onError();

	/** Gets the id of the layout used as this dialog's content view */
	protected abstract int getViewId();

	/**
	 * Delay for a short period, while handling interruptions gracefully.
	 * 
	 * @return True if the delay completed normally, false if interrupted.
	 */
	private boolean shortDelayNoInterrupt() {
		// Stays false when the sleep throws InterruptedException, so callers stop waiting.
		boolean success = false;
		try {
			Thread.sleep(250);
			// Thread.interrupted() also clears the interrupt flag on the thread.
			success = !Thread.interrupted();
		} catch (InterruptedException e) {
		}
		return success;
	}
}
