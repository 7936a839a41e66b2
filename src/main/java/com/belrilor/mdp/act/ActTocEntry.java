package com.belrilor.mdp.act;

import com.belrilor.mdp.art.Reference;
import com.belrilor.mdp.art.Toc;
import com.belrilor.mdp.art.TocEntry;
import com.belrilor.mdp.impl.ComparatorImpl;

import java.io.IOException;

/**
 * Represents  a hierarchical table of contents entry. A <code>Toc</code>
 * contains a hierarchical collection of <code>TocEntry<code> objects.
 * With the exception of the root <code>TocEntry</code>, every <code>TocEntry
 * </code> object represents a location within a <code>Title<code>.
 */
final class ActTocEntry extends TocEntry {

    /**
     * The comparator is stateless, so one shared instance serves every sort.
     */
    private static ActTocEntryComparator instance =
	new ActTocEntryComparator();

    private ActToc toc;
    private int nameOffset;
    private int nameSize;
    private boolean hasChildren;


    /**
     * This constructor is for the root. The name is known at construction, and a childless root is
     * also marked as having its children loaded.
     */
    ActTocEntry(ActToc toc, int ordinal, String name, boolean hasChildren) {
        super(null);
	this.toc = toc;
        this.ordinal = ordinal;
	displayName = name;
        this.hasChildren = hasChildren;
        if (hasChildren) {
            initDone(1048577);
        } else {
            initDone(1081345);
        }
    }


    ActTocEntry(ActToc toc, ActTocEntry parent, int ordinal, 
                int nameOffset, int nameSize,
                boolean hasChildren, Reference ref) {
        super(parent);
        this.toc = toc;
        this.ordinal = ordinal;
        this.nameOffset = nameOffset;
        this.nameSize = nameSize;
        this.hasChildren = hasChildren;
        reference = ref;
        // Non-root entries get their name lazily through init(1). Childless entries also mark the
        // child units as done, so no load is attempted.
        if (hasChildren) {
            initDone(1114112);
        } else {
            initDone(1146880);
        }
    }


    /**
     * Returns the table of contents to which the entry belongs.
     */
    public Toc getToc() {
	return toc;
    }


    /**
     * Indicates whether the entry has children.
     */
    public boolean hasChildren() {
        return hasChildren;
    }


    /**
     * Loads the lazily initialized properties identified by
     * <code>unit</code>.
     * @param unit bit mask of properties to load.
     */
    protected void init(int unit) {
        switch (unit) {
        case 1:
            toc.loadNames(this);
	    // The unit is marked done even if the load failed and only logged, so it is never retried.
	    initDone(1);
            break;
        case 32768:
            toc.loadChildren(this);
	    initDone(32768);
            break;
        case 131072:
            toc.loadAllChildren(this);
            initDone(131072);
            break;
        default:
	    throw new RuntimeException(getClass() +
                                       ": Unexpected lazy initialization: " +
                                       unit);
        }
    }


    protected void unload() {
        super.unload();
        toc = null;
	nameOffset = -1;
	nameSize = -1;
        // -1 values make any later use of an unloaded entry visible.
        ordinal = -1;
    }


    /**
     * Sets the children of this entry.
     */
    void setChildren(ActTocEntry[] children) {
        this.children = children;
        // Marking the children unit done stops init from reloading children that readAll or
        // readLevel already supplied.
        initDone(32768);
    }


    /**
     * This bypasses the lazy load, so it returns null for children that were never loaded.
     */
    TocEntry[] getChildrenWithoutInit() {
        return children;
    }


    /**
     * Sets the display name of the <code>TocEntry</code>.
     */
    void setDisplayName(String name) {
        displayName = name;
	initDone(1);
    }


    /**
     * Reads the display name of the TocEntry.
     */
    void readName(ActDataInputStream is) throws IOException {
	is.skipBytes(nameOffset);
        // The stored name has a terminator byte, so one extra byte is read.
        displayName = is.readWinCEString(nameSize + 1);
	initDone(1);
    }


    /**
     * Reads the display name of the TocEntry.  Assumes reading
     * begins at <code>currentOffset</code> of the stream.
     */
    int readName(ActDataInputStream is, int currentOffset) throws IOException {
	// The caller's offset must not exceed nameOffset, which is why siblings are first sorted by
	// nameOffset.
	is.skipBytes(nameOffset - currentOffset);
        displayName = is.readWinCEString(nameSize + 1);
	initDone(1);
        // The returned offset is the position just past the name and its terminator.
        return nameOffset + nameSize + 1;
    }


    /**
     * Returns a comparator that sorts entries by their order in the
     * data input stream.
     */
    public static ComparatorImpl getComparator() {
        return instance;
    }


    /*
     * Compares two sibling TocEntries based on their storage order in
     * the data.
     */
    private static final class ActTocEntryComparator
	implements ComparatorImpl {

	public int compare(Object o1, Object o2) {
	    ActTocEntry e1 = (ActTocEntry)o1;
	    ActTocEntry e2 = (ActTocEntry)o2;
	    // Subtraction is enough because offsets come from a 32-bit field read as non-negative
	    // values.
	    return e1.nameOffset - e2.nameOffset;
	}

    }

}
