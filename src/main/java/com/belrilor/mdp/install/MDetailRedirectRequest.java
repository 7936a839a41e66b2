package com.belrilor.mdp.install;

import com.belrilor.mdp.art.ArtInArtReference;
import com.belrilor.mdp.art.DataSource;
import com.belrilor.mdp.impl.WebConnector;
import nanoxml.XMLElement;
import com.belrilor.mdp.ui.AbstractController;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;

public class MDetailRedirectRequest extends Thread {
    private boolean error;
    private String errorLevel;
    private String errorMessage;
    private MDetailRequestListener listener;
    private String url;
    private AbstractController controller;
    private ArtInArtReference aaRef;

    public MDetailRedirectRequest(AbstractController controller, ArtInArtReference aaRef) {
        this.controller = controller;
        this.aaRef = aaRef;
    }

    public void setMDetailRequestListener(MDetailRequestListener listener) {
        this.listener = listener;
    }

    public void run() {
        InputStream is = null;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            baos.write(getRequestXml());
            is = WebConnector.postXml(
                    "http://" + controller.getGlobalValue(AbstractController.KEY_WEBSERVER, "www.provider.example") + "/ota/ota.aspx",
                    baos.toByteArray());

            if (is == null)
                throw new IOException("Cannot open a connection to the web server");

            parseResponse(is);

        } catch (Exception e) {
            System.out.println(e);
            error = true;
        } finally {
            try {
                is.close();
            } catch (Exception e) {
            }
        }

        if (error) {
            errorLevel = "1";
        }

        listener.requestCompleted(url, errorLevel, errorMessage);
    }

    private byte[] getRequestXml() {
        DataSource ds = DataSource.getInstance();
        StringBuffer sb = new StringBuffer();
        sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
        sb.append("<MDetailRedirectRequest>\n");
        sb.append("<Header>\n");
        sb.append("<version>2</version>\n");
        sb.append("<readerkey>" + controller.getReaderKey() + "</readerkey>\n");
        sb.append("<deviceID>" + ds.getDeviceId() + "</deviceID>\n");
        sb.append("<os>" + ds.getOsId() + "</os>\n");
        sb.append("<Email>" + RecordUploadCheck.escapeXml(String.valueOf(controller.getUserIdWithPrefix())) + "</Email>\n");
        sb.append("<CustomerID>" + RecordUploadCheck.escapeXml(String.valueOf(controller.getCustomerID())) + "</CustomerID>\n");
        sb.append("<device>" + RecordUploadCheck.escapeXml(String.valueOf(ds.getDeviceName())) + "</device>\n");
        sb.append("</Header>\n");
        sb.append("<MDetailProgramInfo>\n");
        sb.append("<rid>" + aaRef.getRid() + "</rid>\n");
        sb.append("<pr>" + aaRef.getPr() + "</pr>\n");
        sb.append("</MDetailProgramInfo>\n");
        sb.append("</MDetailRedirectRequest>");

        byte[] bytes = null;
        try {
            bytes = sb.toString().getBytes("utf-8");
        } catch (UnsupportedEncodingException ueex) {
            System.out.println(ueex);
            bytes = sb.toString().getBytes();
        }

        return bytes;
    }

    private void parseResponse(InputStream is) throws IOException {
        XMLElement rootElement = new XMLElement(new Hashtable(), true, true);
        rootElement.parseFromReader(new InputStreamReader(is, "UTF-8"));

        for (Enumeration children = rootElement.enumerateChildren(); children.hasMoreElements(); ) {
            XMLElement childElement = (XMLElement) children.nextElement();
            String tagName = childElement.getName();
            if ("errorlevel".equalsIgnoreCase(tagName)) {
                errorLevel = childElement.getContent();
            } else if ("errormessage".equalsIgnoreCase(tagName)) {
                errorMessage = childElement.getContent();
            } else if ("url".equalsIgnoreCase(tagName)) {
                url = childElement.getContent();
            }
        }
    }
}
