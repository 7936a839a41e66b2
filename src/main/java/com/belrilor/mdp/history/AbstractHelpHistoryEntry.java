/*
 * Records a place in a help file as a file name, a browser offset, an input position and a
 * hyperlink id. These are written after the parent's fields as one UTF string and four ints, and
 * deserialize reads them back in the same order. setBrowserPoint lets the offset change after
 * construction, before the entry is saved.
 */
package com.belrilor.mdp.history;

import com.belrilor.mdp.ui.browser.BrowserPoint;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public abstract class AbstractHelpHistoryEntry
    extends HistoryEntry
{
    protected String fileName;
    protected BrowserPoint offset;
    protected int inputPosition;
    protected int hyperlinkId;
    
    public AbstractHelpHistoryEntry()
    {
    }
    public AbstractHelpHistoryEntry(String fileName,
                                    int inputPosition,
                                    BrowserPoint offset,
                                    int hyperlinkId)
    {
        this.fileName = fileName;
        this.offset = offset;
        this.inputPosition = inputPosition;
        this.hyperlinkId = hyperlinkId;
    }
    public void setBrowserPoint(BrowserPoint offset)
    {
        this.offset = offset;
    }
    public void serialize(DataOutputStream dos)
        throws IOException
    {
        super.serialize(dos);
    
        dos.writeUTF(fileName);
        // The coordinates are cast to int, so any fractional part is dropped; offset must be
        // non-null here.
        dos.writeInt((int)offset.x);
        dos.writeInt((int)offset.y);
        dos.writeInt(inputPosition);
        dos.writeInt(hyperlinkId);
    }
    public boolean deserialize(DataInputStream dis, int version)
        throws IOException
    {
        super.deserialize(dis, version);
    
        fileName = dis.readUTF();
        int x = dis.readInt();
        int y = dis.readInt();
        // The offset is always rebuilt from the two stored ints.
        offset = new BrowserPoint(x, y);
        inputPosition = dis.readInt();
        hyperlinkId = dis.readInt();
        return true;
    }
}
