package com.belrilor.mdp.art;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Manages CME units for all CME titles in the active user set.
 * 
 * <p>All CME units in the set of collections compatible with an
 * active navigation context may be retrieved at once. Alternately, CME
 * units may be retrieved by provider, title, or specialty.
 */
public abstract class CMEManager
extends Data
implements TitleListListener
{
    /** The document id for a composite entity representing the entire collection of CME units. */
    public static final String CME_DOCID = "CMEUNITS";
    
    /** A sentinel value marking a previously processed title that is no longer present. */
    private static final Object NO_TITLE = new Object();
    
    /** All available CME units. */
    private CMEUnit[] units;
    
    /** All CME units keyed by ID. */
    private Hashtable unitsById;
    
    /** Map of providers to CME units, to give to {@link #getCMEUnitsByProvider}. */
    private Hashtable unitsByProvider;
    
    /** Map of document IDs to CME units, to give to {@link #getCMEUnitsByTitle}. */
    private Hashtable unitsByDocId;
    
    /** Map of specialties to CME units, to give to {@link #getCMEUnitsBySpecialty}. */
    private Hashtable unitsBySpecialty;
    
    /** All potential CME titles. */
    private Vector cmeTitles;
    
    /** The subset of CME titles which need processing. */
    private Hashtable cmeTitlesToBeProcessed;
    

    /**
     * Release the cached resources.
     */
    public void unload()
    {
        units = null;
        cmeTitlesToBeProcessed = null;
        unitsById = null;
        unitsByProvider = null;
        unitsByDocId = null;
        unitsBySpecialty = null;
        // Clearing the 256 bit makes the next checkInit(256) reload through init, so every
        // accessor rebuilds the maps after an unload.
        initFlags &= ~256;
    }

    
    /**
     * Get the CME units.
     * 
     * @return An array of all CME units in the active user set.
     */
    public CMEUnit[] getCMEUnits()
    {
        checkInit(256);
        return units;
    }
    
    
    /**
     * Determine if there are any CME units.
     * 
     * @return <code>true</code> if there is at least one CME unit.
     */
    public boolean hasCMEUnits()
    {
        checkInit(256);
        return units != null && units.length > 0;
    }
    
    
    /**
     * Find a CME unit given its unique ID.
     * 
     * @param id The CME unit ID.
     * @return The CME unit with this ID, or <code>null</code> if none exists.
     */
    public CMEUnit getCMEUnit(String id)
    {
        checkInit(256);
        return (CMEUnit)unitsById.get(id);
    }
    
    
    /**
     * Retrieve CME units by provider.
     * 
     * @param provider The name of the provider in query. Note that this function
     *     uses string equality, so case must match the provider name exactly.
     * @return An array of CME units for the given provider.
     */
    public CMEUnit[] getCMEUnitsByProvider(String provider)
    {
        checkInit(256);
        return getCMEUnits(unitsByProvider, provider);
    }
    
    
    /**
     * Retrieve CME units for the given title.
     * 
     * @param documentId The title of interest.
     * @return An array of CME units designated to be submitted to the CME provider
     *     by the given title.
     */
    public CMEUnit[] getCMEUnitsByTitle(String documentId)
    {
        checkInit(256);
        return getCMEUnits(unitsByDocId, documentId);
    }
    
    
    /**
     * Retrieve CME units for the given specialty.
     * 
     * @param specialty The specialty of interest.
     * @return An array of all active CME units that are qualified for the given
     *     specialty.
     */
    public CMEUnit[] getCMEUnitsBySpecialty(String specialty)
    {
        checkInit(256);
        return getCMEUnits(unitsBySpecialty, specialty);
    }
    

    /**
     * Get an array of all specialties for which a CME unit is available.
     * This list is the set of every specialty qualified for by any CME unit
     * that is active.
     * 
     * @return Unsorted list of specialties.
     */
    public String[] getSpecialties()
    {
        checkInit(256);
        // The array is sized from size() and filled from keys(), which yields exactly that many
        // keys when nothing changes the table in between; an empty table gives an empty array.
        int n = unitsBySpecialty.size();
        String[] specialties = new String[n];
        Enumeration keys = unitsBySpecialty.keys();
        for (int i = 0; i < n; ++i) {
            specialties[i] = (String)keys.nextElement();
        }
        return specialties;
    }
    
    
    /**
     * Get an array of all statuses found on the set of available CME units.
     * The string codes corresponding to {@link CMEUnit#getStatus} are returned.
     * 
     * @return An array of status codes.
     */
    public String[] getStatusStrings()
    {
        checkInit(256);
        int unitCount = units.length;
        int statusCount = CMEUnit.statusStrings.length;
        boolean[] statusIncluded = new boolean[statusCount];
        for (int i = 0; i < unitCount; ++i) {
            // getStatus() is used as an index into statusStrings, so every status must lie in
            // 0..statusStrings.length-1 or this throws.
            statusIncluded[units[i].getStatus()] = true;
        }
        int activeStatusCount = 0;
        for (int i = 0; i < statusCount; ++i) {
            if (statusIncluded[i]) { ++activeStatusCount; }
        }
        String[] statusStrings = new String[activeStatusCount];
        // Codes come out in status order rather than unit order. For example, units with statuses
        // {4, 1, 4} give two codes, for status 1 and then status 4.
        for (int i = 0, j = 0; i < statusCount; ++i) {
            if (statusIncluded[i]) {
                statusStrings[j++] = CMEUnit.statusStrings[i];
            }
        }
        return statusStrings;
    }
    
    
    /* Implementation of TitleListListener.
     */
    public void titleListChanged()
    {
        // Dropping the pending set forces needsProcessing to rescan all titles against the stored
        // title info on its next call.
        cmeTitlesToBeProcessed = null;
    }
    

    /**
     * Determine if any new or modified CME titles affect the set of CME units
     * managed by this class. CME views should call this method before
     * {@link #processTitles} to decided if any action needs to be taken.
     * 
     * @return <code>true</code> if and only if {@link #processTitles} will have
     *     a significant effect.
     */
    public boolean needsProcessing()
    {
        if (cmeTitlesToBeProcessed == null) {
            findTitlesToBeProcessed();
        }
        // The set holds changed titles and NO_TITLE markers for titles that have gone, so a
        // removed title also makes this true.
        return cmeTitlesToBeProcessed.size() > 0;
    }
    
    
    /**
     * Process all CME titles that have been changed, and merge these changes
     * into the existing CME unit records.
     */
    public void processTitles()
    {
        if (needsProcessing()) {
            // The units must be loaded before loadTitles, because merging looks up old units by id
            // and rebuilding reads unitsByDocId.
            checkInit(256);
            loadTitles();
        }
    }
    
    
    /**
     * Determine if any CME unit needs to be submitted to the CME gateway.
     * 
     * @return <code>true</code> if and only if there is at least one
     *     CME unit that needs to be submitted.
     */
    public boolean needsSubmitting()
    {
        checkInit(256);
        int n = units.length;
        for (int i = 0; i < n; ++i) {
            // Status 4 is the same code that getSubmittalXml selects, so this returns true exactly
            // when that XML would carry at least one unit.
            if (units[i].getStatus() == 4) {
                return true;
            }
        }
        return false;
    }
    
    
    /**
     * Build a submittal XML string from all CME units with the pending
     * status.
     * 
     * @param customerEmail Email address of the CME customer.
     * @param customerId The customer's assigned id.
     * @return The submittal XML string.
     */
    public String getSubmittalXml(String customerEmail, String customerId)
    {
        StringBuffer sb = new StringBuffer();
        sb.append("<?xml version=\"1.0\"?>\n");
            sb.append("<OutData>\n");
                sb.append("  <Header>\n");
                sb.append("    <deviceID>");
                // Only the email and customer id are escaped here; the device id is appended as
                // returned.
                sb.append(DataSource.getInstance().getDeviceId());
                sb.append("</deviceID>\n");
                sb.append("    <Email>");
                sb.append(escapeXml(customerEmail));
                sb.append("</Email>\n");
                sb.append("    <CustomerID>");
                sb.append(escapeXml(customerId));
                sb.append("</CustomerID>\n");
                sb.append("  </Header>\n");
                sb.append("  <statechanged>\n");
                // This reads units without checkInit, so the units must already be loaded by an
                // earlier accessor.
                int n = units.length;
                for (int i = 0; i < n; ++i) {
                    CMEUnit unit = units[i];
                    if (unit.getStatus() == 4) {
                        unit.appendXml(sb);
                    }
                }
                sb.append("  </statechanged>\n");
            sb.append("</OutData>\n");
        return sb.toString();

    }
    
    
    /**
     * Escape the XML markup characters in a text value.
     * 
     * @param text The text to escape, or <code>null</code>.
     * @return The escaped text, or <code>null</code> if the text was <code>null</code>.
     */
    static String escapeXml(String text)
    {
        if (text == null) {
            return null;
        }
        StringBuffer out = new StringBuffer();
        // Each markup character grows to its entity, so "a<b" becomes "a&lt;b"; all other
        // characters are copied unchanged.
        for (int i = 0, n = text.length(); i < n; ++i) {
            char c = text.charAt(i);
            switch (c) {
                case '&':  out.append("&amp;");  break;
                case '<':  out.append("&lt;");   break;
                case '>':  out.append("&gt;");   break;
                case '"':  out.append("&quot;"); break;
                case '\'': out.append("&apos;"); break;
                default:   out.append(c);
            }
        }
        return out.toString();
    }
    
    
    /**
     * Add all composite and content entities that represent CME rules
     * to the Hashtable of CME titles to process.
     */
    private void findTitlesToBeProcessed()
    {
        cmeTitles = new Vector();
        cmeTitlesToBeProcessed = new Hashtable();
        
        // Add the active CME titles.
        Title[] titles = TitleManager.getInstance().getTitles();
        for (int i = 0, n = titles.length; i < n; ++i) {
            Title title = titles[i];
            if (title.isCmeTitle()) {
                cmeTitles.addElement(title);
                cmeTitlesToBeProcessed.put(title.getDocumentId(), title);
            }
        }
        
        // Remove titles that have not been modified since last read
        CMETitleInfo[] titleInfoList = loadTitleInfo();
        for (int i = 0, n = titleInfoList.length; i < n; ++i) {
            CMETitleInfo titleInfo = titleInfoList[i];
            // A stored title that is no longer installed is marked NO_TITLE, so loadTitles drops
            // its units without rebuilding them.
            Title title = (Title)cmeTitlesToBeProcessed.get(titleInfo.getDocumentId());
            if (title == null) {
                cmeTitlesToBeProcessed.put(titleInfo.getDocumentId(), NO_TITLE);
            } else {
                Version version = new Version(title.getVersion());
                // A title is skipped only when both its version is not newer and its release time
                // is not later than the stored info. Either one advancing queues it again.
                if (    !version.greaterThan(      titleInfo.getVersion())
                     && title.getReleaseTime().getTime() <= titleInfo.getReleaseTime().getTime())
                {
                    // Titles with no stored info are never removed here, so they are always
                    // processed.
                    cmeTitlesToBeProcessed.remove(title.getDocumentId());
                }
            }
        }
    }
    
    
    /**
     * Merge all modified CME titles into the persistent CME unit data.
     */
    private void loadTitles()
    {
        Vector units = new Vector();
        
        // The units in this Vector are collected for the new set; the field of the same name keeps
        // the old units until setCMEUnits replaces it.
        Enumeration keys = cmeTitlesToBeProcessed.keys();
        while (keys.hasMoreElements()) {
            String documentId = (String)keys.nextElement();
            
            // Create new units from this title
            if (cmeTitlesToBeProcessed.get(documentId) != NO_TITLE) {
                Title title = (Title)cmeTitlesToBeProcessed.get(documentId);
                processTitle(title, units);
            }
            
            // Remove all units for this title from the map, so
            // they do not get put back in.
            unitsByDocId.remove(documentId);
        }
        
        // Put back all units for titles that do not need processing.
        keys = unitsByDocId.keys();
        while (keys.hasMoreElements()) {
            String documentId = (String)keys.nextElement();
            // getCMEUnits may already have replaced this entry with an array, so the entry is
            // read through getCMEUnits, which returns an array in either case.
            CMEUnit[] unitsForTitle = getCMEUnits(unitsByDocId, documentId);
            for (int i = 0, n = unitsForTitle.length; i < n; ++i) {
                units.addElement(unitsForTitle[i]);
            }
        }
        
        // Update the set of CME units in persistent storage
        CMEUnit[] cmeUnits = new CMEUnit[units.size()];
        units.copyInto(cmeUnits);
        // setCMEUnits rebuilds every map from the merged list, so it must run after the
        // unitsByDocId loop above has read the old map.
        setCMEUnits(cmeUnits);
        if (!commit()) {
            return;
        }
        
        // Update and save the information about titles used to build CME units
        Title[] titles = new Title[cmeTitles.size()];
        cmeTitles.copyInto(titles);
        // Title info is stored only after the commit, so if the commit fails the titles are still
        // newer than the stored info and are processed again.
        storeTitleInfo(titles);
        
        // Free excess memory
        cmeTitlesToBeProcessed.clear();
    }
    
    
    /**
     * Add the CME units for a given {@link com.belrilor.mdp.art.Title} to
     * the given list of CME units.
     * 
     * @param title The title to process.
     * @param units The list of CME units to which new units derived from
     *     this title should be added.
     */
    private void processTitle(Title title, Vector units)
    {
        Topic[] controls = title.getTopics(
                                CMEUnit.KEY_TOPIC_TYPE,
                                "Control");
        for (int i = 0, n = controls.length; i < n; ++i) {
            CMEUnit unit = createCmeUnit(controls[i]);
            // This reads the old maps, which stay in place until setCMEUnits runs, so any saved
            // state is merged onto the rebuilt unit.
            CMEUnit oldUnit = (CMEUnit)getCMEUnit(unit.getId());
            if (oldUnit != null) {
                unit.mergeFrom(oldUnit);
            }
            units.addElement(unit);
        }
    }
    
    
    /**
     * Get the CME units stored in a hash table under a key, converting a
     * stored list into an array on first use.
     * 
     * @return The object with the given key, converted into an array of CME units.
     */
    protected CMEUnit[] getCMEUnits(Hashtable map, String key /* provider, specialty, or title */)
    {
        Object object = (Object)map.get(key);
        // The first lookup turns the Vector into an array and empties the Vector, so later calls
        // return that same array. A missing key returns null.
        if (object instanceof Vector) {
            Vector v = (Vector)object;
            CMEUnit[] cmeUnits = new CMEUnit[v.size()];
            v.copyInto(cmeUnits);
            v.removeAllElements();
            map.put(key, cmeUnits);
            object = cmeUnits;
        }
        return (CMEUnit[])object;
    }
    
        
    /**
     * Call the class-specific routine to save the CME units to persistent storage.
     */
    public abstract boolean commit();
    
    
    /**
     * Build a new CME unit.
     */
    protected abstract CMEUnit createCmeUnit(com.belrilor.mdp.art.Topic topic);

    
    /**
     * Save the current set of CME units.
     * 
     * @param units The array of units to commit to persistent storage.
     */
    protected void setCMEUnits(CMEUnit[] units)
    {
        // Initialize the maps.
        unitsById = new Hashtable();
        unitsByProvider = new Hashtable();
        unitsByDocId = new Hashtable();
        unitsBySpecialty = new Hashtable();
        
        // Add the units to the maps.
        for (int i = 0, n = units.length; i < n; ++i) {
            CMEUnit unit = units[i];
            unitsById.put(unit.getId(), unit);
            addCMEUnit(unitsByProvider, unit.getProvider(), unit);
            addCMEUnit(unitsByDocId, unit.getDocumentId(), unit);
            String[] specs = unit.getSpecialties();
            for (int j = 0, jn = specs.length; j < jn; ++j) {
                addCMEUnit(unitsBySpecialty, specs[j], unit);
            }
        }
        
        // Set the units array.
        this.units = units;
        // An empty unit set also clears the stored title info, so every CME title counts as new on
        // the next scan.
        if (units.length == 0) {
           storeTitleInfo(new Title[0]);
        }
        
        // Mark as initialized.
        initDone(256);
    }
    
    
    /**
     * Maintain an association between a key and a CME unit.
     * 
     * @param map The map to which the unit is added.
     * @param key The key to add the unit under.
     * @param unit The unit to add.
     */
    protected void addCMEUnit(Hashtable map, String key, CMEUnit unit)
    {
        // A null key would make Hashtable.get throw, so units without a provider or document id
        // fail here.
        Vector units = (Vector)map.get(key);
        if (units == null) {
            units = new Vector();
            map.put(key, units);
        }
        units.addElement(unit);
    }
    
    
    /**
     * Get information about CME titles that have already been processed.
     * If this information is not available, assume that all CME units need
     * to be rebuilt.
     * 
     * @return A list of CMETitleInfo corresponding to titles processed on a
     *     previous run.
     */
    protected abstract CMETitleInfo[] loadTitleInfo();
    
    
    /**
     * Permanently store information about the titles that have been included
     * in the current set of CME units, so that they do not get processed again
     * until they are changed or new CME titles add to the resource collection.
     * 
     * @param titles All the titles that have been included in the current CME unit
     *     results.
     */
    protected abstract void storeTitleInfo(Title[] titles);
}
