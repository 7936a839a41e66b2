/*
 * Lists a topic's see-also references in a MultiTargetDialog and records each selection for
 * tracking before the base class handles it.
 */
package com.belrilor.android.ui;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;

import com.belrilor.mdp.art.Reference;
import com.belrilor.mdp.art.Topic;
import com.belrilor.mdp.tracking.TrackTopic;

public class TopicMultiTargetDialog extends MultiTargetDialog
{
	private Topic topic;

    public TopicMultiTargetDialog(Activity activity, String title,
			Topic topic)
	{
    	super(activity, title, topic.getSeeAlsoList());
		this.topic = topic;
	}

	public void onItemClick(AdapterView list, View v, int position, long id)
    {
        // The row's tag must hold its Reference; the click is tracked before the base handler
        // runs.
        Reference ref = (Reference) v.getTag();

        // Track the see also click here
        TrackTopic.seeAlso(topic, ref);

        super.onItemClick(list, v, position, id);
    }
    
}
