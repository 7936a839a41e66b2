/*
 * Models one downloadable item: its metadata, a check of whether it is newer than what is
 * installed, and a download that streams a zip archive from a web server into data-source storage,
 * verifying each entry's CRC before registering the title. Items form a tree through mapItems.
 * download, cancel and isDownloaded recurse into those children, and isOutOfDate does so on
 * request. The shared error flag ties the steps together: cancel sets it, the copy loops check it,
 * and any failure stops the child downloads. serialize and readFromDataStream store the whole tree
 * in a versioned binary layout whose field order must match on both sides.
 */
package com.belrilor.mdp.install;

import com.belrilor.mdp.art.DataSource;
import com.belrilor.mdp.art.Title;
import com.belrilor.mdp.art.TitleManager;
import com.belrilor.mdp.art.Version;
import com.belrilor.mdp.impl.ComparatorImpl;
import com.belrilor.mdp.impl.WebConnector;
import com.belrilor.mdp.ui.AbstractController;
import com.belrilor.mdp.util.DateUtils;
import com.belrilor.mdp.util.ProgressTracker;
import com.belrilor.mdp.util.zip.CRC32;
import com.belrilor.mdp.util.zip.ZipEntry;
import com.belrilor.mdp.util.zip.ZipInputStream;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

/**
 * A class for downloading an item
 */
public class DownloadItem {
	/**
	 * Used with the document id to name a marker file that exists only while a non-map item is
	 * being downloaded; it is deleted after an error-free pass.
	 */
	public static final String TITLE_DOWNLOADING = "Item.downloading";

	/**
	 * Child items downloaded only after this item finishes without error; both copy paths rebuild
	 * them recursively, so copies never share the child vector.
	 */
	protected Vector mapItems;
	
	/**
	 * Cleared when a download starts and set by cancel, showError or a caught exception; the copy
	 * loops stop as soon as it becomes true.
	 */
	private boolean error;
	private String errorMessage;
	
	/**
	 * Flipped together with hidden by hide and unhide, so after either call the two are opposites.
	 */
	private boolean included;
	
	private ProgressTracker progressTracker;
	
	private DownloadInfo downloadInfo;

	private String creatorId;
	private String typeId;
	private Version version;
	private Calendar releaseDate;
	private Calendar pushDate;
	
	private String tagLine;
	private String tagUrl;
	
	private boolean hidden;
	
	private boolean isMandatory;
	
	private String fileName;
	private int fileSize;
	private int deviceSize;
	private String productName;
	private String productKey;

	/**
	 * Only stored, copied by the copy constructor, and serialized here.
	 */
	private String toDeleteDocumentId;       
	
	private String serverName;
	/**
	 * Set only by downloadMapItems after a pass without error; it is not serialized, so a
	 * deserialized item reports not downloaded.
	 */
	private boolean downloadDone;  
	
	/**
	 * True exactly when mainDataDownloadItem was set non-null; it switches isOutOfDate and
	 * download onto the map-file paths.
	 */
	protected boolean isMapFileContent; 
	protected DownloadItem mainDataDownloadItem;
	
	public DownloadItem() {
		mapItems = new Vector();
	}
	
	public DownloadItem(DownloadInfo downloadInfo) {
		mapItems = new Vector();
		setProductInfo(downloadInfo);
	}

	/**
	 * Shares the same DownloadInfo, Version and Calendar objects as the source but rebuilds each
	 * child item, so the child trees are separate.
	 */
	public DownloadItem(DownloadItem downloadResource) {
	    mapItems = new Vector();
	    downloadInfo = downloadResource.downloadInfo;
        creatorId = downloadResource.creatorId;
        typeId = downloadResource.typeId;
        version = downloadResource.version;
        releaseDate = downloadResource.releaseDate;
        pushDate = downloadResource.pushDate;
        tagLine = downloadResource.tagLine;
        tagUrl = downloadResource.tagUrl;
        hidden = downloadResource.hidden;
        isMandatory = downloadResource.isMandatory;
        fileName = downloadResource.fileName;
        fileSize = downloadResource.fileSize;
        deviceSize = downloadResource.deviceSize;
        productName = downloadResource.productName;
        productKey = downloadResource.productKey;
        toDeleteDocumentId = downloadResource.toDeleteDocumentId;
        serverName = downloadResource.serverName;
        downloadDone = downloadResource.downloadDone;
        isMapFileContent = downloadResource.isMapFileContent;
        mainDataDownloadItem = downloadResource.mainDataDownloadItem;
        
        int size = downloadResource.mapItems.size();
        for (int i = 0; i < size; i++) {
			mapItems.addElement(new DownloadItem((DownloadItem) downloadResource.mapItems.elementAt(i)));
		}
    }
	    
	public void setProgressTracker(ProgressTracker progressTracker) {
		this.progressTracker = progressTracker;
	}
	
	public ProgressTracker getProgressTracker() {
		return progressTracker;
	}
	
	/**
	 * A null info clears downloadInfo but keeps any existing tag line and URL.
	 */
	void setProductInfo(DownloadInfo downloadInfo) {
		this.downloadInfo = downloadInfo;
		
		if (downloadInfo != null) {
			tagLine = downloadInfo.getTagLine();
			tagUrl = downloadInfo.getTagUrl();
		}
	}
	
	public DownloadInfo getDownloadInfo() {
		return downloadInfo;
	}
	
	void setDeleteBeforeDownload(String documentId) {
		this.toDeleteDocumentId = documentId;
	}
	
	public String getDeleteBeforeDownload() {
		return toDeleteDocumentId;
	}

	void setCreatorId(String creatorId) {
		this.creatorId = creatorId;
	}
	
	public String getCreatorId() {
		return creatorId;
	}

	void setTypeId(String typeId) {
		this.typeId = typeId;
	}
	
	public String getTypeId() {
		return typeId;
	}
	
	public boolean isRegularProduct() {
		return "DATA".equals(typeId);
	}
	
	public boolean isChannelProduct() {
		return (typeId != null) && typeId.startsWith("DT");
	}

	/**
	 * Plain concatenation, so creatorId "AB" with typeId "DATA" gives "ABDATA"; a null part
	 * appears as the text "null".
	 */
	public String getDocumentId() {
		return creatorId + typeId;
	}
	
	void setVersion(String version) {
		this.version = new Version(version);
	}
	
	void setVersion(Version version) {
		this.version = version;
	}
	
	public Version getVersion() {
		return version;
	}
	
	/**
	 * A null string clears the date; any other text is parsed by DateUtils.parseDottedDate.
	 */
	void setReleaseDate(String dateStr) {
		if( null == dateStr ) {
			releaseDate = null;
		} else {
			releaseDate = DateUtils.parseDottedDate(dateStr);
		}
	}
	
	void setReleaseDate(Date date) {
		releaseDate = Calendar.getInstance();
		releaseDate.setTime(date);
		// Clear any time information so that the date is stored at midnight
		releaseDate.set( Calendar.HOUR_OF_DAY, 0 );
		// Both the 24-hour field and the 12-hour pair are zeroed so that whichever one Calendar
		// resolves from gives midnight.
		releaseDate.set( Calendar.HOUR, 0 );
		releaseDate.set( Calendar.AM_PM, Calendar.AM );
		releaseDate.set( Calendar.MINUTE, 0 );
		releaseDate.set( Calendar.SECOND, 0 );
		releaseDate.set( Calendar.MILLISECOND, 0 );
	}

	public Date getReleaseDate() {
		return (releaseDate == null) ? null : releaseDate.getTime();
	}

	void setPushDate(String dateStr) {
		pushDate = DateUtils.parseDottedDate(dateStr);
	}
	
	void setPushDate(Date date) {
		pushDate = Calendar.getInstance();
		pushDate.setTime(date);
		// Clear any time information so that the date is stored at midnight
		pushDate.set( Calendar.HOUR_OF_DAY, 0 );
		pushDate.set( Calendar.HOUR, 0 );
		pushDate.set( Calendar.AM_PM, Calendar.AM );
		pushDate.set( Calendar.MINUTE, 0 );
		pushDate.set( Calendar.SECOND, 0 );
		pushDate.set( Calendar.MILLISECOND, 0 );
	}
	
	public Date getPushDate() {
		return (pushDate == null) ? null : pushDate.getTime();
	}

	void setProductName(String productName) {
		this.productName = productName;
	}
	
	public String getProductName() {
		return productName;
	}

	void setProductKey(String productKey) {
		this.productKey = productKey;
	}
	
	public String getProductKey() {
		return productKey;
	}

	void setServerName(String serverName) {
		this.serverName = serverName;
	}
	
	public String getServerName() {
		return serverName;
	}

	void setFileName(String fileName) {
		this.fileName = fileName;
	}
	
	public String getFileName() {
		return fileName;
	}

	public boolean isMandatoryUpdate() {
		return isMandatory;
	}
	
	/**
	 * Text that does not parse, including null (Integer.parseInt throws NumberFormatException for
	 * it), leaves the previous size, which starts at 0.
	 */
	void setFileSize(String size) {
		try {
			fileSize = Integer.parseInt(size);
		} 
		catch (NumberFormatException e) { /* IGNORE */ }
	}
	
	public int getFilesize() {
		return fileSize;
	}

	void setDeviceSize(String size) {
		try {
			deviceSize = Integer.parseInt(size);
		} 
		catch (NumberFormatException e) { /* IGNORE */ }
	}
	
	public int getDeviceSize() {
		return deviceSize;
	}

	public void setTagLine(String tagLine) {
		this.tagLine = tagLine;
	}
	
	public String getTagLine() {
		return tagLine;
	}

	public void setTagUrl(String tagUrl) {
		this.tagUrl = tagUrl;
	}

	public String getTagUrl() {
		return tagUrl;
	}

	/**
	 * Requires more than seven characters, so a short or empty URL counts as absent.
	 */
	public boolean hasTagUrl() {
		return (tagUrl != null && tagUrl.length() > 7);
	}

	public void setIncluded(boolean included) {
		this.included = included;
	}
	
	public boolean isIncluded() {
		return included;
	}

	/**
	 * Returns true when this item should be fetched; an item without a version or release date is
	 * never out of date, and one with no installed info always is.
	 */
	public boolean isOutOfDate(boolean collateMapItems) {
		boolean isOutOfDate;
		
		if (version == null || releaseDate == null) {
			isOutOfDate = false;
		}
		else if (downloadInfo == null) {
			isOutOfDate = true;
		}
		else if (isMapFile()) { 
			TitleManager manager = TitleManager.getInstance();
			if( null == manager ){
				isOutOfDate = false;
			}
			else {
				// Side effect: this check clears any earlier error on map-file items.
				error = false;
				String docId = getDocumentId();
				Title title = manager.getTitle(docId);
				if( null == title ){
					isOutOfDate = true;
				}
				else {
					isOutOfDate = title.getFormulary().installFormularyPlan(getFileName(), getVersion());
				}
			}
		} 
		else {
			Version myVersion = downloadInfo.getVersion();
			Date myReleaseDate = downloadInfo.getReleaseDate();
		
			// Missing installed data forces a download; otherwise versions are compared when the
			// installed version is valid, else release dates. Example: installed 1.2.0 against
			// this 1.3.0 gives true.
			if( (null == myVersion) || (null == myReleaseDate) ||
				(  myVersion.isValid() && version.greaterThan(myVersion) ) ||
				( !myVersion.isValid() && (getReleaseDate().getTime() > myReleaseDate.getTime()) ) ) {
				isOutOfDate = true;
			} else {
				isOutOfDate = false;
			}
			
			// With collateMapItems set, a current parent still counts as out of date if any child,
			// checked recursively, is.
			if (!isOutOfDate && collateMapItems) {
				int size = mapItems.size();
				for (int i = 0; i < size; i++) {
					DownloadItem mapItem = (DownloadItem)mapItems.elementAt(i);
					if (mapItem.isOutOfDate(true)) {
						isOutOfDate = true;
						break;
					}
				}
			}
		}
		
		return isOutOfDate;
	}
	
	/**
	 * Notifies the controller by document id before changing local flags; unhide reverses both
	 * steps.
	 */
	public void hide(AbstractController controller) {
		controller.hideResourceInDownload(getDocumentId());
		included = false;
		hidden = true;
	}
	
	public void unhide(AbstractController controller) {
		controller.unhideResourceInDownload(getDocumentId());
		included = true;
		hidden = false;
	}
	
	public boolean isHidden() {
		return hidden;
	}
	
	public void setMandatory(boolean mandatory) {
		isMandatory = mandatory;
	}
	
	public boolean isMandatoryItem() {
		return isMandatory;
	}
	
	/**
	 * True only if this item and every descendant completed; a finished parent with one unfinished
	 * child gives false.
	 */
	public boolean isDownloaded() {
		boolean allDownloaded = downloadDone;
		
		if (downloadDone) {
			int size = mapItems.size();
			for (int i = 0; i < size; i++) {
				DownloadItem mapItem = (DownloadItem)mapItems.elementAt(i);
				if (!mapItem.isDownloaded()) {
					allDownloaded = false;
					break;
				}
			}
		}
		
		return allDownloaded;
	}
	
	/**
	 * An item without DownloadInfo is treated as free.
	 */
	public boolean isFree() {
		return (downloadInfo == null) || downloadInfo.isFree();
	}
	
	/**
	 * Copies only the listed fields, leaving pushDate, productKey, hidden and the delete id as
	 * they were, and appends copied children to any already present.
	 */
	public void copyFrom(DownloadItem item) {
		downloadInfo = item.downloadInfo;
		creatorId = item.creatorId;
		typeId = item.typeId;
		version = item.version;
		releaseDate = item.releaseDate;
		productName = item.productName;
		serverName = item.serverName;
		fileName = item.fileName;
		downloadDone = item.downloadDone;
		isMandatory = item.isMandatory;
		fileSize = item.fileSize;
		deviceSize = item.deviceSize;
		tagLine = item.tagLine;
		tagUrl = item.tagUrl;
		isMapFileContent = item.isMapFileContent;
		mainDataDownloadItem = item.mainDataDownloadItem;
		
        int size = item.mapItems.size();
        for (int i = 0; i < size; i++) {
			mapItems.addElement(new DownloadItem((DownloadItem) item.mapItems.elementAt(i)));
		}
	}
	
	/**
	 * Sets error on this item and every descendant; a download in progress sees it between 8 KB
	 * chunks and stops.
	 */
	public void cancel() {
		error = true;
		
		if (mapItems != null) {
			int size = mapItems.size();
			for (int i = 0; i < size; i++) {
				DownloadItem mapItem = (DownloadItem)mapItems.elementAt(i);
				mapItem.cancel();
			}
		}
	}
	
	public boolean hasError() {
		return error;
	}
	
	public void clearError() {
		error = false;
	}
	
	public void download() {
		download(true);
	}
	
	/**
	 * With register false the title is not registered with TitleManager; child items are still
	 * downloaded with registration.
	 */
	public void download(boolean register) {
		error = false;
		InputStream is = null;
		OutputStream os = null;
		
		// The tracker is started with deviceSize as the total, and later updates report bytes
		// written so far.
		if (progressTracker != null) {
			progressTracker.start(productName);
			progressTracker.update(0,deviceSize,0);
		}
	
		try {
			// An item already current downloads nothing, yet downloadMapItems below still marks it
			// done and processes its children.
			if (isOutOfDate(false)) {
				String url = "http://" + serverName + fileName;
				String docId = creatorId + typeId;
				is = WebConnector.open(12289, url, null, null);
				
				DataSource ds = DataSource.getInstance();
				if( is == null ) {
    				throw new IOException("Cannot open a connection to the web server");
				} else {				
					ZipInputStream zis = new ZipInputStream(is);
					ZipEntry ze = zis.getZipEntry();
					CRC32 crc32 = new CRC32();
					int total = 0;
					
					// Checked against the download size before anything is written.
					ds.checkAvailableMemory(getFilesize(), new String[0]);
					int memoryType = ds.getMemoryType();
					if( ds.hasSDCard() && "K2VFDATA".equals( docId ) ){
				        memoryType = 1;
					}
					
					// For map content an existing title's memory location replaces the memory type
					// chosen above.
					if( null != mainDataDownloadItem ){
						Title forTitle = TitleManager.getInstance().getTitle( docId );
						if( null != forTitle ){
							memoryType = forTitle.getMemoryLocation();
						}
					}
					
					// Map files get no marker, so they can check for the main item's marker to
					// tell an unfinished download.
					if( ! isMapFile() ){
					 OutputStream tempFile = ds.openOutputStream( docId, TITLE_DOWNLOADING );
					 if( null != tempFile ){
					   tempFile.close();  //creates an empty file, then closes it for mapFiles to know that the download is in progress, but not completed.
					 }
					}
					
					while( (ze != null) && !error ) {
						String zeName = ze.getName();
						
						// Strip the WinCe directory
			            if( zeName.startsWith( "WinCe/" ) ){
			            	zeName = zeName.substring( "WinCe/".length() ); 
			            }
					
						if( zeName.endsWith("/") ){
							// skip directories
							ze = zis.getZipEntry();
							continue;
						}
						
						// Names that are absolute or contain a ".." segment end the download with
						// an error before any file is opened.
						if( !isRelativeEntryName( zeName ) ){
							throw new IOException("Invalid entry name in the downloaded data: " + zeName);
						}
						
						os = ds.openOutputStream(memoryType, docId, zeName, false, false);
					
						InputStream zeis = ze.getInputStream();
						crc32.reset();
						
						byte[] buf = new byte[8192];
						int count = zeis.read(buf);
						// The running total spans all entries, so progress reflects the whole
						// archive, not the current file.
						while( !error && (count > 0) ) {
							if( progressTracker != null ) {
								total += count;
								progressTracker.update(total);
							}
							
							crc32.update(buf, 0, count);
							os.write(buf, 0, count);
							count = zeis.read(buf);
						}
						
						// The output is closed before the CRC check, so a corrupted entry has
						// already been written when the exception is raised.
						os.close();   os = null;
						
						// After a cancel the CRC check is skipped and ze stays unchanged; the
						// outer loop then exits on the error flag.
						if( !error ) {
							zeis.close();
							
							if( crc32.getValue() != ze.getCrc() ) {
								throw new IOException("The downloaded data is corrupted; please download again");
							}
							
							ze = zis.getZipEntry();
						}
					}
					
					// The marker is removed before registering, so a registered title never still
					// has a marker.
					if( !error && !isMapFile() ) {
						ds.delete( docId, TITLE_DOWNLOADING);  //only delete if really downloaded (but destroy it before registering!)
					}
					
					if( !error && register ) {
						// A missing version is registered as "0.0.0".
						if( version == null ) {
							TitleManager.getInstance().register(docId, "0.0.0");
						}
						else {
							TitleManager.getInstance().register(docId, version.toString());
						}
					}
				}
			}
		}
		catch (Exception e) {
			error = true;
			showError("The download failed: ", e);
		} finally {
            if( null != os ){
                try{ os.close(); } catch( Exception ex ){}
                os = null;
            }
    		// If the connection never opened, is is null and the resulting exception is swallowed
    		// here.
    		try{ is.close(); } catch( Exception ex ){}
            is = null;
        }
		
		downloadMapItems();
		
		if (progressTracker != null) {
			progressTracker.done();		
		}
	}
	
	/**
	 * Runs child downloads in order and stops at the first one that fails, because each child's
	 * failure is propagated by checking error after its call.
	 */
	private void downloadMapItems() {
		if (!error) {
			downloadDone = true;
			if (mapItems != null) {
				int size = mapItems.size();
				for (int i = 0; !error && i < size; i++) {
					DownloadItem mapItem = (DownloadItem)mapItems.elementAt(i);
					if (mapItem != null)
						mapItem.download(true);
				}
			}
		}
	}
	
	/**
	 * Falls back to a fixed text when no failure message was recorded.
	 */
	public String getErrorMessage() {
		return (errorMessage == null) ? "(Unknown Error)" : errorMessage;
	}
	
	/**
	 * A blank exception message is replaced by the exception's toString so the tracker always
	 * shows some detail.
	 */
	protected void showError(String title, Exception e) {
		if (e != null) {
			System.out.println("DownloadItem.showError: " + e);
			errorMessage = e.getMessage();
			if( (errorMessage == null) || (errorMessage.trim().length() == 0) ) {
				errorMessage = e.toString();
			}
		}
		error = true;
		
		if (progressTracker != null) {
			progressTracker.error(title + getErrorMessage());
		}
	}
	
	public String toString() {
		return productName;
	}

	/**
	 * Layout version 3: a presence boolean comes before each nullable field, and the order must
	 * match readFromDataStream exactly.
	 */
	public void serialize(DataOutputStream dos) throws IOException {
		dos.writeByte(3);
		
    	if( writeBooleanHasObject(dos, downloadInfo) ) {
       		downloadInfo.serialize(dos);
    	}
    	
    	if( writeBooleanHasObject(dos, creatorId) ) {
       		dos.writeUTF(creatorId);
    	}
    	
    	if( writeBooleanHasObject(dos, typeId) ) {
       		dos.writeUTF(typeId);
    	}
    	
    	if( writeBooleanHasObject(dos, version) ) {
       		dos.writeUTF(version.toString());
    	}
    	
    	if( writeBooleanHasObject(dos, releaseDate) ){
    		dos.writeLong(releaseDate.getTime().getTime());
    	}
    	if( writeBooleanHasObject(dos, pushDate) ){
    		dos.writeLong(pushDate.getTime().getTime());
    	}
    	
    	if( writeBooleanHasObject(dos, productName) ) {
       		dos.writeUTF(productName);
    	}
    	
    	if( writeBooleanHasObject(dos, productKey) ) {
       		dos.writeUTF(productKey);
    	}
    	
    	if( writeBooleanHasObject(dos, serverName) ) {
       		dos.writeUTF(serverName);
    	}
    	
    	if( writeBooleanHasObject(dos, fileName) ) {
       		dos.writeUTF(fileName);
    	}
    	
    	if( writeBooleanHasObject(dos, tagLine) ) {
       		dos.writeUTF(tagLine.toString());
    	}
    	
    	if( writeBooleanHasObject(dos, tagUrl) ) {
       		dos.writeUTF(tagUrl.toString());
    	}
    	
    	// The two sizes are always written, with no presence flag.
    	dos.writeInt(fileSize);
    	dos.writeInt(deviceSize);
    	
    	if( writeBooleanHasObject(dos, toDeleteDocumentId) ) {
       		dos.writeUTF(toDeleteDocumentId);
    	}
    	
    	dos.writeBoolean(included);
    	dos.writeBoolean(hidden);
    	dos.writeBoolean(error);
    	dos.writeBoolean(isMandatory);
    	
    	if( writeBooleanHasObject(dos, errorMessage) ) {
       		dos.writeUTF(errorMessage);
    	}
    	
    	
    	// Children are written recursively after their count; a null vector is written as zero
    	// children.
    	dos.writeBoolean( isMapFileContent );
    	if( null != mapItems ){
    		dos.writeInt( mapItems.size() );
    		for( int i=0; i < mapItems.size(); i++ ){
    			((DownloadItem)mapItems.elementAt( i )).serialize( dos );
    		}
    	} else {
    		dos.writeInt( 0 );
    	}
    	
	}

	/**
	 * Builds a fresh item and fills it from the stream, recursing for children.
	 */
	public final static DownloadItem deserialize(DataInputStream dis) throws IOException {
	    DownloadItem resource = new DownloadItem();
	    if( !resource.readFromDataStream(dis) ) {
	        resource = null;
	    }
	    return resource;
	}
	
	
	/**
	 * Nullable fields are cleared first, so a field flagged absent in the stream ends up null even
	 * if the item held a value.
	 */
	private boolean readFromDataStream(DataInputStream dis) throws IOException {
	    downloadInfo = null;
	    creatorId = null;
	    typeId = null;
	    version = null;
	    releaseDate = null;
	    pushDate = null;
	    productName = null;
	    productKey = null;
	    serverName = null;
	    fileName = null;
	    tagLine = null;
	    tagUrl = null;
	    toDeleteDocumentId = null;
	    errorMessage = null;
	    
	    // The layout version controls the optional tail: version 1 lacks the mandatory flag and
	    // versions below 3 lack map data, leaving the constructor's empty child vector.
	    int internalVersion = dis.readByte();
	    
	    if( dis.readBoolean() ) {
	        downloadInfo = DownloadInfo.deserialize(dis);
	    }
	    
	    if( dis.readBoolean() ) {
	        creatorId = dis.readUTF();
	    }
	    
	    if( dis.readBoolean() ) {
	        typeId = dis.readUTF();
	    }
	    
	    if( dis.readBoolean() ) {
	        version = new Version( dis.readUTF() );
	    }
	    
	    if( dis.readBoolean() ) {
	        releaseDate = Calendar.getInstance();
	        releaseDate.setTime( new Date( dis.readLong() ) );
	    }
	    
	    if( dis.readBoolean() ) {
	        pushDate = Calendar.getInstance();
	        pushDate.setTime( new Date( dis.readLong() ) );
	    }
	    
	    if( dis.readBoolean() ) {
	        productName = dis.readUTF();
	    }
	    
	    if( dis.readBoolean() ) {
	        productKey = dis.readUTF();
	    }
	    
	    if( dis.readBoolean() ) {
	        serverName = dis.readUTF();
	    }
	    
	    if( dis.readBoolean() ) {
	        fileName = dis.readUTF();
	    }
	    
	    if( dis.readBoolean() ) {
	        tagLine = dis.readUTF();
	    }
	    
	    if( dis.readBoolean() ) {
	        tagUrl = dis.readUTF();
	    }
	    
	    fileSize = dis.readInt();
	    deviceSize = dis.readInt();
	    
	    if( dis.readBoolean() ) {
	        toDeleteDocumentId = dis.readUTF();
	    }
	    
	    included = dis.readBoolean();
	    hidden = dis.readBoolean();
	    error = dis.readBoolean();
	    
	    if( internalVersion > 1 ) {
		    isMandatory = dis.readBoolean();
	    }
	    
	    if( dis.readBoolean() ) {
	        errorMessage = dis.readUTF();
	    }
	    
	    if( internalVersion > 2 ) {
	    	isMapFileContent =  dis.readBoolean();
	    	int n =  dis.readInt();
	    	mapItems = new Vector( n );
	    	for( int i=0; i < n; i++ ){
	    		mapItems.addElement( DownloadItem.deserialize( dis ) );
	    	}
	    }

	    
	    return true;
	}
	
	/**
	 * Backslashes are treated as separators; the name is rejected if it starts with "/" or any
	 * segment equals "..". Example: "a/../b" fails on its second segment, while "a/b/" passes.
	 */
	private static boolean isRelativeEntryName( String name ) {
		String n = name.replace( '\\', '/' );
		if( n.startsWith( "/" ) ) {
			return false;
		}
		int start = 0;
		// Using less-than-or-equal lets the final segment after the last separator, or an empty
		// name, be checked once.
		while( start <= n.length() ) {
			int end = n.indexOf( '/', start );
			if( end < 0 ) {
				end = n.length();
			}
			if( "..".equals( n.substring( start, end ) ) ) {
				return false;
			}
			start = end + 1;
		}
		return true;
	}
	
	/**
	 * Writes whether obj is present and returns that, so the caller writes the value only when it
	 * exists.
	 */
	private boolean writeBooleanHasObject( DataOutputStream dos, Object obj )throws IOException {
        boolean hasObj = obj != null;
        
        dos.writeBoolean( hasObj );
        return hasObj;
	}
	
	public boolean unregisterRequired(){
		return ! isMapFile();
	}
	
	/**
	 * A null argument clears the link and makes the item a regular file again.
	 */
	public void setMapMainContentDownloadItem( DownloadItem contentDownloadItem ){
		mainDataDownloadItem = contentDownloadItem;
		isMapFileContent = contentDownloadItem != null;
	}

	
	public void setMapItems( Vector md ){
		mapItems  = md;
	}
	
	public boolean isMapFile(){
		return isMapFileContent;
	}

	/**
	 * Orders items by version: 1 if the first is greater, 0 if the texts match, otherwise -1; for
	 * example 2.0 against 1.5 gives 1.
	 */
	static class VersionComparator implements ComparatorImpl {
		public int compare(Object arg0, Object arg1) {
			DownloadItem k1 = (DownloadItem)arg0;
			DownloadItem k2 = (DownloadItem)arg1;
			
			return k1.version.greaterThan(k2.version) ? 
					1 : (k1.version.toString().equals(k2.version.toString())) ? 0 : -1;
		}
	}

	/**
	 * Hiding is allowed for an item with no children, or for one that still needs downloading
	 * itself.
	 */
	public boolean canHide() {
		return mapItems.size() <= 0  || isOutOfDate( false );
	}

}
