/*
 * Shows an indeterminate progress dialog while a registration item runs, and the item drives start
 * and done once the constructor registers this tracker with it. On done the tracker dismisses the
 * dialog and tells the download manager that registration has finished. Cancelling stops the item
 * and finishes the activity.
 */
package com.belrilor.android.install;

import android.app.Activity;
import android.os.Bundle;

import com.belrilor.android.ui.R;
import com.belrilor.mdp.install.RegistrationItem;

/**
 * Controls the progress of a {@link RegistrationItem}
 */
class RegistrationProgressTracker extends AbstractProgressTracker
{
	private Activity activity;
	private DownloadManager downloadManager;
	private RegistrationItem registrationItem;

	public RegistrationProgressTracker(Activity activity, DownloadManager downloadManager,
		RegistrationItem registrationItem)
	{
		super(activity);
		this.activity = activity;
		this.downloadManager = downloadManager;
		this.registrationItem = registrationItem;
		registrationItem.setProgressTracker(this);
	}

	@Override
	protected int getViewId()
	{
		return R.layout.progress;
	}

	@Override
	protected void onError()
	{
		activity.finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Registration reports no measurable progress, so the bar only shows activity, not a
		// percentage.
		progressBar.setIndeterminate(true);
	}

	@Override
	public void cancel()
	{
		super.cancel();
		registrationItem.cancel();
		activity.finish();
	}

	@Override
	public void start(String message)
	{
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				setTitle(message);
				show();
			}
		});
	}

	@Override
	public void done()
	{
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// If the dialog has already gone, for example after a cancel, the download
					// manager is not notified.
					if (isShowing())
					{
						dismiss();
						downloadManager.onRegistrationCompleted();
					}
				}
				catch (Exception e)
				{
					System.out.println("RegistrationProgressTracker: " + e);
				}
			}
		});
	}
}
