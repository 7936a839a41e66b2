/*
 * History step that redisplays a channel link-match choice: view builds a fresh
 * ChannelLinkMatchDialog from the link manager, name, group and matches captured at construction,
 * and shows it. None of that state is serialized, so a replay needs the in-memory instance.
 */
package com.belrilor.android.history;

import com.belrilor.android.ui.ChannelLinkMatchDialog;
import com.belrilor.android.ui.LinkManager;
import com.belrilor.mdp.art.LinkMatch;
import com.belrilor.mdp.art.LinkMatchGroup;
import com.belrilor.mdp.history.HistoryEntry;
import com.belrilor.mdp.ui.AbstractController;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class SelectChannelLinkMatchHistoryEntry extends HistoryEntry
{
    private LinkManager linkManager;
    private String displayName;
    private LinkMatchGroup groupMatch;
    private LinkMatch[] matches;
    
    /**
     * Stores the given references as they are; the matches array is shared with the caller, not
     * copied.
     */
    public SelectChannelLinkMatchHistoryEntry(LinkManager linkManager, String name, LinkMatchGroup groupMatch, LinkMatch[] matches)
    {
        this.linkManager = linkManager;
        this.displayName = name;
        this.groupMatch = groupMatch;
        this.matches = matches;
    }

    /* (non-Javadoc)
     * @see com.belrilor.mdp.history.HistoryEntry#view(com.belrilor.mdp.ui.AbstractController)
     */
    @Override
    public boolean view(AbstractController controller)
    {
        ChannelLinkMatchDialog dialog = new ChannelLinkMatchDialog(this.linkManager, this.displayName, this.groupMatch, this.matches);
        dialog.show();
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
        // Reads nothing and returns false, since serialize writes nothing and the captured objects
        // cannot be rebuilt from the stream.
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
