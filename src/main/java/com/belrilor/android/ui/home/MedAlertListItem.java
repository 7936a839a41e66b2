/*
 * Wraps a medical alert item for display in a list. openAlert finds the alert's topic by its URL
 * in the manager's alert title, shows that topic, records the item as current and marks it read.
 * delete asks the user to confirm, then a busy task records the deletion, removes the alert,
 * reloads the alert views on the UI thread and commits the manager.
 */
package com.belrilor.android.ui.home;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;

import com.belrilor.android.ui.Controller;
import com.belrilor.android.ui.NativeMedAlertActivity;
import com.belrilor.mdp.art.Title;
import com.belrilor.mdp.art.Topic;
import com.belrilor.mdp.medalerts.MedAlertItem;
import com.belrilor.mdp.medalerts.NativeMedAlertManager;
import com.belrilor.mdp.tracking.TrackMedAlert;

public class MedAlertListItem extends ImageListItem {

	/**
	 * Only the second constructor sets context, and only the first sets activity. delete needs
	 * activity.
	 */
	private Context					context;
	private Controller controller;
	private NativeMedAlertManager medAlertManager;
	private MedAlertItem			medAlertItem;
	private NativeMedAlertActivity	activity;

	public MedAlertListItem(NativeMedAlertActivity activity, Intent intent,
			Drawable drawable, Drawable lcdrawable, String text,
			String description, MedAlertItem medAlertItem) {
		super(intent, drawable, lcdrawable, text, description);
		this.activity = activity;
		controller = Controller.getController();
		medAlertManager = controller.getNativeMedAlertManager();
		this.medAlertItem = medAlertItem;
	}

	public MedAlertListItem(Context context, Drawable drawable,
			Drawable lcdrawable, String text, String description,
			MedAlertItem medAlertItem) {
		super(null, drawable, lcdrawable, text, description);
		this.context = context;
		controller = Controller.getController();
		medAlertManager = controller.getNativeMedAlertManager();
		this.medAlertItem = medAlertItem;
	}

	/**
	 * Does nothing while the item is marked deletable. Otherwise it shows the topic first, then
	 * records the item as current and marks it read.
	 */
	public void openAlert() {

		if (!canDeletable()) {
			Title medTitle = medAlertManager.getMedAlertTitle();
			String path = medAlertItem.getTopicUrl();
			Topic topic = medTitle.getTopic(path);
			controller.showTopic(topic.getReference(), null);
			controller.setCurrentMedAlertItem(medAlertItem);
			medAlertManager.setMedAlertItemRead(medAlertItem);
		}
		return;
	}

	/**
	 * The topic is resolved here only to build the alert's name for the prompt; the task resolves
	 * it again.
	 */
	@Override
	public void delete() {
		Title medTitle = medAlertManager.getMedAlertTitle();
		String path = medAlertItem.getTopicUrl();
		Topic topic = medTitle.getTopic(path);
		String alertDispName = medAlertManager.getAlertName(topic);

		String msg = "Are you sure you want to delete "+alertDispName+"?";

		controller.yesno(activity, msg, new Runnable() {

			@Override
			public void run() {
				// The deletion is recorded before deleteAlert runs. The view reload is posted with
				// runOnUiThread because Android views must be changed on the UI thread.
				controller.showBusy(activity,"Deleting...", 5, new Runnable(){

					@Override
					public void run() {
						Title medTitle = medAlertManager.getMedAlertTitle();
	 					String path = medAlertItem.getTopicUrl();
	 					Topic topic = medTitle.getTopic(path);
		   				TrackMedAlert.medAlertAction(topic, TrackMedAlert.ACTIONTYPE_USER_DELETED);
						medAlertManager.deleteAlert(medAlertItem);
 							activity.runOnUiThread(new Runnable()
 				   			{
 								@Override
 				   				public void run()
 				   				{
 									activity.loadViewContent();
 				   					// The home widget is refreshed only when a home activity
 				   					// exists.
 				   					if (controller.getHomeActivity() != null)
 				   						controller.getHomeActivity().getMedAlertWidgetView().loadViewContent();
 				   				}
 				   			});
 							medAlertManager.commit();
					}
	    		});
			}

		}, null);
	}

	@Override
	public void setDeletable(boolean delete) {
		super.setDeletable(delete);
	}

	public MedAlertItem getMedAlertItem() {

		return medAlertItem;
	}
}
