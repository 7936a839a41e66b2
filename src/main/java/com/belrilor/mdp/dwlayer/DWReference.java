/*
 * Represents a link to a topic within a title, built from URLs, from a DWTopic, or by reading a
 * binary stream. The section number is packed into the first two characters of a four-character
 * anchor and decoded as a base-40 number. Looking up the topic is deferred: init sends some units
 * to loadTopic, which asks the title for the topic by URL and copies its ordinal. serialize and
 * deserialize handle the same fields in the same order, so they must change together.
 */
package com.belrilor.mdp.dwlayer;

import com.belrilor.mdp.art.Reference;
import com.belrilor.mdp.art.Title;
import com.belrilor.mdp.art.Topic;

import java.io.IOException;

public class DWReference extends Reference
{
    /** The digits of a normalized name; their count is the radix. */
    private static final char alphabetChars[] =
                      "0123456789abcdefghijklmnopqrstuvwxyz_+-.".toCharArray();

    /** Digit value of each ASCII char of a normalized name, indexed by char. */
    private static final byte alphabetValues[] =
    {
         0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
         0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
         0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
         0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
         0, 0, 0,37, 0,38,39, 0, 0, 1,
         2, 3, 4, 5, 6, 7, 8, 9, 0, 0,
         0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
         0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
         0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
         0, 0, 0, 0, 0,36, 0,10,11,12,
        13,14,15,16,17,18,19,20,21,22,
        23,24,25,26,27,28,29,30,31,32,
        33,34,35, 0, 0, 0, 0, 0
    };
    /**
     * Equals 40, the length of alphabetChars, and is the base used by fromNormalizedName.
     */
    private static int radix = alphabetChars.length;

    protected Title         title;
    protected int           ordinal = -1;

    /**
     * The stream-reading constructor reads every field through deserialize first, then attaches
     * the owning title.
     */
    DWReference(final Title title, final DWDataInputStream dwDis, final int version) throws IOException
    {
        deserialize(dwDis, version);
        this.title = title;
    }

    public DWReference(final Title title, final String tocUrl, final String sectUrl)
    {
        super(tocUrl, sectUrl);
        initDWReference(title);
    }

    public DWReference(final DWTopic topic)
    {
        // The section URL is null here, and the URL, title, display name and ordinal all come from
        // the topic.
        super(topic.getUrl(), null);
        initDWReference(topic.getTitle());
        this.topic   = topic;
        this.displayName = topic.getDisplayName();
        this.ordinal = topic.getOrdinal();
        initDone(15728641);
    }

    private void initDWReference(final Title title)
    {
        this.title   = title;
        this.section = 0; // the section number is integrated with <anchor>
        // Order matters: section was just set to 0, and only a four-character anchor replaces it
        // here.
        parseAnchor(anchor);
    }

    protected void parseTopicUrl(final String topicUrl)
    {
        // Strips one leading "../", so "../a.htm" becomes "a.htm" while "../../a.htm" becomes
        // "../a.htm".
        this.topicUrl = topicUrl.startsWith("../") ? topicUrl.substring(3) : topicUrl;
        initDone(2097152);
    }

    protected void parseAnchor(final String anchor)
    {
        // A null or empty anchor leaves this.anchor as it was; only a four-character anchor
        // carries a section, in its first two characters.
        if (anchor != null && anchor.length() > 0)
        {
            this.anchor = anchor;
            if (anchor.length() == 4)
            {
                // The two digits give section = 40 * first + second, so digit values 1 and 2 yield
                // 42; the largest result is 39 * 40 + 39 = 1599.
                this.section = fromNormalizedName(anchor.substring(0, 2));
            }
        }
        initDone(4194304);
    }

    protected String getSectionUrl(final String url, final int section)
    {
        // The section is carried by the anchor, so the URL is returned unchanged.
        return url;
    }

    /** Produces a nonnegative integer from a normalized name.*/
    protected int fromNormalizedName(final String name)
    {
        // Evaluates the digits in base radix: each char shifts the total one place left and adds
        // that char's value from alphabetValues.
        int n = 0;
        final char name2[] = name.toCharArray();
        for (int i = 0; i < name2.length; i++)
        {
            n = radix * n + alphabetValues[name2[i]];
        }

        return n;
    }

    public Title getTitle()
    {
        return title;
    }

    public Object getId()
    {
        // Boxes ordinal, so every reference not yet given an ordinal has the id -1.
        return new Integer(ordinal);
    }

    public int getOrdinal()
    {
        return ordinal;
    }

    void setOrdinal(final int ordinal)
    {
        this.ordinal = ordinal;
    }

    protected void init(final int unit)
    {
        // Three units trigger loadTopic, units 1 and 1048576 need no work, and any other unit
        // throws a RuntimeException.
        switch (unit)
        {
            case 2097152:
            case 4194304:
            case 8388608:
                loadTopic();
                break;

            case 1:
            case 1048576:
                // nothing to lazy initialize
                break;

            default:
                throw new RuntimeException(getClass() + ": Unexpected lazy initialization: " + unit);
        }
    }

    private void loadTopic()
    {
        Topic t = null;
        // Looks up the topic only when bit 0x200000, the value parseTopicUrl passes to initDone,
        // is set in initFlags; if it is not set, or the title has no such topic, nothing changes.
        if ((initFlags & 0x200000) == 2097152)
        {
            t = title.getTopic(topicUrl);
        }
        if (t != null)
        {
            this.topic = t;
            this.ordinal = topic.getOrdinal();
            parseTopicUrl(topic.getUrl());

            initDone(14680064);
        }
    }

    public boolean isDisplayNameInitialized()
    {
        return displayName != null;
    }

    /**
     * Sets display name for this topic.
     *
     * @param displayName  The display name for this reference.
     */
    public final void setDisplayName(final String displayName)
    {
        this.displayName = displayName;
        initDone(1);
    }

    void serialize(DWDataOutputStream dwDos) throws IOException
    {
        // The field order must match deserialize exactly, because the stream holds no field names.
        dwDos.writeISOString(topicUrl);
        // A null anchor is written as an empty string, which deserialize turns back into null.
        if (anchor == null)
        {
            dwDos.writeISOString("");
        }
        else
        {
            dwDos.writeISOString(anchor);
        }
        dwDos.writeInt(section);
        dwDos.writeBoolean(popup);
        dwDos.writeBoolean(artinart);
        dwDos.writeBoolean(external);
        dwDos.writeBoolean(tooltip);
        dwDos.writeBoolean(adjusted);
        dwDos.writeISOString(displayName);
        dwDos.writeInt(ordinal);
    }

    void deserialize(DWDataInputStream dwDis, int version) throws IOException
    {
        this.topicUrl = dwDis.readISOString();
        this.anchor = dwDis.readISOString();
        if (anchor.equals(""))
        {
            anchor = null;
        }
        this.section = dwDis.readInt();
        this.popup = dwDis.readBoolean();
        this.artinart = dwDis.readBoolean();
        this.external = dwDis.readBoolean();
        this.tooltip = dwDis.readBoolean();
        this.adjusted = dwDis.readBoolean();
        this.displayName = dwDis.readISOString();
        this.ordinal = dwDis.readInt();
        initDone(2097153);
    }
}
