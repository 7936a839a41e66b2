package com.belrilor.mdp.art;

import java.util.Vector;

public abstract class TocEntry extends Data {
    protected TocEntry[] children;
    protected int ordinal;
    protected Reference reference;
    protected TocEntry parent;

    protected TocEntry(TocEntry parent) {
	this.parent = parent;
    }

    /**
     * Returns the parent of this node. Null is returned for the root
     * node.
     */
    public TocEntry getParent() {
	return parent;
    }

    /**
     * Returns the path of the TocEntry Starting from the root.
     */
    public TocEntry[] getPath() {
        return getPath(1);
    }
    
    /**
     * Recurses up to the root, growing the length by one per level, and then fills the array from
     * the end. For example, at depth 2 the root is placed at 0, the parent at 1 and this entry at
     * 2.
     */
    private TocEntry[] getPath(int pathLength) {
        TocEntry[] path;
        
        if (isRoot()) {
            path = new TocEntry[pathLength];
            path[0] = this;
        }
        else {
            path = getParent().getPath(pathLength + 1);
            path[path.length - pathLength] = this;
        }
        
        return path;
    }
    
    /**
     * Returns the ordinal of this TocEntry.
     */
    public int getOrdinal() {
	checkInit(1048576);
	return ordinal;
    }
    
    /**
     * Returns the reference to open associated with the node or null if there 
     * is no reference.
     */
    public Reference getReference() {
	// Before the reference is handed out, it is stamped with this entry's notifications.
	checkInit(65536);
        if (reference != null)
            reference.setNotifications(getNotifications());
        
	return reference;
    }

    /**
     * Returns true if the entry has a reference. A referenceless node will return
     * null from getReference().
     */
    public boolean hasReference() {
	checkInit(65536);
        return reference != null;
    }

    /**
     * Returns true if this node is the root of the TOC.
     */
    public boolean isRoot() {
	return parent == null;
    }

    public boolean hasChildren() {
	checkInit(32768);
	return children != null && children.length > 0;
    }

    public TocEntry[] getChildren() {
	checkInit(32768);
	return children;
    }

    /** Internal method for the Toc class. */
    public TocEntry[] getAllChildren() {
	checkInit(131072);
	return children;
    }

    /** Returns the child specified by the index. */
    public TocEntry getChild(int index) {
	checkInit(32768);
        
	// An index out of range returns null rather than throwing, but children must not be null.
	return (index >= 0 && index < children.length) ? children[index] : null;
    }

    public int getChildIndex(TocEntry tocEntry) {
	checkInit(32768);
        
        int index = -1;
        
        // Compares by identity, not equals; returns -1 when the entry is not a child.
        for (int i = children.length - 1; i >= 0; i--) {
            if (children[i] == tocEntry) {
                index = i;
                break;
            }
        }
        
        return index;
    }

    /**
     * The parent link is cleared first, and then the whole subtree is unloaded.
     */
    protected void unload() {
	super.unload();
	
	parent = null;
	reference = null;

	if (children != null) {
	    for (int i = 0, count = children.length; i < count; i++) 
		children[i].unload();

	    children = null;
	}
    }

    /**
     * Returns true if there are active notifications for this TocEntry.
     */
    public boolean hasNotifications() {
        NotificationMatcher notificationMatcher = getToc().getNotificationMatcher();
        Reference ref = getReference();

        if (ref != null) {
            Topic topic = ref.getTopic();

            if (topic != null) {
                return notificationMatcher.hasNotifications(topic.getDisplayName());
            }
        }

        return false;
    }

    /** 
     * Gets the notifications associated with this TOC entry.
     */
    public Notification[] getNotifications() {
        Notification[] notification = null;
        // Reads the reference field without checking it, so it assumes the entry has a reference
        // to a topic. A null vector from the matcher gives a null result, not an empty array.
        Vector tempVector = getToc().getNotificationMatcher().getNotifications(reference.getTopic().getDisplayName());

        if (tempVector != null) {
            notification = new Notification[tempVector.size()];
            tempVector.copyInto(notification);
        }
        
        return notification;
    }
    
    public abstract Toc getToc();
}
