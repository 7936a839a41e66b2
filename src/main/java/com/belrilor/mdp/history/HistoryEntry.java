/*
 * Base type for back-stack and bookmark entries. It supplies no-op defaults that subclasses
 * override: no document id or title, no update needed, nothing to serialize, and always valid. The
 * managers call needsUpdating and update before view, and call serialize, or deserialize with the
 * format version, when saving and loading. The flags here record whether an entry is expendable,
 * whether it is valid against installed packages, and whether it is in the unmounted state.
 */
package com.belrilor.mdp.history;

import com.belrilor.mdp.art.Title;
import com.belrilor.mdp.ui.AbstractController;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public abstract class HistoryEntry {

    private String displayName;
    private boolean expendable = false;
    private boolean isDefaultName = true;
    protected boolean isValidEntry = true;
    protected boolean isMedAlertUnMountEntry = false;
    protected boolean isCurrentScreenHistoryEntry;
    
    // --- Public methods ------------------------------------------------

    public void setDisplayName(final String displayName) {
        // isDefaultName turns false once a non-blank name is replaced by a different one, and
        // nothing here turns it back. For example, null then "A" keeps it true, while "A" then "B"
        // sets it false.
        if( this.displayName != null && this.displayName.trim().length() > 0 && !this.displayName.equals(displayName) )
            this.isDefaultName = false;
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setExpendable(final boolean expendable) {
        this.expendable = expendable;
    }

    public boolean isExpendable() {
        return expendable;
    }

    public Title getTitle() {
        return null;
    }

    public String getDocumentId() {
        // Null by default, and the bookmark package handlers skip entries with a null id.
        return null;
    }

    public abstract boolean view(AbstractController controller);

    public boolean needsUpdating() {
        return false;
    }

    public void update() {}

    protected boolean update(final String docID) {
        return false;
    }

    	 public void serialize(final DataOutputStream dos) throws IOException {}

    public boolean deserialize(final DataInputStream dis, final int version) throws IOException {
        // Returning false makes the managers drop the entry on load.
        return true;
    }

    public boolean isIdentical(final HistoryEntry entry) {
        return false;
    }

    public boolean isValid() {
        // Checked after deserialize on load. It does not read isValidEntry, which the bookmark
        // manager sets separately.
        return true;
    }

    // --- Object methods ------------------------------------------------

    public String toString() {
        return displayName;
    }

    public void setValidEntry(boolean isValidEntry){
        this.isValidEntry = isValidEntry;
    }

    public boolean isMedAlertUnMountEntry(){
        return isMedAlertUnMountEntry;
    }

    public void setMedAlertUnMountEntry(boolean isMedAlertUnMountEntry){
        this.isMedAlertUnMountEntry = isMedAlertUnMountEntry;
    }

    public void setCurrentScreenHistoryEntry(boolean isCurrentScreenHistoryEntry){
        this.isCurrentScreenHistoryEntry = isCurrentScreenHistoryEntry;
    }
}
