package com.belrilor.mdp.art;

import com.belrilor.mdp.dwlayer.DWTitle;
import com.belrilor.mdp.security.SerialNumber;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Abstract base class for all Data source objects such as bookshelfs, files, etc.
 *
 */
public abstract class DataSource {

	/** Directory under the resources directory where the titles are installed. */
	public static final String TITLE_DIR = "home/user/belrilor";

	/** Subdirectory used to hold CAL files */
	public static final String SN_DIR = "belrilor/serialnumbers";
	
	/** Application unique key used for copy protecting CALs and other data. */
	public static final long APP_KEY = -8569673665479547084L;

	/** each of the memory selection constants are a bitmask. consider no memory is selected */
	public static final int MEMORY_NONE = 0;
	
	/** 
	 * Constant used to state that a data operation is valid only 
	 * for the memory card and not for persistent memory or internal memory. 
	 */
	public static final int MEMORY_CARD = 1;
	
	
	/** 
	 * Constant used to state that a data operation is valid only 
	 * for persistent memory and not for the memory card or internal memory. 
	 */
	public static final int PERSISTENT_MEMORY = 2;
	
	/**
	 * Constant used to state that a data operation is valid only 
	 * for internal memory and not for the memory card or persistent memory. 
	 */
	public static final int INTERNAL_CARD = 4;
	
	/** Constant used to state that a data operation is valid for any place there is memory */
	public static final int ANY_MEMORY = MEMORY_CARD | PERSISTENT_MEMORY | INTERNAL_CARD;

	// the current memory selection is stored here as a bitmask
	protected static int memorySelection = ANY_MEMORY;

	/* changes the memory selection and optionally reloads the data source */
	public static final void setMemorySelection( int memselection, boolean forceReload ){
		// Only a change in the selection has any effect. Setting the same value again never
		// reloads the source.
		if( memorySelection != memselection ) {
			memorySelection = memselection; // set the new one
			// Reloading is skipped when no data source is installed. In that case only the stored
			// mask changes.
			if( forceReload && dataSource != null ){
				reinitialize();
				// Listeners are told after reload, so they see the titles for the new memory
				// selection.
				getInstance().titleListChanged( true, true );
			}
		}
	}

	public static final int getMemorySelection(){
		return memorySelection;
	}

	/* the memory selection contains memoryType */
	public static final boolean isMemoryIncluded( int memoryType ){
		// Every bit of memoryType must be selected. For ANY_MEMORY (7), the selection must also be
		// 7 for this to be true.
		boolean includes = ( memorySelection & memoryType ) == memoryType;
		return includes;
	}

	/** Current data source */
	protected static DataSource dataSource;

	
	/**
	 * Returns the current data source.
	 * @return  The current data source.
	 */
	public static final DataSource getInstance() {
		return dataSource;
	}


	/**
	 * Reinitialize the current data source.
	 */
	public static final void reinitialize() {
		if(dataSource != null) {
			dataSource.reload();
		}
	}
	

	/**
	 * Method to close InputStream
	 * @param in InputStream
	 */
	public static void close(InputStream in) {
		// Close failures are swallowed, so this can be called from finally blocks without hiding
		// the main exception.
		if(in != null)
			try {
				in.close();
			}
			catch(Exception e) {
			}
	}

	
	/**
	 * Method to close OutputStream
	 * @param out OutputStream
	 */
	public static void close(OutputStream out) {
		if(out != null)
			try {
				out.close();
			}
			catch(Exception e) {
			}
	}
	

	/**
	 * Notifies the title manager that the title list has been changed.
	 */
    protected void titleListChanged() {
    	titleListChanged(true);
    }
    
    
	/**
	 * Notifies the title manager that the title list has been changed.
	 */
    protected void titleListChanged(boolean all) {
    	// Passes false to getInstance, while releaseTitle calls the no-argument form.
    	TitleManager.getInstance(false).titleListChanged(all);
    }
    
    protected void titleListChanged( boolean handleTitles, boolean updateListeners ){
    	TitleManager.getInstance(false).titleListChanged( handleTitles, updateListeners );
    }
    

	/**
	 * Asks the title manager to release the given title.
	 */
    protected void releaseTitle(Title t) {
    	TitleManager.getInstance().releaseTitle(t);
    }

    
	/**
	 * Clears the state of the data source for synchronized loading.
	 */
	protected abstract void reload();
	
	
	/**
	 * Retrieves the device id for this data source.
	 * A device id should consist of ASCII chars.
	 * @return  The device id.
	 */
	public abstract String getDeviceId();

	
	/**
	 * Retrieves the multi-user id for this data source.
	 * @return  The multi-user id.
	 */
	public abstract String getOsId();
	
	
	/**
	 * Retrieves the device name for this data source.
	 * @return  The device name.
	 */
	public abstract String getDeviceName();
	
	
	/**
	 * Retrieves the OS version for this data source.
	 * @return  The OS version
	 */
	public abstract String getDeviceOSVersion();
	
	
	/**
	 * Retrieves the name of the reader.
	 * @return  The type of reader.
	 */
	public abstract String getReaderType();
	
	
	/**
	 * Retrieves the version of this reader.
	 * @return  The version of this reader.
	 */
	public abstract Version getReaderVersion();
	
	
	/**
	 * Retrieves the default encoding of this data source.
	 */
	public abstract String getDefaultEncoding();
	
	
    /**
     * Deletes the specified file or directory.
     * @param docDir  Name of the document directory.
     * @param fileName  Relative path of the file in the cpd.
     * @return <code>true</code> if the file or directory is 
     *         successfully deleted; <code>false</code> otherwise.
     */
    public abstract boolean delete(String docDir, String fileName);

    
    /**
     * Returns the url for a data object in the doucment.
     * @param docDir  Name of the document directory.
     * @param fileName  Relative path of the file in the cpd.
     * @return The url of the data object
     */
    public abstract String getUrlFor(String docDir, String fileName)
    	throws IOException;

    
    /**
     * Register a document directory or cpd.
     * @param docDir  Name of the document directory.
     * @param path  Usually the path to the cpd.
     */
    public abstract void register(String docDir, String path);
    
    
    /**
     * Unregister a document directory or cpd.
     * @param docDir  Name of the document directory.
     */
    public abstract void unregister(String docDir);

    
    /**
     * Recursively remove the document directory.
     * @param docDir  Name of the document directory.
     */
    public abstract void removeDir(String docDir);
    
    
    /**
     * Retrieves a list of file or directory names relative to the
     * specified directory.
     * @param memoryType  Which memory to list. One of the data source constants
     * @param docDir  Name of the document directory.
     * @param base  Starting directory.
     * @return  A Array of file names.
     */
    public abstract String[] listFiles(int memoryType, String docDir, String base);

    
	/**
	 * Renames the specified file or directory.
	 * @param docDir  Name of the document directory.
	 * @param name  Current relative path of the file or directory in the cpd.
	 * @param newName  New path.
	 * @return  <code>true</code> if file was successfully renamed; <code>false</code> otherwise.
	 */
	public abstract boolean rename(String docDir, String name, String newName);

	
	/**
	 * Returns an input stream for a file associated with the document.
	 * @param memoryType  Which memory to read from. One of the data source constants
	 * @param docDir  Name of the document directory.
	 * @param fileName  Relative path of the file to open.
	 * @return  A reading stream on the file.
	 */
    public abstract InputStream openInputStream(int memoryType, String docDir, String fileName)
    	throws IOException;
    
    
	/**
	 * Returns an input stream for a file associated with the document.
	 * @param docDir  Name of the document directory.
	 * @param fileName  Relative path of the file to open.
	 * @return  A reading stream on the file.
	 */
    public abstract InputStream openInputStream(String docDir, String fileName)
    	throws IOException;
    
    
	/**
	 * Returns an output stream for a file associated with the document.
	 * @param memoryType  Which memory to write to. One of the data source constants
	 * @param docDir  Name of the document directory, known to be a DWTitle
	 * @param fileName  Relative path of the file to save.
	 * @return  A writing stream on the file.
	 */
    public abstract OutputStream openOutputStream(int memoryType, String docDir, String fileName)
    	throws IOException;
    
    public abstract OutputStream openOutputStream(int memoryType, String docDir, String fileName, boolean overwrite, boolean append)
    	throws IOException;
    
    /**
	 * Returns an output stream for a file associated with the document.
	 * @param docDir  Name of the document directory, known to be a DWTitle
	 * @param fileName  Relative path of the file to save.
	 * @return  A writing stream on the file.
	 */
    public abstract OutputStream openOutputStream(String docDir, String fileName)
    	throws IOException;
    
    
    /**
	 * Returns an output stream (in atomic manner) for a file associated with the document.
	 * Upon closing of stream rename the tmp file to its real name
     * @param memoryType  Which memory to write to. One of the data source constants
     * @param docDir  Name of the document directory, known to be a DWTitle
     * @param fileName  Relative path of the file to save.
     * @return  A writing stream on the file.
     */
    public abstract OutputStream openAtomicOutputStream(int memoryType, String docDir, String fileName)
    	throws IOException;
    
    
    /**
	 * Returns an output stream for a file associated with the document in appended mode
	 * @param docDir  Name of the document directory, known to be a DWTitle
	 * @param fileName  Relative path of the file to save.
	 * @return  A writing stream on the file.
	 */
    public abstract OutputStream openOutputStreamAndAppend(int memory_type, String docDir, String fileName)
    	throws IOException;
    
   
    /**
	 * Returns an output stream for a file associated with the document in appended mode.
	 * @param docDir  Name of the document directory, known to be a DWTitle
	 * @param fileName  Relative path of the file to save.
	 * @return  A writing stream on the file.
	 */
    public abstract OutputStream openOutputStreamAndAppend(String docDir, String fileName)
    	throws IOException;
    
    
	/**
	 * Retrieves a list of titles installed in this data source.
	 * @return  An array of Title instances.
	 */
	protected abstract Title[] listTitles();
	
    
	/**
	 * Loads the title stored in the given document directory.
	 * @param docDir  Name of the document directory.
	 * @return  An instance instance of the document.
	 */
    public abstract Title loadTitle(String docDir);

    
	/**
	 * Creates a writeable title in the given memory.
	 * @param docDir  Name of the document directory.
	 * @return  An instance instance of the document.
	 */
    public DWTitle createWriteableTitle( int memType, String docDir, String displayName ) throws IOException {
    	DWTitle dwt = new DWTitle( memType, this, docDir, displayName );
    	return dwt;
    }
    
	/**
	 * Retrieves the size of a data file of the document.
	 * @param docDir  Name of the document directory.
	 * @return  The data size
	 */
	public abstract int getDataSize( int memoryType, String docDir, String name );
	
	/**
	 * Retrieves the title's size.
	 * @param docDir  Name of the document directory.
	 * @return  The title's size
	 */
	public abstract int getTitleSize( int memoryType, String docDir); 
	
	/**
	 * Retrieves the memory stores of this data source.
	 * @return  The memory stores
	 */
	public abstract MemoryStore[] listMemoryStores();
    
    
    /**
     * Copy data from the input stream to the output stream,
     * and close each stream.
     * @param in  Inpat stream.
     * @param out  Output stream.
     * @throws IOException  In case there is an I/O error.
     */
	public static void copyData(InputStream in, OutputStream out)
		throws IOException {
		// Copies in 1 KB chunks until end of stream. Both streams are closed here, so callers must
		// not reuse them. If an error occurs, neither stream is closed.
		byte[] buffer = new byte[1024];
		int bytesRead;
		while ((bytesRead = in.read(buffer)) != -1)
			out.write(buffer, 0, bytesRead);
		in.close();
		out.flush();
		out.close();
	}
	
	/**
	 * This method is used to check the available space for sync content in the given memory type.
	 * @param memoryType Out of persistent and internal
	 * @param dataSize  Size of the data to store.
	 * @param deleteDirs  Document directories to be deleted.
	 */
	public abstract long checkAvailableMemory(int memoryType, int dataSize, String[] deleteDirs );
	
	public abstract long checkAvailableMemory(int dataSize, String[] deleteDirs );

	public abstract int getMemoryType();
	
	/* methods for managing serial numbers: */
	public abstract boolean hasSDCard();
	public abstract boolean isMemoryCardInstalled();
	public abstract boolean deleteSerialNumber(SerialNumber sn);
	public abstract SerialNumber[] listSerialNumbers();
	
	/**
	 * Binds a memory type and document id, so that calls go to the current data source without
	 * repeating them.
	 */
	public static class TitleMemory {
		protected String docId;
		protected int memoryType;

		public TitleMemory( int memoryType, String docId ){
			this.memoryType = memoryType;
			this.docId = docId;
		}
		public String getDocumentId(){
			return docId;
		}

		public InputStream openInputStream(String filename) throws IOException {
			// Every call looks up the current data source at that moment, so a source installed
			// later is picked up.
			DataSource ds = getInstance();
			return ds.openInputStream( memoryType, docId, filename );
		}
		
		public OutputStream openOutputStream(String filename) throws IOException {
			DataSource ds = getInstance();
			return ds.openOutputStream( memoryType, docId, filename );
		}

		public OutputStream openOutputStreamAndAppend(String filename) throws IOException {
			DataSource ds = getInstance();
			return ds.openOutputStreamAndAppend( memoryType, docId, filename );
		}
		
		public int getTitleSize(){
			DataSource ds = getInstance();
			return ds.getTitleSize(memoryType, docId);
		}
	}
	
	/**
	 * Reads and writes go to the data source through this store's memoryType. Subclasses set
	 * memoryType.
	 */
	public abstract static class MemoryStore {

		protected int memoryType;
		
		public int getMemoryType(){
			return memoryType;
		}
		public InputStream openInputStream(String docId, String fileName) throws IOException{
			DataSource ds = getInstance();
			return ds.openInputStream( memoryType, docId, fileName );
		}

	    public OutputStream openOutputStream(String docId, String fileName) throws IOException{
			DataSource ds = getInstance();
			return ds.openOutputStream( memoryType, docId, fileName );
	    }

	    public OutputStream openOutputStreamAndAppend(String docId, String fileName) throws IOException{
			DataSource ds = getInstance();
			return ds.openOutputStreamAndAppend( memoryType, docId, fileName );
	    }
	    
	    protected abstract TitleMemory createTitleMemory(String docId);
	    protected abstract boolean deleteTitleMemory(String docId);
	    protected abstract Title[] listTitles();

		public abstract long checkAvailableMemory(int dataSize, String[] deleteDirs);
	}

}
