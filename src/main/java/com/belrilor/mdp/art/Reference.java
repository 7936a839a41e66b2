package com.belrilor.mdp.art;

/**
 * A reference contains an internal link to a location in a topic.
 *
 * @see Topic
 */
public abstract class Reference extends Data
{
    /**
     * Protocol for tooltips.  The URL will be the topic
     * containing the tooltip content.
     * @see #isTooltip()
     */
    public final static String PROTOCOL_TOOLTIP = "tooltip:";
    /**
     * Protocol for popups.  The URL will be the topic
     * containing the popup content.
     * @see #isPopup()
     */
    public final static String PROTOCOL_POPUP = "popup:";
    /**
     * Protocol for artinart links.
     * @see #isArtInArt()
     */
    public final static String PROTOCOL_ARTINART = "artinart:";
    /**
     * Protocols for external references.
     */
    public final static String PROTOCOL_HTTP = "http:";
    public final static String PROTOCOL_HTTPS = "https:";
    public final static String PROTOCOL_RTSP = "rtsp:";

    /**
     * Left for subclasses to fill in; this class only reads it.
     */
    protected String unresolvedRefreshUrl;

    protected Topic topic;
    protected int section;
    protected String topicUrl;
    protected String anchor;
    protected boolean popup;
    protected boolean artinart;
    protected boolean tooltip;
    protected boolean external;
    protected boolean adjusted;

    protected Reference()
    {
        super();
    }

    /**
     * Parses a link URL: protocol prefixes are stripped in a fixed order, then the rest is split
     * into topic URL and anchor at the first '#'.
     */
    protected Reference(String url, String baseTopicUrl)
    {
        super();
        // A tooltip keeps the remainder as the topic URL with no anchor parsing, and the other
        // flags stay false.
        if ( url.toLowerCase().startsWith(PROTOCOL_TOOLTIP) )
        {
            tooltip = true;
            topicUrl = url.substring(8);
            initDone(2097152);
            return;
        }
        if ( url.toLowerCase().startsWith(PROTOCOL_POPUP) )
        {
            popup = true;
            // Popup and artinart prefixes are stripped one after the other, so "popup:artinart:x"
            // sets both flags.
            url = url.substring(6);
        }
        if ( url.toLowerCase().startsWith(PROTOCOL_ARTINART) )
        {
            artinart = true;
            url = url.substring(9);
        }
        if ( url.toLowerCase().startsWith("http://../") )
        {
            url = url.substring(7);
        }
        // "http:/#x" becomes "#x", an anchor in the base topic.
        if ( url.toLowerCase().startsWith("http:/#") )
            url = url.substring(6);
        if ( url.toLowerCase().startsWith(PROTOCOL_HTTP) ||
            url.toLowerCase().startsWith(PROTOCOL_HTTPS) ||
             url.toLowerCase().startsWith(PROTOCOL_RTSP) )
        {
            external = true;
        }
        // A "box:" target is an anchor within the base topic, so it is joined to the base topic
        // URL before the '#' split.
        if ( url.toLowerCase().startsWith("box:") && baseTopicUrl != null )
            url = baseTopicUrl + '#' + url;
        int pos = url.indexOf('#');
        // A URL starting with '#' points into the base topic; without a base topic only the anchor
        // is parsed.
        if ( pos == 0 )
        {
            if ( baseTopicUrl != null )
                parseTopicUrl(baseTopicUrl);
            parseAnchor(url.substring(pos+1));
        }
        else if ( pos > 0 )
        {
            parseTopicUrl(url.substring(0,pos));
            parseAnchor(url.substring(pos+1));
        }
        else
            parseTopicUrl(url);

        initDone(2097152);
    }

    /**
     * Returns true if the reference refers to an external document.
     */
    public boolean isExternal()
    {
        checkInit(2097152);
        return external;
    }

    /**
     * Returns true if this reference is a popup.
     */
    public boolean isPopup()
    {
        checkInit(2097152);
        return popup;
    }

    /**
     * Returns true if this reference is an artinart link.
     */
    public boolean isArtInArt()
    {
        checkInit(2097152);
        return artinart;
    }

    /**
     * Returns true if this reference is a tooltip.
     */
    public boolean isTooltip()
    {
        checkInit(2097152);
        return tooltip;
    }

    /**
     * Returns the URL of the referenced topic, prefixed with
     * <CODE>../</CODE> for internal links, and followed by
     * <CODE>#ANCHOR</CODE> if an anchor is present.
     */
    public String getUrl()
    {
        checkInit(2097152);
        String url = topicUrl;
        if ( !external && !tooltip && !artinart )
        {
            url = "../" + url;
        }
        if ( anchor == null )
            return url;
        else
            return url + '#' + anchor;
    }

    /**
     * Returns the URL of topic.
     */
    public String getTopicUrl()
    {
        checkInit(2097152);
        return topicUrl;
    }

    public boolean hasTopicUrl()
    {
        checkInit(2097152);
        return topicUrl != null;
    }

    /**
     * Returns the anchor (or fragment) of topic.
     */
    public String getAnchor()
    {
        checkInit(2097152);
        return anchor;
    }

    public boolean hasAnchor()
    {
        checkInit(2097152);
        return anchor != null;
    }

    /**
     * Returns the section ordinal of the linked-to location:
     * -1 without a topic, 0 for single-tag or binary topics,
     * the title's preferred section for unadjusted references
     * without an anchor, and the stored section otherwise.
     */
    public int getSection(int preferredOrd)
    {
        // Topic and section are filled in by setTopic, a separate initialisation step from URL
        // parsing, so it uses its own init flag.
        checkInit(8388608);
        return topic == null ? -1 :
                topic.isSingleTagTopic() || topic.isBinaryTopic() ? 0 :
                !adjusted && getAnchor() == null ?
                topic.getTitle().getPreferredSection(preferredOrd) :
                section;
    }

    /**
     * Returns the linked-to topic.
     */
    public Topic getTopic()
    {
        checkInit(8388608);
        return topic;
    }
    protected void setTopic(Topic topic)
    {
        this.topic = topic;
        initDone(8388608);
    }

    /**
     * Fails if no topic has been set.
     */
    public void setNotifications(Notification[] notifications)
    {
        getTopic().setNotifications(notifications);
    }

    /**
     * Returns a reference adjusted for the given section.
     * If the section already matches, this reference is marked as
     * adjusted and returned; otherwise a new reference with a
     * section-specific topic url is created.
     */
    public Reference adjustFor(int defaultOrd)
    {
        // With the same section the reference is reused; clearing the anchor makes getSection
        // return the stored section.
        if ( defaultOrd == section )
        {
            adjusted = true;
            anchor = null;
            return this;
        }

        checkInit(2097152);
        // The copy gets its flags from this reference rather than from parsing the prefixed URL
        // again.
        Reference obj = getTitle().createReference(getUrl(),topicUrl);
        obj.section = defaultOrd;
        obj.popup = popup;
        obj.artinart = artinart;
        obj.external = external;
        obj.tooltip = tooltip;
        obj.topicUrl = getSectionUrl(obj.topicUrl,defaultOrd);
        obj.adjusted = true;
        obj.anchor = null;
        obj.setNotifications(getTopic().getReferenceNotifications());
        return obj;
    }

    public String getUnresolvedRefreshUrl()
    {
        return unresolvedRefreshUrl;
    }

    protected abstract String getSectionUrl(String url, int ord);
    protected abstract void parseTopicUrl(String url);
    protected abstract void parseAnchor(String s);
    public abstract Object getId();
    public abstract int getOrdinal();
    /** Returns the title of the topic containing the link. */
    public abstract Title getTitle();
}
