/*
 * Turns MedAlert events into binary trace records: medAlertAction reads a topic's VERSIONS and
 * BUILDDATE attributes into a Version and a Calendar, and specialtyUpdated records old and new
 * specialty lists. Each record is written to a stream from MetricManager.openOutputStream. Closing
 * that stream schedules the buffered bytes to be appended to the live trace file about 100 ms
 * later. The ActionType constants carry the action code written into record 35.
 */
package com.belrilor.mdp.tracking;

import com.belrilor.mdp.art.Topic;
import com.belrilor.mdp.art.Version;
import com.belrilor.mdp.util.DateUtils;

import java.io.DataOutputStream;
import java.util.Calendar;

/**
 * Trace MedAlert actions.
 */
public class TrackMedAlert extends MetricClient {
    /**
     * The manager's registry has 11 slots, so this ID must stay in the range 0 to 10 and differ
     * from every other client's ID, or registration throws IllegalStateException.
     */
    public static final byte ID = 10;

    static TrackMedAlert singleton;

    public static final ActionType ACTIONTYPE_NEWADDED = new ActionType(1);

    public static final ActionType ACTIONTYPE_UPDATED = new ActionType(2);

    public static final ActionType ACTIONTYPE_EXPIRED_DELETED = new ActionType(3);

    public static final ActionType ACTIONTYPE_USER_DELETED = new ActionType(4);

    static {
        singleton = new TrackMedAlert();
    }

    /**
     * Returns this client's unique ID.
     *
     * @return the ID
     */
    public byte getId() {
        return ID;
    }

    public static void medAlertAction(Topic topic, ActionType action) {
        String versionsStr;
        String dateStr;
        Version version;
        Calendar buildDate;

        // Nothing is logged without a title, because the record's document ID comes from it.
        if ((topic == null) || (topic.getTitle() == null)) {
            return;
        }

        versionsStr = topic.getAttribute("VERSIONS");
        dateStr = topic.getAttribute("BUILDDATE");
        buildDate = DateUtils.parseSlashedDate(dateStr);
        version = new Version(versionsStr);
        singleton.logMedAlertAction(topic.getTitle().getDocumentId(), topic.getUrl(),
            buildDate, version, action.type);
    }

    public static void specialtyUpdated(String[] oldSpecialties, String[] newSpecialties) {
        singleton.logSpecialtyUpdated(oldSpecialties, newSpecialties);
    }

    /**
     * Logs a MedAlert action.
     *
     * @param documentId the source document ID
     * @param topicUrl the MedNotification/MedAlert topic URL
     * @param buildDate the MedNotification/MedAlert topic build date
     * @param version the new resource version
     * @param action the action
     */
    private void logMedAlertAction(String documentId, String topicUrl,
            Calendar buildDate, Version version, int action) {

        MetricManager metricManager;
        DataOutputStream dos;

        metricManager = MetricManager.getInstance();
        try {
            // Opening the stream marks the live file as holding client records, so a later read of
            // the oldest batch may rotate it first.
            dos = metricManager.openOutputStream(this);
            dos.writeByte(35);
            dos.writeInt(DateUtils.getMillisSinceMidnight());
            dos.writeByte(action);
            // The document ID always takes 8 bytes: it is cut to 8 characters or padded with zero
            // bytes.
            writeDocumentId(dos, documentId);
            dos.writeUTF(topicUrl);
            if (buildDate != null) {
                dos.writeShort(buildDate.get(Calendar.YEAR));
                dos.writeByte(buildDate.get(Calendar.MONTH)+1);
                dos.writeByte(buildDate.get(Calendar.DATE));
            } else {
                // Four zero bytes take the same space as the short year plus the month and day
                // bytes (2+1+1), so the fields that follow stay at the same offsets.
                dos.writeInt(0);
            }
            if (version != null) {
                dos.writeShort(version.getMajorPart());
                dos.writeShort(version.getMinorPart());
                dos.writeShort(version.getPatchPart());
            } else {
                // Three zero shorts keep the version block 6 bytes wide.
                dos.writeShort(0);
                dos.writeShort(0);
                dos.writeShort(0);
            }
            dos.close();
        } catch (Exception ignored) {
            System.out.println("TrackMedAlert.logMedAlertAction: " + ignored);
        }
    }

    private void logSpecialtyUpdated(String[] oldSpecialties, String[] newSpecialties) {
        MetricManager metricManager;
        DataOutputStream dos;

        metricManager = MetricManager.getInstance();
        try {
            dos = metricManager.openOutputStream(this);
            dos.writeByte(34);
            dos.writeInt(DateUtils.getMillisSinceMidnight());

            if (oldSpecialties != null) {
                int iLen = oldSpecialties.length;
                int i;

                // Each list is written as a short count followed by that many writeUTF strings; a
                // null array writes a count of 0, the same as an empty one.
                dos.writeShort(iLen);

                for (i=0; i<iLen; ++i) {
                    dos.writeUTF(oldSpecialties[i]);
                }
            } else {
                dos.writeShort(0);
            }

            if (newSpecialties != null) {
                int jLen = newSpecialties.length;
                int j;

                dos.writeShort(jLen);

                for (j=0; j<jLen; ++j) {
                    dos.writeUTF(newSpecialties[j]);
                }
            } else {
                dos.writeShort(0);
            }

            dos.close();
        } catch (Exception ignored) {
            System.out.println("TrackMedAlert.logSpecialtyUpdated: " + ignored);
        }
    }

    /**
     * The int code is narrowed to a byte, which logMedAlertAction writes as the action field.
     */
    private static class ActionType {
        byte type;

        ActionType(int type) {
            this.type = (byte) type;
        }
    }
}
