/*
 * Extends the index entry with a list of ordinals, an array of interacting drug entries and an
 * entry ordinal. The ordinals and the entry ordinal are written after the parent's fields. The
 * entries array is not written and is null after deserialize. getindexEntryOrdinal returns the
 * inherited selected ordinal.
 */
package com.belrilor.mdp.history;

import com.belrilor.mdp.art.Index;
import com.belrilor.mdp.art.InteractingDrugEntry;
import com.belrilor.mdp.util.TypeConversions;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public abstract class AbstractMapDrugsHistoryEntry
    extends AbstractIndexHistoryEntry
{
    protected int[] ordinals;
    protected InteractingDrugEntry[] entries;
    protected int entryOrdinal;
    
    public AbstractMapDrugsHistoryEntry()
    {
    }
    public AbstractMapDrugsHistoryEntry(Index index,
                                        int indexEntryOrdinal,
                                        Vector ords,
                                        InteractingDrugEntry[] entries,
                                        int entryOrdinal)
    {
        super(index, indexEntryOrdinal);
        // The Vector becomes an int array so it can be written as a count followed by each int.
        this.ordinals = TypeConversions.vectorToIntArray(ords);
        this.entries = entries;
        this.entryOrdinal = entryOrdinal;
    }
    public int getindexEntryOrdinal()
    {
        return ordinal;
    }
    public void serialize(DataOutputStream dos)
        throws IOException
    {
        super.serialize(dos);
    
        dos.writeInt(ordinals.length);
        for (int i = 0, n = ordinals.length; i < n; i++) {
            dos.writeInt(ordinals[i]);
        }
        dos.writeInt(entryOrdinal);
    }
    public boolean deserialize(DataInputStream dis, int version)
        throws IOException
    {
        super.deserialize(dis, version);

        int length = dis.readInt();
        ordinals = new int[length];
        for (int i = 0, n = ordinals.length; i < n; i++) {
            ordinals[i] = dis.readInt();
        }
        entryOrdinal = dis.readInt();
        // The entries are not part of the stream, so they are cleared.
        entries = null;
        return true;
    }
}
