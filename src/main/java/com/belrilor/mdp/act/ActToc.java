package com.belrilor.mdp.act;

import com.belrilor.mdp.art.DataSource;
import com.belrilor.mdp.art.Reference;
import com.belrilor.mdp.art.Title;
import com.belrilor.mdp.art.Toc;
import com.belrilor.mdp.art.TocEntry;
import com.belrilor.mdp.impl.ArraysImpl;
import com.belrilor.mdp.util.WeightedStringComparator;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Stack;
import java.util.Vector;

/**
 * Grouped collection of table of contents entries along with data input
 * data necessary to lazy load the entries when they are accessed.
 */
final class ActToc extends Toc {

    /**
     * Byte length of the file header that precedes entry 0.
     */
    static final int TOCENTRY_OFFSET = 0x68;
    static final int QUICKCHAR_SIZE = 36;
    /**
     * Topic ordinal that marks an entry with no reference.
     */
    static final int NO_ORDINAL = 0xFFFF;
    
    private int version;
    private int flags;
    private String docName;
    private int freeEntryCount;
    private String suffix;
    private ActTitle title;


    ActToc(ActTitle title, ActDataInputStream is) throws IOException {
        this.title = title;
        loadToc(is);
    }


    /**
     * Returns the title that this toc belongs to.
     */
    public Title getTitle() {
        return title;
    }


    /**
     * Returns the ordinal of the first entry whose display name matches
     * the search string <code>s</code>.
     * @param s search string
     * @return ordinal of the matching entry, or -1 if none matches.
     */
    public int ordinalOf(String s) {
        return ordinalOf(s, 0);
    }


    /**
     * Returns the ordinal of the first entry at or after
     * <code>startOrdinal</code> whose display name matches the search
     * string <code>s</code>.
     * @param s search string
     * @param startOrdinal ordinal of the entry to start searching at
     * @return ordinal of the matching entry, or -1 if none matches.
     */
    public int ordinalOf(String s, int startOrdinal) {
        int ordinal = 0;
        // Invalid input returns 0, not -1. A failed search returns -1.
        if (s == null || s.length() == 0 || startOrdinal < 0 ||
	    startOrdinal >= count) {
            return ordinal;
        }

	ordinal = -1;
	try {
	    // The search string is encoded with the data source's default encoding, so the byte
	    // comparison matches stored names.
	    byte[] search = s.getBytes(title.getDataSource()
				       .getDefaultEncoding());
	    TocEntry[] children = root.getChildren();
            ordinal = ordinalOf(search, startOrdinal, children, false);
	} catch (UnsupportedEncodingException e) {
	    // ignore
	}

    	return ordinal;
    }


    /*
     * Loads all descendants of the entry.  Overridden because ActToc can
     * be parsed very efficiently by reading TocEntry initialization data
     * sequentially.
     */
    protected void getAllChildren(TocEntry tocEntry) {
        // If all children have already been loaded then there is no need
        // to force them all to be intialized.
        if (tocEntry.hasChildren()) {
            // Children that are already loaded are walked recursively. Only a subtree that was
            // never loaded is read in one sequential pass.
            ActTocEntry entry = (ActTocEntry)tocEntry;
            TocEntry[] children = entry.getChildrenWithoutInit();
            if (children == null) {
                loadAllChildren((ActTocEntry)tocEntry);
            } else {
                for (int i = 0; i < children.length; i++) {
                    getAllChildren(children[i]);
                }
            }
        }
    }


    /*
     * Toc never needs to be intialized after it is constructed.
     */
    protected void init(int unit) {
        throw new RuntimeException(getClass() +
                                   ": Unexpected lazy initialization: " +
                                   unit);
    }


    protected void unload() {
        super.unload();
	title = null;
        suffix = null;
        docName = null;
        version = -1;
        freeEntryCount = -1;
        flags = 0;
    }


    /* Loads the display name of a single entry. */
    void loadName(ActTocEntry entry) {
        ActDataInputStream is = null;        
        try {
            is = title.openDataInputStream(
                title.getDocumentId(), title.getBaseFileName() + ActUtils.TOC_SUFFIX);
            entry.readName(is);
        } catch (Exception e) {
	    System.out.println("ActToc.loadName: " + e);
        } finally {
	    DataSource.close(is);
	}
    }


    /* Loads the display names of all sibling entries. */
    void loadNames(ActTocEntry entry) {
	ActDataInputStream is = null;
        try {
            is = title.openDataInputStream(
                title.getDocumentId(), title.getBaseFileName() + ActUtils.TOC_SUFFIX);
            TocEntry parent = entry.getParent();
            if (parent != null) {
                // Sort so that names can be read sequentially.
                ActTocEntry[] children = (ActTocEntry[])parent.getChildren();
                // Sorting siblings by name offset lets one forward-only stream read every name.
                // The sort reorders the parent's children array in place.
                ArraysImpl.sort(children, ActTocEntry.getComparator());
                int i = 0;
                int offset = 0;
                for (int n = children.length; i < n; i++) {
                    // Each read returns the offset just past that name, so the next skip is
                    // relative to it.
                    offset = children[i].readName(is, offset);
                }
            } else {
                // For root TocEntry
                entry.readName(is);
            }
        } catch (Exception e) {
	    System.out.println("ActToc.loadNames: " + e);
        } finally {
	    DataSource.close(is);
	}
    }

    
    /* Reads table of contents header. */
    void loadToc(ActDataInputStream is) throws IOException {
        String id = is.readWinCEString(4);
        // A file without the "K2TC" tag is rejected before any field is trusted.
        if (!"K2TC".equals(id)) {
            throw new IOException("Unexpected ACT TOC type: " + id);
        }
        docName = is.readWinCEString(32);
        version = is.readUnsignedShort();
        freeEntryCount = is.readUnsignedShort();
        // Skip unused header fields.
        is.skipBytes(28);
        displayName = is.readWinCEString(32);
        flags = is.readUnsignedShort();
        count = is.readUnsignedShort();
        // The root uses ordinal -1, so its first child is entry 0.
        root = new ActTocEntry(this, -1, displayName, count > 0);
	initDone(8201);
    }


    /* Loads children of an ACTTocEntry. */
    void loadChildren(ActTocEntry parent) {
        if (parent.hasChildren()) {
            ActDataInputStream is = null;
            try {
                is = title.openDataInputStream(
                    title.getDocumentId(),
		    title.getBaseFileName() + ActUtils.TOC_SUFFIX);
                readLevel(is, parent);
            } catch (Exception e) {
	        System.out.println("ActToc.loadChildren: " + e);
            } finally {
	        DataSource.close(is);
            }
	}
    }


    /* Loads all children of an ACTTocEntry. */
    void loadAllChildren(ActTocEntry parent) {
        if (parent.hasChildren()) {
            ActDataInputStream is = null;
            try {
                is = title.openDataInputStream(
                    title.getDocumentId(),
		    title.getBaseFileName() + ActUtils.TOC_SUFFIX);
                readAll(is, parent);
            } catch (Exception e) {
	        System.out.println("ActToc.loadChildren: " + e);
            } finally {
	        DataSource.close(is);
            }
	}
    }


    private void readLevel(ActDataInputStream is, ActTocEntry parent)
        throws IOException {
        // Skip header.
        is.skipBytes(TOCENTRY_OFFSET);
        int offset = 0;
        Vector siblings = new Vector();
        // The first child is always stored right after its parent. After that, each entry points
        // to the next sibling's ordinal.
        int siblingOrd = parent.getOrdinal() + 1;
        boolean readingLevel = true;

        while (readingLevel) {
            // Entries are fixed-size records. For example, with the anchor flag set, entry 3
            // starts 60 bytes past the header.
            int siblingOffset = siblingOrd * getEntrySize();
            // The stream only moves forward, so sibling ordinals must increase. A smaller ordinal
            // gives a negative skip.
            is.skipBytes(siblingOffset - offset);
            int nameOffset = is.readInt();
            int nameSize = is.readShort();
            // Skip 2 byte unknown field.
            is.readShort();
            // Optional anchor.
            String anchor = null;
            if ((flags & 8) == 8) {
                anchor = is.readWinCEString(4);
            }
            // Topic ordinal.
            int topicOrdinal = is.readInt();
            // Used value to indicate further levels.
            boolean hasChildren = is.readShort() == 1;
	    Reference ref = null;
            if (topicOrdinal != NO_ORDINAL) {
            	ref = title.createReference(topicOrdinal, anchor);
	    }
            ActTocEntry tocEntry =
                new ActTocEntry(this, parent, siblingOrd, nameOffset,
                                nameSize, hasChildren, ref);
            siblings.addElement(tocEntry);
            // Index of next sibling.
            siblingOrd = is.readShort();
            // A next-sibling value of 0 or below ends the level.
            readingLevel = siblingOrd > 0;
            offset = siblingOffset + getEntrySize();
        }
        parent.setChildren(convert(siblings));
    }


    private void readAll(ActDataInputStream is, ActTocEntry parent)
        throws IOException {
        // Skip header.
        is.skipBytes(TOCENTRY_OFFSET);
        Vector siblings = new Vector();
        Stack tocStack = new Stack();
        int ord = parent.getOrdinal() + 1;
        // Entries are read in storage order, which is depth-first: a parent is followed by its
        // first child.
        is.skipBytes(getEntrySize() * ord);

        while (siblings != null) {
            int nameOffset = is.readInt();
            int nameSize = is.readShort();
            // Skip 2 byte unknown field.
            is.readShort();
            // Optional anchor.
            String anchor = null;
            if ((flags & 8) == 8) {
                anchor = is.readWinCEString(4);
            }
            // Topic ordinal.
            int topicOrdinal = is.readInt();
            // Used value to indicate further levels.
            boolean hasChildren = is.readShort() == 1;
            // Index of next sibling.
            int siblingOrd = is.readShort();
            Reference ref = null;
            if (topicOrdinal != NO_ORDINAL) {
            	ref = title.createReference(topicOrdinal, anchor);
	    }
            ActTocEntry tocEntry =
                new ActTocEntry(this, parent, ord, nameOffset,
                                nameSize, hasChildren, ref);
            siblings.addElement(tocEntry);
            
            if (hasChildren) {
                // When the last sibling has children, its level is closed now and null is pushed.
                // Unwinding then skips past that level.
                if (siblingOrd == 0) {
                    parent.setChildren(convert(siblings));
                    siblings = null;
                }
                parent = tocEntry;
                tocStack.push(siblings);
                siblings = new Vector();
            } else if (siblingOrd == 0) {
                parent.setChildren(convert(siblings));
                siblings = null;
                // Null markers are popped until an unfinished sibling list appears. The loop ends
                // once the stack is empty and siblings stays null.
                while (siblings == null && tocStack.size() > 0) {
                    siblings = (Vector)tocStack.pop();
                    parent = (ActTocEntry)parent.getParent();
                }
            }
            ord++;
        }
    }


    private int getEntrySize() {
        // The record grows by 4 bytes when entries carry the 4-byte anchor.
        return (flags & 8) == 8 ? 20 : 16;
    }
    

    private ActTocEntry[] convert(Vector siblings) {
        ActTocEntry[] children = new ActTocEntry[siblings.size()];
        siblings.copyInto(children);
        return children;
    }


    private int ordinalOf(byte[] search, int startOrdinal,
                          TocEntry[] children, boolean onPath)
        throws UnsupportedEncodingException {
        int n = children.length;

        for (int i = 0; i < n; i++) {
            TocEntry child = children[i];
            int ordinal = child.getOrdinal();

            // Before the start entry is reached, subtrees that cannot contain it are skipped.
            // Subtrees that can contain it are searched from the start entry.
            if (!onPath) {
                if (ordinal == startOrdinal) {
                    onPath = true;
                } else if (child.hasChildren() &&
                           (i + 1 == n ||
                            children[i + 1].getOrdinal() > startOrdinal)) {
                    // The start entry lies within this child's subtree.
                    ordinal = ordinalOf(search, startOrdinal,
                                        child.getChildren(), false);
                    if (ordinal != -1) {
                        return ordinal;
                    }
                    // Siblings after the subtree that held the start entry are all searched from
                    // the beginning.
                    onPath = true;
                    continue;
                }
            }

            if (onPath) {
                byte[] name =
                    child.getDisplayName().getBytes(title.getDataSource()
                                                    .getDefaultEncoding());
                int ret =
                    WeightedStringComparator.compare(search, name, search.length);
		if (ret == 0) {
                    return ordinal;
		}
		if (child.hasChildren()) {
                    int match = ordinalOf(search, child.getOrdinal(),
                                          child.getChildren(), true);
                    if (match != -1) {
                        return match;
                    }
		}
	    }
        }

    	return -1;
    }

}
