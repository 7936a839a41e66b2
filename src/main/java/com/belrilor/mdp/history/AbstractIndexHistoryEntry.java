/*
 * Points a history entry at one index of a title by storing keys instead of the Index itself: the
 * title's document id, the index's display name, its position in the title and a selected ordinal.
 * getIndex resolves these again on each call through the TitleManager singleton, and isValid
 * depends on that lookup succeeding. The four keys are serialized after the parent's fields in a
 * fixed order that deserialize mirrors.
 */
package com.belrilor.mdp.history;

import com.belrilor.mdp.art.Index;
import com.belrilor.mdp.art.Title;
import com.belrilor.mdp.art.TitleManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public abstract class AbstractIndexHistoryEntry
    extends HistoryEntry
{
    protected String documentId;
    protected String indexName;
    protected int indexPosition;
    protected int ordinal;
    
    public AbstractIndexHistoryEntry()
    {
    }
    public AbstractIndexHistoryEntry(Index index, int selectedOrdinal)
    {
        // Only the keys needed to find the index again are kept, not the Index object.
        Title title = index.getTitle();
        documentId = title.getDocumentId();
        indexName = index.getDisplayName();
        indexPosition = title.getIndexPosition(index);
        ordinal = selectedOrdinal;
        setDisplayName(index.getDisplayName());
    }
    public AbstractIndexHistoryEntry(String documentId,
                                     String indexName,
                                     int indexPosition,
                                     int selectedPosition)
    {
        this.documentId = documentId;
        this.indexName = indexName;
        this.indexPosition = indexPosition;
        this.ordinal = selectedPosition;
        setDisplayName(indexName);
    }
    /**
     * Looked up by document id on every call, and the result may be null; getIndex checks for
     * that.
     */
    public Title getTitle()
    {
        TitleManager titleManager  = TitleManager.getInstance();
        return titleManager.getTitle(documentId);
    }
    public String getDocumentId()
    {
        return documentId;
    }
    public Index getIndex()
    {
        Title title = getTitle();
        Index index = null;
        if (title != null) {
            index = title.getIndex(indexName);
            // Falls back to the stored position when no index matches the saved name.
            if (index == null) {
                index = title.getIndex(indexPosition);
            }
        }
        return index;
    }
    public void serialize(DataOutputStream dos)
        throws IOException
    {
        super.serialize(dos);
        dos.writeUTF(documentId);
        dos.writeUTF(indexName);
        dos.writeInt(indexPosition);
        dos.writeInt(ordinal);
    }
    public boolean deserialize(DataInputStream dis, int version)
        throws IOException
    {
        super.deserialize(dis, version);

        documentId = dis.readUTF();
        indexName = dis.readUTF();
        indexPosition = dis.readInt();
        ordinal = dis.readInt();
        return true;
    }
    public boolean isValid()
    {
        // Needs both the inherited flag and an index that still resolves.
        return isValidEntry && getIndex() != null;
    }
}
