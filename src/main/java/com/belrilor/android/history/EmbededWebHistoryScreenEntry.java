/*
 * History entry that reopens the embedded web screen for a given page. Serialize writes the URL
 * and the display name as two UTF strings, and deserialize reads them back in the same order. View
 * passes them to the screen as the "url" and "name" extras.
 */
package com.belrilor.android.history;

import android.content.Intent;

import com.belrilor.android.install.EmbeddedWebActivity;
import com.belrilor.android.ui.Controller;
import com.belrilor.android.ui.ExtraKeys;
import com.belrilor.mdp.history.HistoryEntry;
import com.belrilor.mdp.ui.AbstractController;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class EmbededWebHistoryScreenEntry extends HistoryEntry implements ExtraKeys{    
	 
	 /**
	  * Both strings go through writeUTF, so neither may be null (writeUTF throws
	  * NullPointerException). Each must also encode to at most 65535 bytes, or
	  * UTFDataFormatException is thrown.
	  */
	 private String url;
	 private String extraname;
	 
	 public EmbededWebHistoryScreenEntry(){
		 
	 }
	 
	 public EmbededWebHistoryScreenEntry(String url, String extraname) {
	        super();
		      this.url = url;
		      this.extraname=extraname;
		 }
	
	 @Override
	 public void serialize(DataOutputStream dos) throws IOException {
	  dos.writeUTF(url);
	  dos.writeUTF(extraname);
	 }

	 @Override
	 public boolean deserialize(DataInputStream dis, int version) throws IOException {
	  // Reads must follow the write order, url then extraname; swapping them would silently
	  // exchange the two values.
	  this.url = dis.readUTF();
	  this.extraname = dis.readUTF();
	  return true;
	 }

	 @Override
	 public boolean view(AbstractController controller) {
		 
		  Intent embeddedBrowser = new Intent(((Controller)controller).getActiveActivity(), EmbeddedWebActivity.class);		  
		  embeddedBrowser.putExtra("name", extraname);
		  embeddedBrowser.putExtra("url", url);
		  ((Controller)controller).getActiveActivity().startActivity(embeddedBrowser);
		  
		 
		 		
	  return true;
	 }
}
