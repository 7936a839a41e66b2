/*
 * Base for the history managers: it holds the controller entries are shown with, the file name and
 * document id suffixes that all managers share, and the binary format for entry lists. Each entry
 * is written as its class name followed by its own serialize data. On load the class is found by
 * name, created with its no-argument constructor, and given the stored format version in
 * deserialize. The Vector overloads write and read a leading count, while the array overloads
 * leave the count to the caller.
 */
package com.belrilor.mdp.history;

import com.belrilor.mdp.art.PackageListener;
import com.belrilor.mdp.ui.AbstractController;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public abstract class BaseManager implements PackageListener {

    /**
     * Static, so one call changes the file names for every manager at once. setFileNameSuffix
     * stores the id plus an underscore; for example, "abc" becomes "abc_".
     */
    protected static String fileNameSuffix = "";
    protected static String documentIdSuffix = "";

    public static void setFileNameSuffix(String documentId){
        fileNameSuffix = documentId + "_";
    }

    public static void reSetFileNameSuffix(){
        fileNameSuffix = "";
    }

    public static void setDocumentIdSuffix(String documentId){
        documentIdSuffix = documentId;
    }

    public static void reSetDocumentIdSuffix(){
        documentIdSuffix = "";
    }

    public String getFileNameSuffix(){
        return fileNameSuffix;
    }

    public String getDocumentIdSuffix(){
        return documentIdSuffix;
    }

    /**
     * Format version written after each manager's id string and passed to deserialize on load.
     */
    public static final int VERSION = 5;

    protected AbstractController controller;

    // --- Public methods ------------------------------------------------

    protected BaseManager(final AbstractController controller) {
        this.controller = controller;
    }

    public abstract void addEntry(HistoryEntry entry);

    public abstract void removeEntry(HistoryEntry entry);

    public abstract void removeAllEntries();

    public abstract void save();

    public abstract void load();

    // --- Protected methods ---------------------------------------------

    protected void update(final HistoryEntry entry) {
        entry.update();
    }

    protected boolean update(final HistoryEntry entry, final String docID) {
        return entry.update(docID);
    }

    protected void serializeEntries(final DataOutputStream dos, final Vector<HistoryEntry> entries) throws IOException {
        final int n = entries.size();
        dos.writeInt(n);
        for( int i = 0; i < n; i++ ) {
            final HistoryEntry entry = (HistoryEntry)entries.elementAt(i);
            dos.writeUTF(entry.getClass().getName());
            entry.serialize(dos);
        }
        dos.flush();
    }

    protected void deserializeEntries(final DataInputStream dis, final int version, final Vector<HistoryEntry> entries) throws IOException, ClassNotFoundException, InstantiationException, IllegalAccessException {
        final int n = dis.readInt();
        for( int i = 0; i < n; i++ ) {
            final String className = dis.readUTF();
            final HistoryEntry entry = instantiateEntry(className);
            // An entry that fails deserialize or isValid is skipped rather than stopping the load,
            // so the list can end up shorter than the stored count.
            if( entry.deserialize(dis, version) && entry.isValid() )
                entries.addElement(entry);
        }
    }

    protected void serializeEntries(final DataOutputStream dos, final HistoryEntry[] entries, final int offset, final int length) throws IOException {
        // length is used as the end index, not as a count; with offset 0 the two agree.
        for( int i = offset; i < length; i++ ) {
            final HistoryEntry entry = entries[i];
            dos.writeUTF(entry.getClass().getName());
            entry.serialize(dos);
        }
        dos.flush();
    }

    /**
     * Kept entries are packed from index 0 whatever the offset. The return value is how many were
     * kept, which can be less than length minus offset.
     */
    protected int deserializeEntries(final DataInputStream dis, final int version, final HistoryEntry[] entries, final int offset, final int length) throws IOException, ClassNotFoundException, InstantiationException, IllegalAccessException {
        int count = 0;
        for( int i = offset; i < length; i++ ) {
            final String className = dis.readUTF();
            final HistoryEntry entry = instantiateEntry(className);
            if( entry.deserialize(dis, version) && entry.isValid() )
                entries[count++] = entry;
        }
        return count;
    }

    protected HistoryEntry instantiateEntry(final String className) throws ClassNotFoundException, InstantiationException, IllegalAccessException {
        // An unknown stored name fails with ClassNotFoundException. The class needs an accessible
        // no-argument constructor, and a class that is not a HistoryEntry fails at the cast.
        final Class<?> clazz = Class.forName(className);
        return (HistoryEntry)clazz.newInstance();
    }
}
