/*
 * Search bar layout that finds its text field, voice button, clear button and badge after
 * inflation and sends any typed query to SearchActivity as an ACTION_SEARCH intent. Text changes,
 * Enter released, the search key and taps on the field all call launchQuerySearch, which builds
 * the intent in sendLaunchIntent, hides the soft keyboard, starts the activity and empties the
 * field. The voice button instead starts speech recognition whose result is delivered to
 * SearchActivity through a PendingIntent. mAppSearchData, when set, is attached as APP_DATA on
 * both the typed and the voice path.
 */
package com.belrilor.android.ui.launcher.search;

import android.app.PendingIntent;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrilor.android.ui.R;
import com.belrilor.android.ui.SearchActivity;

import java.util.concurrent.atomic.AtomicLong;

public class SearchFrame extends LinearLayout {
	private static final boolean DBG = false;
	private static final boolean DBG_LOG_TIMING = true;

	private static final String LOG_TAG = "SearchFrame";

	/**
	 * Passed as the field's private IME options only when the voice button is shown; otherwise the
	 * options are cleared.
	 */
	private static final String IME_OPTION_NO_MICROPHONE = "nm";

	/**
	 * Snapshot of the field's text and selection, refreshed on every text change and on DPAD_DOWN.
	 */
	private String mUserQuery = null;
	private int mUserQuerySelStart;
	private int mUserQuerySelEnd;
	private Bundle mAppSearchData;

	private TextView mBadgeLabel;
	private EditText mSearchAutoComplete;
	private ImageButton mVoiceButton;
	private View mClearButton;

	private TextWatcher mTextWatcher = new TextWatcher() {

		public void beforeTextChanged(CharSequence s, int start, int before,
				int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int after) {
			// Taken from the callback first, then replaced by the field's own text whenever the
			// field is known.
			mUserQuery = s == null ? "" : s.toString();

			dbgLogTiming("TextWatcher.onTextChanged()");
			if (mSearchAutoComplete != null) {
				mUserQuery = mSearchAutoComplete.getText().toString();
				mUserQuerySelStart = mSearchAutoComplete.getSelectionStart();
				mUserQuerySelEnd = mSearchAutoComplete.getSelectionEnd();
			}
		}

		public void afterTextChanged(Editable s) {
			// Every edit that leaves non-blank text launches a search at once. launchQuerySearch
			// then sets the text to "", which re-enters this watcher with blank text, so no second
			// launch follows. Example: typing "a" sends query "a" and leaves the field empty.
			if (!isEmpty())
				launchQuerySearch(KeyEvent.KEYCODE_UNKNOWN, null);
		}
	};

	private View.OnClickListener mSearchFrameViewOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			int id = v.getId();
			// One listener serves the text field and the clear button, told apart by view id.
			switch (id) {
			case R.id.search_src_text:
				launchQuerySearch(KeyEvent.KEYCODE_UNKNOWN, null);
				break;
			case R.id.clear:
				doClear(v);
				break;
			}
		}
	};

	private View.OnKeyListener mButtonsKeyListener = new View.OnKeyListener() {
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			return SearchFrame.this.refocusingKeyListener(v, keyCode, event);
		}
	};

	private View.OnClickListener mVoiceButtonClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// A missing recognizer activity is only logged; the click otherwise does nothing.
			try {
				Intent appSearchIntent = createVoiceAppSearchIntent(mVoiceAppSearchIntent);
				getContext().startActivity(appSearchIntent);
			} catch (ActivityNotFoundException e) {
				Log.w(LOG_TAG, "Could not find voice search activity");
			}
		}
	};

	/**
	 * Handles key events typed into the search text field.
	 */
	private View.OnKeyListener mTextKeyListener = new View.OnKeyListener() {
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			// BACK hides the keyboard but returns false so the event still reaches other handlers.
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				cancel();
				return false;
			}

			boolean isEmpty = isEmpty();
			if (!isEmpty) {
				dbgLogTiming("doTextKey()");

				switch (keyCode) {

				case KeyEvent.KEYCODE_ENTER:
					// Acts only on key up; the long press started by the down event is cancelled,
					// and returning true consumes the key.
					if (event.getAction() == KeyEvent.ACTION_UP) {
						v.cancelLongPress();
						launchQuerySearch(KeyEvent.KEYCODE_UNKNOWN, null);
						return true;
					}
					break;

				case KeyEvent.KEYCODE_DPAD_UP:
				case KeyEvent.KEYCODE_DPAD_LEFT:
				case KeyEvent.KEYCODE_DPAD_RIGHT:
					break;
				case KeyEvent.KEYCODE_DPAD_DOWN:
					mUserQuery = mSearchAutoComplete.getText().toString();
					mUserQuerySelStart = mSearchAutoComplete
							.getSelectionStart();
					mUserQuerySelEnd = mSearchAutoComplete.getSelectionEnd();
					break;
				default:
					if (event.getAction() == KeyEvent.ACTION_DOWN)
						dbgLog("View.OnKeyListener(), KeyEvent.ACTION_DOWN");

					break;
				}
			} else {
				// On an empty field, DPAD_CENTER brings up the soft keyboard, but only when no
				// hardware keyboard is exposed.
				if (isEmpty && keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
					boolean hardKeyboardHidden = getContext().getResources()
							.getConfiguration().hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES;
					if (hardKeyboardHidden) {
						InputMethodManager inputManager = (InputMethodManager) getContext()
								.getSystemService(Context.INPUT_METHOD_SERVICE);
						if (inputManager != null) {
							inputManager.showSoftInput(mSearchAutoComplete, 0);
						}
					}
				}
			}
			// Returning false lets the EditText process the key normally after these checks.
			return false;

		}
	};

	private View.OnFocusChangeListener mSearchboxFocusListner = new View.OnFocusChangeListener() {
		public void onFocusChange(View v, boolean hasFocus) {
			if (v != null) {
				if (v == mSearchAutoComplete) {
					// Hides the soft keyboard as soon as the text field loses focus.
					if (!hasFocus) {
						InputMethodManager inputManager = (InputMethodManager) getContext()
								.getSystemService(Context.INPUT_METHOD_SERVICE);
						if (inputManager != null) {
							inputManager.hideSoftInputFromWindow(
									getWindowToken(), 0);
						}
					}
				}
			}
		}
	};
	/**
	 * Time of the previous timing log; getAndSet stores now and returns the old value in one step.
	 */
	private AtomicLong mLastLogTime = new AtomicLong(SystemClock
			.uptimeMillis());

	private Intent mVoiceAppSearchIntent;

	public SearchFrame(Context context) {
		this(context, null);

	}

	public SearchFrame(Context context, AttributeSet attrs) {
		super(context, attrs);
		setTag("Search Meridex Medical Resources");

		mVoiceAppSearchIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		// FLAG_ACTIVITY_NEW_TASK lets startActivity work from a context that is not an Activity.
		mVoiceAppSearchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	}

	/**
	 * The text field and voice button are used without null checks, so the layout must contain
	 * both; the badge and clear button are optional. Ends by calling show with an empty query
	 * selected.
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		mBadgeLabel = (TextView) findViewById(R.id.search_badge);
		mSearchAutoComplete = (EditText) findViewById(R.id.search_src_text);
		mVoiceButton = (ImageButton) findViewById(R.id.search_voice_btn);
		mClearButton = findViewById(R.id.clear);

		mSearchAutoComplete.addTextChangedListener(mTextWatcher);
		mSearchAutoComplete.setOnKeyListener(mTextKeyListener);
		mSearchAutoComplete.setOnFocusChangeListener(mSearchboxFocusListner);
		mSearchAutoComplete.setOnClickListener(mSearchFrameViewOnClickListener);

		mVoiceButton.setOnClickListener(mVoiceButtonClickListener);
		mVoiceButton.setOnKeyListener(mButtonsKeyListener);

		if (mClearButton != null) {
			mClearButton.setOnClickListener(mSearchFrameViewOnClickListener);

		}

		if (mBadgeLabel != null) {
			mBadgeLabel.setVisibility(View.GONE);
		}

		show("", true, null, null);

	}

	/**
	 * Sets up the bar and the initial text only when the view is not yet shown; it returns true
	 * either way.
	 */
	private boolean show(String initialQuery, boolean selectInitialQuery,
			ComponentName componentName, Bundle appSearchData) {

		if (!isShown()) {
			setupSearchbarView();

			mAppSearchData = appSearchData;

			if (initialQuery == null) {
				initialQuery = "";
			}
			if (mSearchAutoComplete != null) {
				mSearchAutoComplete.setText(initialQuery);
			}
			// Selecting all lets the next keystroke replace the initial query; otherwise the
			// cursor goes to its end, e.g. "abc" puts it at 3.
			if (selectInitialQuery) {
				mSearchAutoComplete.selectAll();
			} else {
				mSearchAutoComplete.setSelection(initialQuery.length());
			}
			return true;
		}
		return true;
	}

	private void unbind() {
		mAppSearchData = null;
		mUserQuery = null;
	}

	private void setupSearchbarView() {

		if (mSearchAutoComplete != null) {
			updateSearchBadge();
			updateQueryHint();

			// Runs before the private IME option check below, which depends on the visibility set
			// here.
			updateVoiceButton();

			// Traced: starts as plain text, passes the class check, has the auto-complete flag
			// cleared and then set again, so the field gets text input with auto-complete.
			int inputType = InputType.TYPE_CLASS_TEXT;

			if ((inputType & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_TEXT) {
				inputType &= ~InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE;
				if (mSearchAutoComplete != null) {
					inputType |= InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE;

				}

			}
			mSearchAutoComplete.setInputType(inputType);
			mSearchAutoComplete.setImeOptions(EditorInfo.IME_ACTION_SEARCH);

			if (mVoiceButton.isShown()) {
				mSearchAutoComplete.setPrivateImeOptions(IME_OPTION_NO_MICROPHONE);
			} else {
				mSearchAutoComplete.setPrivateImeOptions(null);
			}
		}
	}

	/**
	 * With iconVisible false the label text is loaded from resources and no icon is set; the badge
	 * is left hidden in both branches.
	 */
	private void updateSearchBadge() {
		boolean iconVisible = false;
		Drawable icon = null;
		String text = null;

		if (iconVisible) {
			icon = getResources().getDrawable(R.drawable.title);
		} else if (!iconVisible) {
			text = getResources().getString(R.string.search_label);
		}

		if (mBadgeLabel != null) {
			mBadgeLabel.setCompoundDrawablesWithIntrinsicBounds(icon, null,
					null, null);
			if (text != null) {
				mBadgeLabel.setText(text);
			}
			mBadgeLabel.setVisibility(iconVisible ? View.GONE : View.GONE);
		}
	}

	/**
	 * Only applies the hint while the view is shown; the literal is the fallback when resources or
	 * the string are null.
	 */
	private void updateQueryHint() {
		if (isShown()) {
			String hint = "Meridex Search";

			Resources r = getResources();

			if (r != null) {
				hint = r.getString(R.string.search_hint);

				if (hint == null) {
					hint = "Meridex Search";
				}
			}
			mSearchAutoComplete.setHint(hint);
		}
	}

	/**
	 * The voice button is shown only when some activity resolves the recognition intent under
	 * MATCH_DEFAULT_ONLY; otherwise it is GONE.
	 */
	private void updateVoiceButton() {
		boolean visible = false;

		if (isVoiceSearchEnabled() && mVoiceAppSearchIntent != null) {
			PackageManager pm = getContext().getPackageManager();
			if (pm != null) {
				ResolveInfo ri = pm.resolveActivity(mVoiceAppSearchIntent,
						PackageManager.MATCH_DEFAULT_ONLY);
				if (ri != null) {
					visible = true;
				}
			}
		}
		mVoiceButton.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	private boolean isVoiceSearchEnabled() {
		return true;

	}

	/**
	 * BACK hides the keyboard without consuming the key; SEARCH is consumed even when the field is
	 * blank, in which case nothing is launched.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		switch (keyCode) {

		case KeyEvent.KEYCODE_BACK:
			cancel();
			return false;

		case KeyEvent.KEYCODE_SEARCH:
			if (!isEmpty()) {
				launchQuerySearch(KeyEvent.KEYCODE_UNKNOWN, null);
			}
			return true;
		}
		return false;
	}

	private Intent createVoiceAppSearchIntent(Intent baseIntent) {
		// Intent that receives the recognizer's results and forwards them to
		// the search activity
		Intent queryIntent = new Intent(Intent.ACTION_SEARCH);
		queryIntent.setClass(getContext().getApplicationContext(),
				SearchActivity.class);
		PendingIntent pending = PendingIntent.getActivity(getContext(), 0,
				queryIntent, PendingIntent.FLAG_ONE_SHOT);

		// Extras inserted into the pending intent when the search is run;
		// always built, even if empty
		Bundle queryExtras = new Bundle();
		if (mAppSearchData != null) {
			queryExtras.putBundle(SearchManager.APP_DATA, mAppSearchData);
		}

		// Copies the base intent so the stored field keeps no per-search extras between clicks.
		Intent voiceIntent = new Intent(baseIntent);

		// Add all of our extra data to the base intent
		voiceIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
				RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		voiceIntent.putExtra(RecognizerIntent.EXTRA_PROMPT,
				"Search Meridex Medical Resources");
		// Asking for one result sends only the top transcription to SearchActivity.
		voiceIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
		voiceIntent.putExtra(RecognizerIntent.EXTRA_RESULTS_PENDINGINTENT,
				pending);
		voiceIntent.putExtra(
				RecognizerIntent.EXTRA_RESULTS_PENDINGINTENT_BUNDLE,
				queryExtras);

		return voiceIntent;
	}

	/**
	 * System and D-pad keys return false so focus moves normally. Any other key moves focus to the
	 * text field and is re-dispatched there, so typing while the voice button has focus lands in
	 * the query; the result is true only if both the focus and the dispatch succeed.
	 */
	private boolean refocusingKeyListener(View v, int keyCode, KeyEvent event) {
		boolean handledAsRefocus;
		if (event.isSystem() || keyCode == KeyEvent.KEYCODE_DPAD_UP
				|| keyCode == KeyEvent.KEYCODE_DPAD_DOWN
				|| keyCode == KeyEvent.KEYCODE_DPAD_LEFT
				|| keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
				|| keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
			handledAsRefocus = false;
		} else {
			if (mSearchAutoComplete != null) {
				handledAsRefocus = mSearchAutoComplete.requestFocus();
				handledAsRefocus = handledAsRefocus
						&& mSearchAutoComplete.dispatchKeyEvent(event);
			} else
				handledAsRefocus = false;
		}
		return handledAsRefocus;
	}

	/**
	 * Hides the soft keyboard; returns true whenever the input method service is available,
	 * whether or not anything was hidden.
	 */
	private boolean cancel() {

		boolean result = false;
		InputMethodManager imm = (InputMethodManager) getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {

			if (imm.hideSoftInputFromWindow(getWindowToken(), 0)) {

			}
			result = true;
		}
		return result;
	}

	private void launchQuerySearch(int actionKey, String actionMsg) {
		// The text is read before the field is cleared, so the cleared field does not affect the
		// query that is sent.
		String query = mSearchAutoComplete.getText().toString();
		Bundle appDataBundle = mAppSearchData;
		Uri data = null;
		String action = Intent.ACTION_SEARCH;

		sendLaunchIntent(action, data, query, appDataBundle, actionKey,
				actionMsg);
		mSearchAutoComplete.setText("");
	}

	/**
	 * Targets SearchActivity explicitly. The query goes into both QUERY and EXTRA_TEXT, and
	 * ACTION_KEY and ACTION_MSG are added only for a key other than KEYCODE_UNKNOWN. The keyboard
	 * is hidden before the activity starts.
	 */
	private void sendLaunchIntent(String action, Uri data, String query,
			Bundle appDataBundle, int actionKey, String actionMsg) {
		Intent searchIntent = new Intent(getContext().getApplicationContext(),
				SearchActivity.class);

		if (query != null) {
			searchIntent.putExtra(SearchManager.QUERY, query);
		}
		if (data == null) {
			searchIntent.putExtra(Intent.EXTRA_TEXT, query);
		} else {
			searchIntent.setData(data);
			searchIntent.putExtra(Intent.EXTRA_TEXT, searchIntent.getDataString());
		}
		if (appDataBundle != null) {
			searchIntent.putExtra(SearchManager.APP_DATA, appDataBundle);
		}
		if (actionKey != KeyEvent.KEYCODE_UNKNOWN) {
			searchIntent.putExtra(SearchManager.ACTION_KEY, actionKey);
			searchIntent.putExtra(SearchManager.ACTION_MSG, actionMsg);
		}
		searchIntent.putExtra("launchfromhome", true);
		this.cancel();
		getContext().startActivity(searchIntent);
	}

	/**
	 * Whitespace-only text counts as empty: "  " trims to length 0 and gives true. A missing field
	 * also counts as empty.
	 */
	boolean isEmpty() {
		boolean isEmpty = true;
		if (mSearchAutoComplete != null)
			isEmpty = TextUtils.getTrimmedLength(mSearchAutoComplete.getText()) == 0;
		return isEmpty;
	}

	public void doClear(View v) {
		if (mSearchAutoComplete != null) {
			// The empty text passes through the watcher without launching a search, and focus
			// returns to the field for new input.
			mSearchAutoComplete.setText("");
			mSearchAutoComplete.requestFocus();
		}
	}

	private void dbgLog(String caller) {
		Log.d(LOG_TAG, caller);
	}

	/**
	 * Logs the time since the previous call. Example: a previous value of 1000 and now 1250 log
	 * "+250".
	 */
	private void dbgLogTiming(String caller) {
		long now = SystemClock.uptimeMillis();
		long then = mLastLogTime.getAndSet(now);
		long gap = now - then;
		Log.d(LOG_TAG, now + " (+" + gap + ") ticks for Search keystroke in "
				+ caller);
	}

	

}
