package com.belrilor.mdp.art;

import com.belrilor.mdp.impl.ArraysImpl;
import com.belrilor.mdp.impl.ComparatorImpl;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public abstract class Topic extends Data {
    /** Reserved attributes. */
    public static String ISI_LINK = "ISILink";
    public static String ISI_SHORT_NAME = "ISIShortName";
    public static String ISI_LONG_NAME = "ISILongName";
    public static String PI_LINK = "PILink";
    public static String PI_SHORT_NAME = "PIShortName";
    public static String PI_LONG_NAME = "PILongName";
    public static String SHOW_FLOWCHART_IN_NATIVE_BROWSER_KEY = "ShowFlowchartInWebKit";
    public static String ASSOCIATED_PDF_TOPIC_KEY = "AssociatedPDFTopic";

    protected Hashtable attributes;
    protected Hashtable keywords;
    
    private Vector notificationsVector;
    
    protected Reference[] seeAlsoList;
    protected Notification[] referenceNotifications;

    protected String url;
    
    public String getUrl() {
	checkInit(2097152);
        return url;
    }
    
    public boolean isPlainTopic() {
	return !isBinaryTopic() 
	    && !isPatternTopic() 
	    && !isFlowchartTopic() 
	    && !isPanelElementTopic()
            && !isPopupElementTopic()
            && !isXMLTopic();
    }

    /**
     * Gets a value indicating whether this topic is a binary topic.
     */
    public abstract boolean isBinaryTopic();

    /**
     * Gets a value indicating whether this topic is a refresh topic.
     */
    public abstract boolean isRefreshTopic();

    /**
     * Test if this topic is a single tag.
     */    
    public abstract boolean isSingleTagTopic();
    
    /**
     * Gets a value indicating whether this topic is an empty topic.
     */    
    public abstract boolean isEmptyTopic();

    /**
     * Gets a value indicating whether this topic contains pattern.
     */
    public abstract boolean isPatternTopic();

    /**
     * Gets a value indicating whether this topic contains flowchart.
     */
    public abstract boolean isFlowchartTopic();

    /**
     * Gets a value indicating whether this topic contains a popup element.
     */
    public abstract boolean isPopupElementTopic();
    
    /**
     * Gets a value indicating whether this topic contains a panel element.
     */
    public abstract boolean isPanelElementTopic();

    /**
     * Gets the ordinal value in the title.
     */
    public abstract int getOrdinal();

    /**
     * Gets a value indicating whether this topic is encrypted.
     */
    public abstract boolean isEncryptedTopic();

    /**
     * Gets a value indicating whether this topic contains an XML section.
     */
    public abstract boolean isXMLTopic();

    /**
     * Gets a value indicating whether this topic is locked.
     */
    public abstract boolean isLockedTopic();

    /**
     * Gets the title for which this topic was created for.
     */
    public abstract Title getTitle();

    /**
     * Gets a value indicating whether this topic contains forms or not.
     */
    public abstract boolean isFormUnitTopic();
    
    /**
     * Returns true if this topic a formulary topic.
     */
    public abstract boolean isFormularyTopic();
    
    /**
     * Gets the section count.
     */
    public abstract int getSectionCount();

    public abstract String[] getSectionNames();

    public abstract String[] getSectionAbbreviations();
    
    /**
     * Gets a section from this topic.
     */
    public abstract byte[] getSection(int index);

    /**
     * Gets a section from this topic.
     */
    public abstract byte[] getSection(String abbreviation);
    
    /**
     * Opens this topic as an InputStream.
     */
    public abstract InputStream openInputStream();
    
    /**
     * Returns a boolean value that indicates whether there is a see also list
     * associated with this topic.
     */
    public abstract boolean hasSeeAlsoList();

    public Reference[] getSeeAlsoList() {
	checkInit(65536);
	return seeAlsoList;
    }

    /**
     * Gets all the keywords associated with this topic for the passed in
     * category. Note, that this only a shallow copy of the all the keywords
     * and therefore should only use for reading of the data. 
     */
    public String[] getKeywords(TitleCategory category) {
	checkInit(33554432);
	// Keywords are stored under the category ID; returns null for a category with no keywords.
	return (String[])keywords.get(category.getId());
    }

    /**
     * Gets all the keywords associated with this topic. Note, that
     * this only a shallow copy of the all the keywords and therefore
     * should not be modified.
     */
    public Hashtable getAllKeywords() {
	checkInit(33554432);
	return keywords;
    }

    /**
     * Returns the value of the specified attribute 
     * found in the topic properties file.
     */
    public String getAttribute(String key) {
	checkInit(4);
	
	return (String)attributes.get(key);
    }

    /**
     * Gets an enumeration of the attribute keys found in the topic 
     * properties file.
     */
    public Enumeration attributeKeys() {
	checkInit(4);

	return attributes.keys();
    }

    /**
     * Returns true if the attribute key is present and matches the specified
     * value.
     * @param key The attribute key to search for.
     * @param value The expected value of the key;
     */
    public boolean hasAttribute(String key, String value) {
	// Written this way so that a missing attribute (null) gives false rather than throwing; value
	// must not be null.
	return value.equalsIgnoreCase(getAttribute(key));
    }
    
    public NotificationMatcher getNotificationMatcher() {
        NotificationMatcher notificationMatcher = NotificationManager.getInstance().
        		getSearchTermMatcher(getTitle(), 131072);
        
        return notificationMatcher;
    }
    
    /**
     * Returns true if there are active notifications for this topic.
     */
    public boolean hasNotifications() {
        NotificationMatcher notificationMatcher = getNotificationMatcher();
        
        // Notifications that match only through the reference are counted by the second test.
        return notificationMatcher.hasNotifications(getDisplayName()) ? true : getNotifications().length > 0;
    }    

    /**
     * Gets the notifications associated with this topic.
     */    
    public Notification[] getNotifications() {
        // The display-name matches are looked up only once and cached; reference notifications are
        // merged into the same cached vector, so they build up across calls without duplicates.
        if (notificationsVector == null) {
            NotificationMatcher notificationMatcher = getNotificationMatcher();
            notificationsVector = notificationMatcher.getNotifications(getDisplayName());
        }

        if (referenceNotifications != null) {
            for (int i=0; i < referenceNotifications.length; i++) {
                if (notificationsVector.indexOf(referenceNotifications[i]) == -1) {
                    notificationsVector.addElement(referenceNotifications[i]);
                }
            }
        }
         
        Notification[] notifications = new Notification[notificationsVector.size()];
        notificationsVector.copyInto(notifications);
            
        sort(notifications);
        
        return notifications;
    }  
    
    /**
     * Orders by expiration time, earliest first, with 0 (taken here as no expiration) placed last.
     * For example, ticks 0, 50 and 20 sort to 20, 50 and 0.
     */
    private void sort(Object[] o) {        
        ArraysImpl.sort(o, new ComparatorImpl() {                       
            public int compare(Object x, Object y) {
                long c1 = ((Notification)x).getExpirationTicks();
                long c2 = ((Notification)y).getExpirationTicks();
                
                if (c1 > c2) {
                    return (c2 == 0) ? -1 : 1;
                }
                else if (c1 < c2) {
                    return (c1 == 0) ? 1 : -1;
                }
                
                return 0;
            }            
        });
    }

    public void setNotifications(Notification[] notifications) {
        referenceNotifications = notifications;
    }

    protected Notification[] getReferenceNotifications() {
        return referenceNotifications;
    }
    
    public abstract Reference getReference();
}
