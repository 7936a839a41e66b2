/*
 * Records item invocations and tab switches as binary records through the shared MetricManager.
 * The static entry points forward to one instance created when the class loads. Where a title is
 * known, each log method first hands it to the manager with setResource, then opens a
 * DataOutputStream from the manager. It writes a leading byte, the milliseconds since midnight and
 * the event fields, then closes the stream. Item and view kinds reach the writer as small wrapper
 * objects whose byte is unwrapped first, and any exception is printed and swallowed, so a failed
 * record is lost without the caller seeing an error.
 */
package com.belrilor.mdp.tracking;

import com.belrilor.mdp.art.Title;
import com.belrilor.mdp.art.Version;
import com.belrilor.mdp.util.DateUtils;

import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Date;

public class TrackPanel extends MetricClient
{
	public final static byte ID = 4;


	/**
	 * Wraps one item-kind byte so that callers pass one of the ITEMTYPE constants below. The int
	 * is narrowed to a byte, which holds the values 1 through 6 unchanged.
	 */
	private static class ItemType
	{
		byte type;
         ItemType(int type){this.type = (byte)type;}

	}
	public final static TrackPanel.ItemType ITEMTYPE_RESOURCE = new TrackPanel.ItemType(1);
	public final static TrackPanel.ItemType ITEMTYPE_PANEL = new TrackPanel.ItemType(2);
	public final static TrackPanel.ItemType ITEMTYPE_APPLICATION = new TrackPanel.ItemType(3);
	public final static TrackPanel.ItemType ITEMTYPE_DIALOG = new TrackPanel.ItemType(4);
	public final static TrackPanel.ItemType ITEMTYPE_BUILTIN = new TrackPanel.ItemType(5);
	public final static TrackPanel.ItemType ITEMTYPE_GROUP = new TrackPanel.ItemType(6);

	/**
	 * Same pattern for the view kinds 0 through 7; the unwrapped byte becomes the view field near
	 * the end of the full item record.
	 */
	private static class ViewType
	{
		byte type;
        ViewType(int type){this.type = (byte)type;}

	}
	public final static TrackPanel.ViewType VIEWTYPE_DEFAULT = new TrackPanel.ViewType(0);
	public final static TrackPanel.ViewType VIEWTYPE_INDEX	= new TrackPanel.ViewType(1);
	public final static TrackPanel.ViewType VIEWTYPE_TOC = new TrackPanel.ViewType(2);
	public final static TrackPanel.ViewType VIEWTYPE_TOPIC = new TrackPanel.ViewType(3);
	public final static TrackPanel.ViewType VIEWTYPE_SEARCH = new TrackPanel.ViewType(4);
	public final static TrackPanel.ViewType VIEWTYPE_PANEL = new TrackPanel.ViewType(5);
	public final static TrackPanel.ViewType VIEWTYPE_POPUP = new TrackPanel.ViewType(6);
	public final static TrackPanel.ViewType VIEWTYPE_OTHER = new TrackPanel.ViewType(7);

	static TrackPanel singleton = new TrackPanel();



    public static void itemInvoked(
         Title srcTitle, String itemName, ItemType itemType,
         Title destTitle, ViewType viewType, String parameter)
    {
    	// Both wrappers are unwrapped to their bytes here, so the private logger works with plain
    	// ints.
    	singleton.logItemInvoked(srcTitle, itemName, itemType.type, destTitle, viewType.type, parameter);
    }


    public static void itemInvoked(String itemName, ItemType itemType)
    {
    	singleton.logItemInvoked(itemName, itemType);
    }


    public static void tabChanged(Title title, String tabName)
    {
    	singleton.logTabChanged(title, tabName);
    }





    /**
     * Returns this class's constant 4; the same instance is passed to openOutputStream for each
     * record it writes.
     */
    public byte getId()
    {
    	return ID;
    }





    private void logItemInvoked(
            Title srcTitle, String itemName, int itemType, Title destTitle, int viewType, String parameter)
    {
    	MetricManager metricManager = MetricManager.getInstance();
    	try
    	{
    		// writeUTF cannot write null, so a missing parameter becomes an empty string instead
    		// of aborting the whole record.
    		if (parameter == null)
    			parameter = "";

    		// The source title is handed to the manager before the stream is opened.
    		metricManager.setResource(srcTitle);

        	DataOutputStream dos = metricManager.openOutputStream(this);

        	dos.writeByte(19);
        	dos.writeInt(DateUtils.getMillisSinceMidnight());
        	dos.writeUTF(itemName);
        	dos.writeByte((byte)itemType);

        	// With no destination, the block is written as zeros: a long, three shorts and two
        	// ints, 22 bytes in all.
        	if(destTitle == null)
        	{
            	dos.writeLong(0L);
            	dos.writeShort(0);
            	dos.writeShort(0);
            	dos.writeShort(0);
            	dos.writeInt(0);
            	dos.writeInt(0);
        	}
        	else
        	{
                Version version = new Version(destTitle.getVersion());
                Calendar   cal = Calendar.getInstance();

                writeDocumentId(dos, destTitle.getDocumentId());
        		dos.writeShort(version.getMajorPart());
        		dos.writeShort(version.getMinorPart());
        		dos.writeShort(version.getPatchPart());

        		// The release date always takes four bytes: the year as a short plus the month and
        		// day as one byte each, or a single zero int when no date is known.
        		Date releaseTime = destTitle.getReleaseTime();
        		if(releaseTime != null)
        		{
        			cal.setTime(releaseTime);
            		dos.writeShort(cal.get(Calendar.YEAR));
            		// Calendar months count from zero, so adding one writes 1 for January and 12
            		// for December.
            		dos.writeByte(cal.get(Calendar.MONTH)+1);
            		dos.writeByte(cal.get(Calendar.DATE));
        		}
        		else
        		{
            		dos.writeInt(0);
        		}
        		// cal holds the release time when there is one, otherwise the moment
        		// Calendar.getInstance() ran, so this int is the time of day of one or the other.
        		dos.writeInt(DateUtils.getMillisSinceMidnight(cal.getTime()));
        	}

        	dos.writeByte(viewType);
        	dos.writeUTF(parameter);

	        dos.close();
        }
    	catch(Exception e)
    	{
    		System.out.println("TrackPanel.logItemInvoked: "+e);
    	}
    }

    /**
     * Writes a shorter record with leading byte 37 that holds only the time, name and item kind.
     * It never calls setResource, so no title is involved.
     */
    void logItemInvoked(String itemName, ItemType itemType)
    {
    	MetricManager metricManager = MetricManager.getInstance();
    	try
    	{
        	DataOutputStream dos = metricManager.openOutputStream(this);

        	dos.writeByte(37);
        	dos.writeInt(DateUtils.getMillisSinceMidnight());
        	dos.writeUTF(itemName);
        	dos.writeByte((byte)itemType.type);

	        dos.close();
        }
    	catch(Exception e)
    	{
    		System.out.println("TrackPanel.logItemInvoked: "+e);
    	}
    }

    /**
     * Sets the title as the resource, then writes leading byte 29, the time of day and the tab
     * name. A null tab name makes writeUTF throw, and the catch drops the record.
     */
    private void logTabChanged(Title title, String tabName)
    {
    	MetricManager metricManager = MetricManager.getInstance();
    	try
    	{
    		 metricManager.setResource(title);

        	DataOutputStream dos = metricManager.openOutputStream(this);

        	dos.writeByte(29);
        	dos.writeInt(DateUtils.getMillisSinceMidnight());
        	dos.writeUTF(tabName);

	        dos.close();
        }
    	catch(Exception e)
    	{
    		System.out.println("TrackPanel.logTabChanged: "+e);
    	}
    }
}
