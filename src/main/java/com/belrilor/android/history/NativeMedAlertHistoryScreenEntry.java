/*
 * History entry that reopens the native med alert screen. It carries no state, so serialize writes
 * nothing and deserialize succeeds without reading.
 */
package com.belrilor.android.history;

import android.content.Intent;

import com.belrilor.android.ui.Controller;
import com.belrilor.android.ui.NativeMedAlertActivity;
import com.belrilor.mdp.history.HistoryEntry;
import com.belrilor.mdp.ui.AbstractController;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class NativeMedAlertHistoryScreenEntry extends HistoryEntry {

	@Override
	public void serialize(DataOutputStream dos) throws IOException {

	}

	@Override
	public boolean deserialize(DataInputStream dis, int version) throws IOException {
		return true;
	}

	@Override
	public boolean view(AbstractController controller) {

		// Assumes an Android Controller with an active activity; the cast throws
		// ClassCastException for any other controller type.
		Intent nativMedAlertHistoryIntent = new Intent(((Controller) controller).getActiveActivity(), NativeMedAlertActivity.class);
		((Controller) controller).getActiveActivity().startActivity(nativMedAlertHistoryIntent);

		return true;
	}

}
