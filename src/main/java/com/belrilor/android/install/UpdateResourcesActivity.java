package com.belrilor.android.install;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.belrilor.android.history.UpdateResourcesHistoryScreenEntry;
import com.belrilor.android.ui.Controller;
import com.belrilor.android.ui.MenuIds;
import com.belrilor.android.ui.R;
import com.belrilor.android.ui.branding.PanelController;
import com.belrilor.mdp.install.DownloadGroup;
import com.belrilor.mdp.install.DownloadItem;
import com.belrilor.mdp.install.SubscriptionCheck;
import com.belrilor.mdp.tracking.TrackUpdate;
import com.elrevio.AdPlatform.RSAdHostView;

import java.util.Vector;

/**
 * Screen listing the updates of the installed resources: the updates of the purchased
 * resources (SubscriptionCheck) and the free updates of installed free resources, mandatory
 * updates included. Document ids passed in "extraDownloadDocId" limit the list to those
 * resources. Items can be hidden from future downloads; "Show All Resources" shows them again.
 * Fields downloading, handler, controller, updateManager, adHostView, contentView and
 * performingInitialRefresh come from DownloadActivity.
 */
public class UpdateResourcesActivity extends DownloadActivity implements View.OnClickListener, MenuIds {

	/**
	 * The extra holds a String array of document ids; a single String is not read.
	 */
	public static final String EXTRA_DOWNLOAD_DOCID = "extraDownloadDocId";

	private Button downloadButton;
	private ListView listView;
	private DownloadListAdapter adapter;
	private SubscriptionCheck productCheck;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Update Lumenbook Resources");
		setContentView(R.layout.download_list);
		adHostView = (RSAdHostView)findViewById(R.id.AdHostView);
		contentView = (android.view.View) findViewById(R.id.downloadlayout);
		controller.setAdValuesOnCreate(adHostView, contentView, this);

		// start our update
		controller.startUpdate();

		// install the known updates, shown while the server check runs
		updateManager.setUpdateItems(getInstalledUpdateItems());

		// set up our adapter; updates may be hidden from this and future downloads
		adapter = new DownloadListAdapter(this, true);

		// add preselected download items
		String[] documentIds = getIntent().getStringArrayExtra(EXTRA_DOWNLOAD_DOCID);
		// Null or empty when the screen is opened without preselected resources.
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
		// A transparent hint keeps the list background visible while scrolling.
		listView.setCacheColorHint(0x00000000);

		// set up our download button
		downloadButton = (Button)findViewById(R.id.download);
		downloadButton.setOnClickListener(this);

		// check the server when no known update is listed
		if (adapter.isEmpty()) {
			// Cleared again in onDownloadInfoAvailable once the check has answered.
			performingInitialRefresh = true;
			refresh();
		}
	}

	/**
	 * Called once the subscription check has finished contacting the server.
	 */
	public void onDownloadInfoAvailable() {
		performingInitialRefresh = false;

		// tell our adapter to complete itself
		adapter.setShowExcluded(true);
		adapter.onChanged();
		// The reader item is set before checkForReaderUpdate runs.
		updateManager.setReaderItem(productCheck.getReaderItem());
		checkForReaderUpdate(new Runnable() {
			public void run() {
				// The tracking call is made only for a successful check, with the number of groups
				// found.
				DownloadGroup[] downloadGroups = productCheck.getDownloadGroups(true);
				if (downloadGroups != null) {
					TrackUpdate.foregroundCompletion(TrackUpdate.UPDATETYPE_ACCOUNT, downloadGroups.length);
				}
				// A null result means the check failed, and the screen closes.
				if (downloadGroups == null) {
					finish();
				} else {
					controller.assignUnlockCodeToTitles();
					// stores the updates and, through updateReceived, lists them
					updateManager.setProductUpdateItems(downloadGroups, true);
					// Still empty after the check, so nothing needs updating; the screen closes
					// once the alert is dismissed.
					if (adapter.isEmpty()) {
						controller.alert(UpdateResourcesActivity.this, "Your Lumenbook resources are up to date.", new Runnable() {
							public void run() {
								finish();
							}
						});
					}
				}
			}
		});
	}

	public void onResume() {
		super.onResume();

		if (controller != null && adHostView != null) {
			controller.setAdValuesOnResume(adHostView, contentView, this);
			adHostView.clearLocalState();
			adHostView.setValueForLocalStateKey(this, "Panel", Controller.VIEW_TYPE);
			adHostView.setValueForLocalStateKey(this, Controller.UPDATE_RESOURCE_SCREEN_VIEW_NAME, Controller.VIEW_NAME);
			adHostView.setValueForLocalStateKey(this, "", Controller.DOCUMENT_ID);
		}
	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (controller != null) {
			controller.setAdValuesOnConfigurationChange(newConfig, adHostView, contentView, this);
		}
	}

	public void onClick(View view) {
		// The flag is set before posting, so a second tap before the runnable runs is ignored.
		if (view == downloadButton && !downloading) {
			// download selected items
			downloading = true;
			// The selection is read when the runnable runs, after this click has returned.
			handler.post(new Runnable() {
				public void run() {
					DownloadItem[] items = getDownloadItems(true);
					if (items.length > 0) {
						// installed resources are registered already
						DownloadManager downloadManager = new DownloadManager(UpdateResourcesActivity.this, controller);
						downloadManager.download(items);

						// and back to before
						setResult(RESULT_OK);
						// Excluded items are hidden again until the next server check.
						adapter.setShowExcluded(false);
						adapter.onChanged();
					}
				}
			});
		}
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuItem mi = menu.add(0, MENU_REFRESH, 0, "Refresh");
		mi.setIcon(R.drawable.refresh);
		menu.add(0, MENU_SHOWALL, 0, "Show All Resources");
		return true;
	}

	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		MenuItem mi = menu.findItem(MENU_SHOWALL);
		if (mi != null) {
			// Show All is offered only while some resources are hidden.
			mi.setVisible(controller.hasHiddenResourcesInDownload());
		}
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case MENU_REFRESH:
			refresh();
			handled = true;
			break;
		case MENU_SHOWALL:
			// the hidden updates are only listed again by a new check
			controller.unhideAllResourcesInDownload();
			refresh();
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	public void updateReceived() {
		// The update list is rebuilt before the adapter is notified, so the adapter reads the new
		// items.
		updateManager.setUpdateItems(getInstalledUpdateItems());
		adapter.onChanged();
	}

	/**
	 * The downloaded free updates are taken off the free update list, which the download
	 * manager leaves alone for this screen.
	 */
	public void finish() {
		DownloadGroup[] freeGroups = updateManager.getFreeUpdateItems();
		Vector downloadedItems = new Vector();
		for (int i = 0; i < freeGroups.length; i++) {
			for (int j = 0, n = freeGroups[i].getCount(); j < n; j++) {
				DownloadItem item = freeGroups[i].getItem(j);
				if (item != null && item.isDownloaded()) {
					downloadedItems.addElement(item);
				}
			}
		}
		// Removal waits until the walk is done, so the groups are not changed under the loops
		// above.
		for (int i = 0; i < downloadedItems.size(); i++) {
			updateManager.removeFreeUpdateItem((DownloadItem)downloadedItems.elementAt(i));
		}
		// Must run last, after the free list has been trimmed.
		super.finish();
	}

	/**
	 * The update list: the updates of the purchased resources, then the free updates of the
	 * installed resources (new free resources are offered by FreeResourcesActivity).
	 */
	private DownloadGroup[] getInstalledUpdateItems() {
		Vector groups = new Vector();
		DownloadGroup[] productGroups = updateManager.getProductUpdateItems();
		for (int i = 0; i < productGroups.length; i++) {
			groups.addElement(productGroups[i]);
		}
		DownloadGroup[] freeGroups = updateManager.getFreeUpdateItems();
		for (int i = 0; i < freeGroups.length; i++) {
			DownloadGroup group = freeGroups[i];
			for (int j = 0, n = group.getCount(); j < n; j++) {
				DownloadItem item = group.getItem(j);
				// A free group is listed only when one of its items belongs to an installed title;
				// break adds each group at most once.
				if (item != null && controller.getTitle(item.getDocumentId()) != null) {
					groups.addElement(group);
					break;
				}
			}
		}
		DownloadGroup[] downloadGroups = new DownloadGroup[groups.size()];
		groups.copyInto(downloadGroups);
		return downloadGroups;
	}

	private void refresh() {
		// Each refresh creates a new check, so a late result from an earlier thread is no longer
		// read through productCheck.
		productCheck = new SubscriptionCheck(controller);

		// watch for errors while we're contacting the server
		ProductCheckProgressTracker tracker = new ProductCheckProgressTracker(this, controller, productCheck);
		// The check runs off the UI thread; its result reaches onDownloadInfoAvailable.
		Thread t = new Thread(productCheck);
		t.start();
	}

	@Override
	public void onPause() {
		super.onPause();
		// The screen is saved as the last one viewed only when the userInfo flag is set.
		if (controller.getApplicationState().getGlobalBoolean("userInfo"))
			controller.saveLastViewedScreenHistoryEntry(new UpdateResourcesHistoryScreenEntry());
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		// The search key opens smart search with an empty query instead of the default search.
		if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			PanelController.getPanelController().showSmartSearchAction("");
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}
}
