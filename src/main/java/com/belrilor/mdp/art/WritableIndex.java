package com.belrilor.mdp.art;

import java.util.Hashtable;

/**
 * An <code>Index</code> that can change.  Changes to <code>Index</code>s will 
 * be committed to the <code>Repository</code> when the parent Title's 
 * <code>commit</code> method is invoked.
 * @see             com.belrilor.mdp.art.WritableTitle
 */
public abstract class WritableIndex extends Index {
    /**
     * This <code>Index</code> has a homogenous list of references associated
     * with each index entry.
     */
    public static final int TYPE_NORMAL = 1;
    /**
     * This <code>Index</code> is a check index.
     */
    public static final int TYPE_CHECKBOX = 2;
    
     /**
     * This <code>Index</code> is a special search Index.
     */
    public static final int TYPE_SPECIALSEARCH = 4;
    /**
     * The <code>Title</code> associated with this <code>Index</code>.
     */
    protected Title title;
    
    /**
     * Constructs a new instance of a <code>WritableIndex</code> belonging to a given 
     * <code>Title</code> and having the given display name.  This constructor
     * is used to create a new <code>Index</code>.
     * @param title the <code>Title</code> that will contain this new 
     * <code>Index</code>
     * @param indexName the display name for this <code>Index</code>
     * @param ordinal the relative ordinal for this index
     */
    public WritableIndex(Title title, String indexName, int ordinal) {
        // The title is stored first because the attribute and entry methods cast it to
        // WritableTitle to mark it dirty; a read-only Title here makes those calls throw
        // ClassCastException.
        this.title = title;
        this.ordinal = ordinal;
        displayName = indexName;
        // Each instance gets its own table, so attributes are never shared between indexes.
        attributes = new Hashtable();
        // Marks the first lazy-init unit done so later reads do not call init for it.
        initDone(1);
    }

    /**
     * Retrieves the <code>Title</code> having this <code>Index</code>.
     * @return this <code>Index</code>' parent <code>Title</code>
     */    
    public Title getTitle() {
        return title;
    }
    
    /**
     * Registers an arbitrary attribute of this index if it is not yet set.
     * @param key the name of the attribute
     * @param value the value of the attribute
     */     
    public void addAttribute(String key, String value) {
    	// An existing key keeps its old value and leaves the title clean; Hashtable rejects a null
    	// key or value with NullPointerException.
    	Object val = attributes.get(key);
        if(val == null) {
            attributes.put(key, value);
            ((WritableTitle)getTitle()).setDirty(true);
        }
    }

    /**
     * Removes an arbitrary attribute of this index.
     * @param key the name of the attribute
     */     
    protected void removeAttribute(String key) {
        if(key != null) {
            // The title is marked dirty even when the key was absent, so a no-op removal still
            // forces the next commit to write.
            attributes.remove(key);
            ((WritableTitle)getTitle()).setDirty(true);
        }
    }
    
    /**
     * Adds an entry to this <code>Index</code>.
     * @param indexEntryName the <code>String</code> representing the entry 
     * to add
     * @param reference the reference of the <code>Topic</code> associated 
     * with the given entry
     * @return the new index entry
     */
    protected abstract IndexEntry addIndexEntry(String indexEntryName, 
        Reference reference);
    
    /**
     * Remove entry from this <code>Index</code>.
     * @param intdexEntry the Index Entry to be removed
     */
    protected abstract void removeIndexEntry(IndexEntry intdexEntry);
    
    /**
     * Sorts the index entries.
     */
    public abstract void sortIndexEntries();
}
