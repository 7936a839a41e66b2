/*
 * Reads one ACT document through its DataSource. The constructor reads only the install config,
 * which sets the document ID, base file name, category, group and attributes. Header, indices,
 * tags, table of contents, attribute index and notifications are loaded later when init is asked
 * for their lazy-load bits, and each loader calls initDone only after it succeeds, logging any
 * failure instead of throwing. Topic lookups open a fresh stream per call, use the quick URL table
 * and the fixed 20-byte file entries to locate names and records, read in ascending file order and
 * return results in the caller's order. productId holds the unlock state that isUnlocked and lock
 * rely on.
 */
package com.belrilor.mdp.act;

import com.belrilor.mdp.art.DataSource;
import com.belrilor.mdp.art.Formulary;
import com.belrilor.mdp.art.Index;
import com.belrilor.mdp.art.IndexEntry;
import com.belrilor.mdp.art.Notification;
import com.belrilor.mdp.art.Reference;
import com.belrilor.mdp.art.Title;
import com.belrilor.mdp.art.TitleManager;
import com.belrilor.mdp.art.Topic;
import com.belrilor.mdp.impl.ArraysImpl;
import com.belrilor.mdp.security.ProductInfo;
import com.belrilor.mdp.security.UnlockCode;
import com.belrilor.mdp.ui.branding.ElementFactory;
import com.belrilor.mdp.ui.branding.ElementParser;
import com.belrilor.mdp.ui.branding.NavigationItem;
import com.belrilor.mdp.util.DateUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

/**
* ACT document
*
*/
public final class ActTitle extends Title {

	/**
	 * If the collapse/expand indicator should be shown in the section list.
	 */
	protected static final int ATTR_COLLSORT = 0x0001;

	/**
	 * If the Title requires a password/registration
	 */
	protected static final int ATTR_PASSWORD = 0x0002;

	/**
	 * If the Title is DRM protected
	 */
	protected static final int ATTR_DRM = 0x0004;

	/**
	 * If any section contains the “__anchors_” tag
	 */
	protected static final int ATTR_ANCHORS = 0x0008;

	/**
	 * If all notifications are hidden
	 */
	protected static final int ATTR_HIDENOTI = 0x0010;

	/**
	 * If the Over the Air Update (OTA) should be disabled for this document
	 */
	protected static final int ATTR_HIDEOTA = 0x0020;

	/**
	 * If this title offers the Daily Topic and Topic of the Week features to the user.
	 */
	protected static final int ATTR_DAILYTOPIC = 0x0040;

	/**
	 * If the Title should allow printing
	 */
	protected static final int ATTR_PRINT = 0x0400;

	/**
	 * If the section tabs should hidden
	 */
	protected static final int ATTR_HIDETABS = 0x0800;

	/**
	 * Marker in the quick URL table for "no value"
	 */
	static final int NO_ORDINAL = 0xFFFF;

	/**
	 * Location (in the ACT file) of the "number of topics" field
	 */
	static final int NUMBEROF_TOPICS_OFFSET = 0x004C;

	/**
	 * Location (in the ACT file) of the first file entry
	 */
	static final int FILEENTRY_OFFSET = 0x0050;

	/**
	 * Size of a file entry in bytes
	 */
	static final int FILEENTRY_SIZE = 20;

	/**
	 * Number of entries in the quick URL table
	 */
	static final int QUICKURL_SIZE = 62;

	/**
	 * Name of the hidden index
	 */
	protected static final String HIDDEN_INDEX_NAME = "__hidden__";

	/**
	 * Source of every stream this title opens, always keyed by documentId plus a file name built
	 * from baseFileName.
	 */
	private DataSource dataSource;
	private int memoryLocation;
	private String baseFileName;
	private String actSuffix;
	/**
	 * Header bitfield tested against the ATTR_ constants; meaningful only after the header has
	 * been read (init bit 2).
	 */
	protected int flags;
	private int format;
	private int indexCount;
	private ActIndex attributeIndex;
	private ActIndex hiddenIndex;
	private NavigationItem[] navigationItems;
	private String docName;
	private String productId;
	/**
	 * 16 header bytes that unlock passes to ActUtils.isControlValid to match a product ID against
	 * this document.
	 */
	private byte[] control;
	private ActFormulary formulary;
	/**
	 * 62 header entries, one per leading URL character (0-9, A-Z, a-z), each holding the first
	 * topic ordinal for that character or NO_ORDINAL.
	 */
	private int[] quickUrlOrdinals;
	private Vector categorySuffixes;
	/**
	 * Size of the .act header in bytes; binary topic record offsets are counted from this point.
	 */
	private int headerSize;
	/**
	 * Absolute .act offset of the topic-name string pool, derived in readHeader.
	 */
	private int stringPoolOffset;
	/**
	 * Number of unused file entries that follow the live ones; readHeader must skip these as well
	 * to reach the quick URL table.
	 */
	private int freeFileEntryCount;

	/**
	 * The stream is the install config; only readConfig runs here, so the header and all other
	 * files are read later on first use.
	 */
	public ActTitle(DataSource dataSource, int location, String docId, ActDataInputStream is)
	throws IOException {

		this.dataSource = dataSource;
		documentId = docId;
		memoryLocation = location;
		actSuffix = ".act";
		categorySuffixes = new Vector();
		// Copied into a Vector so each title has its own suffix list instead of sharing the
		// ActUtils array.
		for (int i = 0; i < ActUtils.CATEGORY_SUFFIXES.length; i++) {
			categorySuffixes.addElement(ActUtils.CATEGORY_SUFFIXES[i]);
		}

		readConfig(is);
	}

	/**
	 * Builds a view of the same document backed by another ACT file. alternateFileName must
	 * contain a '.'; otherwise lastIndexOf returns -1 and substring throws
	 * StringIndexOutOfBoundsException.
	 */
	ActTitle(ActTitle old, String alternateFileName) throws IOException {
		dataSource = old.dataSource;
		documentId = old.documentId;
		memoryLocation = old.memoryLocation;
		baseFileName = old.baseFileName;
		displayName = old.displayName;

		int i = alternateFileName.lastIndexOf('.');
		// Splits at the last dot, so "name.v2.act" gives base "name.v2" and suffix ".act".
		baseFileName = alternateFileName.substring(0, i);
		actSuffix = alternateFileName.substring(i);

		ActDataInputStream is = null;
		try {
			is = openDataInputStream(documentId, baseFileName + actSuffix);
			// The header is read at once from the alternate file; a failure here propagates to the
			// caller, unlike loadHeader.
			readHeader(is);
		} finally {
			DataSource.close(is);
		}

		indices = new Index[0];
		navigationItems = null;
		// 50343937 is 1 + 4096 + 8192 + 16777216 + 33554432, which marks indices, TOC, tags and
		// attribute index as done, so this view never loads them and keeps the empty indices
		// array. Bit 2 is not marked, so a later checkInit(2) rereads the header through
		// loadHeader from the same alternate file.
		initDone(50343937);
	}

	ActDataInputStream openDataInputStream(String docId, String fileName)
		throws IOException {
		InputStream is = dataSource.openInputStream(docId, fileName);
		// Returns null when the source has no such file; callers that use the result directly fail
		// inside their own try blocks.
		return is != null ? new ActDataInputStream(is) : null;
	}

	public DataSource getDataSource() {
		return dataSource;
	}

	public int getMemoryLocation() {
		return memoryLocation;
	}

	public String getDocumentName() {
		checkInit(2);
		return docName;
	}

	String getProductId() {
		return productId;
	}

	Vector getCategorySuffixes() {
		return categorySuffixes;
	}

	ActIndex getHiddenIndex() {
		checkInit(4096);
		return hiddenIndex;
	}

	ActIndex getAttributeIndex() {
		checkInit(33554432);
		return attributeIndex;
	}

	public void setVersion(String v) {
		version = v;
	}

	/**
	 * Needs the header for control and the release date. Returns the first decoded product whose
	 * ID matches control, even if it is locked for this release; productId is set only when the
	 * product is not locked for getReleaseDate(). Returns null when the checksum fails against the
	 * device ID or no product matches.
	 */
	public ProductInfo unlock(UnlockCode code) {
		checkInit(2);

		boolean checked = code.isChecksumValid(dataSource.getDeviceId());

		if (checked) {
			ProductInfo[] products = code.decodeBundleString();
			for (int i = 0; i < products.length; i++) {
				ProductInfo product = products[i];
				if (ActUtils.isControlValid(product.getId(), control) == true) {
					if (!product.isLocked(getReleaseDate())) {
						productId = product.getId();
					}
					return product;
				}
			}
		}
		return null;
	}

	public void lock() {
		productId = null;
	}

	public boolean isUnlocked() {
		// A title without the DRM flag is always unlocked; a DRM title is unlocked only after
		// unlock has set productId.
		return !isDRMProtected() || productId != null;
	}

	public boolean isCompressed() {
		checkInit(4096);
		// True when the .idx file declared at least one visible index; loads the indices first if
		// needed.
		return indexCount > 0;
	}

	private void loadIndices() {
		ActDataInputStream is = null;

		try {
			// Leaves an empty array in place, so if the .idx read fails, callers see no indices
			// rather than a stale array.
			indices = new ActIndex[0];

			is = openDataInputStream(documentId, baseFileName + ".idx");
			readIndexCount(is);
			DataSource.close(is);

			indices = new ActIndex[indexCount];
			// Runs one step past indexCount: positions 0 to indexCount-1 are the visible indices,
			// and position indexCount becomes the hidden index. For indexCount 3, the visible
			// suffixes are .i00, .i01 and .i02, and .i03 is hidden.
			for (int i = 0; i <= indexCount; i++) {
				String suffix = ".i";
				if (i < 10) {
					suffix += "0" + i;
				} else {
					suffix += i;
				}

				ActIndex index = new ActIndex(this, suffix, i);
				if (i == indexCount) {
					hiddenIndex = index;
				} else {
					indices[i] = index;
				}
			}

			initDone(4096);
		} catch (Throwable t) { // catch Errors as well!
			System.out.println("ActTitle.loadIndices: " + t);
		} finally {
			DataSource.close(is);
		}
	}

	private void loadNotifications() {
		ActDataInputStream is = null;

		try {
			notifications = new ActNotification[0];

			is = openDataInputStream(documentId, baseFileName + ".rpdb");
			if (is == null) {
				throw new IOException("RPDB file not found for '" + getDisplayName() + "'");
			}

			// Skips the fixed .rpdb header up to the record count; all record descriptors follow,
			// and the content records come after them.
			is.skipBytes(116);
			int notificationCount = is.readInt();

			Vector notificationsVector = new Vector();
			int i;
			for (i = 0; i < notificationCount; i++) {
				ActNotification notification = new ActNotification();
				notification.readRecordDescriptor(is);
				notificationsVector.addElement(notification);
			}

			// startOffset counts content bytes consumed after the descriptors, so each record's
			// content offset is reached by skipping only the gap. Records must appear in ascending
			// offset order; an offset behind startOffset is read from the current position without
			// skipping.
			int startOffset = 0;
			for (i = 0; i < notificationCount; i++) {
				ActNotification notification = (ActNotification)
					notificationsVector.elementAt(i);

				if (startOffset < notification.getContentRecordOffset()) {
					is.skip(notification.getContentRecordOffset() - startOffset);
					startOffset = notification.getContentRecordOffset();
				}

				int length = notification.getContentRecordSize();
				byte[] binaryData = readRecord(is, length);

				ByteArrayInputStream bais = new ByteArrayInputStream(binaryData);
				notification.readContent(bais);
				bais.close();

				startOffset += length;
			}

			Hashtable notificationsTable = new Hashtable();
			// Walks from the last notification back to the first, so removing the current element
			// never shifts one still to be visited. Expired ones are dropped. For repeated names,
			// the last one in the file is kept and each earlier duplicate's search terms are
			// merged into it.
			for (i = notificationsVector.size() - 1; i >= 0; i--) {
				Notification ntf = (Notification) notificationsVector.elementAt(i);
				if (ntf.isExpired()) {
					notificationsVector.removeElement(ntf);
				} else if (notificationsTable.containsKey(ntf.getName())) {
					Notification originalNotification = (Notification) notificationsTable.get(ntf.getName());
					originalNotification.addSearchTerms(ntf.getSearchTerms());
					notificationsVector.removeElement(ntf);
				} else {
					notificationsTable.put(ntf.getName(), ntf);
				}
			}

			notifications = new ActNotification[notificationsVector.size()];
			notificationsVector.copyInto(notifications);
			notificationsVector.removeAllElements();
			notificationsTable.clear();

			// 1073741824 is bit 30, the notifications bit that init maps to loadNotifications.
			initDone(1073741824);
		} catch (IOException ioe) {
			System.out.println("ActTitle.loadNotifications: " + ioe);
		} catch (Throwable t) { // catch Errors as well!
			System.out.println("ActTitle.loadNotifications: " + t);
		} finally {
			DataSource.close(is);
		}
	}

	private void loadAttributeIndex() {
		ActDataInputStream is = null;

		try {
			// The attribute index takes position indexCount + 1, one past the hidden index;
			// getIndexEntryName reaches it only through position -1.
			attributeIndex = new ActIndex(this, ".atr", indexCount + 1);
			initDone(33554432);
		} catch (Exception e) {
			System.out.println("ActTitle.loadAttributeIndex: " + e);
		} finally {
			DataSource.close(is);
		}
	}

	public Topic getTopic(String url) {
		Topic[] topics = getTopics(url, false);
		// Yields a topic only when the single-entry read returns exactly one; a null or empty
		// result becomes null.
		return (topics != null && topics.length == 1) ? topics[0] : null;
	}

	public Topic[] getTopics(String url) {
		return getTopics(url, true);
	}

	private Topic[] getTopics(String url, boolean more) {
		checkInit(2);
		// Bit 8 is one of the header bits, and loadHeader fills quickUrlOrdinals and count.
		checkInit(8);

		if (url.startsWith("../")) {
			url = url.substring(3);
		}

		// Maps the first URL character to a quick URL slot: '0'-'9' go to 0-9, 'A'-'Z' to 10-35
		// and 'a'-'z' to 36-61. For example 'B' is 66 - 55 = 11 and 'c' is 99 - 61 = 38. The URL
		// must be non-empty after "../" is stripped, because charAt(0) runs outside the try.
		int c = url.charAt(0);
		if (c >= '0' && c <= '9') {
			c -= '0';
		} else if (c >= 'A' && c <= 'Z') {
			c -= 'A' - 10;
		} else if (c >= 'a' && c <= 'z') {
			c -= ('a' - 10) - ('Z' - 'A' + 1);
		} else {
			return null; // invalid character
		}

		int startOrd = quickUrlOrdinals[c];
		if (startOrd == NO_ORDINAL) {
			return null; // no topics with the given first char (quick out!)
		}

		int endOrd = NO_ORDINAL;
		// The range ends at the next slot whose ordinal is set and differs from startOrd, because
		// slots with no topics may repeat the previous ordinal.
		while (endOrd == NO_ORDINAL && ++c < QUICKURL_SIZE) {
			endOrd = quickUrlOrdinals[c];
			if (endOrd == startOrd) {
				endOrd = NO_ORDINAL; // ignore empty entries
			}
		}
		// When no later slot is found, or that slot points at the last ordinal, the range runs to
		// count, so the final topics are included.
		if (endOrd == NO_ORDINAL || endOrd == count - 1) {
			endOrd = count;
		}

		// read all the descriptions for the topics in this range
		ActDataInputStream is = null;
		StringPoolReader spr = null;
		try {
			is = openDataInputStream(documentId, baseFileName + actSuffix);
			// The string pool is read through its own reader at stringPoolOffset, so topic names
			// can be fetched while the main stream moves forward through the file entries.
			spr = new StringPoolReader(this,
				documentId, baseFileName + actSuffix, stringPoolOffset);

			if (more) {
				return readTopicEntries(is, url, startOrd, endOrd, spr);
			} else {
				ActTopic topic = new ActTopic(this);
				topic.readTopicEntry(is, url, startOrd, endOrd, spr);
				return new Topic[] { topic };
			}
		} catch (Exception e) {
			// Do NOT throw exceptions because many times the ordinals won't exist!
			System.out.println("ActTitle.getTopics: " + e + ": " + url);
			// A failed read gives an empty array, not null; null means that no quick URL slot
			// matched.
			return new Topic[0];
		} finally {
			DataSource.close(is);
			if (spr != null) {
				spr.close();
			}
		}
	}

	public Topic[] getTopics(String key, String value) {
		checkInit(33554432);

		Topic[] topics;
		if (attributeIndex != null) {
			// Attribute entries are keyed as "key=value"; for example, key "drug" and value "x"
			// are looked up as "drug=x".
			String search = key + "=" + value;
			int ordinal = attributeIndex.ordinalOf(search);
			IndexEntry entry = attributeIndex.getEntry(ordinal);
			// ordinalOf gives where the text sorts; only the entry of that very text has the topics
			Reference[] refs = entry != null && search.equals(entry.getDisplayName())
				? entry.getReferences() : new Reference[0];

			int n = refs.length;
			topics = new Topic[n];
			for (int i = 0; i < n; i++) {
				topics[i] = refs[i].getTopic();
			}
		} else {
			// null means the attribute index has not been loaded; an empty array means the index
			// exists but has no exact match.
			topics = null;
		}
		return topics;
	}

	public NavigationItem[] getNavigationItems(ElementFactory elementFactory) {
		if (navigationItems == null) {
			// Attribute 24 names the topic whose first section describes the navigation items. The
			// parsed result is cached only when parsing succeeds, so a failure is retried on the
			// next call.
			String url = getAttribute(24);
			if (url == null) {
				return null;
			}

			if (url != null) {
				try {
					ElementParser parser = new ElementParser(
						getDocumentId(), url, elementFactory);
					// A URL that resolves to no single topic makes getTopic return null, and the
					// resulting NullPointerException is caught below and turned into a null
					// result.
					navigationItems = parser.parseNavigationItem(getTopic(url).getSection(0));
				} catch (Exception e) {
					System.out.println("ActTitle.getNavigationItems: " + e);
					return null;
				}
			}
		}
		return navigationItems;
	}

	/**
	 * Reads the entries of the topics in the given ordinal range whose
	 * URL starts with the given prefix.
	 */
	private Topic[] readTopicEntries(
		DataInputStream is, String prefix, int startOrd, int endOrd,
		StringPoolReader spr)
	throws IOException {

		// skip ahead to the entries for the appropriate topics
		is.skipBytes(startOrd * FILEENTRY_SIZE + FILEENTRY_OFFSET);

		Vector topicVector = new Vector();
		boolean foundTopics = false;

		// read in the data for each topic
		for (int ordinal = startOrd; ordinal < endOrd; ordinal++) {
			// Each 20-byte file entry holds an int name offset, an unsigned-short name size,
			// unsigned-short flags, then three ints: record offset, compressed size and
			// uncompressed size.
			int nameOffset = is.readInt(); //offset into name string pool
			int nameSize = is.readUnsignedShort(); //size of the topic name
			int topicFlags = is.readUnsignedShort();
			int recordOffset = is.readInt();
			int compressedSize = is.readInt();
			int uncompressedSize = is.readInt();

			String s = spr.readString(nameOffset, nameSize);
			// Names in the range are expected to be sorted, so reading stops at the first miss
			// after a match; misses before the first match are skipped.
			if (s != null && s.startsWith(prefix)) {
				topicVector.addElement(new ActTopic(
					this, s, ordinal,
					topicFlags, recordOffset, compressedSize, uncompressedSize));
				foundTopics = true;
			} else if (foundTopics) {
				break;
			}
		}

		Topic[] topics = new Topic[topicVector.size()];
		topicVector.copyInto(topics);
		return topics;
	}

	/**
	 * Reads one file entry by ordinal; any failure is logged and returns null.
	 */
	public Topic getTopic(int ordinal) {
		ActDataInputStream is = null;
		try {
			is = openDataInputStream(documentId, baseFileName + actSuffix);
			ActTopic topic = new ActTopic(this);
			topic.readTopicEntry(is, ordinal);
			return topic;
		} catch (Exception e) {
			System.out.println("ActTitle.getTopic: " + e);
			return null;
		} finally {
			DataSource.close(is);
		}
	}

	/**
	 * Ordinals must be strictly ascending, as readTopics requires; otherwise the IOException is
	 * logged and null is returned.
	 */
	public Topic[] getTopics(int[] ordinals) {
		ActDataInputStream is = null;

		try {
			is = openDataInputStream(documentId, baseFileName + actSuffix);
			Topic[] topics = readTopics(is, ordinals);
			return topics;
		} catch (Exception e) {
			System.out.println("ActTitle.getTopics: " + e);
		} finally {
			DataSource.close(is);
		}

		return null;
	}

	public String[] getTopicNames(int[] topicOrdinals) {
		String[] topicNames;
		// An empty ordinal array yields null instead of an empty name array.
		if (topicOrdinals.length == 0) {
			 topicNames = null;
		 } else {
			topicNames = new String[topicOrdinals.length];
			ActDataInputStream is = null;
			try {
				is = openDataInputStream(documentId, baseFileName + ".ttl");
				readTopicNames(is, topicOrdinals, topicNames);
			} catch(Exception e) {
				topicNames = null;
				System.out.println("ActTitle.getTopicNames: " + e);
			} finally {
				DataSource.close(is);
			}
		}

		return topicNames;
	}

	/**
	 * File entry fields kept beside the ActEntry fields so ActTopic can be built after the entries
	 * are reordered.
	 */
	class TopicEntry extends ActEntry{
		int recordOffset;
		int compressedSize;
		int uncompressedSize;
	}

	/*
	 * Helper function to read topic data in the order requested
	 */
	private Topic[] readTopics(ActDataInputStream is, int[] topicOrdinals)
	throws IOException {

		int n = topicOrdinals.length;
		Topic[] topics = new Topic[n];
		TopicEntry[] entries = new TopicEntry[n];

		int lastOrdinal = -1;
		// 80 is FILEENTRY_OFFSET; offset tracks the absolute stream position so that later skips
		// can be computed from file offsets.
		int offset = 80;
		is.skipBytes(offset);

		int i;
		for (i = 0; i < n; i++) {
			int ordinal = topicOrdinals[i];
			if (ordinal < lastOrdinal) {
				throw new IOException("ActTitle.readTopicEntries: Cannot read backwards");
			} else if (ordinal == lastOrdinal) {
				throw new IOException("ActTitle.readTopicEntries: Cannot read the same entry more than once");
			} else {
				// the stream is positioned right after the entry of lastOrdinal
	 			int skipOffset = (ordinal - lastOrdinal - 1) * FILEENTRY_SIZE;
				is.skipBytes(skipOffset);

				TopicEntry entry = new TopicEntry();
				entries[i] = entry;
				entry.position = i;
				entry.ordinal = ordinal;
				entry.offset = is.readInt();
				entry.size = is.readUnsignedShort();
				entry.countOrFlags = is.readUnsignedShort();
				entry.recordOffset = is.readInt();
				entry.compressedSize= is.readInt();
				entry.uncompressedSize = is.readInt();

				offset += skipOffset + FILEENTRY_SIZE;
				lastOrdinal = ordinal;
			}
		}

		// sort entries and read in data
		ArraysImpl.sort(entries, TopicEntry.getComparator());
		for (i = 0; i < n; i++) {
			TopicEntry entry = entries[i];

			int skipOffset = (int) (entry.offset - offset);
			is.skipBytes(skipOffset);

			// Reads size + 1 bytes for each name, and the position update below counts that extra
			// byte too.
			String url = is.readWinCEString(entry.size + 1);
			topics[entry.position] = new ActTopic(
				this, url, entry.ordinal, entry.countOrFlags, entry.recordOffset, entry.compressedSize, entry.uncompressedSize);
			offset += entry.size + skipOffset + 1;
		}

		return topics;
	}

	/*
	 * Helper function to read topic title data in the order requested
	 */
	private void readTopicNames(
		ActDataInputStream is, int[] topicOrdinals, String[] topicNames) throws IOException {

		// The .ttl file starts with the 4-byte "K2TL" tag, so the position is 4 after this check.
		String id = is.readWinCEString(4);
		if (!"K2TL".equals(id)) {
			throw new IOException("Unexpected ACT TITLE type: " + id);
		}

		int n = topicOrdinals.length;
		int lastOrdinal = -1;

		ActEntry[] actEntries = new ActEntry[n];
		int i;
		for (i = 0; i < n; i++) {
			int ordinal = topicOrdinals[i];
			// verify that ordinals are valid
			if (ordinal < lastOrdinal) {
				throw new IOException("ActTitle.readTopicNames: Cannot read backwards");
			} else if (ordinal == lastOrdinal) {
				throw new IOException("ActTitle.readTopicNames: Cannot read the same entry more than once");
			} else {
				ActEntry actEntry = new ActEntry();
				actEntries[i] = actEntry;
				actEntry.position = i;
				// Title records are 12 bytes each and start at byte 72; ordinal 3 gives 3 * 12 +
				// 72 = 108.
				actEntry.offset = ordinal * 12 + 72;
				lastOrdinal = ordinal;
			}
		}

		// sort the entries and load the offset & size for each topic title
		ArraysImpl.sort(actEntries, ActEntry.getComparator());
		int offset = 4;
		for (i = 0; i < n; i++) {
			ActEntry actEntry = actEntries[i];
			if (actEntry.offset != -1) {
				is.skipBytes(actEntry.offset - offset);
				offset = actEntry.offset + 12;
				actEntry.offset = is.readInt();
				actEntry.size = is.readUnsignedShort();
				// The last two record fields are read only to keep the stream position equal to
				// offset + 12.
				is.readUnsignedShort(); // unused
				is.readInt(); // unused
			}
		}

		// sort again and load the names
		ArraysImpl.sort(actEntries, ActEntry.getComparator());
		for (i = 0; i < n; i++) {
			ActEntry actEntry = actEntries[i];
			if (actEntry.offset != -1) {
				is.skipBytes(actEntry.offset - offset);
				String name = is.readWinCEString(actEntry.size + 1);
				topicNames[actEntry.position] = name;
				offset = actEntry.offset + actEntry.size + 1;
			}
		}
	}

	/**
	 * Return binary topic data given its ordinal.
	 */
	public byte[] getBinaryTopic(int ordinal) {
		// Returns null when the batch read fails; otherwise returns the single record.
		byte[][] binaryData = getBinaryTopics(new int[] { ordinal });
		return binaryData != null ? binaryData[0] : null;
	}

	public byte[][] getBinaryTopics(int[] ordinals) {
		checkInit(2);

		ActDataInputStream is = null;

		try {
			is = openDataInputStream(documentId, baseFileName + actSuffix);

			byte[][] binaryData = new byte[ordinals.length][];
			ActEntry[] actEntries = new ActEntry[ordinals.length];

			// File entries are read first; the stream then skips to headerSize, so record offsets
			// are counted from the start of the data area.
			int offset = readTopicEntries(is, ordinals, actEntries);
			is.skipBytes(headerSize - offset);
			readTopicContent(is, actEntries, binaryData);

			return binaryData;
		} catch (Exception e) {
			System.out.println("ActTitle.getTopic: " + e);
			return null;
		} finally {
			DataSource.close(is);
		}
	}

	public String getTempUrl() {
		return null;
	}

	public Reference createReference(String url, String baseUrl) {
		// Documents with the anchors flag get ActReferenceEx, which carries section mapping;
		// others get plain ActReference. The same rule holds for all three factory methods.
		return usesSectionMap()
			? new ActReferenceEx(this, url, baseUrl)
			: new ActReference(this, url, baseUrl);
	}

	public ActReference createReference(int ordinal, String anchor) {
		return usesSectionMap()
			? new ActReferenceEx(this, ordinal, anchor)
			: new ActReference(this, ordinal);
	}

	public Reference createReference(ActTopic topic) {
		return usesSectionMap()
			? new ActReferenceEx(topic)
			: new ActReference(topic);
	}

	private void readConfig(ActDataInputStream is) throws IOException {
		// Only config versions 1 and 2 are accepted; only version 2 carries the attribute list
		// read further below.
		int cfgVersion = is.readWinCEInt();
		if (cfgVersion < 1 || cfgVersion > 2) {
			throw new IOException("Unexpected version " + cfgVersion + " in install.cfg file");
		}

		String creatorId = is.readWinCEString(4);

		is.readWinCEInt(); // skipped

		String typeId = is.readWinCEString(4);
		// An empty type ID falls back to "DATA", so a creator ID alone still forms an 8-character
		// document ID.
		if (typeId.length() == 0) {
			typeId = "DATA";
		}

		// The config file's creator and type override the ID the caller passed, and a mismatch is
		// only logged.
		if (!documentId.equals(creatorId + typeId)) {
			System.out.println("ActTitle.readConfig: document IDs don't match!  Config file for "
				+ documentId + " says " + creatorId + typeId + "!");
			documentId = creatorId + typeId;
		}
		if (documentId.length() != 8) {
			throw new IOException("Invalid document ID: " + documentId);
		}

		TitleManager titleManager = TitleManager.getInstance();
		category = titleManager.getCategory(is.readWinCEString(4));
		if (category == null) {
			category = ActTitleManager.CATEGORY_GENERAL;
		}

		is.readWinCEInt(); // skipped

		baseFileName = is.readWinCEString();

		group = is.readWinCEString();
		// An empty group is stored as null, so callers see no group rather than an empty one.
		if (group.length() == 0) {
			group = null;
		}

		displayName = is.readWinCEString();

		// Read in document attributes
		attributes = new Hashtable();
		if (cfgVersion > 1) {
			int n = is.readWinCEInt();
			if (n > 0) {
				for (int i = 0; i < n; i++) {
					String attribute = is.readWinCEString();
					int separatorPos = attribute.indexOf('=');
					// Only "key=value" strings with a non-empty key are kept; a string with no '='
					// or a leading '=' is dropped. With duplicate keys, the last one wins.
					if (separatorPos > 0) {
						attributes.put(
							attribute.substring(0, separatorPos),
							attribute.substring(separatorPos+1));
					}
				}
			}
		}

		// 5 is bits 1 and 4, so this config state is already marked loaded before any header read.
		initDone(5);
	}

	/**
	 * This and the following flag queries load the header first, then test one ATTR_ bit of flags.
	 */
	public boolean isOTAHidden() {
		checkInit(2);
		return (flags & ATTR_HIDEOTA) == ATTR_HIDEOTA;
	}

	public boolean areNotificationsHidden() {
		checkInit(2);
		return (flags & ATTR_HIDENOTI) == ATTR_HIDENOTI;
	}

	public boolean isPasswordProtected() {
		checkInit(2);
		return (flags & ATTR_PASSWORD) == ATTR_PASSWORD;
	}

	public boolean isDRMProtected() {
		checkInit(2);
		return (flags & ATTR_DRM) == ATTR_DRM;
	}

	public boolean hasDailyTopic() {
		checkInit(2);
		return (flags & ATTR_DAILYTOPIC) == ATTR_DAILYTOPIC;
	}

	/**
	 * Maps each lazy-load bit to its loader. Bits 2, 4, 8 and 2048 all come from the .act header;
	 * any other value throws RuntimeException.
	 */
	protected void init(int flags) {
		switch (flags) {
		case 2:
		case 4:
		case 8:
		case 2048:
			loadHeader();
			break;
		case 4096:
			loadIndices();
			break;
		case 8192:
			loadToc();
			break;
		case 16777216:
			loadTags();
			break;
		case 33554432:
			loadAttributeIndex();
			break;
		case 1073741824:
			loadNotifications();
			break;
		default:
			throw new RuntimeException(getClass() + ": Unexpected lazy initialization: " + flags);
		}
	}

	protected void unload() {
		String dn = displayName;
		// Keeps only bits 1 and 2 (config and header) so they can be restored after super.unload
		// clears the init state.
		int i = initFlags & 3;

		navigationItems = null;

 		super.unload();
 		if (hiddenIndex != null) {
 			hiddenIndex.unload();
 			hiddenIndex = null;
 		}

		// The display name comes from the config file, not from any lazily loaded file, so it is
		// put back after the superclass unload.
		displayName = dn;

 		initDone(i);
	}

	String getBaseFileName() {
		return baseFileName;
	}

	String getFileName() {
		return baseFileName + actSuffix;
	}

	boolean usesSectionMap() {
		checkInit(2);
		return (flags & ATTR_ANCHORS) == ATTR_ANCHORS;
	}

	int getStringPoolOffset() {
		checkInit(2);
		return stringPoolOffset;
	}

	int getDataOffset() {
		checkInit(2);
		return headerSize;
	}

	int getFormat() {
		checkInit(2);
		return format;
	}

	private void loadHeader() {
		ActDataInputStream is = null;

		try {
			is = openDataInputStream(documentId, baseFileName + actSuffix);
			readHeader(is);
			// 2058 is 2 + 8 + 2048, the header bits this load fills; bit 4 is already set by
			// readConfig.
			initDone(2058);
		} catch (Exception e) {
			System.out.println("ActTitle.loadHeader: " + e);
		} finally {
			DataSource.close(is);
		}
	}

	private void readHeader(ActDataInputStream is) throws IOException {
		String id = is.readWinCEString(4);
		if (!"K2K2".equals(id)) {
			throw new IOException("Unexpected ACT type: " + id);
		}
		// The fields before the topic count total 76 bytes when the 4- and 32-byte strings consume
		// their stated lengths, which matches NUMBEROF_TOPICS_OFFSET; the entry table then starts
		// at FILEENTRY_OFFSET.
		headerSize = is.readInt(); // header size in bytes
		docName = is.readWinCEString(32);
		format = is.readUnsignedShort();
		flags = is.readUnsignedShort();
		control = new byte[16];
		is.read(control);
		freeFileEntryCount = is.readUnsignedShort();
		is.readUnsignedShort(); // skipped
		int secondsSinceMidnight = is.readInt();
		id = is.readWinCEString(4); //verify creator ID
		if (!documentId.startsWith(id)) {
			System.out.println("ActTitle.readHeader: Creator ID doesn't match between config file and ACT file!"
				+ " Config file: " + id + ", ACT file: " + documentId);
		}
		releaseDate = convertDate(is.readInt());
		// Only 1 to 86399 seconds are added; the product is at most 86,399,000, which fits in an
		// int.
		if (secondsSinceMidnight > 0 && secondsSinceMidnight < 86400) {
			releaseTime = new Date(releaseDate.getTime() + secondsSinceMidnight * 1000);
		} else {
			releaseTime = releaseDate;
		}
		count = is.readInt(); // number of "topics"
		// skip File Entry Table
		int offset = (count + freeFileEntryCount) * FILEENTRY_SIZE;
		is.skipBytes(offset);

		// read in quickurl table
		quickUrlOrdinals = new int[QUICKURL_SIZE];
		for (int i = 0; i < QUICKURL_SIZE; i++) {
			quickUrlOrdinals[i] = is.readUnsignedShort();
		}
		is.readUnsignedShort(); // skipped
		is.readUnsignedShort(); // skipped
		// The pool starts after the 80-byte header, the entry table, the 124-byte quick URL table
		// and two skipped shorts. For 10 topics and 2 free entries: 240 + 80 + 128 = 448.
		stringPoolOffset = offset + 80 + 128;
	}

	private void readIndexCount(ActDataInputStream is) throws IOException {
		indexCount = is.readWinCEInt();
	}

	private void loadTags() {
		ActDataInputStream is = null;

		try {
			is = openDataInputStream(documentId, baseFileName + ".tag");
			readTags(is);
			initDone(16777216);
		} catch (Exception e) {
			System.out.println("ActTitle.loadTags: " + e);
		} finally {
			DataSource.close(is);
		}
	}

	private void readTags(ActDataInputStream is) throws IOException {
		String id = is.readWinCEString(4);
		if (!"K2TG".equals(id)) {
			throw new IOException("Unexpected TAG type: " + id);
		}

		// Skips the rest of the .tag header; after this the tag count is at byte 68 and the
		// (offset, size) pairs start at byte 70.
		is.skipBytes(64);
		int tagCount = is.readUnsignedShort();

		ActEntry[] actEntries = new ActEntry[tagCount];
		int i;
		for (i = 0; i < tagCount; i++) {
			ActEntry actEntry = new ActEntry();
			actEntries[i] = actEntry;
			actEntry.position = i;
			actEntry.offset = is.readUnsignedShort();
			actEntry.size = is.readUnsignedShort();
		}

		ArraysImpl.sort(actEntries, ActEntry.getComparator());

		sectionNames = new String[tagCount];
		// Position after the tag table: 4 + 64 + 2 + tagCount * 4, since each pair is two unsigned
		// shorts.
		int offset = tagCount * 4 + 70;
		for (i = 0; i < tagCount; i++) {
			ActEntry actEntry = actEntries[i];
			is.skipBytes(actEntry.offset - offset);
			sectionNames[actEntry.position] = is.readWinCEString(actEntry.size + 1);
			offset = actEntry.offset + actEntry.size + 1;
		}

		// Skips two bytes per tag between the names and the abbreviation list; abbreviations are
		// then read in tag order with no sorting.
		is.skipBytes(tagCount * 2);

		sectionAbbreviations = new String[tagCount];
		for (i = 0; i < tagCount; i++) {
			sectionAbbreviations[i] = is.readWinCEUnicodeString();
		}
	}

	private void loadToc() {
		ActDataInputStream is = null;

		try {
			is = openDataInputStream(documentId, baseFileName + ".toc");
			toc = new ActToc(this, is);
			initDone(8192);
		} catch (Exception e) {
			System.out.println("ActTitle.loadToc: " + e);
		} finally {
			DataSource.close(is);
		}
	}

	String getIndexEntryName(int indexPosition, int indexOrdinal) {
		checkInit(4096);

		// Position -1 selects the attribute index, indexCount selects the hidden index, and 0 to
		// indexCount-1 select visible indices; anything else, or an unloaded index, gives null.
		if (indexPosition >= -1 && indexPosition <= indexCount) {
			Index index;
			if (indexPosition == -1) {
				index = attributeIndex;
			} else if (indexPosition == indexCount) {
				index = hiddenIndex;
			} else {
				index = indices[indexPosition];
			}

			if (index != null) {
				IndexEntry entry = index.getEntry(indexOrdinal);
				if (entry != null) {
					return entry.getDisplayName();
				}
			}
		}

		return null;
	}

	void loadReferenceNames(ActReference[] references) {
		 if (references.length != 0) {
			ActDataInputStream is = null;
			try {
				is = openDataInputStream(documentId, baseFileName + ".ttl");
				readReferenceNames(is, references);
			} catch (Exception e) {
				System.out.println("ActTitle.loadReferenceNames: " + e);
			} finally {
				DataSource.close(is);
			}
		}
	}

	/*
	 * Reads the display names of the given references
	 */
	private void readReferenceNames(ActDataInputStream is, ActReference[] references) throws IOException {
		String id = is.readWinCEString(4);
		if (!"K2TL".equals(id)) {
			throw new IOException("Unexpected ACT TITLE type: " + id);
		}

		int n = references.length;
		ActEntry[] actEntries = new ActEntry[n];

		int i;
		for (i = 0; i < n; i++) {
			ActEntry actEntry = new ActEntry();
			actEntries[i] = actEntry;
			actEntry.position = i;
			// References that already have a display name get offset -1, so both passes below skip
			// them.
			if (references[i].isDisplayNameInitialized()) {
				actEntry.offset = -1;
			} else {
				actEntry.offset = references[i].getOrdinal() * 12 + 72;
			}
		}
		ArraysImpl.sort(actEntries, ActEntry.getComparator());

		// load the offset & size of each name
		int offset = 4;
		for (i = 0; i < n; i++) {
			ActEntry actEntry = actEntries[i];
			if (actEntry.offset != -1) {
				is.skipBytes(actEntry.offset - offset);
				offset = actEntry.offset + 12;

				actEntry.offset  = is.readInt();
				actEntry.size = is.readUnsignedShort();
				is.readUnsignedShort();
				is.readInt();
			}
		}

		ArraysImpl.sort(actEntries, ActEntry.getComparator());
		for (i = 0; i < n; i++) {
			ActEntry actEntry = actEntries[i];
			if (actEntry.offset != -1) {
				is.skipBytes(actEntry.offset - offset);
				String name = is.readWinCEString(actEntry.size + 1);
				references[actEntry.position].setDisplayName(name);
				offset = actEntry.offset + actEntry.size + 1;
			}
		}
	}

	/**
	 * Reads file entries for binary topics and returns the stream position. lastOrdinal holds the
	 * ordinal after the last entry read, so the next skip is (ordinal - lastOrdinal) * 20. A
	 * repeated ordinal right after itself copies the previous entry instead of rereading it; any
	 * other backward ordinal throws.
	 */
	private int readTopicEntries(ActDataInputStream is, int[] topicOrdinals, ActEntry[] actEntries) throws IOException {
		int offset = 80;
		is.skipBytes(offset);

		int lastOrdinal = 0;
		int n = topicOrdinals.length;
		for (int i = 0; i < n; i++) {
			int ordinal = topicOrdinals[i];
			if (ordinal < lastOrdinal) {
				if (i > 0 && ordinal == topicOrdinals[i-1]) {
					ActEntry previousEntry = actEntries[i-1];
					ActEntry actEntry = new ActEntry();
					actEntries[i] = actEntry;
					actEntry.position = i;
					actEntry.ordinal = previousEntry.ordinal;
					actEntry.offset = previousEntry.offset;
					actEntry.size = previousEntry.size;
					actEntry.countOrFlags = previousEntry.countOrFlags;
				} else {
					throw new IOException("actTitle.readTopicEntries: Cannot read backwards");
				}
			} else {
				int skipOffset = (ordinal - lastOrdinal) * FILEENTRY_SIZE;
				is.skipBytes(skipOffset);

				ActEntry actEntry = new ActEntry();
				actEntries[i] = actEntry;
				actEntry.position = i;
				is.readInt(); //offset into name string pool
				is.readUnsignedShort(); // size of the topic name
				int topicFlags = is.readUnsignedShort();
				// Only entries with flags exactly 0x2000 are accepted; any other value throws.
				if (topicFlags != 0x2000) {
					throw new IOException(
						"Trying to read a non-binary topic with ordinal " + ordinal);
				}
				// In this form, offset holds the record offset, size holds the compressed size,
				// and countOrFlags holds the uncompressed size.
				actEntry.offset  = is.readInt();
				actEntry.size = is.readInt();
				actEntry.countOrFlags = is.readInt();

				offset += skipOffset + FILEENTRY_SIZE;
				lastOrdinal = ordinal + 1;
			}
		}

		return offset;
	}

	void readTopicContent(ActDataInputStream is, ActEntry[] actEntries, byte[][] binaryData) throws IOException {
		// sort the entries by their data offset
		ArraysImpl.sort(actEntries, ActEntry.getComparator());

		// read the data of each topic
		int offset = 0;
		int n = actEntries.length;
		for (int i = 0; i < n; i++) {
			ActEntry entry = actEntries[i];
			// Two entries with the same data offset share one byte array. For ordinals {4, 4}, the
			// second position receives the same array as the first.
			if (entry.offset < offset) {
				if (i > 0 && actEntries[i-1].offset == entry.offset) {
					binaryData[entry.position] = binaryData[actEntries[i-1].position];
				} else {
					throw new IOException("ActTitle.readTopicContent: Cannot read backwards");
				}
			} else {
				is.skipBytes(entry.offset - offset);

				int position = entry.position;
				byte[] data = readRecord(is, entry.size);
				binaryData[position] = data;

				// After the skip and read, offset equals entry.offset + entry.size, the
				// data-relative position of the stream.
				offset += (int)(entry.offset - offset) + entry.size;
			}
		}
	}

	/**
	 * Reads up to the given number of bytes, growing the buffer only as data arrives.
	 */
	private static byte[] readRecord(InputStream is, int length) throws IOException {
		if (length < 0) {
			throw new IOException("Invalid record size: " + length);
		}
		// Both buffers are capped at 4096 bytes, so a large declared size does not allocate up
		// front. At end of stream the loop stops and returns fewer bytes than asked for; a length
		// of 0 gives an empty array.
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 4096));
		byte[] buffer = new byte[Math.min(length, 4096)];
		int remaining = length;
		while (remaining > 0) {
			int n = is.read(buffer, 0, Math.min(remaining, buffer.length));
			if (n < 0) {
				break;
			}
			out.write(buffer, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}

	// encoded date is day + month * 100 + year * 10000
	private Date convertDate(int encodedDate) {
		// The encoded value is year * 10000 + month * 100 + day, so the last two digits give the
		// day, the next two give the month, and the rest gives the year.
		int day = encodedDate % 100;
		encodedDate /= 100;
		int month = encodedDate % 100;
		int year = encodedDate / 100;
		return DateUtils.makeDate(year, month, day).getTime();
	}

	// encoded date is day + month * 100 + year * 10000
	private Date convertDate(int encodedDate, int secondsSinceMidnight) {
		int day = encodedDate % 100;
		encodedDate /= 100;
		int month = encodedDate % 100;
		int year = encodedDate / 100;

		// Same split as above; seconds are added only when they fall inside one day, 1 to 86399.
		Date date = DateUtils.makeDate(year, month, day).getTime();
		if (secondsSinceMidnight > 0 && secondsSinceMidnight < 86400) {
			date = new Date(date.getTime() + secondsSinceMidnight * 1000);
		}
		return date;
	}

	/**
	 * Reads the topic count at NUMBEROF_TOPICS_OFFSET straight from the file, without loading the
	 * header or using count. Returns 0 when the read fails.
	 */
	public int getTopicCount() {
		ActDataInputStream is = null;

		int cnt = 0;

		try {
			is = openDataInputStream(documentId, baseFileName + actSuffix);
			int offset = NUMBEROF_TOPICS_OFFSET;
			is.skipBytes(offset);
			cnt = is.readInt();
		} catch (Exception e) {
			System.out.println("ActTitle.getTopic: " + e);
		} finally {
			DataSource.close(is);
		}

		return cnt;
	}

	public Formulary getFormulary() {
		// Created on first request and then cached; unload does not clear this field.
		if (formulary == null) {
			formulary = new ActFormulary(this);
		}

		return formulary;
	}
}
