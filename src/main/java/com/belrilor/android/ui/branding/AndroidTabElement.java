package com.belrilor.android.ui.branding;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.belrilor.mdp.art.Reference;
import com.belrilor.mdp.art.Title;
import com.belrilor.mdp.art.TitleManager;
import com.belrilor.mdp.art.Topic;
import com.belrilor.mdp.ui.branding.TabElement;

/**
 * Tab element that builds its Android icon from an image topic in the title named by its source
 * doc id, choosing among several file-name variants.
 */
public class AndroidTabElement extends TabElement {

	private Drawable image;
	private Drawable headerImage;

	public AndroidTabElement(String name, String sourceDocId) {
		super(name, sourceDocId);
	}

	public AndroidTabElement(String name, String sourceDocId,
			String headerImageTopicUrl, String iconTopicUrl) {
		super(name, sourceDocId, headerImageTopicUrl, iconTopicUrl);
	}

	/**
	 * Getter function for the tab icon image. Tries the Android specific and
	 * 32x32 variants of the icon url before the plain one.
	 * 
	 * @return final UI icon image.
	 */
	public Drawable getUIImage() {
		String iconUrl = getIconTopicUrl();
		String sourceDocId = getSourceDocId();
		// Runs only until an image is found; a found image is cached and never rebuilt. The url
		// must contain a dot, split at the first one, so "tab.png" gives name "tab" and extension
		// ".png".
		if (image == null && iconUrl != null && iconUrl.indexOf(".") != -1) {
			TitleManager tManager = TitleManager.getInstance();
			Title title = tManager.getTitle(sourceDocId);
			if (title != null) {
				String namePart = iconUrl.substring(0, iconUrl.indexOf("."));
				String extension = iconUrl.substring(iconUrl.indexOf("."));
				// Lookup order: "tab-32x32+and.png", then "tab+and.png", then "tab-32x32.png",
				// then "tab.png"; the first that yields a drawable wins.
				iconUrl = namePart + "-32x32+and" + extension;
				image = createImageFromUrl(title, iconUrl);
				if (image == null) {
					iconUrl = namePart + "+and" + extension;
					image = createImageFromUrl(title, iconUrl);
				}
				if (image == null) {
					iconUrl = namePart + "-32x32" + extension;
					image = createImageFromUrl(title, iconUrl);
				}
				if (image == null) {
					iconUrl = namePart + extension;
					image = createImageFromUrl(title, iconUrl);
				}
			}
		}
		return image;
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
	 * Creates a drawable from an image topic url
	 * @param title title to lookup
	 * @param imageUrl  url of image
	 * @return new drawable image
	 */
	protected Drawable createImageFromUrl(Title title, String imageUrl) {
		// Returns null when the reference, the topic or its first section is missing, or when the
		// section is empty.
		Reference imgRef = title.createReference(imageUrl, "");
		Drawable thisImage = null;
		if (imgRef != null) {
			Topic imgTopic = imgRef.getTopic();
			if (imgTopic != null) {
				byte[] imgData = imgTopic.getSection(0);
				if (imgData == null || imgData.length == 0) {
					return thisImage;
				}
				// Only the first section of the topic is read as the image bytes.
				Bitmap bMap = BitmapFactory.decodeByteArray(imgData, 0, imgData.length);
				BitmapDrawable bDrawable = new BitmapDrawable(bMap);
				thisImage = bDrawable;
				
			}
		}
		return thisImage;
	}
	
}
