/*
 * History entry that reopens the about screen. It persists nothing, so serialize writes no bytes,
 * deserialize reads none and reports success, and view launches the screen.
 */
package com.belrilor.android.history;

import android.content.Intent;

import com.belrilor.android.ui.AboutActivity;
import com.belrilor.android.ui.Controller;
import com.belrilor.mdp.history.HistoryEntry;
import com.belrilor.mdp.ui.AbstractController;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class AboutHistoryScreenEntry extends HistoryEntry{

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
		
		// The cast assumes the Android Controller, so any other AbstractController throws
		// ClassCastException here. The new screen is both built from and started by whichever
		// activity is active.
		Intent aboutHistoryIntent = new Intent(((Controller)controller).getActiveActivity(), AboutActivity.class);		 
		
		((Controller)controller).getActiveActivity().startActivity(aboutHistoryIntent);
		
		return true;
	}

}
