package com.belrilor.mdp.tracking;

import com.belrilor.mdp.util.DateUtils;

import java.io.DataOutputStream;

/**
 * Trace MedNotification actions.
 */
public class TrackNotification extends MetricClient {
    /**
     * This must be unique among the registered clients and below 11.
     */
    public static final byte ID = 9;

    static TrackNotification singleton;

    public static final ActionType ACTIONTYPE_PASSIVE = new ActionType(1);

    public static final ActionType ACTIONTYPE_YES = new ActionType(2);

    public static final ActionType ACTIONTYPE_NOTNOW = new ActionType(3);

    public static final ActionType ACTIONTYPE_DISMISS = new ActionType(4);

    static {
        singleton = new TrackNotification();
    }

    /**
     * Returns this client's unique ID.
     *
     * @return the ID
     */
    public byte getId() {
        return ID;
    }

    public static void notification(String TargetID,
            String TargetUrl, String notificationName,
            ActionType action) {

        // A null action throws NullPointerException here, outside the logging try block.
        singleton.logInvoked(TargetID, TargetUrl, notificationName, action.type);
    }

    /**
     * Logs an invocation from notification choice panel item.
     *
     * @param targetID the MedAlert title ID to be update
     * @param targetUrl the MedAlert title URL to be update
     * @param notificationName the display name of MedNotification right
     * now UI
     */
    private void logInvoked(String targetID, String targetUrl,
            String notificationName, int action) {
        MetricManager metricManager;
        DataOutputStream dos;

        metricManager = MetricManager.getInstance();
        try {
            dos = metricManager.openOutputStream(this);
            // Record 32 holds the type, the time of day, the action byte, an 8-byte target ID, and
            // the URL and name as UTF strings. A null URL or name throws, and the record is
            // dropped.
            dos.writeByte(32);
            dos.writeInt(DateUtils.getMillisSinceMidnight());
            dos.writeByte(action);
            writeDocumentId(dos, targetID);
            dos.writeUTF(targetUrl);
            dos.writeUTF(notificationName);
            dos.close();
        } catch (Exception ignored) {
            System.out.println("TrackNotification.logInvoked: " + ignored);
        }
    }

    /**
     * Only the four predefined constants can be passed, because the constructor is private to this
     * class.
     */
    private static class ActionType {
        byte type;

        ActionType(int type) {
            this.type = (byte) type;
        }
    }
}
