/*
 * Tracks pending product, free and reader updates, keeps them in files, and tells registered
 * listeners when they change. The constructor reloads the saved lists. initializeClients creates
 * the update clients, and initializeUpdates then starts or schedules them. Finished checks come
 * back through the updateCompleted overloads, which hop to the UI thread, store the reader item
 * and the new list, save it and notify listeners. isSafeToUpdate gates an action behind
 * startUpdate, polling every 500 ms while another update runs. Account failures are handled on a
 * separate thread and prompt the user at most once a day.
 */
package com.belrilor.android.install;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.belrilor.android.ui.Controller;
import com.belrilor.android.ui.HomeActivity;
import com.belrilor.android.ui.TitleActivityGroup;
import com.belrilor.mdp.art.DataSource;
import com.belrilor.mdp.install.AbstractUpdateClient;
import com.belrilor.mdp.install.AbstractUpdateManager;
import com.belrilor.mdp.install.CMEUpdateClient;
import com.belrilor.mdp.install.DownloadGroup;
import com.belrilor.mdp.install.DownloadItem;
import com.belrilor.mdp.install.FreeProductCheck;
import com.belrilor.mdp.install.FreeUpdateClient;
import com.belrilor.mdp.install.FreeUpdateListener;
import com.belrilor.mdp.install.MedAlertUpdateClient;
import com.belrilor.mdp.install.ProductCheck;
import com.belrilor.mdp.install.ProductUpdateClient;
import com.belrilor.mdp.install.ProductUpdateListener;
import com.belrilor.mdp.install.SubscriptionCheck;
import com.belrilor.mdp.install.TrackingUpdateClient;
import com.belrilor.mdp.tracking.TrackReader;
import com.belrilor.mdp.tracking.TrackUpdate;
import com.belrilor.mdp.util.ApplicationState;
import com.belrilor.mdp.util.InterruptableThread;

import java.util.ArrayList;
import java.util.TimerTask;
import java.util.Vector;

public class UpdateManager extends AbstractUpdateManager implements ProductUpdateListener, FreeUpdateListener {
    public static final String PRODUCT_UPDATE_LIST_FILENAME = "update.pul";
	public static final String READER_UPDATE_FILENAME = "update.rup";
	public static final String FREE_UPDATE_LIST_FILENAME = "update.ful";
	/**
	 * Global key holding the millisecond time of the last account-failure prompt, used to throttle
	 * the prompt to once per 24 hours.
	 */
	private static final String KEY_LASTACCOUNTFAILURE = "/UpdateManager/LastAccountFailure";
	/**
	 * Global key for the unread MedAlert count, kept in ApplicationState rather than in a field.
	 */
	private static final String KEY_MEDALERT_COUNT = "/MedAlertManager/Count";
	
	private ProductUpdateClient productUpdateClient;
	private FreeUpdateClient freeUpdateClient;
	private CMEUpdateClient cmeUpdateClient;
	private MedAlertUpdateClient medAlertUpdateClient;
	private TrackingUpdateClient trackingUpdateClient;
	private DownloadGroup[] productUpdateGroups;
	private DownloadGroup[] freeUpdateGroups;
	/**
	 * Holds whichever list was assigned last by setProductUpdateItems, setFreeUpdateItems or
	 * setUpdateItems, so it usually refers to the same array as one of the two fields above.
	 */
	private DownloadGroup[] downloadGroups;
	private Controller controller;
	private DownloadProgressTracker progressTracker = null;
	private ArrayList listeners;
	/**
	 * Reader download offered to the user; it is kept only while its version is greater than the
	 * installed reader version.
	 */
	private DownloadItem readerItem;
	
	public UpdateManager(Controller controller) {
		super(controller);
		this.controller = controller;
		this.listeners = new ArrayList();
		this.productUpdateGroups = DownloadGroup.load(PRODUCT_UPDATE_LIST_FILENAME);
		this.freeUpdateGroups = DownloadGroup.load(FREE_UPDATE_LIST_FILENAME);
		DownloadGroup[] readerGroup = DownloadGroup.load(UpdateManager.READER_UPDATE_FILENAME);
		// The reader file is honoured only if it holds exactly one group with exactly one item;
		// any other shape leaves readerItem null.
		if (readerGroup.length == 1 && readerGroup[0].getCount() == 1) {
			readerItem = readerGroup[0].getItem(0);
			// A saved reader item that is no longer newer is dropped, and the file is rewritten
			// empty so it is not reloaded next start.
			if (!checkReaderItemVersion())
				DownloadGroup.save(UpdateManager.READER_UPDATE_FILENAME, new DownloadGroup[0]);
		}
	}
	
	/**
	 * Must run before initializeUpdates and before any setter with rescheduleUpdate true, since
	 * those use the clients created here.
	 */
	public void initializeClients() {
		this.productUpdateClient = new ProductUpdateClient(this);
	    this.productUpdateClient.addProductUpdateListener(this);
	    
		this.freeUpdateClient = new FreeUpdateClient(this);
	    this.freeUpdateClient.addFreeUpdateListener(this);
	    
	    this.cmeUpdateClient = new CMEUpdateClient(this);
	    this.medAlertUpdateClient = new MedAlertUpdateClient(this);
	    this.trackingUpdateClient = new TrackingUpdateClient(this);
	}
	
	public void initializeUpdates() {
		initializeTrackingUpdateClient();
	    if (this.productUpdateClient != null) {
	    	this.productUpdateClient.scheduleNextUpdate();
	    }

	    if (this.freeUpdateClient != null) {
	    	this.freeUpdateClient.scheduleNextUpdate();
	    }
        
	    if (this.medAlertUpdateClient != null) {
	    	// MedAlerts are fetched at once, while product and free updates are only scheduled for
	    	// later.
	    	this.medAlertUpdateClient.updateNow();
	    }
	}
	
	public void initializeTrackingUpdateClient() {
	    if (this.trackingUpdateClient != null) {
	        // The failure count is reset before the immediate update, so earlier failures do not
	        // carry into this run.
	        this.trackingUpdateClient.resetFailureCount();
	        this.trackingUpdateClient.updateNow();
	    }
	}
	
	public ProductUpdateClient getProductUpdateClient() {
	    return this.productUpdateClient;
	}
	
	public FreeUpdateClient getFreeUpdateClient() {
		return this.freeUpdateClient;
	}
	
	public CMEUpdateClient getCMEUpdateClient() {
		return this.cmeUpdateClient;
	}
	
	public MedAlertUpdateClient getMedAlertUpdateClient() {
		return this.medAlertUpdateClient;
	}
	
	public void addUpdateListener(UpdateListener listener) {
		// Adding the same listener twice is ignored, matched with equals.
		if (!this.listeners.contains(listener))
			this.listeners.add(listener);
	}
	
	public void removeUpdateListener(UpdateListener listener) {
		this.listeners.remove(listener);
	}
	
	public DownloadGroup[] getProductUpdateItems() {
		return this.productUpdateGroups;
	}
	
	public int getProductUpdateCount() {
		return this.productUpdateGroups.length;
	}
	
	/**
	 * Replaces the product list, saves it to its file and also makes it the current
	 * downloadGroups. With rescheduleUpdate the client's timestamp is refreshed before the next
	 * update is scheduled.
	 */
	public void setProductUpdateItems(DownloadGroup[] items, boolean rescheduleUpdate) {
		this.productUpdateGroups = items;
		this.downloadGroups = items;
		DownloadGroup.save(PRODUCT_UPDATE_LIST_FILENAME, items);
		if (rescheduleUpdate) {
			this.productUpdateClient.updateTimestamp();
			this.productUpdateClient.scheduleNextUpdate();
		}
		notifyListeners();
	}
	
	public void removeProductUpdateItem(DownloadItem item) {
		DownloadGroup[] groups = removeUpdateItem(item, this.productUpdateGroups);
		// removeUpdateItem returns the same array reference when no item was removed, so the list
		// is only re-saved when it changed.
		if (groups != this.productUpdateGroups)
			setProductUpdateItems(groups, false);
	}
	
	public DownloadGroup[] getFreeUpdateItems() {
		return this.freeUpdateGroups;
	}
	
	public int getFreeUpdateCount() {
		return this.freeUpdateGroups.length;
	}
	
	/**
	 * Same flow as setProductUpdateItems, for the free list and its file.
	 */
	public void setFreeUpdateItems(DownloadGroup[] items, boolean rescheduleUpdate) {
		this.downloadGroups = items;
		this.freeUpdateGroups = items;
		DownloadGroup.save(FREE_UPDATE_LIST_FILENAME, items);
		if (rescheduleUpdate) {
			this.freeUpdateClient.updateTimestamp();
			this.freeUpdateClient.scheduleNextUpdate();
		}
		notifyListeners();
	}
	
	public void removeFreeUpdateItem(DownloadItem item) {
		DownloadGroup[] groups = removeUpdateItem(item, this.freeUpdateGroups);
		// Identity check works because removeUpdateItem returns the original array when nothing
		// matched.
		if (groups != this.freeUpdateGroups)
			setFreeUpdateItems(groups, false);
	}
	
	/**
	 * Stored in global state so the badge count survives restarts; listeners are told so they can
	 * redraw.
	 */
	public void setUnreadMedAlertCount(int count) {
		controller.getApplicationState().setGlobalInt(KEY_MEDALERT_COUNT, count);
		notifyListeners();
	}
	
	public int getUnreadMedAlertCount() {
		return controller.getApplicationState().getGlobalInt(KEY_MEDALERT_COUNT);
	}
	
	public DownloadGroup[] getUpdateItems() {
		return this.downloadGroups;
	}
	
	public void setUpdateItems(DownloadGroup[] items) {
		this.downloadGroups = items;
	}
	
	public DownloadItem getReaderItem() {
		return this.readerItem;
	}
	
	/**
	 * checkReaderItemVersion may null the item first, so a reader item that is not newer than the
	 * installed one is saved as an empty list.
	 */
	public void setReaderItem(DownloadItem item) {
		this.readerItem = item;
		checkReaderItemVersion();
		if (this.readerItem == null)
			DownloadGroup.save(UpdateManager.READER_UPDATE_FILENAME, new DownloadGroup[0]);
		else
			DownloadGroup.save(UpdateManager.READER_UPDATE_FILENAME, new DownloadGroup[] {new DownloadGroup(this.readerItem)});
		notifyListeners();
	}
	
	/**
	 * Returns false only when an item existed and was dropped; a null item counts as valid.
	 * Example: installed 2.1 and item 2.1 gives greaterThan false, so the item is cleared.
	 */
	private boolean checkReaderItemVersion() {
		if (this.readerItem != null) {
			DataSource dataSource = DataSource.getInstance();
			if (!this.readerItem.getVersion().greaterThan(dataSource.getReaderVersion())) {
				this.readerItem = null;
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Keeps groups in order, dropping those whose product name starts with "CME" or "checkRx"
	 * (case-sensitive). Example: "CME Course", "Drug Guide", "checkRxPlus" gives just "Drug
	 * Guide".
	 */
	public DownloadGroup[] filterProduct(DownloadGroup[] updateItems) {
		Vector newGroups = new Vector();
		for (int i=0; i<updateItems.length; ++i) {
			DownloadGroup group = updateItems[i];
			String name = group.getProductName();
			if (!name.startsWith("CME") && !name.startsWith("checkRx"))
				newGroups.add(group);
		}
		DownloadGroup[] groups = new DownloadGroup[newGroups.size()];
		newGroups.copyInto(groups);
		return groups;
	}
	
	/**
	 * Counts item document ids, not groups, plus one for a pending reader. Example: product groups
	 * of 3 and 1 items, one free item and a reader give 3+1+1+1 = 6.
	 */
	public int getTotalUpdateCount() {
		return getReaderItem() == null ?
			getProductUpdateDocIdsCount() + getFreeProductUpdateDocIdsCount() :
			getProductUpdateDocIdsCount() + getFreeProductUpdateDocIdsCount() + 1;
	}

	@Override
	public void cancelActiveUpdate() {
		super.cancelActiveUpdate();
		cancelDownloads(this.productUpdateGroups);
		cancelDownloads(this.freeUpdateGroups);
		cancelDownloads(this.downloadGroups);
	}
	
	/**
	 * Clears only the in-memory lists; the saved files and downloadGroups are left as they were.
	 * Updates are then started again.
	 */
	public void clearUpdates() {
		cancelActiveUpdate();
		this.productUpdateGroups = new DownloadGroup[0];
		this.freeUpdateGroups = new DownloadGroup[0];
		notifyListeners();
		initializeUpdates();
	}
	
	/**
	 * Null arrays are skipped, and each item in each group is cancelled on its own.
	 */
	private void cancelDownloads(DownloadGroup[] groups) {
		if (groups != null) {
			for (DownloadGroup downloadGroup : groups) {
				for (int j=0, jn = downloadGroup.getCount(); j<jn; ++j) {
					DownloadItem downloadItem = downloadGroup.getItem(j);
					downloadItem.cancel();
				}
			}
		}		
	}
	
	/**
	 * If startUpdate succeeds the action runs at once on the caller's thread. Otherwise the
	 * running update is cancelled and a cancelable progress dialog is shown while a timer waits
	 * for it to stop.
	 */
	public void isSafeToUpdate(final Runnable action) {
		if (startUpdate()) {
			action.run();
		} else {
			try {
				cancelActiveUpdate();
				final ProgressDialog progressDialog;
				progressDialog = ProgressDialog.show(controller.getActiveActivity(), "", 
						"Another update is in progress.  Please wait...", true, true);
				progressDialog.setOwnerActivity(controller.getActiveActivity());
				// Timer task that polls every 500 ms after a 500 ms delay; canceled is set only
				// through cancel(), such as from the dialog's dismiss listener, and stops the
				// action from being run.
				final TimerTask task = new TimerTask() {
					boolean canceled;
					
					public void run() {
			    		if (isUpdating()) {
			    		} else {
			    			// Stops further polling without setting canceled, so the action can
			    			// still run.
			    			super.cancel();
			    			Activity activeActivity = controller.getActiveActivity();
			    			TitleActivityGroup titleActivity = controller.getTitleActivity();
			    			// Acts only if the dialog's owner is still on screen, either as the
			    			// title group's current child or as the active activity; otherwise
			    			// polling just stops.
			    			if ((titleActivity != null && 
			    					titleActivity.getLocalActivityManager().getCurrentActivity().equals(progressDialog.getOwnerActivity())) ||
			    					(activeActivity != null && activeActivity.equals(progressDialog.getOwnerActivity()))) {
				    			progressDialog.dismiss();
				    			// startUpdate is checked again, since another update may have
				    			// begun between polls.
				    			if (startUpdate()) {
				    				// The action is posted to the UI thread because this code runs
				    				// on the timer's thread.
				    				if (!canceled)
				    					controller.getActiveActivity().runOnUiThread(action);
				    			}
			    			}
			    		}
					}
					
					public boolean cancel() {
						canceled = true;
						return super.cancel();
					}
				};
				progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialogInterface) {
						task.cancel();
					}
				});
				controller.getTimer().schedule(task, 500, 500);
			} catch (Exception e) {
				System.out.println("UpdateManager.isSafeToUpdate: " + e);
			}
		}
	}
	
	/**
	 * Reports the download count for tracking, then updates the UI only when there are downloads
	 * or up-to-date items; with no active activity the result is dropped.
	 */
	public void updateCompleted(final SubscriptionCheck productCheck) {
	    final DownloadGroup[] items = productCheck.getDownloadGroups(true);
	    TrackUpdate.backgroundCompletion(TrackUpdate.UPDATETYPE_ACCOUNT, items.length);
		if (items.length != 0 || productCheck.getUpToDateItems().length != 0) {
	    	Activity activeActivity = controller.getActiveActivity();
			if (activeActivity != null) {
				activeActivity.runOnUiThread(new Runnable() {
	                
	                public void run() {
	                	// Unlock codes are assigned before the reader item and product list are
	                	// stored and listeners notified.
	                	controller.assignUnlockCodeToTitles();
	                	setReaderItem(productCheck.getReaderItem());
	                	setProductUpdateItems(items, false);
	                }
	            });
			}
		}
	}

	public void updateCompleted(final FreeProductCheck freeProductCheck) {
		final DownloadGroup[] items = freeProductCheck.getDownloadGroups(true);
	    TrackUpdate.backgroundCompletion(TrackUpdate.UPDATETYPE_FREE, items.length);
		if (items.length != 0 || freeProductCheck.getUpToDateItems().length != 0) {
			Activity activeActivity = controller.getActiveActivity();
	    	if (activeActivity != null) {
	    		activeActivity.runOnUiThread(new Runnable() {
					public void run() {
						// Filtering happens here, so CME and checkRx groups never reach the free
						// list, while the count sent for tracking is the unfiltered length.
						DownloadGroup[] filteredItems = filterProduct(items);
						setReaderItem(freeProductCheck.getReaderItem());
	                	setFreeUpdateItems(filteredItems, false);
					}
	    		});
	    	}
		}
	}

	/**
	 * Moves failure handling off the calling thread.
	 */
	protected void accountFailure(final AbstractUpdateClient client, final ProductCheck check) {
		final Thread t = new Thread(new Runnable() {
            
            public void run() {
                processAccountFailure(client, check);
            }
        });
		t.start();
    }
	
	protected void processAccountFailure(final AbstractUpdateClient client, final ProductCheck productCheck) {
		Activity activeActivity = controller.getActiveActivity();
		HomeActivity homeActivity = controller.getHomeActivity();
		// When the user is already on the account or download screen, or home is not ready, the
		// client just retries on its failed-update schedule.
		if ((activeActivity instanceof AccountActivity) || (activeActivity instanceof DownloadActivity) ||
				homeActivity == null || !homeActivity.isInitialized()) {
			client.rescheduleFailedUpdate();
		} else {
			final ApplicationState state = controller.getApplicationState();
			long lastFailure = state.getGlobalLong(KEY_LASTACCOUNTFAILURE);
			String user = controller.getGlobalValue("/RegistrationScreen/User", null);
			// ask at most once per day
			if ((lastFailure + 86400000L <= System.currentTimeMillis()) && 
					user != null && controller.getTitles().length != 0) {
				// The time is stored before the prompt is shown, so further failures that day do
				// not prompt again.
				state.setGlobalLong(KEY_LASTACCOUNTFAILURE, System.currentTimeMillis());
				activeActivity.runOnUiThread(new Runnable() {
					public void run() {
						// Account error 3 skips the prompt entirely.
						if (productCheck.getAccountError() != 3)
							controller.yesno(activeActivity, "Your username (Belrilor account email address) or password is not valid. Do you want to correct this now?", 
								new Runnable() {
									public void run() {
										Intent intent = new Intent(activeActivity, AccountActivity.class);
										activeActivity.startActivity(intent);
										// Yes opens the account screen and retries on the
										// failed-update schedule; No treats the check as done and
										// schedules the normal next update.
										client.rescheduleFailedUpdate();
									}
								},		
								new Runnable() {
									public void run() {
										client.updateTimestamp();
										client.scheduleNextUpdate();
									}
								});
					}
				});
			} else {
				client.updateTimestamp();
				client.scheduleNextUpdate();
			}
		}
	}
	
	private void notifyListeners() {
		Activity activity = controller.getActiveActivity();
		// Listeners run on the UI thread; the list size is read once at the start of the loop.
		activity.runOnUiThread(new Runnable() {
            
            public void run() {
            	int n = listeners.size();
            	for (int i=0; i<n; ++i) {
            		((UpdateListener)listeners.get(i)).updateReceived();
            	}
            }
        });
	}
	
	/**
	 * Removes the item by document id from every group, changing the groups in place. A group is
	 * dropped only if it lost the item and is now empty. Example: A[x,y], B[x], removing x gives
	 * A[y].
	 */
	private DownloadGroup[] removeUpdateItem(DownloadItem item, DownloadGroup[] groups) {
		Vector newGroups = new Vector();
		boolean removed = false;
		for (int i=0; i<groups.length; ++i) {
			DownloadGroup group = groups[i];
			boolean itemRemoved = group.removeItem(item.getDocumentId());
			removed |= itemRemoved;
			if (!itemRemoved || group.getCount() > 0)
				newGroups.addElement(group);
		}
		// A new array is built only when an item was removed, which keeps the identity check in
		// the callers meaningful.
		if (removed) {
			groups = new DownloadGroup[newGroups.size()];
			newGroups.copyInto(groups);
		}
		return groups;
	}

	public void updateReaderWithConfirmation(final Activity parent, final DownloadItem readerItem) {
		// PlayBook devices are sent to the store; elsewhere the user must confirm because
		// installing closes the reader, and declining does nothing.
		if (Controller.isPlayBookDevice()) {
			controller.launchPlaybookAppStore();
		} else {
			controller.yesno(parent, "This will close the Belrilor reader.  After installation you will have to reopen the Belrilor reader", new Runnable() {
				
				@Override
				public void run() {
					updateReader(parent, readerItem);
				}
			}, null);
		}
	}
	
	/**
	 * Downloads the reader on a background thread with a progress tracker; on completion without
	 * error, install and dismissal run on the UI thread.
	 */
	public void updateReader(final Activity parent, DownloadItem readerItem) {
		final ReaderItem currentDownloadItem = new ReaderItem(readerItem);
		progressTracker = new DownloadProgressTracker(parent,
				new DownloadListener() {
					public void downloadCanceled() {
						
					}
					
					public void downloadCompleted() {
					    if (!currentDownloadItem.hasError()) {
					        parent.runOnUiThread(new Runnable() {
					            
					            public void run() {
					                currentDownloadItem.install(parent);
					                progressTracker.dismiss();
					            }
					        });
					    }
					}
				}, currentDownloadItem);
		progressTracker.setTitle("Downloading Belrilor Reader");
		progressTracker.setConfirmCancel(false);
		InterruptableThread downloadThread = new InterruptableThread (new Runnable() {
			public void run() {
				// The version is recorded for tracking before the download begins.
				TrackReader.update(currentDownloadItem.getVersion());
				currentDownloadItem.download();
			}
		});
		downloadThread.start();
		// State is saved right after the download starts, ahead of the install that closes the
		// reader.
		controller.saveState();
	}	
	
	/**
	 * Flattens document ids in group then item order, skipping null items; ids that repeat across
	 * groups are kept and counted.
	 */
	public String[] getProductUpdateDocIds() {
		DownloadGroup[] productUpdateGroups = getProductUpdateItems();
		Vector<String> documentIdVector = new Vector<String>();
		for (int i = 0; productUpdateGroups.length > i; i++)
		{
			DownloadGroup productUpdateGroup = productUpdateGroups[i];
			int itemCount = productUpdateGroup.getCount();
			for (int j = 0; itemCount > j; j++)
			{
				DownloadItem productItem = productUpdateGroup.getItem(j);
				if (productItem != null)
				{
					documentIdVector.addElement(productItem.getDocumentId());
				}
			}
		}
		String[] documentIds = new String[documentIdVector.size()];
		documentIdVector.copyInto(documentIds);
		// Clearing the vector does not affect the copied array being returned.
		documentIdVector.removeAllElements();
		return documentIds;
	}
	
	/**
	 * Gives the number of product items, not the number of groups.
	 */
	public int getProductUpdateDocIdsCount() {
		String[] productUpdateDocIds = getProductUpdateDocIds();
		int updateCount = 0;
		if (productUpdateDocIds != null)
		{
			updateCount = productUpdateDocIds.length;
		}
		return updateCount;
	}
	
	/**
	 * Same flattening as getProductUpdateDocIds, applied to the free list.
	 */
	public String[] getFreeProductUpdateDocIds() {
		DownloadGroup[] freeUpdateGroups = getFreeUpdateItems();
		Vector<String> documentIdVector = new Vector<String>();
		for (int i = 0; freeUpdateGroups.length > i; i++)
		{
			DownloadGroup freeUpdateGroup = freeUpdateGroups[i];
			int itemCount = freeUpdateGroup.getCount();
			for (int j = 0; itemCount > j; j++)
			{
				DownloadItem freeItem = freeUpdateGroup.getItem(j);
				if (freeItem != null)
				{
					documentIdVector.addElement(freeItem.getDocumentId());
				}
			}
		}
		String[] documentIds = new String[documentIdVector.size()];
		documentIdVector.copyInto(documentIds);
		documentIdVector.removeAllElements();
		return documentIds;
	}

	public int getFreeProductUpdateDocIdsCount() {
		String[] freeProductUpdateDocIds = getFreeProductUpdateDocIds();
		int updateCount = 0;
		if (freeProductUpdateDocIds != null)
		{
			updateCount = freeProductUpdateDocIds.length;
		}
		return updateCount;
	}
}
