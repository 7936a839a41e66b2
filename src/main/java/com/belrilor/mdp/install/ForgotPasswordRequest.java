/*
 * Posts a small XML header (reader key, device, OS and the account email) to the forgot-password
 * path of the account server and turns the reply into a numeric level and a message. run builds
 * the body with getRequestXml, parseResponse stores errorLevel and errorMessage from the reply's
 * top-level tags, and run then derives the level handed to the listener. Any exception on the way,
 * in building, posting or parsing, replaces the message with the connection-failure text. The
 * listener is read once, after all this; if none is set, the result is dropped.
 */
package com.belrilor.mdp.install;

import com.belrilor.mdp.art.DataSource;
import com.belrilor.mdp.impl.WebConnector;
import nanoxml.XMLElement;
import com.belrilor.mdp.ui.AbstractController;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Asks the account server to send the password of an account to its e-mail
 * address.  Runs as its own thread; the listener gets the errorlevel (0 when
 * the password was sent) and the errormessage of the reply.
 */
public class ForgotPasswordRequest extends Thread {
    /**
     * Appended to the account server host read from the controller's globals.
     */
    public static final String FORGOTPASSWORD_URL = "/android/fp/";

    private boolean error;
    private String errorLevel;
    private String errorMessage;
    private ForgotPasswordRequestListener listener;
    private AbstractController controller;
    private String email;

    public ForgotPasswordRequest(AbstractController controller, String email) {
        this.controller = controller;
        this.email = email;
    }

    public void setForgotPasswordRequestListener(ForgotPasswordRequestListener listener) {
        this.listener = listener;
    }

    public void run() {
        InputStream is = null;
        try {
            is = WebConnector.postXml(
                    "http://" + controller.getGlobalValue(AbstractController.KEY_ACCOUNT_SERVER, "account.provider.example") + FORGOTPASSWORD_URL,
                    getRequestXml());

            if (is == null)
                throw new IOException("Cannot open a connection to the web server");

            parseResponse(is);

        } catch (Exception e) {
            // The exception is only logged; the user sees the fixed text set below.
            System.out.println("ForgotPasswordRequest.run: " + e);
            error = true;
            errorMessage = "Cannot open a connection to the web server";
        } finally {
            DataSource.close(is);
        }

        // A failed request, or a reply without a numeric errorlevel, is level 1
        int level = 1;
        if (!error && errorLevel != null) {
            try {
                // Trimming lets a padded reply such as " 0\n" count as level 0, meaning success.
                level = Integer.parseInt(errorLevel.trim());
            } catch (NumberFormatException nfe) {
                level = 1;
            }
        }
        // A level of 0 keeps whatever message came back; any other level with a null or blank
        // message gets this default, so a failure never reaches the listener without text.
        if (level != 0 && (errorMessage == null || errorMessage.trim().length() == 0))
            errorMessage = "Your password could not be sent.  Please try again later.";

        // Runs on this request's thread, not on the thread that started it.
        if (listener != null)
            listener.requestCompleted(level, errorMessage);
    }

    private byte[] getRequestXml() {
        DataSource ds = DataSource.getInstance();
        StringBuffer sb = new StringBuffer();
        sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
        sb.append("<ForgotPasswordRequest>\n");
        sb.append("<Header>\n");
        sb.append("<version>2</version>\n");
        sb.append("<readerkey>" + controller.getReaderKey() + "</readerkey>\n");
        sb.append("<deviceID>" + ds.getDeviceId() + "</deviceID>\n");
        sb.append("<os>" + ds.getOsId() + "</os>\n");
        // The email is trimmed before the controller adds its prefix; a null email throws here
        // inside run's try and is reported as a connection failure.
        sb.append("<Email>" + RecordUploadCheck.escapeXml(controller.getUserIdWithPrefix(email.trim())) + "</Email>\n");
        sb.append("<device>" + RecordUploadCheck.escapeXml(String.valueOf(ds.getDeviceName())) + "</device>\n");
        sb.append("</Header>\n");
        sb.append("</ForgotPasswordRequest>");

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

        // Only the root's direct children are read, tag names match in any case, and a repeated
        // tag keeps its last content.
        for (Enumeration children = rootElement.enumerateChildren(); children.hasMoreElements(); ) {
            XMLElement childElement = (XMLElement) children.nextElement();
            String tagName = childElement.getName();
            if ("errorlevel".equalsIgnoreCase(tagName)) {
                errorLevel = childElement.getContent();
            } else if ("errormessage".equalsIgnoreCase(tagName)) {
                errorMessage = childElement.getContent();
            }
        }
    }
}
