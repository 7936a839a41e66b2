/*
 * History entry that reopens the licence agreement screen. It stores nothing across saves, so
 * serialize writes no bytes and deserialize succeeds without reading.
 */
package com.belrilor.android.history;

import android.content.Intent;

import com.belrilor.android.ui.Controller;
import com.belrilor.android.ui.EulaActivity;
import com.belrilor.mdp.history.HistoryEntry;
import com.belrilor.mdp.ui.AbstractController;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class EulaHistoryScreenEntry extends HistoryEntry{    

	 private String topicUrl;
	 
	 public EulaHistoryScreenEntry(){
		 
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
		 
		  Intent eulaHistoryIntent = new Intent(((Controller)controller).getActiveActivity(), EulaActivity.class);		  
		  // Set to true on every relaunch from history, so the screen reopened this way always
		  // receives the noButtons flag.
		  eulaHistoryIntent.putExtra("noButtons", true);
		  ((Controller)controller).getActiveActivity().startActivity(eulaHistoryIntent);
		  return true;
		  

	 }
	  
}
