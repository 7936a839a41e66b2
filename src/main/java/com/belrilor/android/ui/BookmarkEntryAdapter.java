/*
 * Lists bookmark entries, optionally topped by one extra row, a HistoryEntryLayout offering to add
 * or update a bookmark for the current topic. While that row exists every position-based method
 * shifts the index by one, so row 0 is the layout and row n maps to entries[n-1]. Refreshes reload
 * the array from the controller's bookmark manager, taking every entry or only those of documentId
 * when it is set. setItems keeps the superclass list and this array in step before signalling a
 * change.
 */
package com.belrilor.android.ui;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.belrilor.android.history.TopicHistoryEntry;
import com.belrilor.mdp.history.HistoryEntry;
import com.belrilor.mdp.impl.ArraysImpl;
import com.belrilor.mdp.impl.ComparatorImpl;

public class BookmarkEntryAdapter extends ArrayAdapter implements
        ChangeEntryListner, ListAdapter {

    /**
     * Kept in step with the superclass items by setItems; a null array counts as empty in
     * getCount.
     */
    private HistoryEntry[] entries;
    private Activity entryActivity;
    private Controller controller;
    /**
     * When null, refreshes load every bookmark; otherwise only this document's, and it must be set
     * before the next refresh to take effect.
     */
    private String documentId;
    /**
     * Extra top row; non-null only when the constructor got an entry, and cleared by
     * removeAddAsBookmark.
     */
    private HistoryEntryLayout historyEntryLayout;

    /**
     * Creates an adapter. If the specified entry is not <code>null</code> it
     * will be put at the top of the list, labelled "Update Bookmark" if the
     * document is already bookmarked and "Add as Bookmark" otherwise.
     */
    public BookmarkEntryAdapter(Activity activity, HistoryEntry[] entries, TopicHistoryEntry entry) {
        super(entries);
        this.entryActivity = activity;
        this.entries = entries;
        controller = Controller.getController();
        if (entry != null) {
            // The label is chosen once here and does not follow later changes to the bookmark
            // state.
            boolean isBookmarked = controller.getBookMarkManager()
                    .isBookmarked(entry.getDocumentId(), entry.getTopicUrl());
            String displayString = isBookmarked ? "Update Bookmark" : "Add as Bookmark";
            historyEntryLayout = new HistoryEntryLayout(activity,
                    displayString, entry.getDisplayName());
        }
    }

    public void removeAddAsBookmark() {
        historyEntryLayout = null;
        onChanged();
    }

    public void removeAllEntries() {
        // After clearing, the list reloads with the same documentId filter that OnChangeEntry
        // uses.
        controller.getBookMarkManager().removeAllEntries();
        if (documentId == null) {
            entries = controller.getBookMarkManager().getEntries();
        } else {
            entries = controller.getBookMarkManager().getEntries(documentId);
        }
        setItems(entries);
    }

    public void setItems(HistoryEntry[] entries) {
        super.setItems(entries);
        this.entries = entries;
        onChanged();
    }

    public boolean areAllItemsEnabled() {
        return true;
    }

    public boolean isEnabled(int position) {
        boolean ret = true;
        return ret;
    }

    public int getCount() {
        int len = 0;
        if (entries != null) {
            len = entries.length;
        }
        // For example, 3 entries plus the extra row give a count of 4.
        len += (historyEntryLayout != null) ? 1 : 0;
        return len;
    }

    public Object getItem(int position) {
        if (historyEntryLayout != null) {
            if (position == 0) {
                return historyEntryLayout;
            }
            // Steps past the extra row, so position 1 returns entries[0].
            position--;
        }
        return entries[position];
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Type 0 marks the extra row and 1 marks bookmark rows, matching the two types reported by
     * getViewTypeCount.
     */
    public int getItemViewType(int position) {
        int ret = 1;
        if (historyEntryLayout != null) {
            if (position == 0) {
                ret = 0;
            }
        }
        return ret;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        // Inflation happens before the extra-row check, so at position 0 a freshly inflated view
        // is discarded and the layout itself is returned.
        if (convertView == null) {
            convertView = entryActivity.getLayoutInflater().inflate(
                    R.layout.list_item_with_tag, null);
            ImageView img = (ImageView) convertView
                    .findViewById(R.id.list_item_image);
            img.setFocusable(false);
            img.setImageResource(R.drawable.topic);
        }

        if (historyEntryLayout != null) {
            if (position == 0) {
                return historyEntryLayout;
            }
            position--;
        }

        HistoryEntry entry = entries[position];
        TextView text = (TextView) convertView
                .findViewById(R.id.list_item_text);
        text.setText(entry.getDisplayName());
        // Entries without a title get an empty description, so a recycled row keeps no stale text.
        String description = "";
        if (entry.getTitle() != null) {
            description = entry.getTitle().getDisplayName();
        }
        TextView textDesc = (TextView) convertView
                .findViewById(R.id.list_item_description);
        textDesc.setText(description);
        // The tag lets click handlers read the entry straight from the row view.
        convertView.setTag(entry);
        return convertView;
    }

    public int getViewTypeCount() {
        return 2;
    }

    protected void sort(ComparatorImpl comparator) {
        // Sorts the array in place without calling onChanged.
        ArraysImpl.sort(entries, comparator);
    }

    public void OnChangeEntry() {
        if (documentId == null) {
            entries = controller.getBookMarkManager().getEntries();
        } else {
            entries = controller.getBookMarkManager().getEntries(documentId);
        }
        setItems(entries);
    }

    public void setDocumentId(String documentId) {
        this.documentId = documentId;
    }
}
