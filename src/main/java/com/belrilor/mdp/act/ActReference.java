/*
 * Locates a topic, section and anchor inside an ActTitle and fills its fields lazily. Each
 * constructor marks with initDone the units it already knows, and checkInit calls init for the
 * rest. Every topic unit goes through loadTopic, which finds the topic by ordinal or by topic url
 * and follows refresh topics to the page named in their refresh markup. It then marks the ordinal,
 * url and section units together. Display names come from setDisplayName or from the title's
 * loadReferenceNames.
 */
package com.belrilor.mdp.act;

import com.belrilor.mdp.art.Reference;
import com.belrilor.mdp.art.Title;

import java.io.UnsupportedEncodingException;

/**
 * Represents a location within a specific <code>ActTitle</code>.
 */
class ActReference extends Reference {

    protected ActTitle title;
    protected int ordinal = -1;


    ActReference(ActTitle title, int ordinal) {
	this.title = title;
	this.ordinal = ordinal;
	// Only the ordinal unit is marked, so the topic, its url and its section are looked up by this
	// ordinal on first use.
	initDone(1048576);
    }


    public ActReference(ActTitle title, String url, String baseUrl) {
	super(url, baseUrl);
	this.title = title;
        // An out-of-range section, such as 5 in a title with 3 sections, falls back to section 0.
        if (section < 0 || section >= title.getSectionCount()) {
            section = 0;
        }
    }


    public ActReference(ActTopic topic) {
        this((ActTitle)topic.getTitle(), topic.getUrl(), null);
        this.topic = topic;
	displayName = topic.getDisplayName();
        ordinal = topic.getOrdinal();
        // 15728641 is the four topic units (15728640) plus the display-name unit 1, so nothing
        // here loads lazily.
        initDone(15728641);
    }


    public Title getTitle() {
	return title;
    }


    public Object getId() {
	checkInit(1048576);
	return new Integer(ordinal);
    }


    protected String getSectionUrl(String url, int section) {
	checkInit(8388608);
	return topic == null ? url : ((ActTopic)topic).getSectionUrl(url, section);
    }


    protected void init(int unit) {
        switch (unit) {
        case 1:
            title.loadReferenceNames(
                new ActReference[] {this});
            break;
            
        case 1048576:
        case 2097152:
        case 4194304:
        case 8388608:
            loadTopic();            
            break;
            
        default:
            throw new RuntimeException(getClass() +
                                       ": Unexpected lazy initialization: " +
                                       unit);
        }
    }


    protected void parseTopicUrl(String url) {
        if (url.startsWith("../")) {
            url = url.substring(3);
        }
        topicUrl = url;
        readSectionOrdinal(url);
    }


    protected void parseAnchor(String anchor) {
        this.anchor = anchor;
    }


    public boolean isDisplayNameInitialized() {
        return displayName != null;
    }


    void setDisplayName(String name) {
	displayName = name;
	initDone(1);
    }


    public int getOrdinal() {
        checkInit(1048576);
        return ordinal;
    }


    private void loadTopic() {
        ActTopic t = null;
        // The ordinal unit takes priority and the topic url unit comes second; with neither
        // marked, no lookup happens.
        if ((initFlags & 0x100000) == 1048576) {
            t = (ActTopic)title.getTopic(ordinal);            
        } else if ((initFlags & 0x200000) == 2097152) {
            t = (ActTopic)title.getTopic(topicUrl);
        }
        if (t != null) {
            if (t.isRefreshTopic()) {
                resolveRefreshTopic(t);
            } else {
                topic = t;
            }
            // topic can be null here if a refresh target is not found by the title. In that case
            // the units stay unmarked.
            if (topic != null) {
                parseTopicUrl(topic.getUrl());        
                ordinal = ((ActTopic)topic).getOrdinal();
                // Marks all four topic units at once, so later checkInit calls do not repeat the
                // lookup.
                initDone(15728640);
            }
        }
    }


    private void resolveRefreshTopic(ActTopic refreshTopic) {
        try {
            // ISO-8859-1 maps each byte to one char, so string indexes equal byte offsets; every
            // Java platform supports it.
            String s = new String(refreshTopic.getSection(0), "ISO-8859-1");
            // Parse out the first refresh url.
            int urlPos = s.indexOf("content=\"url=");
            // If no "content=\"url=" marker exists, href is null and no topic is resolved.
            String href = parseRefreshTopic(s, urlPos);
            if (href == null) {
                return;
            }
            // Split off the anchor.
            int pos = href.indexOf('#');
            if (pos >= 0) {
                // For example, page.htm#a1 gives anchor a1 and href page.htm.
                anchor = href.substring(pos + 1);
                href = href.substring(0, pos);
            }
            topic = title.getTopic(href);
            // Set unresolved refresh url.
            int lastUrlPos = s.lastIndexOf("content=\"url=");
            // With several markers, the topic follows the first one and the last one's url goes to
            // unresolvedRefreshUrl.
            if (lastUrlPos != urlPos) {
                href = parseRefreshTopic(s, lastUrlPos);
                unresolvedRefreshUrl = href;
            }
        } catch (UnsupportedEncodingException e) {
        }                
    }


    private String parseRefreshTopic(String s, int pos) {
        if (pos >= 0) {
            // 13 is the length of the content="url= marker; content="url=5;page.htm" skips 5 and
            // the semicolon and returns page.htm, and a missing closing quote gives null.
            int i = pos + 13;
            // Skip over digits.
            while (i < s.length() && Character.isDigit(s.charAt(i))) {
                i++;
            }
            // Skip over semicolon.
            String s1 = s.substring(i < s.length() && s.charAt(i) == ';' ?
                                    i + 1 : i);
            // Remove trailing characters.
            int i1 = s1.indexOf('"');
            if (i1 >= 0) {
                return s1.substring(0, i1);
            }
        }
        return null;
    }


    private void readSectionOrdinal(String url) {
        if (url.startsWith("../")) {
            url = url.substring(3);
        }
        section = 0;
        // With no slash, indexOf gives -1, pos is 0 and section stays 0.
        int pos = url.indexOf('/') + 1;
        while (pos > 0 && pos < url.length()) {
            char c = url.charAt(pos);
            if (Character.isDigit(c)) {
                // abc/12x.htm yields 12, because the letter x ends the number; abc/12.htm yields
                // 0, because a dot is neither a digit nor a letter.
                section = section * 10 + (c - '0');
                pos++;
            } else if (Character.isLowerCase(c) || Character.isUpperCase(c)) {
                // Section ordinal is followed by character.
                break;
            } else {
                section = 0;
                break;
            }
        }
    }

}
