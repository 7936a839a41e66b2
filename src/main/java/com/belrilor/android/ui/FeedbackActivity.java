package com.belrilor.android.ui;

import com.belrilor.android.history.FeedbackHistoryScreenEntry;
import com.belrilor.mdp.history.HistoryEntry;

/**
 * Feedback: the web server's feedback page, where the user writes to the publisher.
 */
public class FeedbackActivity extends ServerPageActivity
{
	/**
	 * Path of the feedback page on the web server, beside the store's UniverseAction.UNIVERSE_URL.
	 */
	public static final String FEEDBACK_URL = "/mobile/feedback.aspx";

	public FeedbackActivity()
	{
		super("Feedback", R.drawable.tools_feedback, FEEDBACK_URL, Controller.FEEDBACK_SCREEN_VIEW_NAME);
	}

	@Override
	protected boolean needAccountVerification()
	{
		// false: this page opens without the account verification step.
		return false;
	}

	@Override
	protected HistoryEntry createHistoryEntry()
	{
		// Reopening this entry from history or the back stack brings back the feedback page.
		return new FeedbackHistoryScreenEntry();
	}
}
