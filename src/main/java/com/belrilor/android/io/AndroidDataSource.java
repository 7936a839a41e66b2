/*
 * Provides the runtime's storage and device services on Android, keeping each title as a folder
 * inside a data folder on the mounted external card or in the app's private storage. Most file
 * operations go through getFile(int, ...), which treats the memory type as a bit set, tries the
 * card before the device, and records where the file was found in currentStorage; getMemoryType(),
 * getUrlFor(), didMediaChange() and loadTitle() read that value later. checkAvailableMemory(int,
 * String[]) picks the storage for new writes in selectedMemoryType, so it must run before
 * register() or openOutputStream(title, filename) can produce a file. Titles are found by scanning
 * folders for install.cfg and dwtitle.cfg, and the scan is cached in titleList for unregister().
 * The class also builds a short device identifier from telephony, Wi-Fi or secure-settings ids.
 */
package com.belrilor.android.io;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.belrilor.android.ui.ArtApplication;
import com.belrilor.mdp.act.ActDataInputStream;
import com.belrilor.mdp.act.ActTitle;
import com.belrilor.mdp.art.DataSource;
import com.belrilor.mdp.art.Title;
import com.belrilor.mdp.art.Version;
import com.belrilor.mdp.dwlayer.DWDataInputStream;
import com.belrilor.mdp.dwlayer.DWTitle;
import com.belrilor.mdp.io.AtomicFileOutputStream;
import com.belrilor.mdp.security.IllegalEncodingException;
import com.belrilor.mdp.security.SerialNumber;
import com.belrilor.mdp.security.UnlockCode;
import com.belrilor.mdp.util.WeightedStringComparator;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

// AndroidDataSource is a class containing information about
// persistent data storage, that is used by the runtime library
// in the Android platform.
//
public class AndroidDataSource extends DataSource implements Comparator
{
    public static final String ACT_SUFFIX = ".act";
    public static final String ATTR_SUFFIX = ".atr";
    public static final String CFG_SUFFIX = ".cfg";
    public static final String IDX_SUFFIX = ".idx";
    public static final String TAG_SUFFIX = ".tag";
    public static final String TITLE_SUFFIX = ".ttl";
    public static final String TOC_SUFFIX = ".toc";

    /**
     * Rebuilt by listTitles(), card titles first and then device titles; unregister() removes
     * entries from it, so listTitles() must have run before unregister() or the list is still
     * null.
     */
    private List titleList;
    private ArtApplication application;
    private Version readerVersion;
    /**
     * Set only by checkAvailableMemory(int, String[]) to 1 or 4; until then it is 0, which matches
     * neither storage bit in getFile(), so register() and openOutputStream(title, filename) get no
     * file.
     */
    private int selectedMemoryType;
    /**
     * Side result of every getFile(int, ...) call: 1 when the file was resolved on the card, 4 on
     * the device, 0 when nothing was found. Later readers see whichever call ran last.
     */
    private int currentStorage;

    // Storage space kept in reserve when computing the available memory.
    protected static final int deviceMemoryOverhead = 512 * 1024;

    // installRuntime() creates a new AndroidDataSource and installs it
    // as the runtime's data source.
    //
    public static void installRuntime( ArtApplication app )
    {
	AndroidDataSource ads = new AndroidDataSource( app );
	// Assigning the static dataSource replaces any earlier instance, and with it that instance's
	// cached title list and storage selections.
	dataSource = ads;
    }

    // Creates the data source and determines the reader version.
    // 
    // @param app The ArtApplication instance of this application.
    // 
    private AndroidDataSource( ArtApplication app )
    {
	application = app;

	try {
	    // If the package lookup fails, the error is only printed and readerVersion stays null, so
	    // getReaderVersion() returns null.
	    PackageInfo pi = app.getPackageManager().getPackageInfo( "com.belrilor.android.ui", 0 );
	    readerVersion = new Version( pi.versionName );
	} catch( Exception e ) {
	    System.out.println( "AndroidDataSource: " + e );
	}

	// The returned id is discarded, but the call still throws a RuntimeException when no
	// identifier can be found, so construction fails on such a device.
	getDeviceId();
    }

    // listMemoryStores() is a function that returns the MemoryStores
    // that are available in this DataSource.
    //
    public MemoryStore[] listMemoryStores()
    {
	// create an integer to represent the memory stores available:
	// 1 = SD card, 2 = device memory, 3 = both.
	//
	int type = 0;
	// The card counts only when it is both included and mounted. Type 2 or 4 both map to one
	// device store of type 4. For example, a card that is included but unmounted, with 2 included,
	// gives type 2 and a single device store.
	if( isMemoryIncluded(1) && isMemoryCardInstalled() )
	    type += 1;
	if( isMemoryIncluded(4) || isMemoryIncluded(2) )
	    type += 2;
	
	MemoryStore[] ms;
	if( type == 1 )
	    ms = new MemoryStore[] { new AndroidMemoryStore(1) };
	else if( type == 2 )
	    ms = new MemoryStore[] { new AndroidMemoryStore(4) };
	else if( type == 3 )
	    ms = new MemoryStore[] { new AndroidMemoryStore(1), new AndroidMemoryStore(4) };
	else
	    ms = new MemoryStore[0];

	return ms;
    }

    /**
     * listTitles() function lists all titles installed on this device.
     */
    public Title[] listTitles()
    {
	// Each call replaces the previous list, so titles removed from storage drop out of it.
	titleList = new ArrayList();
 
	if( isMemoryIncluded(1) && isMemoryCardInstalled() )
	{
	    // get the folder containing all the titles in the external sd card.
	    File dataDir;
	    File storageDir = Environment.getExternalStorageDirectory();

	    if( storageDir != null ) {
		// listFiles() returns null when this folder is missing, and addTitles() treats that as no
		// titles.
		dataDir = new File( storageDir, "Belrilor" );

		// add the titles found in the Belrilor folder
		// of the external storage to the title list.
		addTitles( 1, dataDir.listFiles(), titleList );
	    }
	}

	if( isMemoryIncluded(4) || isMemoryIncluded(2) )
	{
	    // get the folder containing all the titles in the file store
	    File dataDir = application.getDir("Belrilor", Context.MODE_PRIVATE );
	    if( dataDir != null )
		addTitles( 4, dataDir.listFiles(), titleList );
	}
	
	return (Title[])titleList.toArray(new Title[0]);
    }

    /**
     * reload() function reinstalls this data source.
     */
    public void reload()
    {
	// A fresh instance takes over as the runtime's data source with empty titleList and zeroed
	// selections; this object itself is left unchanged.
	installRuntime( application );
    }

    public String getDefaultEncoding()
    {
	return "ISO-8859-1";
    }
    
    public Title loadTitle( int memoryType, String title )
    {
	InputStream stream = null;
	Title handle = null;

	// start by trying to make an ACT title
	try {
	    // openInputStream() runs getFile(), which sets currentStorage to the storage holding
	    // install.cfg; readVersion() below reads currentStorage, so version.txt comes from that
	    // same storage.
	    stream = openInputStream( memoryType, title, "install.cfg" );
	    handle = new ActTitle( this, memoryType, title, new ActDataInputStream(stream) );
	    ((ActTitle)handle).setVersion( readVersion( currentStorage, title ) );
	} catch( Exception e ) {
	    System.out.println( "AndroidDataSource.loadTitle: " + e );
	} finally {
	    close( stream );
	}

	// if that did not work, revert to trying to make a DW title
	if( handle == null )
	    handle = loadDwTitle( memoryType, title );

	return handle;
    }

    public DWTitle loadDwTitle( int memoryType, String title )
    {
	InputStream stream = null;
	DWTitle handle = null;

	try {
	    // Same pattern as loadTitle() but reading dwtitle.cfg. Any failure yields null, so
	    // loadTitle() returns null when neither config can be loaded.
	    stream = openInputStream( memoryType, title, "dwtitle.cfg" );
	    handle = new DWTitle( memoryType, this, title, new DWDataInputStream( new DataInputStream(stream) ) );
	} catch( Exception e ) {
	    System.out.println( "AndroidDataSource.loadTitle: " + e );
	    handle = null;
	} finally {
	    close( stream );
	}

	return handle;
    }

    public void register( String title, String version )
    {
	OutputStream stream = null;

	try {
	    // Writes to selectedMemoryType, so checkAvailableMemory(int, String[]) has to have chosen
	    // a storage first.
	    writeVersion( selectedMemoryType, title, version );
	} catch( Exception e ) {
	    System.out.println( "AndroidDataSource.register: " + e );
	} finally {
	    close( stream );
	}
    }

    public void unregister( String title )
    {
	// The title folder is removed from every included storage before the cached list entry is
	// dropped.
	removeDir(title);

	// remove this title from the titleList.
	deleteTitleFromList(title);
    }

    public void removeDir( String title )
    {
	File file;
	if( isMemoryIncluded(1) && isMemoryCardInstalled() )
	{
	    // With a null filename and create false, getFile() returns the title folder only if it
	    // already exists, so nothing is made just to be deleted.
	    file = getFile( 1, title, null, false );
	    if( file != null )
		delete( file );
	}

	if( isMemoryIncluded(4) || isMemoryIncluded(2) )
	{
	    file = getFile( 4, title, null, false );
	    if( file != null )
	    		delete( file );
	}
    }
	
    public boolean rename( String title, String oldFile, String newFile )
    {
	boolean flag = false;
	File oldDataFile;
			
	// The card is tried first, and the device copy is renamed only when the card rename did not
	// succeed, so at most one copy is renamed per call.
	if( isMemoryIncluded(1) && isMemoryCardInstalled() )
	{
	    oldDataFile = getFile( 1, title, oldFile, false );
	    if( oldDataFile != null )
		flag = rename( 1, title, newFile, oldDataFile );
	}
		
	// if 'rename' op failed using SD card
	if( flag == false )
	{
	    if( isMemoryIncluded(4) || isMemoryIncluded(2) )
	    {
		oldDataFile = getFile( 4, title, oldFile, false );
		if( oldDataFile != null )
		    flag = rename( 4, title, newFile, oldDataFile );
	    }
	}
		
	return flag;
    }

    private boolean rename( int memoryType, String title, String newFileName, File oldDataFile )
    {
	boolean flag = false;
	
	String oldFile = null;
	String newFile = null;
	
	if( oldDataFile != null )
	{
	    try
	    {
		// With create true, getFile() may already make the parent folders of the new name before
		// the directory check below runs.
		File newDataFile = getFile( memoryType, title, newFileName, true );
		newFile = newDataFile.getAbsolutePath();
		String newDir = newFile;
		// Each parent path is the text before the last '/'. For an old file at .../T/a.txt and a
		// new name b.txt, both parents are .../T and the rename proceeds. A new name sub/b.txt
		// gives .../T/sub and is refused.
		int index = newFile.indexOf( '/' );
		
		if( index != -1 )
		    newDir = newFile.substring(0, newFile.lastIndexOf('/') );
		
		oldFile = oldDataFile.getAbsolutePath();
		String oldDir = oldFile;
		index = oldFile.indexOf( '/' );

		if( index != -1 )
		    oldDir = oldFile.substring(0, oldFile.lastIndexOf('/') );

		// renaming is only allowed within the same directory
		if( false == oldDir.equals(newDir) )
		    throw new IOException();

		// renameTo() reports failure as false, which is returned unchanged.
		flag = oldDataFile.renameTo( newDataFile );
	    }
	    catch( IOException e )
	    {
		flag = false;
		System.out.println( "AndroidDataSource.rename(): memoryType:" + memoryType + 
				    " Directory path are different of old and new file, oldFileAbsolutePath:" +
				    oldFile + "  newFileAbsolutePath:" +newFile );
	    }
	}
		
	return flag;
    }

    public boolean delete( String title, String filename )
    {
	// try deleting the file in the SD Card
	File deleteFile;
	boolean delCard = false;
	if( isMemoryIncluded(1) && isMemoryCardInstalled() )
	{
	    deleteFile = getFile( 1, title, filename, false );
	    if( deleteFile != null ) {
		delCard = delete( deleteFile );
	    }
	}
 
	// try deleting the file in the device memory
	if( isMemoryIncluded(4) || isMemoryIncluded(2) )
	{
	    deleteFile = getFile( 4, title, filename, false );
	    if( deleteFile != null )
	    {
		// When the card copy was already deleted, the || stops before delete(deleteFile), so the
		// device copy stays and true is returned. Otherwise the result is whether the device
		// delete succeeded.
		if( (delCard == true) || (delete(deleteFile) == true) )
		{
		    return true;
		}
	    }
	}
	
	// Reached when the device is not included or has no such file; the card outcome alone decides.
	return delCard;
    }

    public boolean delete( int memoryType, String title, String filename ) 
    {
	boolean delCard = false;
	
	// Nothing is deleted and false is returned whenever no card is mounted, for any memoryType.
	// When a card is mounted, getFile() tries the card first and falls back to the device if
	// memoryType has bit 2 or 4.
	if( isMemoryIncluded(memoryType)  )
	{
	    if( isMemoryCardInstalled() )
	    {
		File deleteFile = getFile( memoryType, title, filename, false );
		if( deleteFile != null )
		    delCard = delete( deleteFile );
	    }
	}
	
	return delCard;
    }
 
    // store and retrieve the title's version string in version.txt
    //
    private void writeVersion( int memoryType, String title, String version )
    {
	// String.getBytes() uses the platform default charset. Any failure, including a null stream
	// when no file can be made, is only printed.
	OutputStream stream = null;

	try {
	    stream = openOutputStream( memoryType, title, "version.txt" );
	    stream.write( version.getBytes() );
	} catch( Exception e ) {
	    System.out.println( "AndroidDataSource.writeVersion: " + e );
	} finally {
	    close( stream );
	}
    }

    private String readVersion( int memoryType, String title )
    {
	InputStream stream = null;
	String version = null;

	try {
	    // One read of at most 20 bytes is taken, so a longer version.txt is cut short. An empty
	    // file makes read() return -1, the String constructor throws, and null is returned.
	    byte[] buffer = new byte[20];
	    stream = openInputStream( memoryType, title, "version.txt" );
	    int length = stream.read( buffer );
	    version = new String( buffer, 0, length );
	} catch( Exception e ) {
	    System.out.println( "AndroidDataSource.readVersion: " + e );
	} finally {
	    close( stream );
	}

	return version;
    }

    // Device Memory Change:
    // reports that the title list has changed.
    public void memoryChanged()
    {
	titleListChanged( true, true );
    }

    /**
     * File functions.
     */
    public String[] listFiles( int memoryType, String title, final String prefix )
    {
	// Returns bare names in the title folder whose start matches prefix ignoring case, so prefix
	// "pg" accepts "PG01.dat". Returns null when the title folder does not exist.
	File d = getFile( memoryType, title, null, false );
	if( d != null )

	    return d.list( new FilenameFilter() {
		public boolean accept( File dir, String name ) {
		    return name.regionMatches( true, 0, prefix, 0, prefix.length() );
		}
	    } );
	else
	    return null;
    }

    public int getTitleSize( int memoryType, String title )
    {
	// A missing title gives 0, since getSize() counts null as empty.
	File t = getFile( memoryType, title, null, false );
	return getSize( t );
    }

    public int getDataSize( int memoryType, String title, String file )
    {
	File t = getFile( memoryType, title, file, false );
	return getSize( t );
    }

    /**
     * Device ID information.
     */
    public String getDeviceId()
    {
	long upper, lower;
	try
	{
	    String imei = null;
	    String phoneId = null;
	    TelephonyManager manager = (TelephonyManager)application.getSystemService( Context.TELEPHONY_SERVICE );

	    if( manager != null )
	    {
		imei = manager.getDeviceId();
		// phoneId keeps the first raw reading even when the checks below reject it, so it can
		// serve as the final fallback after ANDROID_ID.
		phoneId = imei;
		String imei2 = manager.getDeviceId();

		// Null and a number of other illegal values are produced on some Android
		// devices, so the following check looks for such values and treats them
		// as "not found".
		if( (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) 
		    || (imei == null) || (imei.length() == 0) 
		    || imei.startsWith("0000000000") || !imei.equals(imei2) )
		    imei = null;
	    }
	    
	    if( imei == null )
	    {
		WifiManager wmanager = (WifiManager)application.getSystemService( Context.WIFI_SERVICE );
		WifiInfo winfo = null;
		boolean wifiState = false;
		    
		if( wmanager != null )
		{
		    // preserve the state of local wifi device
		    wifiState = wmanager.isWifiEnabled();

		    // wifi is enabled temporarily to read the MAC address
		    if ( wifiState == false )
		    	wmanager.setWifiEnabled( true );

		    winfo = wmanager.getConnectionInfo();
		}
		
		if( winfo != null )
		{
		    // The MAC address gets the same double-read, empty and zero-prefix checks as the
		    // telephony id.
		    imei = winfo.getMacAddress();
		    String imei2 = winfo.getMacAddress();

		    if( (imei == null) || (imei.length() == 0) 
			|| imei.startsWith("0000000000") || !imei.equals(imei2))
			imei = null;
		}

		// restore the original state of local wifi device
		if ( wifiState == false )
		    wmanager.setWifiEnabled( wifiState );
	    }

	    // Fallback order: telephony id, Wi-Fi MAC, ANDROID_ID, then the rejected telephony
	    // reading. If all are null, the exception below turns into a RuntimeException.
	    if( imei == null )
		imei = Settings.Secure.getString( application.getContentResolver(), Settings.Secure.ANDROID_ID );
	    if( imei == null )
		imei = phoneId;
	    if( imei == null )
				throw new Exception();

	    // parse the imei ID to get the upper and lower parts
	    int base = 10, count = 0, c;
	    char chars[] = new char[ imei.length() ];
	    for( int i = 0, n = imei.length(); i < n; i++ )
	    {
		c = imei.charAt( i );
		c = Character.toLowerCase( c );
		if( 'a' <= c && c <= 'f' )
		{
		    chars[count++] = (char)c;
		    base = 16;
		}
		else if( 'x' == c )
		{
		    base = 16;
		}
		else if( '0' <= c && c <= '9' )
		{
		    chars[count++] =(char)c;
		}
		else
		{
		    // ignore other characters
		}
	    }
	    
	    imei = new String( chars, 0, count );
			
	    // With more than 10 digits, upper takes all but the last 10 and lower takes the next 9,
	    // leaving out the final digit. For 123456789012345, upper is 12345 and lower is 678901234.
	    // Ten or fewer digits put the whole value in both parts, and an empty result makes
	    // parseLong throw.
	    if( count > 10 )
	    {
		upper = Long.parseLong( imei.substring(0, count - 10), base );
		lower = Long.parseLong( imei.substring(count - 10, count - 1), base );
	    }
	    else
	    {
		upper = Long.parseLong( imei, base );
		lower = Long.parseLong( imei, base );
	    }
	}
	catch( Exception e )
	{
	    // Any failure above, including a parse overflow or an empty digit string, is reported with
	    // this one message.
	    throw new RuntimeException( "Cannot determine device identification" );
	}
	// create a binary blob with the components:
	byte[] blob = new byte[8];
	// Only the low 32 bits of each part are kept, big-endian, with upper in bytes 0 to 3 and lower
	// in bytes 4 to 7. For example, lower 678901234 is 0x287735F2, giving bytes 0x28, 0x77, 0x35
	// and 0xF2.
	blob[0] = (byte)((upper >> 24) & 0xFF);
	blob[1] = (byte)((upper >> 16) & 0xFF);
	blob[2] = (byte)((upper >> 8) & 0xFF);
	blob[3] = (byte)(upper & 0xFF);
	blob[4] = (byte)((lower >> 24) & 0xFF);
	blob[5] = (byte)((lower >> 16) & 0xFF);
	blob[6] = (byte)((lower >> 8) & 0xFF);
	blob[7] = (byte)(lower & 0xFF);

	// encode this blob into the device identification string.
	UnlockCode tfrm = new UnlockCode( null );
	try {
	    String key = tfrm.unpack5( blob, 0, blob.length, true /* scramble */ );

	    // The id keeps the last nine characters of the encoded key behind a fixed "A", so a
	    // returned id is ten characters long.
	    int length = key.length();
	    String r = "A" + key.substring( length - 9, length );
	    return r;
	} catch( IllegalEncodingException e ) {
	    throw new RuntimeException( "Illegal encoding during device identification" );
	}
    }

    public String getDeviceName()
    {
	return Build.MODEL;
    }

    public String getOsId()
    {
	return "and";
    }

    public String getDeviceOSVersion()
    {
	return Build.VERSION.RELEASE;
    }

    public Version getReaderVersion()
    {
	return readerVersion;
    }

    public String getReaderType()
    {
	return "creader_android";
    }
    
    /**
     * card functions
     */
    public boolean isMemoryCardInstalled()
    {
        // Only the fully mounted state counts; a read-only mount or any other state is treated as
        // no card.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public boolean didMediaChange()
    {
	// True when the last getFile() resolved on the card and the card is no longer mounted.
	return( (currentStorage == 1) && !isMemoryCardInstalled() );
    }

    public long checkAvailableMemory( int bytes, String[] titles )
    {
	long availableMemory = 0;

	// The card is preferred. The device is measured when the card is excluded, unmounted, or gives
	// zero or less. selectedMemoryType is left on the last storage measured, and later writes go
	// there.
	if( isMemoryIncluded(1) && isMemoryCardInstalled() )
	{
	    // check available memory in SD card
	    selectedMemoryType = 1;
	    currentStorage = 1;

	    availableMemory = checkAvailableMemory( selectedMemoryType, bytes, titles );
	}

	// If device memory is selected or if SDCard is not avaialble
	if( availableMemory <= 0 )
	{
	    selectedMemoryType = 4;
	    currentStorage = 4;

	    availableMemory = checkAvailableMemory( selectedMemoryType, bytes, titles );
	}
    
	return availableMemory;
    }

    /**
     * comparison functions
     */
    public int comparePartial( String str1, String str2 )
    {
	return WeightedStringComparator.getInstance().comparePartial( str1, str2 );
    }

    public SerialNumber[] listSerialNumbers()
    {
	return null;
    }

    public boolean deleteSerialNumber( SerialNumber serialNumber )
    {
	return false;
    }

    public int compare( Object o1, Object o2 )
    {
	// Satisfies the raw Comparator interface by delegating to the shared weighted comparator
	// instance.
	return WeightedStringComparator.getInstance().compare( o1, o2 );
    }

    public int compare( String str1, String str2 )
    {
	try {
	    // Both strings become ISO-8859-1 bytes, matching getDefaultEncoding(), and go to the
	    // compare overload taking byte arrays. The result is -1 only if that charset is
	    // unavailable.
	    return compare( str1.getBytes( "ISO-8859-1" ), str2.getBytes( "ISO-8859-1" ) );
	} catch( UnsupportedEncodingException e ) { 
	    return -1; 
	}
    }

    public InputStream openInputStream( String title, String filename ) throws IOException 
    {
	// Type 7 sets bits 1, 2 and 4, so getFile() looks on the card first and then on the device.
	return openInputStream( 7, title, filename );
    }

    public InputStream openInputStream( int memoryType, String title, String filename ) throws IOException 
    {
	File file = getFile( memoryType, title, filename, false );
	// A null result, not an exception, signals that the file was found in neither storage.
	return file != null ? new FileInputStream( file ) : null;
    }

    public OutputStream openOutputStream( String title, String filename ) throws IOException 
    {
	// Writes go to the storage chosen by the last checkAvailableMemory(int, String[]) call.
	return openOutputStream( selectedMemoryType, title, filename );  
    }

    public OutputStream openOutputStream( int memoryType, String title, String filename ) throws IOException 
    {
	// With create true, the title folder is made if needed; FileOutputStream then creates or
	// truncates the file.
	File outFile = getFile( memoryType, title, filename, true );
	OutputStream out = outFile != null ? new FileOutputStream( outFile ) : null;
	return out;
    }

    public OutputStream openOutputStreamAndAppend( String title, String filename) throws IOException
    {
	return openOutputStreamAndAppend( 7, title, filename );
    }

    public OutputStream openOutputStreamAndAppend( int memoryType, String title, String filename) throws IOException
    {
	File outFile = getFile( memoryType, title, filename, true );
	// The append flag keeps existing content and writes after it.
	OutputStream out = outFile != null ? new FileOutputStream( outFile, true ) : null;
	return out;
	
    }

    public OutputStream openOutputStream( int memoryType, String title, String filename, boolean append, boolean global ) throws IOException
    {
	return append ? openOutputStreamAndAppend( memoryType, title, filename )
	    : openOutputStream( memoryType, title, filename );
    }

    public OutputStream openAtomicOutputStream( int memoryType, String title, String filename ) throws IOException
    {
	return new AtomicFileOutputStream( memoryType, title, filename );
    }

    public String getUrlFor( String title, String filename ) throws IOException
    {
	// Uses the storage resolved by the most recent getFile() call, or both storages (7) if that
	// call found nothing. Because create is true, the title folder is made if needed and the URL
	// can name a file that does not exist yet.
	File file = getFile( currentStorage == 0 ? 7 : currentStorage, title, filename, true );
	Uri uri = Uri.fromFile(file);
	return uri.toString();
    }

    public int getMemoryType()
    {
	return currentStorage;
    }
    
    /*
     * A title is considered in partial download state if it contains a file Item.downloading.
     * 
     * @param titleFolder
     * @return
     */
    private boolean isPartialDownload( File titleFolder )
    {
	// With create false, getFile() returns non-null only when Item.downloading already exists in
	// the folder.
	File f = getFile( titleFolder, "Item.downloading", false );
	return (f != null);
    }

    /*
     * a title is actual a folder.
     * 
     * @param memoryType
     * @param files
     * @param titles
     */
    private void addTitles( int memoryType, File[] files, List titles )
    {
	InputStream stream = null;
	if( files != null )
	{
	    for( int i = 0; i < files.length; i++ )
	    {
		File file = files[i];
		boolean isPartialDownload = isPartialDownload(file);

		// A folder can yield two titles, one from install.cfg and one from dwtitle.cfg. Each
		// attempt fails independently and is only logged. Folders holding Item.downloading are
		// deleted with all their content, and plain files are skipped.
		if( file.isDirectory() && !isPartialDownload )
		{
		    // Check if the folder contains the install.cfg
		    File cfg = new File( file, "install.cfg" );

		    try {
			stream = new FileInputStream( cfg );
			String title = file.getName();

			ActTitle ac = new ActTitle( this, memoryType, title, new ActDataInputStream(stream) );
			// memoryType is passed straight to readVersion(), so version.txt is read from the same
			// storage the folder was found in.
			ac.setVersion( readVersion( memoryType, title ) );
			titles.add( ac );
		    } catch( Exception e ) {
			System.out.println( "AndroidDataSource.addTitles: " + e );
		    } finally {
			close( stream );
		    }
		    //check dwtitle.cfg, for dw title
		    stream = null;
		    // stream was reset just above, so if opening dwtitle.cfg fails, the finally block does
		    // not close the install.cfg stream a second time.
		    File dwCfg = new File( file, "dwtitle.cfg" );

		    try {
			stream = new FileInputStream( dwCfg );
			String title = file.getName();

			DWTitle dw = new DWTitle( memoryType, this, title, new DWDataInputStream( new DataInputStream(stream) ) );
			titles.add( dw );
		    } catch( Exception e ) {
			System.out.println( "AndroidDataSource.addDwTitle: " + e );
		    } finally {
			close( stream );		
		    }
		}

		else if( file.isDirectory() )
		{
		    // delete the directory.
		    delete(file);
		}
	    }
	}
    }

    private int getSize( File fObj )
    {
	// Sizes are summed recursively as int and include each folder entry's own length; a null or
	// missing file counts as 0. For example, a folder entry of 4096 bytes holding files of 100 and
	// 200 bytes gives 4396.
	int total = 0;

	if( (fObj != null) && fObj.exists() )
	{
	    if( fObj.isFile() )
		return (int)fObj.length();
	    else if( fObj.isDirectory() )
	    {
		total += (int)fObj.length();
		File[] list = fObj.listFiles();
		int fsize = list.length;

		for( int i = 0; i < fsize; i++ )
		    total += getSize( list[i] );
	    }
	}

	return total;
    }

    private void deleteTitleFromList( String title )
    {
	// Only the first entry whose document id equals title is removed; the break also keeps the
	// loop from reading past the shortened list.
	int tsize = titleList.size();
	for( int i = 0; i < tsize; i++ ) 
	{
	    Title t = (Title)titleList.get( i );
	    if( (t.getDocumentId()).equals(title) )
	    {
		titleList.remove( i );
		break;
	    }
	}
    }

    private boolean delete( File f )
    {
	// Children go first because File.delete() fails on a non-empty folder. The result reports only
	// whether f itself was removed.
	if( f.isDirectory() )
	{
	    for( File child : f.listFiles() )
		delete( child );
	}

	return f.delete();
    }

    public long checkAvailableMemory( int memoryType, int bytes, String[] titles )
    {
	File dir;
	// Any type other than 1 measures the whole system data partition rather than the private data
	// folder itself.
	if( memoryType == 1 )
		dir = Environment.getExternalStorageDirectory();
	else
		dir = Environment.getDataDirectory();

	long avlbleMemory = -1;
	int soFar = bytes;
	if( dir.exists() )
	{
	    // bytes left in the storage
	    StatFs fs = new StatFs( dir.getAbsolutePath() );
	    // Free space is available blocks times block size, minus the 512 KB reserve. The requested
	    // bytes, less the sizes of listed titles already installed there, are then subtracted.
	    // Example: 10 MB free, 3 MB requested and 1 MB already installed gives 10 − 0.5 − 2 = 7.5
	    // MB.
	    avlbleMemory = (long)fs.getAvailableBlocks() * fs.getBlockSize() - deviceMemoryOverhead;

	    for( int i = 0, n = titles.length; i < n; i++ )
	    {
		// folder of an already installed title
		File docFolderStack = getFile( memoryType, titles[i], null, false );

                // Each getFile() call here also rewrites currentStorage, so it ends up reflecting
                // the last title looked up rather than the value set by the caller.
                soFar -= getSize( docFolderStack );
	    }
	}

	// If the folder is missing, the result is -1 minus the full requested bytes.
	avlbleMemory -= soFar;

	return avlbleMemory;
    }

    private File getFile( int memoryType, String title, String filename, boolean create )
    {
        File file = null;

	// memoryType is a bit set: bit 1 selects the card, and bits 2 and 4 select the device folder.
	// The device is searched only when the card gives no file. Example: type 5 with the card
	// mounted but the file only on the device returns the device file and sets currentStorage to
	// 4.
	if( ((memoryType & 1) == 1) && isMemoryCardInstalled() )
        {
	    File dataDir;
	    File storageDir = Environment.getExternalStorageDirectory();

            if( storageDir != null )
            {
		// On the card the title folder sits in the data folder under the external storage root; on
		// the device it sits in the app's private data folder.
		dataDir = new File( storageDir, "Belrilor/" + title );
		currentStorage = 1;
				
                // get the file or directory 
		file = getFile( dataDir, filename, create );
            }
        }
	
        // There is no file so far, so get file from the device flash memory
	if( (file == null) && ((memoryType & 6) != 0) )
        {
	    File dataDir = application.getDir( "Belrilor", Context.MODE_PRIVATE );

            if( dataDir != null )
            {
                // get the folder of the corresponding title.
                dataDir = new File( dataDir, title );
                currentStorage = 4;

                file = getFile( dataDir, filename, create );
            }
        }

        if( file == null )
            currentStorage = 0;

        return file;
    }

    private File getFile( File dataDir, String filename, boolean create )
    {
        File file = null;

        if( dataDir != null )
        {
            // With no filename, the folder itself is returned if it exists, or after mkdirs() when
            // create is true. With a filename, an existing file is returned; a missing one is
            // returned only when create is true and its parent exists or can be made, and the file
            // itself is not created.
            if( filename == null )
            {
                if( dataDir.exists() || (create && dataDir.mkdirs()) )
                    file = dataDir;
            }
            else
            {
                file = new File( dataDir, filename );
                File outFile = file.getParentFile();

                if( !file.exists() && !(create && (outFile.exists() || outFile.mkdirs())) )
		    file = null;
            }
        }
        
        return file;
    }

    public boolean hasSDCard() 
    {
	return this.isMemoryCardInstalled();
    }

    public Title loadTitle( String docId )
    {
	// loadTitle(1, ...) already tries the DW format before returning, so the device is reached
	// only when neither format loads for the card request.
	Title title = loadTitle( 1, docId );
	return (title == null) ? loadTitle(4, docId) : title;
    }

    public long assetDirSize( String dirName ) 
    {
	// Each asset's size is taken from available() on a fresh stream. An asset that fails to open
	// is skipped, and failure to list the folder yields 0.
	AssetManager assetManager = application.getAssets();
	try {
	    // list all files of this directory...
	    String[] files = assetManager.list( dirName );

	    // query the file size for each file.
	    long total = 0;
	    InputStream stream;
	    for( int i = 0; i < files.length; i++ ) 
	    {
	        try {
	            stream = assetManager.open( dirName + "/" + files[i] );
	            if( stream != null )
	                total += stream.available();
	        } catch( IOException e ) {
		    e.printStackTrace();
	        }
	    }

	    return total;
	} catch( IOException e ) {
	    return 0;
	}
    }


    public boolean copyDirFromAssetsTo( String dirInsideAsset, int destMemoryType, String dirInDest, boolean override ) 
    {
	boolean dirFlag = true;
	AssetManager assetManager = application.getAssets();

	try {
	    // list all files of this directory...
	    String[] files = assetManager.list( dirInsideAsset );

	    // copy each of them to the destination.
	    for( int i = 0; i < files.length; i++ ) {
		try {
		    // With override, an existing file is replaced; without it, existing files are kept.
		    // Missing files are always copied, with create true making the title folder first. The
		    // first IOException stops the loop and makes the result false, so later files are not
		    // copied.
		    File out = getFile( destMemoryType, dirInDest, files[i], false );
		    if( (out != null) && out.exists() && override )
		    {
			// delete any old file first
			out.delete();
			out.createNewFile();

			OutputStream outputStream = new FileOutputStream(out);
			copyData( assetManager.open( dirInsideAsset + "/" + files[i] ), outputStream );
		    }

		    if( (out == null) || !out.exists())
		    {
			// the file does not exist yet -- safely copy now:
			out = getFile( destMemoryType, dirInDest, files[i], true );
			OutputStream outputStream = new FileOutputStream(out);
			copyData( assetManager.open( dirInsideAsset + "/" + files[i] ), outputStream );
		    }
		}
		catch( IOException e ) {
		    e.printStackTrace();
		    dirFlag = false;
		    break;
		}
	    }
	}
	catch( IOException e ) {
	    dirFlag = false;
	}

	return dirFlag;
    }

    public String getPath( int memoryType, String title, String filename )
    {
	File file = getFile( memoryType, title, filename, false );
	return file != null ? file.getPath() : null;
    }

    public class AndroidMemoryStore extends MemoryStore
    {
	AndroidMemoryStore( int memoryType )
	{
	    // listMemoryStores() builds these stores with type 1 for the card or 4 for the device.
	    this.memoryType = memoryType;
	}

	public long checkAvailableMemory( int bytes, String[] titles )
	{
	    return 0;
        }

	protected Title[] listTitles()
	{
	    // Builds its own list and leaves the outer titleList untouched.
	    List titles = new ArrayList();
		
	    // Memory type 1 reads the card's Belrilor folder, and any other type reads the private
	    // device folder.
	    if( getMemoryType() == 1 )
	    {
		File dataDir;
		File storageDir = Environment.getExternalStorageDirectory();

		if( storageDir != null )
		{
		    dataDir = new File( storageDir, "Belrilor" );
		    addTitles( 1, dataDir.listFiles(), titles );
		}
	    }
	    else
	    {
		File dataDir = application.getDir( "Belrilor", Context.MODE_PRIVATE );
		if( dataDir != null )
		    addTitles( getMemoryType(), dataDir.listFiles(), titles );
	    }

	    return (Title[])titles.toArray(new Title[0]);
	}

	protected TitleMemory createTitleMemory( String docId )
	{
	    return null;
	}

	protected boolean deleteTitleMemory( String docId )
	{
	    return false;
	}
    }
}
