package com.belrilor.mdp.install;

import com.belrilor.mdp.art.DataSource;
import com.belrilor.mdp.impl.WebConnector;
import nanoxml.XMLElement;
import nanoxml.XMLParseException;
import com.belrilor.mdp.ui.AbstractController;
import com.belrilor.mdp.util.ApplicationState;
import com.belrilor.mdp.util.DateUtils;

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
 * Fetches the channel order and stores the full list in document order, the sponsored subset and
 * the list's last-modified stamp in the application state.
 */
public class NativeMedAlertChannelRequest extends ProductCheck
{

	public static final String ChannelOrderList = "/NativeMedAlert/ChannelOrder/List/";
	public static final String SponsoredChannelList =
		"/NativeMedAlert/ChannelOrder/SponsoredList/";
	public static final String KEY_ELIGIBLE_MEDALERTREQUEST_DATE =
		"/Controller/EligibleMedAlertRequestDate";

	/**
	 * Constructor
	 * @param controller A reference to the Controller
	 */
	public NativeMedAlertChannelRequest(AbstractController controller)
	{
		super(controller);
	}

	/**
	 * Connects to the web server and requests the MedAlert channel order.
	 * Parses the XML returned by the server and stores the channel lists
	 * in the application state.
	 */
	protected void requestNativeMedAlertChannelOrder()
	{
		InputStream is = null;

		try {
			is = WebConnector.postXml("http://" +
				controller.getGlobalValue(
				AbstractController.KEY_WEBSERVER, "www.vendor.example") +
				"/ota/ota.aspx", getNativeMedAlertRequest());

			// A null stream becomes an IOException so the general handler below reports it.
			if (is == null) {
				throw new IOException("Cannot open a connection to the web server");
			}

			parseAlertChannelOrderInfo(is);
		}
		catch (XMLParseException xpe) {
			// Malformed XML only sets the warning; parsing fails before anything is stored, so the
			// saved lists stay unchanged.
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
	 * Parses the channel order information from the XML data received from
	 * the web server.
	 *
	 * @param is Stream from which the data is read
	 */
	private void parseAlertChannelOrderInfo(InputStream is)
		throws IOException
	{
		XMLElement rootElement = new XMLElement(new Hashtable(), true, true);
		rootElement.parseFromReader(new InputStreamReader(is, "UTF-8"));

		parseChannelOrderData(rootElement);
	}

	/**
	 * Public so the initial request can pass its <alertchannelorder> element. Names match in any
	 * letter case, and each call replaces both lists, even with empty arrays.
	 */
	public void parseChannelOrderData(XMLElement rootElement)
	{
		Vector channelNames = new Vector();
		Vector sponsoredChannelNames = new Vector();
		String lastModifiedOn = "";
		for (Enumeration children = rootElement.enumerateChildren();
			children.hasMoreElements(); ) {
			XMLElement childElement = (XMLElement)children.nextElement();
			String name = childElement.getName().toLowerCase();

			if ("channel".equals(name)) {
				addChannelInfo(childElement, channelNames, sponsoredChannelNames);
			}
			else if ("lastmodifiedon".equals(name)) {
				lastModifiedOn = (String)childElement.getContent();
			}
		}

		String[] channels = new String[channelNames.size()];
		channelNames.copyInto( channels );

		String[] sponsoredChannels = new String[sponsoredChannelNames.size()];
		sponsoredChannelNames.copyInto( sponsoredChannels );

		ApplicationState state = controller.getApplicationState();
		state.setGlobalStringArray(ChannelOrderList, channels);
		state.setGlobalStringArray(SponsoredChannelList, sponsoredChannels);
		// Same key as NativeMedAlertRequest.ChannelOrderLastModifiedOn, which the regular request
		// compares with the server's stamp. When the stamp is absent, an empty string is stored.
		state.setGlobalString("/NativeMedAlertRequest/ChannelOrder/LastModifiedOn",
			lastModifiedOn);
	}

	/**
	 * A repeated name is added twice. Any <sponsored> child marks the channel sponsored, whatever
	 * its content.
	 */
	private void addChannelInfo(XMLElement element, Vector channelNames,
		Vector sponsoredChannelNames)
	{
		String channelName = null;
		boolean isSponsored = false;

		for (Enumeration children = element.enumerateChildren();
			children.hasMoreElements(); ) {
			XMLElement childElement = (XMLElement)children.nextElement();
			String name = childElement.getName().toLowerCase();

			if ("name".equals(name)) {
				channelName = (String)childElement.getContent();
			}
			else if ("sponsored".equals(name)) {
				isSponsored = true;
			}
		}

		channelNames.addElement(channelName);
		if (isSponsored) {
			sponsoredChannelNames.addElement(channelName);
		}

		ApplicationState state = controller.getApplicationState();

		//If the key does not exist, create it.
		if (!state.containsGlobalKey(KEY_ELIGIBLE_MEDALERTREQUEST_DATE + "/" + 
			channelName)) {
			// Non-sponsored channels become eligible from one week before today,
			// sponsored channels from the epoch
			Calendar cal = Calendar.getInstance();
			// Written only while the key is missing, so a channel keeps its first date even if its
			// sponsorship changes.
			Date today = cal.getTime();
			long startOfMovingDay = DateUtils.startOfDay(today.getTime());
			if (!isSponsored) {
				// 7 × 86,400,000 = 604,800,000 ms is exactly 168 hours, so across a
				// daylight-saving change the result is an hour off local midnight.
				startOfMovingDay -= 604800000L; // one week in milliseconds
			}
			else {
				// Zero is the epoch, so every date falls after it.
				startOfMovingDay = 0;
			}
			state.setGlobalLong(KEY_ELIGIBLE_MEDALERTREQUEST_DATE + "/" + 
				channelName, startOfMovingDay);
		}
	}

	/**
	 * Generates the data stream to be sent to the server in order to receive
	 * the MedAlert channel order.
	 *
	 * @return byte[] The information being sent
	 */
	protected byte[] getNativeMedAlertRequest()
	{
		StringBuffer sb = new StringBuffer();
		DataSource ds = DataSource.getInstance();

		sb.append( "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" );
		sb.append( "<AlertChannelOrderRequest>\n" );
		sb.append( "  <Header>\n    <version>2</version>\n    <readerkey>" );
		sb.append( controller.getReaderKey() );
		sb.append( "</readerkey>\n  <deviceID>" );
		sb.append( ds.getDeviceId() );
		sb.append( "</deviceID>\n    <os>" );
		sb.append( ds.getOsId() );
		sb.append( "</os>\n    <Email>" );
		sb.append( RecordUploadCheck.escapeXml( String.valueOf( controller.getUserIdWithPrefix() ) ) );
		sb.append( "</Email>\n    <CustomerID>" );
		sb.append( RecordUploadCheck.escapeXml( String.valueOf( controller.getCustomerID() ) ) );
		sb.append( "</CustomerID>\n    <device>" );
		sb.append( RecordUploadCheck.escapeXml( String.valueOf( ds.getDeviceName() ) ) );
		sb.append( "</device>\n  </Header>\n" );
		sb.append( "</AlertChannelOrderRequest>\n" );

		byte[] bytes = null;
		try {
			// Pass the name of the encoding to ensure the right encoding
			bytes = sb.toString().getBytes("utf-8");
		}
		catch ( UnsupportedEncodingException ueex ) {
			// Java platforms must support UTF-8, so this branch is not expected to run.
			System.out.println( "ProductUpdateCheck.getProductXml: " + ueex );
			bytes = sb.toString().getBytes();
		}

		return bytes;

	}

	/**
	 * Thread entry point that requests and stores the MedAlert channel order.
	 */
	public void run()
	{
		// The request catches every Exception, so done() also runs after a failure.
		clear();
		requestNativeMedAlertChannelOrder();
		done();
	}

}
