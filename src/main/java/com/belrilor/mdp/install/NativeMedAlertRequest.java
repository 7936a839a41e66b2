/*
 * Posts an XML header describing this reader and device to the web server's /ota/ota.aspx page,
 * parses the reply, and keeps the resulting download items in downloadItems. The parse makes two
 * passes over the root's children. The first pass records server and filepath and handles the
 * specialties, countnewalerts and channelorder elements, which write flags and a day count into
 * the controller's application state. The second pass builds items from product elements.
 * Afterwards, getDownloadItems marks each stored item as included or not by comparing its version
 * with a saved per-document channel version. run calls clear, requestNativeMedAlert and done, in
 * that order.
 */
package com.belrilor.mdp.install;

import com.belrilor.mdp.art.DataSource;
import com.belrilor.mdp.art.Version;
import com.belrilor.mdp.impl.ArraysImpl;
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

public class NativeMedAlertRequest extends ProductCheck
{

	/**
	 * Set to true by parseChannelOrder only when the server's channel-order timestamp differs from
	 * the saved one, and removed at the start of every parse.
	 */
	public static final String NeedsChannelOrderRequest = 
		"/NativeMedAlertRequest/ChannelOrder";
	/**
	 * Same key that NativeMedAlertChannelRequest.parseChannelOrderData writes, so a completed
	 * channel-order request clears the next mismatch.
	 */
	public static final String ChannelOrderLastModifiedOn = 
		"/NativeMedAlertRequest/ChannelOrder/LastModifiedOn";
	/**
	 * Used as the second argument to getStringValue, together with an item's document id, to look
	 * up the last stored version of that item.
	 */
	public static final String ChannelVersion = "/NativeMedAlertRequest/Channel";
	public static final String NeedsSpecialtiesRequest = 
		"/NativeMedAlertRequest/Specialties";
	public static final String SpecialtiesLastModifiedOn = 
		"/NativeMedAlertRequest/Specialties/LastModifiedOn";
	/**
	 * Holds the server's days value, or 1 when the value is not an integer.
	 */
	public static final String CountNewAlertsDays =
		"/NativeMedAlertRequest/CountNewMedAlertDays";

	/**
	 * Starts empty so getDownloadItems returns an empty array if no reply was ever parsed. A
	 * failed request keeps the previous array.
	 */
	protected DownloadItem[] downloadItems = new DownloadItem[0];
	/**
	 * Constructor
	 * @param controller A reference to the Controller
	 */
	public NativeMedAlertRequest(AbstractController controller)
	{
		super(controller);
	}

	/**
	 * Connects to the web server and requests the MedAlert information.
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

			// Turns a missing stream into an IOException so the general handler reports it through
			// showError instead of going on to parse null.
			if (is == null) {
				throw new IOException("Cannot open a connection to the web server");
			}

			downloadItems = parseAlertsDownloadInfo(is);
		}
		catch (XMLParseException xpe) {
			// A malformed reply only raises the warning flag, with no error dialog. downloadItems
			// is left unchanged.
			System.out.println("ProductUpdateCheck.requestNativeMedAlert(DownloadInfo[]): " + xpe);
			warning = true;
		}
		catch (Exception e) {
			showError("Cannot retrieve Native MedAlert channel order information: ", e);
		}
		finally {
			// Runs on success and on both failure paths, so the stream is closed whichever way the
			// request ends.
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
	private DownloadItem[] parseAlertsDownloadInfo(InputStream is)
		throws XMLParseException, UnsupportedEncodingException, IOException
	{
		XMLElement rootElement = new XMLElement(new Hashtable(), true, true);
		rootElement.parseFromReader(new InputStreamReader(is, "UTF-8"));

		String server = null;
		String filePath = null;

		// First pass. It must finish before products are built, so that server and filePath are
		// known even when a product element comes before them.
		for (Enumeration children = rootElement.enumerateChildren();
			children.hasMoreElements(); ) {
			XMLElement childElement = (XMLElement)children.nextElement();
			String name = childElement.getName().toLowerCase();

			// Names are lowercased above, so tag matching ignores case.
			if ("specialties".equals(name)) {
				parseSpecialties(childElement);
			}
			else if ("countnewalerts".equals(name)) {
				parseCountNewAlerts(childElement);
			}
			else if ("channelorder".equals(name)) {
				parseChannelOrder(childElement);
			}
			else if ("server".equals(name)) {
				server = childElement.getContent();
			}
			else if ("filepath".equals(name)) {
				filePath = childElement.getContent();
			}
		}

		Vector localDownloadItems = new Vector();
		// Second pass. Only product elements matter here; each one can give several items, which
		// are kept in document order.
		for (Enumeration children = rootElement.enumerateChildren();
			children.hasMoreElements(); ) {
			XMLElement childElement = (XMLElement)children.nextElement();
			String name = childElement.getName().toLowerCase();

			if ("product".equals(name)) {
				DownloadItem[] downloads = parseProductElement(childElement,
					server, filePath);
				for (int i = 0; i < downloads.length; i++) {
					localDownloadItems.addElement(downloads[i]);
				}
			}
		}

		DownloadItem[] items = new DownloadItem[localDownloadItems.size()];
		localDownloadItems.copyInto(items);

		return items;
	}

	/**
	 * Removing the flag first means it stays absent when lastmodifiedon is missing or equals the
	 * saved value. Example: saved "A", server "B" gives true; nothing saved also gives true.
	 */
	private void parseChannelOrder(XMLElement element)
	{
		ApplicationState state = controller.getApplicationState();
		String savedLastModifiedOn =
			state.getGlobalString(ChannelOrderLastModifiedOn);
		state.removeGlobalKey(NeedsChannelOrderRequest);

		for (Enumeration children = element.enumerateChildren();
			children.hasMoreElements(); ) {
			XMLElement childElement = (XMLElement)children.nextElement();
			String name = childElement.getName().toLowerCase();

			if ("lastmodifiedon".equals(name)) {
				String lastModifiedOn = (String)childElement.getContent();
				if (savedLastModifiedOn == null ||
					!lastModifiedOn.equals(savedLastModifiedOn)) {
					state.setGlobalBoolean(NeedsChannelOrderRequest, true);
				}
			}
		}

	}

	private void parseCountNewAlerts(XMLElement element)
	{
		ApplicationState state = controller.getApplicationState();

		for (Enumeration children = element.enumerateChildren();
			children.hasMoreElements(); ) {
			XMLElement childElement = (XMLElement)children.nextElement();
			String name = childElement.getName().toLowerCase();

			// Integer.parseInt throws NumberFormatException for null or non-numeric content, so an
			// empty days element also stores 1.
			if ("days".equals(name)) {
				String days = (String)childElement.getContent();
				try {
					int d = Integer.parseInt(days);
					state.setGlobalInt(CountNewAlertsDays, d);
				}
				catch (NumberFormatException e) {
					state.setGlobalInt(CountNewAlertsDays, 1);
				}
			}
		}
	}

	/**
	 * Uses the same removal-then-compare scheme as parseChannelOrder, but with the specialties
	 * keys.
	 */
	private void parseSpecialties(XMLElement element)
	{
		ApplicationState state = controller.getApplicationState();
		String savedLastModifiedOn =
			state.getGlobalString(SpecialtiesLastModifiedOn);
		state.removeGlobalKey(NeedsSpecialtiesRequest);

		for (Enumeration children = element.enumerateChildren();
			children.hasMoreElements(); ) {
			XMLElement childElement = (XMLElement)children.nextElement();
			String name = childElement.getName().toLowerCase();

			if ("lastmodifiedon".equals(name)) {
				String lastModifiedOn = (String)childElement.getContent();
				if (savedLastModifiedOn == null ||
					!lastModifiedOn.equals(savedLastModifiedOn)) {
					state.setGlobalBoolean(NeedsSpecialtiesRequest, true);
				}
			}
		}
	}

	/*
	 * Parses the <filelist> elements of each <subset> of a product into a set
	 * of DownloadItems, sorted by version.
	 */
	protected DownloadItem[] parseProductElement(XMLElement element,
		String server, String filePath)
	{
		// Product-level fields. When a tag repeats, the last occurrence wins.
		String creatorID = null;
		String typeID = null;
		String channelName = null;
		String description = null;

		for (Enumeration children = element.enumerateChildren();
			children.hasMoreElements(); ) {
			XMLElement childElement = (XMLElement)children.nextElement();
			String name = childElement.getName().toLowerCase();

			if ("creatorid".equals(name)) {
				creatorID = (String)childElement.getContent();
			}
			else if ("typeid".equals(name)) {
				typeID = (String)childElement.getContent();
			}
			else if ("name".equals(name)) {
				channelName = (String)childElement.getContent();
			}
			else if ("description".equals(name)) {
				description = (String)childElement.getContent();
			}
		}

		DownloadItem[] items = new DownloadItem[0];

		for (Enumeration children = element.enumerateChildren();
			children.hasMoreElements(); ) {
			XMLElement childElement = (XMLElement)children.nextElement();
			String name = childElement.getName().toLowerCase();

			// Each subset grows the array by copying. Example: subsets with 3 and then 2 filelists
			// give 5 items, the first three from the first subset. Product fields are copied onto
			// every item after parseFileList has filled the per-file fields.
			if ("subset".equals(name)) {
				Vector downloadItemsVector = new Vector();
				addSubset(childElement, channelName, filePath, downloadItemsVector);
				DownloadItem[] newItems = new DownloadItem[items.length +
					downloadItemsVector.size()];
				System.arraycopy(items, 0, newItems, 0, items.length);
				for (int i = 0; i < downloadItemsVector.size(); i++) {
					DownloadItem item = (DownloadItem)
						downloadItemsVector.elementAt(i);
					item.setCreatorId(creatorID);
					item.setTypeId(typeID);
					item.setProductName(description);
					item.setProductKey(channelName);
					item.setServerName(server);
					newItems[items.length + i] = item;
				}
				items = newItems;
			}

		}

		// The final order comes from DownloadItem.VersionComparator, not from document order.
		ArraysImpl.sort(items, new DownloadItem.VersionComparator());

		return items;

	}

	/**
	 * Adds one DownloadItem per filelist child, even if that filelist has no recognised tags.
	 */
	private void addSubset(XMLElement element, String channelName, String filePath,
		Vector downloadItemsVector)
	{
		for (Enumeration children = element.enumerateChildren();
			children.hasMoreElements(); ) {
			XMLElement childElement = (XMLElement)children.nextElement();
			String name = childElement.getName().toLowerCase();

			if ("filelist".equals(name)) {
				DownloadItem item = new DownloadItem();
				parseFileList(childElement, item, channelName, filePath);
				downloadItemsVector.addElement(item);
			}
		}
	}

	protected String getDownloadFilePath(String filePath, String channelName,
		XMLElement element) {
		// Example: filePath "files", channel "Cardio", content "a.pdb" gives "files/Cardio/a.pdb".
		return filePath + "/" + channelName +
			"/" + element.getContent();
	}

	/*
	 * File name, size, version and date come from the filelist, others come from the product.
	 */
	protected DownloadItem parseFileList(XMLElement element, DownloadItem item,
		String channelName, String filePath)
	{
		// Only the per-file fields are set here. A repeated tag overwrites the earlier value.
		for (Enumeration children = element.enumerateChildren();
			children.hasMoreElements(); ) {
			XMLElement childElement = (XMLElement)children.nextElement();
			String name = childElement.getName().toLowerCase();

			if ("file".equals(name)) {
				item.setFileName(getDownloadFilePath(filePath, channelName,
					childElement));
			}
			else if ("filesize".equals(name)) {
				item.setFileSize((String)childElement.getContent());
			}
			else if ("devicesize".equals(name)) {
				item.setDeviceSize((String)childElement.getContent());
			}
			else if ("version".equals(name)) {
				item.setVersion((String)childElement.getContent());
			}
			else if ("date".equals(name)) {
				item.setReleaseDate((String)childElement.getContent());
			}
		}

		return item;
	}

	public DownloadItem[] getDownloadItems(boolean eligibleOnly) {

		ApplicationState state = controller.getApplicationState();

		// Updates the stored items in place and returns the same array, so callers share and see
		// these included flags.
		for (int i=0; i<downloadItems.length; i++) {
			DownloadItem item = downloadItems[i];
			String dwItemDocumentId = item.getDocumentId();
			Version dwItemVersion = item.getVersion();

			// Include only items newer than the saved channel version
			String version = state.getStringValue(dwItemDocumentId, ChannelVersion);
			Version savedStateVersion =  new Version(version);
			// The comparison is strict. Example: saved 1.2 and item 1.3 means included, while item
			// 1.2 means excluded.
			if ( dwItemVersion.greaterThan(savedStateVersion) ) {
				item.setIncluded(true);
			}
			else {
				item.setIncluded(false);
			}
		}

		return downloadItems;
	}

	/**
	 * Generates the data stream to be sent to the server in order to receive
	 * a list of products that can be downloaded.
	 *
	 * @return byte[] The information being sent
	 */
	protected byte[] getNativeMedAlertRequest()
	{
		// The XML is assembled by hand. Device id, email, customer id and device name pass through
		// String.valueOf and escapeXml, so a null value is sent as the text "null".
		StringBuffer sb = new StringBuffer();
		DataSource ds = DataSource.getInstance();

		sb.append( "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" );
		sb.append( "<AlertNativeRequest>\n" );
		sb.append( "  <Header>\n    <version>2</version>\n    <readerkey>" );
		sb.append( controller.getReaderKey() );
		sb.append( "</readerkey>\n  <deviceID>" );
		sb.append( RecordUploadCheck.escapeXml( String.valueOf( ds.getDeviceId() ) ) );
		sb.append( "</deviceID>\n    <os>" );
		sb.append( ds.getOsId() );
		sb.append( "</os>\n    <Email>" );
		sb.append( RecordUploadCheck.escapeXml( String.valueOf( controller.getUserIdWithPrefix() ) ) );
		sb.append( "</Email>\n    <CustomerID>" );
		sb.append( RecordUploadCheck.escapeXml( String.valueOf( controller.getCustomerID() ) ) );
		sb.append( "</CustomerID>\n    <device>" );
		sb.append( RecordUploadCheck.escapeXml( String.valueOf( ds.getDeviceName() ) ) );
		sb.append( "</device>\n  </Header>\n" );
		sb.append( "</AlertNativeRequest>\n" );

		byte[] bytes = null;
		// UTF-8 matches the encoding declared in the XML prolog. If it were unavailable, the
		// fallback uses the platform default charset.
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
	 * Thread entry point that requests and parses the MedAlert download
	 * information.
	 */
	public void run()
	{
		// clear comes before the request and done after it, so done runs even when the request
		// only logged or reported an error.
		clear();
		requestNativeMedAlert();
		done();
	}

}
