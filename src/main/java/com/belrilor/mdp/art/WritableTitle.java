package com.belrilor.mdp.art;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * A <code>Title</code> that can change.  Changes to <code>Title</code>s 
 * will be committed to the <code>Layer</code> when the <code>commit</code>
 * method is invoked.
 * @see com.belrilor.mdp.art.Layer
 */
public abstract class WritableTitle extends Title {
    /**
     * Indicates that some aspect of this <code>Title</code> has 
     * changed.
     */
    protected boolean isDirty;
    
    /**
     * Indicates that some aspect of the <code>Title</code> has 
     * changed.
     * @param isDirty <code>true</code> if this <code>Title</code> has
     * changed and <code>false</code> otherwise
     */    
    public void setDirty(boolean isDirty) {
        // Nothing here clears the flag; callers reset it, presumably after a successful commit.
        this.isDirty = isDirty;
    }

    /**
     * Indicates whether this Title has changed.
     * @return <code>true</code> if this <code>Title</code> has 
     * changed and <code>false</code> otherwise
     */
    public boolean getDirty() {
        return isDirty;
    }

    /**
     * Registers an arbitrary attribute of this <code>Title</code> if it is
     * not yet set.
     * @param key the <code>String</code> representing the name of the 
     * attribute
     * @param value the <code>String</code> representing the new 
     * value of the given attribute
     */     
    public void addAttribute(String key, String value) {
    	// First value wins: a second add for the same key is ignored and does not set the dirty
    	// flag.
    	Object val = attributes.get(key);
        if(val == null) {
            attributes.put(key, value);
            isDirty = true;
        }
    }
    
    /**
     * Removes an arbitrary attribute of this <code>Title</code>.
     * @param key the <code>String</code> representing the name of the 
     * attribute
     */    
    public void removeAttribute(String key) {
        if(key != null) {
            // Dirty is set even if the key was not present.
            attributes.remove(key);
            isDirty = true;
        }
    }

    /**
     * Returns the default <code>WritableToc</code> for this <code>Title</code>
     * @return the <code>WritableToc</code> for this <code>Title</code>.
     * <code>null</code> if it does not exist
     * @see #createWritableToc
     */
    public abstract WritableToc getWritableToc();
    
    /**
     * Returns the named <code>WritableIndex</code> for this <code>Title</code>.
     * @param displayName this index's display name
     * @return the <code>WritableIndex</code> with the given name.  
     * <code>null</code> if that index does not exist
     * @see #createWritableIndex
     */
    public abstract WritableIndex getWritableIndex(String displayName);
    
     /**
     * Retrieves the named writable <code>Topic</code> belonging to this 
     * <code>Title</code>.  If no such <code>Topic</code> should exist then use 
     * the <code>createWritableTopic</code> method.
     * @param url the <code>String</code> representing the <code>Topic</code>'s
     * URL
     * @return the <code>Topic</code> with the given URL.  <code>null</code>
     * if that <code>Topic</code> does not exist
     * @see #createWritableTopic
     */
    public abstract WritableTopic getWritableTopic(String url);
    
    /**
     * Create a new writable <code>Topic</code> with the given URL for 
     * this <code>Title</code>.
     * @param url the <code>String</code> representing the URL
     * @return the newly allocated <code>Topic</code>
     * @see #getWritableTopic
     */
    public abstract WritableTopic createWritableTopic(String url) 
        throws WritableTitleException;
    
    /**
     * Create a new writable table-of-contents for this <code>Title</code>.
     * @param defaultLabel the <code>String</code> representing the default 
     * label of the <code>Toc</code> to be created
     * @return the newly allocated <code>Toc</code>
     * @see #getWritableToc
     */
    public abstract WritableToc createWritableToc(String defaultLabel);
    
    /**
     * Create a new writable index for this <code>Title</code>.
     * @param defaultLabel the <code>String</code> representing the default 
     * label of the <code>Index</code> to be created
     * @param type one of <code>WritableIndex</code>#TYPE_NORMAL, 
     * <code>WritableIndex</code>#TYPE_CHECKBOX or
     * <code>WritableIndex</code>#TYPE_SPECIALSEARCH.
     * @return the newly allocated <code>Index</code>
     * @see #getWritableIndex
     */
    public abstract WritableIndex createWritableIndex(String defaultLabel, 
            int type);  
    
    /**
     * Commits any changes made to this writable <code>Title</code> to the 
     * underlying <code>Layer</code>
     * @exception Exception thrown if some problem occurred during the 
     * commit
     */
    public abstract void commit() throws Exception;
    
    /**
     * Merges this <code>Title</code> with the <code>fromTitle</code> parameter.
     * All topics from <code>fromTitle</code> are copied to this <code>Title</code>
     * Such that changes to topics added successfully are not lost. 
     * The format is the following: <topic name>;<success code>;<fail message>
     * @param fromTitle The title that should be merged with this title.
     * @return a <code>String[]</code> with all successfully merged topics.
     */
    public abstract String[] mergeTitle(Title fromTitle);
    
    /**
     * Delete the default <code>Toc</code> for this <code>Title</code>.  If this 
     * <code>Toc</code> does not exit then nothing happens.
     */
    public abstract void deleteToc();
    
    /**
     * Delete a <code>Topic</code> from this <code>Title</code>.  If this 
     * <code>Topic</code> does not exit then nothing happens.
     * @param url the URL of the <code>Topic</code> to be deleted
     */
    public abstract void deleteTopic(String url);
    
    /**
     * Delete a <code>Index</code> from this <code>Title</code>.  If this 
     * <code>Index</code> does not exit then nothing happens.
     * @param displayName the <code>String</code> representing the display name
     * of the <code>Index</code> to delete
     */
    public abstract void deleteIndex(String displayName);
    
    /**
     * Activates the notifications for the given memory locations.
     * @param memLoc the memory locations
     */
    public abstract void activateNotifications(Vector memLoc);
    
    /**
     * @see com.belrilor.mdp.art.Title#getMemoryLocation()
     */
    public abstract int getMemoryLocation();
    
    /**
     * Adds a <code>Notification</code> to this <code>Title</code>
     * @param notification the <code>Notification</code> to add
     */
    protected abstract void addNotification(Notification notification);

    /**
     * Removes the notifications of the given <code>Topic</code>.
     * @param wTopic the <code>Topic</code> whose notifications are removed
     */
    protected abstract void removeNotification(WritableTopic wTopic);
    
    /**
     * Opens an <code>OutputStream</code> for a given file belonging to this 
     * <code>Title</code>.
     * @param path the path of the file
     * @param append <code>true</code> if the data is to be placed at the end of 
     * the file rather than the beginning
     * @return the <code>DataOutputStream</code> to the given file
     * @exception IOException if some I/O problem occurs
     */
    protected abstract DataOutputStream openDataOutputStream(String path, 
        boolean append) throws IOException;
    
    /**
     * Lets callers check for writability without casting; every subclass reports true.
     */
    public boolean isWritable(){
    	return true;
    }
}
