package com.belrilor.mdp.install;

import com.belrilor.mdp.art.DataSource;
import com.belrilor.mdp.impl.WebConnector;
import nanoxml.XMLParseException;
import com.belrilor.mdp.ui.AbstractController;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

/**
 * Base class for checks that send a queue of records kept on the device to
 * a web server.  The records are streamed, as they are stored, between a
 * request header and the closing tag of the request; the queue is cleared
 * once the server accepted them (ErrorValue 0), otherwise they are sent
 * again with the next check.  Subclasses say where the records are.
 */
public abstract class RecordUploadCheck extends ProductCheck {

    protected RecordUploadCheck(AbstractController controller) {
        super(controller);
    }

    protected abstract boolean containsRecords();

    protected abstract InputStream openRecords() throws IOException;

    protected abstract void clearRecords();

    /**
     * Sends the records inside a request whose root element is rootElement
     * and advances the progress by one step.
     * @param source Names the sender in the log.
     * @param errorMessage Shown with the exception when the records cannot be sent.
     */
    protected void uploadRecords(String url, String rootElement, String source, String errorMessage) {
        // Each call advances the progress by exactly one step, whether it sends records or not.
        if (!containsRecords()) {
            // Nothing to send
            if (progressTracker != null) {
                progressTracker.update(++progressValue);
            }
            return;
        }

        InputStream records = null;
        InputStream is = null;
        try {
            records = openRecords();
            Hashtable headers = new Hashtable();
            headers.put("Content-Type", "text/xml");
            // The records are streamed between the request header and the closing tag
            InputStream body = new SequenceInputStream(new ByteArrayInputStream(getRequestHeaderXml(rootElement)),
                    new SequenceInputStream(records, new ByteArrayInputStream(getBytes("</" + rootElement + ">\n"))));
            is = WebConnector.post(url, headers, body);
            // Closed as soon as the post returns and then set to null, so the finally block does
            // not close it a second time.
            DataSource.close(records);
            records = null;
            if (is == null) {
                throw new IOException("Cannot open a connection to the web server");
            }
            int errorValue = parseErrorValue(is);
            if (errorValue == 0) {
                // The server has the records now
                clearRecords();
            } else {
                System.out.println(source + ": ErrorValue " + errorValue);
                warning = true;
            }
        } catch (XMLParseException xpe) {
            System.out.println(source + ": " + xpe);
            // An XML parse error is treated as a warning; the records are kept
            warning = true;
        } catch (Exception e) {
            // A network failure or a missing reply is reported here, and the records stay queued.
            showError(errorMessage, e);
        } finally {
            DataSource.close(records);
            DataSource.close(is);
            if (progressTracker != null) {
                progressTracker.update(++progressValue);
            }
        }
    }

    /**
     * Leaves the root element open. uploadRecords streams the records after this and then appends
     * the closing tag.
     */
    private byte[] getRequestHeaderXml(String rootElement) {
        DataSource ds = DataSource.getInstance();
        StringBuffer sb = new StringBuffer();
        sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
        sb.append("<" + rootElement + ">\n");
        sb.append("  <Header>\n    <readerkey>");
        sb.append(controller.getReaderKey());
        sb.append("</readerkey>\n    <deviceID>");
        sb.append(ds.getDeviceId());
        sb.append("</deviceID>\n    <os>");
        sb.append(ds.getOsId());
        sb.append("</os>\n    <Email>");
        // String.valueOf turns a null into the text "null", so escapeXml never gets null here.
        sb.append(escapeXml(String.valueOf(controller.getUserIdWithPrefix())));
        sb.append("</Email>\n    <CustomerID>");
        sb.append(escapeXml(String.valueOf(controller.getCustomerID())));
        sb.append("</CustomerID>\n    <device>");
        sb.append(escapeXml(String.valueOf(ds.getDeviceName())));
        sb.append("</device>\n  </Header>\n");
        return getBytes(sb.toString());
    }

    private static byte[] getBytes(String text) {
        byte[] bytes;
        try {
            bytes = text.getBytes("utf-8");
        } catch (UnsupportedEncodingException ueex) {
            System.out.println("RecordUploadCheck.getBytes: " + ueex);
            bytes = text.getBytes();
        }
        return bytes;
    }

    // Escapes characters that have a meaning in XML text
    static String escapeXml(String text) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '&') {
                sb.append("&amp;");
            } else if (c == '<') {
                sb.append("&lt;");
            } else if (c == '>') {
                sb.append("&gt;");
            } else if (c == '"') {
                sb.append("&quot;");
            } else if (c == '\'') {
                sb.append("&apos;");
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
