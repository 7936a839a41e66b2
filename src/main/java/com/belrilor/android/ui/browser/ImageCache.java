package com.belrilor.android.ui.browser;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.belrilor.mdp.art.DataSource;
import com.belrilor.mdp.art.Reference;
import com.belrilor.mdp.art.Title;
import com.belrilor.mdp.art.Topic;
import com.belrilor.mdp.ui.browser.AbstractImage;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Cache for images encountered in the reference topic.
 */
public class ImageCache {

	private Title title;
	private Reference baseRef;
	private Hashtable images;

	/**
	 * Creates an ImageCache for the specified Title.
	 */
	public ImageCache(Title title) {
		this.title = title;
		this.images = new Hashtable();
	}

	/**
	 * Creates an ImageCache without a title.
	 */
	public ImageCache() {
		images = new Hashtable();
	}

	/**
	 * Sets the title.
	 */
	public void setTitle(Title title) {
		this.title = title;
		// Changing title drops the cached entries without recycling their bitmaps.
		images.clear();
	}

	/**
	 * Gets the title.
	 */
	public Title getTitle() {
		return title;
	}

	/**
	 * Sets the base reference.
	 */
	public void setBaseReference(Reference baseRef) {
		this.baseRef = baseRef;
	}

	/**
	 * Gets the base reference.
	 */
	public Reference getBaseReference() {
		return baseRef;
	}

	/**
	 * Clears this object.
	 */
	public void clear() {
		// Bitmaps are recycled before the table is cleared. Images already handed out must not be
		// drawn after clear().
		releaseHeap();
		images.clear();
	}

	/**
	 * Reads an image with the specified URL. This method will first attempt to
	 * retrieve the image from the cache. If it does not find it, this method
	 * will attempt to load the image from the title, if there is one.
	 * Otherwise, it loads the image as a class resource.
	 * 
	 * @return AbstractImage Image with the specified URL, or null if we can't
	 *         find or load the image.
	 */
	public AbstractImage readImageFromURL(String url) {
		AbstractImage image = null;

		if (this.images != null) {
			// Cache key is the URL as given. Without a title, the URL is also used as the class
			// resource path.
			image = (AbstractImage) this.images.get(url);
			if (image == null) {
				if (this.title == null) {
					image = addImage(url, url);
				} else {
					image = addImage(url, title);
				}
			}
		}

		return image;
	}

	/**
	 * Reads the image with the specified name from the specified title.
	 * 
	 * @return AbstractImage Image of given title added into ImageCache table.
	 */
	public AbstractImage addImage(String name, Title title) {
		String baseUrl = null;
		if (baseRef != null) {
			baseUrl = baseRef.getTopicUrl();
		}
		Reference ref = title.createReference(name, baseUrl);

		AbstractImage image = null;
		Topic topic;
		try {
			// Any failure to resolve or decode returns null and caches nothing, so a later call
			// tries again.
			topic = ref.getTopic();

			byte bytes[] = topic.getSection(0);
			ByteArrayInputStream stream = new ByteArrayInputStream(bytes);
			Drawable drwble = Drawable.createFromStream(stream, topic.getDisplayName());
			if (drwble != null) {
				image = new BrowserImage(drwble);
				// Only images that decode successfully are cached.
				images.put(name, image);
			}
		} catch (Exception e) {
		}
		return image;
	}

	/**
	 * Reads the image from the resources
	 * 
	 * @return AbstractImage Image of given title added into ImageCache table.
	 */
	public AbstractImage addImage(String name, String resourceName) {
		AbstractImage resultImage = null;
		InputStream stream = null;

		try {
			stream = getClass().getResourceAsStream(resourceName);
			Drawable drwble = Drawable.createFromStream(stream, name);
			if (drwble != null) {
				resultImage = new BrowserImage(drwble);
				images.put(name, resultImage);
			}
			// The stream is closed only on the success path. An exception thrown before this line
			// leaves it open.
			DataSource.close(stream);

		} catch (Exception e) {
			System.out.println("ImageCache.addImage: " + e);
		}

		return resultImage;
	}

	/**
	 * Release the images in the cache
	 */
	private void releaseHeap() {
		if (images != null) {
			Enumeration imagesEnum = images.keys();
			if (imagesEnum != null) {
				while (imagesEnum.hasMoreElements()) {
					Object key = imagesEnum.nextElement();
					// Every cached value is assumed to be a BrowserImage.
					BrowserImage image = (BrowserImage) images.get(key);
					if (image != null) {

						Drawable drwbl = image.getDrawable();

						if (drwbl instanceof BitmapDrawable) {
							Bitmap bm = ((BitmapDrawable) drwbl).getBitmap();
							if (bm != null) {
								bm.recycle();
							}
						}
					}
				}
			}
		}
	}
}
