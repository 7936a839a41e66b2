/*
 * Asks a web server for a list of alert specialties and saves the reply in the application state.
 * run clears, builds a UTF-8 XML request from the reader key, device fields and customer fields,
 * posts it, parses the reply, then calls done. The parser gathers every specialty child's text
 * into a string array, keeps the lastmodifiedon text and turns the request flag off. A parse error
 * sets the inherited warning flag, any other error goes to showError, and the stream is passed to
 * DataSource.close in finally either way.
 */
package com.belrilor.mdp.install;

import com.belrilor.mdp.art.DataSource;
import com.belrilor.mdp.impl.WebConnector;
import nanoxml.XMLElement;
import nanoxml.XMLParseException;
import com.belrilor.mdp.ui.AbstractController;
import com.belrilor.mdp.util.ApplicationState;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class NativeMedAlertSpecialtiesRequest extends ProductCheck {

	public static final String OptedInSpecialtiesList = "/NativeMedAlertSpecialtiesInitialRequest/OptedSpeciltiesList";
	/**
	 * Global key under which parseSpecialtyData stores the parsed specialty names as a string
	 * array.
	 */
	public static final String SpecialtiesList = "/NativeMedAlertSpecialtiesRequest/List";
	
	public NativeMedAlertSpecialtiesRequest(AbstractController controller) {
		super(controller);
	}
	
	/***
	 * requestNativeMedAlertSpecialties attempts to retrieve Native MedAlert channel order 
	 * information from the web server.
	 */
	protected void requestNativeMedAlertSpecialties() {
	    InputStream is = null;
	    try {
	        is = WebConnector.postXml("http://" + controller.getGlobalValue(AbstractController.KEY_WEBSERVER, "www.ota-server.example") + "/ota/ota.aspx", getNativeMedAlertRequest());
	        // Turns a null stream into an IOException so that it reaches the generic catch and is
	        // reported through showError.
	        if (is == null) {
	            throw new IOException("Cannot open a connection to the web server");
	        }

	        parseAlertSpecialtiesInfo(is);
	    }
	    catch (XMLParseException xpe) {
	    	System.out.println("ProductUpdateCheck.requestNativeMedAlert(DownloadInfo[]): " + xpe);
	        // Malformed XML is only printed and flagged as a warning. It is not reported through
	        // showError.
	        warning = true;
	        return;
	    }
	    catch (Exception e) {
	       showError("Cannot retrieve Native MedAlert channel order information: ", e);
	        return;
	    }
	    finally {
	        DataSource.close(is);
	    }
	}
	
	private void parseAlertSpecialtiesInfo(InputStream is) throws IOException {
		
	    //parse the inputStream
	    XMLElement rootElement = new XMLElement(new Hashtable(),true,true);
	    // The reply is always decoded as UTF-8.
	    rootElement.parseFromReader(new InputStreamReader(is, "UTF-8"));
	    
	    this.parseSpecialtyData(rootElement);

	}
	
	public void parseSpecialtyData(XMLElement rootElement) {
		
		Vector specialtiesNames = new Vector();
		String lastModifiedOn = "";
		
		Enumeration children = rootElement.enumerateChildren();
		while (children.hasMoreElements()) {
			XMLElement childElement = (XMLElement) children.nextElement();
			// Names are compared in lower case, so "Specialty" and "SPECIALTY" both match. Other
			// children are ignored, and if lastmodifiedon appears more than once, the last one
			// wins.
			String name = childElement.getName().toLowerCase();
			if ("specialty".equals(name)) {
				String specialty = childElement.getContent();
				specialtiesNames.addElement(specialty);
			} else if ("lastmodifiedon".equals(name)) {
				lastModifiedOn = childElement.getContent();
			}
		}

		// store the results
		String[] specialties = new String[specialtiesNames.size()];
		// Names keep the order of the document. With no specialty children the stored array is
		// empty.
		specialtiesNames.copyInto(specialties);
		ApplicationState state = controller.getApplicationState();
		// Reuses this request's controller state, so other code sees the new list and the cleared
		// flag right away.
		state.setGlobalStringArray(SpecialtiesList, specialties);
		
		//global storage of the lastModifiedOn value, empty if there was none
		state.setGlobalString("/NativeMedAlertRequest/Specialties/LastModifiedOn", lastModifiedOn);

		//reset the specialties request flag
		state.setGlobalBoolean("/NativeMedAlertRequest/Specialties", false);
	}
	
	/***
	 * 
	 * @return an XML string for posting to the web server
	 */
	protected byte[] getNativeMedAlertRequest() {
    	StringBuffer sb = new StringBuffer();
    	
        //build the request XML
        DataSource ds = DataSource.getInstance();
        sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
        sb.append("<AlertSpecialtiesRequest>\n");
        sb.append("  <Header>\n    <version>2</version>\n    <readerkey>");
        // Each inserted value is escaped so that characters in it cannot end or open tags in the
        // request.
        sb.append(escapeXml(controller.getReaderKey()));
        sb.append("</readerkey>\n  <deviceID>");
        sb.append(escapeXml(ds.getDeviceId()));
        sb.append("</deviceID>\n    <os>");
        sb.append(escapeXml(ds.getOsId()));
        sb.append("</os>\n    <Email>");
        sb.append(escapeXml(controller.getUserIdWithPrefix()));
        sb.append("</Email>\n    <CustomerID>");
        sb.append(escapeXml(controller.getCustomerID()));
        sb.append("</CustomerID>\n    <device>");
        sb.append(escapeXml(ds.getDeviceName()));
        sb.append("</device>\n  </Header>\n</AlertSpecialtiesRequest>\n");

        // write content to a byte array
        byte[] bytes ;
        try {
            // If UTF-8 were unsupported, the fallback encodes with the platform default charset.
            bytes = sb.toString().getBytes("utf-8");
        }
        catch (UnsupportedEncodingException ueex) {
            // something has gone terribly wrong
            System.out.println("ProductUpdateCheck.getProductXml: " + ueex);
            bytes = sb.toString().getBytes();
        }
        
        return bytes;
	}

	/**
	 * Escapes XML special characters so a value cannot alter the request structure.
	 */
	private static String escapeXml(Object value) {
		// String.valueOf turns a null value into the text "null", which is then sent as is.
		String text = String.valueOf(value);
		StringBuffer escaped = new StringBuffer(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// Replaces the five XML special characters with entities, for example "a<b&c" becomes
			// "a&lt;b&amp;c".
			switch (c) {
			case '&':
				escaped.append("&amp;");
				break;
			case '<':
				escaped.append("&lt;");
				break;
			case '>':
				escaped.append("&gt;");
				break;
			case '"':
				escaped.append("&quot;");
				break;
			case '\'':
				escaped.append("&apos;");
				break;
			default:
				escaped.append(c);
			}
		}
		return escaped.toString();
	}
	
    /**
     * Execute Native MedAlert specialties request.
     */
    @Override
    public void run() {
        // Clears first, then runs the request, which catches its own exceptions, so done is
        // reached on success and on handled failure.
        clear();
        requestNativeMedAlertSpecialties();
        done();
    }
}
