package com.belrilor.android.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrilor.android.history.IndexHistoryEntry;
import com.belrilor.mdp.art.Index;
import com.belrilor.mdp.art.IndexEntry;
import com.belrilor.mdp.art.Title;
import com.belrilor.mdp.art.TitleManager;
import com.belrilor.mdp.history.HistoryEntry;
import com.belrilor.mdp.util.ApplicationState;
import com.elrevio.AdPlatform.RSAdHostView;

/**
 * The index screen of a title. Typing in the search field moves the selection to the first entry
 * that matches; tapping an entry opens its topic, or a list of its topics when it has several.
 * The spinner above the list switches to the title's other indexes and to its table of contents.
 * It is also the base of the check-box and interaction-map index screens, which replace the list
 * adapter and show the buttons of the shared layout.
 */
public class IndexActivity extends ArtActivity implements MenuIds, ExtraKeys {

	protected TitleAdapter titleAdapter;
	protected IndexAdapter indexAdapter;
	protected IndexListView listView;
	protected IndexSpinnerView spinner;
	protected EditText editText;
	/**
	 * The view type reported to the ad host; subclasses replace it in onCreate.
	 */
	protected String viewType = Controller.INDEX_VIEW_TYPE;

	private LinearLayout singleLayout;
	private ImageView singleImageView;
	private TextView singleTextView;
	private RSAdHostView adHostView;
	private View contentView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.search_list);

		adHostView = (RSAdHostView) findViewById(R.id.AdHostView);
		contentView = findViewById(R.id.overlayPanel);
		controller.setAdValuesOnCreate(adHostView, contentView, this);

		titleAdapter = new TitleAdapter(this, controller.getActiveTitle());
		spinner = (IndexSpinnerView) findViewById(R.id.select);
		spinner.setAdapter(titleAdapter);
		spinner.setOnItemSelectedListener(titleAdapter);

		singleLayout = (LinearLayout) findViewById(R.id.single);
		singleImageView = (ImageView) findViewById(R.id.list_item_image);
		singleTextView = (TextView) findViewById(R.id.list_item_text);

		// The list and the search field must be found before setListAdapter, which hooks the
		// adapter to both.
		listView = (IndexListView) findViewById(android.R.id.list);
		editText = (EditText) findViewById(R.id.search_src_text);

		setListAdapter();
		setWallpaper();
	}

	/**
	 * Creates the adapter for the list and hooks it to the list and the search field. Subclasses
	 * use their own adapter.
	 */
	protected void setListAdapter() {
		indexAdapter = new IndexAdapter(this, null);
		listView.setAdapter(indexAdapter);
		listView.setOnItemClickListener(indexAdapter);
		editText.addTextChangedListener(indexAdapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (controller != null && adHostView != null) {
			controller.setAdValuesOnResume(adHostView, contentView, this);
			adHostView.clearLocalState();
			adHostView.setValueForLocalStateKey(this, viewType, Controller.VIEW_TYPE);
			// Without an index the ad host gets empty strings for the view name and the document
			// id.
			Index index = getIndex();
			adHostView.setValueForLocalStateKey(this, index == null ? "" : index.getDisplayName(),
					Controller.VIEW_NAME);
			String documentId = "";
			if (index != null)
				documentId = index.getTitle().getDocumentId();
			adHostView.setValueForLocalStateKey(this, documentId, Controller.DOCUMENT_ID);
		}
	}

	@Override
	protected void onPause() {
		// The selected row is remembered per document so the index reopens at it; the state is
		// saved by the base class right after.
		Index index = getIndex();
		// A negative selected position means no row is selected. Nothing is stored then, and any
		// position saved earlier for the document is kept.
		if (index != null && indexAdapter.getSelectedPosition() >= 0) {
			ApplicationState applicationState = controller.getApplicationState();
			applicationState.setIntValue(index.getTitle().getDocumentId(), Controller.KEY_LASTPOSITION,
					indexAdapter.getSelectedPosition());
		}
		super.onPause();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (controller != null)
			controller.setAdValuesOnConfigurationChange(newConfig, adHostView, contentView, this);
	}

	/**
	 * Shows the given index: the list restarts at the top with an empty search field, and the
	 * spinner points at the index.
	 */
	protected void showIndex(Index index) {
		// The index must not be null, since its title drives every step below.
		Title t = index.getTitle();
		controller.performOrientationLock(controller.getActiveTitle(), this);
		setArtTitle(t);
		titleAdapter.setTitle(t);

		// A hidden index has no row in the spinner, which then keeps its row.
		int position = titleAdapter.getIndexPosition(index);
		titleAdapter.setSelectedPosition(position);
		if (position >= 0)
			spinner.setSelection(position);
		// A title with a single index and no table of contents has nothing to switch to, so a
		// fixed row with the index name replaces the spinner.
		if (titleAdapter.getIndexCount() == 1 && !t.hasToc()) {
			spinner.setVisibility(View.GONE);
			singleLayout.setVisibility(View.VISIBLE);
			singleImageView.setImageResource(R.drawable.multitopic);
			singleTextView.setText(index.getDisplayName());
		} else {
			spinner.setVisibility(View.VISIBLE);
			singleLayout.setVisibility(View.GONE);
		}

		// The field is cleared without the watcher, so clearing does not select an entry.
		editText.removeTextChangedListener(indexAdapter);
		editText.setText("");
		editText.addTextChangedListener(indexAdapter);

		indexAdapter.setIndex(index);
		// Setting the adapter again makes the list rebuild its rows for the new index before it
		// scrolls to the top.
		listView.setAdapter(indexAdapter);
		listView.setSelection(0);
		setTitle(t.getDisplayName() + " - " + index.getDisplayName());

		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the keyboard that the search field may have left open.
		imm.hideSoftInputFromWindow(listView.getApplicationWindowToken(), 0);

		// The screen is saved as last viewed only when the global KEY_USERINFO flag is true.
		if (controller.getApplicationState().getGlobalBoolean(Controller.KEY_USERINFO))
			controller.saveLastViewedScreenHistoryEntry(createHistoryEntry());
	}

	/**
	 * Selects the remembered entry. Map and check indexes restore their ticks first.
	 */
	@Override
	public void apply(Bundle bundle) {
		if (bundle != null) {
			// A bundle without an ordinal gives -1, which fails the range check. An ordinal past
			// the end of a shorter index fails it too.
			int ordinal = bundle.getInt("ordinal", -1);
			if (ordinal >= 0 && ordinal < indexAdapter.getCount())
				selectEntry(ordinal);
		}
	}

	/**
	 * Highlights the entry and scrolls so that the row above it is the first one shown. Positions
	 * outside the list, such as -1 for no match, are ignored.
	 */
	protected void selectEntry(int position) {
		if (position >= 0 && position < indexAdapter.getCount()) {
			indexAdapter.setSelectedPosition(position);
			// With position 5 the list starts at row 4, so the selected row is second from the top
			// with one row above it. Row 0 has no row above, so it stays first.
			if (position > 0)
				listView.setSelection(position - 1);
			else
				listView.setSelection(position);
			// Redraws the rows already on screen, so the highlight moves without waiting for a
			// scroll.
			listView.invalidateViews();
		}
	}

	/**
	 * Lets the user pick one of the entry's topics.
	 */
	protected void showMultiTarget(IndexEntry entry) {
		IndexMultiTargetDialog dialog = new IndexMultiTargetDialog(this, entry.getDisplayName(), entry,
				entry.hasNotifications());
		dialog.show();
	}

	public Index getIndex() {
		// This is null before onCreate has made the adapter, so callers such as onPause and
		// onResume must handle a null index.
		return indexAdapter == null ? null : indexAdapter.getIndex();
	}

	/**
	 * The text typed in the search field.
	 */
	public String getSearch() {
		return editText.getText().toString();
	}

	@Override
	public HistoryEntry createHistoryEntry() {
		Index index = getIndex();
		HistoryEntry entry = null;
		if (index != null)
			entry = new IndexHistoryEntry(index, indexAdapter.getSelectedPosition());
		return entry;
	}

	/**
	 * The link item is shown only when linking is possible; see also and the topic items do not
	 * apply to an index.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(MENU_LINK);
		if (item != null)
			item.setVisible(TitleManager.getInstance().canLink());

		item = menu.findItem(MENU_SEEALSO);
		if (item != null)
			item.setVisible(false);

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed;
		switch (item.getItemId()) {
		case MENU_INDEX:
			// Opens the spinner's list of indexes as if the user had tapped it.
			spinner.performClick();
			consumed = true;
			break;
		case MENU_LINK:
			Index index = getIndex();
			if (index != null) {
				LinkManager manager = new IndexLinkManager(this, index);
				manager.selectTitleGroup(controller.getTitleManager().getNavigationLinkGroups());
			}
			consumed = true;
			break;
		default:
			consumed = super.onOptionsItemSelected(item);
			break;
		}
		return consumed;
	}

	@Override
	public void close(boolean finishActivity) {
		super.close(finishActivity);
		// Marks the views as closing so the adapters stop binding rows during teardown.
		if (listView != null)
			listView.setClosing(true);
		if (spinner != null)
			spinner.setClosing(true);
	}
}
