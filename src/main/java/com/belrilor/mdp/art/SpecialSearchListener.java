package com.belrilor.mdp.art;

/**
 * Follows a SpecialSearch while it runs.
 */
public interface SpecialSearchListener {

	/**
	 * The number of matching topics found so far has changed.
	 * @param resultCount the number of matching topics
	 */
	public void updateResults(int resultCount);

	/**
	 * The search has finished.
	 * @param resultCount the number of matching topics
	 */
	public void searchCompleted(int resultCount);
}
