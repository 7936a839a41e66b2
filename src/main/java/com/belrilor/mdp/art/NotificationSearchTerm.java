package com.belrilor.mdp.art;

import com.belrilor.mdp.util.WeightedStringComparator;

/**
 * Holds information for an ArticleTitle or Topic search term.
 */
public class NotificationSearchTerm
{

    // Search Locations.
    static final int SEARCH_LOCATION_INDEX = 1 << (16 + 0);
    static final int SEARCH_LOCATION_TOPIC = 1 << (16 + 1);
    static final int SEARCH_LOCATION_BOTH = SEARCH_LOCATION_INDEX | SEARCH_LOCATION_TOPIC;

    // Match Types.
    static final int MATCH_TYPE_STEM = 1 << (0 + 0);
    static final int MATCH_TYPE_EXACT = 1 << (0 + 1);
    static final int MATCH_TYPE_ANY = 1 << (0 + 2);

    // Ignore Case.
    static final int NTFC_IGNORE_CASE = 1 << (8 + 0);

    private Notification notification;
    private String searchString;
    private String targetDocID;
    private int searchLocation;
    private int matchType;
    private boolean ignoreCase;

    public NotificationSearchTerm(Notification notification, String searchString, String targetDocID, int flag)
    {
        this.notification = notification;
        this.searchString = searchString;
        this.targetDocID = targetDocID;
        initFlags(flag);
    }

    private NotificationSearchTerm(String searchString, String targetDocID, int searchLocation, int matchType,
                                   boolean ignoreCase, Notification notification)
    {
        this.searchString = searchString;
        this.targetDocID = targetDocID;
        this.searchLocation = searchLocation;
        this.matchType = matchType;
        this.ignoreCase = ignoreCase;
        this.notification = notification;
    }

    /**
     * The first set bit wins, in the order stem, exact, any; a flag with no bit in a group leaves
     * that field at 0.
     */
    private void initFlags(int flag)
    {
        // Initialize Match Type.
        if ((flag & MATCH_TYPE_STEM) == MATCH_TYPE_STEM)
        {
            matchType = MATCH_TYPE_STEM;
        }
        else if ((flag & MATCH_TYPE_EXACT) == MATCH_TYPE_EXACT)
        {
            matchType = MATCH_TYPE_EXACT;
        }
        else if ((flag & MATCH_TYPE_ANY) == MATCH_TYPE_ANY)
        {
            matchType = MATCH_TYPE_ANY;
        }
        // Initialize Ignore Case.
        if ((flag & NTFC_IGNORE_CASE) == NTFC_IGNORE_CASE)
        {
            ignoreCase = true;
        }
        // Initialize Search Location; both locations are checked first since they include either single bit.
        if ((flag & SEARCH_LOCATION_BOTH) == SEARCH_LOCATION_BOTH)
        {
            searchLocation = SEARCH_LOCATION_BOTH;
        }
        else if ((flag & SEARCH_LOCATION_INDEX) == SEARCH_LOCATION_INDEX)
        {
            searchLocation = SEARCH_LOCATION_INDEX;
        }
        else if ((flag & SEARCH_LOCATION_TOPIC) == SEARCH_LOCATION_TOPIC)
        {
            searchLocation = SEARCH_LOCATION_TOPIC;
        }
    }

    public Notification getNotification()
    {
        return notification;
    }

    /**
     * Check if a search string matches this search term.
     *
     * @param term search string
     * @return <code>true</code> is search string matches based on searchString match type.
     * <code>false</code> if search string does not match searchString.
     */
    public boolean matches(String term)
    {
        // Stem and any compare the same way in both branches, so ignoreCase affects only exact
        // matching.
        if (ignoreCase)
        {
            switch (matchType)
            {

                case MATCH_TYPE_STEM:
                case MATCH_TYPE_ANY:
                    return WeightedStringComparator.getInstance().comparePartial(term, searchString) == 0;
                case MATCH_TYPE_EXACT:
                    return searchString.equalsIgnoreCase(term);
            }
        }
        else
        {
            switch (matchType)
            {

                case MATCH_TYPE_STEM:
                case MATCH_TYPE_ANY:
                    return WeightedStringComparator.getInstance().comparePartial(term, searchString) == 0;
                case MATCH_TYPE_EXACT:
                    return searchString.equals(term);
            }
        }
        // This is reached when the match type is 0, so a term with no match type bit never
        // matches.
        return false;
    }

    /**
     * Check if this search term is valid for this title and search area.
     *
     * @param title the ArticleTitle to match
     * @param flag the search area to match
     * @return <code>true</code> if this search term is valid for title and search area.
     * <code>false</code> if this search term is not valid for title and search area.
     */
    public boolean isValidFor(Title title, int flag)
    {
        if (notification != null && title != null)
        {
            // Check if articleTitle is the title that holds the notification.
            if (!notification.getPublisherDocID().equals(title.getDocumentId()))
            {
                // Check for valid search area.
                if ((searchLocation & flag) == flag)
                {
                    // Check for valid title.
                    String targetTitleDocID = targetDocID;
                    // targetDocID must have at least 8 characters, the first four being a creator
                    // ID and the next four a type ID; a shorter value throws
                    // StringIndexOutOfBoundsException.
                    String targetTitleCreatorID = targetDocID.substring(0, 4);

                    TitleManager titleManager = TitleManager.getInstance();

                    // Look up the category of the targeted creator.
                    TitleCategory titleCategory = titleManager.getCategory(targetTitleCreatorID.toLowerCase());

                    // Accept search term if it targets the title's category or targets kall.
			    	if (titleCategory != null && 
			    	    (titleCategory.equals(title.getCategory()) || targetTitleCreatorID.equalsIgnoreCase("KALL"))) //kall equals any category search term
                    {
                        return true;
                    }

                    // Otherwise check by creator and type ID
                    String currentTitleCreatorID = title.getCreatorId();
                    if (currentTitleCreatorID.equals(targetTitleCreatorID))
                    {
                        String targetTitleTypeID = targetTitleDocID.substring(4, 8);
                        // The type ID "DATA" accepts every title of the same creator.
                        if (targetTitleTypeID.equals("DATA") || targetTitleTypeID.equals(title.getTypeId()))
                        {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Copies every field except the notification, which is replaced with the given one.
     */
    public NotificationSearchTerm getNewSeachTerm(Notification newNotification)
    {
        return new NotificationSearchTerm(searchString, targetDocID, searchLocation,
                                          matchType, ignoreCase, newNotification);
    }

    public String getSearchTermName()
    {
        return searchString;
    }

    /*
    * (non-Javadoc)
    *
    * @see java.lang.Object#equals(java.lang.Object)
    */
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (obj == null)
        {
            return false;
        }
        if (getClass() != obj.getClass())
        {
            return false;
        }
        final NotificationSearchTerm other = (NotificationSearchTerm) obj;
        if (notification == null)
        {
            if (other.notification != null)
            {
                return false;
            }
        }
        else if (!notification.equals(other.notification))
        {
            return false;
        }
        if (searchLocation != other.searchLocation)
        {
            return false;
        }
        if (searchString == null)
        {
            if (other.searchString != null)
            {
                return false;
            }
        }
        else if (!searchString.equals(other.searchString))
        {
            return false;
        }
        if (targetDocID == null)
        {
            if (other.targetDocID != null)
            {
                return false;
            }
        }
        else if (!targetDocID.equals(other.targetDocID))
        {
            return false;
        }
        return true;
    }

    /*
    * (non-Javadoc)
    *
    * @see java.lang.Object#hashCode()
    */
    public int hashCode()
    {
        final int PRIME = 31;
        int result = 1;
        result = PRIME * result + ((notification == null) ? 0 : notification.hashCode());
        result = PRIME * result + searchLocation;
        result = PRIME * result + ((searchString == null) ? 0 : searchString.hashCode());
        result = PRIME * result + ((targetDocID == null) ? 0 : targetDocID.hashCode());
        return result;
    }

    public String getTargetDocID()
    {
        return targetDocID;
    }

    public int getSearchLocation()
    {
        return searchLocation;
    }

    /**
     * Get the flags for the search term that controls, ignore case for the search term, the match type
     * and the search location.
     *
     * @return int search flag
     */
    public int getSearchFlag()
    {
        if (ignoreCase)
        {
            return matchType | searchLocation | NTFC_IGNORE_CASE;
        }
        else
        {
            return matchType | searchLocation;
        }
    }
}
