/*
 * Builds a vertical card listing one level of table-of-contents entries, with an optional header
 * above it. The constructors supply the entries, and init lays out one inflated row per entry
 * inside a bordered container, with 1-pixel gray rulers between rows. Every clickable view in a
 * row carries that row's TocEntry as its tag, and this view is their click listener. onClick uses
 * the tag and the view id to choose: the arrow id opens the entry's own reference, while any other
 * view either opens the child level, recording a backstack entry, or opens the reference of a
 * leaf.
 */
package com.belrilor.android.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.belrilor.mdp.art.Reference;
import com.belrilor.mdp.art.TocEntry;
import com.belrilor.mdp.art.Topic;
import com.belrilor.mdp.history.HistoryEntry;

/**
 * 
 * This is a rectangular toc list to display the toc list in a separate list
 */
public class RectangularTocView extends LinearLayout implements View.OnClickListener
{
	/**
	 * These ids overwrite the layout ids on each row's children, and every row reuses the same
	 * three ids; the tag, not the id, identifies the entry. onClick tests only
	 * RIGHT_ARROW_IMAGE_ID.
	 */
	private final int TOPIC_IMAGE_ID = 1;
	private final int TOPIC_VIEW_ID = 2;
	private final int RIGHT_ARROW_IMAGE_ID = 3; 

	private TocEntry[] items;
	private TocActivity tocActivity;
	private String header;

	public RectangularTocView(TocActivity context, String header, TocEntry level)
	{
		super(context);
		this.tocActivity = context;
		this.header = header;
		if(level.hasChildren())
		{
			items = level.getChildren();
		}
		else
		{
			// A leaf entry is shown as a one-row list of itself.
			items = new TocEntry[1];
			items[0] = (TocEntry) level;
		}
		init();
	}

	public RectangularTocView(TocActivity context, String header, TocEntry[] level)
	{
		super(context);
		this.tocActivity = context;
		this.header = header;
		// The array is kept as given; if it is null, init adds nothing and the view stays empty.
		items = level;
		init();
	}

	private void init() 
	{	
		if(items != null)
		{
			setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
			setOrientation(LinearLayout.VERTICAL);
			LinearLayout lLayout = new LinearLayout(tocActivity);
			lLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
			//header text
			TextView headerText = new TextView(tocActivity);
			headerText.setTypeface(Typeface.DEFAULT_BOLD);
			headerText.setTextSize(20);
			headerText.setTextColor(getResources().getColor(R.color.custom_list_header));
			if(header != null && header.trim().length()>0)
			{
				headerText.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
				headerText.setPadding(5, 0, 0, 10);
				headerText.setVisibility(View.VISIBLE);
				headerText.setText(header);
			}
			else
			{
				// With a blank or missing header, an invisible 10-pixel-high text view still holds
				// space, so the card keeps a top gap.
				headerText.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 10));
				headerText.setPadding(5, 0, 0, 0);
				headerText.setVisibility(View.INVISIBLE);
			}

			lLayout.addView(headerText);
			addView(lLayout);

			LinearLayout lLayout1 = new LinearLayout(tocActivity);
			LinearLayout.LayoutParams params =  new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT); 
			params.setMargins(5,0,7,10);
			lLayout1.setLayoutParams(params);
			lLayout1.setOrientation(LinearLayout.VERTICAL);
			lLayout1.setBackgroundResource(R.drawable.roundrect);
			lLayout1.setBackgroundDrawable(getResources().getDrawable(R.drawable.dropshadow));
			lLayout1.setClickable(false);
			for(int i=0;items != null && i<items.length; i++ )
			{
				TocEntry tocEntryItem = items[i];

				LayoutInflater inflater = (LayoutInflater) tocActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				LinearLayout linearLayout = (LinearLayout)inflater.inflate(R.layout.nccn_toc_list_item_with_extra, null);
				// Taps anywhere on the row land here; the row's id is not the arrow id, so they
				// follow the navigate branch of onClick.
				linearLayout.setOnClickListener(this);
				linearLayout.setTag(tocEntryItem);
				linearLayout.setClickable(true);

				TextView textView  = (TextView)linearLayout.findViewById(R.id.list_item_text);
				textView.setText(tocEntryItem.getDisplayName());
				textView.setOnClickListener(this);
				textView.setId(TOPIC_VIEW_ID);
				// setOnClickListener makes a view clickable, so this turns it off again and lets
				// taps on the text reach the row.
				textView.setClickable(false);
				textView.setTag(tocEntryItem);

				ImageButton topicIcon = (ImageButton)linearLayout.findViewById(R.id.list_item_image);
				topicIcon.setClickable(true);
			
				topicIcon.setOnClickListener(this);
				topicIcon.setId(TOPIC_IMAGE_ID);
				topicIcon.setTag(tocEntryItem);

				ImageButton rightArrowIcon = (ImageButton)linearLayout.findViewById(R.id.list_item_extra);
				rightArrowIcon.setImageResource(R.drawable.right_arrow);
				rightArrowIcon.setId(RIGHT_ARROW_IMAGE_ID);
				// The arrow is inert by default; it becomes a separate target only below, for
				// entries that have both a reference and children.
				rightArrowIcon.setClickable(false);
				rightArrowIcon.setOnClickListener(this);
				rightArrowIcon.setTag(tocEntryItem);

				ImageButton notificationIcon = (ImageButton)linearLayout.findViewById(R.id.list_item_notification);
				if(tocEntryItem.hasNotifications())
					notificationIcon.setVisibility(View.VISIBLE);
				else
					notificationIcon.setVisibility(View.GONE);
				notificationIcon.setClickable(false);

				
				// The flowchart check affects only the icon of leaf entries.
				Reference reference = tocEntryItem.getReference();
				Topic topic = null;
				boolean isFlowchartTopic = false;
				if(reference != null)
					topic = reference.getTopic();
				if(topic != null && topic.isFlowchartTopic())
					isFlowchartTopic =  true;
				
				if(tocEntryItem.hasReference())
				{
					if(tocEntryItem.hasChildren())
					{
						// For a parent entry with its own reference, the arrow shows the
						// self-topic image and, being clickable, opens that reference instead of
						// the child level.
						rightArrowIcon.setImageDrawable(tocActivity.getSelfTopicDrawable());
						rightArrowIcon.setClickable(true);
						rightArrowIcon.setPadding(0, 2, 5, 0);
					}
					else
					{
						rightArrowIcon.setImageResource(R.drawable.right_arrow);
						rightArrowIcon.setClickable(false);
						rightArrowIcon.setPadding(0, 2, 0, 0);
					}
				}
				else
				{
					rightArrowIcon.setImageResource(R.drawable.right_arrow);
					rightArrowIcon.setClickable(false); 
				}
				if(tocEntryItem.hasChildren())
					topicIcon.setImageDrawable(tocActivity.getMultiLevelTocDrawable());
				else
				{
					if(isFlowchartTopic)
						topicIcon.setImageDrawable(tocActivity.getFlowchartTopicDrawable());
					else
						topicIcon.setImageDrawable(tocActivity.getRegularTopicDrawable());
				}
				// The icon's id is TOPIC_IMAGE_ID, not the arrow id, so tapping it behaves like
				// tapping the row.
				topicIcon.setOnClickListener(this);

				lLayout1.addView(linearLayout);
				// add the horizontal bar if it is not the last view
				if(i!=items.length-1)
				{
					// add a horizontal ruler
					View ruler = new View(tocActivity);
					ruler.setBackgroundColor(Color.GRAY);
					lLayout1.addView(ruler,new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT,1));
				}
			}

			addView(lLayout1);
		}

	}


	/*
	 * (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View view) 
	{
		Controller controller = Controller.getController();
		// Every view registered with this listener was tagged with its TocEntry in init, so the
		// cast holds.
		TocEntry tocEntry  = (TocEntry)view.getTag();
		if(view.getId() == RIGHT_ARROW_IMAGE_ID)
		{
			Reference ref = tocEntry.getReference();
			controller.showReference(ref, tocActivity);
		}
		else
		{
			// The scroll offset is read before navigating so the history entry can return to the
			// same spot; it is 0 when the activity has no scroll view.
			ScrollView scrollView = tocActivity.getScrollView();
			int scrollPos = 0;
			if(scrollView != null)
				scrollPos = (int)scrollView.getScrollY();
			if(tocEntry.hasChildren())
			{
				HistoryEntry backstackEntry = tocActivity.createLevelsHistoryEntry(scrollPos);
				// The backstack entry is pushed only when the controller reports that the child
				// level was actually shown.
				if(controller.showTocLevel(tocEntry))
					controller.addBackstackEntry(backstackEntry);
			}
			else
			{
				Reference ref = tocEntry.getReference();
				controller.showReference(ref, tocActivity);
			}
		}

	}
}
