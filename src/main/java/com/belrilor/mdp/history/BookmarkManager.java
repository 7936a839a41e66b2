/*
 * Holds bookmarks in an array with a separate count, keeps them sorted with empty slots at the
 * end, and grows or shrinks the array in steps of ten. Adding re-sorts the whole array; removing
 * shifts later slots down and may shrink the array. Package events keep bookmarks in step with
 * installed packages. packageBeingUpdated moves a package's bookmarks out into savedEntries, and a
 * later packageUpdated call points them at the new package id and adds them back, so those two
 * calls must come in that order. save and load use the BaseManager entry format under their own id
 * and file name.
 */
package com.belrilor.mdp.history;

import com.belrilor.mdp.art.DataSource;
import com.belrilor.mdp.art.TitleManager;
import com.belrilor.mdp.impl.ArraysImpl;
import com.belrilor.mdp.impl.ComparatorImpl;
import com.belrilor.mdp.ui.AbstractController;
import com.belrilor.mdp.util.WeightedStringComparator;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public class BookmarkManager extends BaseManager implements
		com.belrilor.mdp.impl.ComparatorImpl {
	private static final String DOCID_BOOKMARKS = "BMRKDATA";
	private static final String FILENAME_BOOKMARKS = "bookmark.bmd";

	/**
	 * Number of used slots; the slots from size to the end of the array are expected to be null.
	 */
	private int size;
	private HistoryEntry[] entries = new HistoryEntry[10];
        /**
         * Bookmarks set aside by packageBeingUpdated until packageUpdated restores them. It is
         * cleared at the start of the first call and at the end of the second.
         */
        private Vector<HistoryEntry> savedEntries = new Vector<HistoryEntry>();
	
	public BookmarkManager(final AbstractController controller) {
		super(controller);
	}

	public void addEntry(final HistoryEntry entry) {
		ensureSize(size + 1);
		entries[size++] = entry;
		// Re-sorting after every add keeps the order that compare defines, so an existing entry's
		// index can change.
		sortEntries();
	}

        public void removeEntry(final HistoryEntry entry) {
        	// Scans from the end and removes only the first equal entry it meets, which is the one
        	// at the highest index.
        	for( int i = entries.length-1; i >= 0 ; i-- ) {
        		if( entry.equals(entries[i]) ) {
        			removeEntry(i);
        			break;
        		}
        	}
        }

        public void removeAllTopicEntries(final String docId,final String url) {
        	// Only the one bookmark found is removed. With no match the position is -1, and only
        	// contract runs.
        	int position = getBookmarkPostion(docId, url);
        	removeEntry(position);
        }

        public void removeEntry(int position) {
        	if (position >= 0 && position < size) {
        		--size;
        		// Moves the entries after the removed one down one slot. For example, with size 5
        		// and position 1, size drops to 4, entries 2 to 4 move to 1 to 3, and slot 4 is
        		// cleared.
        		System.arraycopy(entries, position+1, entries, position, size - position);
        		entries[size] = null;
        	}
        	// Runs even for an out-of-range position.
        	contract();
        }

        public void removeAllEntries() {
		size = 0;
		// contract returns false when it did not shrink the array, and then the old slots are
		// nulled here; a shrink already leaves a fresh empty array.
		if( !contract() )
			for( int i = entries.length-1; i >= 0 ; i-- )
					entries[i] = null;
	}

	public HistoryEntry[] getEntries() {
		// Returns a copy of the used slots, so changes to the returned array do not affect the
		// stored order.
		final HistoryEntry[] entries = new HistoryEntry[size];
		System.arraycopy(this.entries, 0, entries, 0, size);
		return entries;
	}
	public HistoryEntry[] getEntries(String documentId) {
		HistoryEntry[] entryList;
		Vector<HistoryEntry> tempHistoryEntries = new Vector<HistoryEntry>();

		for ( int i = 0 ; i < size; ++i ) {
			final HistoryEntry historyEntry = entries[i];
                        if(historyEntry!=null){
                        String historyEntryDocId = historyEntry.getDocumentId();

			// Ids are matched with equals, so the comparison is case-sensitive. When nothing
			// matches, an empty array is returned, not null.
			if (historyEntryDocId.equals(documentId)) {
				tempHistoryEntries.addElement(historyEntry);
			}
                        }
		}

		if (tempHistoryEntries.size() > 0) {
			entryList = new HistoryEntry[tempHistoryEntries.size()];
			for(int i = 0 ; i < entryList.length; ++i ) {
				entryList[i] = tempHistoryEntries.elementAt(i);
			}
		} else {
			entryList = new HistoryEntry[0];
		}
		return entryList;
	}
	public HistoryEntry getEntryAt(int position) {
		// Positions are not checked against size: a position from size up to the array length
		// returns null, and a position beyond that throws ArrayIndexOutOfBoundsException.
		if(entries != null)
                    return entries[position];
                else
                    return null;
	}

	public void sortEntries() {
		// Sorts the full array, not just the first size slots; because compare puts nulls last,
		// the used slots stay at the front.
		ArraysImpl.sort(entries, (ComparatorImpl)this);
	}

	public boolean view(final HistoryEntry entry) {
		boolean success = false;
		try {
			if( entry.needsUpdating() )
				update(entry);
			// Any exception from update or view makes the result false.
			success = entry.view(controller);
		} catch( Exception ex ) {
		}
		return success;
	}

	// --- ComparatorImpl methods
	// --------------------------------------------

	public int compare(final Object arg0, final Object arg1) {
		Object obj0 = null;
		Object obj1 = null;
		int res = 0;

		// Two non-null entries are ordered by WeightedStringComparator. Otherwise a null first
		// argument sorts after the second and a null second argument sorts before the first, which
		// keeps empty slots at the end.
		if (arg0 != null && arg1 != null) {
			obj0 = arg0;
			obj1 = arg1;

			res = WeightedStringComparator.getInstance().compare(obj0, obj1);
		} else
			res = arg0 == null ? 1 : -1;

		return res;
	}

	private void ensureSize(final int size) {
		if (size > entries.length) {
			// Rounds up to the next multiple of ten, adding a full ten when the value is already a
			// multiple: 11 gives 20, and 20 gives 30.
			final int newsize = size + (10 - (size % 10));
			final HistoryEntry[] entries = new HistoryEntry[newsize];
			System.arraycopy(this.entries, 0, entries, 0, this.size);
			this.entries = entries;
		}
	}

	private boolean contract() {
		boolean success = false;
		// Purge elements
		if( size < entries.length - 10 ) {
			final int newSize = size + (10 - (size % 10));
			final HistoryEntry[] entries = new HistoryEntry[newSize];
			System.arraycopy(this.entries, 0, entries, 0, this.size);
			this.entries = entries;
			success = true;
		}
		return success;
	}
	public synchronized void save() {
		final DataSource dataSource = DataSource.getInstance();
		OutputStream os = null;
		try {
			// Uses the same DataSource channel and suffix scheme as the backstack, with the
			// bookmark id and file name.
			os = dataSource.openOutputStream(2,	getDocumentIdSuffix()+DOCID_BOOKMARKS, getFileNameSuffix() + FILENAME_BOOKMARKS);
			final DataOutputStream dos = new DataOutputStream(os);
			dos.writeUTF(DOCID_BOOKMARKS);
			dos.writeInt(VERSION);
			// The count is written before the entries because the array form of serializeEntries
			// writes none.
			dos.writeInt(size);
			serializeEntries(dos, entries, 0, size);
			dos.flush();
		} catch( Exception ex ) {
            System.out.println("BookmarkManager.save: " + ex);
			DataSource.close(os);
			dataSource.unregister(DOCID_BOOKMARKS);
		} finally {
			DataSource.close(os);
		}
	}
    public synchronized void load() {
        final DataSource dataSource = DataSource.getInstance();
        InputStream is = null;
        try {
            is = dataSource.openInputStream(2,getDocumentIdSuffix()+DOCID_BOOKMARKS,getFileNameSuffix() + FILENAME_BOOKMARKS);
            final DataInputStream dis = new DataInputStream(is);
            final String docID = dis.readUTF();
            // A stream with another id leaves the current bookmarks as they were.
            if( !DOCID_BOOKMARKS.equals(docID) ) {
				return;  //Invalid DocumentId
			}
            final int version = dis.readInt();
            final int n = dis.readInt();
            // size is set to zero first, so ensureSize copies no old entries if it grows the
            // array.
            size = 0;
			ensureSize(n);
			// size becomes the number of entries kept, which can be lower than the stored count n.
			size = deserializeEntries(dis, version, entries, 0, n);
			ArraysImpl
					.sort(entries, (ComparatorImpl) this);
		} catch (final Exception ex) {
            System.out.println("BookmarkManager.load: " + ex);
		} finally {
			DataSource.close(is);
		}
	}

	/**
	 * Called when a package is added.
	 *
	 * @param docID Package added
	 */
	public void packageAdded(String docID) {
	}

	/**
	 * Called when a package is being updated.
	 *
	 * @param docID
	 *            Package updated
	 */
	public void packageBeingUpdated(String docID) {
		savedEntries.removeAllElements();
		// Matching entries are collected first and removed afterwards, because removeEntry shifts
		// the array and a single pass would skip entries.
		for (int i = 0; i < entries.length; i++) {
			final HistoryEntry entry = entries[i];
                        if(entry != null){
                            if(entry.getDocumentId() != null && entry.getDocumentId().equals(docID)) {
				savedEntries.addElement(entry);
			}
                        }
		}

		for (int i = 0, n = savedEntries.size(); i < n; i++) {
			final HistoryEntry entry = (HistoryEntry) savedEntries
					.elementAt(i);
			removeEntry(entry);
		}
	}

	/**
	 * Called when a package is removed.
	 * 
	 * @param docID
	 *            Package removed
	 */
	public void packageRemoved(String docID) {
		Vector<HistoryEntry> expiredEntries = new Vector<HistoryEntry>();
		for (int i = 0; i < entries.length; i++) {
			final HistoryEntry entry = entries[i];
                        if(entry != null){
                            // Ids are matched ignoring case here, while packageBeingUpdated uses
                            // an exact match.
                            if(entry.getDocumentId() != null && entry.getDocumentId().equalsIgnoreCase(docID)) {
				expiredEntries.addElement(entry);
			}
                        }
		}

		for (int i = 0, n = expiredEntries.size(); i < n; i++) {
			final HistoryEntry entry = (HistoryEntry) expiredEntries.elementAt(i); 
			removeEntry(entry);
		}
	}

	/**
	 * Called when a package is updated.
	 * 
	 * @param oldDocID
	 *            Old doc id
	 * @param newDocID
	 *            New doc id
	 */
	public void packageUpdated(String oldDocID, String newDocID) {
		for (int i = 0; i < savedEntries.size(); i++) {
			final HistoryEntry entry = (HistoryEntry) savedEntries
					.elementAt(i);
			if (entry.getDocumentId() != null && entry.getDocumentId().equals(oldDocID)) {
				// The entry is added back even when the update fails; it then stays bookmarked but
				// is marked invalid.
				final boolean updated = update(entry, newDocID);
				addEntry(entry);

                                if(!updated){
                                    entry.setValidEntry(false);
                                }
			}
		}

		// Cleared so that a later update of another package does not see these entries again.
		savedEntries.removeAllElements();
	}

	/**
	 * Called when a package is updated.
	 * 
	 * @param docID
	 *            Package updated
	 */
	public void packageUpdated(String docID) {
		for (int i = 0; i < savedEntries.size(); i++) {
			final HistoryEntry entry = (HistoryEntry)savedEntries.elementAt(i);
			if (entry.getDocumentId() != null && entry.getDocumentId().equals(docID)) {
				// Same restore as the two-id form, but the entry is updated against the same
				// package id.
				final boolean updated = update(entry, docID);
				addEntry(entry);
                                if(!updated){
                                    entry.setValidEntry(false);
                                }
			}
		}
		savedEntries.removeAllElements();
	}

	public void packagesAppeared() {

		TitleManager titleManager = TitleManager.getInstance();

		for (int i = 0; i < entries.length; i++) {
			HistoryEntry entry = entries[i];
			// An entry becomes valid again once TitleManager knows a title for its package id;
			// entries without an id are left alone.
			if (entry != null && entry.getDocumentId() != null && titleManager.getTitle(entry.getDocumentId()) != null) {
				entry.setValidEntry(true);
			}
		}

	}

	public void packagesDisappeared() {
		TitleManager titleManager = TitleManager.getInstance();

		for (int i = 0; i < entries.length; i++) {
			HistoryEntry entry = entries[i];
			// An entry whose package id has no title is marked invalid but is not removed.
			if(entry != null && ( entry.getDocumentId() != null && titleManager.getTitle(entry.getDocumentId()) == null)) {
				entry.setValidEntry(false);
			}
		}
	}

	public int getBookmarkPostion(String docId, String topicUrl) {
		// Scans the whole array rather than only size slots, relying on empty slots being null.
		// Each non-null slot is cast to AbstractTopicHistoryEntry, so a bookmark of any other type
		// throws ClassCastException.
		final int size = entries.length;
		for (int i = 0; i < size; ++i) {
			final AbstractTopicHistoryEntry entry = (AbstractTopicHistoryEntry) entries[i];
        	    if (entry != null && docId.equalsIgnoreCase(entry.getDocumentId())
        	    		&& topicUrl.equalsIgnoreCase(entry.getTopicUrl())) {
        	    	return i;
        	    }
		}
		return -1;
	}

	public boolean isBookmarked(String docId, String topicUrl) {
		// True when getBookmarkPostion finds a match, with the document id and topic URL both
		// compared ignoring case.
		return (getBookmarkPostion(docId, topicUrl) == -1)? false : true;
	}

    public void unmountMedAlertEntries(){
        Vector<HistoryEntry> unmountentries = new Vector<HistoryEntry>();

        for (int i = 0; i < entries.length; i++) {
            final HistoryEntry entry = entries[i];
            if(entry != null){
                // Flags, without removing, every bookmark whose document id equals this fixed id
                // ignoring case; mountMedAlertEntries clears the same flag.
                if(entry.getDocumentId() != null && entry.getDocumentId().equalsIgnoreCase("K2UFDATA")) {
                            unmountentries.addElement(entry);
                        }
            }
        }

        for (int i = 0, n = unmountentries.size(); i < n; i++) {
            final HistoryEntry entry = (HistoryEntry) unmountentries.elementAt(i);
            entry.setMedAlertUnMountEntry(true);
        }
    }

    public void mountMedAlertEntries(){
        Vector<HistoryEntry> mountedentries = new Vector<HistoryEntry>();

        for (int i = 0; i < entries.length; i++) {
            final HistoryEntry entry = entries[i];
            if(entry != null){
                if(entry.getDocumentId() != null && entry.getDocumentId().equalsIgnoreCase("K2UFDATA")) {
                            mountedentries.addElement(entry);
                        }
            }
        }

        for (int i = 0, n = mountedentries.size(); i < n; i++) {
            final HistoryEntry entry = (HistoryEntry) mountedentries.elementAt(i);
            entry.setMedAlertUnMountEntry(false);
        }
    }

}
