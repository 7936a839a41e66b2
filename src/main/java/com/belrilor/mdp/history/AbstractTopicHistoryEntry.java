/*
 * Records a visit to a topic through its Reference, along with the browser offset, input position,
 * hyperlink id, an optional flowchart path, the user's input values and the topic's notifications
 * as strings. Unlike the index and toc entries, it holds the live Reference and rebuilds it on
 * deserialize from the document id and URL through the TitleManager singleton. The stream layout
 * depends on the version. The display name is read from version 3, the flowchart path above
 * version 3, and notifications from version 5. isValid needs the reference, its title and a topic
 * found by the URL.
 */
package com.belrilor.mdp.history;

import com.belrilor.mdp.art.Notification;
import com.belrilor.mdp.art.Reference;
import com.belrilor.mdp.art.Title;
import com.belrilor.mdp.art.TitleManager;
import com.belrilor.mdp.art.Topic;
import com.belrilor.mdp.ui.browser.BrowserPoint;
import com.belrilor.mdp.ui.browser.FlowchartPath;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public abstract class AbstractTopicHistoryEntry
    extends HistoryEntry
{
    /**
     * Set only through setTopicHistoryFromBackStack and not part of the serialized form.
     */
    protected boolean isTopicHistoryFromBackStack;
    /**
     * Stream version from which the notification block is present.
     */
    private final int NOTIFICATION_SUPPORT_VERSION = 5;
    protected Reference ref;
    protected int inputPosition;
    protected BrowserPoint offset;
    protected int hyperlinkId;
    protected FlowchartPath flowchartPath;
    protected String[] inputValues;
    protected String documentId;
    protected String[] notifications;
    
    public AbstractTopicHistoryEntry()
    {
    }
    public AbstractTopicHistoryEntry(Reference ref,
                                     int inputPosition,
                                     BrowserPoint offset,
                                     int hyperlinkId,
                                     FlowchartPath flowchartPath,
                                     String[] inputValues)
    {
        this.ref = ref;
        this.inputPosition = inputPosition;
        this.offset = offset;
        this.hyperlinkId = hyperlinkId;

        // A null path leaves the field null, and serialize then writes a zero count.
        if (flowchartPath != null) {
            this.flowchartPath = flowchartPath;
        }
        this.inputValues = inputValues;
        // Needs ref and its title to be non-null.
        documentId = ref.getTitle().getDocumentId();

        // Each notification is stored as its name followed directly by its publisher document id,
        // with no separator between them.
        Notification[] tempNotification = ref.getTopic().getNotifications();
        if (tempNotification != null) {
            notifications = null;
            notifications = new String[tempNotification.length];
            int count = tempNotification.length;
            for (int i = 0; i < count; i++) {
                // Store the name and publisher document id as a single string
                notifications[i] = tempNotification[i].getName() + tempNotification[i].getPublisherDocID();
            }
        } else {
            notifications = null;
        }

        // Use the topic's display name
        Topic topic = ref.getTopic();
        setDisplayName(topic.getDisplayName());
    }
    public Title getTitle()
    {
        return ref.getTitle();
    }
    public String getDocumentId()
    {
        return documentId;
    }
    public void serialize(DataOutputStream dos)
        throws IOException
    {
        super.serialize(dos);
    
        // Write the document id and url of the reference
        dos.writeUTF(ref.getTitle().getDocumentId());
        // The URL is what deserialize uses to rebuild the reference.
        dos.writeUTF(ref.getUrl());
        
        // Write out the topic display name
        dos.writeUTF(getDisplayName());

        // Save the section
        dos.writeInt(ref.getSection(-1));
        
        // Write the original offset
        if (offset == null) {
            // A missing offset is written as -1, -1, and deserialize reads that back as no offset.
            dos.writeInt(-1);
            dos.writeInt(-1);    
        } else {
            dos.writeInt((int)offset.x);
            dos.writeInt((int)offset.y);
        }
        // Write the input position
        dos.writeInt(inputPosition);
        
        // Write the hyperlink id
        dos.writeInt(hyperlinkId);
        
        // Serialize the user input values
        if (inputValues == null) {
            // -1 marks null input values, distinct from 0 for an empty array.
            dos.writeInt(-1);
        } else {
            int n = inputValues.length;
            dos.writeInt(n);
            for (int i = 0; i < n; i++) {
                dos.writeUTF(inputValues[i]);
            }
        }
        
        if (flowchartPath != null) {
            // Each node is written as its id and then its decision, so two nodes give 2, id,
            // decision, id, decision.
            dos.writeInt(flowchartPath.getCount());          
            for (int i=0; i<flowchartPath.getCount(); i++) {
                String nodeId = flowchartPath.getNodeIdAt(i);
                dos.writeUTF(nodeId);
                dos.writeInt(flowchartPath.getDecision(nodeId));
            }
        } else {
            // Flag that no flowchart path is available
            dos.writeInt(0);
        }
        
        // Write number of series of notifications
        if (notifications != null) {
            // A count-prefixed list; null is also written as zero, and deserialize turns a zero
            // count back into null.
            int count = notifications.length;
            dos.writeInt(count);
            for (int i = 0; i < count; i++) {
                dos.writeUTF(notifications[i]);
            }
        } else {
            dos.writeInt(0);
        }    
    }
    public boolean deserialize(DataInputStream dis, int version)
        throws IOException
    {
        super.deserialize(dis, version);
        
        // Restore the topic using the url
        documentId = dis.readUTF();
        // Read even when the title cannot be resolved, so the stream stays aligned for the fields
        // that follow.
        String url = dis.readUTF();
        String displayName = null;

        // If supported, retrieve the topic display name which was used when
        // this history entry was saved
        if (version >= 3) {
            displayName = dis.readUTF();
        }
        // Restore the section.
        int sectionOrd = dis.readInt();
        
        // Restore the topic using the title and url
        Title title = TitleManager.getInstance().getTitle(documentId);
        // When the title is unknown or the URL yields no reference, ref stays unset and no display
        // name is applied, so isValid reports false.
        if (title != null) {
            ref = title.createReference(url, null);
            if (ref != null) {
                // If the reference doesn't include an anchor but a valid 
                // section was saved then re-add the anchor to the reference
                if (!ref.hasAnchor() && sectionOrd != -1) {
                    ref = ref.adjustFor(sectionOrd);
                }
                // Prefer the saved display name over the reference display name
                if (displayName != null) {
                    setDisplayName(displayName);
                } else {
                    setDisplayName(ref.getDisplayName());
                }
            }
        }
        // Retrieve the offset
        int x = dis.readInt();
        int y = dis.readInt();
        // If either coordinate is -1, offset keeps the value it had.
        if (x != -1 && y != -1) {
            offset = new BrowserPoint(x, y);
        }

        // Retrieve the original position
        inputPosition = dis.readInt();
        
        hyperlinkId = dis.readInt();
        
        // Deserialize the user input values
        int n = dis.readInt();
        // A count of -1 leaves inputValues as it was, matching a null on save; a count of zero
        // gives an empty array.
        if (n >= 0) {
            inputValues = new String[n];
            for (int i = 0; i < n; i++) {
                inputValues[i] = dis.readUTF();
            } 
        }
        
        // Streams of version 3 or lower carry no flowchart data, and a zero count also leaves the
        // path unset.
        if (version > 3) {
            int count = dis.readInt();
            if (count > 0) {
                String[] decisionNodeIds = new String[count];
                int[] decisionValues = new int[count];
                for (int i = 0; i < count; i++) {
                    decisionNodeIds[i] = dis.readUTF();
                    decisionValues[i] = dis.readInt();
                }
                // The path is built by createPathInstance from parallel arrays of node ids and
                // decisions.
                flowchartPath = new FlowchartPath();
                flowchartPath = flowchartPath.createPathInstance(decisionNodeIds, decisionValues);
            }
        }

        // Older streams have no notification block, so the field keeps its current value.
        if (version >= NOTIFICATION_SUPPORT_VERSION) {
            // Read number of series of notifications
            int count = dis.readInt();
            if (count > 0) {
                // Save it
                notifications = null;
                notifications = new String[count];
                for (int i = 0; i < count; i++) {
                    notifications[i] = dis.readUTF();
                }
            } else {
                // No notification
                notifications = null;
            }
        }

        return true;
    }
    public boolean isValid()
    {
        // getTitle returns the reference's title, and the topic must still be found in it by URL.
        return isValidEntry && ref != null && getTitle() != null && getTitle().getTopic(getTopicUrl()) != null;
    }
    public boolean isValidUnlocked()
    {
        // isValid is checked first, so getTitle is non-null when the unlock state is queried.
        return isValid() && getTitle().isUnlocked();
    }
    public boolean isIdentical(HistoryEntry entry)
    {
        boolean same = false;
        if (entry instanceof AbstractTopicHistoryEntry) {
            AbstractTopicHistoryEntry topicEntry = (AbstractTopicHistoryEntry)entry;
            // Entries match when their titles are the same object and their topic URLs are equal;
            // offsets, inputs and sections are ignored. Both refs must be non-null.
            same = ref.getTitle() == topicEntry.ref.getTitle() &&
                ref.getTopicUrl().equals(topicEntry.ref.getTopicUrl());
        }
        return same;
    }
    public String getTopicUrl()
    {
        // Null when deserialize could not rebuild the reference.
        return ref != null ? ref.getTopicUrl() : null;
    }

    public void setTopicHistoryFromBackStack(boolean isTopicHistoryFromBackStack) {
        this.isTopicHistoryFromBackStack = isTopicHistoryFromBackStack;
    }
}
