/*
 * Keeps a most-recent-first list of history entries, capped at 32, and stores it through
 * DataSource as a tagged, versioned stream. addEntry moves a repeated entry to the front instead
 * of adding a copy, and view takes an entry out of the list before showing it. Package lifecycle
 * callbacks keep the list in step with installed content: packageBeingUpdated parks a document's
 * entries in savedEntries and packageUpdated re-adds them after updating, so the two must be
 * called in that order. packageRemoved drops entries, and packagesAppeared and packagesDisappeared
 * set their validity by checking TitleManager. save and load are synchronized with each other,
 * while the list methods are not.
 */
package com.belrilor.mdp.history;

import com.belrilor.mdp.art.DataSource;
import com.belrilor.mdp.art.TitleManager;
import com.belrilor.mdp.ui.AbstractController;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public class HistoryManager extends BaseManager {
	/**
	 * Upper bound on the list length; addEntry trims anything past it.
	 */
	private int maxSize = 32;
	/**
	 * History list of HistoryEntry objects, with index 0 the most recent.
	 */
	private Vector entries = new Vector();
	/**
	 * Filled by packageBeingUpdated and emptied by packageUpdated, holding one document's entries
	 * while its package is replaced.
	 */
	private Vector savedEntries = new Vector();

	/**
	 * Written as the first field of the saved stream and checked by load; also part of the storage
	 * document id.
	 */
	private static final String DOCID_HISTORY = "HISTDATA";
	private static final String FILENAME_HISTORY = "history.hsd";

	public HistoryManager(AbstractController controller) {
		super(controller);
	}

	public void addEntry(HistoryEntry entry) {
		// search for dupes
		for (int i = entries.size() - 1; i >= 0; i--) {
			HistoryEntry dup = (HistoryEntry)entries.elementAt(i);
			// A match is replaced by the new entry object, which moves to the front; the list size
			// is unchanged, so no trimming is needed.
			if (dup.isIdentical(entry)) {
				// remove from stack, since the new one should be added to the top
				entries.removeElementAt(i);
				// add to the beginning
				entries.insertElementAt(entry, 0);
				// already got the latest
				return;
			}
		}
		// add to the beginning
		entries.insertElementAt(entry, 0);
		// remove last element if history list is past max size
		if (entries.size() > maxSize) {
			// Example: with 32 entries a new one makes 33, and index 32, the oldest, is dropped,
			// so one removal is always enough.
			entries.removeElementAt(maxSize);
		}
	}

	public void removeEntry(HistoryEntry entry) {
		// Vector.removeElement drops only the first element equal to entry and does nothing if
		// none matches.
		entries.removeElement(entry);
	}

	public void removeAllEntries() {
		entries.removeAllElements();
	}

	public void removeAllEntries(String documentId) {
		// Walks backwards so removing index i does not shift entries not yet visited; matches on
		// the title's document id, case-sensitive.
		for (int i = entries.size() - 1; i >= 0; i--) {
			HistoryEntry entry = (HistoryEntry)entries.elementAt(i);
			// check entry title document id
			if (entry.getTitle().getDocumentId().equals(documentId)) {
				entries.removeElementAt(i);
			}
		}
	}
	
	public void removeAllTopicEntries(String documentId, String topicUrl){	
		// A null topicUrl removes nothing; otherwise only AbstractTopicHistoryEntry instances of
		// the document whose topic URL equals it are removed.
		if(topicUrl != null){
				for (int i = entries.size() - 1; i >= 0; i--) {
					HistoryEntry entry = (HistoryEntry)entries.elementAt(i);
					//check entry title document id
					if (entry.getTitle().getDocumentId().equals(documentId) && entry instanceof AbstractTopicHistoryEntry) {
						AbstractTopicHistoryEntry topicEntry = (AbstractTopicHistoryEntry) entry;
						String currTopicUrl = topicEntry.getTopicUrl();
						if( topicUrl.equals(currTopicUrl) ){
							entries.removeElementAt(i);
						}		
					}
				}
		}
	}

	public boolean hasEntries() {
		return entries.size() > 0;
	}

	public HistoryEntry[] getEntries() {
		HistoryEntry[] entryList = new HistoryEntry[entries.size()];
		// Returns a new array in most-recent-first order, so callers can change it without
		// touching the list.
		entries.copyInto(entryList);
		return entryList;
	}

	public HistoryEntry[] getEntries(String documentId) {
		int size = entries.size();
		Vector tempHistoryEntries = new Vector();

		// Keeps list order and skips null entries and entries without a document id; an empty
		// array, never null, comes back when nothing matches.
		for (int i = 0; i < size; i++) {
			HistoryEntry historyEntry = (HistoryEntry)entries.elementAt(i);
			if (historyEntry != null) {
				String historyEntryDocumentId = historyEntry.getDocumentId();
				if (historyEntryDocumentId != null && historyEntryDocumentId.equals(documentId)) {
					tempHistoryEntries.addElement(historyEntry);
				}
			}
		}
		
		HistoryEntry[] entryList;
		if (tempHistoryEntries.size() > 0) {
			entryList = new HistoryEntry[tempHistoryEntries.size()];
			for (int i = 0; i < entryList.length; i++) {
				entryList[i] = (HistoryEntry)tempHistoryEntries.elementAt(i);
			}
		} else {
			entryList = new HistoryEntry[0];
		}
		
		return entryList;
	}
	
	public int getEntriesCount() {
		return entries.size();
	}

	public boolean view(HistoryEntry entry) {
		// The entry is taken out of the list first, and this method does not put it back.
		removeEntry(entry);
		boolean view = false;
		try {
			if (entry.needsUpdating()) {
				update(entry);
			}
			view = entry.view(controller);
		} catch (Exception e) {
			System.out.println("HistoryManager.view: " + e);
			view = false;
		}
		return view;
	}

	public synchronized void save() {
		DataSource dataSource = DataSource.getInstance();
		OutputStream os = null;
		try {
			// Stream layout is a UTF tag, an int version of 5, then the serialized entries; load
			// reads them in the same order.
			os = dataSource.openOutputStream(2, getDocumentIdSuffix() + DOCID_HISTORY, getFileNameSuffix() + FILENAME_HISTORY);
			// A null stream from DataSource means nothing is written and nothing is logged.
			if (os != null) {
				DataOutputStream dos = new DataOutputStream(os);
				dos.writeUTF(DOCID_HISTORY);
				dos.writeInt(5); // version number
				serializeEntries(dos, entries);
				dos.flush();
			}
		} catch (Exception e) {
			System.out.println("HistoryManager.save: " + e);
		} finally {
			// Closes the stream on every path, including after an exception.
			DataSource.close(os);
		}
	}

	public synchronized void load() {
		DataSource dataSource = DataSource.getInstance();
		InputStream is = null;
		try {
			is = dataSource.openInputStream(2, getDocumentIdSuffix() + DOCID_HISTORY, getFileNameSuffix() + FILENAME_HISTORY);
			// With no stored history the current list is left as it is.
			if (is == null) {
				return;
			}
			DataInputStream dis = new DataInputStream(is);
			String docId = dis.readUTF();
			// Only a matching tag clears the list and reads entries; any other tag keeps the
			// current list. The version read is handed to deserializeEntries.
			if (DOCID_HISTORY.equals(docId)) {
				int version = dis.readInt();
				entries.removeAllElements();
				deserializeEntries(dis, version, entries);
			}
		} catch (Exception e) {
			System.out.println("HistoryManager.load: " + e);
		} finally {
			DataSource.close(is);
		}
	}

	public void packageAdded(String documentId) {
		// ignore for now
	}

	public void packageBeingUpdated(String documentId) {
		// Clears earlier parked entries, then collects this document's entries (case-sensitive
		// match) before removing them, so removals do not disturb the forward scan.
		savedEntries.removeAllElements();
		for (int i = 0; i < entries.size(); i++) {
			HistoryEntry entry = (HistoryEntry)entries.elementAt(i);
			if (entry != null && entry.getDocumentId() != null && entry.getDocumentId().equals(documentId)) {
				savedEntries.addElement(entry);
			}
		}
		for (int i = 0, n = savedEntries.size(); i < n; i++) {
			removeEntry((HistoryEntry)savedEntries.elementAt(i));
		}
	}

	public void packageRemoved(String documentId) {
		Vector expiredEntries = new Vector();
		// Matches ignoring case, unlike packageBeingUpdated, and removes the entries for good;
		// collecting first keeps the scan indices stable.
		for (int i = 0; i < entries.size(); i++) {
			HistoryEntry entry = (HistoryEntry)entries.elementAt(i);
			if (entry != null && entry.getDocumentId() != null && entry.getDocumentId().equalsIgnoreCase(documentId)) {
				expiredEntries.addElement(entry);
			}
		}
		for (int i = 0, n = expiredEntries.size(); i < n; i++) {
			removeEntry((HistoryEntry)expiredEntries.elementAt(i));
		}
	}

	public void packageUpdated(String oldDocumentId, String newDocumentId) {
		// Each parked entry of the old id is updated to the new id and re-added through addEntry,
		// which puts it at the front; parked order is newest first, so re-adding reverses it, e.g.
		// parked [A, B] comes back with B before A. An entry whose update fails stays in the list
		// but is marked invalid.
		for (int i = 0; i < savedEntries.size(); i++) {
			HistoryEntry entry = (HistoryEntry)savedEntries.elementAt(i);
			if (entry.getDocumentId() != null && entry.getDocumentId().equals(oldDocumentId)) {
				boolean isUpdated = update(entry, newDocumentId);
				addEntry(entry);
				if (!isUpdated) {
					entry.setValidEntry(false);
				}
			}
		}
		// Ends the parking started by packageBeingUpdated.
		savedEntries.removeAllElements();
	}
	
	/* (non-Javadoc)
	 * @see com.belrilor.mdp.history.BaseManager#packageUpdated(java.lang.String)
	 */
	public void packageUpdated(String documentId) {
		// Same as the two-id version with the id unchanged.
		for (int i = 0; i < savedEntries.size(); i++) {
			HistoryEntry entry = (HistoryEntry)savedEntries.elementAt(i);
			if (entry.getDocumentId() != null && entry.getDocumentId().equals(documentId)) {
				boolean isUpdated = update(entry, documentId);
				addEntry(entry);
				if (!isUpdated) {
					entry.setValidEntry(false);
				}
			}
		}
		savedEntries.removeAllElements();
	}

	public void packagesAppeared() {
		TitleManager titleManager = TitleManager.getInstance();
		// Only turns entries valid; entries whose title is still missing keep their current flag.
		for (int i = 0; i < entries.size(); i++) {
			HistoryEntry entry = (HistoryEntry)entries.elementAt(i);
			if (entry != null && entry.getDocumentId() != null && titleManager.getTitle(entry.getDocumentId()) != null) {
				entry.setValidEntry(true);
			}
		}
	}

	public void packagesDisappeared() {
		TitleManager titleManager = TitleManager.getInstance();
		// Only turns entries invalid when TitleManager no longer has a title for their document;
		// it never marks any valid.
		for (int i = 0; i < entries.size(); i++) {
			HistoryEntry entry = (HistoryEntry)entries.elementAt(i);
			if (entry != null && entry.getDocumentId() != null && titleManager.getTitle(entry.getDocumentId()) == null) {
				entry.setValidEntry(false);
			}
		}
	}
	
	/**
	 * Unmount Medalert Entries
	 */
	public void unmountMedAlertEntries(){
		// Entries stay in the list; only their unmount flag is set for this fixed document id,
		// matched ignoring case.
		Vector unmountentries = new Vector();
		for (int i = 0; i < entries.size(); i++) {
			HistoryEntry entry = (HistoryEntry)entries.elementAt(i);
			if (entry != null && entry.getDocumentId() != null && entry.getDocumentId().equalsIgnoreCase("K2UFDATA")) {
				unmountentries.addElement(entry);
			}
		}
		for (int i = 0, n = unmountentries.size(); i < n; i++) {
			((HistoryEntry)unmountentries.elementAt(i)).setMedAlertUnMountEntry(true);
		}
	}
	/**
	 * mount medalert Entries
	 */
	public void mountMedAlertEntries(){
		// Clears the flag that unmountMedAlertEntries sets, for the same entries.
		Vector mountedentries = new Vector();
		for (int i = 0; i < entries.size(); i++) {
			HistoryEntry entry = (HistoryEntry)entries.elementAt(i);
			if (entry != null && entry.getDocumentId() != null && entry.getDocumentId().equalsIgnoreCase("K2UFDATA")) {
				mountedentries.addElement(entry);
			}
		}
		for (int i = 0, n = mountedentries.size(); i < n; i++) {
			((HistoryEntry)mountedentries.elementAt(i)).setMedAlertUnMountEntry(false);
		}
	}
	
}
