/*
 * Keeps one help topic's content in a stream that it opens through its title, and tracks the
 * table-of-contents entries, index entries, notifications and see-also references that point at
 * it. Content is written in exactly one kind: a binary stream, flowchart bytes, formula bytes, or
 * a run of length-prefixed named section records. The type bitfield records that kind and blocks a
 * later write of a different kind. Section names are rebuilt lazily by loadSections under init
 * unit 262144, and records are skipped by their length prefix to reach the nth one. serialize and
 * deserialize move the topic's metadata in the same field order, and deserialize re-registers TOC,
 * index and notification entries with the title as it reads them.
 */
package com.belrilor.mdp.dwlayer;

import com.belrilor.mdp.art.DataSource;
import com.belrilor.mdp.art.Index;
import com.belrilor.mdp.art.IndexEntry;
import com.belrilor.mdp.art.Notification;
import com.belrilor.mdp.art.Reference;
import com.belrilor.mdp.art.Title;
import com.belrilor.mdp.art.TocEntry;
import com.belrilor.mdp.art.Topic;
import com.belrilor.mdp.art.WritableIndex;
import com.belrilor.mdp.art.WritableTitle;
import com.belrilor.mdp.art.WritableToc;
import com.belrilor.mdp.art.WritableTopic;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class DWTopic extends WritableTopic {

    /**
     * TYPE_NONE marks a topic with no content yet. The others are bit flags, so FORMULA and
     * FORMUNIT can combine (0x20 | 0x40 = 0x60), while the content setters otherwise keep a single
     * kind.
     */
    private static final int TYPE_NONE = 0;
    public static final int TYPE_FLOWCHART = 0x01;
    public static final int TYPE_NORMAL = 0x02;
    public static final int TYPE_BINARY = 0x04;
    public static final int TYPE_POPUP = 0x08;
    public static final int TYPE_XML = 0x10;
    public static final int TYPE_FORMULA = 0x20;
    public static final int TYPE_FORMUNIT = 0x40;

    protected DWTitle title;
    protected DWTopic sectionTopics;
    /**
     * Stays -1 until setOrdinal assigns a position.
     */
    private int ordinal;

    private int type;
    /**
     * Counts the section records appended by addSectionContent and is serialized. loadSections
     * reads exactly this many record headers back from the stream.
     */
    private int sectionCount;
    /**
     * sectionNames and sectionAbbreviations are parallel arrays with one slot per section. Both
     * slots are null where a section was added without both names.
     */
    private String[] sectionNames;
    private String[] sectionAbbreviations;
    /**
     * Null until the first notification is added or deserialized; clean and serialize treat null
     * as no notifications.
     */
    protected Vector publishedNotifications;
    /**
     * Shared entry objects to which this topic added references, each held once, so that clean can
     * later strip this topic's url from them.
     */
    protected Vector indexEntries;
    protected Vector tocEntries;

    /**
     * Builds an empty topic for a new url; content and entries are added afterwards through the
     * setters.
     */
    public DWTopic(DWTitle title, String url) {
        super(url);
        this.title = title;

        initialize();
    }

    public DWTopic(DWTitle title, DWDataInputStream dwDis, int version)
        throws IOException {
        // The url is not known yet; deserialize reads it from the stream.
        super(null);
        this.title = title;

        initialize();

        /* mark this init unit as done before reading the serialized topic */
        initDone(33554432);

        deserialize(dwDis, version);
    }

    /**
     * Starts the arrays empty rather than null, so the append-by-arraycopy code and the length
     * checks work without null tests. seeAlsoList and keywords are inherited fields reset here
     * too.
     */
    private void initialize() {
        this.sectionTopics = null;

        this.ordinal = -1;

        sectionCount = 0;
        publishedNotifications = null;
        indexEntries = new Vector();
        tocEntries = new Vector();
        sectionNames = new String[0];
        sectionAbbreviations = new String[0];
        seeAlsoList = new Reference[0];
        keywords = new Hashtable();
        type = TYPE_NONE;
    }

    /**
     * Repeat calls are allowed on a binary topic. Each call reopens the stream without append, so
     * it replaces the earlier bytes.
     */
    public void setBinaryContent(InputStream is) throws IOException {
        /* check to see if we already have a section that has data */
        if ((type != TYPE_NONE) && (type != TYPE_BINARY)) {
            throw new RuntimeException("setBinaryContent() failed : content is already set");
        }

        type = TYPE_BINARY;

        writeContent(is);
    }

    /**
     * Appends one section record to the topic stream. Null content returns with nothing changed,
     * before the type is checked.
     */
    public void addSectionContent(String sectionName,
                                  String shortSectionName,
                                  byte[] content) {
        int sectionLength;
        DWDataOutputStream dwDos;

        if (content == null) {
            return;
        }

        // If either name is missing, both are treated as empty, so the section is stored as
        // unnamed.
        if ((sectionName == null) || (shortSectionName == null)) {
            sectionName = "";
            shortSectionName = "";
        }

        /* check to see if we already have a section that has data */
        if ((type != TYPE_NONE) && (type != TYPE_NORMAL)) {
            throw new RuntimeException("addSectionContent() failed : topic type mismatched");
        }

        type = TYPE_NORMAL;

        // A section is recorded by name only when both names are non-empty. Otherwise both array
        // slots get null and empty strings are written, which loadSections turns back into null.
        if ((sectionName != null)
            && (!"".equals(sectionName))
            && (shortSectionName != null)
            && (!"".equals(shortSectionName))) {
            String[] stringList = new String[sectionNames.length + 1];
            System.arraycopy(sectionNames, 0, stringList, 0,
                             sectionNames.length);
            stringList[sectionNames.length] = sectionName;
            sectionNames = stringList;

            stringList = new String[sectionAbbreviations.length + 1];
            System.arraycopy(sectionAbbreviations, 0, stringList, 0,
                             sectionAbbreviations.length);
            stringList[sectionAbbreviations.length] = shortSectionName;
            sectionAbbreviations = stringList;
        } else {
            sectionName = "";
            shortSectionName = "";
            String[] stringList = new String[sectionNames.length + 1];
            System.arraycopy(sectionNames, 0, stringList, 0,
                             sectionNames.length);
            stringList[sectionNames.length] = null;
            sectionNames = stringList;
            stringList = new String[sectionAbbreviations.length + 1];
            System.arraycopy(sectionAbbreviations, 0, stringList, 0,
                             sectionAbbreviations.length);
            stringList[sectionAbbreviations.length] = null;
            sectionAbbreviations = stringList;
        }
        sectionCount += 1;

        // The first section truncates the stream and later ones append, so records accumulate in
        // call order.
        if (sectionCount == 1) {
            dwDos = openOutputStream(false);
        } else {
            dwDos = openOutputStream(true);
        }

        int contentLength = content.length;

        try {
            /*
             * record format = <int : length of data to be written>
             *                   <string : section name>
             *                   <string : short section name>
             *                   <int : length of section content>
             *                   <byte[] : ...>
             */
            sectionLength = 4 + 4 + (sectionName.length())
                            + (shortSectionName.length()) + 4 + contentLength;

            dwDos.writeInt(sectionLength);

            dwDos.writeISOString(sectionName);

            dwDos.writeISOString(shortSectionName);

            dwDos.writeInt(contentLength);

            dwDos.write(content);

            return;
        } catch (IOException e) {
            return;
        } finally {
            DataSource.close(dwDos);
        }
    }

    /**
     * Writes the whole content at once, replacing earlier flowchart bytes; any other existing kind
     * is rejected.
     */
    public void setFlowchartContent(byte[] content) {
        if ((type != TYPE_NONE) && (type != TYPE_FLOWCHART)) {
            throw new RuntimeException("setFlowchartContent() failed : content is already set");
        }

        type = TYPE_FLOWCHART;

        writeContent(content);
    }

    public void setFormulaContent(byte[] content, boolean hasUnit) {
        // Masking off FORMUNIT lets a formula topic be rewritten with or without a unit. For
        // example, 0x60 & ~0x40 = 0x20 passes, while a flowchart type 0x01 fails.
        if ((type != TYPE_NONE) && ((type & ~TYPE_FORMUNIT) != TYPE_FORMULA)) {
            throw new RuntimeException("setFormulaContent() failed : content is already set");
        }

        // Resetting to plain FORMULA first drops an earlier unit flag when hasUnit is false.
        type = TYPE_FORMULA;

        if (hasUnit) {
            type |= TYPE_FORMUNIT;
        }

        writeContent(content);
    }

    /**
     * Truncating write of the given bytes. A stream that cannot be opened raises a
     * RuntimeException that names the url.
     */
    private void writeContent(byte[] content) {
        DWDataOutputStream dwDos;

        dwDos = openOutputStream(false);

        if (dwDos == null) {
            throw new RuntimeException("File could not be opened - " + url);
        }

        try {
            dwDos.write(content);
        } catch (IOException e) {
            return;
        } finally {
            DataSource.close(dwDos);
        }
    }

    /**
     * Copies the caller's stream to the topic stream in 1024-byte chunks until end of input. The
     * caller's stream is left open.
     */
    private void writeContent(InputStream is) throws IOException {
        DWDataOutputStream dwDos;

        dwDos = openOutputStream(false);

        if (dwDos == null) {
            throw new RuntimeException("File could not be opened - " + url);
        }

        try {
            byte[] buffer = new byte[1024];
            int len;
            while((len = is.read(buffer)) != -1) {
                dwDos.write(buffer, 0, len);
            }
        } catch (IOException e) {
            throw new IOException("There is exception while writing to file");
        } finally {
            DataSource.close(dwDos);
        }
    }

    /**
     * The index must be a DWIndex, which creates or finds the entry and attaches the reference.
     * The entry is remembered once, even when several references go into it.
     */
    public void addIndexEntry(WritableIndex index,
                              String indexEntryName,
                              Reference reference) {
        IndexEntry ie = ((DWIndex)index).addIndexEntry(indexEntryName, reference);

        if (!indexEntries.contains(ie)) {
            indexEntries.addElement(ie);
        }
    }

    /**
     * For each entry belonging to srcIndex, re-adds to dstIndex every reference that points at
     * this topic's url, keeping the entry's display name.
     */
    public void copyIndexEntries(WritableIndex dstIndex, Index srcIndex) {
        int n = indexEntries.size();

        for (int i = 0; i < n; i++) {
            DWIndexEntry indexEntry = (DWIndexEntry)indexEntries.elementAt(i);

            if (indexEntry.getIndex() == srcIndex) {
                Reference[] references = indexEntry.getReferences();
                String indexEntryName = indexEntry.getDisplayName();

                int m = references.length;

                for (int j = 0; j < m; j++) {
                    DWReference ref = (DWReference)references[j];

                    if (ref.getTopicUrl().equals(url)) {
                        addIndexEntry(dstIndex, indexEntryName, ref);
                    }
                }
            }
        }
    }

    protected void deleteIndexEntriesForIndex(WritableIndex index) {
        // Walks backwards because removeElement shrinks the vector; going forward would skip the
        // element that follows each removed one.
        for (int i = (indexEntries.size() - 1); i >= 0; i--) {
            DWIndexEntry indexEntry = (DWIndexEntry)indexEntries.elementAt(i);

            if (indexEntry.getIndex() == index) {
                indexEntries.removeElement(indexEntry);

                indexEntry.removeReference(url);
            }
        }
    }

    /**
     * Like addIndexEntry: the DWToc builds or finds the entry for the path, and the entry is
     * tracked once.
     */
    public void addTocEntry(WritableToc toc, String[] tocPath,
                            Reference reference) {
        TocEntry te = ((DWToc)toc).addTocEntry(tocPath, reference);

        if (!tocEntries.contains(te)) {
            tocEntries.addElement(te);
        }
    }

    /**
     * Detaches this topic from shared structures by removing its url from every tracked index and
     * TOC entry, and removing its published notifications from the title. The topic's own vectors
     * are left unchanged.
     */
    public void clean() {
        int i;
        int n;
        DWIndexEntry indexEntry;
        DWTocEntry tocEntry;
        DWNotification notification;

        for (i = 0, n = indexEntries.size(); i < n; i++) {
            indexEntry = (DWIndexEntry)indexEntries.elementAt(i);
            indexEntry.removeReference(url);
        }

        for (i = 0, n = tocEntries.size(); i < n; i++) {
            tocEntry = (DWTocEntry)tocEntries.elementAt(i);
            tocEntry.removeReference(url);
        }

        if (publishedNotifications != null) {
            for (i = 0, n = publishedNotifications.size(); i < n; i++) {
                notification =
                        (DWNotification)publishedNotifications.elementAt(i);
                title.removeNotification(notification);
            }
        }
    }

    /**
     * Grows the array by one slot and appends the reference; duplicates are kept.
     */
    public void addSeeAlso(Reference reference) {
        Reference[] tempReferences = new Reference[seeAlsoList.length + 1];
        System.arraycopy(seeAlsoList, 0, tempReferences, 0,
                         seeAlsoList.length);
        tempReferences[seeAlsoList.length] = reference;
        seeAlsoList = tempReferences;
    }

    /**
     * Drops every see-also reference whose topic url the title no longer resolves, so the given
     * topic is dropped only once the title no longer finds it.
     */
    public void removeSeeAlso(Topic topic) {
        removeHangingSeeAlsoReferences();
    }

    /**
     * Rebuilds the array from the references whose topic the title still finds, keeping their
     * order.
     */
    private void removeHangingSeeAlsoReferences() {
        Reference[] tempReferences;
        Vector validReferences;

        if (seeAlsoList == null) {
            return;
        }

        validReferences = new Vector();

        Reference ref;
        for (int i = 0; i < seeAlsoList.length; i++) {
            ref = seeAlsoList[i];

            if (title.getTopic(ref.getTopicUrl()) != null) {
                validReferences.addElement(ref);
            }
        }

        tempReferences = new Reference[validReferences.size()];
        validReferences.copyInto(tempReferences);
        seeAlsoList = tempReferences;
    }

    public Reference[] getSeeAlsoList() {
        /* throw out references to topics that are no longer found */
        removeHangingSeeAlsoReferences();

        return seeAlsoList;
    }

    public int getOrdinal() {
        return ordinal;
    }

    void setOrdinal(int ordinal) {
        this.ordinal = ordinal;
    }

    /**
     * The reference is created by the title for this topic, not cached here.
     */
    public Reference getReference() {
        return title.createReference(this);
    }

    public String[] getSectionNames() {
        // Unit 262144 is the one init maps to loadSections, so the names reflect the stored
        // records.
        checkInit(262144);

        return sectionNames;
    }

    public String[] getSectionAbbreviations() {
        checkInit(262144);

        return sectionAbbreviations;
    }

    public int getSectionCount() {
        checkInit(262144);

        // Taken from the loaded name array, which has one slot per section record.
        return sectionNames.length;
    }

    /**
     * A single-section topic returns its only section whatever name is asked for. Otherwise an
     * unknown name gives ordinal -1, and getSection(int) returns null for it.
     */
    public byte[] getSection(String name) {
        checkInit(262144);

        return isSingleTagTopic() ? getSection(0) : getSection(getSectionOrdinal(name));
    }

    /**
     * Linear search that returns the first match and skips unnamed (null) slots.
     */
    private int getSectionOrdinal(String name) {
        for (int i = 0; i < sectionNames.length; i++) {
            if (sectionNames[i] != null && sectionNames[i].equals(name)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Reads the requested section from a fresh stream. A negative ordinal or an IOException yields
     * null, and the stream is closed in every case.
     */
    public byte[] getSection(int ordinal) {
        byte[] topicData = null;
        if (ordinal < 0) {
            return topicData;
        }

        checkInit(262144);

        DWDataInputStream dis = (DWDataInputStream)openInputStream();

        if (dis != null) {
            try {
                // Binary and single-section topics are read from the start of the stream, with no
                // records skipped.
                if (isBinaryTopic() || isSingleTagTopic()) {
                } else {
                    if (ordinal < sectionNames.length) {
                        // For ordinal 2 this skips records 0 and 1, each by its leading length,
                        // and leaves the stream at record 2.
                        for (int i = 0; i < ordinal; i++) {
                            skipSection(dis);
                        }
                    }
                }

                topicData = readSection(dis);
            } catch (IOException e) {
            } finally {
                DataSource.close(dis);
            }
        }

        return topicData;
    }

    /**
     * A binary topic returns every byte up to end of stream. A sectioned topic returns exactly the
     * declared content bytes of the record at the current position.
     */
    private byte[] readSection(DWDataInputStream dis) throws IOException {
        byte[] buffer;
        if (isBinaryTopic()) {
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();

                byte[] buffer1 = new byte[1024];
                int len;
                while ((len = dis.read(buffer1)) != -1) {
                    baos.write(buffer1, 0, len);
                }
                buffer = baos.toByteArray();
                return buffer;
            } catch (IOException e) {
                throw new IOException("There is exception while reading binary file");
            }
        } else {
            /* skip the record length, section name and short section name */
            dis.readInt();
            dis.readISOString();
            dis.readISOString();
            int size = dis.readInt();
            // A negative declared size would corrupt the read loop, so it is rejected as an
            // IOException.
            if (size < 0) {
                throw new IOException("Invalid section length: " + size);
            }

            // The initial buffer capacity is capped at 1024, so a large declared size does not
            // preallocate memory before any data arrives.
            ByteArrayOutputStream baos =
                    new ByteArrayOutputStream(Math.min(size, 1024));
            byte[] chunk = new byte[1024];
            int remaining = size;
            while (remaining > 0) {
                int len = dis.read(chunk, 0, Math.min(chunk.length, remaining));
                // The stream ending before the declared size is reached is reported rather than
                // returning a short section.
                if (len == -1) {
                    throw new IOException("Unexpected end of section data");
                }
                baos.write(chunk, 0, len);
                remaining -= len;
            }
            buffer = baos.toByteArray();
            return buffer;
        }
    }

    private int readFully(InputStream is, byte[] buffer)
        throws IOException {
        int offset;

        int length = buffer.length;
        int count = is.read(buffer);
        offset = count;
        while ((count > 0) && (offset != length)) {
            count = is.read(buffer, offset, length - offset);
            offset += count;
        }


        return offset;
    }


    private void skipSection(DataInputStream dis) throws IOException {
        // The record length counts every byte after this int, so skipping it lands on the next
        // record's length.
        int sectionLength = dis.readInt();

        dis.skipBytes((int)sectionLength);
    }

    /**
     * Opens the topic's data through the title using the document id and url, and wraps it. Any
     * exception closes the partial stream and returns null, so callers must check for null.
     */
    public InputStream openInputStream() {
        DataInputStream dis = null;

        try {
            dis = title.openDataInputStream(title.getDocumentId(), url);
            if (dis != null) {
        	return new DWDataInputStream(dis);
            }
        } catch (Exception e) {
            DataSource.close(dis);
        }

        return null;
    }

    /**
     * The append flag is passed through to the title. Any exception closes the partial stream and
     * returns null.
     */
    protected DWDataOutputStream openOutputStream(boolean append) {
        DataOutputStream dos = null;

        try {
            dos = title.openDataOutputStream(url, append);
            if (dos != null) {
        	return new DWDataOutputStream(dos);
            }
        } catch (Exception e) {
            DataSource.close(dos);
        }

        return null;
    }

    public boolean isRefreshTopic() {
        return false;
    }

    public boolean isPatternTopic() {
        // True for formula topics with or without a unit.
        return ((type & TYPE_FORMULA) == TYPE_FORMULA) ? true : false;
    }//end isPatternTopic()

    public boolean isFormUnitTopic() {
	// Both bits must be set: 0x60 gives true, 0x20 gives false.
	int typeMask = TYPE_FORMUNIT | TYPE_FORMULA;
        return ((type & typeMask) == typeMask) ? true : false;
    }//end isFormUnitTopic()

    public boolean isFlowchartTopic() {
        return ((type & TYPE_FLOWCHART) == TYPE_FLOWCHART) ? true : false;
    }

    public boolean isPanelElementTopic() {
        return false;
    }

    public boolean isXMLTopic() {
        return false;
    }

    public boolean isPopupElementTopic() {
        return false;
    }

    public boolean isBinaryTopic() {
        return ((type & TYPE_BINARY) == TYPE_BINARY) ? true : false;
    }

    public boolean isEncryptedTopic() {
        return false;
    }

    /**
     * True until a content setter or deserialize gives the topic a type.
     */
    public boolean isEmptyTopic() {
        return (type == TYPE_NONE) ? true : false;
    }

    public boolean isSingleTagTopic() {
        checkInit(262144);
        // Exactly one section, named or not.
        return (sectionNames.length == 1) ? true : false;
    }

    public boolean isLockedTopic() {
        return false;
    }

    public boolean isFormularyTopic() {
        // Only the exact attribute value "true" counts; a missing attribute counts as false.
        String value = getAttribute("formulary");

        return ((value != null) && (value.equals("true"))) ? true : false;
    }

    public boolean hasSeeAlsoList() {
        /* throw out references to topics that are no longer found */
        removeHangingSeeAlsoReferences();

        return ((seeAlsoList != null) && (seeAlsoList.length > 0)) ? true : false;
    }

    protected void init(int unit) {
        // Only unit 262144 does work here; every other unit is a no-op.
        switch (unit) {
        case 262144:
            loadSections();
            break;
        default:
            break;
        }
    }

    /********************************************
     * Loads the sections for this topic
     ********************************************/
    private void loadSections() {
        // Reads sectionCount record headers, skipping each content block. Empty names become null,
        // and both names are cleared when either is missing, matching how addSectionContent
        // records them. An exception keeps the sections read so far. initDone is reached only when
        // the stream opened.
        DWDataInputStream dwDis = (DWDataInputStream)openInputStream();

        if (dwDis != null) {
            Vector sectionNameVec = new Vector();
            Vector shortSectionNameVec = new Vector();
            int i = 0;
            try {
                for (i = 0; i < sectionCount; i++) {
                    int sectionContentLength = 0;
                    dwDis.readInt();
                    String sectionName = dwDis.readISOString();
                    if (sectionName.equals(""))
                        sectionName = null;
                    String shortSectionName = dwDis.readISOString();
                    if (shortSectionName.equals(""))
                        shortSectionName = null;
                    if (sectionName == null || shortSectionName == null) {
                        sectionName = null;
                        shortSectionName = null;
                    }
                    sectionContentLength = dwDis.readInt();
                    dwDis.skipBytes(sectionContentLength);
                    sectionNameVec.addElement(sectionName);
                    shortSectionNameVec.addElement(shortSectionName);
                }
            } catch (Exception e) {
            } finally {
                DataSource.close(dwDis);
            }

            sectionNames = new String[sectionNameVec.size()];
            sectionNameVec.copyInto(sectionNames);

            sectionAbbreviations = new String[shortSectionNameVec.size()];
            shortSectionNameVec.copyInto(sectionAbbreviations);

            initDone(262144);
        }
    }

    /**
     * Field order must mirror serialize. TOC and index entries go back through addTocEntry and
     * addIndexEntry, so the title's shared TOC and indexes are rebuilt, and notifications are
     * re-added to the title.
     */
    private void deserialize(DWDataInputStream dwDis, int version) throws IOException {
        String key;
        String value;
        int i;

        url = dwDis.readISOString();
        displayName = dwDis.readISOString();
        type = dwDis.readInt();
        sectionCount = dwDis.readInt();

        int attribCount = dwDis.readInt();
        for (i = 0; i < attribCount; i++) {
            key = dwDis.readISOString();
            value = dwDis.readISOString();
            attributes.put(key, value);
        }//end for(i)

        int keywordsCount = dwDis.readInt();
        for (i = 0; i < keywordsCount; i++) {
            String category = dwDis.readISOString();

            int cookiesLength = dwDis.readInt();
            String[] cookies = new String[cookiesLength];
            String cookie;

            for (int j = 0; j < cookiesLength; j++) {
                cookie = dwDis.readISOString();
                cookies[j] = cookie;
            }

            keywords.put(category, cookies);
        }   // end for(int i = 0; i < keywordsCount; i++)


        // TOC entries are placed in the title's writable TOC, and their references are built
        // against that TOC's title.
        DWToc toc = (DWToc)title.getWritableToc();

        /* read in the table of contents */
        int tocEntryCount = dwDis.readInt();
        for (i = 0; i < tocEntryCount; i++) {
            Reference reference;

            int pathStringCount = dwDis.readInt();
            String[] entryDisplayNames = new String[pathStringCount];
            for (int j = 0; j < pathStringCount; j++) {
                entryDisplayNames[j] = dwDis.readISOString();
            }

            reference = new DWReference(toc.getTitle(), dwDis, version);
            addTocEntry(toc, entryDisplayNames, reference);
        }

        /* read in the index */
        int indexEntryCount = dwDis.readInt();

        for (i = 0; i < indexEntryCount; i++) {
            String indexName = dwDis.readISOString();
            String indexEntryName = dwDis.readISOString();
            int referenceCount = dwDis.readInt();
            for (int j = 0; j < referenceCount; j++) {
                Reference reference;
                WritableIndex index;

                reference = new DWReference(title, dwDis, version);
                // The index is looked up by the display name that serialize wrote for it.
                index = (WritableIndex)title.getWritableIndex(indexName);
                addIndexEntry(index, indexEntryName, reference);
            }
        }

        /* read in the notifications */
        int notificationCount = dwDis.readInt();
        if (notificationCount > 0) {
            if (publishedNotifications == null) {
                publishedNotifications = new Vector();
            }

            for (i = 0; i < notificationCount; i++) {
                DWNotification notification = new DWNotification();
                notification.readContent(dwDis);
                publishedNotifications.addElement(notification);
                title.addNotification(notification);
            }
        }

        int seeAlsoCount = dwDis.readInt();
        seeAlsoList = new Reference[seeAlsoCount];
        for (i = 0; i < seeAlsoCount; i++) {
            seeAlsoList[i] = new DWReference(title, dwDis, version);
        }

        initDone(5);
    }

    /**
     * topicOrdinal is stamped on every reference before it is written, so the stored references
     * carry this topic's position. Attributes and keywords are written in Hashtable enumeration
     * order; deserialize reads them back by key.
     */
    void serialize(DWDataOutputStream dwDos, int topicOrdinal) throws IOException {
        dwDos.writeISOString(url);
        dwDos.writeISOString(displayName);
        dwDos.writeInt(type);
        dwDos.writeInt(sectionCount);

        int size = attributes.size();
        dwDos.writeInt(size);
        Enumeration e = attributes.keys();
        String key;
        String value;
        while (e.hasMoreElements()) {
            key = (String)e.nextElement();
            value = (String)attributes.get(key);
            dwDos.writeISOString(key);
            dwDos.writeISOString(value);
        }

        int keywordSize = keywords.size();
        dwDos.writeInt(keywordSize);
        Enumeration enumKeywords = keywords.keys();
        String category;
        String[] cookies;
        while (enumKeywords.hasMoreElements()) {
            category = (String)enumKeywords.nextElement();
            cookies = (String[])(String[])keywords.get(category);
            dwDos.writeISOString(category);
            dwDos.writeInt(cookies.length);
            for (int i = 0; i < cookies.length;
                 i++)     dwDos.writeISOString(cookies[i]);
        }

        /* save out the table of contents */
        size = tocEntries.size();
        dwDos.writeInt(size);
        DWTocEntry tocEntry;

        for (int i = 0; i < size; i++) {
            tocEntry = (DWTocEntry)tocEntries.elementAt(i);
            // Each TOC path is stored as the display names of its elements; deserialize hands them
            // back to addTocEntry to find or rebuild the path.
            TocEntry[] pathEntries = tocEntry.getPath();
            int count = pathEntries.length;
            dwDos.writeInt(count);
            for (int j = 0; j < count; j++) {
                dwDos.writeISOString(pathEntries[j].getDisplayName());
            }
            DWReference reference = (DWReference)tocEntry.getReference();
            reference.setOrdinal(topicOrdinal);
            reference.serialize(dwDos);
        }

        /* save out the index */
        int indexEntryCount = indexEntries.size();
        DWIndexEntry indexEntry;
        dwDos.writeInt(indexEntryCount);

        for (int i = 0; i < indexEntryCount; i++) {
            indexEntry = (DWIndexEntry)indexEntries.elementAt(i);
            dwDos.writeISOString(indexEntry.getIndex().getDisplayName());
            dwDos.writeISOString(indexEntry.getDisplayName());
            Reference[] references = indexEntry.getReferences();
            // Entries are shared with other topics, so only references to this url are kept. They
            // are counted first so the count can precede them, matching deserialize's read loop.
            int refCount = 0;
            for (int j = 0; j < references.length; j++) {
                if (references[j].getTopicUrl().equals(url)) {
                    refCount++;
                }
            }
            dwDos.writeInt(refCount);
            for (int j = 0; j < references.length; j++) {
                if (references[j].getTopicUrl().equals(url)) {
                    DWReference reference = (DWReference)references[j];
                    reference.setOrdinal(topicOrdinal);
                    reference.serialize(dwDos);
                }
            }
        }

        /* save out the notifications */
        int notificationCount = 0;

        if (publishedNotifications == null) {
            notificationCount = 0;
        } else {
            notificationCount = publishedNotifications.size();
        }
        dwDos.writeInt(notificationCount);

        for (int i = 0; i < notificationCount; i++) {
            DWNotification notification =
                    (DWNotification)publishedNotifications.elementAt(i);

            notification.writeContent(dwDos);
        }

        int seeAlsoCount = seeAlsoList.length;
        dwDos.writeInt(seeAlsoCount);
        for (int i = 0; i < seeAlsoCount; i++) {
            DWReference reference = (DWReference)seeAlsoList[i];
            reference.setOrdinal(topicOrdinal);
            reference.serialize(dwDos);
        }
    }

    public Title getTitle() {
        return title;
    }

    /**
     * A null category is ignored. An existing category has its cookies replaced, and the title is
     * marked dirty.
     */
    public void addKeyword(String category, String[] cookies) {
        if (category != null) {
            keywords.put(category, cookies);
            ((WritableTitle)getTitle()).setDirty(true);
        }
    }

    /**
     * Wraps the notification with the title's document id and records it both here and in the
     * title, so clean can later remove it from the title.
     */
    public void addNotification(Notification notification) {
        DWNotification ntf;

        if (publishedNotifications == null) {
            publishedNotifications = new Vector();
        }

        ntf = new DWNotification(notification, title.getDocumentId());
        publishedNotifications.addElement(ntf);
        title.addNotification(ntf);

        ((WritableTitle)getTitle()).setDirty(true);
    }

    /**
     * Returns the live vector, which is null if no notification was ever added or read.
     */
    public Vector getPublishedNotifications() {
        return publishedNotifications;
    }

}
