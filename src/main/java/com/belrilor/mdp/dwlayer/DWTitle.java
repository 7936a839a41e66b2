/*
 * Keeps a writable title's topics, indices, table of contents, attributes and notifications in
 * memory and persists them through a DataSource under the title's document id. Topics are held
 * twice: in a hash keyed by URL for lookup and in a vector whose position is the topic's ordinal.
 * load and the lazy init path fill the title from the master record file through deserialize, and
 * the config file supplies ids, name, category and attributes through readConfig. commit writes
 * both files only when the title is dirty. mergeTitle copies another title into this one and rolls
 * back its topics if any step throws.
 */
package com.belrilor.mdp.dwlayer;

import com.belrilor.mdp.art.DataSource;
import com.belrilor.mdp.art.Index;
import com.belrilor.mdp.art.IndexEntry;
import com.belrilor.mdp.art.Notification;
import com.belrilor.mdp.art.NotificationManager;
import com.belrilor.mdp.art.Reference;
import com.belrilor.mdp.art.Title;
import com.belrilor.mdp.art.TitleManager;
import com.belrilor.mdp.art.Toc;
import com.belrilor.mdp.art.Topic;
import com.belrilor.mdp.art.WritableIndex;
import com.belrilor.mdp.art.WritableTitle;
import com.belrilor.mdp.art.WritableTitleException;
import com.belrilor.mdp.art.WritableToc;
import com.belrilor.mdp.art.WritableTopic;
import com.belrilor.mdp.security.ProductInfo;
import com.belrilor.mdp.security.UnlockCode;
import com.belrilor.mdp.ui.branding.ElementFactory;
import com.belrilor.mdp.ui.branding.NavigationItem;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class DWTitle extends WritableTitle {
	/**
	 * URL to DWTopic map; it drives URL lookup, prefix search and getTopicCount, and deleteTopic
	 * removes entries from it outright.
	 */
	private Hashtable dwTopicsHash;
	/**
	 * Ordinal-indexed list of topics; deleteTopic sets a slot to null instead of removing it, so
	 * other topics keep their ordinals and every reader here skips or tolerates null entries.
	 */
	private Vector dwTopicsVector;
	private DataSource dataSource;
	/**
	 * Memory type handed to every DataSource open call for this title.
	 */
	private int myMemoryLocation;

	/**
	 * Resets collections to empty; besides the constructors, commit calls it after a failed write,
	 * so in-memory topics, indices and notifications are dropped before the exception is rethrown.
	 */
	private void initialize() {
		this.indices = new Index[0];
		this.dwTopicsHash = new Hashtable();
		this.dwTopicsVector = new Vector();
		this.sectionNames = new String[0];
		this.sectionAbbreviations = new String[0];
		this.attributes = new Hashtable();
		this.notifications = new Notification[0];
		initDone(4);
	}

	/**
	 * Builds an empty title from a given display name; it starts not dirty, so a commit writes
	 * nothing until a topic, index or toc is created.
	 */
	public DWTitle(int memType, DataSource dataSource, String docId,
			String displayName) throws IOException {
		this.dataSource = dataSource;
		myMemoryLocation = memType;
		this.documentId = docId;
		this.displayName = displayName;
		initDone(1);
		this.isDirty = false;
		initialize();
	}

	/**
	 * Builds a title whose settings come from a config stream; initialize runs first so
	 * collections exist, and readConfig may then replace the given document id with the one stored
	 * in the stream.
	 */
	public DWTitle(int memType, DataSource dataSource, String docId,
			DWDataInputStream dis) throws IOException {
		this.dataSource = dataSource;
		myMemoryLocation = memType;
		this.documentId = docId;
		initialize();
		readConfig(dis);
	}

	public int getMemoryLocation() {
		return myMemoryLocation;
	}

	public DataSource getDataSource() {
		return dataSource;
	}

	public ProductInfo unlock(UnlockCode unlockCode) {
		return null;
	}

	public boolean isUnlocked() {
		return true;
	}

	public void lock() {
	}

	public boolean isOTAHidden() {
		return false;
	}

	public boolean areNotificationsHidden() {
		return false;
	}

	public boolean isPasswordProtected() {
		return false;
	}

	public boolean isDRMProtected() {
		return false;
	}

	public boolean hasDailyTopic() {
		return false;
	}

	public Topic getTopic(String topicUrl) {
		return getWritableTopic(topicUrl);
	}

	/**
	 * Returns null for a deleted ordinal; an ordinal at or past the vector size makes
	 * Vector.elementAt throw.
	 */
	public Topic getTopic(int ordinal) {
		return (Topic) dwTopicsVector.elementAt(ordinal);
	}

	/**
	 * Each result slot mirrors the ordinal at the same position, with null for a deleted topic.
	 */
	public String[] getTopicNames(int[] ordinals) {
		String[] topicNames = new String[ordinals.length];
		for (int i = 0; i < ordinals.length; i++) {
			Topic t = (Topic) dwTopicsVector.elementAt(ordinals[i]);
			if (t != null) {
				topicNames[i] = t.getDisplayName();
			} else {
				topicNames[i] = null;
			}
		}
		return topicNames;
	}

	public Topic[] getTopics(String urlPrefix) {
		return getTopics(urlPrefix, true);
	}

	/**
	 * One leading "../" is stripped, then every hash key is tested with startsWith or equals; for
	 * example "../news/" becomes "news/" and matches "news/a.html". The order of the result
	 * follows Hashtable enumeration, so callers get no fixed order.
	 */
	private Topic[] getTopics(String url, boolean isPrefix) {

		if (url.startsWith("../")) {
			url = url.substring(3);
		}
		Vector topics = new Vector();
		if (isPrefix) {
			Enumeration e = dwTopicsHash.keys();
			while (e.hasMoreElements()) {
				String topicUrl = (String) e.nextElement();
				if (topicUrl.startsWith(url)) {
					topics.addElement(dwTopicsHash.get(topicUrl));
				}
			}
		} else {
			Enumeration e = dwTopicsHash.keys();
			while (e.hasMoreElements()) {
				String topicUrl = (String) e.nextElement();
				if (topicUrl.equals(url)) {
					topics.addElement(dwTopicsHash.get(topicUrl));
				}
			}
		}

		Topic[] tempTopics = new Topic[topics.size()];
		topics.copyInto(tempTopics);
		return tempTopics;
	}

	public Topic[] getTopics(String key, String value) {
		return null;
	}

	public NavigationItem[] getNavigationItems(ElementFactory elementFactory) {
		return null;
	}

	public String getTempUrl() {
		return null;
	}

	public Reference createReference(String url, String baseTopicUrl) {
		return new DWReference(this, url, baseTopicUrl);
	}

	public boolean isCompressed() {
		return false;
	}

	public Reference createReference(DWTopic topic) {
		return new DWReference(topic);
	}

	/**
	 * Returns null when the data source yields no stream, which load treats as "nothing stored".
	 */
	DataInputStream openDataInputStream(String documentId, String fileName)
			throws IOException {
		InputStream is = dataSource.openInputStream(myMemoryLocation,
				documentId, fileName);

		return (is != null) ? new DataInputStream(is) : null;
	}

	/**
	 * Append mode opens an appending stream; otherwise an atomic output stream is used, which is
	 * what commit requests for both of its files.
	 */
	protected DataOutputStream openDataOutputStream(String url, boolean append)
			throws IOException {
		OutputStream os = null;
		if (append) {
			os = dataSource.openOutputStreamAndAppend(myMemoryLocation,
					documentId, url);
		} else {
			os = dataSource.openAtomicOutputStream(myMemoryLocation,
					documentId, url);
		}
		return (os != null) ? new DataOutputStream(os) : null;
	}

	/**
	 * The ordinal is the vector position after appending; since deleted slots stay as nulls, a
	 * vector of three slots with one null gives the new topic ordinal 3, and ordinals are not
	 * reused.
	 */
	public WritableTopic createWritableTopic(String url)
			throws WritableTitleException {
		if (dwTopicsHash.containsKey(url))
			throw new WritableTitleException(
					"DWTitle.createWritableTopic():"
							+ "Cannot create topic, which exists already");
		DWTopic topic = new DWTopic(this, url);
		dwTopicsHash.put(url, topic);
		dwTopicsVector.addElement(topic);
		topic.setOrdinal(dwTopicsVector.size() - 1);
		setDirty(true);
		return topic;
	}

	/**
	 * The new index is numbered with the old array length and the array is copied into one a slot
	 * longer.
	 */
	public WritableIndex createWritableIndex(String indexName, int type) {
		DWIndex index = new DWIndex(this, indexName, type, indices.length);
		Index tempIndices[] = new Index[indices.length + 1];
		System.arraycopy(indices, 0, tempIndices, 0, indices.length);
		tempIndices[indices.length] = index;
		indices = tempIndices;
		setDirty(true);
		return index;
	}

	/**
	 * Replaces any existing toc rather than merging into it.
	 */
	public WritableToc createWritableToc(String tocName) {
		DWToc dwToc = new DWToc(this, tocName);
		toc = dwToc;
		setDirty(true);
		return dwToc;
	}

	public WritableTopic getWritableTopic(String url) {
		return (WritableTopic) dwTopicsHash.get(url);
	}

	/**
	 * Linear search by display name; the first match wins and null means no index has that name.
	 */
	public WritableIndex getWritableIndex(String indexName) {
		WritableIndex writableIndex = null;
		for (int i = 0; i < indices.length; i++) {
			Index index = indices[i];
			if (index.getDisplayName().equals(indexName)) {
				writableIndex = (WritableIndex) index;
				break;
			}
		}
		return (WritableIndex) writableIndex;
	}

	public WritableToc getWritableToc() {
		return (WritableToc) toc;
	}

	/**
	 * Unlinks the topic from both collections, lets it clean up, drops its notifications if a
	 * NotificationManager exists, deletes its stored data, and marks the title dirty; the
	 * data-source delete runs even when the URL was not a known topic.
	 */
	public void deleteTopic(String url) {
		DWTopic topic = (DWTopic) dwTopicsHash.remove(url);
		int index = dwTopicsVector.indexOf(topic);
		if (index > -1) {
			dwTopicsVector.setElementAt(null, index);
			if (topic != null)
				topic.clean();
		}
		NotificationManager nm = TitleManager.getInstance()
				.getNotificationManager();
		if (nm != null) {

			nm.deleteNotificationsForTopic(documentId, url);
		}
		dataSource.delete(documentId, url);
		isDirty = true;
	}

	/**
	 * Index entries are removed from every live topic before the index leaves the array;
	 * indicesForTopicLinking is set to null so the next reader rebuilds it without the deleted
	 * index.
	 */
	public void deleteIndex(String indexName) {
		WritableIndex index = getWritableIndex(indexName);
		if (index != null) {
			int topicVecLen = dwTopicsVector.size();
			DWTopic dwTopic;
			Index tempIndex;
			int i;
			for (i = 0; i < topicVecLen; i++) {
				dwTopic = (DWTopic) dwTopicsVector.elementAt(i);
				if (dwTopic != null) {
					dwTopic.deleteIndexEntriesForIndex(index);
				}
			}
			Vector tempIndices = new Vector();
			for (i = 0; i < indices.length; i++) {
				tempIndex = indices[i];
				if (!tempIndex.getDisplayName().equals(indexName))
					tempIndices.addElement(tempIndex);
			}
			indices = new Index[tempIndices.size()];
			tempIndices.copyInto(indices);
			indicesForTopicLinking = null;
			isDirty = true;
		}
	}

	public void deleteToc() {
	}

	protected void removeNotification(WritableTopic topic) {
	}

	protected void unload() {
	}

	/**
	 * The master record holds the serialized indices, toc and topics; the config file holds ids,
	 * display name and attributes.
	 */
	private static final String FILENAME_MASTER_RECROD = "MasterRecord.bin";
	public static final String CONFIG_FILE = "dwtitle.cfg";

	/**
	 * A missing master record returns quietly and keeps the current state; read errors are
	 * printed, not thrown, and the stream is closed in every case.
	 */
	public void load() {
		DWDataInputStream dwDis = null;
		try {
			DataInputStream is = openDataInputStream(documentId,
					FILENAME_MASTER_RECROD);
			if (is == null)
				return;

			dwDis = new DWDataInputStream(is);
			deserialize(dwDis, 0);
		} catch (IOException e) {
			System.out.println("DWTitle.load():unable to read file:"
					+ FILENAME_MASTER_RECROD + " e:" + e);
		} finally {
			DataSource.close(dwDis);
		}
	}

	/**
	 * Synchronized so two commits do not interleave writes. The master record is written before
	 * the config file; if the config stream cannot be opened the method returns after the master
	 * record alone. serialize clears isDirty, so a second commit without changes writes nothing.
	 */
	public synchronized void commit() throws Exception {
		if (isDirty) {
			DWDataOutputStream dwDos = null;
			try {
				DataOutputStream dos = openDataOutputStream(
						FILENAME_MASTER_RECROD, false);
				if (dos != null) {
					dwDos = new DWDataOutputStream(dos);
					serialize(dwDos);
				}
			} catch (Exception e) {
				System.out.println("DWTitle.commit():unable to write file:"
						+ FILENAME_MASTER_RECROD + " e:" + e);
				initialize();
				throw e;
			} finally {
				DataSource.close(dwDos);
				dwDos = null;
			}

			try {

				DataOutputStream dos = openDataOutputStream(CONFIG_FILE, false);
				if (dos == null) {
					return;
				} else
					dwDos = new DWDataOutputStream(dos);
				writeConfig(dwDos);
			} catch (Exception e) {
				System.out.println("DWTitle.commit():unable to write file:"
						+ CONFIG_FILE + " e:" + e);
				initialize();
				throw e;
			} finally {
				DataSource.close(dwDos);
			}
		}

	}

	/**
	 * Layout: version 0, index count, toc flag, topic count, then each index, the toc if present,
	 * and the live topics. The count comes from the hash, which createWritableTopic and
	 * deleteTopic keep in step with the non-null vector entries. Topics get fresh consecutive
	 * ordinals: a vector [A, null, C] writes a count of 2, A as 0 and C as 1.
	 */
	protected void serialize(DWDataOutputStream dwDos) throws IOException {
		int structureVersion = 0;

		dwDos.writeInt(structureVersion);
		dwDos.writeInt(indices.length);
		dwDos.writeBoolean(toc != null);
		dwDos.writeInt(dwTopicsHash.size());

		for (int i = 0; i < indices.length; i++) {
			DWIndex dwIndex = (DWIndex) indices[i];
			dwIndex.serialize(dwDos);
		}

		if (toc != null) {
			DWToc dwToc = (DWToc) toc;
			dwToc.serialize(dwDos);
		}

		DWTopic dwTopic;
		int topicVecLen = dwTopicsVector.size();
		int validTopicsCounter = 0;
		for (int i = 0; i < topicVecLen; i++) {
			dwTopic = (DWTopic) dwTopicsVector.elementAt(i);
			if (dwTopic != null) {
				dwTopic.serialize(dwDos, validTopicsCounter++);
			}
		}
		this.isDirty = false;

	}

	/**
	 * Reads fields in the exact order serialize writes them; the stored structure version is
	 * discarded and the version argument is what each index, toc and topic constructor receives.
	 */
	protected void deserialize(DWDataInputStream dwDis, int version)
			throws IOException {

		// structure version
		dwDis.readInt();
		int noOfIndices = dwDis.readInt();
		boolean hasToc = dwDis.readBoolean();
		int noOfTopics = dwDis.readInt();

		this.indices = new Index[noOfIndices];
		int i = 0;
		for (; i < noOfIndices; i++) {
			DWIndex dwIndex = new DWIndex(this, i, dwDis, version);
			this.indices[i] = dwIndex;
		}

		if (hasToc) {
			this.toc = new DWToc(this, dwDis, version);
		}
		// Topics are appended in file order, so each one's position matches the compacted ordinal
		// serialize gave it.
		this.dwTopicsVector = new Vector(noOfTopics);
		for (i = 0; i < noOfTopics; i++) {
			DWTopic dwTopic = new DWTopic(this, dwDis, version);

			dwTopicsVector.addElement(dwTopic);
			dwTopicsHash.put(dwTopic.getUrl(), dwTopic);
		}

		// all topics are loaded, so sort the entries of every index
		for (i = 0; i < indices.length; i++) {
			WritableIndex wIndex = (WritableIndex) indices[i];
			wIndex.sortIndexEntries();
		}

		// Marks lazy initialization units as done so init is not asked for them again.
		initDone(12298);
	}

	/**
	 * Lazy loader: unit 1 reads only the config file, each other listed unit triggers a full load
	 * of the master record, and an unknown unit throws a RuntimeException.
	 */
	protected void init(int unit) {
		DWDataInputStream dwDis = null;
		switch (unit) {
		case 1: {
			try {
				dwDis = new DWDataInputStream(openDataInputStream(documentId,
						CONFIG_FILE));
				readConfig(dwDis);
			} catch (IOException e) {
				System.out.println("DWTitle.init():unable to load file:"
						+ CONFIG_FILE + " e:" + e);
			} finally {
				DataSource.close(dwDis);
			}
			break;
		}
		case 2:
		case 4:
		case 8:
		case 2048:
		case 4096:
		case 8192:
		case 16777216:
		case 33554432:
		case 1073741824: {
			load();
			initDone(1124087822);
			break;
		}
		default:
			throw new RuntimeException(getClass() + ": Unexpected"
					+ " lazy initialization: " + unit);
		}
	}

	/**
	 * Config layout: version, creator id, type id, category name, display name, attribute count
	 * and key/value pairs. An empty type id becomes "DATA", so creator "ABCD" with an empty type
	 * gives "ABCDDATA"; the config's id wins over the one passed in, and anything other than eight
	 * characters is rejected.
	 */
	private void readConfig(DWDataInputStream dwis) throws IOException {
		// structure version
		dwis.readInt();
		String creatorId = dwis.readISOString();
		String typeId = dwis.readISOString();
		if (typeId.length() == 0)
			typeId = "DATA";
		final String tempDocId = creatorId + typeId;
		if (!documentId.equals(tempDocId)) {
			System.out
					.println("DWTitle.readConfig: document IDs don't match!  "
							+ "Config file for " + documentId + " says "
							+ creatorId + typeId + "!");
			// take the document id from the config file
			documentId = tempDocId;
		}
		if (documentId.length() != 8)
			throw new IOException("Invalid document ID: " + documentId);
		final TitleManager titleManager = TitleManager.getInstance();
		category = titleManager.getCategory(dwis.readISOString());
		// An unknown category name falls back to the general category rather than failing.
		if (category == null) {
			category = TitleManager.CATEGORY_GENERAL;
		}
		displayName = dwis.readISOString();
		initDone(1);

		attributes = new Hashtable();
		int n = dwis.readInt();
		for (int i = 0; i < n; i++) {
			String key = dwis.readISOString();
			String value = dwis.readISOString();
			attributes.put(key, value);
		}
		initDone(4);
	}

	/**
	 * Writes structure version 1 and splits the document id after four characters, so "ABCDDATA"
	 * becomes creator "ABCD" and type "DATA"; the category is written as an empty string.
	 */
	private void writeConfig(DWDataOutputStream dwos) throws IOException {
		int structureVersion = 1;
		dwos.writeInt(structureVersion);
		String creatorId = getDocumentId().substring(0, 4);
		String typeId = getDocumentId().substring(4);
		dwos.writeISOString(creatorId);
		dwos.writeISOString(typeId);
		dwos.writeISOString("");
		dwos.writeISOString(getDisplayName());
		dwos.writeInt(attributes.size());
		Enumeration e = (Enumeration) attributes.keys();
		while (e.hasMoreElements()) {
			String key = (String) e.nextElement();
			dwos.writeISOString(key);
			dwos.writeISOString((String) attributes.get(key));
		}
	}

	/**
	 * Counts only live topics, unlike the vector size, which still includes slots of deleted
	 * topics.
	 */
	public int getTopicCount() {
		return dwTopicsHash.size();
	}

	/**
	 * Merges in a fixed order: attributes, whose individual failures are ignored, then topics,
	 * each replacing any topic with the same URL, then indices, the toc and notifications. Returns
	 * the merged topic URLs, null for a null title, or an empty array after any exception, in
	 * which case every topic of the source title found here is deleted, together with its stored
	 * data.
	 */
	public String[] mergeTitle(Title title) {
		String[] mergedTopics = null;
		if (title == null) {
			return null;
		}
		Vector mergedTopicsV = new Vector();
		try {
			// title attributes
			Hashtable titleAttribs = title.getAttributes();
			if (titleAttribs != null) {
				Enumeration enumTitleAttribs = titleAttribs.keys();
				while (enumTitleAttribs.hasMoreElements()) {
					String key = (String) enumTitleAttribs.nextElement();
					String value = (String) titleAttribs.get(key);
					try {
						addAttribute(key, value);
					} catch (Exception e) {
					}
				}
			}

			// topics
			int topicCount = title.getTopicCount();
			for (int k = 0; k < topicCount; k++) {
				Topic topic = title.getTopic(k);
				mergeTopic(topic);
				mergedTopicsV.addElement(topic.getUrl());
			}

			// indices
			Index[] indices = title.getIndices();
			for (int m = 0; m < indices.length; m++) {
				Index index = indices[m];
				mergeIndex(index);
			}

			// toc
			Toc toc = title.getToc();
			if (toc != null)
				mergeToc(toc);

			// notifications
			Notification[] notifications = title.getNotifications();
			if (notifications != null) {
				for (int i = 0, n = notifications.length; i < n; i++) {
					Notification ntf = notifications[i];
					String topicUrl = ntf.getTopicURL();
					// A notification whose topic URL is not in this title makes getWritableTopic
					// return null, and the resulting exception sends the whole merge into the
					// rollback below.
					getWritableTopic(topicUrl).addNotification(ntf);
				}
			}

			// successfully merged, return the urls of the merged topics
			mergedTopics = new String[mergedTopicsV.size()];
			mergedTopicsV.copyInto(mergedTopics);
			this.isDirty = true;
		} catch (Exception e) {
			System.out
					.println("DWTitle.mergeTitle():unable to merge title e:"
							+ e);
			// cleanup
			int topicCount = title.getTopicCount();
			for (int k = 0; k < topicCount; k++) {
				Topic topic = title.getTopic(k);
				String topicUrl = topic.getUrl();
				WritableTopic wTopic = getWritableTopic(topicUrl);
				if (wTopic != null) {
					deleteTopic(topicUrl);
				}
			}
			mergedTopics = new String[0];
		}
		return mergedTopics;
	}

	/**
	 * With allowRecreation an existing topic is deleted first, otherwise a WritableTitleException
	 * is thrown; the new topic then gets the source's name, attributes, with failing ones skipped,
	 * and keywords with their cookie arrays.
	 */
	private DWTopic checkAndInitTopic(Topic topic, boolean allowRecreation)
			throws Exception {
		String topicUrl = topic.getUrl();
		WritableTopic wTopic = getWritableTopic(topicUrl);
		if (wTopic != null) {
			if (allowRecreation) {
				deleteTopic(topicUrl);
			} else {
				throw new WritableTitleException("Topic already existed");
			}
		}
		wTopic = createWritableTopic(topicUrl);
		wTopic.setName(topic.getDisplayName());
		// set attributes
		Enumeration enumTopicAttribs = topic.attributeKeys();
		while (enumTopicAttribs.hasMoreElements()) {
			String key = (String) enumTopicAttribs.nextElement();
			String value = topic.getAttribute(key);
			try {
				wTopic.addAttribute(key, value);
			} catch (Exception e) {
			}
		}
		// set keywords
		Hashtable topicKeywords = topic.getAllKeywords();
		if (topicKeywords != null) {
			Enumeration enumKeywords = topicKeywords.keys();
			while (enumKeywords.hasMoreElements()) {
				String key = (String) enumKeywords.nextElement();
				String[] cookies = (String[]) topicKeywords.get(key);
				wTopic.addKeyword(key, cookies);
			}
		}
		return (DWTopic) wTopic;
	}

	/**
	 * Binary topics copy their content from a stream that is closed even when copying fails; plain
	 * topics copy each section with its name and abbreviation taken from the same array position.
	 * Other topic kinds keep only name, attributes and keywords.
	 */
	private void mergeTopic(Topic topic) throws Exception {
		DWTopic wTopic;
		try {
			wTopic = checkAndInitTopic(topic, true);
		} catch (Exception e) {
			throw e;
		}
		if (topic.isBinaryTopic()) {
			InputStream is = topic.openInputStream();
			try {
				wTopic.setBinaryContent(is);
			} catch (Exception e) {
				throw e;
			} finally {
				DataSource.close(is);
			}
		} else if (topic.isPlainTopic()) {
			int sectionCount = topic.getSectionCount();
			String[] sectionNames = topic.getSectionNames();
			String[] shortSectionNames = topic.getSectionAbbreviations();
			for (int i = 0; i < sectionCount; i++) {
				byte[] data = topic.getSection(i);
				wTopic.addSectionContent(sectionNames[i], shortSectionNames[i],
						data);
			}
		}
	}

	/**
	 * Reuses an index of the same name or creates one with type 1, 2 for a check index or 4 for a
	 * special search index, then merges attributes and every entry.
	 */
	private void mergeIndex(Index index) {
		// find the index
		String indexName = index.getDisplayName();
		WritableIndex wIndex = getWritableIndex(indexName);
		if (wIndex == null) {
			// create the index here
			int indexType = 1;
			if (index.isCheckIndex()) {
				indexType = 2;
			} else if (index.isSpecialSearchIndex()) {
				indexType = 4;
			}
			wIndex = createWritableIndex(indexName, indexType);
		}

		Hashtable indexAttribs = index.getAttributes();
		if (indexAttribs != null) {
			Enumeration enumIndexAttribs = indexAttribs.keys();
			while (enumIndexAttribs.hasMoreElements()) {
				String key = (String) enumIndexAttribs.nextElement();
				String value = (String) indexAttribs.get(key);
				try {
					wIndex.addAttribute(key, value);
				} catch (Exception e) {
				}
			}
		}
		int indexEntryCount = index.getCount();
		for (int i = 0; i < indexEntryCount; i++) {
			IndexEntry iEntry = index.getEntry(i);
			mergeIndexEntry(wIndex, iEntry);
		}
	}

	/**
	 * Only references to topics already present here are copied, which is why mergeTitle merges
	 * topics before indices; each copy is a new reference with no base topic URL and the source's
	 * display name.
	 */
	private void mergeIndexEntry(WritableIndex wIndex, IndexEntry iEntry) {
		Reference[] references = iEntry.getReferences();
		for (int j = 0; j < references.length; j++) {
			String refUrl = references[j].getTopicUrl();
			WritableTopic wTopic = getWritableTopic(refUrl);
			if (wTopic != null) {
				String url = references[j].getUrl();
				DWReference ref = (DWReference) createReference(url, null);
				ref.setDisplayName(references[j].getDisplayName());
				wTopic.addIndexEntry(wIndex, iEntry.getDisplayName(), ref);
			}
		}
	}

	private void mergeToc(Toc toc) {
		// NOP
	}

	boolean hidesSingleTagSectionHeaders() {
		return false;
	}

	void loadReferenceNames(Vector references) {
		return;
	}

	void setVersion(String version) {
		return;
	}

	/**
	 * Grows the array by one, treating a null array as empty.
	 */
	public void addNotification(Notification notification) {
		int currSize = 0;
		if (notifications != null) {
			currSize = notifications.length;
		}
		Notification[] temp = new Notification[currSize + 1];
		if (notifications != null && notifications.length > 0) {
			System.arraycopy(notifications, 0, temp, 0, notifications.length);
		}
		temp[currSize] = notification;

		this.notifications = temp;
		initDone(1073741824);
	}

	/**
	 * Matches by identity, so every occurrence of this exact object is removed and equal copies
	 * stay.
	 */
	public void removeNotification(Notification notification) {
		if (notifications != null) {
			Vector temp = new Vector();
			for (int i = 0; i < notifications.length; i++) {
				Notification n = notifications[i];
				if (n != notification)
					temp.addElement(n);
			}
			notifications = new Notification[temp.size()];
			temp.copyInto(notifications);
		}
	}

	/**
	 * Rebuilds the notification list from scratch out of the published notifications of the given
	 * topics, then lets the NotificationManager, if present, reload this title.
	 */
	public void activateNotifications(Vector topics) {
		notifications = null;
		for (int i = 0; i < topics.size(); i++) {
			WritableTopic t = (WritableTopic) topics.elementAt(i);
			Vector ntfs = t.getPublishedNotifications();
			if (ntfs != null) {
				for (int j = 0, m = ntfs.size(); j < m; j++) {
					Notification ntf = (Notification) ntfs.elementAt(j);
					addNotification(ntf);
				}
			}
		}
		NotificationManager nm = TitleManager.getInstance()
				.getNotificationManager();
		if (nm != null) {
			nm.reinitializeWritableTitle(this);
		}
	}
}
