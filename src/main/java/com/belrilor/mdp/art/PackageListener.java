package com.belrilor.mdp.art;

/**
 * Receives the package (title) events of the TitleManager: a title added, removed or updated.
 * Register with TitleManager.addPackageListener.
 */
public interface PackageListener {

	/**
	 * A title has been installed.
	 * @param documentId the document id of the title
	 */
	public void packageAdded(String documentId);

	/**
	 * A title has been removed.
	 * @param documentId the document id of the title
	 */
	public void packageRemoved(String documentId);

	/**
	 * A title is about to be updated.
	 * @param documentId the document id of the title
	 */
	public void packageBeingUpdated(String documentId);

	/**
	 * A title has been updated.
	 * @param documentId the document id of the title
	 */
	public void packageUpdated(String documentId);

	/**
	 * A title has been replaced by another one.
	 * @param oldDocumentId the document id of the replaced title
	 * @param newDocumentId the document id of the new title
	 */
	public void packageUpdated(String oldDocumentId, String newDocumentId);

	/**
	 * Titles that had gone missing, on a storage that was taken away, are there again.
	 */
	public void packagesAppeared();

	/**
	 * Titles have gone missing with their storage.
	 */
	public void packagesDisappeared();
}
