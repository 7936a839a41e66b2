/*
 * Shows one level of a title's table of contents in one of two modes, chosen from a title
 * attribute. In list mode, rows come from a TocAdapter. In header mode, stacked RectangularTocView
 * blocks sit inside a ScrollView. onCreate picks the mode and builds the views. showTocLevel later
 * fills them for a given TocEntry, updates currentToc and currentTocEntry, resets the index
 * spinner and records history and saved position through the controller's ApplicationState. apply
 * restores a scroll offset or list ordinal from a Bundle, and createHistoryEntry captures the same
 * value for the back stack. The ad host's local state is rebuilt on each resume.
 */
package com.belrilor.android.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.belrilor.android.history.TocHistoryEntry;
import com.belrilor.mdp.art.Reference;
import com.belrilor.mdp.art.Title;
import com.belrilor.mdp.art.TitleManager;
import com.belrilor.mdp.art.Toc;
import com.belrilor.mdp.art.TocEntry;
import com.belrilor.mdp.history.HistoryEntry;
import com.belrilor.mdp.util.ApplicationState;
import com.belrilor.mdp.util.StringParser;
import com.belrilor.mdp.util.TypeConversions;
import com.elrevio.AdPlatform.RSAdHostView;

import java.util.Vector;

public class TocActivity extends ArtActivity implements MenuIds, ExtraKeys {

    private static final String LOG_TAG = "TocActivity";
    public static final String STATE_LISTPOS = "listPos";
    public static final String STATE_INDEXPOS = "listPos";
    public static final String IARG_INDEXPOS = "indexPos";

    protected TitleAdapter titleAdapter;
    private TocAdapter tocAdapter;
    private IndexListView listView;
    private IndexSpinnerView spinner;
    private String documentID;
    private String displayName;
    /**
     * Copied from currentTocEntry.isRoot() in list mode; only when true is the selected row stored
     * as the document's lastPosition.
     */
    private boolean currentTocEntryIsRoot;
    private RSAdHostView adHostView;
    private View contentView;
    private TocEntry currentTocEntry;
    private Toc currentToc;
    /**
     * Read from title attribute 35 in onCreate and again in showTocLevel; true selects the scroll
     * view of grouped blocks, false the list, and in that case tocAdapter stays null.
     */
    private boolean showLevelsAsHeaders;
    private ScrollView scrollView;
    private LinearLayout linearLayout;
    private LinearLayout layout;
    private ImageView imageView;
    private TextView textView;
    /**
     * These four icons are loaded from title attributes in showTocLevel and stay null when an
     * attribute is blank, so the getters below fall back to bundled resources.
     */
    private Drawable regularTopicDrawable = null;
    private Drawable flowchartTopicDrawable = null;
    private Drawable selfTopicDrawable = null;
    private Drawable multiLevelTocDrawable = null;
    /**
     * A "~"-separated list of display names; any group whose name appears in it is drawn without a
     * header label.
     */
    private String hiddenLabelStr;

    private static final boolean DBG = false;

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Ad values and local-state keys are only set when a controller exists; clearing first
        // drops keys left by an earlier screen, so only this screen's view type, name and document
        // id remain.
        if (controller != null) {
            controller.setAdValuesOnResume(adHostView, contentView, this);

            adHostView.clearLocalState();

            adHostView.setValueForLocalStateKey(this, Controller.TOC_VIEW_TYPE,
                    Controller.VIEW_TYPE);
            adHostView.setValueForLocalStateKey(this, Controller.TOC_SCREEN_VIEW_NAME,
                    Controller.VIEW_NAME);

            Title currentTitle = controller.getActiveTitle();
            String documentIdStr = "";
            if (currentTitle != null)
                documentIdStr = currentTitle.getDocumentId();

            adHostView.setValueForLocalStateKey(this, documentIdStr, Controller.DOCUMENT_ID);
        }

        // Re-attaching the adapter rebinds every row, so highlights and notification markers
        // changed while paused show up; the first visible row is passed on so the list does not
        // jump back to the top.
        if (listView != null) {
            int lastPosition = listView.getFirstVisiblePosition();
            refreshListFrom(lastPosition);
        }
    }

    /**
     * Does nothing in header mode, where tocAdapter is null; otherwise rebinds the list and
     * scrolls row pos to the top.
     */
    protected void refreshListFrom(int pos) {
        if (listView != null && tocAdapter != null) {
            listView.setAdapter(tocAdapter);
            if (pos > 0) {
                listView.setSelection(pos);
            } else {
                listView.setSelection(pos);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (controller != null) {
            controller.setAdValuesOnConfigurationChange(newConfig, adHostView, contentView, this);
        }
    }

    /**
     * Called when the activity is starting.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Title t = controller.getActiveTitle();
        if (t != null) {
            // The mode has to be known before the views are wired, because it decides whether the
            // list or the scroll view is made visible below.
            showLevelsAsHeaders = TypeConversions.stringToBoolean(t.getAttribute(35));
            hiddenLabelStr = t.getAttribute(36);
        }

        setContentView(R.layout.toc_list);

        adHostView = (RSAdHostView) findViewById(R.id.AdHostView);
        contentView = findViewById(R.id.toclayout);
        controller.setAdValuesOnCreate(adHostView, contentView, this);

        titleAdapter = new TitleAdapter(this, controller.getActiveTitle());
        // Both the adapter and the spinner start on position getIndexCount(), the same position
        // showTocLevel selects after every level change.
        titleAdapter.setSelectedPosition(titleAdapter.getIndexCount());

        spinner = (IndexSpinnerView) findViewById(R.id.select);
        spinner.setAdapter(titleAdapter);
        spinner.setSelection(titleAdapter.getIndexCount());
        spinner.setOnItemSelectedListener(titleAdapter);
        scrollView = (ScrollView) findViewById(R.id.scroll_view);
        // Hidden by default; only header mode shows it.
        scrollView.setVisibility(View.GONE);

        listView = (IndexListView) findViewById(android.R.id.list);
        layout = (LinearLayout) findViewById(R.id.single);
        imageView = (ImageView) findViewById(R.id.list_item_image);
        textView = (TextView) findViewById(R.id.list_item_text);

        if (showLevelsAsHeaders) {

            // The container whose children showTocLevel removes and rebuilds on every level
            // change.
            linearLayout = new LinearLayout(this);
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            linearLayout.setLayoutParams(new LinearLayout.LayoutParams
                    (LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
            listView.setVisibility(View.GONE);
            scrollView.setVisibility(View.VISIBLE);
            scrollView.setBackgroundColor(getResources().getColor(R.color.custom_list_bg));
            scrollView.addView(linearLayout);

        } else {
            // In list mode the adapter also serves as the click listener, so row taps go to
            // TocAdapter.onItemClick.
            tocAdapter = new TocAdapter(this);

            listView.setVisibility(View.VISIBLE);
            listView.setAdapter(tocAdapter);
            listView.setOnItemClickListener(tocAdapter);
            setWallpaper();

        }
    }

    /**
     * Shows the link item only when linking is possible and always hides
     * the search item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem item = menu.findItem(3);

        if (item != null)
            item.setVisible(TitleManager.getInstance().canLink());

        item = menu.findItem(7);

        if (item != null)
            item.setVisible(false);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed;

        switch (item.getItemId()) {

        // Item 2 opens the index spinner's dropdown as if it had been tapped.
        case 2: {
            this.spinner.performClick();
            consumed = true;
            break;
        }

        case 3: {

            // The manager works on the current toc's title; picking a title from the navigation
            // groups is handled by TocLinkManager.onTitleSelected.
            LinkManager manager = new TocLinkManager(this, this.currentToc);

            manager.selectTitleGroup(controller.getTitleManager().getNavigationLinkGroups());

            consumed = true;
            break;
        }
        // Data not already starting with "../" gets it prepended before the scheme prefix. For
        // example, "docs/a.pdf" becomes "artinart:KPDF:url=../docs/a.pdf", while "../a.pdf"
        // becomes "artinart:KPDF:url=../a.pdf". A missing or blank value still consumes the item
        // without opening anything.
        case 30:
            String pdfNodeData = title.getAttribute(47);
            if (pdfNodeData != null && pdfNodeData.trim().length() > 0) {
                if (!pdfNodeData.startsWith("../")) {
                    pdfNodeData = "artinart:KPDF:url=../" + pdfNodeData;
                } else {
                    pdfNodeData = "artinart:KPDF:url=" + pdfNodeData;
                }

                Reference ref = title.createReference(pdfNodeData, null);
                controller.showReference(ref, this);
            }

            consumed = true;
            break;
        default: {

            consumed = super.onOptionsItemSelected(item);
            break;
        }

        }

        return consumed;
    }

    @Override
    protected void apply(Bundle args) {
        if (args != null) {

            // Header mode restores a pixel offset. Posting defers scrollTo until the rebuilt
            // children are laid out; otherwise the scroll view could clamp the offset against a
            // child height that has not been measured yet.
            if (showLevelsAsHeaders) {
                final int scrollYPos = args.getInt("scrollyposition");
                scrollView.post(new Runnable() {
                    public void run() {
                        scrollView.scrollTo(0, scrollYPos);
                    }
                });
            } else {

                // -1 is the default when no ordinal was stored; any value outside 0..getCount()-1
                // is ignored, so nothing is selected.
                int ordinal = args.getInt("ordinal", -1);

                if ((ordinal >= 0) && (ordinal < this.tocAdapter.getCount()))
                    selectEntry(ordinal);
            }
        }
    }

    /**
     * Renders entry as the current level. Header mode rebuilds the scroll view's children on every
     * call. List mode rebinds the adapter, window title and spinner level only when entry differs
     * from currentTocEntry. Both modes then reset the spinner selection.
     */
    protected void showTocLevel(TocEntry entry) {
        Title t = controller.getActiveTitle();
        if (t != null) {
            showLevelsAsHeaders = TypeConversions.stringToBoolean(t.getAttribute(35));
            hiddenLabelStr = t.getAttribute(36);
        }

        ApplicationState applicationState = controller.getApplicationState();

        controller.performOrientationLock(controller.getActiveTitle(), this);
        if (showLevelsAsHeaders) {

            // Each custom icon replaces the stored one only when its attribute is non-blank;
            // otherwise the earlier value, or the getter's resource fallback, is used.
            String imgUrl = t.getAttribute(43);
            if (imgUrl != null && imgUrl.trim().length() > 0) {
                regularTopicDrawable = controller.getBitmapDrawableFromTitle(t.getDocumentId(),
                        imgUrl);
            }

            imgUrl = t.getAttribute(44);
            if (imgUrl != null && imgUrl.trim().length() > 0) {
                flowchartTopicDrawable = controller.getBitmapDrawableFromTitle(t.getDocumentId(),
                        imgUrl);
            }

            imgUrl = t.getAttribute(49);
            if (imgUrl != null && imgUrl.trim().length() > 0) {
                selfTopicDrawable = controller.getBitmapDrawableFromTitle(t.getDocumentId(), imgUrl);
            }

            imgUrl = t.getAttribute(50);
            if (imgUrl != null && imgUrl.trim().length() > 0) {
                multiLevelTocDrawable = controller.getBitmapDrawableFromTitle(t.getDocumentId(),
                        imgUrl);
            }

            if (currentTocEntry != entry) {
                this.currentToc = entry.getToc();
                this.currentTocEntry = entry;
            }

            linearLayout.removeAllViews();

            titleAdapter.setTocLevel(this.currentTocEntry);
            TocEntry[] levels;
            // Each child that has children of its own gets its own labelled block. Runs of
            // consecutive leaf children are batched into one unlabelled block. A run is flushed
            // when the next sibling has children or at the last sibling. For example, children
            // [L1, L2, P, L3], where only P has children, give the blocks {L1, L2}, P, {L3}.
            if (entry.hasChildren()) {

                Vector<TocEntry> levelChildEntriesList = new Vector<TocEntry>();
                levels = entry.getChildren();

                for (int z = 0; z < levels.length; z++) {
                    final TocEntry level = levels[z];

                    if (level.hasChildren()) {

                        String label = level.getDisplayName();
                        if (hiddenLabelStr != null && hiddenLabelStr.trim().length() > 0) {
                            // A label found in the hidden list becomes null, so the block is drawn
                            // without a header.
                            Vector chklabelList = StringParser.splitIntoVector(hiddenLabelStr, "~");
                            if (chklabelList.contains(label))
                                label = null;
                        }
                        linearLayout.addView(new RectangularTocView(this, label, level));
                    } else if (z < levels.length - 1) {
                        TocEntry nextToc = levels[z + 1];
                        if (!nextToc.hasChildren()) {
                            levelChildEntriesList.add(level);
                        } else {
                            levelChildEntriesList.add(level);
                            displayTocSingleEntryGroup(levelChildEntriesList);
                            levelChildEntriesList.removeAllElements();
                        }

                    } else {
                        levelChildEntriesList.add(level);
                        displayTocSingleEntryGroup(levelChildEntriesList);
                        levelChildEntriesList.removeAllElements();
                    }
                }
            } else {
                // A level with no children is shown as one block for the entry itself.
                linearLayout.addView(new RectangularTocView(this, null, entry));
            }
            scrollView.invalidate();
            // The history entry carries the scroll view's current vertical offset and is saved
            // only when the global "userInfo" flag is set.
            if (applicationState.getGlobalBoolean("userInfo")) {
                controller.saveLastViewedScreenHistoryEntry(createLevelsHistoryEntry(scrollView
                        .getScrollY()));
            }
        } else {
            if (currentTocEntry != entry) {
                this.currentToc = entry.getToc();
                this.currentTocEntry = entry;

                Title title = this.currentToc.getTitle();
                setArtTitle(title);

                tocAdapter.setParentEntry(this.currentTocEntry);
                // A new level always starts at its first row, with focus on the list.
                listView.setSelection(0);
                listView.requestFocus();
                titleAdapter.setTocLevel(this.currentTocEntry);
                titleAdapter.setSelectedPosition(titleAdapter.getIndexCount());
                // The root entry gets the title name with a fixed suffix; deeper levels get the
                // title name plus the toc's display name.
                if (entry == this.currentToc.getRoot())
                    setTitle(t.getDisplayName() + " - Belrilor Medical Resources");
                else
                    setTitle(t.getDisplayName() + " - " + this.currentToc.getDisplayName());
                this.documentID = t.getDocumentId();
                displayName = this.currentToc.getDisplayName();
            }
        }

        titleAdapter.setSelectedPosition(titleAdapter.getIndexCount());
        spinner.setSelection(titleAdapter.getIndexCount());

        if (!showLevelsAsHeaders) {

            // With a single index position and no toc on the title, the spinner is replaced by a
            // fixed row showing the node icon and the entry's name.
            if ((titleAdapter.getIndexCount() == 1) && (!t.hasToc())) {
                spinner.setVisibility(View.GONE);
                layout.setVisibility(View.VISIBLE);
                imageView.setImageResource(R.drawable.node);
                textView.setText(entry.getDisplayName());
            } else {
                spinner.setVisibility(View.VISIBLE);
                layout.setVisibility(View.GONE);
            }

            currentTocEntryIsRoot = currentTocEntry.isRoot();

            // Any open soft keyboard is closed once a level is shown in list mode.
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(listView.getApplicationWindowToken(), 0);

            if (applicationState.getGlobalBoolean("userInfo"))
                controller.saveLastViewedScreenHistoryEntry(createHistoryEntry());
            // Only root-level selections are stored, keyed by the document id under
            // "lastPosition".
            if (currentTocEntryIsRoot)
                applicationState.setIntValue(t.getDocumentId(),
                        "lastPosition", tocAdapter.getSelectedPosition());

            applicationState.save();
        }
    }

    /**
     * Copies the run into its own array because the caller clears and reuses the Vector for the
     * next run right after this call.
     */
    private void displayTocSingleEntryGroup(Vector<TocEntry> levelChildEntriesList) {
        TocEntry[] levelChildEntryListArr = new TocEntry[levelChildEntriesList.size()];
        for (int j = 0; j < levelChildEntriesList.size(); j++) {
            levelChildEntryListArr[j] = levelChildEntriesList.get(j);
        }
        linearLayout.addView(new RectangularTocView(this, null, levelChildEntryListArr));
    }

    /**
     * Highlights position and scrolls so the row before it is at the top, leaving one row of
     * context above; position 0 scrolls straight to the top.
     */
    protected void selectEntry(int position) {
        this.listView.setAdapter(this.tocAdapter);
        this.tocAdapter.setSelectedPosition(position);
        if (position > 0)
            this.listView.setSelection(position - 1);
		else
			this.listView.setSelection(position);
    }

    /**
     * Only the entry is replaced, not currentToc. If showTocLevel is then called with this same
     * entry, list mode treats it as unchanged and skips the rebind.
     */
    public void setCurrentToc(TocEntry currentTocEntry) {
        this.currentTocEntry = currentTocEntry;
    }

    /**
     * Both modes produce a TocHistoryEntry for currentTocEntry. Its number is the scroll offset in
     * header mode and the selected row index in list mode.
     */
    @Override
    public HistoryEntry createHistoryEntry() {

        HistoryEntry entry;
        if (showLevelsAsHeaders)
            entry = createLevelsHistoryEntry(scrollView.getScrollY());
        else
            entry = new TocHistoryEntry(this.currentTocEntry, this.tocAdapter.getSelectedPosition());

        return entry;
    }

    public HistoryEntry createLevelsHistoryEntry(int yPosition) {
        return new TocHistoryEntry(this.currentTocEntry, yPosition);
    }

    public Toc getToc() {
        return this.currentToc;
    }

    private void dbgLog(String msg) {
        Log.d(LOG_TAG, msg);
    }

    /**
     * Marks both views as closing, so TocAdapter.getView stops rebinding rows while the activity
     * shuts down.
     */
    @Override
    public void close(boolean releaseView) {
        super.close(releaseView);

        if (this.listView != null)
            this.listView.setClosing(true);
        if (this.spinner != null)
            this.spinner.setClosing(true);
    }

    public ScrollView getScrollView() {
        return scrollView;
    }

    /**
     * These getters load the bundled icon lazily and cache it when no custom icon came from the
     * title.
     */
    public Drawable getRegularTopicDrawable() {
        if (this.regularTopicDrawable == null)
            this.regularTopicDrawable = getResources().getDrawable(R.drawable.icon_staticcontent);
        return this.regularTopicDrawable;
    }

    public Drawable getFlowchartTopicDrawable() {
        if (this.flowchartTopicDrawable == null)
            this.flowchartTopicDrawable = getResources().getDrawable(
                    R.drawable.icon_interactivechart);
        return this.flowchartTopicDrawable;
    }

    public Drawable getSelfTopicDrawable() {
        if (this.selfTopicDrawable == null)
            this.selfTopicDrawable = getResources().getDrawable(
                    R.drawable.detaileddisclosure_orange);
        return this.selfTopicDrawable;
    }

    /**
     * Falls back first to regularTopicDrawable, which holds either the custom icon or a resource
     * already cached by getRegularTopicDrawable. Only when that is null is the bundled level icon
     * loaded and cached.
     */
    public Drawable getMultiLevelTocDrawable() {
        if (this.multiLevelTocDrawable != null)
            return this.multiLevelTocDrawable;
        else if (regularTopicDrawable != null)
            return regularTopicDrawable;
        else
            this.multiLevelTocDrawable = getResources().getDrawable(R.drawable.topic_level_orange);

        return this.multiLevelTocDrawable;
    }
}
