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
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Initial request: one response carries specialties, opted-in specialties, channel order and
 * products. Downloads use a flat path without the channel name.
 */
public class NativeMedAlertInitialRequest extends NativeMedAlertRequest
{

	/**
	 * Constructor
	 * @param controller A reference to the Controller
	 */
	public NativeMedAlertInitialRequest(AbstractController controller)
	{
		super(controller);
	}

	/**
	 * Connects to the web server and requests the initial MedAlert information.
	 * Parses the XML returned by the server; the resulting download items
	 * are stored in downloadItems.
	 */
	protected void requestNativeMedAlert()
	{
		InputStream is = null;

		try {
			is = WebConnector.postXml("http://" +
				controller.getGlobalValue(
				AbstractController.KEY_WEBSERVER, "www.vendor.example") +
				"/ota/ota.aspx", getNativeMedAlertRequest());

			if (is == null) {
				throw new IOException("Cannot open a connection to the web server");
			}

			// Replaced only on success. On failure the previous items, initially an empty array,
			// are kept.
			downloadItems = parseInitialAlertInfo(is);
		}
		catch (XMLParseException xpe) {
			// Malformed XML only sets the warning, and no section of the response is applied.
			System.out.println("ProductUpdateCheck.requestNativeMedAlert(DownloadInfo[]): " + xpe);
			warning = true;
		}
		catch (Exception e) {
			showError("Cannot retrieve Native MedAlert channel order information: ", e);
		}
		finally {
			DataSource.close(is);
		}
	}

	/**
	 * Parses and extracts product information from the XML data received from
	 * the web server.
	 *
	 * @return DownloadItem[] Contains the information about products that
	 * can be downloaded
	 * @param is Stream from which the data is read
	 */
	public DownloadItem[] parseInitialAlertInfo(InputStream is)
		throws XMLParseException, UnsupportedEncodingException, IOException
	{
		XMLElement rootElement = new XMLElement(new Hashtable(), true, true);
		rootElement.parseFromReader(new InputStreamReader(is, "UTF-8"));

		String server = null;
		String filePath = null;

		// Sections and server/filepath are read in a first pass, so <product> elements may come
		// before or after them in the document.
		for (Enumeration children = rootElement.enumerateChildren();
			children.hasMoreElements(); ) {
			XMLElement childElement = (XMLElement)children.nextElement();
			String name = childElement.getName().toLowerCase();

			if ("alertspecialties".equalsIgnoreCase(name)) {
				// These helpers share the controller, so what they parse lands in the same
				// application state.
				NativeMedAlertSpecialtiesRequest specRequest =
					new NativeMedAlertSpecialtiesRequest(controller);
				specRequest.parseSpecialtyData(childElement);
			}
			else if ("optedspecialties".equalsIgnoreCase(name)) {
				parseOptedInSpecialties(childElement);
			}
			else if ("alertchannelorder".equalsIgnoreCase(name)) {
				NativeMedAlertChannelRequest channelRequest =
					new NativeMedAlertChannelRequest(controller);
				channelRequest.parseChannelOrderData(childElement);
			}
			else if ("server".equalsIgnoreCase(name)) {
				// If absent, null is passed to every item as its server name.
				server = childElement.getContent();
			}
			else if ("filepath".equalsIgnoreCase(name)) {
				filePath = childElement.getContent();
			}
		}

		Vector localDownloadItems = new Vector();
		for (Enumeration children = rootElement.enumerateChildren();
			children.hasMoreElements(); ) {
			XMLElement childElement = (XMLElement)children.nextElement();
			String name = childElement.getName().toLowerCase();

			if ("product".equals(name)) {
				DownloadItem[] downloads = parseProductElement(childElement,
					server, filePath);
				for (int i = 0; i < downloads.length; i++) {
					DownloadItem item = downloads[i];
					// Overrides any <date> read from the filelist, so every item is dated at parse
					// time.
					Date today = Calendar.getInstance().getTime();
					item.setReleaseDate(today);
					localDownloadItems.addElement(item);
				}
			}
		}

		DownloadItem[] items = new DownloadItem[localDownloadItems.size()];
		localDownloadItems.copyInto(items);

		return items;
	}

	/**
	 * Flat layout with channelName unused: "files" and "a.pdb" give "files/a.pdb", where the
	 * parent puts the channel name between them.
	 */
	protected String getDownloadFilePath(String filePath, String channelName,
		XMLElement element) {
		return filePath + "/" + element.getContent();
	}

	/**
	 * Collects <specialty> contents in document order. With none, an empty array is passed to the
	 * manager.
	 */
	protected void parseOptedInSpecialties(XMLElement element)
	{
		Vector specialtiesNames = new Vector();
		for (Enumeration children = element.enumerateChildren();
			children.hasMoreElements(); ) {
			XMLElement childElement = (XMLElement)children.nextElement();
			String name = childElement.getName().toLowerCase();

			if ("specialty".equals(name)) {
				String specialty = (String)childElement.getContent();
				specialtiesNames.addElement(specialty);
			}
		}

		String[] specialties = new String[specialtiesNames.size()];
		specialtiesNames.copyInto( specialties );

		controller.getApplicationState();
		controller.getNativeMedAlertManager().saveOptedSpecialities(specialties);
	}

	/**
	 * Generates the data stream to be sent to the server in order to receive
	 * a list of products that can be downloaded.
	 *
	 * @return byte[] The information being sent
	 */
	protected byte[] getNativeMedAlertRequest()
	{
		// Unlike the other two requests, this header carries no CustomerID.
		StringBuffer sb = new StringBuffer();
		DataSource ds = DataSource.getInstance();
		controller.getApplicationState();

		sb.append( "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" );
		sb.append( "<AlertNativeInitialRequest>\n" );
		sb.append( "  <Header>\n    <version>2</version>\n    <readerkey>" );
		sb.append( controller.getReaderKey() );
		sb.append( "</readerkey>\n  <deviceID>" );
		sb.append( ds.getDeviceId() );
		sb.append( "</deviceID>\n    <os>" );
		sb.append( ds.getOsId() );
		sb.append( "</os>\n    <Email>" );
		sb.append( RecordUploadCheck.escapeXml( String.valueOf( controller.getUserIdWithPrefix() ) ) );
		sb.append( "</Email>\n    <device>" );
		sb.append( RecordUploadCheck.escapeXml( String.valueOf( ds.getDeviceName() ) ) );
		sb.append( "</device>\n  </Header>\n" );
		sb.append( "</AlertNativeInitialRequest>\n" );

		byte[] bytes = null;
		try {
			// Pass the name of the encoding to ensure the right encoding
			bytes = sb.toString().getBytes("utf-8");
		}
		catch ( UnsupportedEncodingException ueex ) {
			System.out.println( "ProductUpdateCheck.getProductXml: " + ueex );
			bytes = sb.toString().getBytes();
		}

		return bytes;

	}

	/**
	 * Thread entry point that requests and parses the initial MedAlert
	 * information.
	 */
	public void run()
	{
		// The request catches every Exception, so done() also runs after a failure.
		clear();
		requestNativeMedAlert();
		done();
	}

}
