package com.belrilor.mdp.install;

import com.belrilor.mdp.art.Title;
import com.belrilor.mdp.art.TitleManager;
import com.belrilor.mdp.security.ProductInfo;
import com.belrilor.mdp.security.UnlockCode;
import com.belrilor.mdp.ui.AbstractController;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Retrieves the update information for the products the account has
 * purchased: every product held by the unlock code of an installed
 * resource.  The account is verified first; the update request itself is
 * the one of ProductUpdateCheck.  When the server names a replacement for
 * a product (a new edition) and that replacement is retrieved as well, the
 * replacement deletes the product before it is downloaded.
 * Follows the typical pattern to run as a background task: create the
 * instance, set the tracker, and then call run.
 */
public class SubscriptionCheck extends ProductUpdateCheck
{
	public SubscriptionCheck(AbstractController controller)
	{
		super(controller);
	}

	public void run()
	{
		clear();
		if (progressTracker != null)
		{
			progressTracker.start("Verifying account info...");
			// Three steps, one fewer than FreeProductCheck, which also requests the free list.
			progressTracker.update(0, 3, ++progressValue);
		}

		if (verifyAccount(false) != ACCOUNTERROR_NO_ERROR || error)
		{
			done();
			return;
		}

		setProducts(getSubscribedProducts());
		super.run();
	}

	protected void retrieveDownloadInfo()
	{
		super.retrieveDownloadInfo();
		// Replacements are applied only when retrieval ended without an error.
		if (!error)
			applyReplacements();
	}

	/**
	 * Collects the products of the unlock codes of the installed resources.
	 * When several unlock codes hold the same product, the best one is kept.
	 * The version and release date of an installed product are those of its
	 * title.
	 */
	private DownloadInfo[] getSubscribedProducts()
	{
		Hashtable lookup = new Hashtable();
		TitleManager tm = TitleManager.getInstance();
		Title[] titles = tm.getTitles();
		for (int i = 0; i < titles.length; i++)
		{
			Title title = titles[i];
			// Hidden titles contribute no unlock code.
			if (title == null || title.isOTAHidden())
				continue;

			UnlockCode unlockCode = controller.getUnlockCode(title.getDocumentId());
			if (unlockCode == null)
				continue;
			// Null when the unlock code holds no valid bundle; that title is skipped.
			ProductInfo[] productInfos = unlockCode.decodeBundleString();
			if (productInfos == null)
				continue;

			for (int j = 0; j < productInfos.length; j++)
			{
				ProductInfo productInfo = productInfos[j];
				String documentId = productInfo.getDocumentId();
				DownloadInfo downloadInfo = new DownloadInfo(productInfo);
				Title installedTitle = tm.getTitle(documentId);
				if (installedTitle != null)
				{
					// A product installed but hidden is left out even if another code holds it.
					if (installedTitle.isOTAHidden())
						continue;
					// An installed product reports its title's version and release date, not the
					// code's.
					downloadInfo.setVersion(installedTitle.getVersion());
					downloadInfo.setReleaseDate(installedTitle.getReleaseDate());
				}
				// lookup.get is null for the first code that holds this product.
				if (downloadInfo.isBetterThan((DownloadInfo)lookup.get(documentId)))
					lookup.put(documentId, downloadInfo);
			}
		}

		DownloadInfo[] products = new DownloadInfo[lookup.size()];
		int i = 0;
		// The order follows the Hashtable, not the titles.
		for (Enumeration e = lookup.elements(); e.hasMoreElements(); )
			products[i++] = (DownloadInfo)e.nextElement();
		return products;
	}

	/**
	 * A retrieved product whose replacement was retrieved too is superseded:
	 * the replacement deletes it before it is downloaded, and the product is
	 * no longer offered on its own.
	 */
	private void applyReplacements()
	{
		Hashtable replaced = new Hashtable();
		for (Enumeration e = getDownloadDocumentIdEnumerator(); e.hasMoreElements(); )
		{
			String documentId = (String)e.nextElement();
			String replacementDocumentId = getReplacement(documentId);
			// A product naming itself as its replacement is left alone.
			if (replacementDocumentId == null || replacementDocumentId.equals(documentId))
				continue;

			DownloadItem[] replacementItems = getDownloadItems(replacementDocumentId);
			// If the replacement was not retrieved, the product is kept as it is.
			if (replacementItems == null)
				continue;
			for (int i = 0; i < replacementItems.length; i++)
				replacementItems[i].setDeleteBeforeDownload(documentId);
			replaced.put(documentId, replacementDocumentId);
		}

		// Items are removed only after the enumeration of download document ids has finished.
		for (Enumeration e = replaced.keys(); e.hasMoreElements(); )
		{
			String documentId = (String)e.nextElement();
			removeOutOfDateItems(documentId);
			removeUpToDateItems(documentId);
		}
	}
}
