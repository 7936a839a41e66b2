/*
 * Builds the rows of the download list. createListItems takes the UpdateManager's groups, passes
 * them through filter for any preselected document ids, and flattens them into group wrappers,
 * each followed by its item wrappers when the group is expanded. getView binds each wrapper to a
 * tagged or untagged row with an expand button, an include check box and a hide button. Changes go
 * through setExpanded, setHidden and onChanged, which rebuilds the rows and notifies registered
 * observers. Outside touch mode, item clicks open DownloadListAdapterDialog or toggle inclusion
 * directly.
 */
package com.belrilor.android.install;

import android.app.Activity;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.belrilor.android.ui.Controller;
import com.belrilor.android.ui.R;
import com.belrilor.mdp.install.DownloadGroup;
import com.belrilor.mdp.install.DownloadItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * @see android.widget.ListAdapter
 *
 */
public class DownloadListAdapter
	implements ListAdapter, AdapterView.OnItemClickListener
{

	private Controller controller;
	private UpdateManager updateManager;
	private Activity activity;
	private boolean showExcluded;	
	private boolean canHideItems;
	/**
	 * The first hide shows a full explanatory alert; later hides show only a short notice.
	 */
	private boolean firstTimeHidden = true;
	
	/**
	 * Flat list of wrappers, with list positions indexing into it. It is filled only by
	 * createListItems, which runs from onChanged, so the list stays empty until onChanged is first
	 * called.
	 */
	private List items;
	
	/**
	 * When non-empty, filter restricts the list to groups containing these document ids.
	 */
	private List preSelectedDocIds;
	/**
	 * The groups that filter was last given and its result, so that a rebuild of the same groups
	 * keeps the user's choices.
	 */
	private DownloadGroup[] filteredGroups, filterResult;
	/**
	 * Expansion is keyed by the wrapped group rather than the wrapper, because the wrappers are
	 * recreated on every rebuild.
	 */
	private Map expandedMap; //<DownloadGroup,DownloadGroupWrapper>
	private List dataSetObservers;

	public DownloadListAdapter(Activity activity, boolean canHideItems) {
		this.activity = activity;
		this.canHideItems = canHideItems;
		controller = Controller.getController();
		updateManager = controller.getUpdateManager();
		items = new ArrayList();
		preSelectedDocIds = new ArrayList();		
		expandedMap = new HashMap();
		dataSetObservers = new ArrayList();
		// With showExcluded true, unchecked rows stay visible instead of dropping out.
		showExcluded = true;
		
		
		// Include all by default
		DownloadGroup [] downloadGroups = updateManager.getUpdateItems();
		// Every group starts included, so the list opens fully selected.
		for (int i = 0, n = downloadGroups.length; i < n; i++) {
			downloadGroups[i].setIncluded(true);
		}
	}
	
	public void setShowExcluded(boolean b) {
		showExcluded = b;
	}
	public boolean getShowExcluded() {
		return showExcluded;
	}
	
	private void createListItems() {
		items.clear();
		DownloadGroup [] downloadGroups = updateManager.getUpdateItems();
		downloadGroups = filter(downloadGroups);
		for (int i = 0, n = downloadGroups.length; i < n; i++) {
			DownloadGroup downloadGroup = downloadGroups[i];
			if (showExcluded || downloadGroup.isIncluded()) {
				DownloadListItemWrapper wrapper = new DownloadGroupWrapper(downloadGroup);
				items.add(wrapper);
				// Expansion is restored from expandedMap, and the item rows are inserted directly
				// after their group row.
				if (expandedMap.get(downloadGroup) != null) {
					wrapper.setExpanded(true);
					for (int j = 0, jn = downloadGroup.getCount(); j < jn; j++) {
						DownloadItem item = downloadGroup.getItem(j);
						if (showExcluded || item.isIncluded()) {
							DownloadItemWrapper itemWrapper = new DownloadItemWrapper(item);
							// Items of a packaged group are marked so getView can hide their check
							// box and hide button.
							itemWrapper.setParentPackaged(downloadGroup.isPackagedDownload());
							items.add(itemWrapper);
						}
					}
				}
			}
		}
	}
	
	// Function used for preselected downloads
	public DownloadGroup[] filter(DownloadGroup [] downloadGroups) {
		// Null input gives an empty array. With no preselected ids the groups pass through
		// unchanged. Otherwise every group is excluded, only the preselected documents are
		// re-included, and groups left included are kept. For example, with groups A and B and one
		// id found only in B, the result is [B].
		if (downloadGroups == null) 
			return new DownloadGroup[0];
		
		if (preSelectedDocIds == null || preSelectedDocIds.isEmpty())
			return downloadGroups;
		// This is an identity check. The same array instance returns the cached result without
		// resetting inclusion, so the user's later toggles survive a rebuild; a new array from
		// UpdateManager is filtered again.
		if (downloadGroups == filteredGroups)
			return filterResult;
		filteredGroups = downloadGroups;
		
		Vector newDownloadGroups = new Vector();
		for (int i = 0, n = downloadGroups.length; i < n; i++) {
			DownloadGroup group = downloadGroups[i];
			group.setIncluded(false);
			for (int j = 0, jn = preSelectedDocIds.size(); j < jn; j++) {
				group.includeDocumentId((String)preSelectedDocIds.get(j));
			}
		}
		
		for (int i = 0, n = downloadGroups.length; i < n; i++) {
			DownloadGroup group = downloadGroups[i];
			if (group.isIncluded()) {
				newDownloadGroups.addElement(group);
			}
		}
		
		// An empty result is cached as well, so the same groups again give the same empty array.
		if (newDownloadGroups.size() == 0)
			return filterResult = new DownloadGroup[0];
		DownloadGroup[] downloadGroupsA = new DownloadGroup[newDownloadGroups.size()];
		newDownloadGroups.copyInto(downloadGroupsA);
		return filterResult = downloadGroupsA;
	}
	
	public void addPreSelectedDocumentId(String docId) {
		preSelectedDocIds.add(docId);
	}
	
	// ===========================================================
	// Implements ListAdapter Interface
	// ===========================================================
	
	public boolean areAllItemsEnabled() {
		return true;		
	}

	public boolean hasStableIds() {
		return true;
	}
	
	public boolean isEmpty() {
		return items.size() == 0;
	}

	public void registerDataSetObserver(DataSetObserver dataSetObserver) {
		dataSetObservers.add(dataSetObserver);
	}

	public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {
		dataSetObservers.remove(dataSetObserver);
	}
	
	protected void onChanged() {
		// The rows are rebuilt before observers are told, so they read the new count and rows.
		// onInvalidated below only notifies and does not rebuild.
		createListItems();
		for (int i = 0, n = dataSetObservers.size(); i < n; i++) {
			DataSetObserver dataSetObserver = (DataSetObserver)dataSetObservers.get(i);
			dataSetObserver.onChanged();
		}
	}
	
	protected void onInvalidated() {		
		for (int i = 0, n = dataSetObservers.size(); i < n; i++) {
			DataSetObserver dataSetObserver = (DataSetObserver)dataSetObservers.get(i);
			dataSetObserver.onInvalidated();
		}
	}
	

	// ===========================================================
	// Implements ListAdapter Interface
	// ===========================================================
	public int getCount() {
		return items.size();
	}

	public Object getItem(int itemPosition) {
		return items.get(itemPosition);
	}

	public long getItemId(int itemPosition) {
		// The id is simply the position, so it changes whenever rows are rebuilt.
		return itemPosition;
	}
	
	/**
	 * Records or clears the wrapped group in expandedMap but does not rebuild; callers follow with
	 * onChanged.
	 */
	public void setExpanded(DownloadListItemWrapper wrapper, boolean expanded) {
		wrapper.setExpanded(expanded);
		if (wrapper.isExpanded()) {
			expandedMap.put(wrapper.getWrappedItem(), wrapper);
		} else {
			expandedMap.remove(wrapper.getWrappedItem());
		}
	}
	
	/**
	 * Passing false does nothing. After hiding, the runnable rebuilds the list and finishes the
	 * activity once no rows remain. The first time, it runs as the alert's callback; after that it
	 * runs right after the notice.
	 */
	public void setHidden(final DownloadListItemWrapper wrapper, boolean hidden) {
		if (hidden) {
			wrapper.hide();
			
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					onChanged();
					if (items.size() == 0) {
						activity.finish();
					}
				}
			};
			
			if (firstTimeHidden) {
				firstTimeHidden = false;
				controller.alert(activity, "This resource has been hidden in this and future downloads until you select 'Show All Resources'.", runnable);				
			} else {
				controller.notice(activity, "Download has been hidden");				
				runnable.run();
			}
		}
	}

	public View getView(int itemPosition, View convertView, ViewGroup parent) {
		final DownloadListItemWrapper wrapper = (DownloadListItemWrapper)items.get(itemPosition);
				
		// The layout is chosen by whether the row has a tag line. A recycled view is reused only
		// when its id equals the wanted layout's resource id; otherwise a new row is inflated.
		if (wrapper.hasTagLine() && (convertView == null || convertView.getId() != R.layout.download_group_with_tag)) {
			convertView = activity.getLayoutInflater().inflate(R.layout.download_group_with_tag, null);
			
		} else if (convertView == null || convertView.getId() != R.layout.download_group) {
			convertView = activity.getLayoutInflater().inflate(R.layout.download_group, null);
		} 

		// Customize row
		final ImageButton imageButton = (ImageButton)convertView.findViewById(R.id.expand);
		ImageButton extraSpace = (ImageButton)convertView.findViewById(R.id.extra);
		final CheckBox checkBox = (CheckBox)convertView.findViewById(R.id.check);
		ImageButton hideButton = (ImageButton)convertView.findViewById(R.id.hide);
		if (wrapper.isGroup()) {
			imageButton.setFocusable(false);
			extraSpace.setVisibility(View.GONE);
			// Only expandable groups get an active arrow; the others show a transparent image in
			// the same slot.
			if (wrapper.isExpandable()) {
				if (wrapper.isExpanded()) {
					imageButton.setImageResource(R.drawable.down);					
				} else {
					imageButton.setImageResource(R.drawable.forward);
				}			
				imageButton.setOnClickListener(new View.OnClickListener() {					
					public void onClick(View view) {
						// The arrow icon is switched immediately, then onChanged rebuilds the list
						// to insert or remove the group's item rows.
						setExpanded(wrapper, !wrapper.isExpanded());
						ImageButton imageButton = (ImageButton)view;
						if (wrapper.isExpanded()) {
							imageButton.setImageResource(R.drawable.down);					
						} else {
							imageButton.setImageResource(R.drawable.forward);
						}			
						onChanged();
					}
				});	
			} else {
				imageButton.setImageResource(R.drawable.transparant);
			}

		} else {
			// Items inside a packaged group cannot be included or hidden one by one.
			if (((DownloadItemWrapper)wrapper).isParentPackaged()) {
				checkBox.setVisibility(View.INVISIBLE);							
				hideButton.setVisibility(View.INVISIBLE);							
			}
			imageButton.setVisibility(View.INVISIBLE);
			extraSpace.setVisibility(View.INVISIBLE);
			

		}

		// Clear the listener before setting the checked state so the old listener doesn't fire
		checkBox.setFocusable(false);
		checkBox.setOnCheckedChangeListener(null);
		checkBox.setChecked(wrapper.isIncluded());
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton compoundButton, boolean selected) {
				// Skips calls where the state already matches. A real change only notifies
				// observers and does not rebuild the rows.
				if (wrapper.isIncluded() != selected) {
					wrapper.setIncluded(selected);				
					onInvalidated();
				}				
			}			
		});
				
		// Customize rest of row
		TextView textView = (TextView)convertView.findViewById(R.id.name);		 
		textView.setText(wrapper.getProductName());
		if (wrapper.hasTagLine()) {
			textView = (TextView)convertView.findViewById(R.id.description);
			textView.setText(wrapper.getTagLine());
		}		
		hideButton.setFocusable(false);
		// Without canHideItems the hide button is removed from the row layout entirely.
		if (canHideItems) {
			hideButton.setOnClickListener(new View.OnClickListener() {					
				public void onClick(View view) {
					setHidden(wrapper, true);
				}
			});	
		} else {
			hideButton.setVisibility(View.GONE);			
		}
		
		return convertView;
	}	
	
	public int getItemViewType(int itemPosition) {
		DownloadListItemWrapper wrapper = (DownloadListItemWrapper)items.get(itemPosition);
		// Type 1 is the tagged layout and type 0 the plain one, matching the two view types
		// reported below.
		if (wrapper.hasTagLine()) {
			return 1;
		} else {
			return 0;
		}
	}

	public int getViewTypeCount() {
		return 2;
	}

	public boolean isEnabled(int itemPosition) {
		return true;
	}

	// ===========================================================
	// Implements OnItemClickListener
	// ===========================================================
	
	public void onItemClick(AdapterView adapterView, View view, int position, long id) {
		// Acts only outside touch mode, such as during keyboard or trackball selection. In touch
		// mode the row's own buttons and check box handle input.
		if (!adapterView.isInTouchMode()) {
			DownloadListItemWrapper itemWrapper = (DownloadListItemWrapper)getItem(position);
			// The dialog opens when it would offer more than the include toggle; otherwise
			// inclusion is toggled and the list rebuilt at once.
			if (canHideItems || itemWrapper.isExpandable()) {
				DownloadListAdapterDialog dialog = new DownloadListAdapterDialog(activity, this, (DownloadListItemWrapper)getItem(position), canHideItems);
				dialog.show();
			} else {
				itemWrapper.setIncluded(!itemWrapper.isIncluded());
				onChanged();
			}
		}		
	}	

}
