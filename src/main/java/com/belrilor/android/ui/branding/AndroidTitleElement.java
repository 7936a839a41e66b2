/*
 * Gives a home-panel title element its icons, its grayed or hidden state and its open and about
 * behaviour, all based on which of its document ids resolve to installed titles. Both constructors
 * set the two controllers first and then call initializeIconImage, which fills the drawables array
 * once: index 0 holds the 32x32 list icon and index 1 the grid icon. The icon comes either from an
 * explicit icon topic or from a controller icon chosen by title category. Opening a missing title
 * shows a message element or an alert; otherwise it hands a ResourceAction to the panel
 * controller.
 */
package com.belrilor.android.ui.branding;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.belrilor.android.ui.Controller;
import com.belrilor.android.ui.TopicAboutActivity;
import com.belrilor.android.ui.branding.action.ResourceAction;
import com.belrilor.mdp.art.Title;
import com.belrilor.mdp.art.TitleCategory;
import com.belrilor.mdp.art.TitleManager;
import com.belrilor.mdp.ui.branding.MessageElement;
import com.belrilor.mdp.ui.branding.TitleElement;

public class AndroidTitleElement extends TitleElement implements PanelConstants {

	/**
	 * Null until an icon is found; when set it always holds two entries, list icon first and grid
	 * icon second.
	 */
	private Drawable[] drawables;
	private PanelController panelController;
	private Drawable headerImage;
	private Controller controller;

	public AndroidTitleElement(String name, String sourceDocId,
			boolean useTitleInfo, String[] docIds) {
		super(name, sourceDocId, useTitleInfo, docIds);
		panelController = PanelController.getPanelController();
		controller = panelController.getController();
		// Must run after the controllers are assigned, because icon lookup and resizing use both
		// of them.
		initializeIconImage();
	}

	public AndroidTitleElement(PanelController panelController, String name,
			String sourceDocId, String iconTopicUrl, boolean useTitleInfo,
			String[] docIds, String missingDisplay, String missingMessage) {
		super(name, sourceDocId, iconTopicUrl, useTitleInfo, docIds,
				missingDisplay, missingMessage);

		this.panelController = panelController;
		controller = Controller.getController();
		initializeIconImage();
	}

	/**
	 * Verify that the title for this element exists
	 */
	public boolean isTitleInstalled() {
		// True as soon as any one document id resolves to a title; null or empty ids give false.
		String[] docIds = getDocIds();
		if (docIds != null) {
			for (int i = 0; i < docIds.length; i++) {
				Title title = TitleManager.getInstance().getTitle(docIds[i]);
				if (title != null) {
					return true;
				}
			}
		}

		return false;
	}

	@Override
	public boolean isGrayed() {
		// Only the "gray" missing-data action forces graying, and only when no title is installed;
		// otherwise the superclass decides.
		String missingAction = getMissingDataAction();
		if (!isTitleInstalled() && missingAction != null
				&& missingAction.equals("gray")) {
			return true;
		} else {
			return super.isGrayed();
		}
	}

	@Override
	public boolean isHidden() {
		// Same rule as isGrayed, but for the "hide" missing-data action.
		String missingAction = getMissingDataAction();
		if (!isTitleInstalled() && missingAction != null
				&& missingAction.equals("hide")) {
			return true;
		} else {
			return super.isHidden();
		}
	}

	private Drawable[] initializeIconImage() {
		// Returns the cached pair on later calls, so the icon is resolved only once per element.
		if (drawables != null)
			return drawables;
		String type = null;
		// The explicit icon topic is used only when title info is off. If its bitmap cannot be
		// loaded, type stays null and the source document's category icon is used below instead.
		if (!isUseTitleInfo() && getIconTopicUrl() != null
				&& getSourceDocId() != null) {
			Bitmap bitmap = panelController.getBitmap(getSourceDocId(),
					getIconTopicUrl());
			if (bitmap != null) {
				drawables = new BitmapDrawable[2];
				drawables[0] = resizeListBitmap(bitmap);
				drawables[1] = resizeGridBitmap(bitmap);
				return drawables;
			}
		} else if (isUseTitleInfo()) {
			// Later checks override earlier ones. For example, two installed titles whose first
			// category is "Bible" first set type to "Bible" and then to "group"; with no titles
			// and no group flag the type ends as "any".
			if (isTitleGroup()) {
				type = "group";
			}
			TitleCategory firstTitleCategory = getFirstTitleCategory();
			if (firstTitleCategory != null) {
				type = firstTitleCategory.getDisplayName();
			}
			if (isTitleAvaialble() && getTitles().length > 1) {
				type = "group";
			}
			if (type == null) {
				type = "any";
			}

		}

		// A non-null type is only possible when title info is used, so the else branch covers the
		// explicit-icon case whose bitmap failed.
		if (type != null) {// Get it from title category
			Drawable image = controller.getDrawableIconForTitle(type);
			if (image != null) {
				drawables = new BitmapDrawable[2];
				// Relies on the controller returning a BitmapDrawable, since only its bitmap is
				// rescaled.
				Bitmap bitmap = ((BitmapDrawable) image).getBitmap();
				drawables[0] = resizeListBitmap(bitmap);
				drawables[1] = resizeGridBitmap(bitmap);
				
			}
		} else {
			Title title = null;
			if (sourceDocumentId != null) {
				title = TitleManager.getInstance().getTitle(sourceDocumentId);
			}

			if (title != null) {
				// Uses the source document's own category name, not the element's document ids.
				type = title.getCategory().getDisplayName();

				BitmapDrawable drawable = (BitmapDrawable) Controller.getController().getDrawableIconForTitle(
						type);
				if (drawable != null) {
					Bitmap bitmap = drawable.getBitmap();
					drawables = new BitmapDrawable[2];
					drawables[0] = resizeListBitmap(bitmap);
					drawables[1] = resizeGridBitmap(bitmap);
					
				}
			}

		}
		return drawables;

	}

	/**
	 * Create a Grid icon of size 48 * 48, or 72 * 72 on high density screens
	 * 
	 * @param bitmap the base bitmap
	 * @return Drawable new drawable
	 */
	private Drawable resizeGridBitmap(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		float density = controller.getArtApplicationContext().getResources()
				.getDisplayMetrics().density;
		Drawable image = null;
		// For example, density 1.0 gives 48x48, while 1.5 or 2.0 gives 72x72.
		if(density < 1.5){
			image = new BitmapDrawable(
					Bitmap.createScaledBitmap(bitmap, 48, 48, true));
		}
		else {
			image = new BitmapDrawable(
					Bitmap.createScaledBitmap(bitmap, 72, 72, true));
		}
		return image;
	}

	/**
	 * Getter for the list icon image
	 * 
	 * @return final UI element image.
	 */
	public Drawable getListIconImage() {
		
		return  (drawables != null && drawables.length >= 0) ? drawables[0] : null;
		
	}
	
	/**
	 * Getter for the grid icon image
	 * 
	 * @return final UI element image.
	 */
	public Drawable getGridIconImage() {
		return  (drawables != null && drawables.length > 0) ? drawables[1] : null;
		
	}

	private Drawable resizeListBitmap(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		
		return new BitmapDrawable(
				Bitmap.createScaledBitmap(bitmap, 32, 32, true));
	}

	/**
	 * Getter function for the header image
	 * 
	 * @return final UI header image.
	 */
	public Drawable getHeaderImage() {
		return headerImage;
	}

	/**
	 * The open method is called when someone interacts with the Home Panel
	 */
	@Override
	public boolean open() {

		String[] docIds = getDocIds();
		if (docIds == null || docIds.length == 0) {
			showMissingAction();
		} else {
			String missingAction = getMissingDataAction();
			// Only the first document id is checked here, although every id is passed to the
			// action below.
			Title title = Controller.getController().getTitleManager().getTitle(docIds[0]);
			if (title == null
					&& (missingAction.equals("gray") || missingAction.equals("solid"))) {
				showMissingAction();
			}
			else {
				ResourceAction resourceAction = new ResourceAction(panelController,
						docIds, null, -2, null,
						null);
				resourceAction.setDisplayName(getName());
				resourceAction.setLaunchFromHome(isLaunchFromHome());
				panelController.resourceAction(resourceAction);
			}
		}
		// Always reports the interaction as handled, whichever path was taken.
		return true;
	}

	/**
	 * Convenience method which shows the missing text action if an element is
	 * disabled
	 */
	private void showMissingAction() {
		String missingMessage = getMissingMessage();
		MessageElement messageElement = getMessageElement();
		// A configured message element takes precedence over the plain alert text.
		if (messageElement != null) {
			panelController.showMessageElement(messageElement);

		} else {
			if (missingMessage == null || missingMessage.trim().length() == 0) {
				// A null or whitespace-only message is replaced with a generic text.
				missingMessage = "Resource is not available.";
			}
			Controller.getController().alert(missingMessage, null);

		}
	}

	public TitleCategory getFirstTitleCategory() {
		Title[] titles = getTitles();
		return (titles != null && titles.length > 0) ? titles[0].getCategory()
				: null;
	}

	public Title[] getTitles() {
		return controller.getTitleManager().getTitles(getDocIds());
	}

	public boolean isTitleAvaialble() {
		return (getTitles() != null && getTitles().length > 0);
	}

	@Override
	public boolean hasAbout() {
		// An about page is offered only when exactly one title resolves.
		return getTitles() != null && getTitles().length == 1 ? true : false;
	}

	@Override
	public void about() {
		Title[] titles = getTitles();
		Activity activeActivity = controller.getActiveActivity();
		if (activeActivity != null) {
			Intent intent = new Intent(controller.getActiveActivity(),
					TopicAboutActivity.class);
			// Passes the document id of the first title under the extra key read by the about
			// activity.
			intent.putExtra("HOME_ABOUT_DOCID", titles[0].getDocumentId());
			activeActivity.startActivity(intent);
		}
	}

	/**
	 * Return the name's image if it exists
	 */
	public Drawable getImageNameDrawable() {
		Drawable drawable = null;
		// Looks up the image in the source document's title, not in the element's document ids.
		if (imageNameURL != null) {
			Title title = TitleManager.getInstance().getTitle(
					sourceDocumentId);
			drawable = panelController.createImageFromUrl(title,
					getImageNameURL());

		}

		return drawable;
	}
}
