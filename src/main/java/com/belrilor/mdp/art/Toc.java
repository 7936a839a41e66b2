package com.belrilor.mdp.art;

/**
 * Class representing a table of contents for a Title.
 */
public abstract class Toc extends Container {
    protected TocEntry root;

    /**
     * checkInit runs before the read because root is filled in lazily.
     */
    public TocEntry getRoot() {
	checkInit(8192);
	return root; 
    }

    public TocEntry[] getRootEntries() {
	checkInit(8192);
	return root.getChildren(); 
    }

    /**
     * Entries are unloaded from the root down, and root is cleared so the next access loads it
     * again.
     */
    protected void unload() {
	super.unload();
	if (root != null) {
	    root.unload();
	    root = null;
	}
    }

    protected abstract void getAllChildren(TocEntry parent);

    // Returns the ordinal value of the parent TocEntry with the specified name at the specified level.
    public abstract int ordinalOf(String name, int level);

    public NotificationMatcher getNotificationMatcher() {        
        return NotificationManager.getInstance().getSearchTermMatcher(getTitle(), 65536);
    }
}
