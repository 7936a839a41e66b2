/*
 * Lists free resources that can be downloaded, checks the server for them and starts the download
 * of the items the user picks. onCreate loads the free items already held by the update manager
 * into the list and, when that list is empty or serial-number-only mode is requested, calls
 * refresh, which runs a FreeProductCheck on its own thread. onDownloadInfoAvailable reads that
 * check's result, so refresh must have set productCheck before it is called; it stores the
 * filtered groups as the new free items, or closes the activity when the result is null or empty.
 * The download button posts a job to the handler that hands the selected items to a
 * DownloadManager.
 */
package com.belrilor.android.install;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.belrilor.android.history.FreeResourcesHistoryScreenEntry;
import com.belrilor.android.ui.Controller;
import com.belrilor.android.ui.ExtraKeys;
import com.belrilor.android.ui.MenuIds;
import com.belrilor.android.ui.R;
import com.belrilor.android.ui.branding.PanelController;
import com.belrilor.mdp.history.HistoryEntry;
import com.belrilor.mdp.install.DownloadGroup;
import com.belrilor.mdp.install.DownloadItem;
import com.belrilor.mdp.install.FreeProductCheck;
import com.belrilor.mdp.tracking.TrackUpdate;
import com.elrevio.AdPlatform.RSAdHostView;

public class FreeResourcesActivity extends DownloadActivity implements View.OnClickListener, MenuIds,
		UpdateListener, ExtraKeys {

	public static final String CLOSE_VIEW = "finish";

	/**
	 * Intent extra key read in onCreate; when true it forces a server refresh even if the list
	 * already has items, and it is passed to the product check and to the saved history entry.
	 */
	public static final String ONLY_FREE_SN = "onlyFreeSerialNumber";

	private Button downloadButton;
	private ListView listView;
	private DownloadListAdapter adapter;
	private FreeProductCheck productCheck;
	private boolean onlyFreeSerialNumber;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Free Lumenbook Resources");
		setContentView(R.layout.download_list);
		adHostView = (RSAdHostView)findViewById(R.id.AdHostView);
		contentView = (android.view.View) findViewById(R.id.downloadlayout);
		controller.setAdValuesOnCreate(adHostView, contentView, this);

		Intent intent = getIntent();
		onlyFreeSerialNumber = intent.getBooleanExtra(ONLY_FREE_SN, false);

		// start our update
		controller.startUpdate();

		// install our items
		DownloadGroup[] downloadGroups = updateManager.getFreeUpdateItems();
		// Shows the free items from an earlier check at once, before the server is contacted.
		updateManager.setUpdateItems(downloadGroups);

		// set up our adapter
		adapter = new DownloadListAdapter(this, false);

		// add preselected download items
		String[] documentIds = intent.getStringArrayExtra("extraDownloadDocId");
		// An absent extra or an empty array preselects nothing.
		if (documentIds != null && documentIds.length > 0) {
			for (String docId : documentIds) {
				adapter.addPreSelectedDocumentId(docId);
			}
		}

		// complete adapter
		adapter.onChanged();

		// set up our list view
		listView = (ListView)findViewById(android.R.id.list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(adapter);
		// A fully transparent cache colour hint lets the list background show through while
		// scrolling.
		listView.setCacheColorHint(0x00000000);

		// set up our download button
		downloadButton = (Button)findViewById(R.id.download);
		downloadButton.setOnClickListener(this);

		// see if we're already checking
		if (adapter.isEmpty() || onlyFreeSerialNumber) {
			// we're in the middle of doing the initial refresh
			performingInitialRefresh = true;
			refresh();
		}
	}

	/**
	 * Called once the background check has download info; uses the productCheck created by the
	 * latest refresh.
	 */
	public void onDownloadInfoAvailable() {
		performingInitialRefresh = false;

		// tell our adapter to complete itself
		adapter.setShowExcluded(true);
		adapter.onChanged();
		updateManager.setReaderItem(productCheck.getReaderItem());
		checkForReaderUpdate(new Runnable() {
			public void run() {
				// get up-to-date, being statuses
				DownloadGroup[] downloadGroups = productCheck.getDownloadGroups(true);
				// The getDownloadGroups override in refresh already passes the groups through
				// filterProduct, and adapter.filter then narrows them again.
				downloadGroups = adapter.filter(downloadGroups);
				UpdateManager updateManager = controller.getUpdateManager();
				// The completion is tracked only when the check returned a result, with the group
				// count, e.g. 3 groups reports 3.
				if( downloadGroups != null ) {
					TrackUpdate.foregroundCompletion(TrackUpdate.UPDATETYPE_FREE, downloadGroups.length);
				}
				if (downloadGroups == null) {
					// failure to update
					finish();
				} else if (downloadGroups.length == 0) {
					// no new items to download
					updateManager.setFreeUpdateItems(downloadGroups, true);
					controller.alert(FreeResourcesActivity.this, "You already installed all free Lumenbook resources.", new Runnable() {
						public void run() {
							// close down this activity
							finish();
						}
					});
				} else {
					// set up to display our item
					updateManager.setFreeUpdateItems(downloadGroups, true);
				}
			}
		});
	}

	public void onResume() {
		super.onResume();
		
		if(controller != null && adHostView != null){
			controller.setAdValuesOnResume(adHostView, contentView, this);
			adHostView.clearLocalState();
			adHostView.setValueForLocalStateKey(this, "Panel", Controller.VIEW_TYPE);
			adHostView.setValueForLocalStateKey(this, Controller.FREE_RESOURCE_SCREEN_VIEW_NAME, Controller.VIEW_NAME);
			adHostView.setValueForLocalStateKey(this, "", Controller.DOCUMENT_ID);
		}
	}
	
	public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if(controller != null){
        	controller.setAdValuesOnConfigurationChange(newConfig, adHostView, contentView, this);
        }
    }
	
	public void onClick(View view) {
		// The downloading flag is set before the job is posted, so a second tap while it is true
		// is ignored.
		if (view == downloadButton && !downloading) {
			// download selected items
			downloading = true;
			handler.post(new Runnable() {
				public void run() {
					DownloadItem[] items = getDownloadItems(true);
					if (items.length > 0) {
						DownloadManager downloadManager = new DownloadManager(FreeResourcesActivity.this, controller);
						// Excluded items are shown only between onDownloadInfoAvailable and the
						// next download, so only the first download after a check goes through
						// trialAndDownload.
						if (adapter.getShowExcluded()) {
							downloadManager.trialAndDownload(items);
						} else {
							downloadManager.download(items);
						}

						// and back to before
						setResult(RESULT_OK);
						adapter.setShowExcluded(false);
						adapter.onChanged();
					}
				}
			});
		}
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Item id 13 must match the case in onOptionsItemSelected.
		MenuItem mi = menu.add(0, 13, 0, "Refresh");
		mi.setIcon(R.drawable.refresh);
	    return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch( item.getItemId() ) {
		case 13:
			refresh();
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	/**
	 * Reloads the free items into the update manager's current items and redraws the list.
	 */
	public void updateReceived() {
		UpdateManager updateManager = controller.getUpdateManager();
		updateManager.setUpdateItems(updateManager.getFreeUpdateItems());
		adapter.onChanged();
	}

	private void refresh() {
		// The anonymous subclass makes every group list from this check pass through the update
		// manager's product filter.
		productCheck = new FreeProductCheck(controller) {
			public DownloadGroup[] getDownloadGroups(boolean eligibleOnly) {
				UpdateManager updateManager = ((Controller) controller).getUpdateManager();
				return updateManager.filterProduct(super.getDownloadGroups(eligibleOnly));
			}
		};
		productCheck.setOnlyFreeSerialNumber(onlyFreeSerialNumber);

		// watch for errors while we're contacting the server
		ProductCheckProgressTracker tracker = new ProductCheckProgressTracker(this, controller, productCheck);
		// The check runs on its own thread, so this method returns before any server result
		// exists.
		Thread t = new Thread(productCheck);
		t.start();
	}
	
	@Override
	public void onPause() {
		super.onPause();	
		// The screen is saved to history only while the global userInfo flag is true.
		if(Controller.getController().getApplicationState().getGlobalBoolean("userInfo")) 
				controller.saveLastViewedScreenHistoryEntry(createCurrentScreenHistoryEntry(onlyFreeSerialNumber));
	}

	private HistoryEntry createCurrentScreenHistoryEntry(boolean onlyFreeSerialNumber) {
		FreeResourcesHistoryScreenEntry freeResourcesEntry =  new FreeResourcesHistoryScreenEntry(onlyFreeSerialNumber);
		return freeResourcesEntry;
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		// The search key opens smart search with an empty query instead of the default search
		// handling.
		if( keyCode == KeyEvent.KEYCODE_SEARCH ) {
			PanelController.getPanelController().showSmartSearchAction("");
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}
}
