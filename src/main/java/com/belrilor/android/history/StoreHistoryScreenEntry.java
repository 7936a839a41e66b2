/*
 * History step that returns to the store tab by starting TabUniverseActivity from the controller's
 * active activity. The entry carries no data, so it writes nothing to and reads nothing from the
 * history stream.
 */
package com.belrilor.android.history;

import android.content.Intent;

import com.belrilor.android.ui.Controller;
import com.belrilor.android.ui.TabUniverseActivity;
import com.belrilor.mdp.history.HistoryEntry;
import com.belrilor.mdp.ui.AbstractController;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class StoreHistoryScreenEntry extends HistoryEntry {
    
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
        // Succeeds without consuming bytes, matching the empty serialize.
        return true;
    }
    
    /* (non-Javadoc)
     * @see com.belrilor.mdp.history.HistoryEntry#view(com.belrilor.mdp.ui.AbstractController)
     */
    @Override
    public boolean view(AbstractController controller) {
        // The controller must be a Controller with an active activity; getActiveActivity is called
        // twice, and both calls must yield a usable activity.
        Intent storeHistoryIntent = new Intent(((Controller) controller).getActiveActivity(), TabUniverseActivity.class);
        ((Controller) controller).getActiveActivity().startActivity(storeHistoryIntent);
        return true;
    }
}
