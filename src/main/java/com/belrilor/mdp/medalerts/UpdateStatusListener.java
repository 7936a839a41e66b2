package com.belrilor.mdp.medalerts;

/**
 * Follows a MedAlert update of the NativeMedAlertManager.
 */
public interface UpdateStatusListener {

	/**
	 * The update has started.
	 */
	public void updateStarted();

	/**
	 * The update has progressed.
	 * @param percent the part done, 0 to 100
	 */
	public void statusUpdated(int percent);

	/**
	 * The update has finished.
	 */
	public void updateCompleted();
}
