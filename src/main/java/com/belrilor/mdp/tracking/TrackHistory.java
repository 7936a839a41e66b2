package com.belrilor.mdp.tracking;

import com.belrilor.mdp.art.Title;
import com.belrilor.mdp.history.AbstractTopicHistoryEntry;
import com.belrilor.mdp.util.DateUtils;

import java.io.DataOutputStream;

/**
 * Trace topic history actions. 
 */
public class TrackHistory extends MetricClient {
    /**
     * This must be unique among the registered clients and below 11.
     */
    public static final byte ID = 7;

    static TrackHistory singleton;

    static {
        singleton = new TrackHistory();
    }

    /**
     * Logs an invocation from a topic history panel item.
     *
     * @param srcTitle the source title
     * @param historyEntry the history entry
     */
    public static void topicHistoryInvoked(Title srcTitle, AbstractTopicHistoryEntry historyEntry) {
        // Type 1 marks history and type 2 marks a bookmark in the record written by logInvoked.
        singleton.logInvoked(srcTitle, historyEntry, 1);
    }

    /**
     * Logs an invocation from a bookmark panel item.
     *
     * @param srcTitle the source title
     * @param historyEntry the bookmark entry
     */
    public static void bookmarkInvoked(Title srcTitle, AbstractTopicHistoryEntry historyEntry) {
        singleton.logInvoked(srcTitle, historyEntry, 2);
    }

    /**
     * Returns this client's unique ID.
     *
     * @return the ID
     */
    public byte getId() {
        return ID;
    }

    /**
     * Logs an invocation from a topic history panel item.
     *
     * @param srcTitle the source title
     * @param historyEntry the history entry
     * @param type the type of entry
     */
    private void logInvoked(Title srcTitle, AbstractTopicHistoryEntry historyEntry, int type) {
        MetricManager metricManager;
        DataOutputStream dos;

        metricManager = MetricManager.getInstance();
        try {
            metricManager.setResource(srcTitle);
            dos = metricManager.openOutputStream(this);
            // Record 24 holds the type, the time of day in milliseconds, the entry type byte and
            // the topic URL. A null entry or URL throws, and the record is dropped.
            dos.writeByte(24);
            dos.writeInt(DateUtils.getMillisSinceMidnight());
            dos.writeByte(type);
            dos.writeUTF(historyEntry.getTopicUrl());
            dos.close();
        } catch (Exception ignored) {
            System.out.println("TrackHistory.logInvoked: " + ignored);
        }
    }
}
