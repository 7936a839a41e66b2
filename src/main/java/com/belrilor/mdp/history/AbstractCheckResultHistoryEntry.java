/*
 * Adds a selected entry ordinal, a selected topic ordinal, a style and a Hashtable to the check
 * index entry. serialize writes the parent's fields, then the three ints. The Hashtable is never
 * written, so deserialize leaves it null.
 */
package com.belrilor.mdp.history;

import com.belrilor.mdp.art.Index;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public abstract class AbstractCheckResultHistoryEntry
    extends AbstractCheckIndexHistoryEntry
{
    protected int selectedEntryOrdinal;
    protected int selectedTopicOrdinal;
    protected int style;
    protected Hashtable union;
    
    public AbstractCheckResultHistoryEntry()
    {
    }
    public AbstractCheckResultHistoryEntry(Index index,
                                           int selectedEntryOrdinal,
                                           int selectedTopicOrdinal,
                                           Vector ordinals,
                                           int style,
                                           Hashtable union)
    {
        // The selection lives in the two fields below, so the inherited selected ordinal is fixed
        // at 0 for these entries.
        super(index, 0, ordinals);
        this.selectedEntryOrdinal = selectedEntryOrdinal;
        this.selectedTopicOrdinal = selectedTopicOrdinal;
        this.style = style;
        this.union = union;
    }
    public void serialize(DataOutputStream dos)
        throws IOException
    {
        super.serialize(dos);
        dos.writeInt(selectedEntryOrdinal);
        dos.writeInt(selectedTopicOrdinal);
        dos.writeInt(style);
    }
    public boolean deserialize(DataInputStream dis, int version)
        throws IOException
    {
        super.deserialize(dis, version);

        selectedEntryOrdinal = dis.readInt();
        selectedTopicOrdinal = dis.readInt();
        style = dis.readInt();
        // The union is not part of the stream, so a restored entry has none.
        union = null;
        return true;
    }
}
