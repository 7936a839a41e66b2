/*
 * Reopens the updates tab screen when this history entry is replayed, by starting
 * TabUpdatesActivity from the controller's active activity; the entry holds no data, so it writes
 * and reads nothing when saved.
 */
package com.belrilor.android.history;

import android.content.Intent;

import com.belrilor.android.ui.Controller;
import com.belrilor.android.ui.TabUpdatesActivity;
import com.belrilor.mdp.history.HistoryEntry;
import com.belrilor.mdp.ui.AbstractController;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class UpdatesHistoryScreenEntry extends HistoryEntry  
{
   public void serialize(DataOutputStream dos) throws IOException
   {
   }
   
   public  boolean deserialize(DataInputStream dis, int historyVersion) throws IOException
   {
      return true;
   }
   
   public boolean view(AbstractController controller)
   {
      //call update history activity here
      Controller c = (Controller)controller;
      Intent i = new Intent(c.getActiveActivity(), TabUpdatesActivity.class);                     
      c.getActiveActivity().startActivity(i);
      // Reports success once the start request is issued; Android starts the activity afterwards.
      return true;
   }
} // End UpdatesHistoryScreenEntry
