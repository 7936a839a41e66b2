/*
 * Shows a group's link matches as a list, each row with an icon and its index's title, in a dialog
 * built on LinkMatchDialog and titled with the group's title group. Choosing a row first pushes a
 * back-stack entry holding the title, the group and the current matches, then hands the match to
 * the link manager and closes. Back and Home are reported to tracking; Back also steps the link
 * manager back and dismisses, while other keys go to the superclass.
 */
package com.belrilor.android.ui;

import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrilor.android.history.SelectChannelLinkMatchHistoryEntry;
import com.belrilor.mdp.art.Index;
import com.belrilor.mdp.art.LinkMatch;
import com.belrilor.mdp.art.LinkMatchGroup;
import com.belrilor.mdp.art.Title;
import com.belrilor.mdp.tracking.TrackTopic;

public class ChannelLinkMatchDialog extends LinkMatchDialog {

    /**
     * Kept for the back-stack entry and for the tracking call on key presses.
     */
    private LinkMatchGroup groupMatch;

    public ChannelLinkMatchDialog(LinkManager linkManager, String parentName, LinkMatchGroup group, LinkMatch[] matches) {
        super(linkManager, parentName, group.getTitleGroup(), matches);
        this.groupMatch = group;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        LinkManager linkManager = getLinkManager();
        LinkMatch match = (LinkMatch)getItem(position);
        Index index = match.getIndex();
        Title title = index.getTitle();
        // Only new rows are inflated; a reused row gets its image, drawables and text reset below.
        if (convertView == null) {
            LayoutInflater inflater = linkManager.getActivity().getLayoutInflater();
            convertView = inflater.inflate(R.layout.list_item,null);
        }
                
        ImageView image = (ImageView)convertView.findViewById(R.id.list_item_image);
        TextView text = (TextView)convertView.findViewById(R.id.list_item_text);
        image.setFocusable(false);
        image.setImageResource(R.drawable.new_topic);
        // Clears compound drawables on the text, so only the image view shows an icon.
        text.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
        text.setText(title.getDisplayName());
        convertView.setTag(match);
        return convertView;
    }

    public void onItemClick(AdapterView list, View v, int position, long id) {
        LinkManager linkManager = getLinkManager();
        // The match comes from the row tag set in getView, not from the position.
        LinkMatch match = (LinkMatch)v.getTag();
        SelectChannelLinkMatchHistoryEntry entry = new SelectChannelLinkMatchHistoryEntry(linkManager, getTitle(), 
            groupMatch, (LinkMatch[])getItems());
        // The entry is pushed before onMatchSelected, so the back stack holds this dialog's state
        // before the link manager moves on.
        linkManager.addBackstackEntry(entry);
        linkManager.onMatchSelected(match);
        dismiss();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        LinkManager linkManager = getLinkManager();
        // Home is tracked but not consumed and passes on to the superclass; only Back is handled
        // here and returns true.
        if ((keyCode == KeyEvent.KEYCODE_BACK) || (keyCode == KeyEvent.KEYCODE_HOME)) {
            TrackTopic.smartLinkBack(linkManager.getSource(), groupMatch.getTitleGroup(), groupMatch.getKeyword());
        }
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            linkManager.goBack();
            dismiss();
        } else {
            return super.onKeyDown(keyCode, event);
        }
        return true;
    }
}
