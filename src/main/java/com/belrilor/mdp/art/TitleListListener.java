package com.belrilor.mdp.art;

/**
 * Told by the TitleManager when the list of installed titles has changed. Register with
 * TitleManager.addTitleListListener.
 */
public interface TitleListListener {

	/**
	 * The list of titles has changed.
	 */
	public void titleListChanged();
}
