package com.belrilor.mdp.art;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 	EmailMeManager manages the stored emailMe records. Each record is
 	an XML fragment holding the URL of a topic and the cc list given
 	when the user chose 'Email Me' for that topic. The records can be
 	read back as an array of strings or as one input stream.
 */
public class EmailMeManager {

  public static final String EMAILME_DOCID = "EMAILMES";
  public static final String EMAILME_FILENAME =  "emailme.out";

  // document keys
  public static final String EMAILME_TITLE = "EmailMeTitle";
  public static final String EMAILME_HEADER_HTML = "EmailMeHeaderHtml";
  public static final String EMAILME_FOOTER_HTML = "EmailMeFooterHtml";

  /**
   * Checks whether this manager contains any EmailMe records.
   *
   * @return returns true if records are recorded; false otherwise.
   */
  public boolean containsEmailMeRecords() {
     // A stream that opens at all counts as having records; a missing document throws and is
     // reported as none, and the probe stream is always closed.
     DataSource dataSource = DataSource.getInstance();
	 InputStream is = null;
	 try {
		is = dataSource.openInputStream(EMAILME_DOCID, EMAILME_FILENAME);
		return (is != null);
	 } catch(Exception exp) {
		// no document, therefore no records
		return false;
	 }finally {
		DataSource.close(is);
	 }
  }

  /**
   * Returns an input stream that streams the EmailMe's xml content.
   *
   * @return an input stream for representing the records in an XML format.
   * @throws IOException forwards exception thrown when opening the stream.
   */
  public InputStream openInputStream() throws IOException  
  {
	  // Opening happens in the constructor, so an open failure surfaces here as IOException rather
	  // than on the first read.
	  return new EmailMeInputStream();
  }
  
  /**
   * Returns the emailme records as an array of xml strings.
   *
   * @return an array of emailme strings.
   */
  public String [] getXmlRecords()
  {
    DataSource dataSource =
        DataSource.getInstance();
    Vector rtnValue = new Vector();
    DataInputStream dis = null;

    try {
      // get the email me entries
      InputStream is =
          dataSource.openInputStream(EMAILME_DOCID, EMAILME_FILENAME);
      dis = new DataInputStream(is);
      // Records are length-prefixed UTF strings; the loop ends only when readUTF throws, normally
      // EOFException at end of data, so the catch is the usual exit path.
      String emailmeLine = dis.readUTF();

      while (emailmeLine != null) {
        rtnValue.addElement(emailmeLine);
        emailmeLine = dis.readUTF();
      }

    }catch(Exception exp) {
      System.out.println("EmailMeManager.appendXML: " + exp);
    }finally {
      DataSource.close(dis);
    }

    // Whatever was read before an exception is still returned; an absent document gives an empty
    // array, never null.
    String[] bytes = new String[rtnValue.size()];
    rtnValue.copyInto(bytes);
    return bytes;
  }

   /**
   * Deletes all the records managed by this instance.
   *
   */

   public void clear() {
	  DataSource dataSource = DataSource.getInstance();
      // Unregistering the whole document drops every record at once; there is no per-record
      // removal.
      dataSource.unregister(EMAILME_DOCID);
	}

/**
   * Records an Email Me action for the given topic.
   * The following is the XML example: 
   * <EmailMe>
   *   <URL></URL>
   *   <Cc></Cc>
   * </EmailMe>
   *
   * @param topic the topic instance were the email me action generated
   * @param cclist the cc users for email me.
   */
  public void emailMe(Topic topic, String cclist) 
  {
	 if(topic != null) {
		 StringBuffer sb = new StringBuffer();
		 // Throws NullPointerException if the topic has no title; a null topic instead records
		 // nothing.
		 String docId = topic.getTitle().getDocumentId();
		 sb.append("  <EmailMe>\n");
		 sb.append("    <URL>");
         // For this one document id the topic URL is stored as is; for every other id the document
         // id is prefixed, e.g. "ABC" and "/t1" give "ABC/t1".
         if(docId.equals("K2UFDATA")) {
			 sb.append(topic.getUrl());
         } else {
			 sb.append(docId + topic.getUrl());
         }
		 sb.append("</URL>\n");
         sb.append("    <Cc>");
		 // The cc list is inserted with markup characters escaped, and a null list is written as the text "null".
		 sb.append(CMEManager.escapeXml(cclist));
		 sb.append("</Cc>\n");
		 sb.append("  </EmailMe>");
		 // Each call adds one record; existing records are kept, so repeated Email Me actions on
		 // one topic give duplicates.
		 appendXML(EMAILME_DOCID, EMAILME_FILENAME, sb.toString());
      }
  }


 /**
   * Appends the input xml as a new record to the given document file.
   *
   * @param docid the document id.
   * @param filename the file name
   * @param xml the xml record.
   */
  private synchronized void appendXML(String docid, String filename, String xml)
  {
    DataSource dataSource =
        DataSource.getInstance();
    DataOutputStream dos = null;

    try {
      OutputStream os =
          dataSource.openOutputStreamAndAppend(2, docid, filename);
      dos = new DataOutputStream(os);
      dos.writeUTF(xml);
    }catch(Exception exp) {
      System.out.println("EmailMeManager.appendXML: " + exp);
    }finally {
      DataSource.close(dos);
    }
  }


/**
 * Presents the stored records as one byte stream: each record in UTF-8 followed by a newline, in
 * stored order.
 */
private class EmailMeInputStream extends InputStream 
{
	/**
	 * The data input stream used to read datasource;
	 */
	private DataInputStream dis;
	
	/**
	 * Buffer used to read from the DataInputStream. Contents include one
	 * record followed by a line break.
	 */
	private byte[] buffer;
	
	/**
	 * The current offset in the buffer.
	 */
	private int bufferOffset;

	public EmailMeInputStream() throws IOException
	{
		 DataSource dataSource =
			DataSource.getInstance();
		 InputStream is =
			dataSource.openInputStream(EMAILME_DOCID, EMAILME_FILENAME);
		 dis = new DataInputStream(is);
	}

	/*
	 * (non-Javadoc)
	 * @see java.io.InputStream#read()
	 */
	public int read() throws IOException
	{
		// The byte is returned as 0..255 as InputStream.read() specifies.
		return checkBuffer() ? (buffer[bufferOffset++] & 0xff) : -1;
	}

	/*
	 * (non-Javadoc)
	 * @see java.io.InputStream#read(byte[], int, int)
	 */
	public int read(byte[] b, int off, int len) throws IOException
	{
		int bytesRead = 0;
		
		// Keeps filling across record boundaries until len bytes are copied or the records run
		// out. It returns -1 at end of data when bytes were requested.
		while( bytesRead < len ) {
			if( !checkBuffer()) break;
			// n is the smaller of what is left in the buffer and what the caller still wants, e.g.
			// 10 left and 4 wanted gives 4.
			int n = buffer.length - bufferOffset;
			n = (len-bytesRead <= n) ? (len-bytesRead) : n;
			System.arraycopy(buffer, bufferOffset, b, off+bytesRead, n);
			bytesRead += n;
			bufferOffset += n;
		}

		return (bytesRead == 0 && len > 0) ? -1 : bytesRead;
	}
	/*
	 * (non-Javadoc)
	 * @see java.io.InputStream#close()
	 */
	public void close() throws IOException
	{
		dis.close();
	}

	/**
	 * Checks whether the buffer has more data. If not reads the next emailMe record
	 * into the buffer. The records are read from the datasource with readUTF.
	 * If an IO exception happens, the buffer is not updated.
	 */
	private boolean checkBuffer()
	{
		// A loop rather than an if, so a record that encodes to zero bytes is skipped; it cannot,
		// since the newline is always appended.
		while( buffer == null || bufferOffset >= buffer.length )
			try {
				readNextRecord();
				bufferOffset = 0;
			} catch (IOException e) {
				// Any IOException, including the EOFException at the end of the records, ends the
				// stream.
				return false;
		}
		return true;
	}
	
	/**
	 * Reads the next EmailMe record into the buffer.
	 */
	private void readNextRecord() throws IOException
	{
		// The newline gives each record its own line in the combined stream.
		buffer = (dis.readUTF() + "\n").getBytes("UTF-8");
	}
}
}
