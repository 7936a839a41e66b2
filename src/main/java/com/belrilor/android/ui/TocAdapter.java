/*
 * Supplies the rows of one toc level to a list and handles taps on them. setParentEntry swaps in
 * the parent's children and calls onChanged. getView binds each row's icon, name, extra button,
 * notification marker and selection highlight, and tags the row with its TocEntry, which
 * onItemClick reads back. Tapping a leaf opens its reference. Tapping an entry with children
 * either offers a choice dialog or descends a level through the controller, pushing the previous
 * history only when that succeeds.
 */
package com.belrilor.android.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.belrilor.mdp.art.Reference;
import com.belrilor.mdp.art.TocEntry;
import com.belrilor.mdp.history.HistoryEntry;
import com.belrilor.mdp.tracking.TrackContainer;

public class TocAdapter extends BaseAdapter implements ListAdapter, AdapterView.OnItemClickListener {

    private ArtActivity artActivity;
    /**
     * The parent's children shown as rows; null until a parent is set, in which case getCount is 0
     * and isEmpty is true.
     */
    private TocEntry[] level;
    private TocEntry parentEntry;

    public TocAdapter(ArtActivity activity) {
        this.artActivity = activity;
    }

    public TocAdapter(ArtActivity activity, TocEntry parent) {
        this.artActivity = activity;
        this.parentEntry = parent;

        if (this.parentEntry != null)
            this.level = this.parentEntry.getChildren();
    }

    /**
     * parent must be non-null, since its children are read at once.
     */
    public void setParentEntry(TocEntry parent) {
        this.parentEntry = parent;

        this.level = this.parentEntry.getChildren();
        onChanged();
    }

    public TocEntry getParentEntry() {
        return this.parentEntry;
    }

    public int getCount() {
        return (this.level == null) ? 0 : this.level.length;
    }

    public Object getItem(int itemPos) {
        return (this.level == null) ? null : this.level[itemPos];
    }

    public long getItemId(int itemPos) {
        return itemPos;
    }

    public boolean hasStableIds() {
        return true;
    }

    public View getView(final int itemPos, View convertView, ViewGroup parent) {

        if (parent instanceof IndexListView) {

            IndexListView listView = (IndexListView) parent;

            // While the list is closing, rows are not rebound; the recycled view, which may be
            // null, is returned as is.
            if (listView.isClosing())
                return convertView;
        }

        if (convertView == null) {

            LayoutInflater inflater = this.artActivity.getLayoutInflater();
            convertView = inflater.inflate(R.layout.notification_list_item_with_extra, null);
        }

        ImageView imageView = (ImageView) convertView.findViewById(R.id.list_item_image);
        final TextView textView = (TextView) convertView.findViewById(R.id.list_item_text);
        final ImageButton extraView = (ImageButton) convertView.findViewById(R.id.list_item_extra);
        ImageView iconView = (ImageView) convertView.findViewById(R.id.list_item_notification);

        imageView.setFocusable(false);
        extraView.setFocusable(false);
        iconView.setFocusable(false);

        final TocEntry tocEntry = this.level[itemPos];

        textView.setText(tocEntry.getDisplayName());

        // There are three row kinds. An entry with a reference and children gets topic_node plus a
        // visible extra button that opens the reference directly. An entry with a reference and no
        // children gets topic. An entry without a reference gets node.
        if (tocEntry.hasReference()) {

            if (tocEntry.hasChildren()) {

                imageView.setImageResource(R.drawable.topic_node);

                extraView.setVisibility(View.VISIBLE);

                extraView.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View view) {

                        Controller controller = Controller.getController();

                        setSelectedPosition(itemPos);

                        Reference reference = tocEntry.getReference();

                        TrackContainer.invokeEntry(parentEntry.getToc(), null,
                                tocEntry, reference);

                        controller.showReference(reference, TocAdapter.this.artActivity);
                    }
                });
            } else {
                imageView.setImageResource(R.drawable.topic);

                extraView.setVisibility(View.GONE);
            }

        } else {
            imageView.setImageResource(R.drawable.node);

            extraView.setVisibility(View.GONE);
        }

        if (tocEntry.hasNotifications())
            iconView.setVisibility(View.VISIBLE);
        else
            iconView.setVisibility(View.GONE);

        // The selected row gets a white overlay at alpha 0x33; every other row is reset to
        // transparent, because recycled views may carry an old highlight.
        if (itemPos == getSelectedPosition())
            convertView.setBackgroundColor(0x33FFFFFF);
        else
            convertView.setBackgroundColor(0);

        // onItemClick reads the entry back from this tag rather than indexing level.
        convertView.setTag(tocEntry);

        return convertView;
    }

    public int getItemViewType(int itemPos) {
        return 0;
    }

    public int getViewTypeCount() {
        return 1;
    }

    public boolean isEmpty() {
        return (this.level == null) ? true : this.level.length == 0;
    }

    public boolean areAllItemsEnabled() {
        return true;
    }

    public boolean isEnabled(int itemPos) {
        return true;
    }

    public void onItemClick(AdapterView<?> parent, View view, int itemPos, long itemId) {
        Controller controller = Controller.getController();

        TocEntry tocEntry = (TocEntry) view.getTag();

        setSelectedPosition(itemPos);

        if (tocEntry.hasChildren()) {

            // Outside touch mode the extra button cannot be reached, since it is made
            // non-focusable. An entry with both children and a reference therefore gets a dialog
            // to choose between opening it and descending.
            if (!parent.isInTouchMode() && (tocEntry.getReference() != null)) {
                TocAdapterDialog dialog = new TocAdapterDialog(this.artActivity, tocEntry);

                dialog.show();
            } else {
                // History is captured before the level changes, so going back returns to the old
                // level and row; it is pushed only if showTocLevel reports success.
                HistoryEntry historyEntry = artActivity.createHistoryEntry();

                if (controller.showTocLevel(tocEntry))
                    controller.addBackstackEntry(historyEntry);
            }
        } else {
            Reference ref = tocEntry.getReference();

            TrackContainer.invokeEntry(this.parentEntry.getToc(), null, tocEntry, ref);

            controller.showReference(ref, this.artActivity);
        }
    }

}
