/*
 * Shows download progress for one download item at a time and reports the outcome to a
 * DownloadListener. The constructor and setDownloadItem link the item to this tracker, which lets
 * DownloadManager reuse one tracker across a whole batch. Cancelling can first ask for
 * confirmation, worded more strongly when the download replaces existing content. It then cancels
 * the item, closes the tracker and notifies the listener on the UI thread. Completion is forwarded
 * through the handler only when the item reports no error.
 */
package com.belrilor.android.install;

import android.app.Activity;
import android.widget.TextView;

import com.belrilor.android.ui.Controller;
import com.belrilor.android.ui.R;
import com.belrilor.mdp.install.DownloadItem;

class DownloadProgressTracker extends AbstractProgressTracker
{
    private DownloadListener downloadListener;
    private DownloadItem downloadItem;
    private Activity activity;
    /**
     * Set by DownloadManager when the download replaces an existing title; it only changes the
     * cancel confirmation text.
     */
    private boolean destructive;
    /**
     * Defaults to true, so cancel asks the user unless setConfirmCancel turns that off.
     */
    private boolean confirm;
    
    public DownloadProgressTracker(Activity activity,
            DownloadListener downloadListener,
            DownloadItem downloadItem)
    {
        super(activity);
        this.activity = activity;
        this.downloadListener = downloadListener;
        this.downloadItem = downloadItem;
        confirm = true;
        // Links the item back to this tracker so the item can drive it.
        downloadItem.setProgressTracker(this);
    }
    
    public void setDownloadItem(DownloadItem downloadItem)
    {
        this.downloadItem = downloadItem;
        downloadItem.setProgressTracker(this);
    }
    
    public void setDownloadDestructive(boolean destructive)
    {
        this.destructive = destructive;
    }
    
    public boolean isDownloadDestructive() {
        return destructive;
    }
    
    public void setConfirmCancel(boolean confirm)
    {
        this.confirm = confirm;
    }
    
    public boolean isConfirmCancel()
    {
        return confirm;
    }
    
    @Override
    protected int getViewId() { return R.layout.progress_with_text; }
    
    @Override
    protected void onError() { }
    
    @Override
    public void start(final String message)
    {
        // Posting through the handler lets start be called from a worker thread while the dialog
        // work runs on the handler's thread.
        handler.post(new Runnable()
        {
            public void run()
            {
                show();
                TextView textView = (TextView) findViewById(R.id.text);
                textView.setText(message);
            }
        });
    }
    
    @Override
    public void cancel()
    {
        // Cancels the item first, then on the UI thread closes the tracker and notifies the
        // listener. DownloadManager.downloadCanceled acts only on out-of-date items.
        Runnable runCancel = new Runnable() {
            public void run() {
                downloadItem.cancel();
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        DownloadProgressTracker.super.cancel();
                        downloadListener.downloadCanceled();
                    }
                });
            }
        };
        
        if (confirm)
        {
            String msg = null;
            if (destructive) {
                msg = "The Belrilor resource will not be available any more if you cancel now.  Are you sure?";
            } else {
                msg = "Are you sure you want to cancel?";
            }
            // The negative action is null, so answering no leaves the download running.
            Controller.getController().yesno(activity, msg, runCancel, null);
        }
        else
        {
            runCancel.run();
        }
    }
    
    @Override
    public void done()
    {
       // An item with an error gets no completion callback here, and onError does nothing.
       if (!downloadItem.hasError()) {
         handler.post(new Runnable()
        {
            public void run()
            {
                downloadListener.downloadCompleted();
            }
        });
       }
    }
}
