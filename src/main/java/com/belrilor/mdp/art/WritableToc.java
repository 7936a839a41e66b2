package com.belrilor.mdp.art;

import java.util.Hashtable;

/**
 * A <code>Toc</code> that can change.  Changes to <code>Toc</code>s will
 * be committed to the <code>Repository</code> when the parent Title's 
 * <code>commit</code> method is invoked.
 * @see com.belrilor.mdp.art.WritableTitle
 */
public abstract class WritableToc extends Toc {
    /**
     * The <code>Title</code> associated with this <code>WritableToc</code>
     */
    protected Title  title;
    /**
     * The attributes for this <code>WritableToc</code>.
     */
    protected Hashtable attributes;
    
    /**
     * Constructs a <code>Toc</code> for a given <code>Title</code>.
     * @param title the <code>Title</code> that has this <code>Toc</code>
     * @param displayName the name particular to this <code>Toc</code>
     */    
    public WritableToc(Title title, String displayName) {
        // Must be a WritableTitle, since the attribute methods cast it when marking changes.
        this.title = title;
        this.displayName = displayName;
        attributes = new Hashtable();
    }
    
    /**
     * Retrieves the <code>Title</code> having this <code>Toc</code>.
     * @return the <code>Title</code> having this <code>Toc</code>
     */    
    public Title getTitle() {
        return title;
    }
    
    /**
     * Registers an arbitrary attribute of this table of contents if it is
     * not yet set.
     * @param key the name of the attribute
     * @param value the value of the attribute
     */     
    protected void addAttribute(String key, String value) throws Exception{
    	// Keeps the existing value when the key is already set; only a real insert dirties the
    	// title.
    	Object val = attributes.get(key);
        if(val == null) {
            attributes.put(key, value);
            ((WritableTitle)getTitle()).setDirty(true);
        }
    }

      /**
     * Removes an arbitrary attribute of this table of contents.
     * @param key the name of the attribute
     */     
    protected void removeAttribute(String key) {
        if(key != null) {
            // Marks the title dirty whether or not the key existed.
            attributes.remove(key);
            ((WritableTitle)getTitle()).setDirty(true);
        }        
    }
    
    /**
     * Adds a new table of contents entry.  If the entry pointed to by the 
     * given path already exists then that <code>TocEntry</code> is 
     * associated with the given reference and that <code>TocEntry</code> is 
     * returned.
     * @param path the <code>String</code>s representing the parts of the path of 
     * the new <code>TocEntry</code> where each entry is the name of a heading
     * of a <code>TocBranch</code> and the last element in the path names a 
     * <code>TocEntry</code>
     * @param reference the reference of the <code>Topic</code> that the given
     * <code>TocEntry</code> refers to
     * @return the newly created or found <code>TocEntry</code>
     */
    protected abstract TocEntry addTocEntry(String[] path, Reference reference);
    
    /**
     * Removes the given <code>TocEntry</code> from this <code>Toc</code>.
     * @param entry the <code>TocEntry</code> to remove
     */
    protected abstract void removeTocEntry(TocEntry entry);    
    
    /**
     * Indicates whether this <code>Toc</code> has an entry at the given path.
     * @param path the array of <code>String</code>s representing the path which 
     * points to the <code>TocEntry</code> sought
     * @return <code>true</code> if the entry exists and <code>false</code>
     * otherwise
     */
    public abstract boolean hasTocPath(String[] path);
}
