/*
 * Keeps one shared, lazily built list of the Notification objects carried by titles on the device,
 * plus a list of their search terms, and stores each notification's seen or suppressed state in a
 * small binary file through DataSource. getInstance builds the object, reads the notifications of
 * every title, then calls load() so stored stamps are applied to the notifications just gathered.
 * Package events remove a title's notifications, add them, or do both, calling save() before the
 * first removal and rebuilding the search terms from what remains. getSearchTermMatcher filters
 * the shared search terms for one title and search location into a NotificationMatcher. Writing to
 * storage happens only when the constructor found enough memory.
 */
package com.belrilor.mdp.art;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Notification Manager.
 */
public class NotificationManager implements PackageListener
{
    /**
     * With this prefix, the stored file name is "notification.ntf".
     */
    public static final String NOTIFICATION_FILENAME_PREFIX = "notification.";
    private static final String NOTIFICATION_FILENAME = NOTIFICATION_FILENAME_PREFIX + "ntf";
    /**
     * Used as the owning document ID in every DataSource call and also written as the first field
     * of the file; load and save compare that field with this value.
     */
    private static final String NOTIFICATION_DOCID = "NTFCDATA";

    /**
     * Set only inside the synchronized getInstance.
     */
    private static NotificationManager notificationManager = null;

    /**
     * Stays null until the first non-empty batch reaches addNotifications or
     * reinitializeWritableTitle creates it.
     */
    private Vector notifications;
    /**
     * Duplicates are removed only within one batch from getSearchTerms; addSearchTerms appends
     * batches without checking what is already held.
     */
    private Vector searchTerms;
    /**
     * Storage budget for the notification file: a tenth of the memory DataSource reports as
     * available.
     */
    private long availableSize;
    private int notificationFileMemoryType;
    /**
     * Decided once in the constructor; when false, save() writes nothing.
     */
    private boolean enabled;

    private NotificationManager()
    {
        DataSource dataSource = DataSource.getInstance();
        // short amount available for notification data
        availableSize = dataSource.checkAvailableMemory(0, new String[]{}) / 10;
        notificationFileMemoryType = dataSource.getMemoryType();

        dataSource.getDataSize(notificationFileMemoryType, NOTIFICATION_DOCID, NOTIFICATION_FILENAME);
        int totalFileSize = dataSource.getTitleSize(notificationFileMemoryType, NOTIFICATION_DOCID);
        // Storage is allowed only while the existing title size is below the budget; a size of
        // 60000 against a budget of 50000 leaves save() disabled for the object's lifetime.
        enabled = (totalFileSize < availableSize);
    }

    public static synchronized NotificationManager getInstance()
    {
        if (notificationManager == null)
        {
            // The field is assigned before initialize runs, so any getInstance call made on this
            // thread during initialize returns this object instead of building a second one.
            notificationManager = new NotificationManager();
            notificationManager.initialize();
        }

        return notificationManager;
    }

    // Initialize the Notification Manager.
    protected void initialize()
    {
        TitleManager titleManager = TitleManager.getInstance();

        // Initialize notifications.
        Title[] titlesOnDevice = titleManager.getTitles();
        int n = titlesOnDevice.length;
        // Every title's notifications are collected before load runs, because load only updates
        // notifications already in the list.
        for (int i = 0; i < n; i++)
        {
            Title title = titlesOnDevice[i];
            initialize(title);
        }
        // Initialize NotificationSearchTerms and check for matches.
        load();
    }

    // Reinitialize (clean) the Notification Manager on exit. This will make all previous notifications available for display.
    protected void reinitialize()
    {
        Notification checkNotification = null;
        // Initialize notifications.
        int n = notifications.size();
        // Only notifications reporting isShown are reset; the others keep their current state.
        for (int i = 0; i < n; i++)
        {
            checkNotification = (Notification) notifications.elementAt(i);
            if (checkNotification.isShown())
            {
                checkNotification.reset();
            }
        }

    }

    // Initialize Notifications.
    protected void initialize(String documentID)
    {
        TitleManager titleManager = TitleManager.getInstance();
        // An unknown document ID gives null here and adds nothing.
        Title newTitle = titleManager.getTitle(documentID);
        if (newTitle != null)
        {
            initialize(newTitle);
        }
    }

    // Initialize Notifications.
    protected void initialize(Title title)
    {
        // The array is copied into a Vector because addNotifications takes one; an empty array
        // skips the add, so the list may stay null.
        Notification[] notifications = title.getNotifications();

        Vector notificationsVector = new Vector();
        for (int i = 0; i < notifications.length; i++)
        {
            notificationsVector.addElement(notifications[i]);
        }

        if (notificationsVector.size() > 0)
        {
            addNotifications(notificationsVector);
        }
    }

    // Add an array of Notifications to the Notifications vector.
    protected void addNotifications(Vector newNotifications)
    {
        if (newNotifications != null)
        {
            if (notifications == null)
            {
                notifications = new Vector();
            }

            int n = newNotifications.size();
            for (int i = 0; i < n; i++)
            {
                // Appended without a duplicate check, so initializing the same title twice puts
                // its notifications in twice.
                notifications.addElement((Notification) newNotifications.elementAt(i));
            }

            // Only the new batch's search terms are appended; terms already held are untouched.
            addSearchTerms(getSearchTerms(newNotifications));
        }
    }

    // Get vector of search terms for a vector of notifications.
    private Vector getSearchTerms(Vector notifications)
    {
        Vector allNotificationSearchTerms;

        // Returns null for a null or empty list, and addSearchTerms ignores null, so after every
        // notification is removed searchTerms stays null.
        if (notifications != null && notifications.size() != 0)
        {
            allNotificationSearchTerms = new Vector();
            int n = notifications.size();
            for (int i = 0; i < n; i++)
            {
                Notification notification = (Notification) notifications.elementAt(i);
                if (notification != null)
                {
                    NotificationSearchTerm[] localSearchTerm = notification.getSearchTerms();
                    int kn = localSearchTerm.length;
                    for (int k = 0; k < kn; k++)
                    {
                        // indexOf relies on NotificationSearchTerm.equals, which compares
                        // notification, location, search string and target document ID; two terms
                        // with the same text but different notifications are both kept.
                        if (allNotificationSearchTerms.indexOf(localSearchTerm[k]) == -1)
                        {
                            allNotificationSearchTerms.addElement(localSearchTerm[k]);
                        }
                    }
                }
            }
        }
        else
        {
            allNotificationSearchTerms = null;
        }

        return allNotificationSearchTerms;
    }

    ;

    // Adds the vector to the searchTerms vector.
    private void addSearchTerms(Vector newSearchTerms)
    {
        if (newSearchTerms != null)
        {
            if (searchTerms == null)
            {
                searchTerms = new Vector();
            }
            int n = newSearchTerms.size();
            for (int i = 0; i < n; i++)
            {
                searchTerms.addElement((NotificationSearchTerm) newSearchTerms.elementAt(i));
            }
        }
    }

    // Deletes all notifications identified by docID.
    protected void deleteNotifications(String docID)
    {
        if (notifications != null)
        {
            boolean saved = false;
            // Walking from the end means removeElementAt only shifts elements that were already
            // visited.
            for (int index = notifications.size() - 1; index >= 0; index--)
            {
                Notification notification = (Notification) notifications.elementAt(index);
                if (notification.getPublisherDocID().equals(docID))
                {
                    // save() runs once, before the first removal, so the records of these
                    // notifications are written while they are still in the list; an exception
                    // from it is logged and the deletion continues.
                    if (!saved)
                    {
                        try
                        {
                            save();
                        }
                        catch(Exception e)
                        {
                             System.out.println("NotifcationManager.deleteNotifications Exception: " + e);
                         }
                        saved = true;
                    }
                    notifications.removeElementAt(index);
                }
            }
            if (saved)
            {
                // The removed notifications' terms cannot be picked out of the shared list, so the
                // list is rebuilt from the remaining notifications; it stays null when none
                // remain.
                searchTerms = null;
                Vector newSearchTerms = getSearchTerms(notifications);
                if (newSearchTerms != null && newSearchTerms.size() > 0)
                {
                    addSearchTerms(newSearchTerms);
                }
            }
        }
    }

    /**
     * Same pattern as deleteNotifications, narrowed to one topic URL; here save() is not wrapped,
     * so an exception escaping it propagates before anything is removed.
     */
    public void deleteNotificationsForTopic(String docID, String topicUrl)
    {
        if (notifications != null)
        {
            boolean saved = false;
            for (int index = notifications.size() - 1; index >= 0; index--)
            {
                Notification notification = (Notification) notifications.elementAt(index);
                if (notification.getPublisherDocID().equals(docID)
                    && notification.getTopicURL().equals(topicUrl))
                {
                    if (!saved)
                    {
                        save();
                        saved = true;
                    }
                    notifications.removeElementAt(index);
                }
            }
            if (saved)
            {
                searchTerms = null;
                addSearchTerms(getSearchTerms(notifications));
            }
        }
    }

    // Returns NotificationMatcher for title and search location.
    public NotificationMatcher getSearchTermMatcher(Title title, int flag)
    {
        // A matcher is always returned, possibly over an empty vector; isValidFor rejects terms
        // whose notification belongs to this title and terms whose location bits do not include
        // every bit in flag.
        Vector terms = new Vector();
        if (searchTerms != null)
        {
            int count = searchTerms.size();
            for (int index = 0; index < count; index++)
            {
                NotificationSearchTerm notificationSearchTerm = (NotificationSearchTerm) searchTerms.elementAt(index);
                if (notificationSearchTerm.isValidFor(title, flag))
                {
                    terms.addElement(notificationSearchTerm);
                }
            }
        }
        // The matcher gets a fresh vector, so emptying it through
        // NotificationMatcher.setNotificationSearchTerms leaves searchTerms intact.
        return new NotificationMatcher(terms);
    }

    // Loads and initializes the NotificationSearchTerms, setting seen times to last seen.
    public void load()
    {
        DataSource dataSource = DataSource.getInstance();
        DataInputStream dis;
        InputStream is = null;
        try
        {
            is = dataSource.openInputStream(notificationFileMemoryType, NOTIFICATION_DOCID,
                NOTIFICATION_FILENAME);
            // A null stream ends loading with every notification keeping its current stamp.
            if (is == null)    // first time or failed
            {
                return;
            }
            dis = new DataInputStream(is);

            // Read and check the DOC ID
            String docId = dis.readUTF();
            // A file whose header does not match is ignored without reading further.
            if (!NOTIFICATION_DOCID.equals(docId))
            {
                return;
            }
            dis.readInt();    // version, not used yet
            // Each record that follows is a UTF key, a flag byte, and a long stamp only when the
            // flag is 1.
            int notificationsCount = (int) dis.readShort(); // number of notifications.

            // With no notifications in memory the records are not read at all.
            if (notifications != null)
            {
                int count = notificationsCount;    //saved off notifications
                for (int index = 0; index < count; index++)
                {
                    long supressStamp = 0;
                    String seenNotificationName = dis.readUTF();
                    byte idx = dis.readByte();
                    // Any flag other than 1 means no stamp follows and the notification is given
                    // 0.
                    if (idx == 1)
                    {
                        supressStamp = dis.readLong();
                    }

                    int n = notifications.size();
                    for (int i = 0; i < n; i++)
                    {
                        Notification notification = (Notification) notifications.elementAt(i);
                        // The key is the name followed directly by the publisher document ID, so
                        // name "n1" in document "D1" gives "n1D1".
                        String notificationPublisherDocID = notification.getName() + notification.getPublisherDocID();

                        if (seenNotificationName.equals(notificationPublisherDocID))
                        {
                            // Only the first notification with that key receives the stamp.
                            notification.setRecordedToStore(supressStamp);
                            break;
                        }
                    }

                }
            }
        }
        catch (Exception e)
        {
            // A read error stops loading; notifications updated before it keep their new stamps.
            System.out.println("NotifcationManager.load Exception: " + e);
        }
        finally
        {
            DataSource.close(is);
        }
    }

    // Saves the NotificationSearchTerms to file / database.
    public void save()
    {
        if (notifications != null && enabled)    // skip if no notifications or storage disabled
        {
            boolean needToSave = false;
            // The scan continues past the first hit; needToSave only records whether any
            // notification needs writing.
            for (int i = 0, n = notifications.size(); i < n; i++)
            {
                Notification notification = (Notification) notifications.elementAt(i);
                if (notification.needsToSave())
                {
                    needToSave = true;
                }
            }

            if (needToSave)
            {
                DataSource dataSource = DataSource.getInstance();
                DataInputStream dis;
                InputStream is = null;
                String unqName;
                Vector seenActiveNotification = null;
                Vector toSupress = null;
                try
                {
                    is = dataSource.openInputStream(notificationFileMemoryType, NOTIFICATION_DOCID,
                        NOTIFICATION_FILENAME);
                    // The existing file is read first so that records of notifications not being
                    // saved, including ones no longer in memory, are written back.
                    if (is != null)    // null the first time or on failure
                    {
                        dis = new DataInputStream(is);

                        // Read and check the DOC ID
                        String docId = dis.readUTF();
                        if (!NOTIFICATION_DOCID.equals(docId))
                        {
                            // A header mismatch returns without writing anything.
                            return;
                        }
                        dis.readInt();    // version, not used yet
                        int notificationsCount = (int) dis.readShort(); // number of notifications.
                        // A count of zero or less discards the old records, so the file is
                        // rewritten from the current notifications alone.
                        if (notificationsCount > 0) // otherwise something is wrong, lets override
                        {
                            seenActiveNotification = new Vector();
                            toSupress = new Vector();
                            int count = notificationsCount;
                            for (int index = 0; index < count; index++)
                            {
                                // A failure reading one record stops the loop but keeps the
                                // records read before it.
                                try
                                {
                                    String idPtr = dis.readUTF();
                                    byte idx;
                                    idx = dis.readByte();
                                    // Flag 0 records are kept as plain keys; any other flag reads
                                    // a stamp and keeps the pair.
                                    if (idx == 0)
                                    {
                                        seenActiveNotification.addElement(idPtr);
                                    }
                                    else
                                    {
                                        long timeStamp = dis.readLong();
                                        supressedNotification mN = new supressedNotification(idPtr, timeStamp);
                                        toSupress.addElement(mN);
                                    }
                                }
                                catch (Exception ex)
                                {
                                    System.out.println("NotificationManager.save: Exception" + ex);
                                    break;
                                }
                            }
                        }
                    }

                }
                catch (Exception e)
                {
                    System.out.println("NotificationManager.save: Exception" + e);
                }
                finally
                {
                    DataSource.close(is);
                }
                int recSize = 0;
                for (int i = 0, n = notifications.size(); i < n; i++)
                {
                    Notification notification = (Notification) notifications.elementAt(i);
                    if (notification.needsToSave())
                    {
                        // Old stamped records are removed when their equals accepts this
                        // notification's key, so the fresh record replaces them; old flag 0
                        // records are not compared and are written back as read.
                        if (toSupress != null)
                        {
                            unqName = notification.getName() + notification.getPublisherDocID();
                            for (int idx = toSupress.size() - 1; idx >= 0; idx--)
                            {
                                supressedNotification supNotification = (supressedNotification) toSupress.elementAt(idx);
                                if (supNotification.equals(unqName))
                                {
                                    toSupress.removeElementAt(idx);
                                }
                            }
                        }
                        recSize++;
                    }
                }
                // No notification needs saving, so the file is left as it is.
                if (recSize == 0)    //nothing to save
                {
                    return;
                }
                if (seenActiveNotification != null)
                {
                    // The count covers every record about to be written; for example, 2 current, 3
                    // old seen and 1 old stamped give 6, written as a short.
                    recSize += seenActiveNotification.size();
                }
                if (toSupress != null)
                {
                    recSize += toSupress.size();
                }
                OutputStream os = null;
                try
                {
                    os = dataSource.openOutputStream(notificationFileMemoryType, NOTIFICATION_DOCID,
                        NOTIFICATION_FILENAME);
                    if (os != null)
                    {
                        DataOutputStream dos = new DataOutputStream(os);
                        dos.writeUTF(NOTIFICATION_DOCID);
                        // Written as 1 and skipped by load.
                        dos.writeInt(1);    // version
                        dos.writeShort(recSize); //no. of such records
                        if (seenActiveNotification != null)
                        {
                            for (int i = 0, n = seenActiveNotification.size(); i < n; i++)
                            {
                                dos.writeUTF((String) seenActiveNotification.elementAt(i));
                                dos.writeByte(0);

                            }
                        }
                        if (toSupress != null)
                        {
                            for (int i = 0, n = toSupress.size(); i < n; i++)
                            {
                                dos.writeUTF(((supressedNotification) toSupress.elementAt(i)).getName());
                                dos.writeByte(1);
                                dos.writeLong(((supressedNotification) toSupress.elementAt(i)).getStamp());
                            }
                        }
                        for (int i = 0, n = notifications.size(); i < n; i++)
                        {
                            Notification notification = (Notification) notifications.elementAt(i);
                            if (notification.needsToSave())
                            {
                                long stamp = notification.getSupressStamp();
                                String idPtr = notification.getName() + notification.getPublisherDocID();
                                ((Notification) notifications.elementAt(i)).setRecordedToStore(0);
                                // A positive suppress stamp is stored as a flag 1 record with the
                                // stamp; zero or negative is stored as a flag 0 record.
                                if (stamp > 0)
                                {
                                    dos.writeUTF(idPtr);
                                    dos.writeByte(1); //to be supressed
                                    dos.writeLong(stamp);
                                }
                                else
                                {
                                    dos.writeUTF(idPtr);
                                    dos.writeByte(0);
                                }
                            }
                        }

                        // Flushed here, before the finally block closes the stream.
                        dos.flush();
                    }

                }
                catch (Exception e)
                {
                    System.out.println("NotificationManager.save: Exception outside" + e);
                }
                finally
                {
                    DataSource.close(os);
                }
            }
        }
    }

    // Called when a new package is added.
    public void packageAdded(String documentId)
    {
        // load runs again after the new title's notifications are added so their stored stamps are
        // applied; it also reapplies stamps to every other notification.
        initialize(documentId);
        load();
    }

    // Called when a new package is removed.
    public void packageRemoved(String documentId)
    {
        deleteNotifications(documentId);
    }

    // Called before a package is updated.
    public void packageUpdated(String documentId)
    {
        // called with document id of old package
        try
        {
            // The old package's state is saved before its notifications are deleted;
            // deleteNotifications may save again, then the notifications under the same ID are
            // read back and their stamps restored.
            save();
        } catch(Exception e)
        {
            System.out.println("NotifcationManager.packageUpdated: Exception" + documentId);
        }

        deleteNotifications(documentId);
        initialize(documentId);
        load();
    }

    // Called when a package is being updated.
    public void packageBeingUpdated(String documentId)
    {
        //TODO: May need to re-load data in display screen that is up?
    }

    // Called after a package update is complete.
    public void packageUpdated(String oldDocumentId, String newDocumentId)
    {
        //TODO: May need to re-load data in display screen that is up?
    }

    // Called when appearance of packages is reported.
    public void packagesAppeared()
    {
        // none used
    }

    // Called when disappearance of packages is reported.
    public void packagesDisappeared()
    {
        // none used
    }

    /**
     * Linear search by the same name plus document ID key used in the file; the first match wins.
     */
    public Notification getNotification(String uniqueName)
    {
        Notification notification = null;
        boolean found = false;
        if (notifications != null && notifications.size() > 0)
        {
            for (int index = 0, count = notifications.size(); index < count; index++)
            {
                notification = (Notification) notifications.elementAt(index);
                String notificationID = notification.getName() + notification.getPublisherDocID();

                if (uniqueName.equals(notificationID))
                {
                    found = true;
                    break;
                }
            }
        }
        // found is needed because, when no key matches, notification still holds the last element
        // checked.
        return found ? notification : null;
    }

    /**
     * Replaces a writable title's notifications: old ones with its document ID are removed after a
     * save, search terms are rebuilt, then the title's current notifications are appended.
     */
    public void reinitializeWritableTitle(WritableTitle title)
    {

        if (title != null)
        {
            if (notifications == null)
            {
                notifications = new Vector();
            }

            boolean saved = false;
            String docID = title.getDocumentId();
            for (int index = notifications.size() - 1; index >= 0; index--)
            {
                Notification notification = (Notification) notifications.elementAt(index);
                if (notification.getPublisherDocID().equals(docID))
                {
                    if (!saved)
                    {
                        save();
                        saved = true;
                    }
                    notifications.removeElementAt(index);
                }
            }
            if (saved)
            {
                // As in the other delete methods, the search term list is rebuilt from the
                // remaining notifications.
                searchTerms = null;
                addSearchTerms(getSearchTerms(notifications));
            }

            Notification[] titleNotifications = title.getNotifications();
            // An empty array still reaches addNotifications, which then adds no notifications and
            // no terms.
            if (titleNotifications != null)
            {
                Vector vNotifications = new Vector();
                for (int i = 0; i < titleNotifications.length; i++)
                {
                    vNotifications.addElement(titleNotifications[i]);
                }
                addNotifications(vNotifications);
            }
        }
    }

    /**
     * Appends the published notifications of one topic in a writable title, without removing
     * earlier copies and without calling load.
     */
    void initializeWritableTopicNotifications(String documentID, String topicUrl)
    {
        TitleManager titleManager = TitleManager.getInstance();
        Title title = titleManager.getTitle(documentID);
        if (title != null && title.isWritable())
        {
            Reference reference = title.createReference(topicUrl, null);
            if (reference != null)
            {
                // The cast throws ClassCastException if the topic is not a WritableTopic.
                WritableTopic topic = (WritableTopic)reference.getTopic();
                if (topic != null)
                {
                    Vector topicNotifications = topic.getPublishedNotifications();
                    if (topicNotifications != null)
                        addNotifications(topicNotifications);
                }
            }
        }
    }

    public void clear()
    {
        // Only the DataSource registration is removed; the notifications and search terms in
        // memory are left as they are.
        DataSource.getInstance().unregister(NOTIFICATION_DOCID);
    }

}
