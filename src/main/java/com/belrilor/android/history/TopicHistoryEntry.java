package com.belrilor.android.history;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.belrilor.android.ui.Controller;
import com.belrilor.android.ui.ExtraKeys;
import com.belrilor.mdp.art.Reference;
import com.belrilor.mdp.art.Title;
import com.belrilor.mdp.art.TitleManager;
import com.belrilor.mdp.art.Topic;
import com.belrilor.mdp.history.AbstractTopicHistoryEntry;
import com.belrilor.mdp.ui.AbstractController;
import com.belrilor.mdp.ui.browser.BrowserPoint;
import com.belrilor.mdp.ui.browser.FlowchartPath;

/**
* The default implementation for a history entry represents a previous viewing of
* a MDP topic.
*
* The history entry represents everything that's required to bring a user back to
* the exact screen they were previously viewing, including the topic, the scroll
* position and the active hypertext link.
*
*/
public class TopicHistoryEntry extends AbstractTopicHistoryEntry implements Parcelable, ExtraKeys
{
	private boolean isLaunchFromHome;
   /**
    * Default_constructor.
    */
   public TopicHistoryEntry()
   {

   }

   /**
    * @param ref The Reference
	* @param inputPosition The input position on the topic
	* @param offset The current offset of the topic
	* @param hyperlinkId The active link element on the topic
	* @param flowchartPath Path to topic
	* @param inputValues Topic Input value list
    */
   public TopicHistoryEntry(Reference ref, int inputPosition, BrowserPoint offset, int hyperlinkId, FlowchartPath flowchartPath, String[] inputValues)
   {
   	   super (ref, inputPosition, offset, hyperlinkId, flowchartPath, inputValues);
   }

   /**
    * Constructor for creating a TopicHistoryEntry from a Parcel
    * @param in Containing the TopicHistoryEntry data
    */
   public TopicHistoryEntry(Parcel in)
   {
	   readFromParcel(in);
   }

   /**
    * Describe the kinds of special objects contained in this Parcelable's marshaled representation
    * @return a bitmask indicating the set of special object types marshaled by this Parcelable
    */
   public int describeContents()
   {
	   return 0;
   }

   /**
    * Flatten this object in to a Parcel.
    * @param dest
    *            - The Parcel in which the object should be written.
    * @param parcelableFlags
    *            - Additional flags about how the object should be written. May
    *            be 0 or PARCELABLE_WRITE_RETURN_VALUE.
    */
   public void writeToParcel(Parcel dest, int parcelableFlags)
   {
		writeDataForParcel(dest);
   }

   /**
    * Helper method to write the data for the TopicHistoryEntry into a Parcel
    * @param dest The Parcel to write into
    */
   private void writeDataForParcel(Parcel dest)
   {
        // The write order here must match readFromParcel exactly: document id, url, display name,
        // section, x, y, input position, hyperlink id, input values, flowchart path,
        // notifications.
        dest.writeString(ref != null ? ref.getTitle().getDocumentId() : documentId);
        dest.writeString(ref != null ? ref.getUrl() : null);
        dest.writeString(getDisplayName());
        // A topic with no section writes -1, which readFromParcel treats as "do not adjust the
        // reference".
        dest.writeInt(ref != null ? ref.getSection(-1) : -1);//-1 is passed as there isnt a reference to the integer returned for topics without sections

        if (offset == null)
        {
        	// A missing offset is written as -1, -1; readFromParcel rebuilds an offset only when
        	// both values differ from -1, so a real point at -1 would also be lost.
        	dest.writeInt(-1);
        	dest.writeInt(-1);
        }
        else
        {
        	// Coordinates are narrowed to int, so any fractional part is dropped on the round
        	// trip.
        	dest.writeInt((int)offset.x);
        	dest.writeInt((int)offset.y);
        }

        dest.writeInt(inputPosition);
        dest.writeInt(hyperlinkId);
        
        if (inputValues == null)
        {
        	// A count of -1 marks null input values, unlike 0, which restores an empty array.
        	dest.writeInt(-1);
        }
        else
        {
        	int inputNumber = inputValues.length;
	        dest.writeInt(inputNumber);
	        for (int i = 0; i < inputNumber; i++)
	        {
	        	dest.writeString(inputValues[i]);
	        }
        }

        if(flowchartPath != null) 
        {
	        // Each node id is followed by its decision, and the reader expects those pairs in the
	        // same order.
	        dest.writeInt(flowchartPath.getCount());          
	        for(int i = 0; i < flowchartPath.getCount(); i++) 
	        {
	            String value = flowchartPath.getNodeIdAt(i);
	            dest.writeString(value);
	            dest.writeInt(flowchartPath.getDecision(value));
	        }
        }
        else
        {
        	// A count of 0 is read back as no flowchart path, so an empty path comes back as null.
        	dest.writeInt(0);
        }

        // write notification field
        if (notifications != null)
        {
            int notficationSize = notifications.length;            
            dest.writeInt(notficationSize);
            for (int i = 0; i < notficationSize; i++)
            {
            	dest.writeString(notifications[i]);
            }
        }
        else
        {
        	// Null and empty notifications both write 0 and both read back as null.
        	dest.writeInt(0);
        }
   }

	/**
	 * Here is where you assemble the data from the Parcel
	 * @param parcel The Parcel to read from
	 */
    private void readFromParcel(Parcel parcel)
    {
        documentId = parcel.readString();
        String url = parcel.readString();
        String displayName = parcel.readString();
        int sectionOrd = parcel.readInt();

        // If the title is not installed, ref stays unset and no display name is restored, yet the
        // remaining fields must still be read to keep the parcel in step.
        Title title = TitleManager.getInstance().getTitle(documentId);
        if (title != null)
        {
            ref = title.createReference(url, null);
            if (ref != null)
            {
	        	// Only a reference without an anchor is adjusted, because an anchor already pins
	        	// the exact item.
	        	if (!ref.hasAnchor()  &&  sectionOrd != -1)
	        	{
	        	    // createReference() generates a Reference that may not point to the
	        	    // specific item we want, so adjust it.
	        	    ref = ref.adjustFor(sectionOrd);
	        	}

            	if (displayName != null) {
                    setDisplayName (displayName);
                } else {
                	// When no display name was stored, the reference's own name is used.
                	setDisplayName( ref.getDisplayName() ) ;
                }
            }
        }
        
        int x = parcel.readInt();
        int y = parcel.readInt();

        if(x != -1 && y != -1)
        {
        	offset = new BrowserPoint (x, y) ;
        }

        inputPosition = parcel.readInt();
        hyperlinkId = parcel.readInt();
        
        int inputNumber = parcel.readInt();        
        if(inputNumber >=0)
        {
	        inputValues = new String[inputNumber];
	        for (int i = 0; i < inputNumber; i++)
	        {
	        	inputValues[i] = parcel.readString ();
	        }
        }

        int count = parcel.readInt();
        if (count > 0) // count can be 0 for few nodes
        {
        	String[] decisionNodeId = new String[count];
        	int[] decisionNodePath = new int[count];
	        for(int i = 0; i < count; i++)
	        {
	        	String value = parcel.readString();
	        	decisionNodeId[i] = value;
	        	int decision = parcel.readInt();
	        	decisionNodePath[i] = decision;
	        }
	        
	        flowchartPath = new FlowchartPath();
	        // The path is rebuilt from parallel arrays, where index i of the ids pairs with index
	        // i of the decisions.
	        flowchartPath = flowchartPath.createPathInstance(decisionNodeId, decisionNodePath);
        }

        // read notification field
        int notificationSize = parcel.readInt();
        if (notificationSize > 0)
        {
        	notifications = null;
            notifications = new String[notificationSize];

            for (int i = 0; i < notificationSize; i++)
            {
                notifications[i] = parcel.readString();
            }
        }
        else
        {
        	notifications = null;
        }
    }
    
/** 
 * Required method to create the Parcel object
 */
    public static final Parcelable.Creator<TopicHistoryEntry> CREATOR = new Parcelable.Creator<TopicHistoryEntry>()
    {
		public TopicHistoryEntry createFromParcel(Parcel in)
		{
			return new TopicHistoryEntry(in);
		}

		public TopicHistoryEntry[] newArray(int size)
		{
			return new TopicHistoryEntry[size];
		}
    };

   /**  
    * From HistoryEntry: view the page this HistoryEntry represents
    * @return true if the view process is successful
    */
   public boolean view(AbstractController controller)
   {
      boolean viewSuccessful = false;

      // Without a title nothing is shown and false is returned.
      if (getTitle() != null)
      {
    	  Bundle b = new Bundle();
    	  // The Bundle key "offset" holds the input position; the scroll offset goes under "x" and
    	  // "y".
    	  b.putInt("offset", inputPosition);
    	  b.putInt("hyperlinkid", hyperlinkId);
    	  b.putBoolean("launchfromhome", isLaunchFromHome);
    	  if (offset != null)
    	  {
    		  b.putInt("x", (int)offset.x);
    		  b.putInt("y", (int)offset.y);
    	  }

    	  if(inputValues != null)
    	  {
    		  b.putStringArray("inputvalues", inputValues);
    	  }
    	  
	      if(flowchartPath != null)
	      {
	        int count = flowchartPath.getCount(); 
	        String[] nodeNumber = new String[count];
	        int[] decisionPath =new int[count];
	        for(int i = 0; i < count; i++)
	        {
	        	nodeNumber[i] = flowchartPath.getNodeIdAt(i);
	        	decisionPath[i] = flowchartPath.getDecision(nodeNumber[i]);
	        }
	        // The node ids are stored under "flowchartdecision" and the decisions under
	        // "flowchartnode"; whoever reads these keys must use the same crossed naming.
	        b.putStringArray("flowchartdecision", nodeNumber);
	        b.putIntArray("flowchartnode", decisionPath);
	      }

          // put notification field
          if (notifications != null) { 
        	  b.putStringArray("notificationentry", notifications);
          }

          Controller c = (Controller) controller;
          
          // The legal policy flag is set only for entries not from the back stack, and only when
          // the entry's title differs from the active one.
          if (!isTopicHistoryFromBackStack)
          {
	          boolean legalPolicy = false;//default value
	          Title title = getTitle();
	          
	          String legalPolicyValue = title.getAttribute("legalPolicy", null);
	          // The flag is true only when the title's legalPolicy attribute is exactly
	          // "exceptlaunch".
	          if (legalPolicyValue != null && legalPolicyValue.equals("exceptlaunch"))
	          {
	        	  legalPolicy = true;
	          }
	          
	          Title launchedTitle = c.getActiveTitle();
	          if(launchedTitle == null || launchedTitle != title)
	          {
	        	  b.putBoolean("legalPolicy", legalPolicy);
	          }
          }

          boolean exitscreen = false;
          String exitScreenTopicUrl = null;
          
          Title refTitle = getTitle();
          if (refTitle != null)
          {
        	  exitScreenTopicUrl = refTitle.getAttribute(33);
          }
          
          if (ref != null) 
          {
              String refUrl = ref.getTopicUrl();
              // The menu and header are hidden only when this topic is the title's exit screen
              // topic, which is read from attribute 33.
              if (refUrl != null && refUrl.equals(exitScreenTopicUrl))
              {
                  exitscreen = true;
              }
          }

          b.putBoolean("hidemenuandheader", exitscreen);
		  b.putBoolean("suppressnotification", true);// To suppress notification when showing topic
          b.putBoolean("nobrandingmessage",isCurrentScreenHistoryEntry);
          b.putBoolean("exitscreen", exitscreen);

          if (isTopicHistoryFromBackStack) 
          {
	          // put MultiSplash field
        	  b.putBoolean("multisplashbackstackentry", true); // from back stack view
          }

          c.showReference(ref, b);
          viewSuccessful = true;
      }
      return viewSuccessful;
   }

   /**
    * From HistoryEntry: update the page this History Entry represents
    * @return true if the update process is successful
    */
   public boolean update (String id)
   {
      boolean updateSuccessful = false;

      Title title = Controller.getController().getTitleManager().getTitle (id);

      // This assumes ref is set; the title lookup result is also used without a null check.
      String url = ref.getTopicUrl();
      if (url != null)
      {
         Topic t = title.getTopic(url);

         if (t != null)
         {
            Reference r = t.getReference();
            // On success ref is replaced by the reference of the topic found under the same url in
            // the given title.
            ref = r;

            updateSuccessful = true;
         }
      }

      return updateSuccessful;
   }

   /**
   * This method make a clone of the TopicHistoryEntry
   * @param t a TopicHistoryEntry object
   * @return a clone copy of the TopicHistoryEntry
   */
   public TopicHistoryEntry clone(TopicHistoryEntry t)
   {
   
	   	// The fields are shared with the source, not copied, so the arrays, offset and path are
	   	// the same objects in both entries. Only the argument is read; this entry itself is not
	   	// used.
	   	TopicHistoryEntry newTopicHistoryEntry = new TopicHistoryEntry ();

	   	newTopicHistoryEntry.documentId = t.documentId;
	   	newTopicHistoryEntry.hyperlinkId = t.hyperlinkId;
	   	newTopicHistoryEntry.inputPosition = t.inputPosition;
	   	newTopicHistoryEntry.offset = t.offset;
	   	newTopicHistoryEntry.ref = t.ref;
	   	newTopicHistoryEntry.flowchartPath = t.flowchartPath;
	   	newTopicHistoryEntry.inputValues = t.inputValues;
	   	newTopicHistoryEntry.setDisplayName (t.getDisplayName());
	   	newTopicHistoryEntry.setExpendable (t.isExpendable());
	   	newTopicHistoryEntry.setValidEntry (t.isValid());
	   	
        newTopicHistoryEntry.notifications = t.notifications;
        
		return newTopicHistoryEntry;
   }
   
   /**
   * This method compares two TopicHistoryEntry are identical
   * @param obj TopicHistoryEntry object to compare
   * @return true if other TopicHistoryEntry is same as this
   */
    @Override
    public boolean equals(Object obj) 
    {
        boolean identical = true;

        if(!(obj instanceof TopicHistoryEntry)) 
        {
        	identical = false;
        }
        else 
        {
        	TopicHistoryEntry t = (TopicHistoryEntry)obj;
	
	        // Entries are unequal when the shared identity check, input position or hyperlink id
	        // differ.
	        if(!isIdentical(t)
	          || this.inputPosition != t.inputPosition
	          || this.hyperlinkId != t.hyperlinkId)
	        {
	        	identical = false;
	        }
	        else if(this.offset != t.offset 
	               && (this.offset == null || t.offset == null
	               || this.offset.x != t.offset.x || this.offset.y != t.offset.y))
	        {
	        	identical = false;
	        }
	        else {
	        	// Input values are compared element by element only when this entry's array is not
	        	// null, and the other array must then be non-null too.
	        	if(this.inputValues != t.inputValues && this.inputValues != null)
	        	{
	        		if(t.inputValues == null || this.inputValues.length != t.inputValues.length)
	        		{
	        			return false;
	        		}
	        		else
	        		{
	        			int length = this.inputValues.length;
	        			for(int i = 0; i < length; i++)
	        			{
	        				if(!this.inputValues[i].equals(t.inputValues[i]))
	        				{
	        					return false;
	        				}
	        			}
	        		}
	        	}
	        	
	        	// The flowchart paths are compared only when both are present; if either is null,
	        	// they are not checked.
	        	if(this.flowchartPath != t.flowchartPath && this.flowchartPath != null && t.flowchartPath != null)
	        	{
	        		int currentCount = this.flowchartPath.getCount();
	        		int otherCount = t.flowchartPath.getCount();
	
	        		if(currentCount != otherCount)
	        		{
	        			return false;
	        		}
	        		else 
	        		{
	        			for(int i = 0; i < currentCount; i++)
	        			{
	        				// Paths must match node by node and decision by decision in order.
	        				if(!this.flowchartPath.getNodeIdAt(i).equals(t.flowchartPath.getNodeIdAt(i))
	        				|| (this.flowchartPath.getDecision(this.flowchartPath.getNodeIdAt(i)) != t.flowchartPath.getDecision(t.flowchartPath.getNodeIdAt(i))
	        					))
	        				{
	        					return false;
	        				}
	        			}
	        		}
	        	}
	        	
	        	// Sections are compared only when the references differ and this one is set.
	        	if(this.ref != t.ref && this.ref != null)
	        	{
	        		if (this.ref.getSection(-1) != t.ref.getSection(-1)) 
	        		{
	        			identical = false;
	        		}
	        	}
	        }
        }

        return identical;
    }

	public void setLaunchFromHome(boolean launchFromHome) {
		this.isLaunchFromHome = launchFromHome;
	}
	
	public boolean isLaunchFromHome() {
		return isLaunchFromHome;
	}
	
} // End TopicHistoryEntry
