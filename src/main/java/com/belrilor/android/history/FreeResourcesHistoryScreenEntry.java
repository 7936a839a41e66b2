/*
 * History entry that reopens the free resources screen and persists one boolean flag. Serialize
 * writes the flag with writeBoolean and deserialize reads it back the same way; view starts the
 * screen without extras.
 */
package com.belrilor.android.history;

import android.content.Intent;

import com.belrilor.android.install.FreeResourcesActivity;
import com.belrilor.android.ui.Controller;
import com.belrilor.mdp.history.HistoryEntry;
import com.belrilor.mdp.ui.AbstractController;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class FreeResourcesHistoryScreenEntry extends HistoryEntry{

	 /**
	  * Written as a single byte by writeBoolean; the no-argument constructor leaves it false until
	  * deserialize runs.
	  */
	 private boolean onlyFreeSerialNumber;
	 
	 public FreeResourcesHistoryScreenEntry(){
		 
	 }
	 
	 public FreeResourcesHistoryScreenEntry(boolean onlyFreeSerialNumber) {
	        super();
		      this.onlyFreeSerialNumber = onlyFreeSerialNumber;
		 }
	
	 @Override
	 public void serialize(DataOutputStream dos) throws IOException {
	  dos.writeBoolean(onlyFreeSerialNumber);
	 }

	 @Override
	 public boolean deserialize(DataInputStream dis, int version) throws IOException {
	  // The version is ignored, since the form written by serialize is the single boolean.
	  this.onlyFreeSerialNumber = dis.readBoolean();
	  return true;
	 }

	@Override
	public boolean view(AbstractController controller) {
				 
		  // Requires the Android Controller; any other controller type makes the cast throw
		  // ClassCastException.
		  Intent freeResourcesHistoryIntent = new Intent(((Controller)controller).getActiveActivity(), FreeResourcesActivity.class);		 
		  ((Controller)controller).getActiveActivity().startActivity(freeResourcesHistoryIntent);		
		  return true;
	}

}
