/*
 * Adapts one DownloadItem to the list-row wrapper, delegating inclusion, name and tag data to it.
 * It also records whether its parent group is a packaged download, which the adapter uses to hide
 * the row's check box and hide button. hide hides the item and removes it from both update lists.
 */
package com.belrilor.android.install;

import com.belrilor.android.ui.Controller;
import com.belrilor.mdp.install.DownloadItem;

/**
 * ListItemWrapper to hold a DownloadItem
 *
 */
class DownloadItemWrapper extends DownloadListItemWrapper
{
	/**
	 * Set by the adapter from the parent group's isPackagedDownload when the row is built.
	 */
	private boolean isParentPackaged;
	
	public boolean isParentPackaged() {
		return isParentPackaged;
	}

	public void setParentPackaged(boolean isParentPackaged) {
		this.isParentPackaged = isParentPackaged;
	}

	private DownloadItem downloadItem;

	public DownloadItemWrapper(DownloadItem downloadItem) {
		this.downloadItem = downloadItem;
	}

	public Object getWrappedItem() {
		return downloadItem;
	}	

	public boolean isIncluded() {
		return downloadItem.isIncluded();
	}

	public void setIncluded(boolean included) {
		downloadItem.setIncluded(included);
	}

	public String getProductName() {
		return downloadItem.getProductName();
	}

	public String getTagLine() {
		return downloadItem.getTagLine();
	}
	
	public boolean hasTagUrl() {
		return downloadItem.hasTagUrl();
	}
	
	public String getTagUrl() {
		return downloadItem.getTagUrl();
	}

	public void hide() {
		Controller controller = Controller.getController();
		UpdateManager updateManager = controller.getUpdateManager();		
		downloadItem.hide(controller);
		// The item is removed from both the free-update and product-update lists, so it disappears
		// from the list it appears in.
		updateManager.removeFreeUpdateItem(downloadItem);
		updateManager.removeProductUpdateItem(downloadItem);
	}

}
