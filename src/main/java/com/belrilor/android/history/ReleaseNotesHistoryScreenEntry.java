/*
 * History step that reopens the release notes screen. Before starting anything, view checks the
 * controller's active activity and reports false when there is none. The entry stores nothing, so
 * its serialized form is empty.
 */
package com.belrilor.android.history;

import android.app.Activity;
import android.content.Intent;

import com.belrilor.android.ui.Controller;
import com.belrilor.android.ui.ReleaseNotesActivity;
import com.belrilor.mdp.history.HistoryEntry;
import com.belrilor.mdp.ui.AbstractController;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ReleaseNotesHistoryScreenEntry extends HistoryEntry {
    
    /*
     * (non-Javadoc)
     * 
     * @see com.belrilor.mdp.history.HistoryEntry#serialize(java.io.DataOutputStream)
     */
    @Override
    public void serialize(DataOutputStream out) throws IOException {

    }
    
    /*
     * (non-Javadoc)
     * 
     * @see com.belrilor.mdp.history.HistoryEntry#deserialize(java.io.DataInputStream, int)
     */
    @Override
    public boolean deserialize(DataInputStream in, int version) throws IOException {
        // Consumes nothing from the stream because serialize wrote nothing.
        return true;
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see com.belrilor.mdp.history.HistoryEntry#view(com.belrilor.mdp.ui.AbstractController)
     */
    @Override
    public boolean view(AbstractController controller) {
        // The cast requires a Controller. A null active activity leaves no context to launch from,
        // so the step is reported as not viewed.
        Activity activity = ((Controller)controller).getActiveActivity();
        if(activity == null) {
            return false;
        }
        Intent releaseNotesHistoryIntent = new Intent(activity, ReleaseNotesActivity.class);
        activity.startActivity( releaseNotesHistoryIntent );
        return true;
    }
}
