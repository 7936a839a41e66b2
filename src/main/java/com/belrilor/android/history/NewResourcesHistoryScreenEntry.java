/*
 * History step for the new-resources screen: replaying it starts NewResourcesActivity from the
 * activity the controller currently has in front. The entry holds no state, so serialize and
 * deserialize write and read nothing.
 */
package com.belrilor.android.history;

import android.content.Intent;

import com.belrilor.android.install.NewResourcesActivity;
import com.belrilor.android.ui.Controller;
import com.belrilor.mdp.history.HistoryEntry;
import com.belrilor.mdp.ui.AbstractController;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class NewResourcesHistoryScreenEntry extends HistoryEntry {
    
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
        // Reads no bytes, matching serialize, so a stream of entries stays aligned.
        return true;
    }
    
    /* (non-Javadoc)
     * @see com.belrilor.mdp.history.HistoryEntry#view(com.belrilor.mdp.ui.AbstractController)
     */
    @Override
    public boolean view(AbstractController controller) {
        // The controller must be a Controller whose active activity is non-null, because the cast
        // and the Intent constructor both depend on it.
        Intent newResourceHistoryIntent = new Intent(((Controller) controller).getActiveActivity(), NewResourcesActivity.class);
        ((Controller) controller).getActiveActivity().startActivity(newResourceHistoryIntent);
        return true;
    }
}
