/*
 * Logs installs and removals of titles. Both static entry points feed one private method on a
 * shared instance. That method names the title as the manager's resource, then writes a leading
 * byte of 16, the time of day, the install-kind byte, the memory-location byte and the unlock
 * code. The install kinds use 0 to 3, and the removal kinds use 0x10 to 0x13.
 */
package com.belrilor.mdp.tracking;

import com.belrilor.mdp.art.Title;
import com.belrilor.mdp.util.DateUtils;

import java.io.DataOutputStream;

public class TrackResource extends MetricClient
{
	public final static byte ID = 2;

	/**
	 * Wraps a storage-location byte. The constructor is package-private, so code outside this
	 * package can only use the constants below.
	 */
	public static class MemoryLocation
	{
		byte type;
		MemoryLocation(int type){this.type = (byte)type;}
	}
	public final static TrackResource.MemoryLocation MEMORYLOCATION_UNKNOWN = new TrackResource.MemoryLocation(0);
	public final static TrackResource.MemoryLocation MEMORYLOCATION_MAIN = new TrackResource.MemoryLocation(1);
	public final static TrackResource.MemoryLocation MEMORYLOCATION_INTERNALCARD = new TrackResource.MemoryLocation(2);
	public final static TrackResource.MemoryLocation MEMORYLOCATION_EXTERNALCARD = new TrackResource.MemoryLocation(3);

	/**
	 * Same pattern for install kinds; the largest value, 0x13, fits in a byte, so the narrowing
	 * keeps every value.
	 */
	public static class InstallType
	{
		byte type;
		InstallType(int type){this.type = (byte)type;}
	}
	public final static TrackResource.InstallType INSTALLTYPE_OTHER = new TrackResource.InstallType(0);
	public final static TrackResource.InstallType INSTALLTYPE_NEW = new TrackResource.InstallType(1);
	public final static TrackResource.InstallType INSTALLTYPE_UPDATE = new TrackResource.InstallType(2);
	public final static TrackResource.InstallType INSTALLTYPE_EDITION = new TrackResource.InstallType(3);
	public final static TrackResource.InstallType INSTALLTYPE_EXPLICIT_DELETE = new TrackResource.InstallType(0x10);
	public final static TrackResource.InstallType INSTALLTYPE_GROUP_DELETE = new TrackResource.InstallType(0x11);
	public final static TrackResource.InstallType INSTALLTYPE_INELIGIBLE = new TrackResource.InstallType(0x12);
	public final static TrackResource.InstallType INSTALLTYPE_CANCEL = new TrackResource.InstallType(0x13);


	static TrackResource singleton = new TrackResource();




	public static void installed(
			Title title, InstallType installType, MemoryLocation memoryLocation, String unlockCode)
	{
		singleton.logInstallChange(title, installType.type, memoryLocation.type, unlockCode);
	}


	public static void uninstalled(Title title, InstallType uninstallType, String unlockCode)
	{
		// A removal has no memory location, so a zero byte fills that field, the same value as
		// MEMORYLOCATION_UNKNOWN.
		singleton.logInstallChange(title, uninstallType.type, 0, unlockCode);
	}






	public byte getId()
	{
		return ID;
	}





    private void logInstallChange(Title title, int installType, int memoryLocation, String unlockCode)
    {
     	MetricManager metricManager = MetricManager.getInstance();

     	// This runs before the try block, so writeUTF never receives a null unlock code.
     	if(unlockCode == null)
     		unlockCode = "";

    	try
    	{
    		 metricManager.setResource(title);

        	DataOutputStream dos = metricManager.openOutputStream(this);

        	dos.writeByte(16);
        	dos.writeInt(DateUtils.getMillisSinceMidnight());
        	dos.writeByte((byte)installType);
        	dos.writeByte((byte)memoryLocation);
        	dos.writeUTF(unlockCode);

	        dos.close();
        }
    	catch(Exception e)
    	{
    		System.out.println("TrackSearch.logInvokeEntry: "+e);
    	}
    }
}
