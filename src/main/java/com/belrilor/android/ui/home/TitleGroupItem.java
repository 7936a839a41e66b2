/*
 * Represents a group of titles as a list entry. The group's category name becomes the type that
 * picks the images, and a single-title group also takes its TagLine as the description. open
 * either shows the single title directly or shows a popup for the group on HomeActivity. delete
 * builds a confirmation message that depends on the title count, then a busy task records each
 * uninstall and unregisters the document ids. Groups whose creator id equals "K2GF" are neither
 * opened nor deletable.
 */
package com.belrilor.android.ui.home;

import android.app.Activity;

import com.belrilor.android.ui.Controller;
import com.belrilor.android.ui.HomeActivity;
import com.belrilor.mdp.art.Title;
import com.belrilor.mdp.art.TitleGroup;
import com.belrilor.mdp.tracking.TrackPanel;
import com.belrilor.mdp.tracking.TrackResource;

public class TitleGroupItem extends ImageListItem {

	private static final String PACKAGE_GROUP_TEXT = "packagedGroup";

	private Activity homePageActivity;

	private TitleGroup titleGroup;

	private boolean isPackageGroup = false;

	public TitleGroupItem(final Activity homePageActivity, TitleGroup titleGroup) {
		this.homePageActivity = homePageActivity;

		this.titleGroup = titleGroup;
		String type = titleGroup.getCategory().getDisplayName();

		this.setText(titleGroup.getDisplayName());
		this.setType(type);

		// Only single-title groups get a description, so only they have an about entry.
		if (titleGroup.isSingleTitle()) {
			this.setDescription(titleGroup.getSingleTitle()
					.getConfigurationAttribute("TagLine"));
			System.out.println("type: " + type + "desp: "
					+ titleGroup.getSingleTitle().getConfigurationAttribute("TagLine"));
		}
	}
	
	public TitleGroup getTitleGroup() {
		return titleGroup;
	}

	@Override
	public void open() {
		if (! "K2GF".equals(titleGroup.getGroupCreatorId()) ) {
			if (titleGroup.isSingleTitle()) {
				Controller controller = Controller.getController();
				Title title = titleGroup.getSingleTitle();

				TrackPanel.itemInvoked(null, getText(), TrackPanel.ITEMTYPE_RESOURCE, 
					title, TrackPanel.VIEWTYPE_DEFAULT, null);
				// The back stack is cleared even when the title is writable and therefore not
				// shown.
				controller.getBackstackManager().removeAllEntries();

				if (!title.isWritable()) {
					controller.showTitle(title);
				}
			} else {
				// Without a HomeActivity host, nothing happens, not even the tracking call.
				if (this.homePageActivity instanceof HomeActivity) {
					TrackPanel.itemInvoked(getText(), TrackPanel.ITEMTYPE_GROUP);				
					((HomeActivity) this.homePageActivity).showTitlePopup(titleGroup);
				}
			}
		}
	}

	@Override
	public boolean canDelete() {
		return (! "K2GF".equals(titleGroup.getGroupCreatorId()));
	}

	@Override
	public void delete() {
		// Example messages: a single title X gives "delete X?", a one-title group G gives "delete
		// G - X?", and three titles give "delete all 3 G resources?".
		String msg;
		if (titleGroup.isSingleTitle()) {
			Title title = titleGroup.getSingleTitle();
			msg = "Are you sure you want to delete " + title.getDisplayName()
					+ "?";
		} else {
			if (titleGroup.getCount() == 1) {
				Title title = titleGroup.getTitles()[0];
				msg = "Are you sure you want to delete "
						+ titleGroup.getDisplayName() + " - "
						+ title.getDisplayName() + "?";
			} else {
				msg = "Are you sure you want to delete all "
						+ titleGroup.getCount() + " "
						+ titleGroup.getDisplayName() + " resources?";
			}
		}

		final Controller controller = Controller.getController();
		controller.yesno(msg, new Runnable() {

			@Override
			public void run() {
				controller.showBusy(TitleGroupItem.this.homePageActivity, "Deleting...",
						new Runnable() {

							@Override
							public void run() {
								// delete itself does not check canDelete, so the creator-id rule
								// is enforced again here.
								if (! "K2GF".equals(titleGroup.getGroupCreatorId()) ) {
									if (titleGroup.isSingleTitle()) {
										Title title = titleGroup
												.getSingleTitle();
										String docId = title.getDocumentId();
										TrackResource.uninstalled(title, TrackResource.INSTALLTYPE_EXPLICIT_DELETE, 
											controller.getUnlockCodeString(docId));
										controller.unregisterProduct(docId);
									} else {
										// Every title is recorded as a group delete, and then all
										// ids are unregistered in one call.
										Title[] titles = titleGroup.getTitles();
										String[] uninstallDocIds = new String[titles.length];
										int n = titles.length;
										for (int i = 0; i < n; ++i) {
											uninstallDocIds[i] = titles[i]
													.getDocumentId();
											TrackResource.uninstalled(titles[i], TrackResource.INSTALLTYPE_GROUP_DELETE, 
												controller.getUnlockCodeString(uninstallDocIds[i]));
										}
										controller
												.unregisterProduct(uninstallDocIds);
									}
								}
							}
						});
			}

		}, null);
	}

}
