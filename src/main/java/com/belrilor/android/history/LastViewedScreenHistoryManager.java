/*
 * Persists the one screen the user last viewed and restores it at startup. A caller records the
 * entry with setLastViewedHistoryEntry. Save writes a small header plus that entry's class name
 * and payload through DataSource. Load reads them back, rebuilds the entry, marks it as the
 * current-screen entry and views it. The other BaseManager callbacks have empty bodies, so this
 * manager keeps no list of entries. The setter, save and load are synchronized on the manager, so
 * they do not interleave.
 */
package com.belrilor.android.history;

import com.belrilor.android.ui.Controller;
import com.belrilor.mdp.art.DataSource;
import com.belrilor.mdp.history.BaseManager;
import com.belrilor.mdp.history.HistoryEntry;
import com.belrilor.mdp.ui.AbstractController;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class LastViewedScreenHistoryManager extends BaseManager {

	/**
	 * File name and document id used by both save and load; load rejects a file whose first string
	 * differs from DOCID_CURR_SCREEN.
	 */
	public static final String	FILENAME_CURR_SCREEN = "currentscreen.cur";
	public static final String	DOCID_CURR_SCREEN = "CRSRDATA";
	/**
	 * The only entry this manager holds. Save needs it to be set, because serializeEntry
	 * dereferences it.
	 */
	private HistoryEntry lastViewedScreenHistoryEntry;
	
	   
	 public LastViewedScreenHistoryManager(AbstractController controller) {
	        super(controller);
	    }

	
	
	@Override
	public void addEntry(HistoryEntry entry) {
		//Not Implemnt
		
	}

	@Override
	public void packageAdded(String docId) {
		//Not Implemnt
		
	}

	@Override
	public void packageRemoved(String docId) {
		//Not Implemnt
		
	}

	@Override
	public void packageUpdated(String docId) {
		//Not Implemnt
		
	}

	@Override
	public void packageBeingUpdated(String docId) {
		//Not Implemnt
		
	}
	
	  public synchronized void setLastViewedHistoryEntry(HistoryEntry lastViewedScreenHistoryEntry){
		  
		   this.lastViewedScreenHistoryEntry = lastViewedScreenHistoryEntry;
		  
	  }

	  @Override
	  public synchronized void save() {
	        DataSource dataSource = DataSource.getInstance();
	        OutputStream outStream = null;
	        try {
	            // The document id and file name get the BaseManager suffixes, and load opens the
	            // same names with the same first argument, so the two calls must change together.
	            outStream = dataSource.openOutputStream(
	                    2,
	            		getDocumentIdSuffix() + DOCID_CURR_SCREEN,
	            		getFileNameSuffix() + FILENAME_CURR_SCREEN);
	            if (outStream != null) {
	                DataOutputStream dataOutputStream = new DataOutputStream(outStream);
	                // Layout: the document id, then a version int of 5 that load hands to the
	                // entry's deserialize, then an entry count of 1 that load skips, then the
	                // class name and the entry's own bytes.
	                dataOutputStream.writeUTF(DOCID_CURR_SCREEN);
	                dataOutputStream.writeInt(5);
	                dataOutputStream.writeInt(1);
	                serializeEntry(dataOutputStream);
	                dataOutputStream.flush();
	            }
	        } catch (Exception e) {
	            // On failure the stream is closed and the document id is unregistered from
	            // DataSource. One such failure is a null entry, which makes serializeEntry throw
	            // NullPointerException that lands here.
	            System.out.println("CurrentScreenManager.save: " + e);
	            DataSource.close(outStream);
	            dataSource.unregister(DOCID_CURR_SCREEN);
	        } finally {
	            DataSource.close(outStream);
	        }
	    }
	  
	  private void serializeEntry(DataOutputStream dataOutputStream) {
	        try{
	            // The class name lets load recreate the right subclass before calling its
	            // deserialize. An IOException here is printed and swallowed, so save still flushes
	            // whatever was written.
	            dataOutputStream.writeUTF(lastViewedScreenHistoryEntry.getClass().getName());
	            lastViewedScreenHistoryEntry.serialize(dataOutputStream);
	        }catch(IOException ioe){
	            ioe.printStackTrace();
	        }
	    }

	  @Override
	  public synchronized void load() {
	        DataSource dataSource = DataSource.getInstance();
	        InputStream inputStream = null;
	        try {
	            inputStream = dataSource.openInputStream(
	                    2,
	            		getDocumentIdSuffix() + DOCID_CURR_SCREEN,
	            		getFileNameSuffix() + FILENAME_CURR_SCREEN);
	            if (inputStream != null) {
	                DataInputStream dataInputStream = new DataInputStream(inputStream);
	                // A file that does not start with the expected id is ignored. Load returns
	                // without viewing anything and without the update-reader dialog, while finally
	                // still closes the stream.
	                String docId = dataInputStream.readUTF();
	                if (!DOCID_CURR_SCREEN.equals(docId)){
	                    return;
	                }
	                int version = dataInputStream.readInt();
	                // entry count, always 1
	                dataInputStream.readInt();
	                String className = dataInputStream.readUTF();
	                // instantiateEntry, inherited from BaseManager, rebuilds the entry from the
	                // saved class name before its own bytes are read.
	                this.lastViewedScreenHistoryEntry = instantiateEntry(className);
	                this.lastViewedScreenHistoryEntry.deserialize(dataInputStream, version);
	                // Marking the entry before view lets it react to being a restore;
	                // IndexHistoryEntry, for example, passes this flag as its "nobrandingmessage"
	                // extra.
	                this.lastViewedScreenHistoryEntry.setCurrentScreenHistoryEntry(true);
	                lastViewedScreenHistoryEntry.view(controller);
	                // The home entry shows nothing by itself, so the update-reader dialog is
	                // handled here instead.
	                if(this.lastViewedScreenHistoryEntry instanceof HomeHistoryScreenEntry){
	                	handleHomeScreenUpdateReaderDialog();
	                }
	            }else{
	            	// No saved file means there is no last screen, so startup falls back to the
	            	// home-screen dialog; any exception while loading does the same.
	            	handleHomeScreenUpdateReaderDialog();
	            }
	              
		    } catch (Exception e) {
		        System.out.println("BookmarkManager.load: " + e);
		        handleHomeScreenUpdateReaderDialog();
		    } finally {
		        DataSource.close(inputStream);
		    }
	        
	    }

	  private void handleHomeScreenUpdateReaderDialog(){
		  
		  // Uses the static Controller instance rather than the controller given to the
		  // constructor.
		  Controller con = Controller.getController();
	    	con.handleHomeScreenUpdateReaderDialogDisplay();
		  
	  }

	@Override
	public void packagesAppeared() {
		//Not Implemnt
			
	}

	@Override
	public void packagesDisappeared() {
		//Not Implemnt
		
	}

	@Override
	public void packageUpdated(String oldDocumentId, String newDocumentId) {
		//Not Implemnt
		
	}

	@Override
	public void removeEntry(HistoryEntry entry) {
		//Not Implemnt
		
	}

	@Override
	public void removeAllEntries() {
		//Not Implemnt
		
	}

}
