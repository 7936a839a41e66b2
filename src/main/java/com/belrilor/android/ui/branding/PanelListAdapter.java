/*
 * Builds the rows of a panel list from an array of ItemElement objects and forwards taps to an
 * OnPanelActionListener. getView picks either the section-header layout or the normal row layout.
 * It then branches on the element's concrete type (title, section header, display, group,
 * application) to set the label, colors and icon. When the backing title, group or application is
 * absent, it falls back to the element's missing-data action. A shared tail lays out the label
 * according to whether a description exists, and shows or hides the icon. A row tap (onItemClick)
 * and an icon tap both report the element and its position to the same listener.
 */
package com.belrilor.android.ui.branding;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrilor.android.ui.ArrayAdapter;
import com.belrilor.android.ui.Controller;
import com.belrilor.android.ui.R;
import com.belrilor.android.ui.TabIndicatorDrawable;
import com.belrilor.mdp.art.Title;
import com.belrilor.mdp.ui.branding.ItemElement;
import com.belrilor.mdp.ui.branding.Updates;

public class PanelListAdapter extends ArrayAdapter implements ListAdapter,
		AdapterView.OnItemClickListener {

	private Context context;
	private ItemElement[] items;
	private PanelController panelController;
	private OnPanelActionListener panelActionListener;
	/**
	 * Row label for title elements; both branches of the title case assign it before it is read.
	 */
	private String name;
	/**
	 * Scratch value for the current row: reset to null at the start of getView and applied to the
	 * icon view at its end.
	 */
	private Drawable icon;

	public PanelListAdapter(Context context, ItemElement[] items,
			OnPanelActionListener panelActionListener) {
		super(items);
		this.context = context;
		this.items = items;
		this.panelActionListener = panelActionListener;
		this.panelController = PanelController.getPanelController();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final int listIndex = position;
		final ItemElement item = this.items[position];
		String description = null;
		RelativeLayout.LayoutParams textLayoutParams;
		// Defaults are black text on white. Each branch below may replace them, and the
		// description text reuses whatever values are left at the end.
		int textColor = Color.BLACK;
		int bckColor = Color.WHITE;
		View view;
		// A new row is inflated on every call; convertView is not reused.
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		icon = null;

		// Section headers get their own layout, which matches the two view types reported by
		// getViewTypeCount.
		if (item instanceof AndroidSectionHeaderElement) {
			view = inflater.inflate(R.layout.panel_list_section_item, null);
		} else {
			view = inflater.inflate(R.layout.panel_list_item, null);
		}

		RelativeLayout textLayout = (RelativeLayout) view
				.findViewById(R.id.text_layout);

		ImageView imageView = (ImageView) textLayout.findViewById(R.id.icon);
		imageView.setFocusable(false);

		TextView textView = (TextView) textLayout
				.findViewById(R.id.list_item_text);
		textView.setVisibility(View.VISIBLE);

		TextView textDescription = (TextView) textLayout
				.findViewById(R.id.list_item_description);
		textDescription.setVisibility(View.VISIBLE);

		// Title rows use only the first doc id to find the title. With no ids, or no loaded title,
		// the missing-data path below runs.
		if (item instanceof AndroidTitleElement) {
			boolean hide = false;
			Title title = null;

			AndroidTitleElement titleElement = (AndroidTitleElement) item;

			String titleDocId[] = titleElement.getDocIds();
			if (titleDocId != null && titleDocId.length > 0) {
				title = Controller.getController().getTitleManager()
						.getTitle(((AndroidTitleElement) titleElement)
								.getDocIds()[0]);
			}

			description = titleElement.getDescription();

			if (title != null) {
				// With the title present, the name comes from the title's display name when
				// isUseTitleInfo is set, and from the element otherwise. A text color of -1 means
				// unset and yields black.
				if (titleElement.isUseTitleInfo()) {
					name = title.getDisplayName();
					icon = titleElement.getListIconImage();
				} else {
					name = titleElement.getName();
					if (titleElement.getIconTopicUrl() != null) {
						icon = titleElement.getListIconImage();
					} else {
						icon = null;
					}
				}

				if (((AndroidTitleElement) titleElement).getTextColor() != -1) {
					textColor = PanelController
							.getHexadecimalColor(((AndroidTitleElement) titleElement)
									.getTextColor());
				} else {
					textColor = Color.BLACK;
				}

				textView.setTextColor(textColor);
			} else {
				// Title missing: "gray" dims the label on a transparent background, "hide"
				// collapses the whole text area, and any other value applies the element's own
				// text and background colors.
				String missingDataAction = titleElement.getMissingDataAction();

				name = item.getName();
				if (titleElement.getIconTopicUrl() != null) {
					icon = titleElement.getListIconImage();
				} else {
					icon = null;
				}

				// Use missing data action attribute
				if (missingDataAction != null
						&& missingDataAction.equals("gray")) {
					textColor = Color.GRAY;
					bckColor = Color.TRANSPARENT;
					textView.setTextColor(textColor);
					textView.setBackgroundColor(bckColor);
				} else if (missingDataAction != null
						&& missingDataAction.equals("hide")) {
					hide = true;
					textLayout.setVisibility(View.GONE);
				} else {
					textColor = PanelController
							.getHexadecimalColor(((AndroidTitleElement) titleElement)
									.getTextColor());
					bckColor = PanelController
							.getHexadecimalColor(((AndroidTitleElement) titleElement)
									.getBackgroundColor());
					textView.setBackgroundColor(bckColor);
					textView.setTextColor(textColor);
				}
			}

			// A null name combined with an image-name drawable shows that drawable as the icon in
			// place of the label. Otherwise the label is shown, unless the row was hidden above.
			if (name == null && titleElement.getImageNameDrawable() != null) {
				icon = titleElement.getImageNameDrawable();
				textView.setVisibility(View.GONE);
			} else {
				if (!hide) {
					textLayout.setVisibility(View.VISIBLE);
					textView.setText(name);
				}
			}
		} else if (item instanceof AndroidSectionHeaderElement) {
			AndroidSectionHeaderElement sectionHeaderElement = (AndroidSectionHeaderElement) item;
			// This local name shadows the field. A non-blank name is shown as text with no icon,
			// and colors of -1 fall back to black on white. A blank name falls back to the
			// image-name drawable.
			String name = sectionHeaderElement.getName();
			if (name != null && name.trim().length() > 0) {
				textView.setVisibility(View.VISIBLE);
				textView.setText(sectionHeaderElement.getName());
				// hide the icon for section header
				imageView.setVisibility(View.GONE);

				if (sectionHeaderElement.getTextColor() != -1) {
					textColor = PanelController
							.getHexadecimalColor(sectionHeaderElement
									.getTextColor());
				} else {
					textColor = Color.BLACK;
				}

				if (sectionHeaderElement.getBackgroundColor() != -1) {
					bckColor = PanelController
							.getHexadecimalColor(sectionHeaderElement
									.getBackgroundColor());
				} else {
					bckColor = Color.WHITE;
				}

				textView.setBackgroundColor(bckColor);
				textView.setTextColor(textColor);

			} else if (sectionHeaderElement.getImageNameDrawable() != null) {
				icon = sectionHeaderElement.getImageNameDrawable();
				textView.setVisibility(View.GONE);
			}
		} else if (item instanceof AndroidDisplayElement) {
			AndroidDisplayElement displayElement = (AndroidDisplayElement) item;
			description = displayElement.getDescription();

			Updates updates = displayElement.getUpdates();

			// The update count picks the label. A count of 1 uses the singular text; more than 1
			// uses the plural text with %s replaced, so 3 with "%s new" gives "3 new". Any other
			// count uses the element name.
			if (updates != null) {
				int updatesCount = this.panelController.getUpdateCount(updates);

				if (updatesCount == 1) {
					textView.setText(updates.getSingular());
				} else if (updatesCount > 1) {
					String plural = updates.getPlural();
					textView.setText(plural.replace("%s", updatesCount + ""));
				} else {
					textView.setText(displayElement.getName());
				}
			} else {
				textView.setText(displayElement.getName());
			}

			bckColor = Color.TRANSPARENT;

			if (displayElement.getTextColor() != -1) {
				textColor = PanelController
						.getHexadecimalColor(displayElement.getTextColor());
			} else {
				textColor = Color.BLACK;
			}

			textView.setBackgroundColor(bckColor);
			textView.setTextColor(textColor);

			// The icon is wrapped in a TabIndicatorDrawable, which is given the unread count as
			// text when that count is above zero. The cast requires getListIconImage to return a
			// BitmapDrawable or null.
			if (displayElement.getIconUrl() != null) {
				int unReadArtCount = panelController
						.getUpdateCount(displayElement.getUpdates());
				icon = displayElement.getListIconImage();
				BitmapDrawable bmd = (BitmapDrawable) icon;
				if (bmd != null) {
					if (unReadArtCount > 0) {
						icon = new TabIndicatorDrawable(bmd.getBitmap(),
								unReadArtCount + "");
					} else {
						icon = new TabIndicatorDrawable(bmd.getBitmap());
					}
					imageView.setImageDrawable(icon);
				} else {
					imageView.setVisibility(View.GONE);
				}
			} else {
				imageView.setVisibility(View.GONE);
			}

			// A display element with no name but an image-name drawable shows the drawable in
			// place of the text.
			if (displayElement.getName() == null
					&& displayElement.getImageNameDrawable() != null) {
				icon = displayElement.getImageNameDrawable();
				textView.setVisibility(View.GONE);
			}
		} else if (item instanceof AndroidGroupElement) {
			AndroidGroupElement groupElement = (AndroidGroupElement) item;
			String groupName = groupElement.getName();
			description = groupElement.getDescription();

			// Installed groups use their name, colors and optional icon. A blank name falls back
			// to the image-name drawable when an image-name URL is set, hiding the label.
			if (groupElement.isGroupInstalled()) {
				if (groupName != null && groupName.trim().length() > 0) {

					if (groupElement.getTextColor() != -1) {
						textColor = PanelController
								.getHexadecimalColor(groupElement
										.getTextColor());
					} else {
						textColor = Color.BLACK;
					}
					bckColor = Color.TRANSPARENT;

					textView.setText(groupName);
					textView.setBackgroundColor(bckColor);
					textView.setTextColor(textColor);

					if (groupElement.getIconTopicUrl() != null) {
						icon = groupElement.getListIconImage();
					} else {
						icon = null;
					}
				} else if (groupElement.getImageNameURL() != null) {
					icon = groupElement.getImageNameDrawable();
					textView.setVisibility(View.GONE);
				}
			} else {
				// Group not installed: "gray" dims the row and keeps its icon, while any other
				// value applies the element's own colors with no icon. The name or image-name
				// drawable is then chosen as for installed groups.
				String missingDataAction = groupElement.getMissingDataAction();

				// Use missing data action attribute
				if (missingDataAction != null
						&& missingDataAction.equals("gray")) {
					textColor = Color.GRAY;
					bckColor = Color.TRANSPARENT;
					textView.setTextColor(textColor);
					textView.setBackgroundColor(bckColor);

					if (groupElement.getIconTopicUrl() != null) {
						icon = groupElement.getListIconImage();
					} else {
						icon = null;
					}
				} else {
					textColor = PanelController
							.getHexadecimalColor(((AndroidGroupElement) groupElement)
									.getTextColor());
					bckColor = PanelController
							.getHexadecimalColor(((AndroidGroupElement) groupElement)
									.getBackgroundColor());
					textView.setBackgroundColor(bckColor);
					textView.setTextColor(textColor);

				}

				if (groupName != null && groupName.trim().length() > 0) {
					textView.setText(groupName);
				} else if (groupElement.getImageNameURL() != null) {
					icon = groupElement.getImageNameDrawable();
					textView.setVisibility(View.GONE);
				}
			}
		} else if (item instanceof AndroidApplicationElement) {
			AndroidApplicationElement applicationElement = (AndroidApplicationElement) item;
			String applicationName = applicationElement.getName();
			description = applicationElement.getDescription();

			// Installed applications: colors are computed first but applied only when the name is
			// non-blank. With a blank name, the image-name drawable becomes the icon.
			if (applicationElement.isApplicationInstalled()) {
				if (applicationElement.getTextColor() != -1) {
					textColor = PanelController
							.getHexadecimalColor(applicationElement
									.getTextColor());
				} else {
					textColor = Color.BLACK;
				}

				bckColor = Color.TRANSPARENT;

				if (applicationName != null
						&& applicationName.trim().length() > 0) {
					textView.setText(applicationName);

					textView.setBackgroundColor(bckColor);
					textView.setTextColor(textColor);

					if (applicationElement.getIconUrl() != null) {
						icon = applicationElement.getListIconImage();
					} else {
						icon = null;
					}

				} else if (applicationElement.getImageNameDrawable() != null) {
					icon = applicationElement.getImageNameDrawable();

				}
			} else {
				// Not installed: the name and icon are set first, then either "gray" or the
				// element's own colors. A blank name is replaced by the image-name drawable when
				// its URL is set, hiding the label.
				String missingDataAction = applicationElement
						.getMissingDataAction();
				textView.setText(applicationElement.getName());
				if (applicationElement.getIconUrl() != null) {
					icon = applicationElement.getListIconImage();
				} else {
					icon = null;
				}

				// Use missing data action attribute
				if (missingDataAction != null
						&& missingDataAction.equals("gray")) {
					textColor = Color.GRAY;
					bckColor = Color.TRANSPARENT;
					textView.setTextColor(textColor);
					textView.setBackgroundColor(bckColor);
				} else {
					textColor = PanelController
							.getHexadecimalColor(((AndroidApplicationElement) applicationElement)
									.getTextColor());
					bckColor = PanelController
							.getHexadecimalColor(((AndroidApplicationElement) applicationElement)
									.getBackgroundColor());
					textView.setBackgroundColor(bckColor);
					textView.setTextColor(textColor);
				}

				if (applicationName != null
						&& applicationName.trim().length() > 0) {
					textView.setText(applicationName);
				} else if (applicationElement.getImageNameURL() != null) {
					icon = applicationElement.getImageNameDrawable();
					textView.setVisibility(View.GONE);
				}
			}
		}

		// With a description, the label is placed right of the icon and the description takes the
		// row's final colors. Without one, the label is also centered and the description is
		// hidden.
		if (description != null && description.trim().length() > 0) {
			textDescription.setVisibility(View.VISIBLE);
			textDescription.setText(description);
			textDescription.setBackgroundColor(bckColor);
			textDescription.setTextColor(textColor);

			textLayoutParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			textLayoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.icon);

			textView.setLayoutParams(textLayoutParams);

		} else {
			textLayoutParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			textLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			textLayoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.icon);
			textView.setLayoutParams(textLayoutParams);

			textDescription.setVisibility(View.GONE);
		}

		// The icon view's final visibility depends only on icon and overrides any visibility set
		// earlier in the branches.
		if (icon != null) {
			imageView.setVisibility(View.VISIBLE);
			imageView.setImageDrawable(icon);
		} else {
			imageView.setVisibility(View.GONE);
		}

		// A tap on the icon reports the same element and position that a row tap reports through
		// onItemClick.
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (item != null) {
					panelActionListener.onListItemClick(item, listIndex);
				}
			}
		});

		// The element is stored as the row's tag.
		view.setTag(item);
		return view;
	}

	/**
	 * Adds an opaque alpha byte to a 24-bit RGB value, so 0x336699 becomes 0xFF336699.
	 */
	public int getPlatformColor(int htmlColor) {
		return (0xFF << 24) | htmlColor;
	}

	@Override
	public int getViewTypeCount() {
		// Matches the two layouts that getView inflates: section headers and all other items.
		return 2;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, final View view,
			int position, long id) {

		// Get the view's corresponding item
		ItemElement item = this.items[position];
		// Null slots are ignored, so no listener call is made for them.
		if (item != null) {
			this.panelActionListener.onListItemClick(item, position);
		}
	}

}
