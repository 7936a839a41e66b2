package com.belrilor.mdp.install;

import com.belrilor.mdp.art.DataSource;
import com.belrilor.mdp.art.TitleManager;
import com.belrilor.mdp.art.TrackingManager;
import com.belrilor.mdp.impl.WebConnector;
import nanoxml.XMLParseException;
import com.belrilor.mdp.tracking.MetricManager;
import com.belrilor.mdp.ui.AbstractController;
import com.belrilor.mdp.util.ApplicationState;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

/**
 * Uploads the tracking records kept on the device to the stat server
 * (DATATRACKING_URL): the saved batches of the MetricManager (the Track*
 * clients) and the topic tracking records of the TrackingManager.  An
 * upload runs when the client starts and then once a day; a failed upload
 * is retried after a delay that doubles with each failure.
 */
public class TrackingUpdateClient extends AbstractUpdateClient {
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
        if (failureCount < MAX_FAILURE_COUNT) {
            failureCount++;
        }
        return Math.min(delay, super.getFailureDelay());
    }

    public long getUpdateDelay() {
        ApplicationState applicationState = controller.getApplicationState();
        long lastUpdate = applicationState.getGlobalLong(KEY_LASTTRACKINGUPDATE);
        long delay = lastUpdate + UPDATE_INTERVAL - System.currentTimeMillis();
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
        resetFailureCount();
    }

    /**
     * Uploads the tracking records.  Each record set is removed from the
     * device once the server accepted it (ErrorValue 0).
     */
    static class TrackingCheck extends ProductCheck {

        TrackingCheck(AbstractController controller) {
            super(controller);
        }

        public void run() {
            clear();      // Clear any previous error or warning flags

            if (progressTracker != null) {
                progressTracker.start("Uploading tracking info...");
                progressTracker.update(0, 3, ++progressValue);
            }

            uploadMetrics();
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
            for (int i = 0; i < batchCount && !error; i++) {
                InputStream batch = null;
                InputStream is = null;
                try {
                    batch = metricManager.openInputStreamForOldestBatch();
                    if (batch == null) {
                        break;
                    }
                    Hashtable headers = new Hashtable();
                    headers.put("Content-Type", "application/octet-stream");
                    is = WebConnector.post(getUrl(), headers, batch);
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
            if (progressTracker != null) {
                progressTracker.update(++progressValue);
            }
        }

        /**
         * Sends the topic tracking records inside a TopicTrackingRequest.
         */
        private void uploadTopicTracking() {
            TrackingManager trackingManager = TitleManager.getInstance().getTrackingManager();
            if (!trackingManager.containsTrackingRecords()) {
                if (progressTracker != null) {
                    progressTracker.update(++progressValue);
                }
                return;
            }

            InputStream records = null;
            InputStream is = null;
            try {
                records = trackingManager.openInputStream();
                Hashtable headers = new Hashtable();
                headers.put("Content-Type", "text/xml");
                InputStream body = new SequenceInputStream(new ByteArrayInputStream(getRequestHeaderXml()),
                        new SequenceInputStream(records, new ByteArrayInputStream(getBytes("</TopicTrackingRequest>\n"))));
                is = WebConnector.post(getUrl(), headers, body);
                DataSource.close(records);
                records = null;
                if (is == null) {
                    throw new IOException("Cannot open a connection to the web server");
                }
                int errorValue = parseErrorValue(is);
                if (errorValue == 0) {
                    trackingManager.clear();
                } else {
                    System.out.println("TrackingUpdateClient.uploadTopicTracking: ErrorValue " + errorValue);
                    warning = true;
                }
            } catch (XMLParseException xpe) {
                System.out.println("TrackingUpdateClient.uploadTopicTracking: " + xpe);
                warning = true;
            } catch (Exception e) {
                showError("Cannot upload the tracking info: ", e);
            } finally {
                DataSource.close(records);
                DataSource.close(is);
                if (progressTracker != null) {
                    progressTracker.update(++progressValue);
                }
            }
        }

        private byte[] getRequestHeaderXml() {
            DataSource ds = DataSource.getInstance();
            StringBuffer sb = new StringBuffer();
            sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
            sb.append("<TopicTrackingRequest>\n");
            sb.append("  <Header>\n    <readerkey>");
            sb.append(controller.getReaderKey());
            sb.append("</readerkey>\n    <deviceID>");
            sb.append(ds.getDeviceId());
            sb.append("</deviceID>\n    <os>");
            sb.append(ds.getOsId());
            sb.append("</os>\n    <Email>");
            sb.append(escapeXml(String.valueOf(controller.getUserIdWithPrefix())));
            sb.append("</Email>\n    <CustomerID>");
            sb.append(controller.getCustomerID());
            sb.append("</CustomerID>\n    <device>");
            sb.append(ds.getDeviceName());
            sb.append("</device>\n  </Header>\n");
            return getBytes(sb.toString());
        }

        private static byte[] getBytes(String text) {
            byte[] bytes;
            try {
                bytes = text.getBytes("utf-8");
            } catch (UnsupportedEncodingException ueex) {
                System.out.println("TrackingUpdateClient.getBytes: " + ueex);
                bytes = text.getBytes();
            }
            return bytes;
        }

        // Escapes characters that have a meaning in XML text
        private static String escapeXml(String text) {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                if (c == '&') {
                    sb.append("&amp;");
                } else if (c == '<') {
                    sb.append("&lt;");
                } else if (c == '>') {
                    sb.append("&gt;");
                } else if (c == '"') {
                    sb.append("&quot;");
                } else if (c == '\'') {
                    sb.append("&apos;");
                } else {
                    sb.append(c);
                }
            }
            return sb.toString();
        }
    }
}
