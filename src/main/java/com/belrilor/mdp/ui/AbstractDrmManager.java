package com.belrilor.mdp.ui;

import com.belrilor.mdp.art.Title;
import com.belrilor.mdp.art.TitleManager;
import com.belrilor.mdp.security.ProductInfo;
import com.belrilor.mdp.security.UnlockCode;
import com.belrilor.mdp.util.ApplicationState;

import java.util.Date;
import java.util.Vector;

/**
 * Keeps the unlock codes of the installed resources and decides whether a
 * DRM protected title may be opened. Each document id has at most one
 * unlock code, stored in the application state under KEY_UNLOCKCODE. A title
 * is unlocked only by an unlock code that the title itself accepts
 * (Title.unlock); a title that stays locked cannot be opened.
 * The platform part (alerts, subscription and data updates) is left to the
 * subclass.
 */
public abstract class AbstractDrmManager
{
	public static final String KEY_UNLOCKCODE = "/Controller/UnlockCode";
	public static final String KEY_HIDETITLES_HIDDEN = "/Controller/HideTitlesHidden";

	protected AbstractController abstractController;

	public AbstractDrmManager(AbstractController abstractController)
	{
		this.abstractController = abstractController;
	}

	/**
	 * Called when the premium subscription of a title has expired.
	 */
	protected abstract void updateSubscription(ProductInfo productInfo, Title title);

	/**
	 * Called when the data of a title was released after its subscription
	 * expired.
	 * @return true if the data was updated and the title must be checked again
	 */
	protected abstract boolean updateData(ProductInfo productInfo, Title title);

	/**
	 * Called when a title stays locked after its unlock code was tried.
	 * @param productInfo the product of the unlock code that matches the title, or null
	 * @return true if the title could be unlocked
	 */
	protected abstract boolean unlockProduct(ProductInfo productInfo, Title title);

	/**
	 * Shows a message to the user.
	 */
	public abstract void alert(String msg);

	/**
	 * Checks whether a title may be opened; a locked title is tried with its
	 * unlock code and the user is told when it stays locked.
	 */
	public boolean canOpenTitle(Title title)
	{
		if (title == null)
			return false;
		return checkDRM(title, true, false);
	}

	/**
	 * Checks the DRM of a title.
	 * @param title the title to check
	 * @param interactive true to let the user act on a title that stays locked
	 * @param recheck true to lock the title and try its unlock code again even
	 *                when it is unlocked now (its unlock code may have changed)
	 * @return true if the title is unlocked
	 */
	public boolean checkDRM(Title title, boolean interactive, boolean recheck)
	{
		// Without recheck, a title that is already unlocked is trusted as it is and its stored
		// code is not read again.
		if (!recheck && title.isUnlocked())
			return true;

		// Locked first, so a stored code that no longer applies leaves the title locked instead of
		// in its earlier state.
		title.lock();
		ProductInfo productInfo = null;
		UnlockCode unlockCode = getUnlockCode(title.getDocumentId());
		if (unlockCode != null)
			productInfo = title.unlock(unlockCode);

		if (title.isUnlocked())
			return true;

		if (interactive)
		{
			if (productInfo != null)
			{
				// An expired premium subscription is handled first. Otherwise, data released after
				// what the product allows may be updated. After an update the title is checked
				// once more, non-interactively, so this cannot recurse further or prompt again.
				if (productInfo.isPremiumSubscription() && productInfo.isSubscriptionExpired())
				{
					updateSubscription(productInfo, title);
				}
				else if (!productInfo.isReleaseDateEligible(title.getReleaseDate()))
				{
					// The data is newer than the subscription allows
					if (updateData(productInfo, title))
						return checkDRM(title, false, true);
				}
			}
			// Also reached with a null productInfo (no stored code, or the code does not match the
			// title) and after updateSubscription or a failed updateData.
			return unlockProduct(productInfo, title);
		}
		return false;
	}

	/**
	 * Unlocks a locked title with the unlock code stored for it.
	 */
	public void assignUnlockCodeToTitle(Title title)
	{
		UnlockCode unlockCode = getUnlockCode(title.getDocumentId());
		if (unlockCode != null)
			title.unlock(unlockCode);
	}

	/**
	 * Stores a new unlock code for every product it holds, unless the code
	 * already stored for that product is better, and unlocks the installed
	 * titles it applies to.
	 */
	public void addUnlockCode(UnlockCode unlockCode)
	{
		// Invalid codes, and codes whose bundle cannot be decoded, store nothing and unlock
		// nothing.
		if (unlockCode == null || !unlockCode.isValid())
			return;
		ProductInfo[] productInfos = unlockCode.decodeBundleString();
		if (productInfos == null)
			return;

		ApplicationState applicationState = abstractController.getApplicationState();
		TitleManager titleManager = abstractController.getTitleManager();
		Vector<Title> changedTitles = new Vector<Title>();
		for (int i = 0; i < productInfos.length; i++)
		{
			String documentId = productInfos[i].getDocumentId();
			Title title = titleManager.getTitle(documentId);
			// For a product that is not installed, the comparison with the stored code uses the
			// current time as its release date.
			Date releaseDate = (title != null) ? title.getReleaseDate() : new Date();
			UnlockCode existingCode = getUnlockCode(documentId);
			// existingCode may be null when nothing valid is stored for the document id.
			if (unlockCode.isBetterUnlockCode(existingCode, releaseDate))
			{
				applicationState.setStringValue(documentId, KEY_UNLOCKCODE, unlockCode.toString());
				// A title named by several products of the bundle is checked only once.
				if (title != null && !changedTitles.contains(title))
					changedTitles.addElement(title);
			}
		}
		// Saved once after all products, not once per product.
		applicationState.save();

		// recheck is needed because these titles may already be unlocked by an older code.
		// Non-interactive, so adding a code never prompts the user.
		for (int i = 0; i < changedTitles.size(); i++)
			checkDRM(changedTitles.elementAt(i), false, true);
	}

	/**
	 * @return the unlock code stored for a document id, or null
	 */
	public UnlockCode getUnlockCode(String documentId)
	{
		ApplicationState applicationState = abstractController.getApplicationState();
		String unlockCodeString = applicationState.getStringValue(documentId, KEY_UNLOCKCODE);
		if (unlockCodeString == null)
			return null;
		// A stored string that does not make a valid unlock code counts as no code.
		UnlockCode unlockCode = new UnlockCode(unlockCodeString);
		return unlockCode.isValid() ? unlockCode : null;
	}

	/**
	 * Removes an unlock code from every document id it is stored for. The
	 * titles it unlocked keep their state until they are checked again
	 * (checkDRM).
	 */
	public void removeUnlockCode(UnlockCode unlockCode)
	{
		if (unlockCode == null)
			return;
		ApplicationState applicationState = abstractController.getApplicationState();
		String normalized = unlockCode.getNormalizedString();

		// Every installed title is searched as well as the products of the code, so the code is
		// removed even when its bundle cannot be decoded.
		Vector<String> documentIds = new Vector<String>();
		ProductInfo[] productInfos = unlockCode.decodeBundleString();
		if (productInfos != null)
		{
			for (int i = 0; i < productInfos.length; i++)
				documentIds.addElement(productInfos[i].getDocumentId());
		}
		Title[] titles = abstractController.getTitles();
		if (titles != null)
		{
			for (int i = 0; i < titles.length; i++)
			{
				if (titles[i] != null && !documentIds.contains(titles[i].getDocumentId()))
					documentIds.addElement(titles[i].getDocumentId());
			}
		}

		for (int i = 0; i < documentIds.size(); i++)
		{
			String documentId = documentIds.elementAt(i);
			String stored = applicationState.getStringValue(documentId, KEY_UNLOCKCODE);
			if (stored == null)
				continue;
			// A stored code that cannot be read unlocks nothing and goes as well
			String storedNormalized = new UnlockCode(stored).getNormalizedString();
			// Codes are compared in normalized form, so dashes and spaces in either string do not
			// matter.
			if (storedNormalized == null || storedNormalized.equals(normalized))
				applicationState.removeKey(documentId, KEY_UNLOCKCODE);
		}
		applicationState.save();
	}

	/**
	 * Works out which installed titles are hidden: a title named in the
	 * HideTitles attribute of an unlocked installed title is used by that
	 * title behind the scenes. KEY_HIDETITLES_HIDDEN holds the document id of
	 * the title hiding it.
	 */
	public void checkHiddenTitles()
	{
		ApplicationState applicationState = abstractController.getApplicationState();
		TitleManager titleManager = abstractController.getTitleManager();
		// The hidden set is rebuilt from nothing on every call.
		titleManager.clearHiddenTitles();

		Title[] titles = titleManager.getTitles();
		if (titles == null)
			return;
		for (int i = 0; i < titles.length; i++)
		{
			Title title = titles[i];
			if (title == null)
				continue;
			String documentId = title.getDocumentId();
			Vector hidingDocIds = titleManager.getHidingTitleList(documentId);
			String current = applicationState.getStringValue(documentId, KEY_HIDETITLES_HIDDEN);
			String hidingDocId = null;
			// The title never hides itself. Of the unlocked hiding titles the first one found
			// wins, unless the one already stored is still among them.
			for (int j = 0; j < hidingDocIds.size(); j++)
			{
				String docId = (String) hidingDocIds.elementAt(j);
				if (docId.equals(documentId))
					continue;
				Title hidingTitle = titleManager.getTitle(docId);
				if (hidingTitle != null && hidingTitle.isUnlocked())
				{
					// The title keeps the one hiding it as long as that one still does
					if (hidingDocId == null || docId.equals(current))
						hidingDocId = docId;
				}
			}

			// The key is removed only when something was stored, so titles that were never hidden
			// leave the state untouched.
			if (hidingDocId != null)
			{
				applicationState.setStringValue(documentId, KEY_HIDETITLES_HIDDEN, hidingDocId);
				titleManager.addHiddenTitle(documentId);
			}
			else if (current != null)
			{
				applicationState.removeKey(documentId, KEY_HIDETITLES_HIDDEN);
			}
		}
		applicationState.save();
	}
}
