/*
 * Asks the reader to rate the app and offers three buttons. Each button clears the HomeActivity's
 * "show on focus" flag and its reference to this dialog, logs the choice through TrackPanel, then
 * dismisses. Rate now and No thanks store "displayratingdialog" as false in the application state;
 * Remind me later leaves that flag alone and hands off to controller.handleAppRatingDialogCriteria
 * instead. Because the dialog is not cancelable and swallows the Search and Menu keys, only the
 * three buttons close it.
 */
package com.belrilor.android.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.belrilor.mdp.tracking.TrackPanel;

public class ReaderRatingDialog extends Dialog
{
	private final String RATING_RATE_NOW ="RatingRateNow";
	private final String RATING_REMIND_ME_LATER = "RatingRemindMeLater";
	private final String RATING_NO_THANKS = "RatingNoThanks";
	private final String URL_RATING_REVIEW = "/android/review/";

	private Controller controller;
	private HomeActivity homeActivity;
	private ApplicationStateImpl applicationState;
	private String androidRatingURL;

	/**
	 * Constructor
	 * @param homeActivity
	 */
	public ReaderRatingDialog(HomeActivity homeActivity)
	{
		super(homeActivity);
		this.homeActivity = homeActivity;
		controller = Controller.getController();
		applicationState = controller.getApplicationState();
		// The host comes from the controller's global values, with the literal used only when no
		// account server value is stored.
		androidRatingURL = "https://"+controller.getGlobalValue(Controller.KEY_ACCOUNT_SERVER, "account.example")+URL_RATING_REVIEW;
		// Stops the Back key and outside taps from closing the dialog, so one of the buttons must
		// be pressed.
		setCancelable(false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.getContext().setTheme(R.style.Theme_Notification);
		setContentView(R.layout.reader_rating);
		TextView contentText = (TextView)findViewById(R.id.content_text);
		if(Controller.isPlayBookDevice()) 
			contentText.setText("If you find this app useful, please rate it in the BlackBerry App World. Thanks!");
		else
			contentText.setText("If you find this app useful, please rate it in the Play Store. Thanks!");
		Button rateNowButton = (Button)findViewById(R.id.ratenow);
		rateNowButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// Saving immediately keeps the "don't show again" choice even if the app is killed
				// after the store or browser opens.
				applicationState.setGlobalBoolean("displayratingdialog", false);
				applicationState.save();
				homeActivity.setRatingDialogToBeShownOnHomeScreenFocussed(false);
				homeActivity.setReaderRatingDailog(null);
				if(Controller.isPlayBookDevice())
					controller.launchPlaybookAppStore();
				else
					controller.openInExternalBrowserWithoutAskDialog(androidRatingURL);
				TrackPanel.itemInvoked(RATING_RATE_NOW, TrackPanel.ITEMTYPE_BUILTIN);
				dismiss();
			}
		});

		Button remindMeLaterButton = (Button)findViewById(R.id.remindmelater);
		remindMeLaterButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				homeActivity.setRatingDialogToBeShownOnHomeScreenFocussed(false);
				homeActivity.setReaderRatingDailog(null);
				// Only this choice leaves the stored flag untouched, so the prompt can come back
				// later under the controller's criteria.
				controller.handleAppRatingDialogCriteria(true, true, true);
				TrackPanel.itemInvoked(RATING_REMIND_ME_LATER, TrackPanel.ITEMTYPE_BUILTIN);
				dismiss();
			}
		});

		Button noThanksButton = (Button)findViewById(R.id.nothanks);
		noThanksButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				homeActivity.setRatingDialogToBeShownOnHomeScreenFocussed(false);
				homeActivity.setReaderRatingDailog(null);
				applicationState.setGlobalBoolean("displayratingdialog", false);
				applicationState.save();
				TrackPanel.itemInvoked(RATING_NO_THANKS, TrackPanel.ITEMTYPE_BUILTIN);
				dismiss();
			}
		});
		
		this.setOnKeyListener(new DialogInterface.OnKeyListener() 
		{
			
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) 
			{
				// Returning true consumes the key so it does nothing while the dialog is up; every
				// other key, including Back, falls through to default handling.
				if(keyCode == KeyEvent.KEYCODE_SEARCH)
					return true;
				else if(keyCode == KeyEvent.KEYCODE_MENU)
					return true;
				else
					return false;
			}
		});
	}
}
