/*
 * Node of a table-of-contents tree whose children array is replaced on every add or remove. Path
 * lookups go down one level per name, matching children by exact display-name equality. Losing its
 * last child makes an entry ask its DWToc to detach it from its parent, which can cascade upward.
 */
package com.belrilor.mdp.dwlayer;

import com.belrilor.mdp.art.Reference;
import com.belrilor.mdp.art.Toc;
import com.belrilor.mdp.art.TocEntry;

import java.util.Vector;

public class DWTocEntry extends TocEntry
{
    private DWToc toc;

    public DWTocEntry(DWToc toc, TocEntry parent)
    {
        super(parent);
        this.toc = toc;
    }

    protected void setDisplayName(final String dispName)
    {
        displayName = dispName;
        initDone(1);
    }

    public Toc getToc()
    {
        return toc;
    }

    protected void init(final int unit)
    {
        // No op
    }

    public void addChild(TocEntry tocEntry)
    {
        // Appends by copying into an array one longer, keeping the earlier children in order.
        TocEntry[] temp = new TocEntry[children.length + 1];
        System.arraycopy(children, 0, temp, 0, children.length);
        temp[children.length] = tocEntry;
        children = temp;
    }

    public void removeChild(TocEntry tocEntry)
    {
        // Drops every child identical to tocEntry, compared by reference, and keeps the others in
        // order.
        final Vector vecChildren = new Vector();
        for (int i = 0, n = children.length; i < n; i++)
        {
            final TocEntry entry = children[i];
            if (entry != tocEntry)
            {
                vecChildren.addElement(entry);
            }
        }

        this.children = new TocEntry[vecChildren.size()];
        vecChildren.copyInto(this.children);

        if (children.length == 0)
        {
            // if there are no other children
            // then get rid of myself
            toc.removeTocEntry(this);
        }
    }

    public void removeReference(String url)
    {
        // Clears the reference only when its topic URL equals url; a childless entry is removed
        // from its parent either way.
        if ((reference != null) && ((reference.getTopicUrl()).equals(url)))
        {
            reference = null;
        }

        if ((children == null) || (children.length == 0))
        {
            toc.removeTocEntry(this);
        }
    }

    private DWTocEntry getChildWithName(String[] nodes, int depth)
    {
        if (this.children != null)
        {
            for (int i = 0; i < this.children.length; i++)
            {
                // The first child whose display name equals the segment wins, so later duplicates
                // are never reached.
                if (this.children[i].getDisplayName().equals(nodes[depth]))
                {
                   return (DWTocEntry)this.children[i];
                }
            }
            return null;
        }
        return null;
    }



    public boolean isTocEntryExistsAt(String[] nodes)
    {
        DWTocEntry entry = null;
        DWTocEntry parent = this;

        for (int i = 0; i < nodes.length; i++)
        {
            entry = parent.getChildWithName(nodes, i);

            if (entry == null)
                break;
            parent = entry;
        }
        // True only if every segment matched; an empty path leaves entry null and returns false.
        return (entry != null);
    }

    public DWTocEntry addTocEntryAt(String[] nodes)
    {
        DWTocEntry entry = null;
        DWTocEntry parent = this;

        // For {"A","B"} with A present, A is reused and a new B is created under it and returned;
        // an empty path returns null.
        for (int i = 0; i < nodes.length; i++)
        {
            entry = parent.getChildWithName(nodes, i);

            if (entry == null)
            {
                // Get the Instance and initialize
                entry = new DWTocEntry(toc, parent);
                entry.setDisplayName(nodes[i]);
            }
            parent = entry;
        }
        return entry;
    }

    void setReference(Reference reference)
    {
        this.reference = reference;
        initDone(65536);
    }
}
