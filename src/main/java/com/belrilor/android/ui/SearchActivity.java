/*
 * Runs an incremental search screen. Text from the field, the launching intent, a voice recognizer
 * or a restored bundle goes to startSearch, which clears the adapter, cancels any pending
 * SmartSearchTask and schedules a new one on the controller's shared timer. SearchAdapter serves
 * as the list's adapter, its item click listener and the field's text watcher, while
 * addSearchResult and showProgress feed results and busy state back to the screen. producesHistory
 * decides whether createHistoryEntry returns a SmartSearchHistoryEntry, and onPause separately
 * saves the current text as the last viewed screen.
 */
package com.belrilor.android.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.belrilor.android.history.SearchHistoryEntry;
import com.belrilor.android.history.SmartSearchHistoryEntry;
import com.belrilor.mdp.art.IndexEntry;
import com.belrilor.mdp.history.HistoryEntry;
import com.belrilor.mdp.tracking.TrackSearch;
import com.elrevio.AdPlatform.RSAdHostView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

/**
 * The search activity.
 *
 */
public class SearchActivity extends ArtActivity {

	public static final String LOG_TAG = "SearchActivity"; //$NON-NLS-1$
	private static final boolean DBG = false;
	private ListView listView;
	private SearchAdapter searchAdapter;
	private ProgressBar progressBar;
	private Timer timer;
	private SmartSearchTask searchTask;
	/**
	 * True when the launch intent allows history, and set to false once a search is started from
	 * an intent or a voice result.
	 */
	private boolean producesHistory;
	private EditText editText;
	private boolean isLaunchFromHomeSearch;

	private ImageButton voiceButton;
	private RSAdHostView adHostView;
	private View contentView;

	/**
	 * Matched in onActivityResult to recognize the reply from the speech recognizer.
	 */
	private static final int VOICE_RECOGNITION_REQUEST_CODE = 1234;

	/**
	 * On a device with no recognizer, startActivityForResult throws ActivityNotFoundException; it
	 * is logged and the tap is ignored.
	 */
	View.OnClickListener voiceButtonClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				if (v.getId() == R.id.search_voice_btn) {
					startVoiceRecognitionActivity();
				}
			} catch (ActivityNotFoundException e) {
				Log.w(LOG_TAG, "Could not find voice search activity");
			}
		}
	};
	private View.OnClickListener clearBtnClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			int id = view.getId();
			switch (id) {
			case R.id.clear:
				doClear(view);
				break;
			default:
				break;
			}
		}
	};
	private void startVoiceRecognitionActivity() {
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
				RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intent.putExtra(RecognizerIntent.EXTRA_PROMPT,
				"Search Belrilor Medical Resources");
		startActivityForResult(intent, VOICE_RECOGNITION_REQUEST_CODE);

	}
	/**
	 * Hides the voice button when no installed activity answers ACTION_RECOGNIZE_SPEECH, so on
	 * such devices it cannot be tapped.
	 */
	private void updateVoiceButton() {
		PackageManager pm = getPackageManager();
		List<ResolveInfo> activities = pm.queryIntentActivities(
				new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
		voiceButton.setVisibility(activities.size() != 0 ? View.VISIBLE
				: View.GONE);

	}

	@Override protected void onActivityResult(int requestCode,
			int resultCode, Intent data) {
		if (requestCode == VOICE_RECOGNITION_REQUEST_CODE
				&& resultCode == RESULT_OK) {
			// Search for the best match the recognizer returned
			ArrayList<String> matches = data
					.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			// Only the first match is searched; the rest are ignored.
			String matche = matches.get(0); 
			if (matche != null) {

				editText.setText(matche);
				editText.setSelection(matche.length());
				startSearch(matche);
				// Set to false after the search starts, so a voice-driven search yields no entry
				// from createHistoryEntry.
				producesHistory = false;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);

	}

	/**
	 * {@inheritDoc}
	 */
	@Override protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		this.setTitle("Search Belrilor Medical Resources");
		this.setContentView(R.layout.smart_search);

		adHostView = (RSAdHostView) findViewById(R.id.AdHostView);
		contentView = (View) findViewById(R.id.overlayPanel);
		controller.setAdValuesOnCreate(adHostView, contentView, this);

		this.listView = (ListView)findViewById(android.R.id.list);
		this.searchAdapter = new SearchAdapter(this, isLaunchFromHomeSearch);

		this.listView.setAdapter(this.searchAdapter);
		this.listView.setOnItemClickListener(this.searchAdapter);


		this.editText = (EditText)findViewById(R.id.search_src_text);
		if (getIntent() != null) {
			String search_term = getIntent().getStringExtra("search_term");
			if (search_term!= null) {
				// The extra is written before the text watcher is added below, so prefilling the
				// field does not reach the adapter as an edit.
				this.editText.setText(search_term);
			}
		}
		this.editText.addTextChangedListener(this.searchAdapter);
		// The flag is ORed in, so the layout's other input type flags are kept.
		this.editText.setInputType(this.editText.getInputType() | EditorInfo.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

		this.voiceButton = (ImageButton) findViewById(R.id.search_voice_btn);
		this.voiceButton.setOnClickListener(this.voiceButtonClickListener);
		this.progressBar = (ProgressBar)findViewById(R.id.progress);


		// add the close box
		View close = findViewById(R.id.clear);
		if (close != null) {
			close.setOnClickListener(this.clearBtnClickListener);
		}

		this.timer = controller.getTimer();

		// The extra defaults to true, so history is produced unless the caller asks otherwise.
		boolean shouldCreateHistoryEntry = getIntent().getBooleanExtra("createhistoryentry", true);
		if(shouldCreateHistoryEntry) {
				this.producesHistory = true;
		}
	
		// Routing the launch intent through onNewIntent handles the first launch and later intents
		// the same way.
		onNewIntent(getIntent());
		setWallpaper();
		this.updateVoiceButton();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override protected void onNewIntent(Intent intent) {
		setIntent(intent);
		Log.d(LOG_TAG, "onNewIntent():URI: " + intent.toURI() + ": action :" + intent.getAction() + ": flags:" + intent.getFlags() + ": data:" + intent.getDataString());
		// Sources are tried in order: EXTRA_TEXT, the data string, the query extra, then
		// recognizer results; the first non-null one is used.
		String text = intent.getStringExtra(Intent.EXTRA_TEXT);
		if (text == null) {
			text = intent.getDataString();
		}
		if (text == null) {
			text = intent.getStringExtra("query");	
		}
		if (text == null) {
			ArrayList<String> matches = intent
					.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

			if(matches!=null)
			{
				// When several recognizer matches arrive, the first is searched and all of them
				// are logged.
				text = matches.get(0); 
				int size = matches.size();
				for (int i = 0; i < size; i++) {
					dbgLog("onNewIntent(): matches[i]:" + matches.get(i));
				}
			}
		}

		if (text != null) {
			this.editText.setText(text);
			this.editText.setSelection(text.length());
			startSearch(text);
			producesHistory = false;
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// The activity registers itself as active only when it produces no history.
		if(!producesHistory) {
			controller.setActiveActivity(this);
		}
		// Each resume reruns the search for the field's current text, rebuilding the results that
		// onStop cleared; empty text only clears the list.
		startSearch(getSearch());

		if(controller!=null)
		{
			controller.setAdValuesOnResume(adHostView, contentView, this);
			
			if(adHostView!=null){
			adHostView.clearLocalState();
			adHostView.setValueForLocalStateKey(this, controller.SMART_SEARCH_VIEW_TYPE, controller.VIEW_TYPE);
			adHostView.setValueForLocalStateKey(this, controller.SMART_SEARCH_SCREEN_VIEW_NAME, controller.VIEW_NAME);
			if(controller.getActiveTitle()!=null){
				adHostView.setValueForLocalStateKey(this, controller.getActiveTitle().getDocumentId(), controller.DOCUMENT_ID);
			}else{
				adHostView.setValueForLocalStateKey(this, "", controller.DOCUMENT_ID);
			}			
			//Forcfully assign the focus to the Ad layout.
			adHostView.setFocusable(true);
			// Focusable in touch mode is needed for requestFocus to succeed while the device is in
			// touch mode.
			adHostView.setFocusableInTouchMode(true);
			adHostView.requestFocus(View.FOCUS_DOWN);
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if(controller!=null)
		{
			controller.setAdValuesOnConfigurationChange(newConfig, adHostView, contentView, this);

		}
	}
	/**
	 * {@inheritDoc}
	 */
	@Override public boolean onPrepareOptionsMenu(Menu menu) {
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override public boolean onKeyDown(int keyCode, final KeyEvent event) {
		// The search key is consumed here, returning true without reaching the superclass.
		boolean result = true;
		switch(keyCode) {
		case KeyEvent.KEYCODE_SEARCH:
			break;
		case KeyEvent.KEYCODE_BACK:
		case KeyEvent.KEYCODE_HOME:
			// Back and home record a dismissed non-empty search with TrackSearch and then fall
			// through to the default case, so the superclass still handles the key.
			String search = this.getSearch();
			if (search != null && search.length()>0) {
				TrackSearch.dismiss(title, search);
			}
		default:
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}

	/**
	 * Start a new search.
	 * 
	 * @param text the search text
	 */
	public void startSearch(final String text) {
		this.startSearch(text, 0);
	}

	/**
	 * Start a new search.
	 * 
	 * @param text the search text
	 * @param delay a delay in milliseconds
	 */
	protected void startSearch(final String text, final long delay) {
		// Any pending task is cancelled before a new one is scheduled, so only the latest text
		// produces results: startSearch("a") then startSearch("ab") before the first task runs
		// leaves only the ab task.
		this.searchAdapter.clear();
		if(searchTask != null) {
			searchTask.cancel();
			searchTask = null;
		}
		// Null or empty text stops after clearing, leaving an empty list and no task.
		if (text != null && text.length() > 0) {
			searchTask = new SmartSearchTask(this, text);
			this.timer.schedule(this.searchTask, delay);
		}
	}

	/**
	 * Show the progress indicator.
	 * 
	 * @param show true to show, false to hide
	 */
	public void showProgress(final boolean show) {
		if (show) {
			this.progressBar.setVisibility(View.VISIBLE);
		} else {
			this.progressBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Add a result to the result display.
	 * 
	 * @param result the result to add
	 */
	public void addSearchResult(final SmartSearchResult result) {
		this.searchAdapter.addSearchResult(result);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override protected void apply(final Bundle b) {
		// Restores a saved query into the field and searches it; producesHistory is left
		// unchanged.
		String search = b.getString("query");
		if(search != null) {
			this.editText.setText(search);
			this.editText.setSelection(search.length());
			this.startSearch(search);
		}
	}

	/**
	 * Get the current search text.
	 * 
	 * @return the text entered by the user
	 */
	public String getSearch() {
		return this.editText.getText().toString();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override public HistoryEntry createHistoryEntry() {
		// Returns null when producesHistory is false; otherwise the entry keeps the text and the
		// adapter's selected position.
		HistoryEntry entry = null;
		if(producesHistory) {
			entry = new SmartSearchHistoryEntry(getSearch(), null, null,
							this.searchAdapter.getSelectedPosition());
		}
		return entry;
	}
	
	protected void showMultiTarget(SmartSearchResult result) {
		
		IndexEntry entry = result.getIndexEntry();
		String title = entry.getDisplayName();
		boolean medRef = entry.hasNotifications();
		// The dialog is given the entry's display name, its references, the result and whether the
		// entry has notifications.
		SearchMultiTargetDialog dialog = new SearchMultiTargetDialog(this, title, entry.getReferences(), result, medRef);
		dialog.setLaunchFromHomeSearch(this.isLaunchFromHomeSearch);
		dialog.show();
	}

	public void doClear(View v) {
		if(this.editText != null) {
	    	this.editText.setText("");
	    	this.editText.requestFocus();
		}
	}
	
	private void dbgLog(String message) {
		Log.d(LOG_TAG, message);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Saved whenever the global userInfo flag is set, regardless of producesHistory.
		if (Controller.getController().getApplicationState().getGlobalBoolean("userInfo"))
		{
			this.controller.saveLastViewedScreenHistoryEntry(createLastViewHistoryEntry());
		}
	}

	/**
	 * Creates the last viewed screen history entry for the current search text.
	 * 
	 */
	private HistoryEntry createLastViewHistoryEntry()
	{
		HistoryEntry searchHistoryEntry = new SearchHistoryEntry(getSearch());
		return searchHistoryEntry;
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		if (this.searchTask != null)
		{
			// Cancelling here stops a pending search once the screen is hidden; onResume schedules
			// a fresh one.
			this.searchTask.cancel();
		}
		if (this.searchAdapter != null)
		{
			this.searchAdapter.clear();
		}
	}

}
