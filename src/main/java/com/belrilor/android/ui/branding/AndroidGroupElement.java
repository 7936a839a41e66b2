package com.belrilor.android.ui.branding;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.belrilor.android.ui.Controller;
import com.belrilor.android.ui.TopicAboutActivity;
import com.belrilor.mdp.art.Title;
import com.belrilor.mdp.art.TitleManager;
import com.belrilor.mdp.ui.branding.GroupElement;
import com.belrilor.mdp.ui.branding.MessageElement;

import java.util.Vector;

/**
 * Android implementation of a group element
 * 
 */
public class AndroidGroupElement extends GroupElement {
	/**
	 * Index 0 holds the 32 pixel list icon and index 1 the grid icon; the array stays null when no
	 * image could be loaded.
	 */
	private Drawable drawables[];
	private AndroidTitleElement[] titleElements;
	private Controller controller;
	private PanelController panelController;

	public AndroidGroupElement(String name, String description,
			String sourceDocId, String iconTopicUrl, String[] groupIds,
			int type, String missingDisplay, String missingMessage) {
		super(name, description, sourceDocId, iconTopicUrl, groupIds,
				type, missingDisplay, missingMessage);
		// The panel controller singleton must already exist when a group is built, because the
		// icons are loaded in the constructor.
		panelController = PanelController.getPanelController();
		controller = panelController.getController();
		initialiseIconImage();
	}

	/**
	 * Loads the icons once and caches them in drawables; returns null when the source document has
	 * no installed title.
	 */
	private Drawable[] initialiseIconImage() {
		Drawable thumb[] = null;
		if (this.drawables != null) {
			return drawables;
		}
		Title title = null;

		String docId = sourceDocumentId;

		if (docId != null)
			title = TitleManager.getInstance().getTitle(docId);
		if (title == null) {
			return null;
		}
		// Without an icon url or source document, the icon falls back to the one the controller
		// keeps for the title's category.
		if (getIconTopicUrl() == null || getSourceDocId() == null) {
			// Figure out image based on Title category
			String category = title.getCategory().getDisplayName();

			BitmapDrawable bitmapDrawable = (BitmapDrawable) Controller
					.getController().getDrawableIconForTitle(category);

			if (bitmapDrawable != null) {

				Bitmap inputBitmap = bitmapDrawable.getBitmap();
				thumb = new BitmapDrawable[2];

				// Both sizes come from one source bitmap so the list and grid icons match.
				thumb[0] = resizeListBitmap(inputBitmap);
				thumb[1] = resizeGridBitmap(inputBitmap);
				this.drawables = thumb;
			}

		} else {
			Bitmap bitmap = panelController.getBitmap(getSourceDocId(),
					getIconTopicUrl());
			if (bitmap != null) {
				thumb = new BitmapDrawable[2];

				thumb[0] = resizeListBitmap(bitmap);
				thumb[1] = resizeGridBitmap(bitmap);
				this.drawables = thumb;
			}
		}
		return drawables;
	}

	/**
	 * This method gets the Iconimage for the list
	 */
	public Drawable getListIconImage() {
		Drawable thumb = null;

		if (drawables == null || drawables.length < 0) {
			return null;
		} else {
			thumb = drawables[0];
		}

		return thumb;
	}

	/**
	 * This method gets the Iconimage for the grid
	 */
	public Drawable getGridIconImage() {
		Drawable thumb = null;
		// Index 1 exists whenever the array exists, because it is always created with two slots.
		if (drawables == null || drawables.length <= 0) {
			return null;
		} else {
			thumb = drawables[1];
		}
		return thumb;
	}

	/**
	 * This method resizes the given bitmap for the use in the Grid
	 * 
	 * @param bitmap
	 *            the bitmap to resize
	 */
	private Drawable resizeGridBitmap(Bitmap bitmap) {
		Drawable bitmapDrawable = null;
		if (bitmap == null) {
			return null;
		} else

		{
		
			float scale = controller.getArtApplicationContext()
					.getResources().getDisplayMetrics().density;

			// the grid icon is larger on high density displays
			if (scale < 1.5) {
				int dpValue = 48;
				bitmapDrawable = new BitmapDrawable(Bitmap.createScaledBitmap(
						bitmap, dpValue, dpValue, true));
			} else {
				int dpValue = 72;
				bitmapDrawable = new BitmapDrawable(
						Bitmap.createScaledBitmap(bitmap, dpValue, dpValue, true));
			}
		}
		return bitmapDrawable;
	}

	/**
	 * This method resizes the given bitmap for the use in the ListView
	 * 
	 * @param bitmap
	 *            the bitmap to resize
	 */
	private Drawable resizeListBitmap(Bitmap bitmap) {
		Drawable bitmapDrawable = null;

		if (bitmap == null) {
			return null;
		}

		 // The list icon is always 32 pixels, whatever the density.
		 int dpValue = 32;
		 bitmapDrawable=new BitmapDrawable(Bitmap.createScaledBitmap(bitmap, dpValue, dpValue, true));
		return bitmapDrawable;
	}

	/**
	 * @return the titleElements
	 */
	public AndroidTitleElement[] getAndroidTitleElements() {
		// Title elements are built on first use and then cached, so titles added to the group
		// later are not seen.
		return titleElements != null ? titleElements
				: createAndroidTitleElements();
	}

	/**
	 * This method creates the different AndroidElements for the given group
	 */
	private AndroidTitleElement[] createAndroidTitleElements() {
		// One title element per visible title, each pointing at a single document and sharing the
		// group's missing-data settings.
		Title[] titles = getTitles();
		titleElements = new AndroidTitleElement[titles.length];
		int i = 0;
		for (Title title : titles) {

			String name = title.getDisplayName();
			String sourceDocId = getSourceDocId();
			boolean useTitleInfo = true;
			String[] docIds = { title.getDocumentId() };
			String missingDisplay = getMissingDataAction();
			String missingMessage = getMissingMessage();

			titleElements[i] = new AndroidTitleElement(panelController,
					name, sourceDocId, null, useTitleInfo, docIds,
					missingDisplay, missingMessage);
			if (hasExplanation()) {
				titleElements[i].setExplanationUrl(getExplationUrl());
			}
			i++;
		}
		return titleElements;
	}

	/**
	 * This method return the different titles available in the group.
	 */
	public Title[] getTitles() {
		// Titles with a Hide attribute other than "false" are skipped; with no match, an empty
		// array is returned, never null.
		Title[] titles = new Title[0];
		Title tempTitles[] = controller.getTitleManager().getTitlesByGroupIds(
				getGroupIds());
		Vector<Title> tempTitleVector = new Vector<Title>();

		if (tempTitles != null) {
			for (int j = 0; j < tempTitles.length; j++) {
				Title title = tempTitles[j];
				if (title != null) {
					String hide = title.getConfigurationAttribute("Hide",
							"false");
					if (hide != null) {
						if (hide.equals("false")) {
							tempTitleVector.add(title);
						}
					}
				}
			}

		}
		if (tempTitleVector.size() > 0) {
			titles = new Title[tempTitleVector.size()];
			tempTitleVector.copyInto(titles);
		}
		return titles;
	}

	/**
	 * This method returns the list of DocumentIds for the group
	 */
	public String[] getDocIds() {
		String[] newDocIds = null;

		Title[] titles = getTitles();

		Vector<String> documentIds = new Vector<String>();

		for (Title title : titles) {
			String documentID = title.getDocumentId();

			if (documentID != null) {

				documentIds.addElement(documentID);

			}
		}

		newDocIds = new String[documentIds.size()];
		documentIds.copyInto(newDocIds);

		return newDocIds;

	}

	/**
	 * This method checks whether this group is available
	 */
	public boolean isGroupAvaialble() {
		Title[] titles = getTitles();

		return (titles != null && titles.length > 0);
	}

	/**
	 * This method indicates whether this element should be hidden: no title
	 * of the group is installed and the missing data action is "hide"
	 */
	@Override
	public boolean isHidden() {
		// Hidden only when the action is "hide", no title is installed and the group lists no
		// visible title.
		return !(isGroupInstalled())
				&& getMissingDataAction().equals("hide") && !isGroupAvaialble();
	}

	/**
	 * This method indicates whether this element should be grayed: the group
	 * is not available and the missing data action is "gray"
	 */
	@Override
	public boolean isGrayed() {
		return getMissingDataAction().equals("gray")
				&& !isGroupAvaialble();
	}

	/**
	 * This method indicates whether this Group element has an association
	 * explanation
	 */
	public boolean hasExplanation() {
		Title title = (controller.getTitle(getSourceDocId()));

		return getExplationUrl() != null && title != null
				&& title.getTopic(getExplationUrl()) != null;
	}

	/**
	 * This method is called to open the group
	 */
	@Override
	public boolean open() {
		String missingAction = getMissingDataAction();

		// this indicates that the group is present
		if (isGroupInstalled()) {
			Dialog groupElementDialog = new GroupElementDialog(
					Controller.getController().getActiveActivity(), getName(),
					getAndroidTitleElements());
			groupElementDialog.show();
			return true;
		}
		// this indicates that the group is not present and grey out the fields
		else if (missingAction.equals("gray") || missingAction.equals("solid")) {

			String missingMessage = getMissingMessage();

			MessageElement messageElement = getMessageElement();
			if (messageElement != null) {
				panelController.showMessageElement(messageElement);
			} else {
				if (missingMessage == null
						|| missingMessage.trim().length() == 0) {
					missingMessage = "Resource is not available.";
				}

				Controller.getController().alert(missingMessage, null);
			}
			return true;
		}
		// Returning false tells the caller nothing was opened, as for "hide" or an unknown action.
		return false;
	}

	/**
	 * This method indicates that there is an about to be displayed, which is
	 * the case when the group has exactly one title
	 */
	@Override
	public boolean hasAbout() {
		Title[] titles = getTitles();
		if (titles != null && titles.length == 1) {
			return true;
		}
		return false;
	}

	/**
	 * This method dislayes the About product
	 */
	@Override
	public void about() {
		// Expects exactly one title, as hasAbout checks; with no visible titles titles[0] throws.
		Title[] titles = getTitles();

		Activity context = controller.getActiveActivity();
		if (context != null) {
			Intent intent = new Intent(context, TopicAboutActivity.class);
			intent.putExtra("HOME_ABOUT_DOCID",
					titles[0].getDocumentId());
			context.startActivity(intent);
		}
	}

	/**
	 * This method checks whether the group element is installed or not
	 */
	public boolean isGroupInstalled() {

		// Installed means at least one visible title's document id resolves in the TitleManager.
		String[] ids = getDocIds();

		for (int i = 0; i < ids.length; i++) {
			Title title = TitleManager.getInstance().getTitle(ids[i]);
			if (title != null) {

				return true;
			}
		}
		return false;
	}

	public Drawable getImageNameDrawable() {
		Drawable drawable = null;

		if (imageNameURL != null) {

			String docId = sourceDocumentId;
			TitleManager titleManager = TitleManager.getInstance();
			Title title = titleManager.getTitle(docId);

			drawable = panelController.createImageFromUrl(title,
					getImageNameURL());

		}
		return drawable;
	}

}
