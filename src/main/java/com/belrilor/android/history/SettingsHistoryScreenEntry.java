/*
 * History step that reopens the settings screen by starting SettingsActivity from the controller's
 * active activity. It has no state, so its serialized form is empty and deserialize succeeds
 * without reading.
 */
package com.belrilor.android.history;

import android.content.Intent;

import com.belrilor.android.ui.Controller;
import com.belrilor.android.ui.SettingsActivity;
import com.belrilor.mdp.history.HistoryEntry;
import com.belrilor.mdp.ui.AbstractController;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class SettingsHistoryScreenEntry extends HistoryEntry {
    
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
        // Returns true without reading, keeping the stream in step with the empty serialize.
        return true;
    }
    
    /* (non-Javadoc)
     * @see com.belrilor.mdp.history.HistoryEntry#view(com.belrilor.mdp.ui.AbstractController)
     */
    @Override
    public boolean view(AbstractController controller) {
        // The argument must be a Controller whose active activity is non-null, because the cast
        // and both calls rely on it.
        Intent intent = new Intent(((Controller) controller).getActiveActivity(), SettingsActivity.class);
        ((Controller) controller).getActiveActivity().startActivity(intent);
        return true;
    }
}
