/*
 * Base for list rows that wrap either a group or a single item. Subclasses supply inclusion,
 * names, tag data and hide, while the base keeps the expansion flag and defaults to a row that is
 * neither expandable nor a group.
 */
package com.belrilor.android.install;

/**
 * 
 * ListItemWrapper to hold a DownloadItem or DownloadGroup in
 * a download list.
 *
 */
abstract class DownloadListItemWrapper
{
	
	/**
	 * The flag lives in the wrapper and is lost when rows are rebuilt; the adapter restores it
	 * from its expandedMap.
	 */
	private boolean expanded;
	
	abstract public Object getWrappedItem();
	
	abstract public boolean isIncluded();
	abstract public void setIncluded(boolean included);
	
	abstract public String getProductName();
	abstract public String getTagLine();
	abstract public boolean hasTagUrl();
	abstract public String getTagUrl();
	
	
	public boolean isExpandable() {
		return false;
	}
	
	public boolean isExpanded() {
		return expanded;
	}
	
	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}
	
	public boolean isGroup() {
		return false;
	}
	
	public boolean hasTagLine() {
		String tagLine = getTagLine();
		// A null or whitespace-only tag line counts as none, so such rows use the untagged layout.
		return (tagLine != null && tagLine.trim().length() > 0);
	}
	
	abstract public void hide();
}
