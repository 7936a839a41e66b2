/*
 * Holds one notification: its identity (name and publisher document id), dialog texts, search
 * terms and flags tracking whether it was seen, suppressed or stored. canShow and needsToSave read
 * the state that seen, supress, reset and setRecordedToStore change. isSupressed also writes
 * state: once a suppression is older than a day it clears the stamp and the seen flag, so a later
 * canShow can return true again.
 */
package com.belrilor.mdp.art;

import java.util.Date;
import java.util.Vector;

public class Notification 
{
	
	/**
	 * Three distinct single-bit values, so they can be combined with bitwise OR without
	 * overlapping.
	 */
	public static final int NTFC_ACTIVE = 0x08000000;
	public static final int NTFC_CALLBACK = 0x04000000;
	public static final int NTFC_PASSIVE = 0x02000000;
	

	protected String name;
	protected String publisherDocID;
	protected String topicURL;
	protected Date expirationDate = null;
	protected NotificationSearchTerm[] searchTerms = null;
	protected String dialogMessageText;
	protected String dialogOkButtonText;
	protected String dialogCancelButtonText;
	protected String dialogTitle;

	protected boolean isActive = false;
	
	protected boolean isSeen = false;
	
	protected boolean isExpired = false;
	protected boolean isRecordedToStore = false;
	/**
	 * Milliseconds since the epoch when supress was called; 0 means no suppression is in effect.
	 */
	protected long supressStamp = 0;
	protected String anchor;

	public String getName()
	{
		return name;
	}

	public String getPublisherDocID()
	{
		return publisherDocID;
	}


	public NotificationSearchTerm[] getSearchTerms()
	{
		return searchTerms;
		
	}


	public String getDialogTitle()
	{
		return dialogTitle;
	}	
	
	public String getDialogMessageText()
	{
		return dialogMessageText;
	}
	
	public String getDialogOkButtonText()
	{
		return dialogOkButtonText;
	}
	
	public String getDialogCancelButtonText()
	{
		return dialogCancelButtonText;

	}



	public boolean isExpired()
	{
		return isExpired;
	}

	public long getExpirationTicks()
	{
		// A missing expiration date is reported as 0 ticks.
		return expirationDate == null?0:expirationDate.getTime();
	}



	boolean isShown()
	{
		return isSeen;
	}

	/**
	 * Uses only name and publisherDocID, matching equals, so two notifications with the same
	 * identity are equal whatever their display state.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result
				+ ((publisherDocID == null) ? 0 : publisherDocID.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Notification other = (Notification) obj;
		if (name == null)
		{
			if (other.name != null)
				return false;
		}
		else if (!name.equals(other.name))
			return false;
		if (publisherDocID == null)
		{
			if (other.publisherDocID != null)
				return false;
		}
		else if (!publisherDocID.equals(other.publisherDocID))
			return false;
		return true;
	}
	
	// Appends copies of the given non-null search terms, bound to this notification
	public void addSearchTerms(NotificationSearchTerm[] srchTerms)
	{
		Vector notificationSearchTermVector = new Vector();
		
		// Existing terms keep their order and come first; new terms are appended after them.
		for(int i=0; i<searchTerms.length; i++)
			notificationSearchTermVector.addElement(searchTerms[i]);
		
		
		for(int i=0; i<srchTerms.length; i++)
			if(srchTerms[i] != null)
				notificationSearchTermVector.addElement(srchTerms[i].getNewSeachTerm(this));

		
		searchTerms = new NotificationSearchTerm[notificationSearchTermVector.size()];
		notificationSearchTermVector.copyInto(searchTerms);
	}
		
	public void seen()
	{
				
		isSeen = true;
	}
	
	public void supress()
	{
		Date today = new Date();
		supressStamp = today.getTime();
		// Marking as seen also blocks canShow during the suppression day.
		isSeen = true;
		
	}
	
	public boolean isSupressed()
	{
		if(supressStamp > 0)
		{
			Date today = new Date();
			// suppression lasts one day
			if(today.getTime() - supressStamp <= 86400000)
				return true;
						
			supressStamp = 0;
			isSeen = false;
		}
		return false;
	}
	
	public long getSupressStamp()
	{
		return supressStamp;
		
	}
	
	public void reset()
	{
		isRecordedToStore = false;
		isSeen = false;
		supressStamp = 0;
	}
	

	/**
	 * The parameter shadows the field; a positive stamp means the stored record was a suppression,
	 * so the stamp is restored and the notification stays unrecorded.
	 */
	public void setRecordedToStore(long supressStamp)
	{
		isRecordedToStore = true;
		isSeen = true;
		if(supressStamp>0)
		{
			isRecordedToStore = false;
			this.supressStamp = supressStamp;
		}
	}
	
	public boolean canShow()
	{
				
		// isSupressed runs before isSeen is read, so an expired suppression resets isSeen in time
		// for this same check.
		return isActive && !isSupressed() && !isSeen;
		
	}
	
	public boolean needsToSave()
	{
		
		// True once a notification was seen or suppressed but its state has not yet been recorded.
		return isActive && isSeen && !isRecordedToStore;
	}
			
	public String getTopicURL()
	{
		return topicURL;
	}

		
	public Reference getReference()
	{
		// Looks up the title by publisherDocID through the TitleManager instance and builds a
		// reference to topicURL.
		TitleManager titleManager = TitleManager.getInstance();
		Title title = titleManager.getTitle(publisherDocID);
		return title.createReference( topicURL, null);
	}

	public Date getExpirationDate() 
	{
		return expirationDate;
	}

	public boolean isActiveNotification() 
	{
		return isActive;
	}


	public void setdialogTitle(String dialogTitle)
	{
		this.dialogTitle = dialogTitle;
	}
	
	public void setdialogOkButtonText(String dialogOkButtonText)
	{
		this.dialogOkButtonText = dialogOkButtonText;
	}
	
	public void setdialogMessageText(String dialogMessageText)
	{
		this.dialogMessageText = dialogMessageText;
	}
	
	public void setdialogCancelButtonText(String dialogCancelButtonText)
	{
		this.dialogCancelButtonText = dialogCancelButtonText;
	}
	
}
