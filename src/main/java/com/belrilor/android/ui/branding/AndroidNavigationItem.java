/*
 * Supplies a navigation entry's action and its two icon images, each decoded from an image topic
 * of the title found by document ID. The main icon looks up the topic name with "_and" inserted
 * before the extension and falls back to built-in drawables. The overlay uses the name as given
 * and has no fallback. Each drawable is kept in a field after it is first set, and later calls
 * return it whatever document ID they pass.
 */
package com.belrilor.android.ui.branding;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;

import com.belrilor.android.ui.Controller;
import com.belrilor.android.ui.R;
import com.belrilor.android.ui.branding.action.AndroidElementAction;
import com.belrilor.mdp.art.Title;
import com.belrilor.mdp.art.TitleManager;
import com.belrilor.mdp.art.Topic;
import com.belrilor.mdp.ui.branding.NavigationItem;

import java.io.ByteArrayInputStream;

public class AndroidNavigationItem extends NavigationItem {

	private String iconUrl;
	private BitmapDrawable drawable, overlayDrawable;
	private AndroidElementAction action;

	public AndroidNavigationItem(String name, String iconUrl,
			AndroidElementAction action) {
		super(name, iconUrl, action);
		
		this.iconUrl = iconUrl;
		this.action = action;

	}

	@Override
	public AndroidElementAction getAction() {
		return action;
	}

	@Override
	public boolean open() {
		if (action != null)
			action.performAction();
		// Reports the item as opened even when it has no action.
		return true;
	}

	public BitmapDrawable getIconDrawable(String documentId) {
		Controller controller = Controller.getController();
		TitleManager titleManager = controller.getTitleManager();
		Title title = titleManager.getTitle(documentId);
		if ((title != null) && (iconUrl != null) && (iconUrl.length() > 0)) {
			String name = iconUrl;
			String ext = "";
			int pos = name.lastIndexOf('.');
			// Example: "home.png" gives position 4, so the topic looked up is "home_and.png". A
			// name with no dot, or whose only dot is at the start, such as ".png", is kept whole
			// and becomes ".png_and".
			if (pos > 0) {
				ext = name.substring(pos);
				name = name.substring(0, pos);
			}
			name = name + "_and" + ext;
			Topic topic = title.getTopic(name);
			if (drawable == null) {
				if (topic != null) {
					// The first section of the topic holds the image bytes that are decoded into
					// the drawable.
					byte[] iconData = topic.getSection(0);
					ByteArrayInputStream iconStream = new ByteArrayInputStream(iconData);

					drawable = (BitmapDrawable) BitmapDrawable.createFromStream(
							iconStream, topic.getDisplayName());
				} else {

					String iconName = getName();

					Activity context = controller.getActiveActivity();

					// An item named "ISI" gets the packaged settings icon. Any other name takes
					// the action's default drawable, which relies on the action being non-null.
					if ((context != null) && (iconName != null)
							&& (iconName.equals("ISI"))) {
						drawable = (BitmapDrawable) context
								.getResources().getDrawable(R.drawable.settings);
					} else {
						drawable = (BitmapDrawable) this.getAction()
								.getDefaultDrawable();
					}
				}
			}
		}
		return drawable;
	}

	public BitmapDrawable getOverLayDrawable(String documentId) {
		Controller controller = Controller.getController();
		TitleManager titleManager = controller.getTitleManager();
		Title title = titleManager.getTitle(documentId);
		if ((title != null) && (iconUrl != null) && (iconUrl.length() > 0)) {
			String name = iconUrl;
			String ext = "";
			int pos = name.lastIndexOf('.');
			if (pos > 0) {
				ext = name.substring(pos);
				name = name.substring(0, pos);
			}
			// Joining name and ext rebuilds iconUrl, so the overlay topic is the one named by
			// iconUrl itself.
			name = name + ext;
			Topic topic = title.getTopic(name);
			if (overlayDrawable == null) {
				if (topic != null) {
					byte[] iconData = topic.getSection(0);
					ByteArrayInputStream iconStream = new ByteArrayInputStream(iconData);

					overlayDrawable = (BitmapDrawable) BitmapDrawable
							.createFromStream(iconStream, topic.getDisplayName());
				}

			}
		}
		return overlayDrawable;
	}

}
