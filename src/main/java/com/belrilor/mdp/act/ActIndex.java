package com.belrilor.mdp.act;

import com.belrilor.mdp.art.DataSource;
import com.belrilor.mdp.art.Index;
import com.belrilor.mdp.art.IndexEntry;
import com.belrilor.mdp.art.InteractionMap;
import com.belrilor.mdp.impl.ArraysImpl;
import com.belrilor.mdp.util.WeightedStringComparator;

import java.io.EOFException;
import java.io.IOException;
import java.util.Hashtable;

/**
 * An index of an ACT title, read from the title's index file: <code>.i00</code> to
 * <code>.iNN</code> for the indices listed in the <code>.idx</code> file and the hidden index
 * that follows them, <code>.atr</code> for the attribute index.
 * <p>
 * An index is an index block. In a <code>.iNN</code> file the block starts the file. The
 * <code>.atr</code> file is a K2CK cookie file (see ActTopic) whose int at offset 48 holds the
 * offset of its block, 0 for none. The block is big-endian, its offsets count from its start:
 * <pre>
 *  0  4   "K2IX"
 *  4  32  display name, NUL padded
 * 36  2   flags: 0x0002 check-box index, 0x0004 special search index,
 *         0x0008 references carry a 4-byte anchor, 0x0010 interaction map index
 * 38  2   attribute count a
 * 40  4   entry count n
 * 44  4   offset of the entry table
 * 48      a attributes, "key=value" bytes each followed by a NUL
 *         entry table: n entries of 16 bytes, sorted by display name:
 *           int32 name offset, uint16 name size (without the NUL), uint16 unused,
 *           int32 reference count, int32 offset of the references
 *         names: bytes followed by a NUL
 *         references: int32 topic ordinal each, preceded by a 4-byte anchor
 *         (NUL padded, all NULs for none) with flag 0x0008
 * </pre>
 * The header is read on first use; entries and references are read when asked for.
 */
final class ActIndex extends Index
{
	static final int FLAG_CHECKBOX = 0x0002;
	static final int FLAG_SPECIALSEARCH = 0x0004;
	static final int FLAG_ANCHORS = 0x0008;
	static final int FLAG_MAP = 0x0010;

	/**
	 * Size of an entry in the entry table
	 */
	static final int ENTRY_SIZE = 16;

	/**
	 * Location (in a K2CK cookie file) of the offset of the index block
	 */
	static final int COOKIE_BLOCK_OFFSET = 48;

	private ActTitle title;
	private String suffix;
	private int position;
	private int flags;
	private int blockOffset = -1;	// file offset of the block, -1 when there is none
	private int entryTableOffset;
	private ActInteractionMap interactionMap;

	/**
	 * @param title	the title of the index
	 * @param suffix	the suffix of the index file
	 * @param position	the position of the index in the title
	 */
	ActIndex(ActTitle title, String suffix, int position)
	{
		this.title = title;
		this.suffix = suffix;
		this.position = position;
		// The ordinal is the position and needs no file read, so it is marked done at once.
		ordinal = position;
		initDone(INIT_ORDINAL);
	}

	public ActTitle getTitle()
	{
		return title;
	}

	protected void init(int unit)
	{
		switch (unit) {
		case INIT_DISPLAYNAME:
		case INIT_FLAGS:
		case INIT_ATTRIBUTES:
		case INIT_COUNT:
			// One read of the header fills all four units.
			loadHeader();
			break;
		case INIT_ORDINAL:
			// Set again from position when unload asks for it.
			ordinal = position;
			initDone(INIT_ORDINAL);
			break;
		default:
			throw new RuntimeException(getClass() + ": Unexpected lazy initialization: " + unit);
		}
	}

	protected void unload()
	{
		if (interactionMap != null) {
			interactionMap.unload();
			// Dropped with the index; getInteractionMap makes it again on demand.
			interactionMap = null;
		}
		super.unload();
		// Until the header is read again, readEntries treats the index as having no block.
		blockOffset = -1;
	}

	//------------------------------------
	// Header
	//------------------------------------

	private void loadHeader()
	{
		ActDataInputStream is = null;
		try {
			is = openDataInputStream();
			if (is == null) {
				throw new IOException("Index file not found: " + getFileName());
			}
			readHeader(is);
		} catch (Exception e) {
			// Any failure leaves an empty index. The units are still marked done below, so a
			// broken file is not read again on every call.
			System.out.println("ActIndex.loadHeader: " + e);
			blockOffset = -1;
			displayName = "";
			flags = 0;
			count = 0;
			attributes = new Hashtable();
		} finally {
			DataSource.close(is);
		}
		initDone(INIT_DISPLAYNAME | INIT_FLAGS | INIT_ATTRIBUTES | INIT_COUNT);
	}

	private void readHeader(ActDataInputStream is) throws IOException
	{
		attributes = new Hashtable();
		// 0 for a .iNN file, whose block starts the file.
		blockOffset = readBlockOffset(is);
		if (blockOffset < 0) {
			// a cookie file without an index block: an empty index
			displayName = "";
			flags = 0;
			count = 0;
			return;
		}
		// readBlockOffset leaves the stream just past "K2IX", so these reads follow the header in
		// order and end at block offset 48, where the attributes begin.
		displayName = is.readWinCEString(32);
		flags = is.readUnsignedShort();
		int attributeCount = is.readUnsignedShort();
		count = is.readInt();
		entryTableOffset = is.readInt();
		for (int i = 0; i < attributeCount; i++) {
			String attribute = is.readZeroTerminatedString();
			int separatorPos = attribute.indexOf('=');
			// an attribute without '=', or one that starts with '=', is dropped
			if (separatorPos > 0) {
				// A later attribute with the same key replaces an earlier one. A value may be
				// empty.
				attributes.put(
					attribute.substring(0, separatorPos),
					attribute.substring(separatorPos + 1));
			}
		}
	}

	/**
	 * Reads from the start of the file up to the display name of the index block and returns
	 * the file offset of the block, or -1 when a cookie file has no block.
	 */
	private static int readBlockOffset(ActDataInputStream is) throws IOException
	{
		String id = is.readWinCEString(4);
		int offset = 0;
		if ("K2CK".equals(id)) {
			// The 4 id bytes are already read, so 44 more reach offset 48.
			is.skipBytes(COOKIE_BLOCK_OFFSET - 4);
			offset = is.readInt();
			if (offset == 0) {
				return -1;
			}
			// The stream is now at 52. A block at 200 skips 148 bytes. A block before 52 gives a
			// negative skip, which skipFully rejects.
			skipFully(is, offset - (COOKIE_BLOCK_OFFSET + 4));
			id = is.readWinCEString(4);
		}
		if (!"K2IX".equals(id)) {
			throw new IOException("Unexpected ACT INDEX type: " + id);
		}
		return offset;
	}

	//------------------------------------
	// Index stuff...
	//------------------------------------

	public boolean isCheckIndex()
	{
		checkInit(INIT_FLAGS);
		return (flags & FLAG_CHECKBOX) == FLAG_CHECKBOX;
	}

	public boolean isMapIndex()
	{
		checkInit(INIT_FLAGS);
		return (flags & FLAG_MAP) == FLAG_MAP;
	}

	public boolean isSpecialSearchIndex()
	{
		checkInit(INIT_FLAGS);
		return (flags & FLAG_SPECIALSEARCH) == FLAG_SPECIALSEARCH;
	}

	/**
	 * The interaction map of a map index is the file named by its IMmapfile attribute.
	 */
	public InteractionMap getInteractionMap()
	{
		if (interactionMap == null && isMapIndex()) {
			// The map is only made when the attribute names a file. A failed attempt leaves null
			// and is tried again on the next call.
			String fileName = getAttribute(ATTR_IMMAPFILE);
			if (fileName != null) {
				try {
					interactionMap = new ActInteractionMap(this, fileName);
				} catch (Exception e) {
					System.out.println("ActIndex.getInteractionMap: " + e);
				}
			}
		}
		return interactionMap;
	}

	public IndexEntry getEntry(int ordinal)
	{
		IndexEntry[] entries = getEntries(new int[] { ordinal });
		// entries is null when the index can't be read, and entries[0] is null for an ordinal
		// outside it.
		return entries != null ? entries[0] : null;
	}

	/**
	 * Returns the entries from startOrd to endOrd, both included and kept within the index, or
	 * null when none is left.
	 */
	public IndexEntry[] getEntries(int startOrd, int endOrd)
	{
		checkInit(INIT_COUNT);
		if (startOrd < 0) {
			startOrd = 0;
		}
		// An empty index gives endOrd -1, so null is returned below.
		if (endOrd >= count) {
			endOrd = count - 1;
		}
		if (startOrd > endOrd) {
			return null;
		}
		int[] ordinals = new int[endOrd - startOrd + 1];
		for (int i = 0; i < ordinals.length; i++) {
			ordinals[i] = startOrd + i;
		}
		return getEntries(ordinals);
	}

	/**
	 * Returns the entries with the given ordinals, in the same order; an ordinal outside the
	 * index gives null. Returns null if the index cannot be read.
	 */
	public IndexEntry[] getEntries(int[] ordinals)
	{
		checkInit(INIT_COUNT);
		// A cursor without a stream opens its own on the first seek and closes it here.
		Cursor cursor = new Cursor(null);
		try {
			return readEntries(cursor, ordinals);
		} catch (Exception e) {
			System.out.println("ActIndex.getEntries: " + e);
			return null;
		} finally {
			cursor.close();
		}
	}

	/**
	 * Reads the entries with the given ordinals from an index file opened at its start, which
	 * the caller closes.
	 */
	IndexEntry[] readEntries(ActDataInputStream is, int[] ordinals) throws IOException
	{
		checkInit(INIT_COUNT);
		// The caller's stream serves reads that go forward. Going back makes the cursor open its
		// own, and only that one is closed here.
		Cursor cursor = new Cursor(is);
		try {
			return readEntries(cursor, ordinals);
		} finally {
			cursor.close();
		}
	}

	/**
	 * Returns the ordinal of the first entry that sorts at or after the text, the last ordinal
	 * when every entry sorts before it, or -1 for an empty index.
	 */
	public int ordinalOf(String text)
	{
		checkInit(INIT_COUNT);
		if (count == 0) {
			return -1;
		}
		if (text == null || text.length() == 0) {
			// Empty text sorts before every entry.
			return 0;
		}
		Cursor cursor = new Cursor(null);
		try {
			// binary search for the first entry not sorting before the text
			int low = 0;
			// The search relies on the entries being stored in the order of
			// WeightedStringComparator.
			int high = count;
			while (low < high) {
				// The unsigned shift keeps low + high from turning negative on overflow.
				int mid = (low + high) >>> 1;
				ActEntry record = readRecord(cursor, mid);
				String name = readName(cursor, record);
				if (WeightedStringComparator.getInstance().compare(name, text) < 0) {
					low = mid + 1;
				} else {
					high = mid;
				}
			}
			// With entries "a" and "c", a search for "z" ends at low = 2 and returns ordinal 1.
			return low < count ? low : count - 1;
		} catch (Exception e) {
			System.out.println("ActIndex.ordinalOf: " + e);
			// A read error gives -1, the same as an empty index.
			return -1;
		} finally {
			cursor.close();
		}
	}

	/**
	 * The entries starting with a term follow the place where the term itself would sort.
	 */
	public int ordinalOfPartial(String term)
	{
		return ordinalOf(term);
	}

	public int[] ordinalsOf(String[] terms)
	{
		int[] ordinals = new int[terms.length];
		for (int i = 0; i < terms.length; i++) {
			ordinals[i] = ordinalOf(terms[i]);
		}
		return ordinals;
	}

	public int[] ordinalsOfPartial(String[] terms)
	{
		int[] ordinals = new int[terms.length];
		for (int i = 0; i < terms.length; i++) {
			ordinals[i] = ordinalOfPartial(terms[i]);
		}
		return ordinals;
	}

	//------------------------------------
	// Reading...
	//------------------------------------

	/**
	 * An entry of the entry table.
	 */
	private static final class IndexRecord extends ActEntry {
		int referenceOffset;
	}

	ActDataInputStream openDataInputStream() throws IOException
	{
		return title.openDataInputStream(title.getDocumentId(), getFileName());
	}

	String getFileName()
	{
		return title.getBaseFileName() + suffix;
	}

	/**
	 * Reads the entries with the given ordinals: the records in ordinal order, then the names
	 * in file order.
	 */
	private IndexEntry[] readEntries(Cursor cursor, int[] ordinals) throws IOException
	{
		int n = ordinals.length;
		IndexEntry[] entries = new IndexEntry[n];
		if (blockOffset < 0) {
			// With no block, every slot stays null.
			return entries;
		}

		// the records, sorted by ordinal
		int valid = 0;
		IndexRecord[] records = new IndexRecord[n];
		for (int i = 0; i < n; i++) {
			// Ordinals outside the index leave their slot null.
			if (ordinals[i] >= 0 && ordinals[i] < count) {
				IndexRecord record = new IndexRecord();
				// position keeps the slot in the caller's array, since sorting reorders the
				// records.
				record.position = i;
				record.ordinal = ordinals[i];
				// Until the record is read, offset holds the ordinal. The comparator used below
				// for name offsets therefore puts records in ordinal order here, so the table is
				// read forward.
				record.offset = ordinals[i];
				records[valid++] = record;
			}
		}
		IndexRecord[] sorted = new IndexRecord[valid];
		System.arraycopy(records, 0, sorted, 0, valid);
		ArraysImpl.sort(sorted, ActEntry.getComparator());
		for (int i = 0; i < valid; i++) {
			IndexRecord record = sorted[i];
			// A repeated ordinal copies the record before it. Reading it again would mean going
			// back and reopening the file.
			if (i > 0 && sorted[i-1].ordinal == record.ordinal) {
				IndexRecord previous = sorted[i-1];
				record.offset = previous.offset;
				record.size = previous.size;
				record.countOrFlags = previous.countOrFlags;
				record.referenceOffset = previous.referenceOffset;
			} else {
				readRecord(cursor, record);
			}
		}

		// the names, sorted by name offset
		ArraysImpl.sort(sorted, ActEntry.getComparator());
		// The sort above orders by the name offsets now read, so names are read forward, and
		// records sharing a name sit next to each other and read it once.
		for (int i = 0; i < valid; i++) {
			IndexRecord record = sorted[i];
			if (i > 0 && sorted[i-1].offset == record.offset) {
				record.name = sorted[i-1].name;
			} else {
				record.name = readName(cursor, record);
			}
		}

		// Entries of the title's indices load their references when asked. The hidden and the
		// attribute index are not reachable by position, so their entries get their references
		// now.
		boolean byPosition = title.getIndex(position) == this;
		for (int i = 0; i < valid; i++) {
			IndexRecord record = sorted[i];
			if (byPosition) {
				entries[record.position] = new ActIndexEntry(title, this, position,
					record.ordinal, record.name, record.countOrFlags, record.referenceOffset);
			} else {
				entries[record.position] = new ActIndexEntry(title, this,
					record.ordinal, record.name,
					readReferences(cursor, record.countOrFlags, record.referenceOffset));
			}
		}
		return entries;
	}

	private ActEntry readRecord(Cursor cursor, int ordinal) throws IOException
	{
		IndexRecord record = new IndexRecord();
		record.ordinal = ordinal;
		readRecord(cursor, record);
		return record;
	}

	private void readRecord(Cursor cursor, IndexRecord record) throws IOException
	{
		// Example: block at 200, entry table at 100, ordinal 3: 200 + 100 + 3 * 16 = 348.
		ActDataInputStream is = cursor.seek(blockOffset + entryTableOffset + record.ordinal * ENTRY_SIZE);
		record.offset = is.readInt();		// name offset
		record.size = is.readUnsignedShort();	// name size
		is.readUnsignedShort();			// unused
		record.countOrFlags = is.readInt();	// reference count
		record.referenceOffset = is.readInt();
		// The cursor only counts bytes through advance, so this must match what was read above.
		cursor.advance(ENTRY_SIZE);
	}

	private String readName(Cursor cursor, ActEntry record) throws IOException
	{
		ActDataInputStream is = cursor.seek(blockOffset + record.offset);
		// the +1 covers the NUL that follows each name
		String name = is.readWinCEString(record.size + 1);
		cursor.advance(record.size + 1);
		return name;
	}

	/**
	 * Loads the references of an entry.
	 */
	ActReference[] loadReferences(int count, int offset)
	{
		checkInit(INIT_FLAGS);
		Cursor cursor = new Cursor(null);
		try {
			return readReferences(cursor, count, offset);
		} catch (Exception e) {
			System.out.println("ActIndex.loadReferences: " + e);
			// An empty array, not null, on failure.
			return new ActReference[0];
		} finally {
			cursor.close();
		}
	}

	private ActReference[] readReferences(Cursor cursor, int count, int offset) throws IOException
	{
		ActReference[] references = new ActReference[count];
		if (count > 0) {
			ActDataInputStream is = cursor.seek(blockOffset + offset);
			// The flags come from the header, hence checkInit(INIT_FLAGS) in loadReferences.
			boolean anchors = (flags & FLAG_ANCHORS) == FLAG_ANCHORS;
			for (int i = 0; i < count; i++) {
				String anchor = null;
				if (anchors) {
					anchor = is.readWinCEString(4);
					// An all-NUL anchor means none.
					if (anchor.length() == 0) {
						anchor = null;
					}
				}
				references[i] = title.createReference(is.readInt(), anchor);
			}
			// Three references with anchors take 3 * 8 = 24 bytes.
			cursor.advance(count * (anchors ? 8 : 4));
		}
		return references;
	}

	private static void skipFully(ActDataInputStream is, int n) throws IOException
	{
		if (n < 0) {
			// Streams here only go forward. Going back is done by reopening in Cursor.seek.
			throw new IOException("ActIndex: Cannot read backwards");
		}
		while (n > 0) {
			int skipped = is.skipBytes(n);
			// skipBytes may skip nothing without being at the end, so reading one byte tells the
			// end of the file from a stall.
			if (skipped <= 0) {
				if (is.read() < 0) {
					throw new EOFException();
				}
				skipped = 1;
			}
			n -= skipped;
		}
	}

	/**
	 * Reads an index file forward, opening it again to go back.
	 */
	private final class Cursor {
		private ActDataInputStream is;
		/**
		 * Only a stream the cursor opened is closed by it; a caller's stream is left open.
		 */
		private boolean own;
		private int pos;

		/**
		 * @param is	a stream at the start of the index file, or null
		 */
		Cursor(ActDataInputStream is)
		{
			this.is = is;
			own = false;
			pos = 0;
		}

		ActDataInputStream seek(int offset) throws IOException
		{
			// Going back, or having no stream, reopens the file at 0. A caller's stream is then
			// replaced, not closed.
			if (is == null || offset < pos) {
				close();
				is = openDataInputStream();
				if (is == null) {
					throw new IOException("Index file not found: " + getFileName());
				}
				own = true;
				pos = 0;
			}
			skipFully(is, offset - pos);
			pos = offset;
			return is;
		}

		void advance(int n)
		{
			pos += n;
		}

		void close()
		{
			if (own) {
				DataSource.close(is);
			}
			is = null;
			// With no stream left, the next seek opens the file again.
			own = false;
		}
	}
}
