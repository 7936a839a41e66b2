package com.belrilor.mdp.medalerts;

import com.belrilor.mdp.impl.ArraysImpl;
import com.belrilor.mdp.impl.ComparatorImpl;
import com.belrilor.mdp.util.DateUtils;
import com.belrilor.mdp.util.StringParser;

import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

public class NativeMedAlertSorter {

    /**
     * Built-in channel ranking. A lower index sorts earlier, and setChannelOrderList can replace
     * it.
     */
    private String[] channelPriority = new String[] {
            "alspecial", "albreaking", "algeneral","altesting"
    };
    

    private Vector channelOrderList = new Vector();
    
    private NativeMedAlertManager medAlertManager;



    public NativeMedAlertSorter(NativeMedAlertManager medAlertManager){
       
    	for (int i = 0; i < channelPriority.length; i++) {
            channelOrderList.addElement(channelPriority[i]);
        }
    	this.medAlertManager = medAlertManager;
    }
    
    /**
     * Method to compare two med alerts based on release date.
     * The most recent med alert will come before the older one.
     * @param medAlertItem1Obj med alert item1
     * @param medAlertItem2Obj med alert item2
     * @return comparison order index
     */
    private int compareMedAlertsDate(Object medAlertItem1Obj,Object medAlertItem2Obj){
    	MedAlertItem medAlertItem1 = (MedAlertItem)medAlertItem1Obj; 
    	MedAlertItem medAlertItem2 = (MedAlertItem)medAlertItem2Obj;	
    	// Reversed comparison, so newer release dates sort first.
    	return
    	medAlertItem1.getReleaseDate().getTime() < medAlertItem2.getReleaseDate().getTime() ? 1:
        	medAlertItem1.getReleaseDate().getTime() > medAlertItem2.getReleaseDate().getTime() ? -1: 0;
    }
    
    /**
     * Method to compare two topic url based on numbers present in the belrilor URL
     * @param s1 belrilor url
     * @param s2 belrilor url
     * @return Comparison order index
     */
    private int CompareBelrilorURL(String s1, String s2) {
    	int returnValue = 0;
    	if (s1 != null && s2 != null) {
	    	StringParser parser1 = new StringParser(s1, "/.", false);
	    	StringParser parser2 = new StringParser(s2, "/.", false);
	    	String[] result1 = parser1.tokens();
	    	String[] result2 = parser2.tokens();
	    	// Only URLs that split into exactly three tokens on '/' and '.', with a middle token
	    	// of three or more characters, are ranked. Any other URL compares as equal.
	    	if(result1.length == 3 && result2.length == 3){
		    	if (result1[1].length() >= 3 && result2[1].length() >= 3) {
	    			int firstChar = s1.charAt(0);
	    			int secondChar = s2.charAt(0);
	    			int firstNumber;
	    			int secondNumber;
					// The first two characters of the middle token are skipped and the rest must
					// be an integer; otherwise parseInt throws NumberFormatException.
					firstNumber = Integer.parseInt(result1[1].substring(2));
	    			secondNumber = Integer.parseInt(result2[1].substring(2));
   					if(firstNumber!=secondNumber) {
	   					returnValue = (firstNumber - secondNumber);
		    		} else {
		    			// Ties on the number fall back to the first character of the whole URL.
		    			returnValue = (firstChar - secondChar);
		    		}
		    	}
	    	}
	    }
    	return returnValue;
    }
    
    /**
     * Method to compare two meds based on <br>
     * 1. Channel order<br>
     * 2. Date of release<br>
     * 3. Id of the skyscpae url <br>
     * @param obj1
     * @param obj2
     * @return comparison order index
     */
    
    public int compareChannelOrder(Object obj1, Object obj2) {
    	MedAlertItem medAlertItem1 = (MedAlertItem) obj1;
        MedAlertItem medAlertItem2 = (MedAlertItem) obj2;
        String str1 = medAlertItem1.getChannelName();
        String str2 = medAlertItem2.getChannelName();
        int o1 = channelOrderList.indexOf(str1);
        int o2 = channelOrderList.indexOf(str2); 
        // Channels missing from the order list sort after listed ones, and among themselves only
        // by date and URL.
        if (o1 == -1 && o2 == -1) {
            //Comparing channel item which are in same channel order.
            return compareMedAlertDateAndURLWise(medAlertItem1,medAlertItem2);
               
        }
        
        if (o1 == -1)
            return 1;
        else if (o2 == -1)
            return -1;

        if (o1 == o2)
            return compareMedAlertDateAndURLWise(medAlertItem1,medAlertItem2); 
        
        // Both channels are listed, so a lower list index sorts first.
        return o1 - o2;
    }
    /**
     * This method will compare med alerts based on release date and if 
      date same then on belrilor url.
     * @param medAlertItem1
     * @param medAlertItem2
     * @return comparison order index
     */
    private int compareMedAlertDateAndURLWise(MedAlertItem medAlertItem1,MedAlertItem medAlertItem2){
    	 if(compareMedAlertsDate(medAlertItem1,medAlertItem2)!=0)
             return compareMedAlertsDate(medAlertItem1,medAlertItem2);
         else
             return CompareBelrilorURL(medAlertItem1.getTopicUrl(),medAlertItem2.getTopicUrl()); 
    }

    
    
    /**
     * This method gets all or unread alerts between starting and ending days
     * @param arrayMedAlertItem
     * @param startDay
     * @param endDay
     * @param isAll
     * @param subscObj
     * @param sponsoredAlertAtTop : Variable which tells whether to show sponsored alert on top of channel list 
     * @return
     */
    private Vector getAlertsInDateRange(MedAlertItem arrayMedAlertItem[], long startDay,long endDay, boolean isAll, Hashtable subscObj,boolean sponsoredAlertAtTop){
    	
    	Vector requiredAlerts = new Vector();
    	MedAlertItem item;
    	String topicUrl;
    	Date alertReleaseDate;

    	String[] optedSpecialities= medAlertManager.getOptedSpecialities();
   		for (int i = 0; i < arrayMedAlertItem.length; i++) {
    		item = arrayMedAlertItem[i];
    		topicUrl = item.getTopicUrl();
    		alertReleaseDate = item.getReleaseDate();
    		
    		// startDay and endDay are inclusive bounds in epoch milliseconds. A single-day folder
    		// passes the same value for both, so it matches only alerts released exactly at that
    		// day's start.
    		if (alertReleaseDate.getTime() <= endDay && alertReleaseDate.getTime() >= startDay) {
    				// Items in the Important bucket are left out here because folder 8 lists them
    				// on their own.
    				if(item.isOfSpecialityInterest(optedSpecialities) && !belongsToImportantBucket(item,sponsoredAlertAtTop)) {
    					// A null subscObj means no subscription filter. Otherwise the key compared
    					// is the topic URL.
    					if (subscObj == null || subscObj.containsKey(topicUrl)){
		    				if(isAll) {
		    					requiredAlerts.addElement(item);
		    		        } else if (!item.isRead()) {
			    				requiredAlerts.addElement(item);
    					}
    				}
    			}
    		}
    	}
	
		MedAlertItem[] reqAlertArr = new MedAlertItem[requiredAlerts.size()];
		requiredAlerts.copyInto(reqAlertArr);
		// Zero or one item is already in order, so the sort is skipped.
		if (requiredAlerts.size() > 1) {
			ArraysImpl.sort(reqAlertArr, new ChannelPriorityComparator());
		}
		return convertToVector(reqAlertArr);
    }
    
    /**
     * This method returns whether the alert is a high priority alert that has been read
     * @param item
     * @return
     */
    private boolean isHighPriAlertRead(MedAlertItem item){
    	boolean isRead = false;
    	if(item.isHighPriority()) {
    			isRead = item.isRead();
    		}
    	return isRead;
    }
    
    /**
     * This method gives alert folders.
     * @param arrayMedAlertItem
     * @param folderConstant
     * @param isAll
     * @param subscObj Specifies channel url of the subscribed channels
     * @param sponsoredAlertAtTop : Variable which tells whether to show sponsored alert on top of channel list 
     * @return
     */
    private Vector getAlertsFolder(MedAlertItem arrayMedAlertItem[], int folderConstant, boolean isAll, Hashtable subscObj,boolean sponsoredAlertAtTop){
    	
    	long askedDayStartOfDay;
    	Vector requiredAlerts = null;
    	Calendar cal = Calendar.getInstance();
    		
    	// folderConstant 1..7 is a Calendar.DAY_OF_WEEK value (1 = Sunday) within the current
    	// week.
    	if(folderConstant >= 1 && folderConstant <= 7 ) {
    		Date today = cal.getTime();
    		askedDayStartOfDay = DateUtils.startOfDay(today.getTime());
    		// Steps back whole days, e.g. today Wednesday (4) with folder 2 is 2 * 86400000 ms
    		// before today's start.
    		askedDayStartOfDay = askedDayStartOfDay -  86400000 * (cal.get(Calendar.DAY_OF_WEEK) - folderConstant);
    		requiredAlerts = getAlertsInDateRange(arrayMedAlertItem, askedDayStartOfDay, askedDayStartOfDay, isAll, subscObj,sponsoredAlertAtTop);
    	} else if(folderConstant == 0) {
    		Date today = cal.getTime();
    		askedDayStartOfDay = DateUtils.startOfDay(today.getTime());
    		// Goes to this week's Sunday, then back one week (604800000 ms) to last Sunday. The
    		// range ends 6 days later, at the start of last Saturday.
    		askedDayStartOfDay = askedDayStartOfDay -  86400000 * (cal.get(Calendar.DAY_OF_WEEK) - 1);
    		askedDayStartOfDay = askedDayStartOfDay-604800000;
    		long lastSaturday = askedDayStartOfDay+86400000*6;
    		requiredAlerts = getAlertsInDateRange(arrayMedAlertItem, askedDayStartOfDay, lastSaturday ,isAll,subscObj,sponsoredAlertAtTop);
    	} else if(folderConstant == -1) {
    		Date today = cal.getTime();
    		askedDayStartOfDay = DateUtils.startOfDay(today.getTime());
    		askedDayStartOfDay = askedDayStartOfDay -  86400000 * (cal.get(Calendar.DAY_OF_WEEK) - 1);
    		// Goes back two weeks from Sunday, and the range starts at 0, so it covers everything
    		// up to that Saturday's start.
    		askedDayStartOfDay = askedDayStartOfDay-604800000*2;
    		long lastSaturday = askedDayStartOfDay+86400000*6;
    		requiredAlerts = getAlertsInDateRange(arrayMedAlertItem,0,lastSaturday,isAll,subscObj,sponsoredAlertAtTop);
    	} else if(folderConstant == 8) { 
    		// Any other folderConstant returns null.
    		requiredAlerts = getHighPriorityUnreadAlerts(arrayMedAlertItem, subscObj,sponsoredAlertAtTop);
    	}
    	
    	return requiredAlerts;
    }
    
    private Vector getHighPriorityUnreadAlerts(MedAlertItem arrayMedAlertItem[], Hashtable subscObj,boolean sponsoredAlertAtTop){
    	
    	Vector requiredAlerts = new Vector(); 
    	MedAlertItem item;
    	String topicUrl;
		for (int i = 0; i < arrayMedAlertItem.length; i++) {
			item = arrayMedAlertItem[i];
			topicUrl = item.getTopicUrl();
			if (belongsToImportantBucket(item, sponsoredAlertAtTop)) {
	    			if(subscObj == null || subscObj.containsKey(topicUrl)) {
	    				requiredAlerts.addElement(item);
					}
			}
		}
		MedAlertItem[] reqAlertArr = new MedAlertItem[requiredAlerts.size()];
		requiredAlerts.copyInto(reqAlertArr);
		if (requiredAlerts.size() > 1) {
			ArraysImpl.sort(reqAlertArr, new ChannelPriorityComparator());
		}
		return convertToVector(reqAlertArr);
    }

    /**
     * This method check's whether unread sponsored/high priority alert matches the alert folder:important criteria
     * @param item: MedAlertItem
     * @param sponsoredAlertAtTop : Variable which tells whether to show sponsored alert on top of channel list 
     * @return boolean
     */
    private boolean belongsToImportantBucket(MedAlertItem item, boolean sponsoredAlertAtTop){
    	// Only unread alerts qualify. Sponsored ones count only when sponsoredAlertAtTop is set.
    	return ((item.isHighPriority() || (sponsoredAlertAtTop && item.isSponsored())) &&
    			!item.isRead());
    }
    
	/**
	 * To get all alerts alert folder.
	 * @param arrayMedAlertItem all med alert item list.
	 * @param folderConstant the day constant
	 * @param subscObj Hashtable of the subscribed channels
	 * @param sponsoredAlertAtTop : Variable which tells whether to show sponsored alert on top of channel list 
	 * @return Vector returns the All Alerts folder for current week
	 */
	public Vector getAllAlertsFolder(MedAlertItem arrayMedAlertItem[], int folderConstant, Hashtable subscObj,boolean sponsoredAlertAtTop){
		return getAlertsFolder(arrayMedAlertItem, folderConstant, true, subscObj, sponsoredAlertAtTop);
	}
	
	/**
	 * To get unread alerts folder.
	 * @param arrayMedAlertItem all med alert item list.
	 * @param folderConstant the day constant
	 * @param subscCategoryObj Hashtable of the subscribed channels
	 * @param sponsoredAlertAtTop : Variable which tells whether to show sponsored alert on top of channel list 
	 * @return Vector returns the Unread Alerts folder for current week
	 */
	public Vector getUnreadAlertsFolder(MedAlertItem arrayMedAlertItem[], int folderConstant, Hashtable subscCategoryObj,boolean sponsoredAlertAtTop){
		return getAlertsFolder(arrayMedAlertItem, folderConstant, false, subscCategoryObj,sponsoredAlertAtTop);
	}
	
	 public static String getFolderName(int folderNumber){
		 Calendar rightNow = Calendar.getInstance(); 
		 int day = rightNow.get(Calendar.DAY_OF_WEEK) ;
		String ret = null;
		// Numbers match getAlertsFolder: -1 older, 0 last week, 1..7 day of week with Sunday as 1,
		// 8 important. Other values return null.
		switch (folderNumber) {
		case -1:
			ret = "Older";
	    	break;
	    case 0:
	    	ret = "Last Week";
	    	break;
		case 1:
			ret = "Sunday";
			if(day == 1){
				ret = "Today";
			} else if((day -1) == 1){
				ret = "Yesterday";
			}
			break;
		case 2:
			ret = "Monday";
			if(day == 2){
				ret = "Today";
				} else if((day -1) == 2){
				ret = "Yesterday";
				}
			break;
		case 3: 
			ret = "Tuesday";
			if(day == 3){
				ret = "Today";
				} else if((day -1) == 3){
				ret = "Yesterday";
				}
			break;
		case 4:
			ret = "Wednesday";
			if(day == 4){
				ret = "Today";
				} else if((day -1) == 4){
				ret = "Yesterday";
				}
			break;
		case 5:
			ret = "Thursday";
			if(day == 5){
				ret = "Today";
				} else if((day -1) == 5){
				ret = "Yesterday";
				}
			break;
		case 6:
			ret = "Friday";
			if(day == 6){
				ret = "Today";
				} else if((day -1) == 6){
				ret = "Yesterday";
				}
			break;
		case 7:
			ret = "Saturday";
			if(day == 7){
				ret = "Today";
				} 
			break;
		case 8:
			ret = "Important";
			break;
		default:
			break;
		}
		return ret;
	}
	class ChannelPriorityComparator implements ComparatorImpl {
		
		public int compare(Object o1, Object o2){
			return (compareChannelOrder(o1, o2)); 
		}
	}

	/**
	 * @param channelOrderList The channelOrderList to set.
	 */
	public void setChannelOrderList(Vector channelOrderList) {
		// The given Vector is stored as is, not copied, and the names in it are compared by equals
		// against channel names.
		this.channelOrderList = channelOrderList;
	}
	

	 public static Vector convertToVector(Object[] arrayObjects){
		int length = arrayObjects.length;
		Vector returnVector = new Vector();
		for (int i = 0; i < length; i++){
			returnVector.addElement(arrayObjects[i]);
		}
		return returnVector;
	}
}
