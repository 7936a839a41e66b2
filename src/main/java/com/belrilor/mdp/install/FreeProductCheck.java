package com.belrilor.mdp.install;

import com.belrilor.mdp.art.DataSource;
import com.belrilor.mdp.art.Title;
import com.belrilor.mdp.art.TitleManager;
import com.belrilor.mdp.impl.WebConnector;
import nanoxml.XMLElement;
import com.belrilor.mdp.security.SerialNumber;
import com.belrilor.mdp.ui.AbstractController;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Retrieves the update information for the free resources.  The account is
 * verified first, then the list of free resources is requested from the web
 * server; the update request itself is the one of ProductUpdateCheck.
 * When only the free serial number is asked for (a voucher that downloads
 * free resources), the products are those of that serial number instead.
 * Follows the typical pattern to run as a background task: create the
 * instance, set the tracker, and then call run.
 */
public class FreeProductCheck extends ProductUpdateCheck
{
	/** The serial number of the free resources, stored by the voucher. */
	public static final String KEY_FREE_SERIALNUMBER = "/VoucherApplication/SerialNumber";

	/**
	 * False unless set; when true and no usable free serial number is stored, run() still falls
	 * back to the server's free list.
	 */
	private boolean onlyFreeSerialNumber;

	public FreeProductCheck(AbstractController controller)
	{
		super(controller);
	}

	/**
	 * Limits the check to the products of the free serial number.
	 */
	public void setOnlyFreeSerialNumber(boolean onlyFreeSerialNumber)
	{
		this.onlyFreeSerialNumber = onlyFreeSerialNumber;
	}

	public boolean getOnlyFreeSerialNumber()
	{
		return onlyFreeSerialNumber;
	}

	public void run()
	{
		clear();
		if (progressTracker != null)
		{
			progressTracker.start("Retrieving free resources info...");
			// Four steps: this one, one advanced in retrieveFreeProducts, and the rest in the
			// update request.
			progressTracker.update(0, 4, ++progressValue);
		}

		// The error flag is tested as well as the returned code; every early exit calls done()
		// before returning.
		if (verifyAccount(false) != ACCOUNTERROR_NO_ERROR || error)
		{
			done();
			return;
		}

		DownloadInfo[] products = null;
		if (onlyFreeSerialNumber)
			products = getFreeSerialNumberProducts();
		// Null here means no valid free serial number, so the server's list of free resources is
		// asked for instead.
		if (products == null)
			products = retrieveFreeProducts();
		// Null means the request or parse failed; an empty array is not null and still goes on to
		// the update request.
		if (error || products == null)
		{
			done();
			return;
		}

		setProducts(products);
		super.run();
	}

	/**
	 * The retrieved items keep the push date of their free product.
	 */
	protected void retrieveDownloadInfo()
	{
		super.retrieveDownloadInfo();
		// Runs after super.retrieveDownloadInfo() has built the items; items of a product without
		// a push date keep their own.
		for (Enumeration e = getDownloadDocumentIdEnumerator(); e.hasMoreElements(); )
		{
			String documentId = (String)e.nextElement();
			DownloadInfo downloadInfo = getDownloadInfo(documentId);
			Date pushDate = (downloadInfo == null) ? null : downloadInfo.getPushDate();
			if (pushDate != null)
			{
				DownloadItem[] downloadItems = getDownloadItems(documentId);
				for (int i = 0; i < downloadItems.length; i++)
					downloadItems[i].setPushDate(pushDate);
			}
		}
	}

	/**
	 * Gets the products of the free serial number.
	 * @return the products, or null if no valid free serial number is stored.
	 */
	private DownloadInfo[] getFreeSerialNumberProducts()
	{
		String serial = controller.getGlobalValue(KEY_FREE_SERIALNUMBER, null);
		if (serial == null || serial.trim().length() == 0)
			return null;

		DownloadInfo[] products;
		try
		{
			// Any failure to read the serial number or its products gives null, which makes run()
			// fall back to the server list.
			products = getProductsFor(new SerialNumber(serial.trim()));
		}
		catch (Exception e)
		{
			System.out.println("FreeProductCheck.getFreeSerialNumberProducts: " + e);
			return null;
		}
		for (int i = 0; i < products.length; i++)
			products[i].setFreeProduct(null, null, null);
		return products;
	}

	/**
	 * Requests the list of free resources from the web server.  A free
	 * resource that is installed is checked against its title; an installed
	 * resource that has an unlock code is left to the SubscriptionCheck.
	 * @return the products, or null on an error.
	 */
	private DownloadInfo[] retrieveFreeProducts()
	{
		InputStream is = null;
		try
		{
			is = WebConnector.postXml("http://" +
				controller.getGlobalValue(AbstractController.KEY_WEBSERVER, "updates.example") +
				OTA_URL, getFreeProductsXml());
			if (is == null)
				throw new IOException("Cannot open a connection to the web server");
			// Parsing is inside the try so a bad response is shown like a failed connection; the
			// finally advances progress once either way.
			return parseFreeProducts(is);
		}
		catch (Exception e)
		{
			showError("Cannot retrieve the free resources: ", e);
		}
		finally
		{
			DataSource.close(is);
			if (progressTracker != null)
				progressTracker.update(++progressValue);
		}
		return null;
	}

	private DownloadInfo[] parseFreeProducts(InputStream is) throws IOException
	{
		XMLElement rootElement = new XMLElement(new Hashtable(), true, true);
		// Read as UTF-8, the encoding the request declares.
		rootElement.parseFromReader(new InputStreamReader(is, "UTF-8"));

		Hashtable lookup = new Hashtable();
		Vector products = new Vector();
		TitleManager tm = TitleManager.getInstance();
		for (Enumeration children = rootElement.enumerateChildren(); children.hasMoreElements(); )
		{
			XMLElement product = (XMLElement)children.nextElement();
			// Other children are ignored; element names are compared without regard to case.
			if (!"product".equalsIgnoreCase(product.getName()))
				continue;

			String creatorId = null;
			String typeId = null;
			String tagLine = null;
			String tagUrl = null;
			String pushDate = null;
			for (Enumeration elements = product.enumerateChildren(); elements.hasMoreElements(); )
			{
				XMLElement element = (XMLElement)elements.nextElement();
				String name = element.getName();
				if ("creatorID".equalsIgnoreCase(name))
					creatorId = element.getContent();
				else if ("typeID".equalsIgnoreCase(name))
					typeId = element.getContent();
				else if ("tagline".equalsIgnoreCase(name))
					tagLine = element.getContent();
				else if ("tagurl".equalsIgnoreCase(name))
					tagUrl = element.getContent();
				else if ("pushdate".equalsIgnoreCase(name))
					pushDate = element.getContent();
			}
			// A product needs both ids; the document id is the trimmed creator id followed by the
			// type id, e.g. "AB" + "CD" gives "ABCD".
			if (creatorId == null || typeId == null)
				continue;
			creatorId = creatorId.trim();
			typeId = typeId.trim();
			String documentId = creatorId + typeId;
			// A document id listed twice keeps its first entry.
			if (lookup.containsKey(documentId))
				continue;

			DownloadInfo downloadInfo;
			Title title = tm.getTitle(documentId);
			// Not installed: the entry is built only from what the server sent.
			if (title == null)
				downloadInfo = new DownloadInfo(creatorId, typeId, tagLine, tagUrl, pushDate);
			else if (title.isOTAHidden() || controller.getUnlockCode(documentId) != null)
				continue;
			else
			{
				downloadInfo = new DownloadInfo(title);
				downloadInfo.setFreeProduct(tagLine, tagUrl, pushDate);
			}
			lookup.put(documentId, downloadInfo);
			products.addElement(downloadInfo);
		}

		DownloadInfo[] downloadInfos = new DownloadInfo[products.size()];
		products.copyInto(downloadInfos);
		return downloadInfos;
	}

	// build the free products request xml
	private byte[] getFreeProductsXml()
	{
		DataSource ds = DataSource.getInstance();
		StringBuffer xml = new StringBuffer();

		xml.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
		xml.append("<FreeProductsRequest>\n  <Header>\n    <version>2</version>\n    <readerkey>");
		xml.append(controller.getReaderKey());
		xml.append("</readerkey>\n    <deviceID>");
		xml.append(ds.getDeviceId());
		xml.append("</deviceID>\n    <os>");
		xml.append(ds.getOsId());
		xml.append("</os>\n    <Email>");
		xml.append(escapeXml(controller.getUserIdWithPrefix()));
		xml.append("</Email>\n    <CustomerID>");
		xml.append(controller.getCustomerID());
		xml.append("</CustomerID>\n    <device>");
		xml.append(ds.getDeviceName());
		xml.append("</device>\n  </Header>\n</FreeProductsRequest>\n");

		byte[] xml_bytes;
		try
		{
			// UTF-8 matches the declaration; the platform default encoding is used only if UTF-8
			// is unsupported.
			xml_bytes = xml.toString().getBytes("utf-8");
		}
		catch (UnsupportedEncodingException ueex)
		{
			System.out.println("FreeProductCheck.getFreeProductsXml: " + ueex);
			xml_bytes = xml.toString().getBytes();
		}
		return xml_bytes;
	}

	// escapes the characters that have a meaning in XML text
	private static String escapeXml(String text)
	{
		// A null user id gives an empty Email element.
		if (text == null)
			return "";
		StringBuffer sb = new StringBuffer(text.length());
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			if (c == '&')
				sb.append("&amp;");
			else if (c == '<')
				sb.append("&lt;");
			else if (c == '>')
				sb.append("&gt;");
			else if (c == '"')
				sb.append("&quot;");
			else if (c == '\'')
				sb.append("&apos;");
			else
				sb.append(c);
		}
		return sb.toString();
	}
}
