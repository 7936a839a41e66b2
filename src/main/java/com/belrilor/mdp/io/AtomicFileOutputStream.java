package com.belrilor.mdp.io;

import com.belrilor.mdp.art.DataSource;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Works like a normal FileOutputStream, but overwrites the destination file atomically
 * only after the close() method of the object has completed without error.
 * 
 */
public class AtomicFileOutputStream extends OutputStream
{
  private String documentId;
  private String fileName;
  private String tmpFileName;
  private String delFileName;
  private OutputStream outputStream;
  private boolean closed;
  
  /**
   * Constructor.
   * 
   * @param memoryType    -   memory type where the file is located.
   * @param documentId    -   document id where the file is located.
   * @param fileName      -   file name to write.
   * 
   * @throws IOException
   */
  public AtomicFileOutputStream(int memoryType, String documentId, 
                    String fileName) throws IOException
  {
    DataSource dataSource = DataSource.getInstance();

    this.documentId = documentId;
    this.fileName = fileName;
    // Writes go to a sibling ".tmp" file, so the destination stays unchanged until close() swaps
    // the files in.
    this.tmpFileName = fileName + ".tmp";
    // A leftover ".del" file from an earlier interrupted close is removed before it is reused.
    this.delFileName = fileName + ".del";
    
    // Create output stream for the temporary file
    this.outputStream = dataSource.openOutputStream(
                memoryType, documentId, this.tmpFileName, false, false);
  }
  
  // Methods inherited from class OutputStream
  //------------------------------------------
  
  public void write(int b) throws IOException
  {
    this.outputStream.write(b);
  }
  
  public void write(byte b[], int off, int len) throws IOException
  {
    this.outputStream.write(b, off, len);
  }
  
  public void flush() throws IOException
  {
    this.outputStream.flush();
  }

  /**
   * Swap order: drop old ".del", move destination to ".del", move ".tmp" to destination, then drop
   * ".del". A crash between the two renames leaves the previous content in ".del".
   */
  public void close() throws IOException
  {
    if (this.closed)
    {
      return;
    }
    this.closed = true;
    DataSource dataSource = DataSource.getInstance();

    // Close the temporary file
    this.outputStream.close();
    
    // Delete previous delete file
    dataSource.delete(this.documentId, this.delFileName);
    
    // Remame the destination file to be deleted
    dataSource.rename(this.documentId, this.fileName, this.delFileName);
    
    // Rename the temporary file to become the destination
    if (!dataSource.rename(this.documentId, this.tmpFileName, this.fileName))
    {
      // The old destination has already been renamed to ".del" at this point, so a failed rename
      // leaves no file under fileName.
      throw new IOException("Cannot commit AtomicFileOutputStream");
    }

    // Delete the delete file
    dataSource.delete(this.documentId, this.delFileName);
  }
}
