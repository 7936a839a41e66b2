/*
 * Logs the completion of an update download run. The two static entry points mark the run as
 * foreground or background by OR-ing a high bit into the update kind. One private method then
 * writes leading byte 18, the time of day, that combined byte and the download count.
 */
package com.belrilor.mdp.tracking;

import com.belrilor.mdp.util.DateUtils;

import java.io.DataOutputStream;

public class TrackUpdate extends MetricClient
{
	public final static byte ID = 3;

	/**
	 * The two mode bits sit above the kind values 0x01 to 0x10, so the two never overlap in the
	 * combined byte.
	 */
	private final static int UPDATETYPE_FOREGROUND = 64;
	private final static int UPDATETYPE_BACKGROUND = 128;

	private static class UpdateType
	{
		byte type;
		UpdateType(int type){this.type = (byte)type;}
	}
	public final static UpdateType UPDATETYPE_ACCOUNT = new UpdateType(0x01);
	public final static UpdateType UPDATETYPE_FREE = new UpdateType(0x02);
	public final static UpdateType UPDATETYPE_CME = new UpdateType(0x04);
	public final static UpdateType UPDATETYPE_ALERT = new UpdateType(0x08);
	public final static UpdateType UPDATETYPE_NEW = new UpdateType(0x10);

	static TrackUpdate singleton = new TrackUpdate();




	public static void backgroundCompletion(UpdateType updateType, int downloadCount)
	{
		// For example, a background alert run gives 128 | 8 = 136, which is written as the single
		// byte 0x88.
		singleton.logCompletion(UPDATETYPE_BACKGROUND | updateType.type, downloadCount);
	}


	public static void foregroundCompletion(UpdateType updateType, int downloadCount)
	{
		singleton.logCompletion(UPDATETYPE_FOREGROUND | updateType.type, downloadCount);
	}




	public byte getId()
	{
		return ID;
	}



    private void logCompletion(int updateType, int downloadCount)
    {
     	MetricManager metricManager = MetricManager.getInstance();
    	try
    	{
        	DataOutputStream dos = metricManager.openOutputStream(this);

        	dos.writeByte(18);
        	dos.writeInt(DateUtils.getMillisSinceMidnight());
        	dos.writeByte((byte)updateType);
        	// Only the low 16 bits of the count are written, so counts up to 65535 come through
        	// unchanged.
        	dos.writeShort(downloadCount);

	        dos.close();
        }
    	catch(Exception e)
    	{
    		System.out.println("TrackSearch.logInvokeEntry: "+e);
    	}
    }
}
