/*
 * Adapts a DownloadGroup to the list-row wrapper, delegating inclusion, name, tag line and tag URL
 * to the group. It reports itself as a group, and it is expandable only when it holds more than
 * one item. hide hides the group and removes its items from both of the update manager's update
 * lists.
 */
package com.belrilor.android.install;

import com.belrilor.android.ui.Controller;
import com.belrilor.mdp.install.DownloadGroup;
import com.belrilor.mdp.install.DownloadItem;

/**
 * ListItemWrapper to hold a DownloadGroup
 *
 */
class DownloadGroupWrapper extends DownloadListItemWrapper
{

	private DownloadGroup downloadGroup;

	public DownloadGroupWrapper(DownloadGroup downloadGroup) {
		this.downloadGroup = downloadGroup;
	}

	public Object getWrappedItem() {
		return downloadGroup;
	}
	
	public boolean isExpandable() {
		// A single-item group is drawn without an expand arrow.
		return downloadGroup.getCount() > 1; 
	}
	
	public boolean isGroup() {
		return true;
	}	

	public boolean isIncluded() {
		return downloadGroup.isIncluded();
	}
	
	public void setIncluded(boolean included) {
		downloadGroup.setIncluded(included);
	}

	public String getProductName() {
		return downloadGroup.getProductName();
	}

	public String getTagLine() {
		return downloadGroup.getTagLine();
	}
	
	public boolean hasTagUrl() {
		return downloadGroup.hasTagUrl();
	}
	
	public String getTagUrl() {
		return downloadGroup.getTagUrl();
	}
	
	public boolean isPackagedDownload() {
		return downloadGroup.isPackagedDownload();
	}
	
	public void hide() {
		Controller controller = Controller.getController();
		UpdateManager updateManager = controller.getUpdateManager();
		
		downloadGroup.hide(controller);
		int count = downloadGroup.getCount();
		// The outer loop repeats until getCount reports zero. count is re-read after each pair of
		// removals, so the inner loop's bound follows the group's current size.
		while (count > 0) {
			for (int i = 0; i < count; i++) {
				// the update screen lists free updates of installed resources too
				DownloadItem item = downloadGroup.getItem(i);
				updateManager.removeFreeUpdateItem(item);
				updateManager.removeProductUpdateItem(item);
				count = downloadGroup.getCount();
			}
		}
	}


}
