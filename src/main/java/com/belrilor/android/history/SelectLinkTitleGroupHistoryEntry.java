/*
 * History step that repeats a title-group selection by handing the stored groups back to the link
 * manager. Its state is held only in memory: serialize writes nothing and deserialize returns
 * false.
 */
package com.belrilor.android.history;

import com.belrilor.android.ui.LinkManager;
import com.belrilor.mdp.art.TitleGroup;
import com.belrilor.mdp.history.HistoryEntry;
import com.belrilor.mdp.ui.AbstractController;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class SelectLinkTitleGroupHistoryEntry extends HistoryEntry
{
    private LinkManager linkManager;
    private TitleGroup[] titleGroups;
    
    public SelectLinkTitleGroupHistoryEntry(LinkManager linkManager, TitleGroup[] titleGroups)
    {
        this.linkManager = linkManager;
        this.titleGroups = titleGroups;
    }

    /* (non-Javadoc)
     * @see com.belrilor.mdp.history.HistoryEntry#view(com.belrilor.mdp.ui.AbstractController)
     */
    @Override
    public boolean view(AbstractController controller)
    {
        // The controller argument is not used; the stored manager and the same array passed to the
        // constructor drive the replay.
        this.linkManager.selectTitleGroup(this.titleGroups);
        return true;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.belrilor.mdp.history.HistoryEntry#deserialize(java.io.DataInputStream, int)
     */
    @Override
    public boolean deserialize(DataInputStream in, int version) throws IOException
    {
        // No bytes are read, matching the empty serialize.
        return false;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.belrilor.mdp.history.HistoryEntry#serialize(java.io.DataOutputStream)
     */
    @Override
    public void serialize(DataOutputStream out) throws IOException
    {
    }
}
