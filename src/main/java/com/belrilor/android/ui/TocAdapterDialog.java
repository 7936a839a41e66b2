/*
 * Offers a two-choice dialog for a toc entry that has both a reference and children. Choice 0
 * records the entry with TrackContainer and opens its reference. Choice 1 descends into the
 * children, pushing the previous screen's history only if the controller shows the new level. Rows
 * use list_item with an icon chosen by position, and the dialog dismisses itself after any click.
 */
package com.belrilor.android.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrilor.mdp.art.Reference;
import com.belrilor.mdp.art.TocEntry;
import com.belrilor.mdp.history.HistoryEntry;
import com.belrilor.mdp.tracking.TrackContainer;

public class TocAdapterDialog extends ArrayDialog
{
	private ArtActivity artActivity;
	
	private TocEntry tocEntry;
	
	public TocAdapterDialog(ArtActivity activity, TocEntry entry)
	{
		// The label order must match onItemClick: index 0 opens contents, index 1 follows the
		// hierarchy.
		super(activity, entry.getDisplayName(), new String[] {"View Contens", "Follow Hierarchy"});
		
		this.artActivity = activity;
		
		this.tocEntry = entry;
	}

	public View getView(int itemPos, View convertView, ViewGroup viewGroup)
	{
		if (convertView == null)
		{
	        LayoutInflater inflater = this.getActivity().getLayoutInflater();
	        convertView = inflater.inflate(R.layout.list_item, null);
		}
        
        ImageView imageView = (ImageView) convertView.findViewById(R.id.list_item_image);
        TextView textView = (TextView) convertView.findViewById(R.id.list_item_text);
        
        imageView.setFocusable(false);
        
        String label = (String)this.getItem(itemPos);
        
        textView.setText(label);
        
        if (itemPos == 0)
            imageView.setImageResource(R.drawable.topic);
        else if (itemPos == 1)
            imageView.setImageResource(R.drawable.node);

        return convertView;
    }

	public void onItemClick(AdapterView<?> parent, View view, int pos, long id)
	{
		Controller controller = Controller.getController();

		if (pos == 0)
		{
			Reference ref = this.tocEntry.getReference();
			
	        TrackContainer.invokeEntry(this.tocEntry.getToc(), null, this.tocEntry, ref);

			controller.showReference(ref, this.artActivity);
		}
		else if (pos == 1)
		{
			HistoryEntry historyEntry = this.artActivity.createHistoryEntry();
			
			if (controller.showTocLevel(tocEntry))
				controller.addBackstackEntry(historyEntry);
		}
		
		// Runs for every position, including any outside 0 and 1.
		dismiss();
	}
}
