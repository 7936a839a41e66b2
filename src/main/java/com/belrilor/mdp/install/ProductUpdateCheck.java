/*
 * Asks an update web service which of a set of products, and the reader itself, have newer
 * downloads, and sorts the answers into out-of-date and up-to-date items. run, or the static
 * helper, first posts one XML request that lists every product. The parsed reply fills the item
 * lists, the group list, the replacement table and the per-document item table, and any product
 * the reply left out is then asked about on its own. Products missing from the lookup built by
 * setProducts are ignored. Results are read back through the getters, which return null after an
 * error; run also chains the CME, email-me and email-attachment checks and passes the progress
 * counter along to each.
 */
package com.belrilor.mdp.install;

import com.belrilor.mdp.art.DataSource;
import com.belrilor.mdp.art.Title;
import com.belrilor.mdp.art.TitleManager;
import com.belrilor.mdp.art.Version;
import com.belrilor.mdp.impl.ArraysImpl;
import com.belrilor.mdp.impl.ComparatorImpl;
import com.belrilor.mdp.impl.WebConnector;
import nanoxml.XMLElement;
import nanoxml.XMLParseException;
import com.belrilor.mdp.security.UnlockCode;
import com.belrilor.mdp.ui.AbstractController;
import com.belrilor.mdp.util.ApplicationState;
import com.belrilor.mdp.util.TypeConversions;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Retrieves information on updates for one or more
 * products.  The update information is stored and
 * can be retrieved using one of the getXxx methods.
 * Follows the typical pattern to run as a background
 * task: create the instance, set the tracker,
 * and then call run.
 */

public class ProductUpdateCheck extends ProductCheck
{
	// the products to check
	private DownloadInfo[] downloadInfoList;
	/**
	 * Maps document id to DownloadInfo and is rebuilt by setProducts; addProductItems uses it to
	 * decide whether a product in the reply belongs to this check.
	 */
	private Hashtable downloadInfoLookup;
	// the list of items out of date
	private Vector outOfDateItems = new Vector();
	// the list of items up to date
	private Vector upToDateItems = new Vector();
	// lookup table of document id to DownloadItem[] -
	// necessary for linking the upgrades to the correct
	// products
	private Hashtable downloadItemLookup = new Hashtable();
	// the group items
	private Vector groupItems = new Vector();
	// lookup table of document id to replacement documents
	private Hashtable replacementLookup = new Hashtable();

	/**
	 * Retrieves update information for a single product.
	 *
	 * @param controller the controller used to access product values.
	 * @param downloadItem the item to retrieve.  The downloadInfo instance
	 * must be set for the DownloadItem instance class.  The DownloadItem
	 * instance is updated with the new version information if it is out of date.
	 */
	static public void retrieveDownloadInfo(AbstractController controller, DownloadItem downloadItem)
	{
		// Uses the protected instance retrieval rather than run, so no progress tracker and no CME
		// or email checks are involved; the new instance starts with empty lists, so no clear is
		// needed.
		ProductUpdateCheck check = new ProductUpdateCheck(controller, new DownloadInfo[] { downloadItem.getDownloadInfo() });
		check.retrieveDownloadInfo();
		// Passing false skips the unlock test, but eligible still drops items hidden in downloads;
		// downloadItem is updated only when exactly one out-of-date item came back, so a product
		// the server reports as current leaves it unchanged.
		Vector out_of_date_items = check.getOutOfDateItems(false);
		if ((out_of_date_items != null) && (out_of_date_items.size() == 1))
			downloadItem.copyFrom((DownloadItem)out_of_date_items.firstElement());
	}

	/**
	 * Leaves the product list unset; a subclass using this constructor must call setProducts
	 * before any retrieval, because retrieveDownloadInfo and run read downloadInfoList.
	 */
	protected ProductUpdateCheck(AbstractController controller)
	{
		super(controller);
	}

	public ProductUpdateCheck(AbstractController controller, DownloadInfo[] downloadInfoList)
	{
		super(controller);
		setProducts(downloadInfoList);
	}

	/**
	 * Returns the array of products that are to
	 * be checked.
	 *
	 * @return the array of products.
	 */
	public DownloadInfo[] getProducts()
	{
		return downloadInfoList;
        }

	/**
	 * Returns an array of DownloadGroup instances
	 * encapsulating the out of date DownloadItem
	 * instances.  Groups are synthesized from the
	 * set of group items combined with the out of
	 * date DownloadItem instances.
	 *
	 * @param eligibleOnly if true, returns only
	 * download items that are eligible for download,
	 * false includes locked items too.
	 * @return the download groups.
	 */
	public DownloadGroup[] getDownloadGroups(boolean eligibleOnly)
	{
		DownloadGroup[] download_groups_array;

		// null, not an empty array, tells the caller that the last retrieval failed.
		if (error)
			download_groups_array = null;
		else
		{
			// get the updated items
			Vector downloadItems = getOutOfDateItems(eligibleOnly);
			// sort out which are yet to be assigned to a group
			int n = downloadItems.size();
			// workItems starts as a copy and is handed to each group alongside the full list;
			// whatever is still in it after the group loop is treated as ungrouped.
			Vector workItems = new Vector(n);
			for (int i = 0; i < n; i++)
				workItems.addElement(downloadItems.elementAt(i));
			// loop through the group items first
			Vector downloadGroups = new Vector();
			for (int i = 0, n2 = groupItems.size(); i < n2; i++)
			{
				DownloadGroup group = (DownloadGroup)groupItems.elementAt(i);
				// A server-defined group is kept only when extractGroupedItems returns true for
				// the current out-of-date items.
				if (group.extractGroupedItems(downloadItems, workItems))
					downloadGroups.addElement(group);
			}
			// loop through remaining out of date items and
			// use the information to create unique groups
			for (int i = 0, n2 = workItems.size(); i < n2; i++)
			{
				DownloadItem downloadItem = (DownloadItem)workItems.elementAt(i);
				// Each item left in workItems becomes its own one-item group.
				downloadGroups.addElement(new DownloadGroup(downloadItem));
			}
			// create the download groups array
			download_groups_array = new DownloadGroup[downloadGroups.size()];
			downloadGroups.copyInto(download_groups_array);

			// Groups are sorted by toString ignoring case, so "beta" comes before "Gamma",
			// although plain String order would put the uppercase "Gamma" first.
			ArraysImpl.sort(download_groups_array, new ComparatorImpl() {
				public int compare(Object o1, Object o2) {
					return o1.toString().toLowerCase().compareTo(o2.toString().toLowerCase());
				}
			});


		}

		return download_groups_array;
	}

	public void run()
	{
		// Resets results from any earlier run so repeated runs don't accumulate items.
		clear();
		if (progressTracker != null)
		{
			progressTracker.start("Retrieving update info...");
			// The total is one step per product plus six; progressValue is raised here, then again
			// by addProductItems for each matched product, and is then handed to the follow-on
			// checks.
			progressTracker.update(0, downloadInfoList.length + 6, ++progressValue);
		}
		retrieveDownloadInfo();
		// retrieve CME info now
		if (!error)
		{
			// Each follow-on check receives the current progress value, and its final value is
			// copied back, so the tracker keeps advancing across all four stages; each stage is
			// skipped once error is set.
			CMEInfoCheck checkCME = new CMEInfoCheck(controller);
			checkCME.setProgressTracker(progressTracker);
			checkCME.setProgressValue(progressValue);
			checkCME.updateCmeInfo();
			progressValue = checkCME.getProgressValue();
		}
		// retrieve email me info now
		if (!error)
		{
			EmailMeInfoCheck checkEmailMe = new EmailMeInfoCheck(controller);
			checkEmailMe.setProgressTracker(progressTracker);
			checkEmailMe.setProgressValue(progressValue);
			checkEmailMe.updateEmailMeInfo();
			progressValue = checkEmailMe.getProgressValue();
		}
		// retrieve email attachment info now
		if (!error)
		{
			EmailAttachmentInfoCheck checkEmailAttachment = new EmailAttachmentInfoCheck(controller);
			checkEmailAttachment.setProgressTracker(progressTracker);
			checkEmailAttachment.setProgressValue(progressValue);
			checkEmailAttachment.updateEmailAttachmentInfo();
			progressValue = checkEmailAttachment.getProgressValue();

		}
		// done runs whether or not an error occurred.
		done();
	}

	protected void setProducts(DownloadInfo[] downloadInfo)
	{
		// The array is stored as given. A document id listed twice keeps only its later entry in
		// the lookup, while both entries stay in the list that is sent.
		downloadInfoList = downloadInfo;
		downloadInfoLookup = new Hashtable();
		for (int i = 0; i < downloadInfo.length; i++)
		{
			DownloadInfo productInfo = downloadInfo[i];
			downloadInfoLookup.put(productInfo.getDocumentId(), productInfo);
		}
	}

	protected Vector getGroupItems()
	{
		return groupItems;
	}

	protected void clear()
	{
		// Group items and the per-document item table are reset here too; replacementLookup is not
		// touched, so its entries carry over between runs.
		outOfDateItems.removeAllElements();
		upToDateItems.removeAllElements();
		groupItems.removeAllElements();
		downloadItemLookup.clear();
		super.clear();
	}

	protected Vector getOutOfDateItems(boolean eligibleOnly)
	{
		// Builds a new Vector on each call, so callers can change it without affecting
		// outOfDateItems.
		Vector downloadItemList = new Vector();
		for (int i = 0; i < outOfDateItems.size(); i++)
		{
			DownloadItem downloadItem = (DownloadItem)outOfDateItems.elementAt(i);
			if (eligible(downloadItem, eligibleOnly))
				downloadItemList.addElement(downloadItem);
		}
		return downloadItemList;
	}

	protected void removeOutOfDateItems(String documentId)
	{
		// Walks backwards so that a removal doesn't shift the next candidate into the index just
		// checked, which a forward loop would skip; every item with the id is removed.
		for (int i = outOfDateItems.size() - 1; i >= 0; i--)
		{
			DownloadItem downloadItem = (DownloadItem)outOfDateItems.elementAt(i);
			if (downloadItem.getDocumentId().equals(documentId))
				outOfDateItems.removeElementAt(i);
		}
	}

	protected void removeUpToDateItems(String documentId)
	{
		// Uses the same backward removal as removeOutOfDateItems, applied to the up-to-date list.
		for (int i = upToDateItems.size() - 1; i >= 0; i--)
		{
			DownloadItem downloadItem = (DownloadItem)upToDateItems.elementAt(i);
			if (downloadItem.getDocumentId().equals(documentId))
				upToDateItems.removeElementAt(i);
		}
        }

	/**
	 * Returns an array of DownloadItem instances that
	 * do not need to be updated.
	 *
	 * @return the up to date DownloadItem instances.
	 */
	public DownloadItem[] getUpToDateItems()
	{
		DownloadItem[] upToDateItemsArray;
		// null signals failure; otherwise returns a snapshot array of the current list.
		if (error)
			upToDateItemsArray = null;
		else
		{
			upToDateItemsArray = new DownloadItem[upToDateItems.size()];
			upToDateItems.copyInto(upToDateItemsArray);
		}
		return upToDateItemsArray;
	}

	private boolean eligible(DownloadItem downloadItem, boolean eligibleOnly)
	{
		boolean isEligible;
		// Hidden resources are rejected whatever eligibleOnly says.
		if (controller.isResourceHiddenInDownload(downloadItem.getDocumentId()))
			isEligible = false;
		else if (eligibleOnly)
		{
			// With no unlock code the item counts as eligible; otherwise it is eligible only if
			// the code is not locked for the item's release date.
			UnlockCode unlockCode = controller.getUnlockCode(downloadItem.getDocumentId());
			isEligible = ((unlockCode == null) || (! unlockCode.isLocked(downloadItem.getReleaseDate())));
		}
		else
			isEligible = true;
		return isEligible;
	}

	protected void retrieveDownloadInfo()
	{
		// One combined request goes first and returns the products the reply didn't mention, which
		// then get individual requests. For example, with four products and a reply that covers
		// three, one more request is made for the fourth.
		DownloadInfo[] remainingProducts = retrieveDownloadInfo(downloadInfoList);
		// null means the combined request failed or its reply could not be parsed, so every
		// product is retried on its own.
		if (remainingProducts == null)
			remainingProducts = downloadInfoList;
		// The loop stops at the first product whose request sets error.
		for (int i = 0; (i < remainingProducts.length) && (error == false); i++)
			retrieveDownloadInfo(remainingProducts[i]);
		return;
	}

	protected DownloadInfo getDownloadInfo(String documentId)
	{
		return (DownloadInfo)downloadInfoLookup.get(documentId);
	}

	protected DownloadItem[] getDownloadItems(String documentId)
	{
		// Returns every item collected for the document across repeated product elements, or null
		// if there are none.
		return (DownloadItem[])downloadItemLookup.get(documentId);
	}

	/**
	 * Gets an enumeration of document ids for
	 * the retrieved download items
	 *
	 * @return the downloads
	 */
	public Enumeration getDownloadDocumentIdEnumerator()
	{
		// Keys are only the documents whose last subset supplied a server and a file name, as
		// added by addProductItems.
		return downloadItemLookup.keys();
	}

	protected String getReplacement(String documentId)
	{
		// Returns creatorID followed by typeID from the server's replacement element, or null if
		// the reply named no replacement for that document.
		return (String)replacementLookup.get(documentId);
	}

	// retrieve the download information
	private DownloadInfo[] retrieveDownloadInfo(DownloadInfo[] products)
	{
		InputStream responseXmlStream = null;
		try
		{
			// The host comes from the KEY_WEBSERVER global value, with a fallback default; the
			// body is the UTF-8 request built by getProductXml.
			responseXmlStream = WebConnector.postXml("http://" + controller.getGlobalValue(AbstractController.KEY_WEBSERVER, "updates.example") + "/ota/ota.aspx", getProductXml(products));
			if (responseXmlStream == null)
				throw new IOException("Cannot open a connection to the web server");
			return parseDownloadInfo(responseXmlStream, products);
		}
		catch (XMLParseException xpe)
		{
			// A malformed reply is only logged and flagged as a warning; the method then returns
			// null, which makes the caller retry each product singly.
			System.out.println("ProductUpdateCheck.retrieveDownloadInfo(DownloadInfo[]): " + xpe);
			warning = true;
		}
		catch (Exception e)
		{
			showError("Cannot retrieve download information: ", e);
		}
		finally
		{
			// Close is called on every path, including when postXml returned null.
			DataSource.close(responseXmlStream);
		}

		return null;
	}

	// retrieve the download information
	private void retrieveDownloadInfo(DownloadInfo productInfo)
	{
		InputStream responseXmlStream = null;
		try
		{
			// Follows the same flow as the batch version for one product; a parse failure only
			// sets warning, and the product gets no result.
			responseXmlStream = WebConnector.postXml("http://" + controller.getGlobalValue(AbstractController.KEY_WEBSERVER, "updates.example") + "/ota/ota.aspx", getProductXml(productInfo));
			if (responseXmlStream == null)
				throw new IOException("Cannot open a connection to the web server");
			parseDownloadInfo(responseXmlStream, productInfo);
		}
		catch (XMLParseException xpe)
		{
			System.out.println("ProductUpdateCheck.retrieveDownloadInfo(DownloadInfo): " + xpe);
			warning = true;
		}
		catch (Exception e)
		{
			showError("Cannot retrieve download information: ", e);
		}
		finally
		{
			DataSource.close(responseXmlStream);
		}

		return;
	}

	private DownloadInfo[] parseDownloadInfo(InputStream responseXmlStream, DownloadInfo[] downloadInfo)
		throws IOException
	{
		XMLElement rootElement = new XMLElement(new Hashtable(), true, true);
		// The reply is read as UTF-8 whatever its XML declaration says.
		rootElement.parseFromReader(new InputStreamReader(responseXmlStream, "UTF-8"));
		// copy the download info list so items can be removed to
		// find ones that are not available to be updated
		int n = downloadInfo.length;
		// Holds a working copy of the requested products; addProductItems removes each one the
		// reply answers, so whatever is left was not covered.
		Vector remainingDownloads = new Vector(n);
		for (int i = 0; i < n; i++)
			remainingDownloads.addElement(downloadInfo[i]);

		DataSource ds = DataSource.getInstance();
		String reader_prefix = ds.getReaderType();
		Enumeration elements = rootElement.enumerateChildren();
		while (elements.hasMoreElements())
		{
			XMLElement element = (XMLElement)elements.nextElement();
			// Element names are compared in lower case, so <Product> and <PRODUCT> both count.
			String lower_name = element.getName().toLowerCase();
			if ("product".equals(lower_name))
				addProductItems(element, remainingDownloads);
			else if ((readerItem == null) &&
					 (lower_name.equalsIgnoreCase(reader_prefix) || lower_name.startsWith("readers_") || lower_name.startsWith("creader_")))
			{
				// Candidates are an element named after the current reader type, or one whose name
				// starts with readers_ or creader_. readerItem stays null while the offered
				// versions are not newer, so later candidates are still tried and the first
				// accepted one wins.
				addReaderItem(element);
			}
		}

		DownloadInfo[] remaining_download_items = new DownloadInfo[remainingDownloads.size()];
		remainingDownloads.copyInto(remaining_download_items);
		return remaining_download_items;
	}

	private void parseDownloadInfo(InputStream responseXmlStream, DownloadInfo downloadInfo)
		throws IOException
	{
		XMLElement rootElement = new XMLElement(new Hashtable(), true, true);
		rootElement.parseFromReader(new InputStreamReader(responseXmlStream, "UTF-8"));

		DataSource ds = DataSource.getInstance();
		String reader_prefix = ds.getReaderType();
		Enumeration elements = rootElement.enumerateChildren();
		while (elements.hasMoreElements())
		{
			XMLElement element = (XMLElement)elements.nextElement();
			String lower_name = element.getName().toLowerCase();
			// addProductItems gets a null remaining list here, so no product is tracked for
			// removal.
			if ("product".equals(lower_name))
				addProductItems(element, null);
			else if ((readerItem == null) &&
					 (lower_name.equalsIgnoreCase(reader_prefix) || lower_name.startsWith("readers_") || lower_name.startsWith("creader_")))
			{
				addReaderItem(element);
			}
		}

		return;
	}

	private void addProductItems(XMLElement product, Vector remainingDownloads)
		throws IOException
	{
		// The first pass collects product-level fields; the document id looked up below is read
		// back from this item after these setters have run.
		DownloadItem itemInfo = new DownloadItem();
		Enumeration elements = product.enumerateChildren();
		while (elements.hasMoreElements())
		{
			XMLElement element = (XMLElement)elements.nextElement();
			String name = element.getName();
			// Tag names match case-insensitively; mandatory is set by the element's presence,
			// whatever its content.
			if ("creatorID".equalsIgnoreCase(name))
				itemInfo.setCreatorId(element.getContent());
			else if ("typeID".equalsIgnoreCase(name))
				itemInfo.setTypeId(element.getContent());
			else if ("version".equalsIgnoreCase(name))
				itemInfo.setVersion(element.getContent());
			else if ("date".equalsIgnoreCase(name))
				itemInfo.setReleaseDate(element.getContent());
			else if ("tagline".equalsIgnoreCase(name))
				itemInfo.setTagLine(element.getContent());
			else if ("tagurl".equalsIgnoreCase(name))
				itemInfo.setTagUrl(element.getContent());
			else if ("mandatory".equalsIgnoreCase(name))
				itemInfo.setMandatory(true);
		}

		// Products outside this check's list are skipped entirely: no item, no replacement and no
		// progress step.
		DownloadInfo downloadInfo = getDownloadInfo(itemInfo.getDocumentId());
		if (downloadInfo != null)
		{
			// remove it from the remaining downloads
			itemInfo.setIncluded(true);
			itemInfo.setProductInfo(downloadInfo);
			if (remainingDownloads != null)
				remainingDownloads.removeElement(downloadInfo);

			// sweep through the product nodes and retrieve the subset info
			int subsetCount = 0;
			DownloadItem lastItemInfo = null;
			// The second pass walks the same children in order, so a manifest attaches to the most
			// recent subset, and a manifest that comes before any subset is ignored.
			elements = product.enumerateChildren();
			while (elements.hasMoreElements())
			{
				XMLElement element = (XMLElement)elements.nextElement();
				String name = element.getName();
				if ("subset".equalsIgnoreCase(name))
					lastItemInfo = addSubset(subsetCount++, downloadInfo, itemInfo, element);
				else if ("replacement".equalsIgnoreCase(name))
					addReplacement(itemInfo, element);
				else if ("manifest".equalsIgnoreCase(name) && lastItemInfo != null)
					addManifest(lastItemInfo, element);
			}

			// Classification needs a last subset that supplied both a server and a file name;
			// otherwise the product is matched, and removed from the remaining list, but lands in
			// neither list.
			if ((lastItemInfo != null) && (lastItemInfo.getServerName() != null) && (lastItemInfo.getFileName() != null))
			{
				ApplicationState appState = controller.getApplicationState();
                String documentId = lastItemInfo.getDocumentId();
				// isOutOfDate(true) picks the list. A mandatory update records a pending flag in
				// application state, and every other outcome clears that flag.
				if (lastItemInfo.isOutOfDate(true))
				{
					outOfDateItems.addElement(lastItemInfo);
					if (lastItemInfo.isMandatoryUpdate())
					{
						appState.setBooleanValue(documentId, AbstractController.KEY_MANDATORYUPDATE_PENDING, true);

						TitleManager tm = TitleManager.getInstance();
						Title title = tm.getTitle(documentId);
						// A known title with a pending mandatory update is unhidden so that it is
						// offered for download.
						if (title != null)
							lastItemInfo.unhide(controller);
					}
					else
						appState.removeKey(documentId, AbstractController.KEY_MANDATORYUPDATE_PENDING);
				}
				else
				{
					upToDateItems.addElement(lastItemInfo);
					appState.removeKey(documentId, AbstractController.KEY_MANDATORYUPDATE_PENDING);
				}
                // Appends to the document's item array by copying into an array one longer. For
                // example, an existing array of 2 becomes 3 with the new item at index 2, so
                // repeated product elements for the same id accumulate.
                DownloadItem[] downloadItems = getDownloadItems(documentId);
                DownloadItem[] temp;
                if (downloadItems == null)
                    temp = new DownloadItem[1];
                else
                {
                    int n = downloadItems.length;
                    temp = new DownloadItem[n + 1];
                    System.arraycopy(downloadItems, 0, temp, 0, downloadItems.length);
                }
                temp[temp.length - 1] = lastItemInfo;
				downloadItemLookup.put(documentId, temp);
			}
			// Counts one progress step per matched product, whether or not it was classified.
			if (progressTracker != null)
				progressTracker.update(++progressValue);
		}
		return;
	}

	private DownloadItem addSubset(int subsetCount, DownloadInfo downloadInfo, DownloadItem itemInfo, XMLElement subset)
	{
		boolean isPackaged = false;
		// if this is a second pass through then create a new download item
		if (subsetCount > 0)
			itemInfo = new DownloadItem(itemInfo);

		Vector groupDocumentIds = new Vector();
		Enumeration elements = subset.enumerateChildren();
		while (elements.hasMoreElements())
		{
			XMLElement element = (XMLElement)elements.nextElement();
			String name = element.getName();
			if ("description".equalsIgnoreCase(name))
				itemInfo.setProductName(element.getContent());
			else if ("server".equalsIgnoreCase(name))
				itemInfo.setServerName(element.getContent());
			else if ("file".equalsIgnoreCase(name))
				itemInfo.setFileName(element.getContent());
			else if ("filesize".equalsIgnoreCase(name))
				itemInfo.setFileSize(element.getContent());
			else if ("devicesize".equalsIgnoreCase(name))
				itemInfo.setDeviceSize(element.getContent());
			else if ("name".equalsIgnoreCase(name))
				itemInfo.setProductKey(element.getContent());
			else if ("groupitem".equalsIgnoreCase(name))
				addGroupItems(element, groupDocumentIds);
			else if ("packaged_download".equalsIgnoreCase(name))
				isPackaged = true;
		}

		// A group is recorded only when at least one groupitem supplied both ids;
		// packaged_download selects the three-argument constructor, and its flag is then always
		// true.
		if (groupDocumentIds.size() != 0)
		{
			String[] documentIds = new String[groupDocumentIds.size()];
			groupDocumentIds.copyInto(documentIds);
			if (isPackaged)
				groupItems.addElement(new DownloadGroup(itemInfo, documentIds, isPackaged));
			else
				groupItems.addElement(new DownloadGroup(itemInfo, documentIds));
		}

		return itemInfo;
	}

	private void addReplacement(DownloadItem itemInfo, XMLElement replacement)
	{
		String creatorId = null;
		String typeId = null;
		Enumeration elements = replacement.enumerateChildren();
		while (elements.hasMoreElements())
		{
			XMLElement element = (XMLElement)elements.nextElement();
			String name = element.getName();
			if ("creatorID".equalsIgnoreCase(name))
				creatorId = element.getContent();
			else if ("typeID".equalsIgnoreCase(name))
				typeId = element.getContent();
		}

		// A replacement counts only when both ids are present; it is stored under the product's
		// document id, and a later replacement element overwrites an earlier one.
		if ((creatorId != null) && (typeId != null))
			replacementLookup.put(itemInfo.getDocumentId(), creatorId + typeId);

		return;
	}

	private void addManifest(DownloadItem mainDownloadItemInfo, XMLElement manifest)
	{
		if (mainDownloadItemInfo != null)
		{
			Vector outOfDateMapItems = new Vector();
			Vector formularyPlanFiles = new Vector();
			// Serves as the default name when the manifest has no description element.
			String formularyName = "Formulary Plans";
			Enumeration elements = manifest.enumerateChildren();

			while (elements.hasMoreElements())
			{
				XMLElement element = (XMLElement)elements.nextElement();
				String name = element.getName();
				if ("description".equalsIgnoreCase(name))
					formularyName = element.getContent();
				else if ("map".equalsIgnoreCase(name))
				{
					DownloadItem mapDownloadItemInfo = addMapInfo(mainDownloadItemInfo, element);
					// Each map item is linked back to its main content item.
					mapDownloadItemInfo.setMapMainContentDownloadItem(mainDownloadItemInfo);
					// File names of all maps are collected, whether current or not, so the title's
					// formulary is synced against the server's full list.
					formularyPlanFiles.addElement(mapDownloadItemInfo.getFileName());
					if (mapDownloadItemInfo.isOutOfDate(true))
						outOfDateMapItems.addElement(mapDownloadItemInfo);
				}
			}

			// Only the out-of-date map items are attached to the main item; the description then
			// renames the main item only when that item is not out of date and the name is
			// non-empty.
			mainDownloadItemInfo.setMapItems(outOfDateMapItems);
			// if the product is up-to-date and a formulary
			// name is set use that to make the update description
			if (mainDownloadItemInfo.isOutOfDate(false) == false && formularyName.length() > 0)
				mainDownloadItemInfo.setProductName(formularyName);

			// synchronized with server formulary plan file names
			TitleManager tm = TitleManager.getInstance();
			Title title = tm.getTitle(mainDownloadItemInfo.getDocumentId());
			// The sync happens only for a title that TitleManager knows.
			if (title != null)
				title.getFormulary().syncFormularyPlans(formularyPlanFiles);
		}
		return;
	}

	private DownloadItem addMapInfo(DownloadItem itemInfo, XMLElement map)
	{
		// Map items start from new DownloadItem(itemInfo); map elements set only the description,
		// the file and the two sizes.
		DownloadItem mapItemInfo = new DownloadItem(itemInfo);
		Enumeration elements = map.enumerateChildren();
		while (elements.hasMoreElements())
		{
			XMLElement element = (XMLElement)elements.nextElement();
			String name = element.getName();
			if ("description".equalsIgnoreCase(name))
				mapItemInfo.setProductName(element.getContent());
			else if ("file".equalsIgnoreCase(name))
				mapItemInfo.setFileName(element.getContent());
			else if ("filesize".equalsIgnoreCase(name))
				mapItemInfo.setFileSize(element.getContent());
			else if ("devicesize".equalsIgnoreCase(name))
				mapItemInfo.setDeviceSize(element.getContent());
		}

		return mapItemInfo;
	}

	private void addGroupItems(XMLElement group, Vector groupDocumentIds)
	{
		String creatorId = null;
		String typeId = null;
		Enumeration elements = group.enumerateChildren();
		while (elements.hasMoreElements())
		{
			XMLElement element = (XMLElement)elements.nextElement();
			String name = element.getName();
			if ("creatorID".equalsIgnoreCase(name))
				creatorId = element.getContent();
			else if ("typeID".equalsIgnoreCase(name))
				typeId = element.getContent();
		}

		// Group members need both ids, and the member id is their concatenation; for example,
		// creatorID AB12 and typeID CD34 give AB12CD34.
		if ((creatorId != null) && (typeId != null))
			groupDocumentIds.addElement(creatorId + typeId);

		return;
	}

	private void addReaderItem(XMLElement reader)
		throws IOException
	{
		 DownloadItem itemInfo = new DownloadItem();
		 // Reader items get a fixed name and are always marked included, since no product lookup
		 // applies to them.
		 itemInfo.setProductName("Reader");
		 itemInfo.setIncluded(true);
		 Enumeration elements = reader.enumerateChildren();
		 while (elements.hasMoreElements())
		 {
			 XMLElement element = (XMLElement)elements.nextElement();
			 String name = element.getName();
			 if ("version".equalsIgnoreCase(name))
				 itemInfo.setVersion(element.getContent());
			 else if ("server".equalsIgnoreCase(name))
				 itemInfo.setServerName(element.getContent());
			 else if ("file".equalsIgnoreCase(name))
				 itemInfo.setFileName(element.getContent());
			 else if ("filesize".equalsIgnoreCase(name))
				 itemInfo.setFileSize(element.getContent());
			 else if ("devicesize".equalsIgnoreCase(name))
				 itemInfo.setDeviceSize(element.getContent());
			 else if ("mandatory".equalsIgnoreCase(name))
				 itemInfo.setMandatory(true);
		 }
		 DataSource ds = DataSource.getInstance();
		 // The item is accepted only when greaterThan reports the offered version above the
		 // running reader's version.
		 if (itemInfo.getVersion().greaterThan(ds.getReaderVersion()))
			 readerItem = itemInfo;
	}

	// build the update request xml for the products
	private byte[] getProductXml(DownloadInfo[] downloadInfo)
	{
		StringBuffer xml = new StringBuffer();

		controller.getApplicationState();
		DataSource ds = DataSource.getInstance();

		xml.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
        // The header carries request format version 2 and identity values taken from the
        // controller and DataSource.
        xml.append("<UpdateRequest>\n  <Header>\n    <version>2</version>\n    <readerkey>");
        xml.append(controller.getReaderKey());
        xml.append("</readerkey>\n  <deviceID>");
        xml.append(DataSource.getInstance().getDeviceId());
        xml.append("</deviceID>\n    <os>");
        xml.append(ds.getOsId());
        xml.append("</os>\n    <Email>");
        xml.append(controller.getUserIdWithPrefix());
        xml.append("</Email>\n    <CustomerID>");
        xml.append(controller.getCustomerID());
        xml.append("</CustomerID>\n    <device>");
        xml.append(ds.getDeviceName());
        xml.append("</device>\n  </Header>\n");
		// Writes one Product element per requested product, in array order.
		for (int i = 0, n = downloadInfo.length; i < n; i++)
			addProductXml(xml, downloadInfo[i]);

        // The trailing reader element reports the running reader's version and type.
        xml.append("  <reader version=\"");
        xml.append(ds.getReaderVersion());
        xml.append("\">");
        xml.append(ds.getReaderType());
        xml.append("</reader>\n");
        xml.append("</UpdateRequest>\n");

		byte[] xml_bytes;
		try
		{
			// Falls back to the platform default encoding only if UTF-8 is reported as
			// unsupported.
			xml_bytes = xml.toString().getBytes("utf-8");
		}
		catch (UnsupportedEncodingException ueex)
		{
			System.out.println("ProductUpdateCheck.getProductXml: " + ueex);
			xml_bytes = xml.toString().getBytes();
		}

		return xml_bytes;
	}

	// build the update request xml for a single product
	private byte[] getProductXml(DownloadInfo downloadInfo)
	{
		StringBuffer xml = new StringBuffer();

		controller.getApplicationState();
		DataSource ds = DataSource.getInstance();

		xml.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
        xml.append("<UpdateRequest>\n  <Header>\n    <version>2</version>\n    <readerkey>");
        xml.append(controller.getReaderKey());
        xml.append("</readerkey>\n  <deviceID>");
        xml.append(DataSource.getInstance().getDeviceId());
        xml.append("</deviceID>\n    <os>");
        xml.append(ds.getOsId());
        xml.append("</os>\n    <Email>");
        xml.append(controller.getUserIdWithPrefix());
        xml.append("</Email>\n    <CustomerID>");
        xml.append(controller.getCustomerID());
        xml.append("</CustomerID>\n    <device>");
        xml.append(ds.getDeviceName());
        xml.append("</device>\n  </Header>\n");
		// Identical to the batch builder except that exactly one Product element is written.
		addProductXml(xml, downloadInfo);

        xml.append("  <reader version=\"");
        xml.append(ds.getReaderVersion());
        xml.append("\">");
        xml.append(ds.getReaderType());
        xml.append("</reader>\n");
        xml.append("</UpdateRequest>\n");

		byte[] xml_bytes;
		try
		{
			xml_bytes = xml.toString().getBytes("utf-8");
		}
		catch (UnsupportedEncodingException ueex)
		{
			System.out.println("ProductUpdateCheck.getProductXml: " + ueex);
			xml_bytes = xml.toString().getBytes();
		}
		return xml_bytes;
	}

	// add the product information to the xml
	private void addProductXml(StringBuffer xml, DownloadInfo downloadInfo)
	{
		xml.append("  <Product>\n    <creatorID>");
		xml.append(downloadInfo.getCreatorId());
		xml.append("</creatorID>\n    <typeID>");
		xml.append(downloadInfo.getTypeId());
		xml.append("</typeID>\n");

		// Optional elements are written only when present: the unlock code in normalized form, the
		// version only if it is valid, and the dates formatted by TypeConversions with '.' as
		// separator.
		UnlockCode unlockCode = downloadInfo.getUnlockCode();
		if (unlockCode != null)
		{
			xml.append("    <unlock>");
			xml.append(unlockCode.getNormalizedString());
			xml.append("</unlock>\n");
		}

		Version version = downloadInfo.getVersion();
		if ((version != null) && version.isValid())
		{
			xml.append("    <version>");
			xml.append(version.toString());
			xml.append("</version>\n");
		}

		Date date = downloadInfo.getReleaseDate();
		if (date != null)
		{
			xml.append("    <date>");
			xml.append(TypeConversions.dateToString_yyyyMMdd(date, '.'));
			xml.append("</date>\n");
		}

		date = downloadInfo.getExpirationDate();
		if (date != null)
		{
			xml.append("    <expiration>");
			xml.append(TypeConversions.dateToString_yyyyMMdd(date, '.'));
			xml.append("</expiration>\n");
		}

		xml.append("  </Product>\n");

		return;
	}
}
