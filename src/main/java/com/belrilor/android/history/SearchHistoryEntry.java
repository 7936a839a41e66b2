/*
 * Records a text search so it can be replayed: the term is written to and read back from the
 * history stream, and view relaunches SearchActivity with it.
 */
package com.belrilor.android.history;

import android.app.Activity;
import android.content.Intent;

import com.belrilor.android.ui.Controller;
import com.belrilor.android.ui.ExtraKeys;
import com.belrilor.android.ui.SearchActivity;
import com.belrilor.mdp.history.HistoryEntry;
import com.belrilor.mdp.ui.AbstractController;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class SearchHistoryEntry extends HistoryEntry implements ExtraKeys
{
    /**
     * Defaults to the empty string so an entry built with the no-argument constructor can still be
     * serialized, since writeUTF throws on null.
     */
    private String searchTerm = "";

    public SearchHistoryEntry()
    {
    }
    
    public SearchHistoryEntry( String searchTerm )
    {
        this.searchTerm = searchTerm;
    }

    public String getSearchTerm()
    {
        return searchTerm;
    }

    @Override
	public boolean view(AbstractController abstractController) 
    {
	    // Nothing is launched unless the controller is a Controller with an active activity, yet
	    // true is returned in every case.
	    if(abstractController != null && ( abstractController instanceof Controller ) ) 
	    {
			Activity activity =  ((Controller)abstractController).getActiveActivity();
			if(activity != null) 
			{
			    Intent intent = new Intent(activity, SearchActivity.class);
			    intent.putExtra("createhistoryentry", false);
			    intent.putExtra("search_term", searchTerm);
			    activity.startActivity(intent);
			}
		
	    }
		return true;
	}

    /* (non-Javadoc)
     * @see com.belrilor.mdp.history.HistoryEntry#serialize(java.io.DataOutputStream)
     */
    @Override
    public void serialize(DataOutputStream out) throws IOException {
        // writeUTF stores a two-byte length followed by modified UTF-8, so a term whose encoding
        // exceeds 65535 bytes throws UTFDataFormatException.
        out.writeUTF(searchTerm);
    }
    
    /* (non-Javadoc)
     * @see com.belrilor.mdp.history.HistoryEntry#deserialize(java.io.DataInputStream, int)
     */
    @Override
    public boolean deserialize(DataInputStream in, int version) throws IOException {
        searchTerm = in.readUTF();
        return true;
    }
}
