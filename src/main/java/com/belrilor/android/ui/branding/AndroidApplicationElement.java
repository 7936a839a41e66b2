package com.belrilor.android.ui.branding;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

import com.belrilor.android.ui.Controller;
import com.belrilor.android.ui.branding.action.AndroidApplicationAction;
import com.belrilor.mdp.art.Title;
import com.belrilor.mdp.art.TitleManager;
import com.belrilor.mdp.ui.branding.ApplicationElement;
import com.belrilor.mdp.ui.branding.MessageElement;

/**
 * Home screen element that launches an application.
 *
 */
public class AndroidApplicationElement extends ApplicationElement {
	private Drawable [] drawables;
	private AndroidApplicationAction applicationAction;
	private PanelController panelController;
	private Controller controller;


	/**
	 * @param name
	 * @param description
	 * @param sourceDocId
	 * @param imageIconURL
	 * @param missingDataAction
	 * @param missingMessage
	 * @param action
	 */
	public AndroidApplicationElement(String name,
            String description,
            String sourceDocId,
            String imageIconURL,
            String missingDataAction,
            String missingMessage,
            AndroidApplicationAction action) {

		super(name, description, sourceDocId, imageIconURL, missingDataAction, missingMessage, action);
		applicationAction = action;
		panelController = PanelController.getPanelController();
		controller = Controller.getController();
		initializeIconImage();
	}
	
	/**
	 * Gray only when the application is missing and the missing action is "gray"; otherwise the
	 * base class decides.
	 */
	public boolean isGrayed() {
		String missingAction = getMissingDataAction();
		if(applicationAction.isApplicationInstalled() == false) {
			if(missingAction != null && missingAction.equals("gray")) {
				return true;
			}
		}

		return super.isGrayed();
	}

	/**
	 * Hidden only when the application is missing and the missing action is "hide"; otherwise the
	 * base class decides.
	 */
	public boolean isHidden() {
		String missingAction = getMissingDataAction();
		if(applicationAction.isApplicationInstalled() == false) {
			if(missingAction != null && missingAction.equals("hide")) {
				return true;
			}
		}

		return super.isHidden();
	}
	
	
	/**
	 * True when the action has a launch element for Android.
	 */
	public boolean isApplicationForAndroid() {
		return !(applicationAction.getLaunchElement() == null);
	}
	
	
	public boolean isApplicationInstalled() {
		return applicationAction.isApplicationInstalled();
	}
	
	/**
	 * Here we are going to either launch the application or show a dialog that the application isn't installed.
	 */
	public boolean open() {
		String missingAction = getMissingDataAction();
		boolean isApplicationInstalled = applicationAction.isApplicationInstalled();
		if(isApplicationInstalled)
		{
			performAction();
		}
		else
		{
			// With "gray" or "solid", a missing application shows a message instead of launching.
			// The missing-message element takes priority over the text. Blank or null text falls
			// back to a default message. Any other missing action still runs the action.
			if("gray".equals(missingAction) || "solid".equals(missingAction))
			{
				String missingMessage = getMissingMessage();
				MessageElement messageElement = getMissingMessageElement();
				if(messageElement  != null)
				{
					panelController.showMessageElement(messageElement);
				}
				else
				{
					if(missingMessage == null || missingMessage.trim().length() == 0)
					{
						missingMessage = "Resource is not available.";
					}
					Controller.getController().alert(missingMessage,null);
				}
			}
			else
			{
				performAction();
			}
		}
		// Always reports the element as opened, even when only a message was shown.
		return true;
	}
	
	
	
	/**
	 * Returns the large name image of this element, loaded from its source title.
	 *
	 * @return Drawable of the name image, or null if there is none.
	 */
	public Drawable getImageNameDrawable() {
		Drawable image = null;
		if(imageNameURL != null) {
			TitleManager titleManager = TitleManager.getInstance();
			Title titleObject = titleManager.getTitle(sourceDocumentId);
			if(titleObject != null)
			{
				image = panelController.createImageFromUrl(titleObject, imageNameURL);
			}
		}

		return image;
	}

	public Drawable getListIconImage() {
		Drawable listDrawable = null;
		// drawables is either null or a two-item array, so index 0 is present whenever it is set.
		if(this.drawables != null && this.drawables.length >= 0) {
			listDrawable = this.drawables[0];
		}
		return listDrawable;
	}

	public Drawable getGridIconImage() {
		Drawable gridDrawable = null;
		if(this.drawables != null && this.drawables.length > 0) {
			// Index 1 holds the grid icon; the array always has two slots when it is not null.
			gridDrawable = this.drawables[1];
		}
		return gridDrawable;
	}

    /**
     * Builds the list and grid icons from the element's icon, or from the
     * category icon of its title when no icon is set.
     *
     * @return the list and grid drawables, or null if the title is unknown
     *
     */
    private Drawable [] initializeIconImage() {
        Title titleObject = null;
        if (this.sourceDocumentId != null) {
            TitleManager tm = TitleManager.getInstance();
            titleObject = tm.getTitle(this.sourceDocumentId);
        }

        // Without a known title no icon is built, and the getters return null.
        if (titleObject == null) {
            return null;
        }

        String iconImageURL = getIconUrl();

        if (iconImageURL != null) {
            Bitmap bitmap = panelController.getBitmap(this.getSourceDocId(), iconImageURL);

            if (bitmap != null) {
                this.drawables = new BitmapDrawable[2];
                this.drawables[0] = resizeListBitmap(bitmap);
                this.drawables[1] = resizeGridBitmap(bitmap);
                return this.drawables;
            }
        }
        else
        {
            // With no icon URL, the title's category display name picks the controller's category
            // icon.
            String titleProductEdition = titleObject.getCategory().getDisplayName();

            // Get the category icon from the Controller
            Controller controller = Controller.getController();
            BitmapDrawable iconBitmap = (BitmapDrawable) controller.getDrawableIconForTitle(titleProductEdition);

            if (iconBitmap != null) {
                Bitmap bitmap = iconBitmap.getBitmap();
                this.drawables = new BitmapDrawable[2];
                this.drawables[0] = resizeListBitmap(bitmap);
                this.drawables[1] = resizeGridBitmap(bitmap);
                return this.drawables;
            }
        }

        return this.drawables;
    }

	/**
	 * Takes a Bitmap and resizes it to a drawable to be used in the grid
	 * @param bitmap
	 * @return
	 */
	private Drawable resizeGridBitmap(Bitmap bitmap)
	{
		Drawable gridDrawable = null;
		if(bitmap != null)
		{
			DisplayMetrics dm = controller.getArtApplicationContext().getResources().getDisplayMetrics();
			float density = dm.density;
			// Grid icons are 48x48 below density 1.5 and 72x72 at higher densities. At density
			// 1.0, 48 px is 48 dp; at 1.5, 72 px is also 48 dp.
			if(density < 1.5)
			{
				gridDrawable = new BitmapDrawable(Bitmap.createScaledBitmap(bitmap, 48, 48, true));
			}
			else
			{
				gridDrawable = new BitmapDrawable(Bitmap.createScaledBitmap(bitmap, 72, 72, true));
			}
		}

		return gridDrawable;
	}

	private Drawable resizeListBitmap(Bitmap bitmap)
	{
		Drawable listDrawable = null;
		if(bitmap != null)
		{
			// List icons are always 32x32 pixels, whatever the screen density.
			listDrawable =  new BitmapDrawable(Bitmap.createScaledBitmap(bitmap, 32, 32, true));
		}

		return listDrawable;
	}
}
