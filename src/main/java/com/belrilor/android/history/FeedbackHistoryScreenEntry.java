/*
 * History entry that reopens the feedback screen. It persists nothing. View checks that it has an
 * Android Controller with an active activity before launching, and reports true even when nothing
 * was started.
 */
package com.belrilor.android.history;

import android.app.Activity;
import android.content.Intent;

import com.belrilor.android.ui.Controller;
import com.belrilor.android.ui.ExtraKeys;
import com.belrilor.android.ui.FeedbackActivity;
import com.belrilor.mdp.history.HistoryEntry;
import com.belrilor.mdp.ui.AbstractController;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class FeedbackHistoryScreenEntry extends HistoryEntry implements ExtraKeys{

	@Override
	public void serialize(DataOutputStream dos) throws IOException {
		
	}

	@Override
	public boolean deserialize(DataInputStream dis, int version)
			throws IOException {
		return true;
	}

	@Override
	public boolean view(AbstractController controller) {
		
		// Unlike the other screen entries here, this guards the cast. A null or non-Controller
		// argument, or a missing active activity, skips the launch instead of throwing.
		if(controller != null && controller instanceof Controller){
			Activity activeAct = ((Controller)controller).getActiveActivity();
			if(activeAct != null){
				Intent feedbackActivityIntent = new Intent(activeAct, FeedbackActivity.class);
				activeAct.startActivity(feedbackActivityIntent);				
			}	
			
		}
		
		return true;
	}

}
