/*
 * History entry for the bookmark and history screen that remembers which tab was selected.
 * Serialize writes the tab number as one int, deserialize reads it back in the same order, and
 * view hands it to the screen as the "tabordinal" extra when it relaunches the screen.
 */
package com.belrilor.android.history;

import android.content.Intent;

import com.belrilor.android.ui.BookmarkAndHistory;
import com.belrilor.android.ui.Controller;
import com.belrilor.mdp.history.HistoryEntry;
import com.belrilor.mdp.ui.AbstractController;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class BookmarkHistoryScreenEntry extends HistoryEntry {	    

	 /**
	  * Tab ordinal stored as given, with no range check here, so any value reaches the screen
	  * unchanged.
	  */
	 private int tabSelected;
	 
	 /**
	  * Used when an entry is rebuilt from storage; tabSelected stays 0 until deserialize fills it.
	  */
	 public BookmarkHistoryScreenEntry(){
		 
	 }
	 
	 public BookmarkHistoryScreenEntry(int tabSelected) {
	        super();
		      this.tabSelected = tabSelected;
		 }
	
	  
	 
	 @Override
	 public void serialize(DataOutputStream dos) throws IOException {
	  dos.writeInt(tabSelected);
	 }

	 @Override
	 public boolean deserialize(DataInputStream dis, int version) throws IOException {
	  // The version argument is ignored, since the form written by serialize is a single int.
	  this.tabSelected = dis.readInt();
	  return true;
	 }

	
	 @Override
	 public boolean view(AbstractController controller) {		 
		  Intent bookmarkHistoryIntent = new Intent(((Controller)controller).getActiveActivity(), BookmarkAndHistory.class);		 
		  bookmarkHistoryIntent.putExtra("tabordinal", tabSelected);	
		  ((Controller)controller).getActiveActivity().startActivity(bookmarkHistoryIntent);
		  return true;
	 }
}
