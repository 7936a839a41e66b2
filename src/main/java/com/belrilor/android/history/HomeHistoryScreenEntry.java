/*
 * History entry for the home screen, with no stored state and no launch of its own.
 */
package com.belrilor.android.history;

import com.belrilor.mdp.history.HistoryEntry;
import com.belrilor.mdp.ui.AbstractController;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class HomeHistoryScreenEntry extends HistoryEntry {    
	
	public HomeHistoryScreenEntry(){
		 
	 }
	
	 @Override
	 public void serialize(DataOutputStream dos) throws IOException {
	 }

	 @Override
	 public boolean deserialize(DataInputStream dis, int version) throws IOException {
	  return true;
	 }

	 @Override
	 public boolean view(AbstractController controller) {
		 // Returns true without starting anything. When this entry is restored at startup,
		 // LastViewedScreenHistoryManager.load follows it by showing the update-reader dialog.
		 return true;
	 }
	  
}
