/*
 * Synchronizes CME answers with the web server in three steps on the check's thread: post
 * unsubmitted answers, retrieve device vars, then request the per-creator InData list and fetch
 * the state document at the url stored under a fixed creator key. The inherited error and warning
 * flags gate each later step: an error stops the rest, and a warning from either earlier step
 * skips the remote state fetch so local data is kept. Each network step closes its stream and
 * advances the progress tracker in a finally block. State changes read from the server are written
 * into units held by the shared CMEManager.
 */
package com.belrilor.mdp.install;

import com.belrilor.mdp.art.CMEManager;
import com.belrilor.mdp.art.CMEUnit;
import com.belrilor.mdp.art.DataSource;
import com.belrilor.mdp.art.TitleManager;
import com.belrilor.mdp.impl.WebConnector;
import nanoxml.XMLElement;
import nanoxml.XMLParseException;
import com.belrilor.mdp.ui.AbstractController;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;

public class CMEInfoCheck extends ProductCheck {

    public CMEInfoCheck(AbstractController controller) {
        super(controller);
    }

    public void run() {
        clear();      // Clear any previous error or warning flags

        if (progressTracker != null) {
            progressTracker.start("Synchronizing CME info...");
            // The total is 4 and the current progressValue is reported unchanged; the steps below
            // advance it as they finish.
            progressTracker.update(0, 4, progressValue);
        }

        updateCmeInfo();

        done();
    }

    protected void updateCmeInfo() {
        // storeCmeAnswers returns false both after a caught failure and after a nonzero server
        // code; only when error is not already set does that become a warning.
        if (!storeCmeAnswers()) {
            // Our data was not saved so the status retrieval below is skipped
            if (!this.error) {
                System.out.println("ProductCheck.handleCmeInfo: Could not store CME answers");
                this.warning = true;
            }
        }

        if (!this.error) { // If there was an error on storing our CME status, skip this one
            // A false result from the inherited retrieveDeviceVars without an error set becomes a
            // warning, which skips the state fetch below.
            if (!retrieveDeviceVars()) {
                if (!this.error) {
                    this.warning = true;
                }
            }
        }
        if (!this.error) { 
            if (!this.warning) { // otherwise use what we have
                // Retrieve the status for all app's with our ID
                Hashtable inData = retrieveInData();
                if (inData != null) {
                    // A null map from a failed request, a missing key or a missing url all leave
                    // local CME state as it is.
                    String url = (String) inData.get("K2GF");
                    if (url != null) {
                        retrieveCmeState(url);
                    }
                }
            }
        }
    }

    private boolean storeCmeAnswers() {
        // First lets see if we even have any CME to save...
        CMEManager cmeManager = TitleManager.getInstance().getCmeManager();
        // With nothing pending, one progress step is counted and success is reported without any
        // network call.
        if (cmeManager.needsSubmitting() == false) {
            // Nothing needs saving...
            if (progressTracker != null) {
                progressTracker.update(++progressValue);
            }
            return true;
        }
        InputStream is = null;
        try {
            is = WebConnector.postXml("http://" + controller.getGlobalValue(AbstractController.KEY_WEBSERVER, "www.updates.example") + "/conduit/gdt.aspx", cmeManager.getSubmittalXml(controller.getUserIdWithPrefix(), controller.getCustomerID()).getBytes());
            if (is != null) {
                // Wait for a response from the server
                int errorValue = parseErrorValue(is);
                if (errorValue == 0) {
                    // No error reported
                    return true;
                }
            } else {
                // A null stream becomes an IOException so it reaches the generic catch and is
                // reported like any other connection failure.
                throw new IOException("Cannot open a connection to the web server");
            }
        } catch (XMLParseException xpe) {
            System.out.println("CMEInfoCheck.storeCmeAnswers: " + xpe);
            // An XML parse error is treated as a warning
            this.warning = true;
        } catch (Exception e) {
            showError("Cannot send CME answers: ", e);
        } finally {
            // The finally block runs on every path, including the early return true, so the stream
            // is closed and progress advances once per call.
            DataSource.close(is);
            if (progressTracker != null) {
                progressTracker.update(++progressValue);
            }
        }
        return false;
    }

    private Hashtable retrieveInData() {
        Hashtable inData = null;
        InputStream is = null;
        try {
            is = WebConnector.postXml("http://" + controller.getGlobalValue(AbstractController.KEY_WEBSERVER, "www.updates.example") + "/conduit/gdr.aspx", getDataRequestXml());
            if (is != null) {
                // Returns null after any failure, and an empty map when the reply has no complete
                // InData entry.
                inData = parseInData(is);
            } else {
                throw new IOException("Cannot open a connection to the web server");
            }
        } catch (XMLParseException xpe) {
            System.out.println("CMEInfoCheck.retrieveInData: " + xpe);
            // Just continue on with what we have locally
            this.warning = true;
        } catch (Exception e) {
            showError("Cannot retrieve CME status: ", e);
        } finally {
            DataSource.close(is);
            if (progressTracker != null) {
                progressTracker.update(++progressValue);
            }
        }
        return inData;
    }

    private void retrieveCmeState(String url) {
        InputStream is = null;
        try {
            // The returned url is a path on the web server
            is = WebConnector.get("http://" + controller.getGlobalValue(AbstractController.KEY_WEBSERVER, "www.updates.example") + url);
            if (is != null) {
                parseCmeState(is);
            } else {
                throw new IOException("Cannot open a connection to the web server");
            }
        } catch (XMLParseException xpe) {
            System.out.println("CMEInfoCheck.retrieveCmeState: " + xpe);
            // Just keep what we have locally
            this.warning = true;
        } catch (Exception e) {
            showError("Cannot retrieve CME status: ", e);
        } finally {
            DataSource.close(is);
            if (progressTracker != null) {
                progressTracker.update(++progressValue);
            }
        }
    }

    // Maps the creatorID child of each InData element to its url child
    private Hashtable parseInData(InputStream is) throws IOException {
        Hashtable inDataMap = new Hashtable();
        XMLElement dataReturned = new XMLElement(new Hashtable(), true, true);
        dataReturned.parseFromReader(new InputStreamReader(is, "UTF-8"));
        Enumeration children = dataReturned.enumerateChildren();
        while (children.hasMoreElements()) {
            XMLElement dataRequested = (XMLElement) children.nextElement();
            // The root element's own name is not checked; only its direct children named InData,
            // in any letter case, are read.
            if ("InData".equalsIgnoreCase(dataRequested.getName())) {
                addInData(dataRequested, inDataMap);
            }
        }
        return inDataMap;
    }

    private void addInData(XMLElement inData, Hashtable inDataMap) throws IOException {
        String creatorId = null;
        String url = null;
        Enumeration children = inData.enumerateChildren();
        while (children.hasMoreElements()) {
            XMLElement field = (XMLElement) children.nextElement();
            String element = field.getName();
            if ("creatorID".equalsIgnoreCase(element)) {
                creatorId = field.getContent();
            } else if ("url".equalsIgnoreCase(element)) {
                url = field.getContent();
            }
        }
        // Entries missing either child are dropped, and a repeated creatorID replaces the earlier
        // url because Hashtable.put overwrites.
        if (creatorId != null && url != null) {
            inDataMap.put(creatorId, url);
        }
    }

    private void parseCmeState(InputStream is) throws IOException {
        XMLElement stateChange = new XMLElement(new Hashtable(), true, true);
        stateChange.parseFromReader(new InputStreamReader(is, "UTF-8"));
        // A document with any other root name changes nothing and raises no warning.
        if ("statechanged".equalsIgnoreCase(stateChange.getName())) {
            processStateChange(stateChange);
        }
    }

    private void processStateChange(XMLElement stateChanged) throws IOException {
        CMEManager cmeManager = TitleManager.getInstance().getCmeManager();
        Enumeration children = stateChanged.enumerateChildren();
        while (children.hasMoreElements()) {
            XMLElement field = (XMLElement) children.nextElement();
            String element = field.getName();
            String cmeUnitId = null;
            // Only recognized element names set a unit ID; others keep -1 with a null ID and are
            // skipped. For example, <submitted>u1</submitted> sets unit u1 to 5 if the manager
            // knows it.
            int status = -1;
            if ("completed".equalsIgnoreCase(element)) {
                status = 6;
                cmeUnitId = field.getContent();
            } else if ("submitted".equalsIgnoreCase(element)) {
                status = 5;
                cmeUnitId = field.getContent();
            } else if ("deleted".equalsIgnoreCase(element)) {
                status = 2;
                cmeUnitId = field.getContent();
            }
            if (cmeUnitId != null) {
                // Unit IDs unknown to the manager are ignored.
                CMEUnit unit = cmeManager.getCMEUnit(cmeUnitId);
                if (unit != null) {
                    if (status == 2) {
                        // Only applied to units whose status is still 0
                        if (unit.getStatus() == 0) {
                            unit.setStatus(status);
                        }
                    } else {
                        // All other statuses can be set
                        unit.setStatus(status);
                    }
                }
            }
        }
    }

    private byte[] getDataRequestXml() {
        DataSource ds = DataSource.getInstance();
        controller.getApplicationState();      // Called for its side effect; the result is unused
        StringBuffer sb = new StringBuffer();
        sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
        sb.append("<DataRequest>\n");
        sb.append("  <readerkey>");
        sb.append(controller.getReaderKey());
        sb.append("</readerkey>\n");
        sb.append("  <deviceID>");
        sb.append(ds.getDeviceId());
        sb.append("</deviceID>\n");
        sb.append("  <Email>");
        // String.valueOf turns a null ID into the text "null" instead of throwing; the reader key,
        // device ID and os values are appended without escaping.
        sb.append(escapeXml(String.valueOf(controller.getUserIdWithPrefix())));
        sb.append("</Email>\n");
        sb.append("  <CustomerID>");
        sb.append(escapeXml(String.valueOf(controller.getCustomerID())));
        sb.append("</CustomerID>\n");
        sb.append("  <os>");
        sb.append(ds.getOsId());
        sb.append("</os>\n");
        sb.append("</DataRequest>");
        byte[] bytes;
        try {
            // UTF-8 is a charset every Java platform must support, so the fallback exists only to
            // satisfy the checked exception.
            bytes = sb.toString().getBytes("utf-8");
        } catch (UnsupportedEncodingException ueex) {
            System.out.println("CMEInfoCheck.getDataRequestXml: " + ueex);
            bytes = sb.toString().getBytes();
        }

        return bytes;
    }

    // Escapes characters that have a meaning in XML text
    private static String escapeXml(String text) {
        // Example: "a&b<c" becomes "a&amp;b&lt;c"; quotes and apostrophes are escaped too, so the
        // result also fits inside quoted attribute values.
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
