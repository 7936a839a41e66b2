package com.belrilor.mdp.art;

import com.belrilor.mdp.util.DateUtils;
import com.belrilor.mdp.util.TypeConversions;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Vector;

/**
 * An object that exposes methods used for accessing the functionality
 * of topic tracking.
 */
public class TrackingManager {
    /** Constant used for attribute search for tracking attribute is set to true */
    public static final String KEY_TOPIC_TRACKING = "isTopicTracking";

    /** The document id and filename used for storing tracking data. */
    public static final String TRACKING_DOCID = "TRACKING";
    public static final String TRACKING_FILENAME = "tracking.out";

    /**
     * Tests if this device contains tracking records waiting
     * for upload.
     */
    public boolean containsTrackingRecords() {
	DataSource ds = DataSource.getInstance();

        InputStream is = null;
        try  {
	    is = ds.openInputStream(TRACKING_DOCID, TRACKING_FILENAME);    
            // An open stream means the tracking file exists; any failure is read as no records.
            return (is != null) ? true : false;
        }
        catch (Exception e) {
            return false;
        }
	finally {
            DataSource.close(is);
	}
    }
    
    /**
     * Returns an InputStream for uploading the tracking file. This InputStream
     * will put each entry on its own line. The lines will not be
     * wrapped.
     */
    public InputStream openInputStream() throws IOException {
        return new TrackingInputStream();
    }

    /**
     * Gets the tracking records XML on this device.
     */
    public String[] getXmlRecords() {
        Vector records = new Vector();
        DataSource ds = DataSource.getInstance();

        DataInputStream dis = null;
        try {
            InputStream is = ds.openInputStream(TRACKING_DOCID, TRACKING_FILENAME);
            dis = new DataInputStream(is);

            String record = null;
            // readUTF never returns null; the loop ends at the EOFException, which is caught
            // below, so a normal end of file is also logged.
            while (true) {
                record = dis.readUTF();
                if (record == null) { break; }
                records.addElement(record);
            }
        }
        catch (Exception e) {
            System.out.println("TrackingManager.appendXML: " + e);
        }
        finally {
            DataSource.close(dis);
        }
        
        String[] xmlRecords = new String[records.size()];
        records.copyInto(xmlRecords);
        
        return xmlRecords;
    }

    /**
     * Clears all tracking records on the device.
     */
    public void clear() {
	// Unregistering the document removes the tracking file as a whole.
	DataSource.getInstance().unregister(TRACKING_DOCID);
    }
	
	    /**
	     * Tracks this topic if it is flagged as tracking. This tracking record
	     * contains the time the user opens the topic.
	     */
	    public void trackTopic(Topic topic, Date clickTime) {
		// This tracks topics only when tracking is turned on for the topic
		if (topic != null && TypeConversions.stringToBoolean(topic.getAttribute(KEY_TOPIC_TRACKING))) {
		    StringBuffer sb = new StringBuffer();
	
		    Title title = topic.getTitle();
		    sb.append("  <topictracking>\n");
		    sb.append("    <title>");
		    sb.append(CMEManager.escapeXml(title.getDisplayName()));
		    sb.append("</title>\n");
		    sb.append("    <docid>");
		    sb.append(title.getDocumentId());
		    sb.append("</docid>\n");
		    sb.append("    <topicname>");
		    sb.append(CMEManager.escapeXml(topic.getDisplayName()));
		    sb.append("</topicname>\n");
		    sb.append("    <clicktime>");
		    sb.append(TypeConversions.clickTimeToString(clickTime));
		    sb.append("</clicktime>\n");
		    sb.append("    <timezone>");
		    sb.append(DateUtils.getTimeZoneOffsets());
		    sb.append("</timezone>\n");            
		    sb.append("  </topictracking>");
		    
		    appendXML(TRACKING_DOCID, TRACKING_FILENAME, sb.toString());
		}
	    }
	    
	    /**
         * Tracks this click to call when the click to call button is clicked. 
         */
        public void trackClickToCall(Topic topic, final String phoneNo, Date clickTime) {
            // This tracks topics only when tracking is turned on for the topic
            if (topic != null && TypeConversions.stringToBoolean(topic.getAttribute(KEY_TOPIC_TRACKING))) {
                StringBuffer sb = new StringBuffer();
        
                Title title = topic.getTitle();
                sb.append("  <topictracking>\n");
                sb.append("    <title>");
                sb.append(CMEManager.escapeXml(title.getDisplayName()));
                sb.append("</title>\n");
                sb.append("    <docid>");
                sb.append(title.getDocumentId());
                sb.append("</docid>\n");
                sb.append("    <topicname>");
                sb.append(CMEManager.escapeXml(topic.getDisplayName()));
                sb.append("</topicname>\n");
                sb.append("    <phoneno>");
                sb.append(phoneNo);
                sb.append("</phoneno>\n");
                sb.append("    <clicktime>");
                sb.append(TypeConversions.clickTimeToString(clickTime));
                sb.append("</clicktime>\n");
                sb.append("    <timezone>");
                sb.append(DateUtils.getTimeZoneOffsets());
                sb.append("</timezone>\n");
                sb.append("  </topictracking>");
                
                appendXML(TRACKING_DOCID, TRACKING_FILENAME, sb.toString());
            }
        }
    
        /**
     * Appends XML to a file in the database.
     */
    private synchronized void appendXML(String docId, String filename, String xml) {
	DataSource ds = DataSource.getInstance();
	
        DataOutputStream dos = null;
        try {
            OutputStream os = ds.openOutputStreamAndAppend(2, docId, filename);
            dos = new DataOutputStream(os);

            dos.writeUTF(xml);
        }
	catch (Exception e) {
	    System.out.println("TrackingManager.appendXML: " + e);
	}
	finally {
	    DataSource.close(dos);
	}		
    }
    
    /**
     * Private InputStream implementation to simplify uploading the tracking
     * file.
     */
    private class TrackingInputStream extends InputStream {
        private DataInputStream dis;
        private byte[] buffer;
        private int bufferOffset;
        
        public TrackingInputStream() throws IOException {
            InputStream is = DataSource.getInstance().openInputStream(TRACKING_DOCID, TRACKING_FILENAME);
            dis = new DataInputStream(is);
        }
        
        public int read() throws IOException {
            // Masked so that bytes are returned in the range 0 to 255, keeping -1 free for end of
            // stream.
            return checkBuffer() ? buffer[bufferOffset++] & 0xFF : -1;
        }
    
	    public int read(byte[] out, int offset, int length) throws IOException {
	        int read = 0;
	        
	        while (read < length && checkBuffer()) {
	            int bufferRead = buffer.length - bufferOffset;
	            
	            int toRead = length - read;
	            // Copies no more than is left in the current record or still requested, whichever
	            // is smaller.
	            if (toRead <= bufferRead) bufferRead = toRead;
	            
	            System.arraycopy(buffer, bufferOffset, out, offset + read, bufferRead);
	            read += bufferRead;
	            bufferOffset += bufferRead;
	        }
	        
	        // End of stream once nothing could be read
	        return (read == 0 && length > 0) ? -1 : read;
	    }
    
        public void close() throws IOException {
            dis.close();
        }
    
        /**
         * Any IOException, including EOF at the end of the file, is treated as end of stream. The
         * loop also skips records that encode to an empty buffer.
         */
        private boolean checkBuffer() {
            while (buffer == null || bufferOffset >= buffer.length) {
                try {
                    readNextRecord();
                    bufferOffset = 0;
                }
                catch (IOException ex) {
        	    return false;
                }
            }
    
            return true;
        }
    
        private void readNextRecord() throws IOException {
            String nextRecord = dis.readUTF();
            // Each record gets a trailing newline so the uploaded stream holds one record per
            // line.
            buffer = (nextRecord + "\n").getBytes("UTF-8"); 
        }
    }
}
