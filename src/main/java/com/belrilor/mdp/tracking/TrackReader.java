/*
 * Logs application-level events: launches, account switches, version updates and location reports,
 * each as one record written to a stream obtained from MetricManager. Static entry points forward
 * to one shared instance. Two of them update the manager's user state first: invoked checks the
 * username, and accountChanged stores the new name before the record is written. None of these
 * records sets a resource title, and failures are printed and swallowed.
 */
package com.belrilor.mdp.tracking;

import com.belrilor.mdp.art.Version;
import com.belrilor.mdp.util.DateUtils;

import java.io.DataOutputStream;

public class TrackReader extends MetricClient
{
	public final static byte ID = 1;

	static TrackReader singleton = new TrackReader();



	public static void invoked(Version version, String username, String argument)
	{
		MetricManager manager = MetricManager.getInstance();
		// The username is checked before the launch record is written.
		manager.checkUsername(username);
		singleton.logInvoked(version, argument);
	}


	/**
	 * Writes nothing itself; the manager handles the first-time account record entirely.
	 */
	public static void logAccountFirstTime(String userName)
	{
		MetricManager.getInstance().logAccountFirstTime(userName);
	}


	public static void accountChanged(String oldUsername, String newUsername)
	{
		MetricManager manager = MetricManager.getInstance();
		// The manager's current user is switched before the change record goes out.
		manager.setCurrentUserName(newUsername);
		singleton.logAccountChanged(oldUsername, newUsername);
	}

	public static void update(Version newVersion)
	{
		singleton.logUpdate(newVersion);
	}

	public static void trackLocation(String latitude, String longitude)
	{
		singleton.logTrackLocation(latitude, longitude);
	}




	public byte getId()
	{
		return ID;
	}




	private void logInvoked(Version version, String argument)
	{
		try
		{
			// A null argument here, and null usernames below, become empty strings because
			// writeUTF rejects null.
			if(argument == null)
				argument = "";

			DataOutputStream dos = MetricManager.getInstance().openOutputStream(this);

			dos.writeByte(15);
			dos.writeInt(DateUtils.getMillisSinceMidnight());
			// The version is written as three shorts, major, minor and patch, six bytes in all.
			dos.writeShort(version.getMajorPart());
			dos.writeShort(version.getMinorPart());
			dos.writeShort(version.getPatchPart());
			dos.writeUTF(argument);

			dos.close();
		}
		catch(Exception e)
		{
			System.out.println("TrackReader.logInvoked: "+e);
		}
	}


	private void logAccountChanged(String oldUsername, String newUsername)
	{
		try
		{
			if(oldUsername == null)
				oldUsername = "";
			if(newUsername == null)
				newUsername = "";

			DataOutputStream dos = MetricManager.getInstance().openOutputStream(this);

			dos.writeByte(27);
			dos.writeInt(DateUtils.getMillisSinceMidnight());
			dos.writeUTF(oldUsername);
			dos.writeUTF(newUsername);

			dos.close();
		}
		catch(Exception e)
		{
			System.out.println("TrackReader.logAccountChanged: "+e);
		}
	}


	private void logUpdate(Version newVersion)
	{
		try
		{
			DataOutputStream dos = MetricManager.getInstance().openOutputStream(this);

			dos.writeByte(31);
			dos.writeInt(DateUtils.getMillisSinceMidnight());
			dos.writeShort(newVersion.getMajorPart());
			dos.writeShort(newVersion.getMinorPart());
			dos.writeShort(newVersion.getPatchPart());

			dos.close();
		}
		catch(Exception e)
		{
			System.out.println("TrackReader.logInvoked: "+e);
		}
	}


	private void logTrackLocation(String latitude, String longitude)
	{
    	MetricManager metricManager = MetricManager.getInstance();
    	try
    	{
        	DataOutputStream dos = metricManager.openOutputStream(this);

        	// Latitude and longitude are written as text exactly as given. Null is not replaced
        	// here, so a null coordinate makes writeUTF throw and the record is dropped.
        	dos.writeByte(41);
        	dos.writeInt(DateUtils.getMillisSinceMidnight());
        	dos.writeUTF(latitude);
        	dos.writeUTF(longitude);

	        dos.close();
        }
    	catch(Exception e)
    	{
    		System.out.println("TrackReader.logTrackLocation: "+e);
    	}
	}

}
