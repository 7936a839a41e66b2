package com.belrilor.mdp.art;

import com.belrilor.mdp.security.ProductInfo;
import com.belrilor.mdp.security.UnlockCode;
import com.belrilor.mdp.ui.branding.ElementFactory;
import com.belrilor.mdp.ui.branding.NavigationItem;

import java.util.Hashtable;

/**
 * A CME view of the entire title collection.
 */
class CMETitle
extends Title
{
    /** The group of titles in the collection. */
    CMETitleGroup group;
    
    
    /**
     * Build the CME title for a group.
     * @param group The group containing the titles in the collection.
     */
    CMETitle(CMETitleGroup group)
    {
        this.group = group;
        // This matches CMEManager.CME_DOCID.
        documentId  = "CMEUNITS";
        attributes = new Hashtable();
        attributes.put("GroupName", "cme360");
        indices = new Index[0];
        // -1 sets every init flag, so checkInit never calls init, which throws.
        initFlags = -1;
    }
    
    
    /**
     * This title as a whole does not have a memory location.
     * @return 0
     */
    public int getMemoryLocation()
    {
        return 0;
    }
    
    
    /**
     * This title initializes all at once.
     * @param flags Ignored.
     */
    protected void init(int flags)
    {
        throw new RuntimeException(getClass() + ": Unexpected lazy initialization: " + flags);
    }


    /**
     * Unload all of the titles in the group.
     */
    protected void unload()
    {
        Title[] titles = group.getTitles();
        for (int i = 0, n = titles.length; i < n; ++i) {
            // Unloading the collection unloads every member title; this view keeps no data of its
            // own to release.
            titles[i].unload();
        }
    }
    
    
    /**
     * This title has no persistent user data.
     * @return The shared data source.
     */
    public DataSource getDataSource()
    {
        return DataSource.getInstance();
    }
    
    
    /**
     * This class has no indices.
     */
    public int getIndexCount()
    {
        return 0;
    }
    
    
    /**
     * This class cannot be unlocked.
     */
    public ProductInfo unlock(UnlockCode unlockCode)
    {
        return null;
    }
    
    
    /**
     * This title is always unlocked.
     */
    public boolean isUnlocked()
    {
        return true;
    }
    
    
    /**
     * This title is not hidden from OTA.
     */
    public boolean isOTAHidden()
    {
        return false;
    }
    
    
    /**
     * Notifications are not hidden for this title.
     */
    public boolean areNotificationsHidden()
    {
        return false;
    }
    

    /**
     * This title is not password protected.
     */
    public boolean isPasswordProtected()
    {
        return false;
    }

    
    /** 
     * Determine if this title is DRM protected.
     * 
     * @return <code>false</code>
     */
    public boolean isDRMProtected()
    {
        return false;
    }

    
    /**
     * This title has no daily topic.
     */
    public boolean hasDailyTopic()
    {
        return false;
    }
    
    
    /**
     * This title has no topics by URL.
     */
    public Topic getTopic(String topicUrl)
    {
        return null;
    }
    
    
    /**
     * This title holds no topics.
     */
    public Topic getTopic(int ordinal)
    {
        return null;
    }

    
    /**
     * This title has no topic names.
     */
    public String[] getTopicNames(int[] ordinals)
    {
        return null;
    }

    
    /**
     * This title has no topics accessible
     * by URL prefix.
     */
    public Topic[] getTopics(String topicUrlPrefix)
    {
        // Callers get null rather than an empty array for every topic query on this title.
        return null;
    }
    
    
    /**
     * This title has no topics accessible
     * by attribute-value pair.
     */
    public Topic[] getTopics(String name, String value)
    {
        return null;
    }

    
    /**
     * No navigation items for a group of titles.
     */
    public NavigationItem[] getNavigationItems(ElementFactory factory)
    {
        return null;
    }


    /**
     * No title map.
     */
    public String getTempUrl()
    {
        // This returns an empty string rather than null.
        return "";
    }


    /**
     * No title references.
     */
    public Reference createReference(String url, String baseUrl)
    {
        return null;
    }


    public int getTopicCount()
    {
        return 0;
    }


    public void lock()
    {
        // Nothing to lock
    }
}
