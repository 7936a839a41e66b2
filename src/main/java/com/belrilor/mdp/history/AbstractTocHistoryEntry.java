/*
 * Records a table of contents location as the path from the root to one entry. For each step it
 * keeps the display name and the position among the parent's children, along with the title's
 * document id. The constructor may switch to a child of the given entry and sets pathIncludesChild
 * when it does. getToc resolves the title through the TitleManager singleton on each call, and
 * isValid depends on that. serialize writes the document id, the flag and then the path as name
 * and position pairs.
 */
package com.belrilor.mdp.history;

import com.belrilor.mdp.art.Title;
import com.belrilor.mdp.art.TitleManager;
import com.belrilor.mdp.art.Toc;
import com.belrilor.mdp.art.TocEntry;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public abstract class AbstractTocHistoryEntry
    extends HistoryEntry
{
    protected boolean pathIncludesChild;
    protected String[] namePath;
    protected int[] positionPath;
    protected String documentId;
    
	public AbstractTocHistoryEntry()
	{
	}
    /**
     * Example: for an entry with three children, position 1 records the path to the second child
     * and sets the flag; position 5 or -1 keeps the entry itself and leaves the flag false.
     */
    public AbstractTocHistoryEntry(TocEntry tocEntry, int position)
    {
        // If the passed in entry has children and a valid position is passed,
        // record the path of the child at that position instead.
        if (tocEntry.hasChildren() && position >= 0) {
            TocEntry[] children = tocEntry.getChildren();
            if (position < children.length) {
                tocEntry = children[position];
                pathIncludesChild = true;
            }
        }
        TocEntry[] path = tocEntry.getPath();
        // Null for the first step, so the root gets position -1; each later step is looked up
        // among the previous step's children.
        TocEntry[] children = null;
        namePath = new String[path.length];
        positionPath = new int[path.length];
        for (int i = 0; i < path.length; i++) {
            TocEntry entry = path[i];
            namePath[i] = entry.getDisplayName();
            positionPath[i] = getChildOrdinal(children, entry);
            children = entry.getChildren();
        }
        
        Toc toc = tocEntry.getToc();
        Title title = toc.getTitle();
        documentId = title.getDocumentId();
        setDisplayName(toc.getDisplayName());
    }
    public Title getTitle()
    {
        TitleManager titleManager  = TitleManager.getInstance();
        return titleManager.getTitle(documentId);
    }
    public String getDocumentId()
    {
        return documentId;
    }
    public Toc getToc()
    {
        Toc toc = null;
        Title title = getTitle();
        if (title != null) {
            toc = title.getToc();
        }
        return toc;
    }
    /**
     * Compares by identity, not equals, and returns -1 when children is null or does not hold the
     * entry.
     */
    private int getChildOrdinal(TocEntry[] children, TocEntry child)
    {
        if (children != null) {
            for(int c = children.length - 1; c >= 0; c--) {
                if (children[c] == child) {
                    return c;
                }
            }
        }
        return -1;
    }
    public void serialize(DataOutputStream dos)
        throws IOException
    {
        super.serialize(dos);
        dos.writeUTF(documentId);
        dos.writeBoolean(pathIncludesChild);
        // Both arrays share this length, so a single count covers all the pairs.
        int n = namePath.length;
        dos.writeInt(n);
        for (int i = 0; i < n; i++) {
            dos.writeUTF(namePath[i]);
            dos.writeInt(positionPath[i]);
        }
    }
    public boolean deserialize(DataInputStream dis, int version)
        throws IOException
    {
        super.deserialize(dis, version);
        
        // Restore the document id...
        documentId = dis.readUTF();
        pathIncludesChild = dis.readBoolean();
        int n = dis.readInt();
        namePath = new String[n];
        positionPath = new int[n];
        for (int i = 0; i < n; i++) {
            namePath[i] = dis.readUTF();
            positionPath[i] = dis.readInt();
        }
        return true;
    }
    public boolean isValid()
    {
        // Needs both the inherited flag and a toc that still resolves.
        return isValidEntry && getToc() != null;
    }
}
