package com.belrilor.mdp.install;

import com.belrilor.mdp.art.DataSource;
import com.belrilor.mdp.impl.WebConnector;
import nanoxml.XMLElement;
import nanoxml.XMLParseException;
import com.belrilor.mdp.ui.AbstractController;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

public class MedAlertCountCheck extends ProductCheck {
    public static String MEDALERT_URL = "/stat/stat.aspx";
    private int medAlertCount;
    private String medAlertUrl;

    protected MedAlertCountCheck(AbstractController controller) {
        this(controller, null);
    }

    protected MedAlertCountCheck(AbstractController controller, String medAlertUrl) {
        super(controller);
        this.medAlertUrl = medAlertUrl;
    }

    public void runBackgroundMedAlertCheck() {
        run();
    }

    public void run() {
        clear();

        if (progressTracker != null) {
            progressTracker.start("Retrieving MedAlert Info...");
            progressTracker.update(0, 3, ++progressValue);
        }

        if (verifyAccount(false) != 0) {
            done();
            return;
        }

        medAlertCount = retrieveMedAlertCount();
        done();
    }

    public int getMedAlertCount() {
        return medAlertCount;
    }

    public String getMedAlertUrl() {
        return medAlertUrl;
    }

    protected void clear() {
        super.clear();
        medAlertCount = -1;
    }

    private int retrieveMedAlertCount() {
        InputStream is = null;
        int medAlertCount = -1;

        try {
            String url = "http://" + controller.getGlobalValue(AbstractController.KEY_STAT_SERVER, "stat.provider.example") + MEDALERT_URL;
            if (medAlertUrl != null && medAlertUrl.startsWith("http://")) {
                url = medAlertUrl;
            }
            Hashtable headers = new Hashtable();
            headers.put("Content-Type", "text/xml");

            is = WebConnector.open(2, url, getMedAlertRequestXml(), headers);

            if (is == null)
                throw new IOException("Cannot open a connection to the web server");

            medAlertCount = parse(is);

        } catch (XMLParseException xpe) {
            System.out.println("MedAlertCountCheck.retrieveMedAlertCount: " + xpe);
            warning = true;
        } catch (Exception e) {
            showError("Cannot retrieve MedAlert info: ", e);
        } finally {
            DataSource.close(is);

            if (progressTracker != null)
                progressTracker.update(++progressValue);
        }

        return medAlertCount;
    }

    private int parse(InputStream is) throws IOException {
        String medAlertCount = null;
        XMLElement rootElement = new XMLElement(new Hashtable(), true, true);
        rootElement.parseFromReader(new InputStreamReader(is, "UTF-8"));

        if ("UnreadAlerts".equalsIgnoreCase(rootElement.getName()))
            medAlertCount = rootElement.getContent();

        return Integer.parseInt(medAlertCount);
    }

    private byte[] getMedAlertRequestXml() {
        DataSource ds = DataSource.getInstance();
        controller.getApplicationState();
        StringBuffer sb = new StringBuffer();
        sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
        sb.append("<UnreadAlertsRequest>\n");
        sb.append("  <Header>\n    <deviceID>");
        sb.append(ds.getDeviceId());
        sb.append("</deviceID>\n    <os>");
        sb.append(ds.getOsId());
        sb.append("</os>\n    <Email>");
        sb.append(RecordUploadCheck.escapeXml(String.valueOf(controller.getUserIdWithPrefix())));
        sb.append("</Email>\n      <password>");
        sb.append(controller.getGlobalValue("/RegistrationScreen/Password", ""));
        sb.append("</password>\n    <device>");
        sb.append(RecordUploadCheck.escapeXml(String.valueOf(ds.getDeviceName())));
        sb.append("</device>\n  </Header>\n</UnreadAlertsRequest>");

        byte[] bytes = null;
        try {
            bytes = sb.toString().getBytes("utf-8");
        } catch (UnsupportedEncodingException ueex) {
            System.out.println("MedAlertCountCheck.getMedAlertRequestXml: " + ueex);
            bytes = sb.toString().getBytes();
        }

        return bytes;
    }

}
