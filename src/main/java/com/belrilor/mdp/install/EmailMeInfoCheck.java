package com.belrilor.mdp.install;

import com.belrilor.mdp.art.DataSource;
import com.belrilor.mdp.art.EmailMeManager;
import com.belrilor.mdp.art.TitleManager;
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
 * Sends the queued "Email Me" requests to the web server.  The records
 * stored by the EmailMeManager are streamed inside an EmailMeRequest; the
 * queue is cleared once the server accepted them (ErrorValue 0), otherwise
 * they are sent again with the next check.
 */
public class EmailMeInfoCheck extends ProductCheck {

    public EmailMeInfoCheck(AbstractController controller) {
        super(controller);
    }

    public void run() {
        clear();      // Clear any previous error or warning flags

        if (progressTracker != null) {
            progressTracker.start("Sending Email Me requests...");
            progressTracker.update(0, 2, progressValue);
        }

        updateEmailMeInfo();

        done();
    }

    protected void updateEmailMeInfo() {
        EmailMeManager emailMeManager = TitleManager.getInstance().getEmailMeManager();
        if (!emailMeManager.containsEmailMeRecords()) {
            // Nothing to send
            if (progressTracker != null) {
                progressTracker.update(++progressValue);
            }
            return;
        }

        InputStream records = null;
        InputStream is = null;
        try {
            records = emailMeManager.openInputStream();
            Hashtable headers = new Hashtable();
            headers.put("Content-Type", "text/xml");
            // The records are streamed between the request header and the closing tag
            InputStream body = new SequenceInputStream(new ByteArrayInputStream(getRequestHeaderXml()),
                    new SequenceInputStream(records, new ByteArrayInputStream(getBytes("</EmailMeRequest>\n"))));
            is = WebConnector.post("http://" + controller.getGlobalValue(AbstractController.KEY_WEBSERVER, "www.updates.example") + OTA_URL, headers, body);
            DataSource.close(records);
            records = null;
            if (is != null) {
                int errorValue = parseErrorValue(is);
                if (errorValue == 0) {
                    // The server has the requests now
                    emailMeManager.clear();
                } else {
                    System.out.println("EmailMeInfoCheck.updateEmailMeInfo: ErrorValue " + errorValue);
                    this.warning = true;
                }
            } else {
                throw new IOException("Cannot open a connection to the web server");
            }
        } catch (XMLParseException xpe) {
            System.out.println("EmailMeInfoCheck.updateEmailMeInfo: " + xpe);
            // An XML parse error is treated as a warning; the requests are kept
            this.warning = true;
        } catch (Exception e) {
            showError("Cannot send Email Me requests: ", e);
        } finally {
            DataSource.close(records);
            DataSource.close(is);
            if (progressTracker != null) {
                progressTracker.update(++progressValue);
            }
        }
    }

    private byte[] getRequestHeaderXml() {
        DataSource ds = DataSource.getInstance();
        StringBuffer sb = new StringBuffer();
        sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
        sb.append("<EmailMeRequest>\n");
        sb.append("  <Header>\n    <readerkey>");
        sb.append(controller.getReaderKey());
        sb.append("</readerkey>\n    <deviceID>");
        sb.append(ds.getDeviceId());
        sb.append("</deviceID>\n    <os>");
        sb.append(ds.getOsId());
        sb.append("</os>\n    <Email>");
        sb.append(escapeXml(String.valueOf(controller.getUserIdWithPrefix())));
        sb.append("</Email>\n    <CustomerID>");
        sb.append(controller.getCustomerID());
        sb.append("</CustomerID>\n    <device>");
        sb.append(ds.getDeviceName());
        sb.append("</device>\n  </Header>\n");
        return getBytes(sb.toString());
    }

    private static byte[] getBytes(String text) {
        byte[] bytes;
        try {
            bytes = text.getBytes("utf-8");
        } catch (UnsupportedEncodingException ueex) {
            System.out.println("EmailMeInfoCheck.getBytes: " + ueex);
            bytes = text.getBytes();
        }
        return bytes;
    }

    // Escapes characters that have a meaning in XML text
    private static String escapeXml(String text) {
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
