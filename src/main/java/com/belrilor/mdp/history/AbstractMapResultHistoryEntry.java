/*
 * Captures a result view over an index: ordinals, interaction entries, a result index, a show-all
 * flag and a browser position, offset and hyperlink id. serialize writes the parent's fields, then
 * resultIndex, browserPosition, hyperlinkId, the offset's x and y, the flag and the ordinal list.
 * deserialize must read them back in exactly that order. The interaction entries are not stored
 * and come back as null.
 */
package com.belrilor.mdp.history;

import com.belrilor.mdp.art.Index;
import com.belrilor.mdp.art.InteractionEntry;
import com.belrilor.mdp.ui.browser.BrowserPoint;
import com.belrilor.mdp.util.TypeConversions;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public abstract class AbstractMapResultHistoryEntry
    extends AbstractIndexHistoryEntry
{
    protected int[] ordinals;
    protected InteractionEntry[] entries;
    protected int resultIndex;
    protected boolean showAll;
    protected int browserPosition;
    protected BrowserPoint browserOffset;
    protected int hyperlinkId;
    
    public AbstractMapResultHistoryEntry()
    {
    }
    public AbstractMapResultHistoryEntry(Index index,
                                         int indexEntryOrdinal,
                                         Vector ords,
                                         InteractionEntry[] entries,
                                         int resultIndex,
                                         boolean showAll,
                                         int browserPosition,
                                         BrowserPoint browserOffset,
                                         int browserLinkId)
    {
        super(index, indexEntryOrdinal);
        this.ordinals = TypeConversions.vectorToIntArray(ords);
        this.entries = entries;
        this.resultIndex = resultIndex;
        this.showAll = showAll;
        this.browserPosition = browserPosition;
        this.browserOffset = browserOffset;
        // The browserLinkId parameter is kept as hyperlinkId.
        this.hyperlinkId = browserLinkId;
    }
    public void serialize(DataOutputStream dos)
        throws IOException
    {
        super.serialize(dos);
    
        dos.writeInt(resultIndex);
        dos.writeInt(browserPosition);
        dos.writeInt(hyperlinkId);
        // The offset must be non-null, and each coordinate is cast to int.
        dos.writeInt((int)browserOffset.x);
        dos.writeInt((int)browserOffset.y);
        dos.writeBoolean(showAll);
        // Ordinals come last as a count followed by each value; for example {4, 9} writes 2, 4, 9.
        dos.writeInt(ordinals.length);
        for (int i = 0, n = ordinals.length; i < n; i++) {
            dos.writeInt(ordinals[i]);
        }
    }
    public boolean deserialize(DataInputStream dis, int version)
        throws IOException
    {
        super.deserialize(dis, version);

        resultIndex = dis.readInt();
        browserPosition = dis.readInt();
        hyperlinkId = dis.readInt();
        int x = dis.readInt();
        int y = dis.readInt();
        // The offset is always rebuilt from the two stored ints.
        browserOffset = new BrowserPoint(x, y);
        showAll = dis.readBoolean();
        int length = dis.readInt();
        ordinals = new int[length];
        for (int i = 0, n = ordinals.length; i < n; i++) {
            ordinals[i] = dis.readInt();
        }
        // The interaction entries are not in the stream, so a restored entry has none.
        entries = null;
        return true;
    }
}
