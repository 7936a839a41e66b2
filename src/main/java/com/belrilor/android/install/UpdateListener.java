package com.belrilor.android.install;

/**
 * Notified on the UI thread by the UpdateManager whenever one of its update
 * lists changes.
 */
public interface UpdateListener
{
	/**
	 * Runs on the UI thread, so implementations may update views directly.
	 */
	public void updateReceived();
}
