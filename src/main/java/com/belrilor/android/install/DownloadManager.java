package com.belrilor.android.install;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;

import com.belrilor.android.ui.Controller;
import com.belrilor.mdp.art.DataSource;
import com.belrilor.mdp.art.Title;
import com.belrilor.mdp.art.Version;
import com.belrilor.mdp.install.DownloadItem;
import com.belrilor.mdp.install.ProductUpdateCheck;
import com.belrilor.mdp.install.RegistrationItem;
import com.belrilor.mdp.security.SerialNumber;
import com.belrilor.mdp.security.UnlockCode;
import com.belrilor.mdp.tracking.TrackResource;
import com.belrilor.mdp.util.ApplicationState;
import com.belrilor.mdp.util.InterruptableThread;
import com.belrilor.mdp.util.ProgressTracker;
import com.belrilor.mdp.util.SizeUtils;

public class DownloadManager implements DownloadListener
{
    private Controller controller;
    /**
     * Reordered copy built by setDownloadItems: items with a nonzero device size come first,
     * zero-size items last.
     */
    private DownloadItem[] downloadItems;
    /**
     * Item being downloaded; null means no finished item is pending, so nextDownload skips the
     * booking step and only advances.
     */
    private DownloadItem currentDownloadItem;
    /**
     * Index of the next item to take; because it is post-incremented, it also equals the 1-based
     * number of the current item while that item downloads.
     */
    private int downloadItemIndex;
    /**
     * Recreated for each registration; startRegistrationThread binds its progress tracker to
     * whichever instance is here, so this must be assigned first.
     */
    private RegistrationItem registrationItem;
    /**
     * Chooses which update-manager list a finished item is removed from in nextDownload.
     */
    private boolean freeProducts;
    private Thread registerThread;
    private Thread downloadThread;
    private DownloadActivity parent;
    /**
     * Created lazily for the first download and retargeted at each later item rather than rebuilt.
     */
    private DownloadProgressTracker progressTracker;
    private SerialNumber serialNumber;
    private boolean registrationSuccessful;
    
    /**
     * Set in continueNextDownload2 when the current item replaces an existing title, then read by
     * nextDownload after that item finishes to pick update versus new-product registration.
     */
    private boolean overwriting;
    
    /**
     * True only when every item passed to setDownloadItems was included; only then does the end of
     * the batch clear the stored serial.
     */
    private boolean allDownloadItemsInitiallySelected;
    
    public DownloadManager(DownloadActivity parent, Controller controller)
    {
        this.parent = parent;
        this.controller = controller;
        // Starts as an empty array so length checks see zero items before any batch is set.
        this.downloadItems = new DownloadItem[0];
    }
    
    public Controller getController()
    {
        return controller;
    }
    
    public boolean hasBeenRegistered()
    {
        return registrationSuccessful;
    }
    
    public void register(SerialNumber serialNumber)
    {
        // An empty batch makes a successful registration close the activity instead of
        // downloading.
        registerAndDownload(serialNumber, new DownloadItem[0]);
    }
    
    public void registerAndDownload(SerialNumber serialNumber, DownloadItem[] items)
    {
        setDownloadItems(items);
        registerAndDownload(serialNumber);
    }
    
    /**
     * Free products need no serial number; setting freeProducts makes finished items leave the
     * free-update list rather than the product-update list.
     */
    public void trialAndDownload(DownloadItem[] items)
    {
        freeProducts = true;
        
        setDownloadItems(items);
        registrationItem = new RegistrationItem(controller);
        startRegistrationThread("Registering free resources...", new Runnable()
        {
            public void run()
            {
                registrationItem.registerFreeProducts(downloadItems);
            }
        });
    }
    
    /**
     * Clearing currentDownloadItem and the index restarts the loop at the first item without
     * booking any earlier item.
     */
    public void download(DownloadItem[] items)
    {
        setDownloadItems(items);
        currentDownloadItem = null;
        downloadItemIndex = 0;
        nextDownload();
    }
    
    void onRegistrationCompleted()
    {
        // Statuses not matched below leave the manager and the activity as they are.
        switch (registrationItem.getStatus())
        {
            // Status 1 records success, then either downloads the stored batch or clears the
            // stored serial and closes.
            case 1:
                registrationSuccessful = true;
                if (downloadItems != null && downloadItems.length > 0) {
                    download(downloadItems);
                } else {
                    // only mark serialNumber entered for registration if there are no resources
                    // being downloaded (if there are, let this happen on complete download)
                    controller.getApplicationState().setGlobalString("/RegistrationScreen/Serial", null);
                    parent.finish();
                }
                break;
                
            // Status 2 hands the unlock code from registration back to the activity to rebuild its
            // download info.
            case 2:
                redoDownloadInfo(serialNumber, registrationItem.getUnlockCode());
                break;
                
            // Status 4 asks for confirmation first; Transfer starts a new registration thread that
            // transfers the stored serial number with the same unlock code, and Cancel closes the
            // activity.
            case 4:
                Runnable runTransfer = new Runnable() {
                    public void run() {
                        startRegistrationThread("Transferring " + serialNumber.toString() + "...", new Runnable() {
                            public void run() {
                                registrationItem.transferRegistration(serialNumber, registrationItem.getUnlockCode());
                            }
                        });
                    }
                };
                
                Runnable cancelTransfer = new Runnable() {
                    public void run() {
                        parent.finish();
                    }
                };
                
                controller.ask(
                    parent,
                    "To transfer, first remove the Belrilor resource from the other device.",
                    "Transfer",
                    runTransfer,
                    "Cancel",
                    cancelTransfer);
                break;
                
            case 8:
                parent.finish();
                break;
                
            // Status 16 shows a login alert whose button opens AccountActivity for a result, using
            // request code 101.
            case 16:
                controller.alert(parent, "Your Belrilor login failed.  Please verify your Belrilor account info.",
                        new Runnable(){
                    public void run() {
                        Intent i = new Intent(parent, AccountActivity.class);
                        parent.startActivityForResult(i, 101);
                    }
                });
                break;
        }
    }
    
    /**
     * Called through DownloadProgressTracker.done; an item with an error takes the cancel path,
     * otherwise the loop advances, and any exception raised while starting the next item is shown
     * in an alert rather than thrown.
     */
    public void downloadCompleted()
    {
        if (currentDownloadItem.hasError()) {
            downloadCanceled();
        }
        else {
            try {
                nextDownload();
            } catch (Exception e){
                new AlertDialog.Builder(parent)
                    .setMessage("RegistrationItem.nextDownload: There was a problem starting the next download: " + e)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setNeutralButton("OK", null)
                    .create()
                    .show();
            }
        }
    }
    
    /**
     * Acts only when an item is active and out of date; in any other case a cancel leaves the
     * controller, the product registration and the activity untouched.
     */
    public void downloadCanceled()
    {
        // if canceling a downloadItem
        if (currentDownloadItem != null && currentDownloadItem.isOutOfDate(false))
        {
            // drop the wait
            controller.endUpdate();
            
            String documentId = currentDownloadItem.getDocumentId();
            Title title = controller.getTitle(documentId);
            if (title != null)
            {
                // track the canceled install as an uninstall
                TrackResource.uninstalled(
                    title,
                    TrackResource.INSTALLTYPE_CANCEL,
                    controller.getUnlockCodeString(documentId));
            }
            // Unregistering after tracking keeps the unlock code lookup above working for the
            // uninstall record.
            controller.unregisterProduct(currentDownloadItem.getDocumentId());
            
            // let the activity know the download was canceled
            parent.onDownloadCanceled();
        }
    }
    
    /**
     * Items must be non-null, since the array length is read first. Each item fills exactly one
     * slot, so the front and back indexes never cross.
     */
    private void setDownloadItems(DownloadItem[] items)
    {
        int length = items.length;
        downloadItems = new DownloadItem[length];
        allDownloadItemsInitiallySelected = true;
        
        // m fills from the front and n from the back. For sizes [5, 0, 3, 0] named A–D, A goes to
        // 0, B to 3, C to 1 and D to 2, giving [A, C, D, B], so zero-size items end up in reverse
        // order.
        for (int i = 0, m = 0, n = length - 1; i < length; ++i)
        {
            // copy items with device size > 0 into first leg of array of DownloadItems
            // copy items with device size = 0 into end leg of array of DownloadItems
            DownloadItem downloadItem = items[i];
            if (downloadItem.getDeviceSize() == 0) {
                downloadItems[n--] = downloadItem;
            }
            else {
                downloadItems[m++] = downloadItem;
            }
            
            // checker for initially checked: must check ALL items
            if (!downloadItem.isIncluded()) {
                allDownloadItemsInitiallySelected = false;
            }
        }
    }
    
    /**
     * Keeps the serial number for the later transfer prompt and clears freeProducts. The try only
     * covers starting the thread and building its message; failures inside the registration run
     * itself are not caught here.
     */
    private void registerAndDownload(SerialNumber serialNumber)
    {
        freeProducts = false;
        registrationItem = new RegistrationItem(controller);
        this.serialNumber = serialNumber;
        
        try
        {
            startRegistrationThread("Registering " + this.serialNumber.toString() + "...",
                new Runnable()
                {
                    public void run()
                    {
                        registrationItem.register(serialNumber);
                    }
                });
        }
        catch (Exception e)
        {
            System.out.println("DownloadManager.registerAndDownload: " + e);
        }
    }
    
    /**
     * Shows the progress tracker before starting the thread, and the thread is kept in
     * registerThread.
     */
    private void startRegistrationThread(String message, Runnable action)
    {
        ProgressTracker tracker = new RegistrationProgressTracker(
                parent, this, registrationItem);
        tracker.start(message);
        registerThread = new InterruptableThread(action);
        registerThread.start();
    }
    
    /**
     * Only the unlock code is passed on to the activity.
     */
    private void redoDownloadInfo(SerialNumber serialNumber, UnlockCode unlockCode)
    {
        parent.redoDownloadInfo(unlockCode);
    }
    
    /**
     * Runs on a worker thread. It re-queries the item up to 20 times and sleeps 15000 ms after
     * each try that still reports size zero, so it waits at most about 20 × 15 s = 300 s. An
     * interrupt ends the controller update and stops polling early.
     */
    private void waitForContent(final Dialog dialog, DownloadItem downloadItem)
    {
        for (int i = 0; i < 20; ++i)
        {
            try
            {
                ProductUpdateCheck.retrieveDownloadInfo(controller, downloadItem);
                // A nonzero device size means the content is ready, so polling ends.
                if (downloadItem.getDeviceSize() == 0)
                {
                    Thread.sleep(15000);
                }
                else
                {
                    break;
                }
            }
            catch (InterruptedException ie)
            {
                System.out.println("DownloadManager.waitForContent: " + ie);
                controller.endUpdate();
                break;
            }
        }
        // Dialog and alert work must happen on the UI thread, so the outcome is posted there.
        parent.runOnUiThread(new Runnable()
        {
            public void run()
            {
                // A dialog that is no longer showing was closed elsewhere, such as by its Cancel
                // button, so this thread does nothing more.
                if (dialog.isShowing())
                {
                    dialog.dismiss();
                    // Still zero after polling: the alert's button clears the item and moves on,
                    // so it is never booked as installed.
                    if (currentDownloadItem.getDeviceSize() == 0)
                    {
                        // something went wrong
                        controller.alert(parent, "We were unable to package your contents.  Please try again later.",
                                new Runnable(){
                            public void run() {
                                currentDownloadItem = null;
                                nextDownload();
                            }
                        });
                    }
                    else
                    {
                        // everything is hunky-dorey, continue
                        continueNextDownload();
                    }
                }
            }
        });
    }
    
    /**
     * Has two phases. First it books currentDownloadItem if one just finished; then it either ends
     * the batch or starts the next included item.
     */
    private void nextDownload()
    {
        ApplicationState appState = controller.getApplicationState();
        UpdateManager updateManager = controller.getUpdateManager();
        
        if (currentDownloadItem != null)
        {
            Version version = null;
            
            // get what we're removing/downgrading/whatever from
            String deleteBeforeDownload = currentDownloadItem.getDeleteBeforeDownload();
            // and the new thing
            String documentId = currentDownloadItem.getDocumentId();
            
            // Register whatever we are unlocking (replacing)
            version = currentDownloadItem.getVersion();
            // A missing version becomes "0.0.0", so registration always receives a version string.
            if (version == null) {
                version = new Version("0.0.0");
            }
            
            TrackResource.InstallType installType;
            
            // overwriting another card
            if ((overwriting && currentDownloadItem.unregisterRequired()))
            {
                // when the document to delete before download differs from the new one, it is an edition upgrade
                if(deleteBeforeDownload!= null && !deleteBeforeDownload.equals(documentId)){
                    // The three-argument form records that deleteBeforeDownload is replaced by
                    // documentId.
                    controller.registerUpdate(deleteBeforeDownload, documentId, version.toString());
                    installType = TrackResource.INSTALLTYPE_EDITION;
                } else {
                    controller.registerUpdate(currentDownloadItem.getDocumentId(), version.toString());
                    installType = TrackResource.INSTALLTYPE_UPDATE;
                }
            }
            else
            {
                // A new document
                controller.registerNewProduct(documentId, version.toString());
                installType = TrackResource.INSTALLTYPE_NEW;
            }
            
            Title title = controller.getTitle(documentId);
            if (title != null)
            {
                // once downloaded, it SHOULD be available
                TrackResource.MemoryLocation memoryLocation = TrackResource.MEMORYLOCATION_UNKNOWN;
                String unlockCode = controller.getUnlockCodeString(documentId);
                DataSource dataSource = DataSource.getInstance();
                int memType = dataSource.getMemoryType();
                if (memType == 1) {
                    memoryLocation = TrackResource.MEMORYLOCATION_EXTERNALCARD;
                } else if (memType == 4) {
                    memoryLocation = TrackResource.MEMORYLOCATION_INTERNALCARD;
                }
                TrackResource.installed(title, installType, memoryLocation, unlockCode);
            }
            
            // Check it off
            currentDownloadItem.setIncluded(false);
            
            // Remove the value that keeps track if a mandatory update has been processed
            appState.removeKey(currentDownloadItem.getDocumentId(), Controller.KEY_MANDATORYUPDATE_PENDING);
            
            // Remove it from the list.
            if (freeProducts) {
                updateManager.removeFreeUpdateItem(currentDownloadItem);
            } else {
                updateManager.removeProductUpdateItem(currentDownloadItem);
            }
        }
        
        // The end is reached when the index equals the length; for a batch of 3, this is after the
        // third item is booked.
        if (downloadItemIndex >= downloadItems.length)
        {
            if (allDownloadItemsInitiallySelected)
            {
                appState.setGlobalString(
                        "/RegistrationScreen/Serial",
                        null
                );
            }
            
            // The tracker exists only if at least one item reached continueNextDownload.
            if (progressTracker != null && progressTracker.isShowing())
            {
                progressTracker.dismiss();
            }
            controller.endUpdate();
            parent.finish();
        }
        else
        {
            // Post-increment, so taking the first of 3 items leaves the index at 1, which the
            // progress title shows as "1 of 3".
            currentDownloadItem = downloadItems[downloadItemIndex++];
            // Unselected items are skipped by recursing with no current item, so nothing is booked
            // for them; each skipped item adds one level of recursion.
            if (!currentDownloadItem.isIncluded())
            {
                currentDownloadItem = null;
                nextDownload();
                return;
            }
            
            // Zero device size means the content is not packaged yet; setDownloadItems placed
            // these items after all ready ones.
            if (currentDownloadItem.getDeviceSize() == 0)
            {
                Runnable runCancel = new Runnable() {
                    public void run() {
                        currentDownloadItem = null;
                        nextDownload();
                    }
                };
                
                final Dialog dialog = controller.message(
                    parent,
                    "Please wait while we package contents tailored to your needs and based on your preferences.",
                    "Cancel",
                    runCancel);
                dialog.show();
                // Polling sleeps between tries, so it runs on a separate thread while the wait
                // dialog stays responsive.
                new Thread(new Runnable() {
                    public void run() {
                        waitForContent(dialog, currentDownloadItem);
                    }
                }).start();
            }
            else
            {
                continueNextDownload();
            }
        }
    }
    
    /**
     * Retargeting the single tracker also links it to the new item. The title reuses
     * downloadItemIndex, which already counts the current item.
     */
    protected void continueNextDownload()
    {
        if (progressTracker == null) {
            progressTracker = new DownloadProgressTracker(parent, this, currentDownloadItem);
        } else {
            progressTracker.setDownloadItem(currentDownloadItem);
        }
        progressTracker.setTitle("Downloading resource " + downloadItemIndex + " of " + downloadItems.length);
        
        UnlockCode existingUnlockCode = controller.getUnlockCode(currentDownloadItem.getDocumentId());
        // Prompts when an unlock code exists and its expiration time is at or before the item's
        // release time, for example 1000 ms ≤ 2000 ms; equal times also prompt. Download proceeds
        // and Cancel calls nextDownload.
        if (existingUnlockCode != null &&
            existingUnlockCode.getExpirationDate().getTime() <=
                currentDownloadItem.getReleaseDate().getTime())
        {
            // download of this document will lock existing content because of date restrictions
            Runnable runDownload = new Runnable() {
                public void run() {
                    continueNextDownload2();
                }
            };
            Runnable skipDownload = new Runnable() {
                public void run() {
                    nextDownload();
                }
            };
            
            controller.ask(
                parent,
                "Your subscription expired for " + currentDownloadItem.getProductName() + ".  After downloading this Belrilor resource will be locked",
                "Download",
                runDownload,
                "Cancel",
                skipDownload);
        }
        else
        {
            // safe to continue downloading
            continueNextDownload2();
        }
    }
    
    /**
     * Performs the free-space check and the overwrite bookkeeping, then starts the actual transfer
     * on a background thread.
     */
    protected void continueNextDownload2()
    {
        DataSource dataSource = DataSource.getInstance();
        
        // Check that we have the space available
        int size = currentDownloadItem.getDeviceSize();
        long deviceSpaceAvailable = dataSource.checkAvailableMemory(size, new String[] { currentDownloadItem.getDocumentId() });
        // A negative result is the shortfall. For size 500 and result -200, the message shows 500
        // needed and 500 + (-200) = 300 available. After the alert, no thread is started and
        // nextDownload is not called.
        if (deviceSpaceAvailable < 0)
        {
            // we do not have enough space on the memory card
            new AlertDialog.Builder(parent)
                .setMessage("Not enough memory; need " + SizeUtils.getSizeAndUnit(size, 1) + ", only " + SizeUtils.getSizeAndUnit(size + deviceSpaceAvailable, 1) + " available.")
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setNeutralButton("OK", null)
                .create()
                .show();
        }
        else
        {
            // look up the existing title and the title that will be deleted (if any)
            Title title = controller.getTitle(currentDownloadItem.getDocumentId());
            // A null title here means nothing is deleted before download, so this side does not
            // count toward overwriting.
            Title existingTitleToUpdate = controller.getTitle(currentDownloadItem.getDeleteBeforeDownload());
            
            // If we already have this product, the download overwrites it
            progressTracker.setDownloadDestructive(title != null || existingTitleToUpdate != null);
            // The destructive flag changes the cancel prompt's wording, and overwriting is read by
            // nextDownload once this item completes.
            overwriting = title != null || existingTitleToUpdate != null;
            
            // If we are out of date
            if (currentDownloadItem.isOutOfDate(false)) {
                // When both titles exist, both are prepared, the replaced title first.
                if( existingTitleToUpdate != null ) {
                    // prepare the previous product for the update
                    controller.prepareUpdate(existingTitleToUpdate.getDocumentId());
                }
                
                if( title != null ) {
                    // prepare the existing version that will be overwritten
                    controller.prepareUpdate(title.getDocumentId());
                }
            }
            
            // The tracker linked to this item later reports completion or cancel, which re-enters
            // downloadCompleted or downloadCanceled.
            downloadThread = new InterruptableThread(new Runnable()
            {
                public void run()
                {
                    currentDownloadItem.download();
                }
            });
            downloadThread.start();
        }
    }
}
