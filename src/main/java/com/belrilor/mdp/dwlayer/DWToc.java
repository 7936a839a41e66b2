package com.belrilor.mdp.dwlayer;

import com.belrilor.mdp.art.Reference;
import com.belrilor.mdp.art.Title;
import com.belrilor.mdp.art.TocEntry;
import com.belrilor.mdp.art.WritableToc;
import com.belrilor.mdp.util.WeightedStringComparator;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;

/**
 * Table of contents whose entries are DWTocEntry nodes under a root named by the TOC title.
 */
public class DWToc extends WritableToc
{
    public DWToc(Title title, String tocTitle)
    {
        super(title, tocTitle);
        root = new DWTocEntry(this, null);
        ((DWTocEntry)root).setDisplayName(tocTitle);
    }

    DWToc(final Title title, final DWDataInputStream dwDis, final int version) throws IOException
    {
        super(title, null);
        deserialize(dwDis, version);
    }

    public boolean hasTocPath(String[] nodes)
    {
        return ((DWTocEntry)root).isTocEntryExistsAt(nodes);
    }

    protected TocEntry addTocEntry(String[] nodes, Reference ref)
    {
        DWTocEntry tocEntry = ((DWTocEntry)root).addTocEntryAt(nodes);
        tocEntry.setReference(ref);
        return tocEntry;
    }

    protected void removeTocEntry(TocEntry tocEntry)
    {
        ( (DWTocEntry) tocEntry.getParent()).removeChild(tocEntry);
    }

    protected void getAllChildren(TocEntry te)
    {
        // Nothing for DW
    }

    /**
     * Returns the ordinal of the first entry at or after searchIndex whose display name starts
     * with searchName under WeightedStringComparator, or -1 when none follows. An empty name or an
     * out-of-range start gives 0.
     */
    public int ordinalOf(String searchName, int searchIndex)
    {
        // Special case: empty search string is always found first.
        if (searchName == null || searchName.length() == 0 ||
           // Special case: start ordinal outside the Table of Contents
           searchIndex < 0 || searchIndex >= count)
        {
            return 0;
        }

        int index = -1;
        try
        {
            // Search text and display names are encoded with the same data-source encoding, so the
            // byte comparison is consistent.
            byte searchBytes[] = searchName.getBytes(title.getDataSource().getDefaultEncoding());
            TocEntry[] children = root.getChildren();
            index = ordinalOf(searchBytes, searchIndex, children, false);
        }
        catch (UnsupportedEncodingException use)
        {
            // Encoding must be supported
        }
        // Stays -1 when the encoding is rejected.
        return index;
    }

    public int ordinalOf(final String searchName)
    {
        return ordinalOf(searchName, 0);
    }

    /**
     * Recursive search method.
     * @param searchBytes byte array of pattern to find
     * @param searchIndex location to ignore below that
     * @param children children to search at current level
     * @param reExamining flag that we are examining plain search (ignoring index)
     * @return the ordinal of the first matching entry at or after searchIndex;
     *     -1 if not found in this subtree
     */
    private int ordinalOf(final byte searchBytes[], final int searchIndex, final TocEntry[] children,
                          boolean reExamining) throws UnsupportedEncodingException
    {
        // Until the entry with ordinal searchIndex is reached, entries are
        // skipped; the subtree that may contain it is searched recursively.
        // reExamining tells us that we are already searching sequentially
        // for the search string without regard to searchIndex.

        boolean searching = reExamining;
        int numTocs = children.length;
        for (int t = 0; t < numTocs; t++)
        {
            final TocEntry tocEntry = children[t];
            int ordinal = tocEntry.getOrdinal();

            if (! searching)
            {
                if (ordinal == searchIndex)
                {
                    // Begin search for the string at this entry
                    searching = true;
                }
                else if (tocEntry.hasChildren() && (t + 1 == numTocs || children[t + 1].getOrdinal() > searchIndex))
                {
                    // Search this subtree for the topic that follows searchIndex.
                    int ix = ordinalOf(searchBytes, searchIndex, tocEntry.getChildren(), false);
                    if (ix != -1)
                    {
                        return ix;
                    }
                    // Else: continue and search outside the subtree, if any.
                    searching = true;
                    continue;
                }
            }

            if (searching)
            {
                // Compare search pattern to the display name
                byte tocBytes[] = tocEntry.getDisplayName().getBytes(title.getDataSource().getDefaultEncoding());
                // Only searchBytes.length bytes are compared, making this a prefix match.
                int n = WeightedStringComparator.compare(searchBytes, tocBytes, searchBytes.length);
                if (n == 0)
                {
                    return ordinal;
                }

                // Search the subtree rooted at this entry as well.
                if (tocEntry.hasChildren())
                {
                    // reExamining is true, so the subtree is scanned in full and the passed
                    // ordinal has no effect.
                    int ix = ordinalOf(searchBytes, tocEntry.getOrdinal(), tocEntry.getChildren(), true);
                    if (ix != -1)
                    {
                        return ix;
                    }
                    // Else continue search in parent's remaining children.
                }
            }
        }
        return -1;
    }

    protected void init(final int unit)
    {
        initDone(unit);
    }

    protected void serialize(DWDataOutputStream dwDos) throws IOException
    {
        dwDos.writeISOString(displayName);
        // Writes the count before the pairs so deserialize knows how many key/value strings
        // follow.
        final int size = attributes.size();
        dwDos.writeInt(size);
        final Enumeration e = attributes.keys();
        while (e.hasMoreElements())
        {
            final String key = (String)e.nextElement();
            final String value = (String)attributes.get(key);
            dwDos.writeISOString(key);
            dwDos.writeISOString(value);
        }
    }

    protected void deserialize(DWDataInputStream dwDis, int version) throws IOException
    {
        displayName = dwDis.readISOString();
        final int size = dwDis.readInt();
        for (int i = 0; i < size; i++)
        {
            final String key = dwDis.readISOString();
            final String value = dwDis.readISOString();
            attributes.put(key, value);
        }
        // Marks units 1 and 4 done.
        initDone(5);
    }
}
