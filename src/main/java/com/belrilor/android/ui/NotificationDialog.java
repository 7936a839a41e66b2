package com.belrilor.android.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.belrilor.mdp.art.Notification;
import com.belrilor.mdp.art.Topic;
import com.belrilor.mdp.history.HistoryEntry;
import com.belrilor.mdp.tracking.TrackNotification;

/**
 * Dialog implementation to show notification on topic load
 */
public class NotificationDialog extends Dialog
{
	/**
	 * Created via Controller.getController() in every constructor; the button handlers use it
	 * after the dialog is shown.
	 */
	private Controller controller;
	/**
	 * 1-based position shown as "index/total". onStop increments this field and passes it to the
	 * next dialog, so the queue shows 1/3, then 2/3, then 3/3.
	 */
	private int currentNotificationIndex = 1;
	private int totalNotificationCount;
	private Topic currentTopic;
	private Notification notification;
	private HistoryEntry historyEntry;
	private Context parent;
	/**
	 * Set by the buttons and read in onStop. It stays false when the dialog closes any other way,
	 * so no follow-up dialog is chained then.
	 */
	private boolean checkForActiveNotificationInQueue;
	private boolean isInternalCall;

	/**
	 * Constructor - for a single given notification
	 */
	public NotificationDialog(Context context, Notification ntf, HistoryEntry historyEntry)
	{
		super(context);
		this.parent = context;
		notification = ntf;
		this.historyEntry = historyEntry;
		controller = Controller.getController();
	}

	/**
	 * Constructor - for topic
	 */
	public NotificationDialog(Context context, Topic currentTopic, HistoryEntry historyEntry)
	{
		// Public entry point for a topic. It counts the active notifications once for the whole
		// queue.
		this(context, currentTopic, historyEntry, false);
	}

	/**
	 * Constructor - called on stop() to check for the next active notification on the
	 * current topic
	 */
	private NotificationDialog(Context context, Topic currentTopic, HistoryEntry historyEntry, boolean isInternalCall)
	{
		super(context);
		this.parent = context;
		controller = Controller.getController();
		this.currentTopic = currentTopic;
		this.historyEntry = historyEntry;
		// The count is taken only for the first dialog; chained dialogs get the total from onStop
		// instead. It runs before getActiveNotification, which calls seen() on the notification it
		// picks.
		if(!isInternalCall)
			totalNotificationCount = getActiveNotificationCount();
		// May be null when no notification on the topic can be shown; onStop checks this before
		// showing a chained dialog.
		notification = getActiveNotification();
		this.isInternalCall = isInternalCall;
	}

	/** 
	 * Method to initialize the dialog
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.getContext().setTheme(R.style.Theme_Notification);
		setContentView(R.layout.notification_dialog);


		TextView dialogText = (TextView)findViewById(R.id.main_text);
		dialogText.setText(notification.getDialogMessageText());

		TextView dialogCount = (TextView)findViewById(R.id.notification_count);
		// Built with a single notification (no topic), so the counter is fixed at "1/1" and onStop
		// finds nothing more to chain.
		if(currentTopic == null)
			dialogCount.setText("1/1");
		else
		{
			dialogCount.setText(getCurrentNotificationIndex()+"/"+getTotalNotificationCount());
			if(getTotalNotificationCount() > 1)
			{
				((TextView)findViewById(R.id.header_text)).setText("Notifications");
			}
		}

		TextView titleText = (TextView)findViewById(R.id.title_name);
		titleText.setText(notification.getName());
		Button yesButton = (Button) this.findViewById(R.id.yes);
		yesButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View view) 
			{
				// Accepting opens the reference, so no further notification from the queue is
				// chained after this one.
				NotificationDialog.this.checkForActiveNotificationInQueue = false;
				notification.seen();
				controller.showReference(notification.getReference()); 
				TrackNotification.notification(notification.getPublisherDocID(), notification.getTopicURL(), notification.getName(), TrackNotification.ACTIONTYPE_YES);
				controller.logNotifications();
				// The backstack entry is pushed only when one was supplied, so back navigation
				// returns to where the notification was raised.
				if(historyEntry != null)
					controller.addBackstackEntry(historyEntry);
				NotificationDialog.this.dismiss();
			}
		});

		Button notNowButton = (Button) this.findViewById(R.id.notnow);
		notNowButton.setOnClickListener(new View.OnClickListener() 
		{

			@Override
			public void onClick(View view) 
			{
				// "Not now" suppresses this notification and still lets the next active one on the
				// topic be shown.
				NotificationDialog.this.checkForActiveNotificationInQueue = true;
				notification.supress();
				TrackNotification.notification(notification.getPublisherDocID(), notification.getTopicURL(), notification.getName(), TrackNotification.ACTIONTYPE_NOTNOW);
				NotificationDialog.this.dismiss();

			}
		});

		Button dismissButton = (Button) this.findViewById(R.id.dismiss);
		dismissButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				NotificationDialog.this.checkForActiveNotificationInQueue = true;	
				notification.seen();
				TrackNotification.notification(notification.getPublisherDocID(), notification.getTopicURL(), notification.getName(), TrackNotification.ACTIONTYPE_DISMISS);
				NotificationDialog.this.dismiss();						
			}
		});	
	}

	/** 
	 * We need to override the onStop() method to check for the existance of next notification
	 * and show it if any other active notifications are present
	 */
	@Override
	public void onStop() 
	{
		super.onStop();
		// onStop runs after dismiss(). A new dialog is built with isInternalCall so the total is
		// carried over rather than recounted.
		if(checkForActiveNotificationInQueue) 
		{
			NotificationDialog dialog  = new NotificationDialog(parent, currentTopic, historyEntry, true);
			// No remaining notification can be shown, so the queue ends here.
			if(dialog.notification != null)
			{
				dialog.setCurrentNotificationIndex(++currentNotificationIndex);
				dialog.setTotalNotificationCount(totalNotificationCount);
				dialog.show();
			}
		}
	}

	/** Sets the current notification number 'n' on which the user is clicks an action button (Show, Not Now, Dismiss) 
	 * 
	 * @param currentNotificationIndex
	 */
	public void setCurrentNotificationIndex(int currentNotificationIndex)
	{
		this.currentNotificationIndex = currentNotificationIndex;
	}

	/**
	 * retrieves the currently shown notification number
	 * @return
	 */
	public int getCurrentNotificationIndex()
	{
		return this.currentNotificationIndex;
	}

	/**
	 * Returns the total number of active notifications on current topic
	 * @return
	 */
	public int getTotalNotificationCount()
	{
		return this.totalNotificationCount;
	}

	/** Sets the total number of notifications on current topic
	 * 
	 * @param totalNotificationCount
	 */
	public void setTotalNotificationCount(int totalNotificationCount)
	{
		this.totalNotificationCount = totalNotificationCount;
	}

	/** Returns the first active notification on the current topic
	 * 
	 * @return
	 */
	private Notification getActiveNotification()
	{
		// Picks the first notification in topic order whose canShow() is true and calls seen() on
		// it at selection time. Returns null when the topic is null or nothing qualifies.
		Notification[] notifications;
		Notification activeNotification = null;

		if(this.currentTopic != null)
		{
			notifications = currentTopic.getNotifications();

			int count = notifications.length;
			for (int i = 0; i < count; i++) 
			{
				if(notifications[i].canShow())
				{
					notifications[i].seen();
					activeNotification =  notifications[i];
					break;
				}
			}
		}

		return activeNotification;
	}

	/**
	 * Returns the current notification.
	 * @return
	 */
	public Notification getNotification()
	{
		return notification;
	}

	/** Returns the total active notification count of the topic
	 * 
	 * @return
	 */
	private int getActiveNotificationCount()
	{
		// Counts the notifications with canShow() true at call time; returns 0 for a null topic.
		int activeNotificationCount = 0;
		Notification[] notifications;

		if(this.currentTopic != null)
		{
			notifications = currentTopic.getNotifications();

			int count = notifications.length;
			for (int i = 0; i < count; i++) 
			{
				if(notifications[i].canShow())
				{
					activeNotificationCount++;
				}
			}
		}

		return activeNotificationCount;
	}
}
