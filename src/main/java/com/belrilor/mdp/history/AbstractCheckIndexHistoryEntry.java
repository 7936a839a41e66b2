/*
 * Extends the index history entry with a list of checked ordinals, converted from a Vector at
 * construction. serialize appends them after the parent's fields as a count followed by that many
 * ints. deserialize reads them back in the same order.
 */
package com.belrilor.mdp.history;

import com.belrilor.mdp.art.Index;
import com.belrilor.mdp.util.TypeConversions;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public abstract class AbstractCheckIndexHistoryEntry
    extends AbstractIndexHistoryEntry
{
    /**
     * Null after the no-arg constructor until deserialize fills it, so serialize needs one of
     * those first.
     */
    protected int[] ordinals;
    
    public AbstractCheckIndexHistoryEntry()
    {
    }
    public AbstractCheckIndexHistoryEntry(Index index,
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

        // A count of zero yields an empty array, and the loop then reads nothing.
        int length = dis.readInt();
        ordinals = new int[length];
        for (int i = 0, n = ordinals.length; i < n; i++) {
            ordinals[i] = dis.readInt();
        }
        return true;
    }
}
