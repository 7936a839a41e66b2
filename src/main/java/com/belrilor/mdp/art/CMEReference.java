package com.belrilor.mdp.art;

/**
 * A topic reference that does store the current anchor.
 * This class deliberately sacrifices the virtues of lazy loading
 * to make the reference's title and name values available to the
 * CME manager.
 */
class CMEReference
extends Reference
{
    /**
     * Build a new reference from a topic.
     * @param topic The topic to reference.
     */
    CMEReference(Topic topic)
    {
        super(topic.getUrl(), null);
        this.topic = topic; 
        displayName = topic.getDisplayName();
        // This flag value marks the reference fields as loaded up front, so init is never reached;
        // init throws if it is.
        initDone(15728641);
    }
    
    
    /**
     * This reference does not do lazy initialization.
     * @param flags Bit fields indicating which information
     *     is requested to be loaded.
     */
    protected void init(int flags)
    {
        throw new RuntimeException(getClass() + ": Unexpected lazy initialization: " + flags);
    }


    /* (non-Javadoc)
     * @see com.belrilor.mdp.art.Reference#parseTopicUrl(java.lang.String)
     */
    protected void parseTopicUrl(String url)
    {
        // The whole URL is kept, anchor included, instead of being split up.
        topicUrl = url;
    }
    

    /* (non-Javadoc)
     * @see com.belrilor.mdp.art.Reference#parseAnchor(java.lang.String)
     */
    protected void parseAnchor(String url)
    {
        // Deliberately do not remove the anchor
    }
    

    /**
     * Leave the section identifier in the URL.
     * 
     * @param url The URL to inspect for a section.
     * @param ordinal The ordinal corresponding to the section identifier in the URL.
     * @return The URL unchanged.
     */
    protected String getSectionUrl(String url, int ordinal)
    {
        return url;
    }


    /**
     * Get the title containing this reference.
     * @return The title of the referenced topic.
     */
    public Title getTitle()
    {
        return topic.getTitle();
    }


    /**
     * Get the canonical ID associated with this reference.
     */
    public Object getId()
    {
        // The topic object itself serves as the id, so two references are equal by id only when
        // they wrap the same topic instance.
        return topic;
    }


    /**
     * Get the ordinal of the referenced topic.
     */
    public int getOrdinal()
    {
        return topic.getOrdinal();
    }
}
