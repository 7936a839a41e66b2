/*
 * History step that reopens a dialog listing link titles: view rebuilds a LinkTitleDialog from the
 * manager, display name and titles captured when the entry was created. Like the other
 * link-selection entries it is not persisted: serialize writes nothing and deserialize returns
 * false.
 */
package com.belrilor.android.history;

import com.belrilor.android.ui.LinkManager;
import com.belrilor.android.ui.LinkTitleDialog;
import com.belrilor.mdp.art.Title;
import com.belrilor.mdp.history.HistoryEntry;
import com.belrilor.mdp.ui.AbstractController;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class SelectLinkTitleHistoryEntry extends HistoryEntry 
{
    private boolean showChannel;
    private LinkManager linkManager;
    private String displayName;
    private Title[] titles;

    /**
     * The title parameter becomes the dialog's display name; the titles array is stored without
     * copying.
     */
    public SelectLinkTitleHistoryEntry(LinkManager linkManager, String title, Title[] titles)
    {
        this.linkManager = linkManager;
        this.displayName = title;
        this.titles = titles;
    }

    /* (non-Javadoc)
     * @see com.belrilor.mdp.history.HistoryEntry#view(com.belrilor.mdp.ui.AbstractController)
     */
    @Override
    public boolean view(AbstractController controller)
    {
        // The controller argument is not used here.
        LinkTitleDialog dialog = new LinkTitleDialog(linkManager, displayName, titles);
        dialog.show();
        return true;
    }

    /* (non-Javadoc)
     * @see com.belrilor.mdp.history.HistoryEntry#serialize(java.io.DataOutputStream)
     */
    @Override
    public void serialize(DataOutputStream out) throws IOException {
    }
    
    /* (non-Javadoc)
     * @see com.belrilor.mdp.history.HistoryEntry#deserialize(java.io.DataInputStream, int)
     */
    @Override
    public boolean deserialize(DataInputStream in, int version) throws IOException {
        return false;
    }
}
