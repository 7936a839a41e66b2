/*
 * Represents one entry in a home-screen list: an intent, a label, an optional description, a user
 * display name, a text color, flags, a list image and a launcher icon. Images given as null are
 * resolved lazily from the item's type string through two static maps that every instance shares.
 * Both maps are built on first use from the application resources and fall back to the "any"
 * entry. The launcher icon is also turned into a thumbnail once per item. Subclasses supply
 * behavior by overriding open, canDelete and delete.
 */
package com.belrilor.android.ui.home;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.widget.Toast;

import com.belrilor.android.ui.Controller;
import com.belrilor.android.ui.R;
import com.belrilor.android.ui.util.Utilities;
import com.belrilor.mdp.tracking.TrackPanel;

import java.util.HashMap;
import java.util.Map;

public class ImageListItem {

	/**
	 * Shared by every instance and built by initializeDrawables. The keys are type strings, and
	 * "any" holds the fallback image; setListDrawables can only add keys that are missing.
	 */
	private static Map<String, Drawable>	drawables;
	private static Map<String, Drawable>	launcherIcons;

	private Intent intent;
	private Drawable	drawable;
	/**
	 * Once getLauncherIcon has run, this holds the thumbnail instead of the drawable that was
	 * passed in.
	 */
	private Drawable	launcerDrawable;
	private String type;
	private String text;
	private String description;
	private boolean deletable = false;
	private int     textColor = Color.WHITE;
	/**
	 * A type with this value makes determineDrawable return null, so the item shows no list image.
	 */
	public static final String IMAGE_NONE = "image_none";
	/**
	 * Set once getLauncherIcon has made the thumbnail, so the thumbnail is not built again from
	 * itself.
	 */
	private boolean	filtered;
	private boolean	favorites																				= false;
	private String	userLabel;
	private boolean	isMissing;

	/**
	 * The type stays null here, so a null drawable resolves to nothing until setType is called.
	 */
	public ImageListItem(Intent intent, Drawable drawable,
			Drawable lcdrawable, String text, String description) {
		this.intent = intent;
		this.drawable = drawable;
		this.text = text;
		this.description = description;
		this.launcerDrawable = lcdrawable;
		this.filtered = false;
		this.favorites = false;
		this.userLabel = null;
		this.isMissing = false;
	}

	public ImageListItem(Intent intent, Drawable drawable,
			Drawable lcdrawable, String text, String description,
			boolean missing) {
		this.intent = intent;
		this.drawable = drawable;
		this.text = text;
		this.description = description;
		this.launcerDrawable = lcdrawable;
		this.filtered = false;
		this.favorites = false;
		this.userLabel = null;
		this.isMissing = missing;
	}

	/**
	 * For subclasses that fill in text, type and description later through the setters.
	 */
	protected ImageListItem() {
		this(null, null, null, null, null);
	}

	public ImageListItem(Intent intent, Drawable drawable,
			Drawable lcdrawable, String text) {
		this(intent, drawable, lcdrawable, text, null);
	}

	/**
	 * While the drawable is null, every call retries the lookup. That keeps happening while the
	 * context or resources are missing, or while the type is null or IMAGE_NONE, because those
	 * lookups also give null.
	 */
	public Drawable getDrawable() {
		if (this.drawable == null) {
			
		Controller controller = Controller.getController();
		Context appContext = controller.getArtApplicationContext();
		if (null != appContext) 
		{
			Resources resources = appContext.getResources();
			if (resources != null)
				this.drawable = determineDrawable(resources, this.type);
		}
		}
		return this.drawable;
	}

	public String getText() {
		return this.text;
	}

	public boolean isMissing() {
		return this.isMissing;
	}

	public void setMissing(boolean missingStatus) {
		this.isMissing = missingStatus;
	}

	public boolean hasDescription() {
		return this.description != null;
	}

	public String getDescription() {
		return this.description;
	}

	/**
	 * This reports the flag set by setDeletable, which MedAlertListItem uses to block opening. It
	 * is separate from canDelete, which subclasses override to allow the delete action.
	 */
	public boolean canDeletable() {
		return this.deletable;
	}

	public void setDeletable(boolean delete) {
		this.deletable = delete;
	}

	protected String setDescription(String description) {
		this.description = description;
		return this.description;
	}

	/**
	 * The base item only records the invocation as a built-in item; subclasses replace this.
	 */
	public void open() {
		TrackPanel.itemInvoked(getText(), TrackPanel.ITEMTYPE_BUILTIN);
	}

	public boolean canDelete() {
		return false;
	}

	public void delete() {
	}

	public boolean hasAbout() {
		return hasDescription();
	}

	/**
	 * Shows the text and description together in a toast on the active activity, but only when a
	 * description exists.
	 */
	public void about() {
		if (hasDescription()) {
			Activity home = Controller.getController().getActiveActivity();
			Toast.makeText(home, text + "\n" + description, 3000)
					.show();
		}
	}

	public Intent getIntent() {
		return this.intent;
	}

	/**
	 * For example, "lab" gives the lab image, an unknown type such as "foo" gives the "any" image,
	 * and IMAGE_NONE gives null. A null type returns null before the maps are built.
	 */
	public static Drawable determineDrawable(Resources resources, String type) {
		Drawable drawable;
		if (type == null) {
			drawable = null;
		} else {
			if (drawables == null)
				initializeDrawables(resources);

			if (type.equals(IMAGE_NONE)) {
				drawable = null;
			} else {
		    drawable = drawables.get(type);
		    if (drawable == null) {
			  drawable = drawables.get("any");
		    	}
			}
		}
		return drawable;
	}

	/**
	 * Each map is built only if it is still null, so repeated calls are harmless. Both maps use
	 * the same nine keys.
	 */
	private static void initializeDrawables(Resources resources) {
		if (drawables == null) {
			drawables = new HashMap<String, Drawable>();
		   drawables.put("any", resources.getDrawable(R.drawable.item));
		   drawables.put("411", resources.getDrawable(R.drawable.item_411));
		   drawables.put("clinical", resources.getDrawable(R.drawable.item_clinical));
		   drawables.put("cme", resources.getDrawable(R.drawable.item_cme));
		   drawables.put("coding", resources.getDrawable(R.drawable.item_coding));
		   drawables.put("drugs", resources.getDrawable(R.drawable.item_drugs));
		   drawables.put("group", resources.getDrawable(R.drawable.item_group));
		   drawables.put("lab", resources.getDrawable(R.drawable.item_lab));
		   drawables.put("tools", resources.getDrawable(R.drawable.item_tools));

		}
		if (launcherIcons == null) {
			launcherIcons = new HashMap<String, Drawable>();
			launcherIcons.put("any", resources.getDrawable(R.drawable.lc_item));
			launcherIcons.put("411", resources.getDrawable(R.drawable.lc_item_411));
			launcherIcons.put("clinical", resources.getDrawable(R.drawable.lc_item_clinical));
			launcherIcons.put("cme", resources.getDrawable(R.drawable.lc_item_cme));
			launcherIcons.put("coding", resources.getDrawable(R.drawable.lc_item_coding));
			launcherIcons.put("drugs", resources.getDrawable(R.drawable.lc_item_drugs));
			launcherIcons.put("group", resources.getDrawable(R.drawable.lc_item_group));
			launcherIcons.put("lab", resources.getDrawable(R.drawable.lc_item_lab));
			launcherIcons.put("tools", resources.getDrawable(R.drawable.lc_item_tools_tools));
		}
	}

	/**
	 * Unlike determineDrawable, this has no IMAGE_NONE case. A null or unknown type finds no
	 * entry, because HashMap.get(null) is just a missing key, so it gets the "any" icon.
	 */
	public static Drawable determineLauncherIcon(Resources resources,
			String type) {
		if (launcherIcons == null)
			initializeDrawables(resources);

		Drawable d = launcherIcons.get(type);

		if (d == null)
			d = launcherIcons.get("any");

		return d;
	}

	/**
	 * The first call resolves the icon from the type if none was given, then replaces it with a
	 * thumbnail. Later calls return the cached thumbnail even if the type has changed since.
	 */
	public Drawable getLauncherIcon() {

		if (this.launcerDrawable == null) {
			Controller controller = Controller.getController();
			Context appContext = controller.getArtApplicationContext();
			
			Resources resources = appContext.getResources();
			this.launcerDrawable = determineLauncherIcon(resources, this.type);
		}

		// The thumbnail is created only once per item
		if (!this.filtered) {
			Controller controller = Controller.getController();
			Context appContext = controller.getArtApplicationContext();
			this.launcerDrawable = Utilities.createIconThumbnail(
					this.launcerDrawable, appContext);
			this.filtered = true;
		}

		return this.launcerDrawable;
	}

	public void setText(String itemtext) {
		this.text = itemtext;
	}
	
	public int getTextColor()
	{
		return textColor;
	}
	
	public void setTextColor(int color)
	{
		textColor = color;
	}

	protected String getType() {
		return this.type;
	}

	public void setType(String type) {
		this.type = type;
	}

	/**
	 * Falls back to the current text and caches it, so a later setText does not change a name that
	 * has already been read.
	 */
	public String getUserGivenDisplayName() {
		if (this.userLabel == null)
			this.userLabel = this.text;

		return this.userLabel;
	}

	/**
	 * A null or empty label resets the name to the current text.
	 */
	public void setUserGivenDisplayName(String label) {
		if (label == null || label.length() == 0)
			this.userLabel = this.text;
		else
			this.userLabel = label;
	}
	
	public boolean getFavorites()
	{
		return favorites;
	}
	
	public void setFavorites(boolean markFavorites)
	{
		favorites = markFavorites;
	}

	/**
	 * Changes the shared map for every item. The first value for a key wins, so built-in keys such
	 * as "any" cannot be replaced.
	 */
	public void setLauncherDrawables(String key, Drawable drawable) {
		if (launcherIcons == null) {
			Resources resources = Controller.getController().getArtApplicationContext().getResources();
			initializeDrawables(resources);
		}

		if (!launcherIcons.containsKey(key))
			launcherIcons.put(key, drawable);
	}

	/**
	 * Same rule as setLauncherDrawables, applied to the shared list-image map.
	 */
	public void setListDrawables(String key, Drawable drawable) {
		if (drawables == null) {
			Resources resources = Controller.getController().getArtApplicationContext().getResources();
			initializeDrawables(resources);
		}

		if (!drawables.containsKey(key))
			drawables.put(key, drawable);
	}
}
