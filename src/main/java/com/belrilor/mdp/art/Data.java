package com.belrilor.mdp.art;

import com.belrilor.mdp.impl.ComparatorImpl;
import com.belrilor.mdp.util.EncodingConversions;
import com.belrilor.mdp.util.WeightedStringComparator;

/**
 * Base class for all data objects, includes methods for implicit loading.
 * An instance can be in a lightweight (metadata only) or heavyweight (all fields loaded) state.
 * Accessing any field that has not been loaded will trigger a load of that field.
 * Lightweight references to the objects can be retrieved inside containers.
 */
public abstract class Data {

	/** Instance flag: displayName is initialized */
	protected static final int INIT_DISPLAYNAME = 0x00000001;

	/** Instance flag: Content is initialized */
	protected static final int INIT_FLAGS = 0x00000002;

	/** Instance flag: attributes array is initialized */
	protected static final int INIT_ATTRIBUTES = 0x00000004;
	
	/** Instance flag: count is initialized */
	protected static final int INIT_COUNT = 0x00000008;

	/** Instance flag: sourceName is initialized */
	protected static final int INIT_SOURCENAME = 0x00000010;
	
	/** Instance flag: destName is initialized */
	protected static final int INIT_DESTNAME = 0x00000020;
	
	/** Instance flag: units array is initialized */
	protected static final int INIT_UNITS = 0x00000100;
	
	/** Instance flag: titles array is initialized */
	protected static final int INIT_TITLES = 0x00000200;
	
	/** Instance flag: releaseDate is initialized */
	protected static final int INIT_RELEASEDATE = 0x00000800;
	
	/** Instance flag: indices is initialized */
	protected static final int INIT_INDICES = 0x00001000;

	/** Instance flag: Toc is initialized */
	protected static final int INIT_TOC = 0x00002000;

	/** Instance flag: topics is initialized */
	protected static final int INIT_TOPICS = 0x00004000;

	/** Instance flag: references is initialized */
	protected static final int INIT_REFERENCES = 0x00010000;

	/** Instance flag: allChildren is initialized */
	protected static final int INIT_ALLCHILDREN = 0x00020000;

	/** Instance flag: sections is initialized */
	protected static final int INIT_SECTIONS = 0x00040000;

	/** Instance flag: children enumerator is initialized */
	protected static final int INIT_CHILDREN = 0x00008000;
	
	/** Instance flag: ordinal is initialized */
	protected static final int INIT_ORDINAL = 0x00100000;
	
	/** Instance flag: anchor is initialized */
	protected static final int INIT_ANCHOR = 0x00400000;

	/** Instance flag: url is initialized */
	protected static final int INIT_URL = 0x00200000;

	/** Instance flag: topic is initialized */
	protected static final int INIT_TOPIC = 0x00800000;
	
	/** Instance flag: tags is initiailized */
	protected static final int INIT_TAGS = 0x01000000;
	
	/** Instance flag: keywords is initiailized */
	protected static final int INIT_KEYWORDS = 0x02000000;
	
	/** Instance flag: formulary plans is initiailized */
	protected static final int INIT_FORMULARY_PLANS = 0x04000000;
	
	/** Instance flag: preference section is initiailized */
	protected static final int INIT_PREFSECTION = 0x10000000;

	/** Instance flag: notifications is initiailized */
	protected static final int INIT_NOTIFICATIONS = 0x40000000;

	/** Instance flag: bitflags for referencingTopicOrdinal */
	protected static final int INIT_REFERENCES_TOPIC_ORDINAL = 0x20000000;
	
	/** Bitflags for initialization status */
	protected int initFlags;

	/** Short name for display purposes */
	protected String displayName;
	
	/** Instances can be compared by their display values via instances of 
	 * this comparator. */
	private static DataComparator instance = new DataComparator();

	
	/**
	 * Returns the short name for display purposes.
	 * @return  The display name of the instance.
	 */
	public String getDisplayName() {
		checkInit(INIT_DISPLAYNAME);
		return displayName;
	}
	
	
	/**
	 * Perform a proper string compare.
	 * @param displayName  The display name to compare against.
	 * @return  0 if equal, 1 if this instance sorts greater, or -1 if s sorts greater
	 */
	public int compareDisplayName(String displayName) {
		checkInit(INIT_DISPLAYNAME);
		return WeightedStringComparator.getInstance().compare(this.displayName, displayName);
	}


	/**
	 * Perform a proper string compare.
	 * This assumes the other text is not unfinished input and allows some ill-ordered characters.
	 * @param displayName  The display name to compare against.
	 * @param maxMisses  Max number of unmatchable characters.
	 * @return  0 if equal, 1 if this instance sorts greater, or -1 if s sorts greater
	 */
	public int compareDisplayName(String displayName, int maxMisses) {
		checkInit(INIT_DISPLAYNAME);
		return WeightedStringComparator.getInstance().compare(this.displayName, displayName, maxMisses);
	}


	/**
	 * Perform a partial compare.  Assumes the other text is unfinished input.
	 * @param displayName  The display name to compare against.
	 * @return  0 if this instance starts with s, -1 if this instance sorts greater, 
	 *  or 1 if this instance is a prefix of s that sorts greater.
	 */
	public int compareDisplayNamePartial(String displayName) {
		checkInit(INIT_DISPLAYNAME);
		return WeightedStringComparator.getInstance().comparePartial(this.displayName, displayName);
	}


	/**
	 * @param flag  The data initialization flag to set.
	 */
	protected void initDone(int flag) {
		// Flags only accumulate here. unload() is the only place shown that clears them.
		initFlags |= flag;
	}
	

	/**
	 * Check the initialization status of the passed in flag.
	 * Use this method to force lazy certain fields to load.
	 * @param flag  Flag to check.
	 */
	protected void checkInit(int flag) {
		// Every bit in flag must already be set. If any bit is missing, init receives the whole
		// mask, not only the missing bits.
		if((initFlags & flag) != flag)
			init(flag);
	}
	
	
	/**
	 * Unload all the instance fields.
	 */
	protected void unload() {
		displayName = null;
		// Clearing every flag makes the next access of any lazy field load it again.
		initFlags = 0;
	}
	

    /**
     * Return of index of the closest match in the sorted array.
     * @param text  Search string.
     * @param array  Array of data to search through.
     * @return   Index of the closest match in the sorted array.
     */
    public static int ordinalOf(String text, Data[] array) {
		// Defaults to the last index when every entry sorts before text. For an empty array the
		// result is -1.
		int index = array.length - 1;
    	// Both sides are converted to ISO-8859 bytes so the byte-level weighted compare sees the
    	// same encoding.
    	byte[] find = EncodingConversions.unicodeToISO8859Bytes(text);
		for(int ndx = 0, len = array.length;
		    ndx < len;
		    ndx++) {
			byte[] nameBytes = EncodingConversions.unicodeToISO8859Bytes(array[ndx].getDisplayName());
			int iCmp = WeightedStringComparator.getInstance().compare(find, nameBytes, -1, false);
			// Takes the first entry that text sorts at or before. For the lookup to give the
			// insertion point, the array must be sorted by display name.
			if(iCmp <= 0) {
				index = ndx;
				break;
			}
			else {
				index = array.length - 1;
			}
		}
		return index;
	}

    
    /**
     * Compares Datas by their display values.
     * @return  The comparator for Data instances.
     */
    public static ComparatorImpl getComparator() {
    	return instance;
    }
    
    
    /**
     * Load all the lazy load fields of this instance.
     * Implementations should only load the fields specified by the passed in flags.
     * @param flags  The data initialization flag to load, typically only one bit.
     */
	protected abstract void init(int flags);

	
	/**
	 * Accepts a mix of Data and plain objects. Non-Data objects are compared through toString(),
	 * so null arguments are not allowed.
	 */
	private final static class DataComparator implements ComparatorImpl {
		
    	/**
    	 * Compares two Data instances by display value.
    	 * @param arg0  The first Data instance.
    	 * @param arg1  The second Data instance.
    	 * @return  an int less than, equal to, or greater than zero cooresponding 
    	 * to the value arg0 is less than, equal to, or greater than arg1.
    	 */
    	public int compare(Object arg0, Object arg1) {
    		String sName0;
    		String sName1;
    		if(arg0 instanceof Data)
    			sName0 = ((Data)arg0).getDisplayName();
    		else
    			sName0 = arg0.toString();
    		if(arg1 instanceof Data)
    			sName1 = ((Data)arg1).getDisplayName();
    		else
    			sName1 = arg1.toString();
    		return WeightedStringComparator.getInstance().compare(sName0, sName1);
    	}
    	
    }
    
}
