/*
 * Shows the drugs that interact with one index entry, each row rated by significance, and lets the
 * user jump within the list by typing or speaking a name. showInteractingDrug loads entries from
 * the index's interaction map into the adapter, which calls back into selectEntry, showInfo and
 * showMultiTarget. Ad-host local state follows the loaded index through the lifecycle callbacks.
 * History entries capture the index, entry ordinal, checked ordinals and selected row, and apply
 * restores the ordinal and checks from a bundle.
 */
package com.belrilor.android.ui;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.belrilor.android.history.MapDrugsHistoryEntry;
import com.belrilor.mdp.art.Index;
import com.belrilor.mdp.art.IndexEntry;
import com.belrilor.mdp.art.InteractingDrugEntry;
import com.belrilor.mdp.art.InteractionMap;
import com.belrilor.mdp.art.Title;
import com.belrilor.mdp.art.TitleGroup;
import com.belrilor.mdp.history.HistoryEntry;
import com.belrilor.mdp.util.MapInteractionUtility;
import com.belrilor.mdp.util.TypeConversions;
import com.elrevio.AdPlatform.RSAdHostView;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class MapDrugActivity extends ArtActivity
{
	public static final String LOG_TAG = "MapDrugActivity";
	/**
	 * Gates dbgLog output; while false, the onDestroy message is never logged.
	 */
	private static final boolean DBG = false;
	
	private MapDrugAdapter mapDrugAdapter;
	/**
	 * Null until apply restores it or createHistoryEntry creates it empty; passed on as the
	 * "checkedordinals" int array.
	 */
	private Vector checkedOrdinals;

	private RSAdHostView adHostView;
	private View contentView;

	protected EditText editText;

	private Index index;

	/**
	 * Null until showInteractingDrug runs; apply checks it before selecting a restored ordinal.
	 */
	private InteractingDrugEntry[] entries;

	private IndexEntry indexEntry;

	protected InteractionMap ixMap;

	private ListView listView;

	/**
	 * One drawable per significance level 0 to 5; the adapter indexes it directly and uses slot 0
	 * for out-of-range levels.
	 */
	protected Drawable[] significanceDrawable;

	private TextView headerName;
	private TextView titleName;

	protected ImageButton voiceButton;
    /**
     * Matched in onActivityResult to tell speech results apart from other activity results.
     */
    protected static final int VOICE_RECOGNITION_REQUEST_CODE = 1234;

	/**
	 * Only the voice button's id is handled; if no activity can take the recognition intent, the
	 * ActivityNotFoundException is logged as a warning instead of propagating.
	 */
	protected View.OnClickListener voiceButtonClickListener = new View.OnClickListener()
	{
		public void onClick(View view)
		{
			try
			{
				switch (view.getId())
				{
				case R.id.search_voice_btn:
					startVoiceRecognitionActivity();
					break;
				}
			}
			catch (ActivityNotFoundException ex)
			{
				Log.w(LOG_TAG, "Could not find voice search activity");
			}

		}
	};
	/**
	 * Starts the speech recognizer in free-form mode; its result comes back through
	 * onActivityResult under VOICE_RECOGNITION_REQUEST_CODE.
	 */
	protected void startVoiceRecognitionActivity()
	{
	     final Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
	        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
	            RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
	        intent.putExtra(RecognizerIntent.EXTRA_PROMPT,
	                        "Search Brightleaf Medical Resources");
	        startActivityForResult(intent, VOICE_RECOGNITION_REQUEST_CODE);
	}
	
	 /**
	  * The button is shown only when at least one installed activity resolves the speech
	  * recognition intent, and hidden with GONE otherwise.
	  */
	 protected void updateVoiceButton()
	 {
		 int visible;
	     final PackageManager pm = getPackageManager();
	     final List<ResolveInfo> list = pm.queryIntentActivities(
	             new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
	     if (list.size() == 0)
	     {
	         visible = View.GONE;
	     }
	     else
	     {
	         visible = View.VISIBLE;
	     }
	     voiceButton.setVisibility(visible);
	 }
	 
	 @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	    // Put the recognizer's best match into the search field
	    if (requestCode == VOICE_RECOGNITION_REQUEST_CODE
	    		&&
	    	resultCode == RESULT_OK)
	    {
			// Only the first match is used; writing it to the search field triggers the adapter's
			// text watcher, which can move the selection to the matching entry.
			ArrayList matches = data.getStringArrayListExtra(
	                RecognizerIntent.EXTRA_RESULTS);
			String bestMatch = (String)matches.get(0);
			if (bestMatch != null)
			{
				editText.setText(bestMatch);
			}
	    }
	    super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map_drug);
		
		adHostView = (RSAdHostView)findViewById(R.id.AdHostView);
		contentView = findViewById(R.id.overlayPanel);
		
		// Ad values are set up from the host and overlay views before the rest of the layout is
		// configured.
		controller.setAdValuesOnCreate( adHostView, contentView, this);
		
		headerName = (TextView) findViewById(R.id.header_text);
		titleName = (TextView) findViewById(R.id.title_name);
		titleName.setText(title.getDisplayName());
		titleName.setEnabled(true);
		titleName.setSingleLine(true);
		titleName.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		// Marquee scrolling only runs on a selected view, so the single-line, marquee and selected
		// settings together let long names scroll.
		titleName.setSelected(true);
		headerName.setEnabled(true);
		headerName.setSingleLine(true);
		headerName.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		headerName.setSelected(true);

		// entries is still null here, so the adapter starts with no index and zero rows until
		// showInteractingDrug supplies data.
		mapDrugAdapter = new MapDrugAdapter(this, null, entries, 0);
		listView = (ListView)findViewById(android.R.id.list);
		listView.setAdapter(mapDrugAdapter);
		// The adapter doubles as the click listener, so row clicks go to
		// MapDrugAdapter.onItemClick.
		listView.setOnItemClickListener(mapDrugAdapter);
		
		// The order must match significance levels 0 to 5, because the adapter uses the level as
		// the array index.
		significanceDrawable = new Drawable[6];
		significanceDrawable[0] = getResources().getDrawable(R.drawable.significance);
		significanceDrawable[1] = getResources().getDrawable(R.drawable.significance_1);
		significanceDrawable[2] = getResources().getDrawable(R.drawable.significance_2);
		significanceDrawable[3] = getResources().getDrawable(R.drawable.significance_3);
		significanceDrawable[4] = getResources().getDrawable(R.drawable.significance_4);
		significanceDrawable[5] = getResources().getDrawable(R.drawable.significance_5);
		
		editText = ((EditText)findViewById(R.id.search_src_text));
		// The adapter watches typing so it can select the entry matching the search text.
		editText.addTextChangedListener(mapDrugAdapter);
		// ORs the no-suggestions flag into the existing input type, keeping the flags already set.
		editText.setInputType(
				editText.getInputType()
				| 
				InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
				);
		voiceButton = (ImageButton) findViewById(R.id.search_voice_btn);
		voiceButton.setOnClickListener(voiceButtonClickListener);
		// Runs after voiceButton is assigned, since it sets that button's visibility.
		updateVoiceButton();

		setWallpaper();
	}

	public void onResume()
	{
		super.onResume();
		if (controller != null)
		{
			controller.setAdValuesOnResume( adHostView, contentView, this);
		}
		// Local ad state is pushed again on every resume; the method does nothing until an index
		// has been loaded.
		setRemedyLocalState();
	}

	/**
	 * Clears the ad host's local state, then sets view type, index display name and document id;
	 * the document id is an empty string when the index has no title.
	 */
	private void setRemedyLocalState() {
		if ((adHostView != null) && (index !=null))
		{
			adHostView.clearLocalState();
			adHostView.setValueForLocalStateKey(this, 
					Controller.MAP_DRUG_VIEW_TYPE,
				Controller.VIEW_TYPE);
			adHostView.setValueForLocalStateKey(this, 
				index.getDisplayName(),
					Controller.VIEW_NAME);
			Title title = index.getTitle();
			String documentId = "";
			if (title != null)
				documentId = title.getDocumentId();
			adHostView.setValueForLocalStateKey(this, 
					documentId, 
					Controller.DOCUMENT_ID);
		}
	}

	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		if (controller != null)
			controller.setAdValuesOnConfigurationChange( newConfig, adHostView, contentView, this);
	}

	protected void onDestroy()
	{
		super.onDestroy();
		if (DBG) dbgLog("#onDestroy is called");
	}

	public Index getIndex()
	{
		return index;
	}

	protected String getSearch()
	{
		return editText.getText().toString();
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{

		switch (item.getItemId())
		{

			// Item 2 opens the index's title, passing checked ordinals only when the vector
			// exists, after pushing this screen onto the back stack.
			case 2 :
				Bundle params = null;
				if (checkedOrdinals != null)
				{
					params = new Bundle();
					params.putIntArray("checkedordinals", TypeConversions.vectorToIntArray(checkedOrdinals));
				}
				controller.addBackstackEntry(createHistoryEntry());
				controller.showTitle(title, params);
				return true;
			case 3 :
				// Item 3 builds a link manager bound to the adapter's current index and hands it
				// the title manager's navigation link groups to choose from.
				IndexLinkManager linkManager = new IndexLinkManager(this, mapDrugAdapter.getIndex());
				TitleGroup[] titleGroups = controller.getTitleManager().getNavigationLinkGroups();
				linkManager.selectTitleGroup(titleGroups);
				
				return true;
			default :
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * A "checkedordinals" array replaces the checked vector, and "ordinal" selects a row only
	 * inside the current entries; with three entries, ordinal 4 or the default -1 is ignored.
	 */
	protected void apply(Bundle state)
	{
		if (state != null)
		{
			int ordinal = state.getInt("ordinal", -1);
			int[] is = state.getIntArray("checkedordinals");
			if (is != null)
			{
				checkedOrdinals = TypeConversions.intArrayToVector(is);
			}
			if (ordinal >= 0 && entries != null && ordinal < entries.length)
			{
				selectEntry(ordinal);
			}
		}
	}

	/**
	 * Returns null when no index is loaded; otherwise records the index, the current entry's
	 * ordinal, the checked ordinals (created empty if absent) and the adapter's selected row.
	 */
	public HistoryEntry createHistoryEntry()
	{
		if (checkedOrdinals == null)
		{
			checkedOrdinals = new Vector();
		}
		
		
		MapDrugsHistoryEntry historyEntry = null;
		if (index != null)
		{
			 historyEntry  = new MapDrugsHistoryEntry(
					index, 
					indexEntry.getOrdinal(), 
					checkedOrdinals, null, mapDrugAdapter.getSelectedPosition());
		}
		return historyEntry;
	}

	protected void showMultiTarget(IndexEntry entry)
	{
		Dialog dialog = new MapDrugIndexMultiTargetDialog(this, entry.getDisplayName(), entry);
		dialog.show();
	}


	/**
	 * The index is stored before setRemedyLocalState so the ad state describes it, and the header
	 * entry and interacting entries both come from the same ordinal.
	 */
	public void showInteractingDrug(Index index, int ordinal)
	{
		this.index = index;
		setRemedyLocalState();
		indexEntry = index.getEntry(ordinal);
		headerName.setText(indexEntry.getDisplayName() + " interacts with:");
		ixMap = index.getInteractionMap();
		entries = ixMap.getInteractingEntries(ordinal);
		mapDrugAdapter.setInteractingDrugEntries(entries);
		mapDrugAdapter.setIndex(index);
		// Each load scrolls back to the first row and gives the list focus.
		listView.setSelection(0);
		listView.requestFocus();
		// The last viewed screen is saved only when the application state's "userInfo" global
		// boolean is true.
		boolean pasLogin = Controller.getController().getApplicationState()
		.getGlobalBoolean("userInfo");
		if (pasLogin) {
			controller.saveLastViewedScreenHistoryEntry(createHistoryEntry());
		}
	}
	
	/**
	 * The adapter is set again before selecting; the list scrolls to the row above the chosen one
	 * to leave a row of context, e.g. position 5 scrolls to 4 and position 0 stays at 0.
	 */
	protected void selectEntry(int position)
	{
		listView.setAdapter(mapDrugAdapter);
		mapDrugAdapter.setSelectedPosition(position);
		if (position > 0)
		{
			listView.setSelection(position-1);
		}
		else
		{
			listView.setSelection(position);
		}
	}

	/**
	 * The info text is built from the interacting entry, the current index entry and the
	 * interaction map; "name" and "docid" are added only when an index entry exists, with docid
	 * empty when there is no index or title.
	 */
	protected void showInfo(InteractingDrugEntry entry)
	{
		MapInteractionUtility mapInteractionUtility = new MapInteractionUtility();
		Intent intent = new Intent(this, MapInfoActivity.class);
		intent.putExtra("browsertext", mapInteractionUtility.getInfo(entry, indexEntry, ixMap));
		if (indexEntry != null)
		{
			intent.putExtra("name", indexEntry.getDisplayName());
			String documentId = "";
			if (index != null)
			{
				Title title = index.getTitle();

				if (title != null)
					documentId = title.getDocumentId();
			}
			intent.putExtra("docid", documentId);
		}
		startActivity(intent);

	}

	private void dbgLog(String msg) {
		Log.d(LOG_TAG, msg);
	}
}
