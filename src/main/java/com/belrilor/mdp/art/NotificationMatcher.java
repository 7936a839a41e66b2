package com.belrilor.mdp.art;

import java.util.Vector;

/**
 * Used to match an ArticleTitle's search string to a list of
 * NotificationSearchTerms, and return a list of associated Notifications.
 */
public class NotificationMatcher
{

    /**
     * This vector is shared with the caller, not copied, so later changes to it affect matching.
     */
    private Vector notificationSearchTerms;

    public NotificationMatcher(Vector notificationSearchTerms)
    {
        this.notificationSearchTerms = notificationSearchTerms;
    }

    /**
     * Check if search term matches any of the notificationSearchTerms for this NotificationMatcher.
     * 
     * @param searchTerm word to check for a match
     * @return <code>true</code> if searchTerm exists in any of this NotificationMatcher's notificationSearchTerms.
     * <code>false</code> if searchTerm does not exist in notificationSearchTerms or if NotificationMatcher has
     * no notificationSearchTerms.
     */
    public boolean hasNotifications(String searchTerm)
    {
    	// The first matching term wins; null elements are skipped.
    	if(notificationSearchTerms != null)
    	{
	    	for(int i = 0, n = notificationSearchTerms.size(); i < n; i++)
	    	{
	    	    NotificationSearchTerm notificationSearchTerm = (NotificationSearchTerm) notificationSearchTerms.elementAt(i);
	    	   	if(notificationSearchTerm != null && notificationSearchTerm instanceof NotificationSearchTerm && 
	    	   		notificationSearchTerm.matches(searchTerm))
	    	   	{
	    	   	    return true;
	    	   	}
	    	}
    	}
    	return false;
    }
    
    /**
     * Get a Vector of all Notifications matching the searchTerm.
     * 
     * @param searchTerm word to check for a match
     * @return a Vector containing the Notifications of all of this NotificationMatcher's matching
     * notificationSearchTerms. When no matches are found, the Vector is empty. If there are no
     * notificationSearchTerms set, null will be returned.
     */
    public Vector getNotifications(String searchTerm)
    {
    	// Returns null only when there are no terms; otherwise it returns a vector, which may be
    	// empty.
    	Vector tempVector = null;
    	
    	if(notificationSearchTerms != null)
    	{
            // Create Vector to hold Notifications.
	    	tempVector = new Vector();
	    	
	    	for(int i = 0, n = notificationSearchTerms.size(); i < n; i++)
	    	{
	    	    NotificationSearchTerm notificationSearchTerm = (NotificationSearchTerm) notificationSearchTerms.elementAt(i);
	    	    if(notificationSearchTerm != null && notificationSearchTerm instanceof NotificationSearchTerm && 
	    	    	notificationSearchTerm.matches(searchTerm) )
	    	    {
	    	        // Add this notification to the Vector.
	    	        tempVector.addElement(notificationSearchTerm.getNotification());
	    	    }
	    	}
	    }
	    
    	return tempVector;
    }
    
    /**
     * Set a new list of NotificationSearchTerms to this NotificationMatcher.
     * 
     * @param notificationSearchTerms a Vector of NotificationSearchTerms
     */
    public void setNotificationSearchTerms(Vector notificationSearchTerms)
    {
    	// Nothing happens if the new vector is null.
    	if( notificationSearchTerms != null)
    	{
    	    // A different old vector is emptied before it is replaced, which also clears any caller that
    	    // still holds it, such as the list that was passed to the constructor.
    	    if( this.notificationSearchTerms != null && this.notificationSearchTerms != notificationSearchTerms)
    	    {
    	        this.notificationSearchTerms.removeAllElements();
    	    }
    	    this.notificationSearchTerms = notificationSearchTerms;
    	}
    }
}
