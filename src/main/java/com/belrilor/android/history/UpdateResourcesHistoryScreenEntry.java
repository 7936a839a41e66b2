/*
 * Reopens the resource-update screen when this history entry is replayed, by starting
 * UpdateResourcesActivity from the controller's active activity; the entry holds no data, so it
 * writes and reads nothing when saved.
 */
package com.belrilor.android.history;

import android.content.Intent;

import com.belrilor.android.install.UpdateResourcesActivity;
import com.belrilor.android.ui.Controller;
import com.belrilor.mdp.history.HistoryEntry;
import com.belrilor.mdp.ui.AbstractController;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class UpdateResourcesHistoryScreenEntry extends HistoryEntry  
{
   public void serialize(DataOutputStream dos) throws IOException
   {
   }
   
   public  boolean deserialize(DataInputStream dis, int historyVersion) throws IOException
   {
      // Reads no bytes, so the stream position is left unchanged, and reports success.
      return true;
   }
   
   public boolean view(AbstractController controller)
   {
      //show update resources activity here
      Controller c = (Controller)controller;
      Intent i = new Intent(c.getActiveActivity(), UpdateResourcesActivity.class);                     
      c.getActiveActivity().startActivity(i);
      return true;
   }
} // End UpdateResourcesHistoryScreenEntry
