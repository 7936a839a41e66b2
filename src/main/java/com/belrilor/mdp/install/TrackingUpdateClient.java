package com.belrilor.mdp.install;

import com.belrilor.mdp.art.DataSource;
import com.belrilor.mdp.art.TitleManager;
import com.belrilor.mdp.art.TrackingManager;
import com.belrilor.mdp.impl.WebConnector;
import nanoxml.XMLParseException;
import com.belrilor.mdp.tracking.MetricManager;
import com.belrilor.mdp.ui.AbstractController;
import com.belrilor.mdp.util.ApplicationState;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Uploads the tracking records kept on the device to the stat server
 * (DATATRACKING_URL): the saved batches of the MetricManager (the Track*
 * clients) and the topic tracking records of the TrackingManager.  An
 * upload runs when the client starts and then once a day; a failed upload
 * is retried after a delay that doubles with each failure.
 */
public class TrackingUpdateClient extends AbstractUpdateClient {
    /**
     * Holds the time, in milliseconds, of the last upload or of the last start that found nothing
     * to upload.
     */
    public static String KEY_LASTTRACKINGUPDATE = "/Controller/LastTrackingUpdateDate";
    private static final long UPDATE_INTERVAL = 86400000L; // a day
    private static final long FIRST_FAILURE_DELAY = 60000L; // a minute
    private static final int MAX_FAILURE_COUNT = 5;
    private TrackingCheck updateResult;
    private int failureCount;

    public TrackingUpdateClient(AbstractUpdateManager updateManager) {
        super(updateManager);
    }

    /**
     * Starts the failure delay again from its first value.
     */
    public void resetFailureCount() {
        failureCount = 0;
    }

    public long getFailureDelay() {
        // 1, 2, 4, 8, 16 minutes, then the default delay
        long delay = FIRST_FAILURE_DELAY << failureCount;
        // The count stops at 5, so the shift is at most 60000 << 5 = 1920000 ms, and the result
        // never exceeds the base delay.
        if (failureCount < MAX_FAILURE_COUNT) {
            failureCount++;
        }
        return Math.min(delay, super.getFailureDelay());
    }

    public long getUpdateDelay() {
        ApplicationState applicationState = controller.getApplicationState();
        long lastUpdate = applicationState.getGlobalLong(KEY_LASTTRACKINGUPDATE);
        // e.g. last update 20 hours ago gives 4 hours; a stored 0 gives a negative delay.
        long delay = lastUpdate + UPDATE_INTERVAL - System.currentTimeMillis();
        // Never less than 10 seconds, even when the update is overdue.
        if (delay < 10000) {
            delay = 10000;
        }
        return delay;
    }

    public void updateTimestamp() {
        ApplicationState state = controller.getApplicationState();
        state.setGlobalLong(KEY_LASTTRACKINGUPDATE, System.currentTimeMillis());
    }

    protected boolean startUpdate() {
        TrackingManager trackingManager = TitleManager.getInstance().getTrackingManager();
        if (!MetricManager.getInstance().containsTrackingRecords() && !trackingManager.containsTrackingRecords()) {
            // Nothing to upload now
            updateTimestamp();
            scheduleNextUpdate();
            return true;
        }
        TrackingCheck newUpdateCheck = new TrackingCheck(controller);
        boolean success = updateManager.startUpdate(this, newUpdateCheck);
        // Kept only when the manager accepted the check; otherwise getProductCheck() keeps
        // returning the previous value.
        if (success) {
            updateResult = newUpdateCheck;
        }
        return success;
    }

    protected ProductCheck getProductCheck() {
        return updateResult;
    }

    protected void updateCompleted() {
        updateResult = null;
        // A completed upload starts the failure delay again from one minute.
        resetFailureCount();
    }

    /**
     * Uploads the tracking records.  Each record set is removed from the
     * device once the server accepted it (ErrorValue 0).
     */
    static class TrackingCheck extends RecordUploadCheck {

        TrackingCheck(AbstractController controller) {
            super(controller);
        }

        public void run() {
            clear();      // Clear any previous error or warning flags

            if (progressTracker != null) {
                progressTracker.start("Uploading tracking info...");
                // Three steps: this one, the metric batches and the topic tracking.
                progressTracker.update(0, 3, ++progressValue);
            }

            uploadMetrics();
            // Topic tracking is skipped only after an error; a warning from the metrics does not
            // stop it.
            if (!error) {
                uploadTopicTracking();
            }

            done();
        }

        private String getUrl() {
            return "http://" + controller.getGlobalValue(AbstractController.KEY_STAT_SERVER, "stat.provider.example") + DATATRACKING_URL;
        }

        /**
         * Sends the saved metric batches, oldest first, as they are stored.
         */
        private void uploadMetrics() {
            MetricManager metricManager = MetricManager.getInstance();
            // Saving a batch starts a new trace file, so only the batches
            // present now are sent
            int batchCount = metricManager.getBatchCount();
            // The loop stops on an error, a missing batch, a non-zero ErrorValue or an unreadable
            // response; unsent batches stay for the next upload.
            for (int i = 0; i < batchCount && !error; i++) {
                InputStream batch = null;
                InputStream is = null;
                try {
                    batch = metricManager.openInputStreamForOldestBatch();
                    if (batch == null) {
                        break;
                    }
                    Hashtable headers = new Hashtable();
                    // Batches are sent as raw bytes, unlike the topic tracking, which is wrapped
                    // in a request.
                    headers.put("Content-Type", "application/octet-stream");
                    is = WebConnector.post(getUrl(), headers, batch);
                    // Closed before the response is read; set to null so the finally does not
                    // close it twice.
                    DataSource.close(batch);
                    batch = null;
                    if (is == null) {
                        throw new IOException("Cannot open a connection to the web server");
                    }
                    int errorValue = parseErrorValue(is);
                    if (errorValue != 0) {
                        System.out.println("TrackingUpdateClient.uploadMetrics: ErrorValue " + errorValue);
                        warning = true;
                        break;
                    }
                    // Cleared only after the server accepted it, so the next pass opens the
                    // following batch.
                    metricManager.clearOldestBatch();
                } catch (XMLParseException xpe) {
                    System.out.println("TrackingUpdateClient.uploadMetrics: " + xpe);
                    warning = true;
                    break;
                } catch (Exception e) {
                    showError("Cannot upload the tracking info: ", e);
                } finally {
                    DataSource.close(batch);
                    DataSource.close(is);
                }
            }
            // One progress step covers all batches, even when none were sent.
            if (progressTracker != null) {
                progressTracker.update(++progressValue);
            }
        }

        /**
         * Sends the topic tracking records inside a TopicTrackingRequest.
         */
        private void uploadTopicTracking() {
            uploadRecords(getUrl(), "TopicTrackingRequest", "TrackingUpdateClient.uploadTopicTracking",
                    "Cannot upload the tracking info: ");
        }

        protected boolean containsRecords() {
            return TitleManager.getInstance().getTrackingManager().containsTrackingRecords();
        }

        protected InputStream openRecords() throws IOException {
            return TitleManager.getInstance().getTrackingManager().openInputStream();
        }

        protected void clearRecords() {
            TitleManager.getInstance().getTrackingManager().clear();
        }
    }
}
