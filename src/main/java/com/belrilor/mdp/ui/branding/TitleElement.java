/*
 * Represents an item bound to one or more document ids, with an optional icon URL, description,
 * group flag and handling for missing data. hasDocId matches ids without regard to case, and
 * equals uses it to compare the id arrays as collections of equal length. equals is one-sided on
 * optional values: a null name, image URL, icon URL, description or missing message on this side
 * matches any value on the other side, so a.equals(b) and b.equals(a) can differ.
 */
package com.belrilor.mdp.ui.branding;

public class TitleElement extends ItemElement
{

    private boolean isGroup;
    private String description;
    private String iconTopicUrl;
    private String[] docIds;
    private boolean useTitleInfo;
    private String missingDisplay;
    private String missingMessage;
    
    /**
     * This constructor leaves the icon URL, missing display and missing message null, so
     * getMissingDataAction returns "hide".
     */
    public TitleElement(String name, String sourceDocId, boolean useTitleInfo, String[] docIds)
    {
        super(name, sourceDocId);
        this.useTitleInfo = useTitleInfo;
        this.docIds = docIds;
    }
    
    public TitleElement(String name, String sourceDocId, String iconTopicUrl, boolean useTitleInfo, String[] docIds, String missingDisplay, String missingMessage)
    {
        super(name, sourceDocId);
        this.iconTopicUrl = iconTopicUrl;    
        this.useTitleInfo = useTitleInfo;
        this.docIds = docIds;
        this.missingDisplay = missingDisplay;
        this.missingMessage = missingMessage;
    }
    
    public boolean isTitleGroup()
    {
        return isGroup;
    }
    
    public void setGroup(boolean b)
    {
        this.isGroup = b;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String des)
    {
        this.description = des;
    }

    public String[] getDocIds()
    {
        return docIds;
    }

    /**
     * Requires docIds to be non-null; an empty array gives false. For example, {"A1", "b2"} with
     * "B2" gives true.
     */
    public boolean hasDocId(String docId)
    {
        boolean found = false;
        int n = docIds.length;
        for (int i = 0; i < n; i++) {
            if (docId.equalsIgnoreCase(docIds[i])) {
                found = true;
                break;
            }
        }
        return found;
    }

    public String getIconTopicUrl()
    {
        return iconTopicUrl;
    }

    public String getMissingDataAction()
    {
        // A null missingDisplay is reported as "hide", so two elements compare equal on this value
        // when one holds null and the other holds "hide".
        return (missingDisplay == null ? "hide" : missingDisplay );
    }

    public String getMissingMessage()
    {
        String result = null;
        if (missingMessage != null)
            result = missingMessage;
        return result;
    }

    public boolean isUseTitleInfo()
    {
        return useTitleInfo;
    }

    @Override
    public boolean equals(Object object)
    {
        boolean result = false;
        if (object == null)
            result = false;
        else if (!(object instanceof TitleElement))
            result = false;
        else {
            TitleElement titleElement = (TitleElement) object;
            String myName = this.getName();

            // A null name here skips the comparison, so it matches any name on the other side.
            if (myName != null) {
                if (!myName.equals(titleElement.getName())) {
                    return false;
                }
            }

            String myImageNameUrl = this.getImageNameURL();
            if (myImageNameUrl != null) {
                if (!myImageNameUrl.equals(titleElement.getImageNameURL())) {
                    return false;
                }
            }

            // Both id arrays must be non-null. Ids are compared by count and then by containment,
            // ignoring order and case: {"a", "b"} equals {"B", "A"}. With repeats, this {"a", "b"}
            // matches the other {"a", "a"}, but not the reverse.
            if (this.getDocIds().length != titleElement.getDocIds().length) {
                return false;
            } else {
                String[] docIds = titleElement.getDocIds();
                int n = docIds.length;
                for (int i = 0; i < n; i++) {
                    if (!this.hasDocId(docIds[i])) {
                        return false;
                    }
                }

            }
            // The flags must be equal. The icon URL and description are compared only when this
            // side has one. getMissingDataAction is never null, so the missing display is always
            // compared, with null counting as "hide". A null missing message on this side matches
            // anything.
            if (this.isUseTitleInfo() && !titleElement.isUseTitleInfo()) {
                return false;
            } else if (!this.isUseTitleInfo() && titleElement.isUseTitleInfo()) {
                return false;
            } else if (this.iconTopicUrl != null && !this.getIconTopicUrl().equals(titleElement.getIconTopicUrl())) {
                return false;
            } else if (this.description != null && !this.getDescription().equals(titleElement.getDescription())) {
                return false;
            } else if (this.getMissingDataAction() != null && !this.getMissingDataAction().equals(titleElement.getMissingDataAction())) {
                return false;
            } else if (!(this.getMissingMessage() == null || this.getMissingMessage().equals(titleElement.getMissingMessage()))) {
                return false;
            } else {
                result = true;
            }
        }
        return result;
    }
    
    @Override
    public int hashCode()
    {
        // Built from name only, as equals ignores the source doc id.
        return  String.valueOf(this.getName()).hashCode(); 
    }
}
