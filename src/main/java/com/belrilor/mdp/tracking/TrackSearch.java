/*
 * Logs how a search ended: either an entry chosen from its results or the search being dismissed.
 * Both paths write the same record after naming the source title as the resource: leading byte 25,
 * the time of day, the search string and the destination topic URL.
 */
package com.belrilor.mdp.tracking;

import com.belrilor.mdp.art.Reference;
import com.belrilor.mdp.art.Title;
import com.belrilor.mdp.util.DateUtils;

import java.io.DataOutputStream;

public class TrackSearch extends MetricClient
{
	public final static byte ID = 8;

	static TrackSearch singleton = new TrackSearch();



	public static void invokeEntry(Title srcTitle, String searchString, Reference ref)
	{
		singleton.logInvokeEntry(srcTitle, searchString, ref);
	}


	/**
	 * A dismissal reuses the entry record with no reference, so its topic URL field is written as
	 * an empty string.
	 */
	public static void dismiss(Title srcTitle, String searchString)
	{
		singleton.logInvokeEntry(srcTitle, searchString, null);
	}





	public byte getId()
	{
		return ID;
	}



    private void logInvokeEntry(Title srcTitle, String searchstring, Reference ref)
    {
     	MetricManager metricManager = MetricManager.getInstance();

     	String destTopicUrl = "";
     	if (ref != null)
     		destTopicUrl = ref.getTopicUrl();

    	try
    	{
    		 metricManager.setResource(srcTitle);

        	DataOutputStream dos = metricManager.openOutputStream(this);

        	dos.writeByte(25);
        	dos.writeInt(DateUtils.getMillisSinceMidnight());
        	dos.writeUTF(searchstring);
        	dos.writeUTF(destTopicUrl);

	        dos.close();
        }
    	catch(Exception e)
    	{
    		System.out.println("TrackSearch.logInvokeEntry: "+e);
    	}
    }
}
