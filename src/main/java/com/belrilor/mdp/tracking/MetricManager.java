package com.belrilor.mdp.tracking;

import com.belrilor.mdp.art.DataSource;
import com.belrilor.mdp.art.Title;
import com.belrilor.mdp.art.Version;
import com.belrilor.mdp.util.DateUtils;
import com.belrilor.mdp.util.SharedTimer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A singleton for tracing user actions for metric analysis.
 */
public class MetricManager {
    /**
     * All trace files live under this document ID, so its title size counts toward the storage
     * limit.
     */
    public static final String TRACE_DOCID = "K9SRDTVX";

    public static final String TRACE_FILENAME = "srvx.out";

    public static final String TRACE_FILENAME_PREFIX = "srvx.";

    /**
     * This is created eagerly, so the constructor's storage checks run when the class first loads.
     */
    private static final MetricManager singleton = new MetricManager();

    private String currentUsername;

    private Title currentTitle;

    private Calendar currentDateAndTimeZone;

    private int logFileMemoryType;

    private int logFileSize;

    private int totalLogFileSize;

    private long availableSize;

    private boolean enabled;

    private MetricClient[] registeredClients;

    private Timer timer;

    /**
     * True when the live file may hold client records beyond the headers written at rotation.
     */
    private volatile boolean liveFileHasRecords = true;

    /**
     * Returns the singleton instance.
     *
     * @return the instance
     */
    public static MetricManager getInstance() {
        return singleton;
    }

    /**
     * Creates a new MetricManager instance.
     */
    public MetricManager() {
        DataSource ds;

        // Do not allow the trace file to occupy more than 10% of available storage.
        ds = DataSource.getInstance();
        // This caps the total trace storage at a tenth of the space reported when the instance was
        // built. The cap is not recomputed later.
        availableSize = ds.checkAvailableMemory(0, new String[0]) / 10;
        logFileMemoryType = ds.getMemoryType();
        logFileSize = ds.getDataSize(logFileMemoryType, TRACE_DOCID, TRACE_FILENAME);
        totalLogFileSize = ds.getTitleSize(logFileMemoryType, TRACE_DOCID);
        // Logging stays off from the start if existing traces already exceed the cap. Only
        // saveLogFile re-evaluates this flag.
        enabled = (totalLogFileSize < availableSize);

        // The size 11 bounds the client IDs to 0..10. TrackMedAlert uses 10, so a new client with
        // a higher ID needs a larger array.
        registeredClients = new MetricClient[11];
        register(TrackReader.singleton);
        register(TrackResource.singleton);
        register(TrackUpdate.singleton);
        register(TrackPanel.singleton);
        register(TrackContainer.singleton);
        register(TrackTopic.singleton);
        register(TrackHistory.singleton);
        register(TrackSearch.singleton);
        register(TrackNotification.singleton);
        register(TrackMedAlert.singleton);

        timer = SharedTimer.getTimer();
    }

    /**
     * Returns true if trace records exist.
     *
     * @return true if trace records exist
     */
    public boolean containsTrackingRecords() {
        boolean traces;
        InputStream is;

        is = null;
        traces = false;
        try {
            is = openInputStreamForOldestBatch();
            // Any failure, including an I/O error, is reported as "no records" rather than
            // propagated.
            traces = (is != null);
        } catch (Exception ignored) {
        } finally {
            DataSource.close(is);
        }
        return traces;
    }

    /**
     * Opens an input stream for reading the oldest saved batch of trace
     * records.
     *
     * @return an input stream, or null if no trace records exist.
     * @throws IOException if an I/O failure occurs
     */
    public synchronized InputStream openInputStreamForOldestBatch() throws IOException {
        InputStream in;
        DataSource ds;
        String[] filenames;
        String filename;

        in = null;

        ds = DataSource.getInstance();
        filenames = ds.listFiles(logFileMemoryType, TRACE_DOCID, TRACE_FILENAME_PREFIX);
        if ((filenames != null) && (filenames.length > 0)) {
            filename = getLowestSavedFilename(filenames);
            // If only the live "srvx.out" exists (its suffix "out" doesn't parse) and it holds
            // client records, it is rotated first so a saved batch can be read. The name assumes
            // the rotation produced suffix 000.
            if ((filename == null) && liveFileHasRecords) {
                saveLogFile();
                filename = "srvx.000";
            }
            if (filename != null) {
                in = ds.openInputStream(logFileMemoryType, TRACE_DOCID, filename);
            }
        }
        return in;
    }

    /**
     * Clears the oldest trace batch from the repository.
     */
    public synchronized void clearOldestBatch() {
        DataSource ds;
        String[] filenames;
        String filename;

        ds = DataSource.getInstance();
        filenames = ds.listFiles(logFileMemoryType, TRACE_DOCID, TRACE_FILENAME_PREFIX);
        // Unlike openInputStreamForOldestBatch, this never rotates the live file. If only
        // "srvx.out" exists, nothing is deleted.
        if (filenames != null) {
            filename = getLowestSavedFilename(filenames);
            if (filename != null) {
                ds.delete(TRACE_DOCID, filename);
            }
        }
    }

    /**
     * Called before logging a metric that relates to a particular resource.
     *
     * @param title the resource title
     */
    public void setResource(Title title) {
        // This compares by identity, so a record is written only when the title object changes,
        // not on every metric.
        if (currentTitle != title) {
            currentTitle = title;
            if (title == null)
                logClearResourceRecord();
            else
                logResourceRecord(title);
        }
    }

    /**
     * Clears the current resource.
     */
    public void clearResource() {
        if (currentTitle != null) {
            currentTitle = null;
            logClearResourceRecord();
        }
    }

    /**
     * Checks the current device date and time zone, and logs it if it changed
     * since it was last checked.
     */
    private void checkDateAndTimeZone() {
        Calendar cal;

        cal = Calendar.getInstance();
        DateUtils.startOfDay(cal);
        // The comparison is on start-of-day instants, so a record is written when the date or the
        // zone changes, not the time of day.
        if ((currentDateAndTimeZone == null) || (currentDateAndTimeZone.getTime().getTime() != cal.getTime().getTime())) {
            currentDateAndTimeZone = cal;
            logDateAndTimeZoneRecord();
        }
    }

    /**
     * Logs the device date and time zone.
     */
    private void logDateAndTimeZoneRecord() {
        ByteArrayOutputStream baos;
        DataOutputStream dos;

        if (enabled) {
            try {
                baos = new ByteArrayOutputStream();
                dos = new DataOutputStream(baos);
                // Record 1 is 9 bytes: type, year as a short, 1-based month, day, zone offset in
                // minutes and DST offset in minutes.
                dos.writeByte(1);
                dos.writeShort(currentDateAndTimeZone.get(Calendar.YEAR));
                dos.writeByte(currentDateAndTimeZone.get(Calendar.MONTH) + 1);
                dos.writeByte(currentDateAndTimeZone.get(Calendar.DATE));
                dos.writeShort(DateUtils.getTimeZoneOffsetInMinutes(currentDateAndTimeZone));
                dos.writeShort(DateUtils.getDaylightSavingsInMinutes(currentDateAndTimeZone));
                dos.close();
                // This writes directly through log(), not through TraceOutputStream. This avoids
                // scheduling another date check and keeps the date record ahead of the records
                // that follow it.
                log(baos.toByteArray());
            } catch (Exception ignored) {
                System.out.println("TrackReader.logInvoked: " + ignored);
            }
        }
    }

    /**
     * The current username may be null if no one has logged in at this point.
     * Set it.
     *
     * @param username login user's name
     */
    void setCurrentUserName(String username) {
        // Null or empty names are ignored, so a known user is never cleared by this method.
        if ((username != null) && (username.length() > 0)) {
            currentUsername = username;
        }
    }

    /**
     * The trace is being opened. Sets the current username if none is set
     * and, if the trace file is empty, logs the header records.
     *
     * @param username the current account user name
     */
    void checkUsername(String username) {
        DataSource ds;

        if (currentUsername == null) {
            currentUsername = username;
        }

        // If this is the first logging into an empty trace file, record it
        if (logFileSize == 0) {
            // Clearing this forces checkDateAndTimeZone to write a date record even if the day
            // hasn't changed.
            currentDateAndTimeZone = null;
            checkDateAndTimeZone();
            logAccount(username);

            ds = DataSource.getInstance();
            logDevice(ds.getDeviceId(), ds.getDeviceName(),
                ds.getDeviceOSVersion(), ds.getReaderVersion().toString());

        }
    }

    /**
     * Logs the account user name.
     *
     * @param username account user name
     */
    void logAccountFirstTime(String username) {
        currentUsername = username;
        if (currentUsername != null) {
            logAccount(currentUsername);
        }
    }

    /**
     * Logs the account user name.
     *
     * @param userName account user name
     */
    private void logAccount(String userName) {
        DataOutputStream dos;

        if (enabled) {
            if (userName == null) userName = "";

            try {
                // Closing a TraceOutputStream does not write immediately. It queues the bytes to
                // be appended about 100 ms later on the shared timer.
                dos = new TraceOutputStream(new ByteArrayOutputStream());
                dos.writeByte(4);
                dos.writeInt(DateUtils.getMillisSinceMidnight());
                dos.writeUTF(userName);
                dos.close();
            } catch (Exception ignored) {
                System.out.println("TrackReader.logAccount: " + ignored);
            }
        }
    }

    /**
     * Logs the current resource.
     *
     * @param title the resource title
     */
    private void logResourceRecord(Title title) {
        DataOutputStream dos;
        Version version;
        Calendar releaseDate;

        if (enabled) {
            try {
                // A missing version or release date throws, and the exception is caught below, so
                // the resource record is dropped silently.
                version = new Version(title.getVersion());
                releaseDate = Calendar.getInstance();
                releaseDate.setTime(title.getReleaseDate());

                dos = new TraceOutputStream(new ByteArrayOutputStream());
                // Record 2 holds the type, an 8-byte document ID, three version shorts, the
                // release year, month and day, and the time of day in milliseconds.
                dos.writeByte(2);
                MetricClient.writeDocumentId(dos, title.getDocumentId());
                dos.writeShort(version.getMajorPart());
                dos.writeShort(version.getMinorPart());
                dos.writeShort(version.getPatchPart());
                dos.writeShort(releaseDate.get(Calendar.YEAR));
                dos.writeByte(releaseDate.get(Calendar.MONTH) + 1);
                dos.writeByte(releaseDate.get(Calendar.DATE));
                dos.writeInt(DateUtils.getMillisSinceMidnight());
                dos.close();
            } catch (Exception ignored) {
                System.out.println("MetricManager.logResource: " + ignored);
            }
        }
    }

    /**
     * Logs that the current resource was cleared.
     */
    private void logClearResourceRecord() {
        DataOutputStream dos;

        if (enabled) {
            try {
                dos = new TraceOutputStream(new ByteArrayOutputStream());
                dos.writeByte(3);
                dos.close();
            } catch (Exception ignored) {
                System.out.println("MetricManager.logClearResource: " + ignored);
            }
        }
    }

    /**
     * Logs the device ID and model.
     *
     * @param deviceId   device Id
     * @param deviceModel device model
     * @param deviceOS   device os level
     * @param readerVersion the reader version
     */
    private void logDevice(String deviceId, String deviceModel,
            String deviceOS, String readerVersion) {

        DataOutputStream dos;
        Version version;

        if (enabled) {
            try {
                dos = new TraceOutputStream(new ByteArrayOutputStream());
                dos.writeByte(5);
                dos.writeInt(DateUtils.getMillisSinceMidnight());
                dos.writeUTF(deviceId);
                dos.writeUTF(deviceModel);
                dos.writeUTF(deviceOS);

                // Placeholder reader versions that don't parse as a version are logged as 0.0.0.
                if (readerVersion.equals("M4_VERSION") ||
                    readerVersion.equals("trunk") || readerVersion.equals("")){
                    readerVersion = "0.0.0";
                    version = new Version(readerVersion);
                } else {
                    version = new Version(readerVersion);
                }
                dos.writeShort(version.getMajorPart());
                dos.writeShort(version.getMinorPart());
                dos.writeShort(version.getPatchPart());
                dos.close();
            } catch (Exception ignored) {
                System.out.println("MetricManager.logDevice: " + ignored);
            }
        }
    }

    /**
     * Opens an output stream for writing trace records.
     *
     * @param client the logging metric client
     * @return an output stream
     */
    protected DataOutputStream openOutputStream(MetricClient client) {
        // The client argument is not used. Every client gets the same deferred-append stream.
        liveFileHasRecords = true;
        return new TraceOutputStream(new ByteArrayOutputStream());
    }

    /**
     * Appends the specified data to the current trace file. If the file length
     * exceeds an internal threshold, that file is renamed and saved, and a new
     * current trace file is created.
     *
     * @param data the data to log
     */
    protected synchronized void log(byte[] data) {
        DataSource ds;
        OutputStream os;

        if (enabled) {
            ds = DataSource.getInstance();
            os = null;
            try {
                os = ds.openOutputStreamAndAppend(logFileMemoryType, TRACE_DOCID, TRACE_FILENAME);
                os.write(data);
                os.close();
                os = null;

                logFileSize += data.length;
                // The file is rotated once it exceeds 10 KB. Rotation happens after the append, so
                // a saved batch can be somewhat larger than 10 KB.
                if (logFileSize > 10*1024) {
                    saveLogFile();
                }
            } catch (Exception ignored) {
                System.out.println("TraceManager.log: " + ignored);
            } finally {
                DataSource.close(os);
            }
        }
    }

    /**
     * Registers the metric client.
     *
     * @param client the client
     */
    private void register(MetricClient client) {
        int id;

        id = client.getId();
        // The ID is a byte used as an array index, so it must fit 0..length-1. Each ID may
        // register only once, and a conflict fails during construction.
        if ((id < 0) || (id >= registeredClients.length)) {
            throw new IllegalStateException();
        }
        if (registeredClients[id] != null) {
            throw new IllegalStateException();
        }
        registeredClients[id] = client;
    }

    /**
     * Saves the current trace file and creates a new trace file.
     *
     * @return true if file successfully renamed
     */
    private boolean saveLogFile() {
        DataSource ds;
        String suffix;
        String[] filenames;

        ds = DataSource.getInstance();
        filenames = ds.listFiles(logFileMemoryType, TRACE_DOCID, TRACE_FILENAME_PREFIX);
        if (filenames != null) {
            suffix = getTraceSuffix(filenames);
            if (suffix != null) {
               // If the rename fails or the suffixes are exhausted, nothing is reset. The live
               // file keeps growing, and rotation is retried on each later log call.
               if (ds.rename(TRACE_DOCID, TRACE_FILENAME, TRACE_FILENAME_PREFIX+suffix)) {
                    totalLogFileSize += logFileSize;
                    // Logging is permanently disabled here once saved batches reach the 10% cap.
                    enabled = totalLogFileSize < availableSize;
                    logFileSize = 0;
                    liveFileHasRecords = false;
                    if (currentDateAndTimeZone == null) {
                        currentDateAndTimeZone = Calendar.getInstance();
                        DateUtils.startOfDay(currentDateAndTimeZone);
                    }
                    // Each new file starts with its own header copy (date, account, device,
                    // current resource), so every batch can be read on its own.
                    logDateAndTimeZoneRecord();
                    if (currentUsername != null) {
                        logAccount(currentUsername);
                    }
                    logDevice(ds.getDeviceId(), ds.getDeviceName(),
                        ds.getDeviceOSVersion(),
                        ds.getReaderVersion().toString());
                    if (currentTitle != null) {
                        logResourceRecord(currentTitle);
                    }
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Returns the next trace suffix (e.g. "011").
     *
     * @param filenames the trace filenames
     * @return the suffix
     */
    private String getTraceSuffix(String[] filenames) {
        int i, n, m;
        int suffix;

        suffix = 0;
        n = filenames.length;

        for (i = 0; i < n; i++) {
            try {
                // Names whose suffix isn't numeric, such as "srvx.out", are skipped. The result is
                // one past the highest numeric suffix.
                m = Integer.parseInt(getSuffix(filenames[i]));
                if (m >= suffix) {
                    suffix = m + 1;
                }
            } catch (Exception ignored) {
            }
        }

        // Suffixes are zero-padded to 3 digits, so 7 becomes "007" and 42 becomes "042". Once 1000
        // is reached there is no suffix left and null is returned.
        if (suffix < 10) {
            return "00" + suffix;

        } else if (suffix < 100) {
            return "0" + suffix;

        } else if (suffix < 1000) {
            return "" + suffix;

        } else {
            return null;
        }
    }

    /**
     * Returns the suffix for the specified filename.
     *
     * @param filename the filename - e.g. "srvx.011"
     * @return the suffix - e.g. "011"
     */
    private String getSuffix(String filename) {
        int pos;

        pos = filename.lastIndexOf('.');
        return (pos >= 0) ? filename.substring(pos + 1) : null;
    }

    /**
     * Returns the filename for the lowest saved trace file.
     *
     * @param filenames an array of filenames
     * @return the lowest file stored on the device, or null if none exist
     */
    private String getLowestSavedFilename(String[] filenames) {
        int i, n, m;
        String filename;
        int lowestSuffix;
        String lowestFilename;

        // The start value 1000 is above any 3-digit suffix, so any numeric name wins. Non-numeric
        // names such as "srvx.out" are never chosen.
        lowestSuffix = 1000;
        lowestFilename = null;

        n = filenames.length;

        for (i = 0; i < n; i++) {
            filename = filenames[i];
            try {
                m = Integer.parseInt(getSuffix(filename));
                if (m < lowestSuffix) {
                    lowestSuffix = m;
                    lowestFilename = filename;
                }
            } catch (Exception ignored) {
            }
        }

        return lowestFilename;
    }

    /**
     * Returns the count of saved trace batches.
     *
     * @return the count
     */
    public int getBatchCount() {
        DataSource ds;
        String[] filenames;

        ds = DataSource.getInstance();
        filenames = ds.listFiles(logFileMemoryType, TRACE_DOCID, TRACE_FILENAME_PREFIX);
        // This count includes the live "srvx.out" whenever it exists.
        return (filenames == null) ? 0 : filenames.length;
    }

    /**
     * The stream buffers one record in memory. Closing it hands the bytes to the timer, so the
     * caller never blocks on storage.
     */
    private class TraceOutputStream extends DataOutputStream {
        private ByteArrayOutputStream baos;

        public TraceOutputStream(ByteArrayOutputStream baos) {
           super(baos);
            this.baos = baos;
        }

        public void close() throws IOException {
            super.close();
            timer.schedule(new TimerTask() {
                public void run() {
                    // This method and the following logic guarantees the trace
                    // date is written first.
                    checkDateAndTimeZone();
                    log(baos.toByteArray());
                }
            }, 100);
        }
    }
}
