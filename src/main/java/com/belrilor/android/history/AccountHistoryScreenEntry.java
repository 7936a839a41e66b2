/*
 * History entry that reopens the account screen. It carries no state, so its serialized form is
 * empty and deserialize always succeeds without reading.
 */
package com.belrilor.android.history;

import android.content.Intent;

import com.belrilor.android.install.AccountActivity;
import com.belrilor.android.ui.Controller;
import com.belrilor.mdp.history.HistoryEntry;
import com.belrilor.mdp.ui.AbstractController;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class AccountHistoryScreenEntry extends HistoryEntry{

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
		
		// Casting to Controller is needed to reach the active activity, which both builds the
		// explicit intent and starts it. A non-Controller argument throws ClassCastException.
		Intent accountIntent = new Intent(((Controller)controller).getActiveActivity(), AccountActivity.class);		 
		
		((Controller)controller).getActiveActivity().startActivity(accountIntent);
		
		return true;
	}

}
