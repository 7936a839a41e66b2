/*
 * Adds to the shared section header a way to turn its image topic into a drawable, using the panel
 * controller fetched once at construction.
 */
package com.belrilor.android.ui.branding;

import android.graphics.drawable.Drawable;

import com.belrilor.mdp.art.Title;
import com.belrilor.mdp.art.TitleManager;
import com.belrilor.mdp.ui.branding.SectionHeaderElement;

/**
 * Android implementation of a section header element
 * 
 */
public class AndroidSectionHeaderElement extends SectionHeaderElement {

	private PanelController panelController;

	public AndroidSectionHeaderElement(String name, String sourceDocId,
			String imageNameUrl, int textColor, int backgroundColor) {
		super(name, sourceDocId, imageNameUrl, textColor, backgroundColor);
		panelController = PanelController.getPanelController();
	}

	public Drawable getImageNameDrawable() {
		Drawable drawable = null;

		if (imageNameURL != null) {

			String docId = sourceDocumentId;
			TitleManager titleManager = TitleManager.getInstance();
			// The title comes from the element's source document ID; if no title is found, null is
			// handed on to createImageFromUrl.
			Title title = titleManager.getTitle(docId);

			drawable = panelController.createImageFromUrl(title,
					getImageNameURL());

		}
		return drawable;
	}
}
