/*
 * History step for a smart search that reopens the search UI with the stored query. Before
 * searching, view releases the active title. If the controller supplies a branding leave message,
 * view asks first and, on confirmation, retries itself after a forced release. Results, searched
 * titles and ordinal are only held for the getters, and nothing is serialized.
 */
package com.belrilor.android.history;

import android.os.Bundle;

import com.belrilor.android.ui.Controller;
import com.belrilor.android.ui.ExtraKeys;
import com.belrilor.mdp.history.HistoryEntry;
import com.belrilor.mdp.ui.AbstractController;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class SmartSearchHistoryEntry extends HistoryEntry implements 
    ExtraKeys {
  private String searchTerm = "";
  private Vector searchedTitles = null;
  private int ordinal;
  private Vector searchResults;
  
  public SmartSearchHistoryEntry( String searchTerm,
                                  Vector searchResults, 
                                  Vector searchedTitles, 
                                  int ordinal )
  {
    this.searchTerm = searchTerm;
    this.searchResults = searchResults;
    this.searchedTitles = searchedTitles;
    this.ordinal = ordinal;
  }
  
  public Vector getSearchResults()
  {
    return searchResults;
  }
  
  public String getSearchTerm()
  {
    return searchTerm;
  }
  
  public Vector searchedTitles()
  {
    return searchedTitles;
  }
  
  public int getOrdinal() {
    return ordinal;
  }
  
  @Override
  public boolean view(final AbstractController abstractController) {
    // Falls back to the static controller when the argument is not a Controller, including when it
    // is null.
    Controller c = null;
    if(abstractController instanceof Controller) {
      c = (Controller)abstractController;
    } else {
      c = Controller.getController();
    }
    
    final Controller controller = c;
    controller.releaseActiveTitle(false);
    String leaveMessage = controller.getBrandingLeaveMessage();
    if( leaveMessage != null) {
      // Ask before leaving the branded title; on confirmation release it and retry
      Runnable yesRun = new Runnable() {

        // The retry calls releaseActiveTitle(false) and reads the leave message again. Search
        // opens only if no message is returned after the forced release; otherwise the prompt
        // repeats.
        public void run() {
          controller.releaseActiveTitle(true);
          view(abstractController);

        }

      };
      controller.alert(controller.getBrandingLeaveMessage(),
          yesRun );
    } else {
      Bundle extras = new Bundle();
      extras.putString("query", this.searchTerm);
      controller.showSearch(extras);
    }
    
    // True is returned even when only the prompt was shown.
    return true;
  }

  @Override
  public void serialize(DataOutputStream out) throws IOException {
    // do nothing
  }
  
  @Override
  public boolean deserialize(DataInputStream in, int version) throws IOException {
    // do nothing
    return false;
  }

}
