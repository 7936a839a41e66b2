package com.belrilor.android.install;

/**
 * Notified by the DownloadProgressTracker when the download of an item has
 * completed or was canceled by the user.
 */
public interface DownloadListener
{
	/**
	 * Called once the item's download has finished.
	 */
	public void downloadCompleted();

	/**
	 * Called instead of downloadCompleted when the user stops it.
	 */
	public void downloadCanceled();
}
