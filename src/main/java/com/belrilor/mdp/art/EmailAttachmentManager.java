package com.belrilor.mdp.art;

import com.belrilor.mdp.ui.AttachmentDetails;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Handles the reading and writing of email attachment files stored on the device.
 */
public class EmailAttachmentManager {
	
	// File/Directory name constants
	public static final String EMAILATTACHMENT_DOCID = "EMAILATTACHMENT";
	public static final String EMAILATTACHMENT_FILENAME = "emailattachment.out";

	public boolean containsEmailAttachmentRecords() {
		DataSource ds = DataSource.getInstance();
		InputStream in = null;
		
			try {
				in = ds.openInputStream( EMAILATTACHMENT_DOCID, EMAILATTACHMENT_FILENAME );
				// Opening the file is the existence check. Any exception is treated as there being
				// no records.
				return (in != null);
			}catch (Exception e) {	}
			finally {
				DataSource.close(in);
			}
		return false;
	}

	
	/**
	 * Presents the stored modified-UTF-8 records as one byte stream. Each record is re-encoded as
	 * UTF-8 and followed by a newline.
	 */
	private class EmailAttachmentInputStream extends InputStream {
		private DataInputStream dis;
		private byte[] buffer;
		private int bufferOffset;
		
		public EmailAttachmentInputStream() throws IOException {
			InputStream in = DataSource.getInstance().openInputStream( EMAILATTACHMENT_DOCID, EMAILATTACHMENT_FILENAME );
			dis = new DataInputStream(in);
		}
		
		
		@Override
		public int read() throws IOException {
			// Masking with 0xFF returns bytes in the range 0..255, so -1 can only mean end of
			// stream.
			return checkBuffer()? buffer[bufferOffset++] & 0xFF : -1;
		}
		
		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			int bytesRead = 0;
			while(bytesRead < len && checkBuffer()) {
				int n = buffer.length-bufferOffset;
				// Copies no more than what is left in the current record or what the caller still
				// needs, whichever is smaller.
				if(len-bytesRead <= n)
					n = len-bytesRead;
				System.arraycopy(buffer, bufferOffset, b, off+bytesRead, n);
				bytesRead += n;
				bufferOffset += n;
			}
			// end of stream is reported as -1
			return (bytesRead == 0 && len > 0) ? -1 : bytesRead;
		}

		
		@Override
		public void close() throws IOException {
			dis.close();
		}
		
		
		private boolean checkBuffer() {
			try {
				// Loops in case a record is empty, although the appended newline makes every
				// buffer at least 1 byte long.
				while(buffer == null || bufferOffset >= buffer.length) {
					readNextRecord();
					bufferOffset = 0;
				}
				return true;
			}catch (IOException e) { 	}
			return false;
		}
		private void readNextRecord() throws IOException {
			String line = dis.readUTF() + "\n";
			buffer = line.getBytes("UTF-8");
		}
		
	}
	
	public InputStream openInputStream() throws IOException {
		return new EmailAttachmentInputStream();
	}


	
	/**
	 * Returns the XML records of the stored attachment details since the last clear() .
	 * @return  XML records of the stored attachment details.
	 */
	public String[] getXmlRecords() {
		DataSource ds = DataSource.getInstance();
		Vector records = new Vector();
		InputStream in = null;
		DataInputStream dis = null;
		try {
			in = ds.openInputStream( EMAILATTACHMENT_DOCID, EMAILATTACHMENT_FILENAME );
			dis = new DataInputStream(in);
			String xml = "";
			// readUTF never returns null. The loop ends through the EOFException at end of file,
			// which is caught and logged, and the records read so far are kept.
			while((xml = dis.readUTF()) != null) {
				records.addElement(xml);
			}
		}
		catch (Exception e) {
			System.out.println("EmailAttachmentManager.appendXML: " + e);
		}
		finally {
			DataSource.close(dis);
		}
		String[] xml = new String[records.size()];
		records.copyInto(xml);
		return xml;
	}
	
	/**
	 * This method should be called after completing emailing attachments
	 */
	public void clear() {
		DataSource.getInstance().removeDir( EMAILATTACHMENT_DOCID);
	}

	
	/**
	 * Stores the XML request for the attachments on the device.
	 * @param emailList
	 * @param firstname
	 * @param lastName
	 * @param attachmentDetails
	 */
	public void emailAttachment(String emailList, String firstname, String lastName, Vector attachmentDetails) {
		// A null or empty list writes nothing at all, not even the request header.
		if(attachmentDetails == null || attachmentDetails.size() == 0)
			return; // no attachments to email

		StringBuffer sb = new StringBuffer();
		sb.append("  <EmailAttachmentRequest>\n");
		sb.append("    <To>");
		sb.append(CMEManager.escapeXml(emailList));
		sb.append("</To>\n");
		sb.append("    <fname>");
		sb.append(CMEManager.escapeXml(firstname));
		sb.append("</fname>\n");
		sb.append("    <lname>");
		sb.append(CMEManager.escapeXml(lastName));
		sb.append("</lname>\n");

		AttachmentDetails attachmentDetail;
		for( int i=0 ; i<attachmentDetails.size(); i++) {
			// A failing element is logged and skipped. Text already appended for that element
			// remains in the buffer.
			try {
				attachmentDetail = (AttachmentDetails) attachmentDetails.elementAt(i);
				sb.append( "    <file>");
				sb.append("    <docId>");
				sb.append(attachmentDetail.getDocId());
				sb.append("</docId>\n");
				sb.append("    <displayName>");
				sb.append(attachmentDetail.getDisplayName());
				sb.append("</displayName>\n");
				sb.append("    <fileName>");
				sb.append(attachmentDetail.getFileName());
				sb.append("</fileName>\n");
				sb.append("</file>\n");
			}catch (Exception e) {
				System.out.println("Exception: EmailAttachmentManager.emailAttachment():" +  e );
			}
		}

		sb.append("  </EmailAttachmentRequest>");
		// Each request is stored as one writeUTF record, so it is limited to 65535 encoded bytes.
		appendXML( EMAILATTACHMENT_DOCID, EMAILATTACHMENT_FILENAME, sb.toString());
	}
	
	
	/**
	 * Appends the XML request to a file on the device.
	 * @param documentId
	 * @param fileName
	 * @param xml  The XML request.
	 */
	private synchronized void appendXML(String documentId, String fileName, String xml) {
		//
		// Open output stream in append mode and write the xml request
		//
		DataSource ds = DataSource.getInstance();
		OutputStream out = null;
		DataOutputStream dos = null;
		try {
			// Always written to persistent memory. The reads in this class use the data source's
			// default memory selection instead.
			out = ds.openOutputStreamAndAppend( DataSource.PERSISTENT_MEMORY, documentId, fileName );
			dos = new DataOutputStream(out);
			dos.writeUTF(xml);
		}
		catch (Exception e) {
			System.out.println("EmailAttachmentManager.appendXML: " + e);
		}
		finally {
			// Closing the DataOutputStream also closes the underlying stream it wraps.
			DataSource.close(dos);
		}
	
	}
}
