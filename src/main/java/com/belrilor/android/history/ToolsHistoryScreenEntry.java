/*
 * History step that returns to the tools tab by starting TabToolsActivity from the controller's
 * active activity. It has no data to persist, so serialize writes nothing and deserialize reads
 * nothing.
 */
package com.belrilor.android.history;

import android.content.Intent;

import com.belrilor.android.ui.Controller;
import com.belrilor.android.ui.TabToolsActivity;
import com.belrilor.mdp.history.HistoryEntry;
import com.belrilor.mdp.ui.AbstractController;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ToolsHistoryScreenEntry extends HistoryEntry 
{
    /*
     * (non-Javadoc)
     * 
     * @see com.belrilor.mdp.history.HistoryEntry#serialize(java.io.DataOutputStream)
     */
    @Override
    public void serialize(DataOutputStream out) throws IOException 
    {
        
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see com.belrilor.mdp.history.HistoryEntry#deserialize(java.io.DataInputStream, int)
     */
    @Override
    public boolean deserialize(DataInputStream in, int version) throws IOException 
    {
        // Returns true with the stream untouched, in step with the empty serialize.
        return true;
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see com.belrilor.mdp.history.HistoryEntry#view(com.belrilor.mdp.ui.AbstractController)
     */
    @Override
    public boolean view(AbstractController controller) 
    {
        // Assumes a Controller whose active activity is non-null; the same activity is fetched
        // twice, once as the Intent's context and once to launch.
        Intent toolsHistoryIntent = new Intent(((Controller)controller).getActiveActivity(), TabToolsActivity.class);
        ((Controller)controller).getActiveActivity().startActivity(toolsHistoryIntent);
        return true;
    }
}
