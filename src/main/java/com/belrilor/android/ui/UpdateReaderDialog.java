/*
 * Modal prompt announcing a newer app version, with Update Now and Later buttons. On a PlayBook
 * device, Update Now opens that app store; elsewhere it asks the UpdateManager to update the
 * reader when a reader item exists. Both buttons log a TrackPanel event and dismiss the dialog.
 * When shown over a HomeActivity, the dialog registers itself there on gaining focus and
 * unregisters on dismissal.
 */
package com.belrilor.android.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.belrilor.android.install.UpdateManager;
import com.belrilor.mdp.install.DownloadItem;
import com.belrilor.mdp.tracking.TrackPanel;

public class UpdateReaderDialog extends Dialog implements DialogInterface.OnDismissListener {
	
	private final String UPDATEDIALOG_UPDATE_NOW = "UpdateDialogUpdateNow";
	private final String UPDATEDIALOG_UPDATE_LATER = "UpdateDialogRemindMeLater";
	private final String URL_UPDATE_READER = "/android/update/";
	
	private Activity activity;
	private Controller controller;
	private ApplicationStateImpl applicationState;

	public UpdateReaderDialog(Activity activity) {
		super(activity);
		this.activity = activity;
		this.controller = Controller.getController();
		this.applicationState = controller.getApplicationState();
		// Not cancelable, so the back key cannot close it; only the two buttons dismiss it.
		setCancelable(false);
		setOnDismissListener(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getContext().setTheme(R.style.Theme_Notification);
		setContentView(R.layout.reader_rating);
	   
		String text = "A new version of the \nBelrilor Medical Resources \napp is now available!";
		final TextView textView = (TextView) findViewById(R.id.content_text);
		textView.setText(text);
    
		Button mNowButton = (Button) findViewById(R.id.ratenow);
		mNowButton.setText("Update Now");
		mNowButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (Controller.isPlayBookDevice()) {
					controller.launchPlaybookAppStore();
				} else {
					UpdateManager updateManager = controller.getUpdateManager();
					DownloadItem readerItem = updateManager.getReaderItem();
					// With no reader item nothing is started, but the dialog is still dismissed.
					if (readerItem!=null)
						updateManager.updateReader(activity, readerItem);
				}
				TrackPanel.itemInvoked(UPDATEDIALOG_UPDATE_NOW,
						TrackPanel.ITEMTYPE_BUILTIN);
				dismiss();
			}
		});
	
		Button mLaterButton = (Button) findViewById(R.id.remindmelater);
		mLaterButton.setText("Later");
		mLaterButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Records the current time in milliseconds under this key and saves the state
				// right away, so the choice survives a restart.
				applicationState.setGlobalLong(
						"updatereaderdialoginterval",
						System.currentTimeMillis());
				applicationState.save();
				TrackPanel.itemInvoked(UPDATEDIALOG_UPDATE_LATER,
						TrackPanel.ITEMTYPE_BUILTIN);
				dismiss();
			}
		});
	
		Button mNoButton = (Button) findViewById(R.id.nothanks);
		// The shared layout's third button is hidden, leaving only two choices.
		mNoButton.setVisibility(View.GONE);
		
		setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Returns true, consuming the event, for the search and menu keys; all other keys
				// go on to normal handling.
				return (keyCode == KeyEvent.KEYCODE_SEARCH) ? true : (keyCode == KeyEvent.KEYCODE_MENU);
			}
		});
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		if (activity instanceof HomeActivity) {
			((HomeActivity)activity).setUpdateReaderDialog(null);
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean focus) {
		super.onWindowFocusChanged(focus);
		// On each focus gain the dialog is hidden and shown again, then handed back to
		// HomeActivity, which onDismiss clears.
		if (focus) {
			hide();
			show();
			if (activity instanceof HomeActivity) {
				((HomeActivity)activity).setUpdateReaderDialog(this);
			}
		}
	}
	
}
