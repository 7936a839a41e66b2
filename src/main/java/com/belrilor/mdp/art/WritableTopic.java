package com.belrilor.mdp.art;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A <code>Topic</code> that can change.  Changes to <code>Topic</code>s will
 * be committed to the <code>Repository</code> when the parent <code>Title</code>'s
 * <code>commit</code> method is invoked.
 * @see com.belrilor.mdp.art.WritableTitle
 */
public abstract class WritableTopic extends Topic {
	/**
     * Constructs a new <code>WritableTopic</code> having a given URL.
     * @param url the <code>String</code> representing the new <code>Topic</code>'s
     * URL.
     */
    public WritableTopic(String url) {
        // Unlike the index and TOC, no title is stored here; setName and the attribute methods
        // rely on getTitle() returning a WritableTitle.
        this.url = url;
        attributes = new Hashtable();
    }
    
    /**
     * Sets the display name of this <code>Topic</code>.
     * @param name the <code>String</code> representing the new name of this <code>Topic</code>
     */
    public void setName(String name) {
    	// The title is marked dirty and the name unit marked initialised, so a later lazy load
    	// does not overwrite the new name.
    	displayName = name;
        WritableTitle wTitle = (WritableTitle)getTitle();        
        wTitle.setDirty(true);
        initDone(1);
    }
    
    /**
     * Registers an arbitrary attribute of this topic.
     * @param key the name of the attribute
     * @param value the value of the attribute
     * @exception Exception if the attribute already exists
     */ 
    public void addAttribute(String key, String value) throws Exception {
        // Unlike Title and Index, a duplicate key is an error here rather than silently ignored.
        if(attributes.get(key) != null) {
            throw new Exception("addAttribute: key already exists");
        }
        // A null key is skipped without error, though the duplicate check above has already looked
        // it up.
        if(key != null) {
            attributes.put(key, value);
            ((WritableTitle)getTitle()).setDirty(true);
        }
    }
    
     /**
     * Removes the value of this attribute.
     * @param key the name of the attribute
     */
    protected void removeAttribute(String key) {        
        if(key != null) {
            attributes.remove(key);
            ((WritableTitle)getTitle()).setDirty(true);
        }
    }
    /**
     * Registers or updates the value of this attribute.
     * @param key the name of the attribute
     * @param value the value of the attribute
     */
    public void replaceAttribute(String key, String value) {
        // Overwrites any existing value, unlike addAttribute.
        if(key != null) {
            attributes.put(key, value);
            ((WritableTitle)getTitle()).setDirty(true);
        }
    }
    
    /**
     * Adds an index entry for this <code>Topic</code>.
     * @param windex the <code>WritableIndex</code> which this entry will be added to
     * @param indexEntryName the name of this index entry
     * @param topic the <code>Topic</code> this index associated to
     */
    public abstract void addIndexEntry(WritableIndex windex, String indexEntryName, Reference topic);
    
    /**
     * Adds a table of contents entry for this <code>Topic</code>.
     * @param wToc the <code>WritableToc</code> which this entry will be added to
     * @param path the path of the entry
     * @param topic the reference the entry points to
     */
    public abstract void addTocEntry(WritableToc wToc, String[] path, Reference topic);
    
    /**
     * Adds a see-also reference to this <code>Topic</code>.
     * @param referenceString the reference to add
     */
    public abstract void addSeeAlso(Reference referenceString);
    
    /**
     * Removes a see-also reference from this <code>Topic</code>.
     * @param seeAlsoReference the <code>Topic</code> referred to
     */
    public abstract void removeSeeAlso(Topic seeAlsoReference);
    
    /**
     * Adds a keyword with its values to this <code>Topic</code>.
     * @param keywordKey the keyword
     * @param keywordValues the values of the keyword
     */
    public abstract void addKeyword(String keywordKey, String[] keywordValues);

     /**
     * Appends the contents of a <code>byte[]</code> to the hypertext section of
     * this <code>Topic</code>.
     * @param sectionName the name of the section
     * @param dataType the type of the data, either bmp or wmf.
     * @param data The contents to this <code>Topic</code>
     */
    public abstract void addSectionContent(String sectionName, 
    		String dataType, byte[] data);

    /**
     * Associates a binary resource with this <code>Topic</code>.
     * @param input an <code>InputStream</code> from the content is read
     * @exception IOException if a problem occurred reading the stream
     */
    public abstract void setBinaryContent(InputStream input) 
        throws IOException;
    
    /**
     * Sets the contents of this <code>Topic</code>'s serialized flowchart data.
     * @param data the contents of the flowchart data
     */
    public abstract void setFlowchartContent(byte[] data);

    /**
     * Sets the contents of this <code>Topic</code>'s serialized formula data.
     * @param data the contents of the formula data
     * @param delete if true the existing formula will be deleted
     */
    public abstract void setFormulaContent(byte[] data, 
        boolean delete);
    
    /**
     * Adds a <code>Notification</code> object to the <code>Title</code> and <code>Topic</code>
     * using the given <code>Notification</code> object properties.
     * @param notice the <code>Notification</code> to add
     */
    public abstract void addNotification(Notification notice);

	/**
	 * Retrieves the notifications published by this <code>Topic</code>.
	 */
	public abstract Vector getPublishedNotifications();
   
	/**
	 * Deletes this <code>Topic</code>'s entries in the given index.
	 */
	protected abstract void deleteIndexEntriesForIndex(WritableIndex windex);

    /**
     * Copies the index entries from the given index belonging to a 
     * previous version of this <code>Topic</code>.
     */
    public abstract void copyIndexEntries(WritableIndex wIndex, Index index);    
}
