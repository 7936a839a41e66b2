/*
 * Keeps a bounded stack of history entries for back navigation: new entries are pushed on top, and
 * goBack pops them until one displays. A mark records a stack height, so trimToMark can later pop
 * everything pushed after it. save writes an id string, the format VERSION, the mark and then the
 * entries through BaseManager.serializeEntries. load reads them back in the same order and rejects
 * a stream whose id string differs. The goingBack flag is true only while goBack runs, so code
 * reached from entry.view can tell a back step from fresh navigation.
 */
package com.belrilor.mdp.history;

import com.belrilor.mdp.art.DataSource;
import com.belrilor.mdp.ui.AbstractController;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Stack;

public class BackstackManager extends BaseManager {
    private static final String DOCID_BACKSTACK = "BACKDATA";
    private static final String FILENAME_BACKSTACK = "backstack.bsd";

    /**
     * Stack height recorded by mark(); -1 means no mark is set, and trimToMark then pops nothing.
     */
    private int mark = -1;
    private int maxSize = 32;
    /**
     * The top of the stack is the most recent entry; index 0 is the oldest.
     */
    private Stack<HistoryEntry> entries = new Stack<HistoryEntry>();

    private boolean goingBack;

    // --- Public methods ------------------------------------------------

    public BackstackManager(final AbstractController controller) {
        super(controller);
    }

    @Override
    public void addEntry(final HistoryEntry entry) {
        // Trimming starts only once more than maxSize entries are held. With maxSize 32, a push
        // onto 33 entries drops the oldest first, so the stack settles at 33.
        if( entries.size() > maxSize ) {
            entries.removeElementAt(0);
            // Dropping index 0 shifts every entry down one, so a positive mark moves with them and
            // keeps pointing at the same entries.
            if( mark > 0 )
                mark--;
        }
        entries.push(entry);
    }
    
    @Override
    public void removeEntry(final HistoryEntry entry) {
        entries.removeElement(entry);
    }

    public void removeMostRecentEntry() {
        if( entries.size() > 0 )
            entries.pop();
    }

    public HistoryEntry getMostRecentEntry() {
        return (entries.size() > 0) ? (HistoryEntry)entries.peek() : null;
    }

    public boolean isGoingBack() {
        return goingBack;
    }

    public boolean goBack() {
    	try {
    	    boolean success;
        	goingBack = true;
        	success = false;
        	// Each popped entry is discarded whether or not it displays. An entry that fails or
        	// throws makes the loop try the next one down, and the result is false only when the
        	// stack runs empty.
        	while( !success && canGoBack() ) {
        	    final HistoryEntry entry = entries.pop();
        	    try {
        	        if( entry.needsUpdating() )
        	            update(entry);
            	// Topic entries are told they come from the back stack before view runs.
            	if( entry instanceof AbstractTopicHistoryEntry )
            	    ((AbstractTopicHistoryEntry)entry).setTopicHistoryFromBackStack(true);
        	        success = entry.view(controller);
        	    } catch( Exception ex ) {
        	        // An entry that fails to show is skipped
        	    }
        	}
        	return success;
    	} finally {
            goingBack = false;
    	}
    }

    public void removeAllEntries() {
        entries.removeAllElements();
        mark = -1;
    }

    public boolean canGoBack() {
        return (entries.size() > 0);
    }

    public void mark() {
        mark = entries.size();
    }

    /**
     * Pops until the stack height equals the mark; for example, mark 3 with 5 entries pops two.
     * The mark is cleared in every case, so a second call pops nothing.
     */
    public void trimToMark() {
        if( mark >= 0 )
            while( entries.size() > mark )
                entries.pop();
        mark = -1;
    }

    // --- BaseManager methods -------------------------------------------
    
	public void save() {
        final DataSource dataSource = DataSource.getInstance();
        OutputStream os = null;
        try {
            // The document id and the file name both take the shared suffixes from BaseManager, so
            // each suffix setting has its own backstack file.
            os = dataSource.openOutputStream(2, getDocumentIdSuffix()+DOCID_BACKSTACK, getFileNameSuffix()+FILENAME_BACKSTACK);
            final DataOutputStream dos = new DataOutputStream(os);
            dos.writeUTF(DOCID_BACKSTACK);
            dos.writeInt(VERSION);
            dos.writeInt(mark);
            serializeEntries(dos, entries);
            dos.flush();
        } catch( Exception ex ) {
            System.out.println("BackstackManager.save: " + ex);
            // On failure the stream is closed and the data source is told to unregister the id;
            // the finally block closes the stream again in all cases.
            DataSource.close(os);
            dataSource.unregister(DOCID_BACKSTACK);
        } finally {
            DataSource.close(os);
        }
    }
    
    	public void load() {
            final DataSource dataSource = DataSource.getInstance();
            InputStream is = null;
            try {
                is = dataSource.openInputStream(2, getDocumentIdSuffix()+DOCID_BACKSTACK, getFileNameSuffix()+FILENAME_BACKSTACK );
                final DataInputStream dis = new DataInputStream(is);
                final String docID = dis.readUTF();
                // A stream that does not start with the expected id leaves the current stack and
                // mark unchanged.
                if( !DOCID_BACKSTACK.equals(docID) )
                    return;
                final int version = dis.readInt();
                mark = dis.readInt();
                // The old stack is cleared only after the header has been read. Entries whose
                // deserialize or isValid fails are dropped inside deserializeEntries.
                entries.removeAllElements();
                deserializeEntries(dis, version, entries);
            } catch( Exception ex ) {
            System.out.println("BackstackManager.load: " + ex);
                // An error after the mark was read resets the mark to -1; entries read before the
                // error stay on the stack.
                mark = -1;
            } finally {
                DataSource.close(is);
            }
        }

    // --- PackageListener methods ---------------------------------------

    public void packageAdded(final String docID) {
    }

    public void packageBeingUpdated(final String docID) {
    }

    public void packageRemoved(final String docID) {
        
    }

    public void packageUpdated(final String oldDocID, final String newDocID) {
    }

    public void packageUpdated(final String docID) {
    }

    public void packagesAppeared() {
    }

    public void packagesDisappeared() {
    }

    public void purgeExpendableEntries() {
        // Only the top run of expendable entries is removed. The first non-expendable entry stops
        // the loop, so expendable entries below it stay.
        while( entries.size() > 0 && ((HistoryEntry)entries.peek()).isExpendable() )
            entries.pop();
    }
}
