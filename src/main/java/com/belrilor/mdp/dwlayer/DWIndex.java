package com.belrilor.mdp.dwlayer;

import com.belrilor.mdp.art.IndexEntry;
import com.belrilor.mdp.art.InteractionMap;
import com.belrilor.mdp.art.Reference;
import com.belrilor.mdp.art.Title;
import com.belrilor.mdp.art.WritableIndex;
import com.belrilor.mdp.impl.ArraysImpl;
import com.belrilor.mdp.util.EncodingConversions;
import com.belrilor.mdp.util.WeightedStringComparator;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * In-memory writable index: entries are keyed by name, and an ordinal is a position in
 * indexEntryNames.
 */
public class DWIndex extends WritableIndex {
    
    /**
     * Maps entry name to DWIndexEntry; it must hold exactly the names in indexEntryNames, or
     * getEntries returns nulls.
     */
    private Hashtable indexEntryMap;
    
    /**
     * The entry names in ordinal order; each is a key of indexEntryMap.
     */
    private String[] indexEntryNames;
    
    protected int type;
    
    public DWIndex(Title title, String indexName, int type, int ordinal) {
        super(title, indexName, ordinal);
        // Marks extra lazy-init units as done so the throwing init below is never reached for
        // them.
        initDone(1048580);
        this.type = type;
        // Runs after the type is set so it is not reset.
        initialize();
    }
    
    /**
     * Constructs an <code>Index</code> by reading its serialized form from
     * the given stream.
     * @param title the <code>Title</code> containing this <code>Index</code>
     * @param ordinal the ordinal of the index within a <code>Title</code>
     * @param dwDis the stream containing the index data
     * @param version the version of the serialized data
     * @exception IOException if some problem occurred reading the index data.
     */
    DWIndex(Title title, int ordinal, DWDataInputStream dwDis, int version) throws IOException {
        super(title, null, ordinal);
        // displayName is null until deserialize reads it from the stream.
        initDone(1048576);
        initialize();
        // Must follow initialize so the entry tables exist before data arrives.
        deserialize(dwDis, version);
    }
    
    private void initialize() {
        count = 0;
        indexEntryMap = new Hashtable();
        indexEntryNames = new String[0];
        initDone(8);
    }
    
    /*
     * @see WritableIndex#addIndexEntry(String, Reference)
     */
    protected IndexEntry addIndexEntry(String indexEntryName, 
            Reference reference) {
        DWIndexEntry indexEntry = (DWIndexEntry)indexEntryMap.get(indexEntryName);
        if(indexEntry == null) {
            indexEntry = new DWIndexEntry(this, indexEntryName, reference);
            indexEntryMap.put(indexEntryName, indexEntry);
            // Grows the array by one per new name, so building n entries costs O(n squared)
            // copying; new names are unsorted until sortIndexEntries runs.
            String[] tempIndexEntryNames = new String[indexEntryNames.length + 1];
            System.arraycopy(indexEntryNames, 0, tempIndexEntryNames, 0, 
                indexEntryNames.length);
            tempIndexEntryNames[indexEntryNames.length] = indexEntryName;
            indexEntryNames = tempIndexEntryNames;
            count += 1;
        }
        else {
            // A repeated name adds another reference to the existing entry instead of a duplicate
            // entry.
            indexEntry.addReference(reference);
        }
        return indexEntry;
    }
    
    /*
     * @see WritableIndex#removeIndexEntry(IndexEntry)
     */
    protected void removeIndexEntry(IndexEntry entry) {
        Object ie = indexEntryMap.remove(entry.getDisplayName());
        // count drops only if the name was actually mapped, keeping it equal to the array length.
        if(ie != null)  count -= 1;
        Vector tempIndexEntryNames = new Vector();
        int n = indexEntryNames.length;
        for(int i = 0; i < n; i += 1) {
            // Removes every slot holding this name, not only the first one.
            if(!entry.getDisplayName().equals(indexEntryNames[i])) {
                tempIndexEntryNames.addElement(indexEntryNames[i]);
            }
        }
        indexEntryNames = new String[tempIndexEntryNames.size()];
        tempIndexEntryNames.copyInto(indexEntryNames);
    }
    
    /*
     * @see Index#getEntry(int)
     */
    public IndexEntry getEntry(int ordinal) {
        IndexEntry[] entries = getEntries(ordinal, ordinal);
        // Out-of-range ordinals give null rather than an exception.
        return entries != null && entries.length == 1 ? entries[0] : null;
    }
    
    /*
     * @see Index#getEntries(int, int)
     */
    public IndexEntry[] getEntries(int startOrd, int endOrd) {
        // Clamps the range; for example startOrd -3 and endOrd 99 with count 5 return all five
        // entries, and an empty index returns null.
        if (startOrd < 0) startOrd = 0;
        if (endOrd >= count) endOrd = count - 1;
        IndexEntry[] indexEntries;
        if(startOrd > endOrd) indexEntries = null;
        else {
            indexEntries = new IndexEntry[endOrd - startOrd + 1];
            for(int i = startOrd, j = 0; i <= endOrd; i += 1, j += 1) {
                indexEntries[j] = (IndexEntry)indexEntryMap.get(indexEntryNames[i]);
            }
        }
        return indexEntries;
    }
    
    public IndexEntry[] getEntries(int[] ordinals) {
        IndexEntry[] indexEntries;
        if(ordinals == null || ordinals.length == 0) indexEntries = null;
        else {
            indexEntries = new IndexEntry[ordinals.length];
            // A negative or too-large ordinal causes an ArrayIndexOutOfBoundsException that turns
            // the whole result to null, not just that slot.
            try { // Catch out-of-range ordinals
                for(int i = 0; i < ordinals.length; i += 1) {
                    indexEntries[i] = (IndexEntry)indexEntryMap.get(indexEntryNames[ordinals[i]]);
                }
            }
            catch(Exception e) { indexEntries = null; }
        }
        return indexEntries;
    }
    
    /**
     * Determine the ordinal of an index entry name
     * @param search the <code>String</code> representing the index name
     * @return the ordinal of the index entry.  Returns <code>-1</code> if 
     * the <code>Index</code> does not have that entry.
     */
    public int ordinalOf(String search) {
        return ordinalOf(search, false);
    }
    
     /**
     * Determines the first ordinal of an index entry which contains the search 
     * string as a substring.
     * @param search the <code>String</code> representing the index name
     * @return the ordinal of the first index entry that contains the search 
     * string as a substring.  Returns <code>-1</code> if 
     * the <code>Index</code> does not have that entry.
     */
    public int ordinalOfPartial(String search) {
        return ordinalOf(search, true);
    }
    
    /**
     * Determine the ordinals of index entry names
     * @param search the <code>String</code> array representing the index names
     * @return the ordinals of the index entries.  Returns <code>-1</code> if 
     * the <code>Index</code> does not have one of the entries.
     */
    public int[] ordinalsOf(String[] search) {
        return ordinalsOf(search, false);
    }
    
    /**
     * Determine the first ordinals of index entry names which contain the 
     * search array of strings.
     * @param search the <code>String</code> array representing the index names
     * @return the first ordinal of the index entry that contains the search.  
     * Returns <code>-1</code> if the <code>Index</code> does not have any entry
     * with that substring.
     */
    public int[] ordinalsOfPartial(String[] search) {
        return ordinalsOf(search, true);
    }
    
    private int ordinalOf(String search, boolean partial) {
        int ordinal;
        // An empty or null search maps to the first entry, ordinal 0, even when the index is
        // empty.
        if(search == null || search.length() == 0) ordinal = 0;
        else {
            byte[] searchBytes = EncodingConversions.unicodeToISO8859Bytes(search);
            int n = indexEntryNames.length;
            for(int i = 0; i < n; i += 1) {
                String indexEntryName = indexEntryNames[i];
                byte[] indexEntryNameBytes = EncodingConversions.unicodeToISO8859Bytes(indexEntryName);
                int val;
                if(partial) val = WeightedStringComparator.comparePartial(indexEntryNameBytes, searchBytes);
                else val = WeightedStringComparator.compare(indexEntryNameBytes, searchBytes);
                // Returns the first entry that compares greater than or equal to the search, which
                // is the insertion point only when the names are sorted with the same comparator.
                if(val >= 0) return i;
            }
            // Reached only when every entry sorts below the search.
            ordinal = -1;
        }
        return ordinal;
    }
    
    private int[] ordinalsOf(String[] searches, boolean partial) {
        int[] ordinals;
        if(searches == null || searches.length == 0) ordinals = new int[0];
        else {
            // Sorts the caller's array in place, so the returned ordinals follow sorted order, not
            // the input order.
            ArraysImpl.sort(searches, WeightedStringComparator.getInstance());
            try {
                int n = searches.length;
                ordinals = new int[n];
                for(int i = 0; i < n; i += 1) {
                    ordinals[i] = ordinalOf(searches[i], partial);
                }
            }
            catch(Exception e) {
                // Any failure gives null rather than a partial array.
                System.out.println("DWIndex.ordinalsOf: " + e);
                ordinals = null;
            }
        }
        return ordinals;
    }
    
    protected void init(int unit) {
        // Every unit must be marked done beforehand; reaching here means an initDone call is
        // missing.
        throw new RuntimeException(getClass() + ": Unexpected lazy initialization: " + unit);
    }
    
    /*
     * @see Index#getInteractionMap()
     */
    public InteractionMap getInteractionMap() {
        return null;
    }
    
    /**
     * Indicates if the <code>Index</code> is a check index.
     * @return <code>true</code> if this <code>Index</code> is a check index.  
     */
    public boolean isCheckIndex() {
        return type == WritableIndex.TYPE_CHECKBOX;
    }
    
    /**
     * Indicates if the <code>Index</code> is a special search index.
     * @return <code>true</code> if this <code>Index</code> is a special search
     * index.  
     */
    public boolean isSpecialSearchIndex() {
        return type == WritableIndex.TYPE_SPECIALSEARCH;
    }
    
    /**
     * Indicates if the <code>Index</code> is a map index.
     * @return <code>true</code> if this <code>Index</code> is a map index.  
     */
    public boolean isMapIndex() {
        return false;
    }

    protected void serialize(DWDataOutputStream dwDos) throws IOException {
        // The field order here must match deserialize exactly; entries themselves are not written.
        dwDos.writeISOString(displayName);
        dwDos.writeInt(type);
        int size = attributes.size();
        dwDos.writeInt(size);
        for(Enumeration e = attributes.keys(); e.hasMoreElements(); ) {
            String key = (String)e.nextElement();
            // A null value would fail in writeISOString.
            String value = (String)attributes.get(key);
            dwDos.writeISOString(key);
            dwDos.writeISOString(value);
        }
    }
    
    protected void deserialize(DWDataInputStream dwDis, int version) throws IOException {
        displayName = dwDis.readISOString();
        type = dwDis.readInt();
        int size = dwDis.readInt();
        for(int i = 0; i < size; i += 1) {
            String key = dwDis.readISOString();
            String value = dwDis.readISOString();
            // A duplicate key in the stream overwrites the earlier value.
            attributes.put(key, value);
        }
        initDone(5);
    }
    
    /**
	* Sorts the index entry names, which determines their ordinals.
	* Call this after all index entries have been added.
	*/
	public void sortIndexEntries() {
		// Entries added after this call stay at the end until it is called again.
		ArraysImpl.sort(indexEntryNames, WeightedStringComparator.getInstance());
	}
}
