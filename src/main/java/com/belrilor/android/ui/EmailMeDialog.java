/*
 * Shows the e-mail-me prompt for a topic. The default header, message and button labels are
 * replaced by any non-empty topic attribute for the same role. The To field shows the registered
 * user value and cannot be edited. Confirm checks the optional Cc list and calls
 * controller.addToEmailMeList before dismissing. With a null topic the layout is shown, but no
 * texts or listeners are set.
 */
package com.belrilor.android.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.belrilor.mdp.art.Topic;
import com.belrilor.mdp.util.EmailValidator;

/**
 * Displays the Email Me More Information dialog window
 * 
 */
public class EmailMeDialog extends Dialog {

	/**
	 * The currently selected topic
	 */
	private Topic topic;

	/**
	 * The singleton controller
	 */
	private Controller controller;

	/**
	 * Creates a dialog box for the Email me More Info popup
	 * 
	 * @param context
	 *            The context in which the dialog is shown
	 * @param topic
	 *            The topic for which to show the menu
	 */
	public EmailMeDialog(Context context, Topic topic) {
		super(context);
		controller = Controller.getController();
		this.topic = topic;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Dialog#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getContext().setTheme(R.style.Theme_Notification);
		setContentView(R.layout.emailme_pop);

		String headerString = "Email Me More Information";
		String messageString = "Select \"Confirm\" to receive more information by Email";
		String confirmButtonString = "Confirm";
		String cancelButtonString = "Cancel";

		// Everything below, including both button listeners, is set up only when a topic exists.
		if (topic != null) {
			if (topic.getAttribute("EmailMeOK") != null
					&& topic.getAttribute("EmailMeOK").length() > 0) {
				confirmButtonString = topic.getAttribute("EmailMeOK");
			}
			if (topic.getAttribute("EmailCancelButton") != null
					&& topic.getAttribute("EmailCancelButton").length() > 0) {
				cancelButtonString = topic.getAttribute("EmailCancelButton");
			}
			// EmailMeMsgNoSync wins over EmailMeMsg when both are set; the default message stays
			// only if both are empty or absent.
			if (topic.getAttribute("EmailMeMsgNoSync") != null
					&& topic.getAttribute("EmailMeMsgNoSync").length() > 0) {
				messageString = topic.getAttribute("EmailMeMsgNoSync");
			} else if (topic.getAttribute("EmailMeMsg") != null
					&& topic.getAttribute("EmailMeMsg").length() > 0) {
				messageString = topic.getAttribute("EmailMeMsg");
			}
			if (topic.getAttribute("EmailMeTitle") != null
					&& topic.getAttribute("EmailMeTitle").length() > 0) {
				headerString = topic.getAttribute("EmailMeTitle");
			}

			TextView hearderContent = (TextView) findViewById(R.id.header_text);
			hearderContent.setText(headerString);
			// The header stays on one line, and any overflow is cut off with an ellipsis at the
			// end.
			hearderContent.setSingleLine();
			hearderContent.setEllipsize(TextUtils.TruncateAt.END);

			TextView emailContent = (TextView) findViewById(R.id.title_name);

			emailContent.setText(messageString);

			final EditText toEmail = (EditText) findViewById(R.id.toemail);
			// Falls back to an empty string when no registered user value is stored; the field is
			// disabled and non-focusable so the address can't be changed.
			toEmail.setText(controller.getGlobalValue("/RegistrationScreen/User",""));
			toEmail.setEnabled(false);
			toEmail.setFocusable(false);

			final EditText ccEmail = (EditText) findViewById(R.id.ccemail);

			Button confirmButton = (Button) findViewById(R.id.yes);
			confirmButton.setText(confirmButtonString);

			confirmButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					String ccList = ccEmail.getText().toString();

					// An empty Cc field sends an empty Cc string straight away.
					if (ccList != null && ccList.length() > 0) {
						// Whitespace-only text skips validation and reaches the else branch, which
						// passes the untrimmed text to getCommaSeparatedEmailAddresses.
						if (ccList.trim().length() > 0
								&& !EmailValidator
										.isValidEmailAddresses(ccList.trim())) {
							// The dialog stays open on an invalid Cc so the user can correct it.
							ccEmail
							.setError("Please enter a valid email address in Cc.");
						} else {
							controller
							.addToEmailMeList(
									topic,
									EmailValidator
											.getCommaSeparatedEmailAddresses(ccList));
							dismiss();
						}

					} else {
						controller.addToEmailMeList(topic, "");
						dismiss();
					}
				}
			});

			Button cancelButton = (Button) findViewById(R.id.notnow);
			cancelButton.setText(cancelButtonString);
			cancelButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dismiss();
				}

			});
		}
	}
}
