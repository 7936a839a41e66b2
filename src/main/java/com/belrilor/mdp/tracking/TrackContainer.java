package com.belrilor.mdp.tracking;

import com.belrilor.mdp.art.Container;
import com.belrilor.mdp.art.Data;
import com.belrilor.mdp.art.Reference;
import com.belrilor.mdp.util.DateUtils;

import java.io.DataOutputStream;

/**
 * Trace track container actions.
 */
public class TrackContainer extends MetricClient {
    /**
     * This must be unique among the registered clients and below 11.
     */
    public static final byte ID = 5;

    public static final String REQUEST_TYPE_INTERACTION = "Interaction";

    public static final String REQUEST_TYPE_SYMPTOMS = "Symptoms";

    static TrackContainer singleton;

    static {
        singleton = new TrackContainer();
    }

    /**
     * Logs an invocation of a container item.
     *
     * @param container the source container
     * @param search    the search term or topic title
     * @param entry     the entry invoked
     * @param ref       the reference
     */
    public static void invokeEntry(Container container, String search, Data entry, Reference ref) {
        singleton.logInvokeEntry(container, search, entry, ref);
    }

    /**
     * Logs that a container was closed or moved to the background.
     *
     * @param container the container
     * @param search    the Lookup search string
     */
    public static void dismiss(Container container, String search) {
        singleton.logDismiss(container, search);
    }

    /**
     * Logs that a container data panel appeared after a request was submitted.
     *
     * @param container the container
     * @param ordinals the selected ordinals
     * @param requestType the request type
     */
    public static void request(Container container, int[] ordinals, String requestType) {
        singleton.logRequest(container, ordinals, requestType);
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
     * Logs an invocation of a Lookup::Container item.
     *
     * @param container the source container
     * @param search the Lookup search string
     * @param entry the entry invoked
     * @param ref the reference
     */
    private void logInvokeEntry(Container container, String search, Data entry, Reference ref) {
        MetricManager metricManager;
        DataOutputStream dos;
        String entryText, topicURL;

        metricManager = MetricManager.getInstance();
        entryText = "";
        topicURL = "";
        if (search == null) {
            search = "";
        }

        if (entry != null) {
            entryText = entry.getDisplayName();
        }
        if (ref != null) {
            topicURL = ref.getTopicUrl();
        }

        try {
            // The resource record is emitted first, if the title changed, so this entry is
            // attributed to the container's title. A null container throws, and the exception is
            // caught so the event is dropped.
            metricManager.setResource(container.getTitle());
            dos = metricManager.openOutputStream(this);
            // Record 20 holds the type, the time of day in milliseconds and four UTF strings. Null
            // search, entry or reference values are written as empty strings, so the field count
            // never changes.
            dos.writeByte(20);
            dos.writeInt(DateUtils.getMillisSinceMidnight());
            dos.writeUTF(container.getDisplayName());
            dos.writeUTF(search);
            dos.writeUTF(entryText);
            dos.writeUTF(topicURL);
            dos.close();
        } catch (Exception ignored) {
            System.out.println("TrackContainer.logInvokeEntry: " + ignored);
        }
    }

    /**
     * Logs that a container was closed or moved to the background.
     *
     * @param container the container
     * @param search the Lookup search string
     */
    private void logDismiss(Container container, String search) {
        // A dismissal is logged as record 20 with an empty entry and topic URL. That is how
        // readers tell it apart from an invocation.
        logInvokeEntry(container, search, null, null);
    }

    /**
     * Logs that a container data panel appeared after a request was submitted.
     *
     * @param container the container
     * @param ordinals the selected ordinals
     * @param requestType the request type
     */
    private void logRequest(Container container, int[] ordinals, String requestType) {
        MetricManager metricManager;
        DataOutputStream dos;

        metricManager = MetricManager.getInstance();
        try {
            metricManager.setResource(container.getTitle());
            dos = metricManager.openOutputStream(this);
            dos.writeByte(21);
            dos.writeInt(DateUtils.getMillisSinceMidnight());
            dos.writeUTF(container.getDisplayName());
            // The count is written as a short, so more than 65535 ordinals would wrap. A null
            // ordinals array or request type throws, and the record is dropped.
            dos.writeShort(ordinals.length);
            for (int ordinal : ordinals) {
                dos.writeInt(ordinal);
            }
            dos.writeUTF(requestType);
            dos.close();
        } catch (Exception ignored) {
            System.out.println("TrackContainer.logRequest: " + ignored);
        }
    }
}
