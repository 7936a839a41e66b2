/*
 * Shows the drug-interaction results for the terms chosen in an index's interaction map, one
 * result page at a time, with next, previous, details and show-all buttons. showInteractionResult
 * must run before apply, because it sets the index, interaction map, entry and image cache that
 * apply and reload read. apply then restores the checked ordinals and result position from a
 * bundle, picks the matching entries and calls reload, which renders the current entry into the
 * browser view and sets each button's image and active flag. Navigation away (details, links, go
 * to title) first pushes a history entry from createHistoryEntry so the same result can be rebuilt
 * later.
 */
package com.belrilor.android.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.TextView;

import com.belrilor.android.history.MapResultHistoryEntry;
import com.belrilor.android.ui.browser.Browser;
import com.belrilor.android.ui.browser.BrowserView;
import com.belrilor.android.ui.browser.FontSizeSelectionDialog;
import com.belrilor.android.ui.browser.ImageCache;
import com.belrilor.mdp.art.Index;
import com.belrilor.mdp.art.IndexEntry;
import com.belrilor.mdp.art.InteractionEntry;
import com.belrilor.mdp.art.InteractionMap;
import com.belrilor.mdp.art.Reference;
import com.belrilor.mdp.art.Title;
import com.belrilor.mdp.art.Topic;
import com.belrilor.mdp.history.HistoryEntry;
import com.belrilor.mdp.ui.browser.AbstractImage;
import com.belrilor.mdp.ui.browser.BrowserPoint;
import com.belrilor.mdp.ui.browser.UrlListener;
import com.belrilor.mdp.util.EncodingConversions;
import com.belrilor.mdp.util.MapInteractionUtility;
import com.belrilor.mdp.util.TypeConversions;
import com.elrevio.AdPlatform.RSAdHostView;

import java.util.Vector;

public class MapResultActivity extends ArtActivity implements UrlListener {

	/**
	 * Ordinal of the index entry this result screen was opened from, set in showInteractionResult.
	 */
	private int ordinal;
	private InteractionMap ixMap;
	/**
	 * Interaction entries for the checked ordinals, chosen in apply; reload and the click handlers
	 * index into this array with resultIndex.
	 */
	private InteractionEntry[] entries;
	private TextView headerName;
	private ImageButton nextButton;
	private ImageButton previousButton;
	private ImageButton detailsButton;
	private ImageButton showAllButton;
	/**
	 * Zero-based position of the shown entry in entries; reload clamps it and sets it to -1 when
	 * entries is empty.
	 */
	private int resultIndex;
	/**
	 * The three active flags mirror the on/off images set in reload, so clicks on a greyed-out
	 * button do nothing.
	 */
	private boolean isNextButtonActive;
	private boolean isPreviousButtonActive;
	private boolean isDetailsButtonActive;
	private Index index;
	/**
	 * Holds Integer ordinals of the selected index entries; onShowAllButtonClick casts each
	 * element to Integer.
	 */
	private Vector checkedOrdinals;
	private ImageCache images;
	private IndexEntry indexEntry;
	private TextView titleName;
	private BrowserView browserView;
	private Browser browser;
	private FontSizeSelectionDialog mFontSizeDialog;	
	private RSAdHostView adHostView;
	private View contentView;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map_result);
		
		adHostView = (RSAdHostView) findViewById(R.id.AdHostView);
		contentView = findViewById(R.id.main_frame);
		controller.setAdValuesOnCreate(adHostView,contentView, MapResultActivity.this);


		// initialize
		titleName = (TextView) findViewById(R.id.title_name);
		headerName = (TextView) findViewById(R.id.header_text);
		titleName.setEnabled(true);
		titleName.setSingleLine(true);
		titleName.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		titleName.setSelected(true);
		headerName.setEnabled(true);
		headerName.setSingleLine(true);
		headerName.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		headerName.setSelected(true);
		nextButton = (ImageButton) findViewById(R.id.next_button);
		nextButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onNextButtonClick();
			}
		});
		previousButton = (ImageButton) findViewById(R.id.previous_button);
		previousButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onPreviousButtonClick();
			}
		});
		detailsButton = (ImageButton) findViewById(R.id.details_button);
		detailsButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onDetailsButtonClick();
			}
		});

		showAllButton = (ImageButton) findViewById(R.id.showall_btn);
		showAllButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onShowAllButtonClick();
			}
		});
		
		browserView = (BrowserView) findViewById(R.id.text);
		
		// Double-tapping the text opens a font-size dialog, but a new one is only created when
		// none exists or the previous one is no longer showing, so repeated taps never stack
		// dialogs.
		browserView.setDoubleClickAction(new Runnable() {

			public void run() {
				if (mFontSizeDialog != null) {
					if (!mFontSizeDialog.isShowing()) {
						mFontSizeDialog = null;
						mFontSizeDialog = new FontSizeSelectionDialog(
								MapResultActivity.this,
								browserView.getBrowser());
						mFontSizeDialog.show();
					}
				} else {
					mFontSizeDialog = new FontSizeSelectionDialog(
							MapResultActivity.this,
							browserView.getBrowser());
					mFontSizeDialog.show();
				}
			}
		});
		
		browser = browserView.getBrowser();
		browser.setAntiAliasing(true);
		// Image scaling follows the global "/Controller/ScaleImagesToFit" setting, read once at
		// creation.
		boolean scaleImages = controller.getApplicationState().getGlobalBoolean("/Controller/ScaleImagesToFit");
		browser.setImageScaling(scaleImages);

		// Registering this activity as the URL listener routes link taps in the rendered page to
		// urlSelected.
		browser.setUrlListener(this);
		
	}
	

	@Override
	public void onResume() {
		super.onResume();
		if (controller != null) {
			controller.setAdValuesOnResume(adHostView,contentView,this);
		}
		// Refreshes the ad local state on each resume; before showInteractionResult has set index
		// this does nothing.
		setRemedyLocalState();
	}
	
	/**
	 * Sets the /Local/State dictionary key-value pairs for Remedy
	 */
	private void setRemedyLocalState() {
		// Both the ad view and the index are needed; showInteractionResult calls this again once
		// index is known. The document id falls back to an empty string when the index has no
		// title.
		if ((adHostView != null) && (index != null)) {
			adHostView.clearLocalState();
			adHostView.setValueForLocalStateKey(this,
					Controller.MAP_RESULT_VIEW_TYPE, Controller.VIEW_TYPE);
			adHostView.setValueForLocalStateKey(this,
					index.getDisplayName(), Controller.VIEW_NAME);
			Title title = index.getTitle();
			String docId = "";
			if (title != null)
				docId = title.getDocumentId();
			adHostView.setValueForLocalStateKey(this,
					docId, Controller.DOCUMENT_ID);
		}
	}
	
	/**
	 * When the device orientation is changed this method is called. So
	 * correspondingly the ad values must be set - these values are device
	 * orientation dependent. 
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (controller != null) {
			controller.setAdValuesOnConfigurationChange(newConfig, adHostView,contentView,
					MapResultActivity.this);
		}
	}

	// ---------- Menu ----------
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean itemHandled = false;

		switch (item.getItemId()) {
		// Pushes the current result onto the back stack, then opens the title with the checked
		// ordinals in the bundle so the selection can be restored there.
		case 2:
			Bundle bundle0 = new Bundle();
			bundle0.putIntArray("checkedordinals", TypeConversions
					.vectorToIntArray(checkedOrdinals));

			controller.addBackstackEntry(createHistoryEntry());
			// go to title
			controller.showTitle(title, bundle0);
			itemHandled = true;
			break;
		case 3:
			IndexLinkManager indexLinkManager = new IndexLinkManager(
					MapResultActivity.this, index);
			indexLinkManager.selectTitleGroup(controller.getTitleManager()
					.getNavigationLinkGroups());
			itemHandled = true;
			break;
		default:
			itemHandled = super.onOptionsItemSelected(item);
			break;
		}
		return itemHandled;
	}

	/**
	 * Needs showInteractionResult to have run first, since ixMap is only set there; a null bundle
	 * leaves the screen unchanged.
	 */
	protected void apply(Bundle bundle) {
		if (bundle == null) {
		} else {

			int[] checkedOrdinalsArr = bundle.getIntArray("checkedordinals");

			if (checkedOrdinalsArr != null) {
				this.checkedOrdinals = TypeConversions
						.intArrayToVector(checkedOrdinalsArr);
			}
			
			// A missing "resultindex" key yields 0, the first result; reload later clamps any
			// out-of-range value.
			resultIndex = bundle.getInt("resultindex");
			
			// Additive-effect maps take precedence over drug-to-drug maps; only maps with neither
			// use the plain interaction entries.
			if (ixMap.hasAdditiveEffects()) {
				this.entries = ixMap.getInteractionAndAdditiveEffectEntries(TypeConversions
						.vectorToIntArray(checkedOrdinals));
			} else if (ixMap.hasDrugToDrugInteractions()) {
				this.entries = ixMap.getInteractionOrDrugToDrugEntries(TypeConversions
						.vectorToIntArray(checkedOrdinals));
			} else {
				this.entries = ixMap.getInteractionEntries(TypeConversions
					.vectorToIntArray(checkedOrdinals));
			
				headerName.setText("Result " + (resultIndex + 1) + " of " + entries.length);
			}
			
			// When the global "userInfo" flag is set, the screen is saved as the last viewed one
			// before rendering.
			if(controller!=null && controller.getApplicationState().getGlobalBoolean("userInfo")){
				HistoryEntry historyEntry = this.createHistoryEntry();  
				controller.saveLastViewedScreenHistoryEntry(historyEntry);
			}

			reload();
			
		}

	}

	/**
	 * Returns null when no index has been set. Otherwise it records the index, the entry ordinal,
	 * the checked ordinals, the result position, and the browser's input position together with
	 * the point passed to getInputPosition and the selected hyperlink.
	 */
	public HistoryEntry createHistoryEntry() {
		
		MapResultHistoryEntry historyEntry = null;

		BrowserPoint bdp = new BrowserPoint(0f, 0f);
		int cursorPosition = browser.getInputPosition(bdp);
		if (index != null) {
			historyEntry = new MapResultHistoryEntry(index, indexEntry.getOrdinal(), this.checkedOrdinals, null, resultIndex,
					cursorPosition, bdp, browser.getSelectedHyperlink());
		}
		return historyEntry;
	}

	/**
	 * A null index leaves everything untouched. The soft keyboard is hidden so the result page is
	 * not covered.
	 */
	public void showInteractionResult(Index index, int ordinal, Bundle bundle) {
		if (index == null) {
		} else {
			// set title
			this.index = index;
			super.setArtTitle(index.getTitle());
			
			if (titleName != null && title!= null) {
		    	titleName.setText(title.getDisplayName());
			}
			
			setRemedyLocalState();

			// set entries
			this.ordinal = ordinal;
			this.ixMap = index.getInteractionMap();

			this.indexEntry = index.getEntry(ordinal);
			
			// The image cache is bound to the index's title; readImageFromURL returns null until
			// this line has run.
			this.images = new ImageCache(this.index.getTitle());
			
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(browserView.getWindowToken(), 0);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.belrilor.mdp.ui.browser.UrlListener#doneLoading()
	 */
	public void doneLoading() {
		
	}

	/**
	 * Clamping first keeps resultIndex inside entries: with 3 entries, 5 becomes 2 and -1 becomes
	 * 0. With no entries, 0 fails the second test and becomes -1, which selects the
	 * no-interactions page.
	 */
	public void reload() {

		if(resultIndex < 0) resultIndex = 0;
		if(resultIndex >= entries.length) resultIndex = entries.length - 1;

		if(resultIndex == -1) {
			hideAllButtons();
			headerName.setText(ixMap.getNoInteractionsTitle());
			this.setText(ixMap.getNoInteractionsLong());
		}  else if ( ixMap.hasDrugToDrugInteractions() && entries[0].isAdditiveEffect()) {
			hideAllButtons();
			headerName.setText(ixMap.getNoInteractionsTitle());
			this.setText(ixMap.getDrugToDrugInteractionsLong());
		} else {
			unHideAllButtons();
			headerName.setText("Result " + (resultIndex + 1) + " of " + entries.length);
			this.setText(this.getResultPage(entries[resultIndex]));
			
			// Next is active only before the last entry, so onNextButtonClick's increment never
			// passes the end; with 3 entries it is active at positions 0 and 1.
			if (resultIndex < entries.length - 1) {
				isNextButtonActive = true;
				nextButton.setImageDrawable(getResources().getDrawable(
						R.drawable.next_interaction));
				nextButton
						.setBackgroundColor(android.graphics.Color.TRANSPARENT);
			} else {
				isNextButtonActive = false;
				nextButton.setImageDrawable(getResources().getDrawable(
						R.drawable.next_interaction_off));
				nextButton
						.setBackgroundColor(android.graphics.Color.TRANSPARENT);
			}

			if (resultIndex > 0) {
				isPreviousButtonActive = true;
				previousButton.setImageDrawable(getResources().getDrawable(
						R.drawable.previous_interaction));
				previousButton
						.setBackgroundColor(android.graphics.Color.TRANSPARENT);
			} else {
				isPreviousButtonActive = false;
				previousButton.setImageDrawable(getResources().getDrawable(
						R.drawable.previous_interaction_off));
				previousButton
						.setBackgroundColor(android.graphics.Color.TRANSPARENT);
			}

			// Details is offered only when the map has an interaction monograph and the current
			// entry is neither an additive effect nor a no-result entry, matching the check in
			// onDetailsButtonClick.
			if (ixMap.hasInteractionMonograph() && !entries[resultIndex].isAdditiveEffect() && !entries[resultIndex].isNoResult()) {
				isDetailsButtonActive = true;
				detailsButton.setImageDrawable(getResources().getDrawable(
						R.drawable.showdetails_interaction));
				detailsButton
						.setBackgroundColor(android.graphics.Color.TRANSPARENT);
			} else {
				isDetailsButtonActive = false;
				detailsButton.setImageDrawable(getResources().getDrawable(
						R.drawable.showdetails_interaction_off));
				detailsButton
						.setBackgroundColor(android.graphics.Color.TRANSPARENT);
			}
		}
	}

	/**
	 * Lays out the result page for the current display width in pixels, read from the default
	 * display of the window service.
	 */
	protected String getResultPage(InteractionEntry entry) {

		MapInteractionUtility utility = new MapInteractionUtility();
		int displayWidth = ((WindowManager) getSystemService("window"))
				.getDefaultDisplay().getWidth();
		return utility.getResultPage(entry, ixMap, displayWidth);
	}

	/**
	 * Returns the given section of the entry's topic converted from ISO-8859 bytes, or an empty
	 * string when the topic or section is absent.
	 */
	public String interactionShowSectionInfo(InteractionEntry entry, int index) {
		StringBuffer text = new StringBuffer();

		Reference reference = entry.getReference();
		Topic topic = reference.getTopic();

		if (topic != null) {
			byte[] info = topic.getSection(index);
			if (info != null) {
				text.append(EncodingConversions.iso8859ToUnicode(info, 0,
						info.length));
			}
		}

		return text.toString();
	}

	/**
	 * Runs the page text through the ISO-8859 to Unicode conversion before handing it to the
	 * browser.
	 */
	private void setText(String text) {

		browser.setText(new String(EncodingConversions
				.iso8859ToUnicode(text.toCharArray())));
	}

	private void hideAllButtons() {
		nextButton.setVisibility(View.GONE);
		previousButton.setVisibility(View.GONE);
		detailsButton.setVisibility(View.GONE);
	}

	private void unHideAllButtons() {
		nextButton.setVisibility(View.VISIBLE);
		previousButton.setVisibility(View.VISIBLE);
		detailsButton.setVisibility(View.VISIBLE);
	}

	private void onNextButtonClick() {
		
		if (isNextButtonActive) {
			resultIndex++;
			reload();
		}
	}

	private void onPreviousButtonClick() {
		if (isPreviousButtonActive) {
			resultIndex--;
			reload();
		}
	}

	private void onDetailsButtonClick() {

		// Repeats the range and entry-type checks so a click can only open a reference for a real
		// interaction entry, pushing history first so back returns here.
		if (resultIndex >= 0 && resultIndex < entries.length) {
			InteractionEntry entry = entries[resultIndex];
			if(!entry.isNoResult() && !entry.isAdditiveEffect()){
				controller.addBackstackEntry(this.createHistoryEntry());
				controller.showReference(entry.getReference());
				
			}
		}
	}

	private void onShowAllButtonClick() {

		// Collects the display name of each checked entry in selection order; the dialog title
		// reports how many there are, e.g. "3 terms selected".
		String[] s = new String[checkedOrdinals.size()];
		for (int i = 0; i < checkedOrdinals.size(); i++) {
			s[i] = index.getEntry(((Integer) checkedOrdinals.elementAt(i))
					.intValue()).getDisplayName();
		}
		MapIndexSelectedIndexEntryDialog dlg = new MapIndexSelectedIndexEntryDialog(
				this, s, s.length + " terms selected");
		dlg.show();

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.belrilor.mdp.ui.browser.UrlListener#refreshUrl(java.lang.String)
	 */
	public void refreshUrl(String url) {
		
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.belrilor.mdp.ui.browser.UrlListener#urlSelected(java.lang.String)
	 */
	public void urlSelected(String url) {

		// History is pushed before either branch navigates. A numeric URL is taken as a position
		// in entries and opens that entry's reference.
		try {
			controller.addBackstackEntry(this.createHistoryEntry());
			int res = Integer.parseInt(url);
			InteractionEntry entry = entries[res];
			controller.showReference(entry.getReference());
		} catch (NumberFormatException e) {
			// A non-numeric URL is resolved against the current entry's topic URL through the
			// index's title and opened as a reference.
			Topic topic = entries[resultIndex].getTopic(); 
			final String baseURL = topic.getUrl();
			Title title = index.getTitle();
			
		    Reference	reference = title.createReference(url, baseURL);
			    
			 controller.showReference(reference, this);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.belrilor.mdp.ui.browser.UrlListener#nextSection()
	 */
	public void nextSection() {
		
	}
 
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.belrilor.mdp.ui.browser.UrlListener#previousSection()
	 */
	public void previousSection() {
		
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.belrilor.mdp.ui.browser.UrlListener#readImageFromURL(java.lang.String)
	 */
	public AbstractImage readImageFromURL(String relativeURI) {
		return images == null ? null : images.readImageFromURL(relativeURI);
	}
}
