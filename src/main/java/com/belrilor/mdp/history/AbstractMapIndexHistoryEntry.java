/*
 * Adds a list of ordinals, converted from a Vector at construction, to the index entry. serialize
 * writes them after the parent's fields as a count followed by each int, and deserialize reads the
 * same layout back.
 */
package com.belrilor.mdp.history;

import com.belrilor.mdp.art.Index;
import com.belrilor.mdp.util.TypeConversions;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public abstract class AbstractMapIndexHistoryEntry
    extends AbstractIndexHistoryEntry
{
    protected int[] ordinals;
    
    public AbstractMapIndexHistoryEntry()
    {
    }
    public AbstractMapIndexHistoryEntry(Index index,
                                        int selectedOrdinal,
                                        Vector ordinals)
    {
        super(index, selectedOrdinal);
        this.ordinals = TypeConversions.vectorToIntArray(ordinals);
    }
    public void serialize(DataOutputStream dos)
        throws IOException
    {
        super.serialize(dos);

        dos.writeInt(ordinals.length);
        for (int i = 0, n = ordinals.length; i < n; i++) {
            dos.writeInt(ordinals[i]);
        }
    }
    public boolean deserialize(DataInputStream dis, int version)
        throws IOException
    {
        super.deserialize(dis, version);

        // The count is read first and sizes the array, so a count of zero gives an empty array.
        int length = dis.readInt();
        ordinals = new int[length];
        for (int i = 0; i < length; i++) {
            ordinals[i] = dis.readInt();
        }
        return true;
    }
}
