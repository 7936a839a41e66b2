/*
 * History step that reopens the dialog for choosing among the link matches of a title group: view
 * builds a new LinkMatchDialog from the values captured at construction and shows it. Nothing is
 * written to the history stream, so a replay needs the in-memory instance.
 */
package com.belrilor.android.history;

import com.belrilor.android.ui.LinkManager;
import com.belrilor.android.ui.LinkMatchDialog;
import com.belrilor.mdp.art.LinkMatch;
import com.belrilor.mdp.art.TitleGroup;
import com.belrilor.mdp.history.HistoryEntry;
import com.belrilor.mdp.ui.AbstractController;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class SelectLinkMatchHistoryEntry extends HistoryEntry
{
    private LinkManager linkManager;
    private String displayName;
    private TitleGroup titleGroup;
    private LinkMatch[] matches;
    
    /**
     * Keeps the given references; the array is shared with the caller, so later changes to it show
     * up on replay.
     */
    public SelectLinkMatchHistoryEntry(LinkManager linkManager, String name, TitleGroup titleGroup, LinkMatch[] matches)
    {
        this.linkManager = linkManager;
        this.displayName = name;
        this.titleGroup = titleGroup;
        this.matches = matches;
    }

    /* (non-Javadoc)
     * @see com.belrilor.mdp.history.HistoryEntry#view(com.belrilor.mdp.ui.AbstractController)
     */
    @Override
    public boolean view(AbstractController controller)
    {
        LinkMatchDialog dialog = new LinkMatchDialog(this.linkManager, this.displayName, this.titleGroup, this.matches);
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
        // Returns false with nothing read, because serialize writes no state from which the dialog
        // could be rebuilt.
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
