/*
 * Base activity for download screens. onCreate takes the shared Controller and its UpdateManager
 * and registers this activity as an update listener. finish, onDestroy and a Back or Home key
 * press each end the controller's update and unregister the listener. getDownloadItems collects
 * the included items of the included groups, warns when nothing is selected, and checks storage
 * space through DataSource. checkForReaderUpdate asks the user about a pending reader update
 * before running the caller's next step, and subclasses implement onDownloadInfoAvailable.
 */
package com.belrilor.android.install;

import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;

import com.belrilor.android.ui.ActiveActivity;
import com.belrilor.android.ui.Controller;
import com.belrilor.mdp.art.DataSource;
import com.belrilor.mdp.install.DownloadGroup;
import com.belrilor.mdp.install.DownloadItem;
import com.belrilor.mdp.security.UnlockCode;
import com.belrilor.mdp.util.SizeUtils;
import com.elrevio.AdPlatform.RSAdHostView;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * <p>
 * This is the base DownloadActivity, which
 * all downloading activities should extend.
 * </p>
 * <p>
 * Should DownloadActivitys be own by the History, or by the ActiveActivity who started them?
 * </p>
 *
 */
public abstract class DownloadActivity
	extends ActiveActivity
	implements UpdateListener
{				
	protected Handler handler;
	protected Controller controller;
	protected View contentView;
	protected RSAdHostView adHostView;
	/**
	 * Cleared on every resume and by onDownloadCanceled; nothing in this class sets it to true.
	 */
	protected boolean downloading;
	protected UpdateManager updateManager;
	/**
	 * Only read through isPerformingInitialRefresh here; this class never assigns it.
	 */
	protected boolean performingInitialRefresh;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		controller = Controller.getController();
		updateManager = controller.getUpdateManager();
		// Registered once per creation. The matching removal appears in finish, onDestroy and
		// onKeyDown, so it can run more than once for a single registration.
		updateManager.addUpdateListener(this);
		handler = new Handler();
	}
	
	public void onResume() {
		super.onResume();
		downloading = false;
	}
	
	public void onPause() {
		super.onPause();
		// The controller's state is saved each time the screen leaves the foreground.
		controller.saveState();
	}

	public void onDestroy() {
		super.onDestroy();
		adHostView = null;
		controller.endUpdate();
		updateManager.removeUpdateListener(this);
	}
	
 	public void finish() {
		super.finish();
		controller.endUpdate();
		updateManager.removeUpdateListener(this);
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back and Home end the update and unregister before the default key handling runs, so the
		// screen stops getting updates even if the superclass does not finish it.
		if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
			controller.endUpdate();		
			updateManager.removeUpdateListener(this);				
		}

		return super.onKeyDown(keyCode, event);
	}
	
	public final int REQUEST_CHANGE  = 100;
	public final int REQUEST_DOWNLOAD = 101;
	public void onDownloadCanceled() {
		downloading = false;
	}
	
	/**
	 * Does nothing here, and the argument is ignored.
	 */
	public void redoDownloadInfo(UnlockCode irrelevantParameter) {
		
	}
	
	public abstract void onDownloadInfoAvailable();
	
	/**
	 * Filters at two levels: a group must be included before its items are examined, and then each
	 * item must be included itself. The list is emptied when storage is short, so callers get
	 * either every selected item or none.
	 */
	protected DownloadItem[] getDownloadItems(boolean displayWarning) {
		DownloadGroup [] downloadGroups = updateManager.getUpdateItems();		
		List<DownloadItem> downloadList = new ArrayList<DownloadItem>();
		
		// Put included downloadItems in temp list
		for (int i = 0, n = downloadGroups.length; i < n; i++) {
			DownloadGroup downloadGroup = downloadGroups[i];
			if (downloadGroup.isIncluded()) {
				Vector includedItems = new Vector();
				downloadGroup.addIncludedItemsTo(includedItems);
				
				for (int j = 0, jn = includedItems.size(); j < jn; j++) {
					DownloadItem downloadItem = (DownloadItem)includedItems.elementAt(j);
					if (downloadItem.isIncluded())  {
						downloadList.add(downloadItem); 						
					}
				}
			}
		}
		
		// The empty-selection warning does not return early. The space check still runs with a
		// total of 0, and an empty array comes back.
		if (displayWarning && downloadList.size() == 0) {
			controller.alert(this,
				"You didn't select any Belrilor resources to download.", null);
			onDownloadCanceled();
		}

		// Check and warn if there is enough space
		int totalSize = 0;
		// totalSize is an int sum of device sizes, and docIds lines up index for index with
		// downloadList.
		int n = downloadList.size();
		String [] docIds = new String[n];
		for (int i = 0;  i < n; i++) {
			DownloadItem downloadItem = (DownloadItem)downloadList.get(i);
			totalSize += downloadItem.getDeviceSize();
			docIds[i] = downloadItem.getDocumentId();
		}

		DataSource dataSource = DataSource.getInstance();
		long available = dataSource.checkAvailableMemory(totalSize, docIds);		
		// available is treated as the space left after the download, so zero or less means a
		// shortage. For example, totalSize 50 MB and available -20 MB gives "you need 50 MB, but
		// you only have 30 MB", since 50 + (-20) = 30.
		if (available <= 0) {
			controller.alert(this, "You don't have enough memory to store " +
				"all selected Belrilor resources.  You need " + 
				SizeUtils.getSizeAndUnit(totalSize, 1) + 
				", but you only have " +
				SizeUtils.getSizeAndUnit(totalSize + available, 1) +
				" available.", null);
			downloadList.clear();
		}
		
		// Returns an empty array when nothing is selected or when space is insufficient.
		return (DownloadItem[])downloadList.toArray(new DownloadItem[0]);
	}	
	
	/**
	 * With no reader item, nextAction runs at once. On "yes" for a PlayBook device, the app store
	 * opens and then nextAction runs. On "yes" for other devices, the reader update starts through
	 * updateManager and nextAction is not run here. On "no", a warning is shown with nextAction as
	 * its callback.
	 */
	protected void checkForReaderUpdate(final Runnable nextAction) {		
		final DownloadItem readerItem = updateManager.getReaderItem();
		if (readerItem != null) {
			controller.yesno(this, "A new version " + readerItem.getVersion()
				+ " of the Belrilor reader is available.  Do you want to update " +
				"now?", new Runnable() {
					public void run() {
						if (Controller.isPlayBookDevice()) {
							controller.launchPlaybookAppStore();
							nextAction.run();
						} else {
							updateManager.updateReader(DownloadActivity.this, readerItem);
						}
					}				
				}, new Runnable() {
					public void run() {
						controller.alert(DownloadActivity.this, "Newly downloaded " +
							"Belrilor resources or resource updates may not work " +
							"as expected until you download the new Belrilor " +
							"reader.", nextAction);						
					}
				}
			);
		} else {
			nextAction.run();
		}
	}
	
	public boolean isPerformingInitialRefresh() {
		return performingInitialRefresh;
	}
	
}
