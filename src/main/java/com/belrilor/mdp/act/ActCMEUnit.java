/*
 * Represents one CME unit tied to a control topic, built either from that topic's attributes or
 * from a record in the unit file. A unit read from the file holds only the topic's URL, ordinal
 * and document id; the topic itself is looked up again on the lazy init of flag 8388608. read and
 * write fix the record layout that ActCMEManager repeats for each unit, and addAnswer keeps at
 * most one answer per type and sequence.
 */
package com.belrilor.mdp.act;

import com.belrilor.mdp.art.CMEAnswer;
import com.belrilor.mdp.art.CMEUnit;
import com.belrilor.mdp.art.Reference;
import com.belrilor.mdp.art.Title;
import com.belrilor.mdp.art.TitleManager;
import com.belrilor.mdp.util.StringParser;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ActCMEUnit extends CMEUnit {

    /**
     * URL and ordinal of the control topic, kept so the topic can be found again after a reload.
     */
    private String topicUrl;
    private int ordinal;

    protected ActCMEUnit(DataInputStream dis) throws IOException {
        read(dis);
    }

    /**
     * The display name falls back to the topic's own name when the title attribute is missing, and
     * an unrecognised unit type leaves type unchanged.
     */
    public ActCMEUnit(ActTopic controlTopic) {
        this.controlTopic = controlTopic;
        topicUrl = controlTopic.getUrl();
        ordinal  = controlTopic.getOrdinal();
        // Flag 8388608: control topic resolved; flag 1: display name set
        initDone(8388608);
        displayName = controlTopic.getAttribute(KEY_TITLE);
        if (displayName == null) {
            displayName = controlTopic.getDisplayName();
        }
        initDone(1);
        id          = controlTopic.getAttribute(KEY_UNIT_ID);
        provider    = controlTopic.getAttribute(KEY_PROVIDER);
        documentId  = controlTopic.getTitle().getDocumentId();
        String specialtyString   = controlTopic.getAttribute(KEY_SPECIALTIES);
        specialties = StringParser.split(specialtyString, "~");
        String typeString = controlTopic.getAttribute(KEY_UNIT_TYPE);
        if (VALUE_ARTICLE.equals(typeString)) {
            type = 0;
        } else if (VALUE_CASE.equals(typeString)) {
            type = 1;
        } else if (VALUE_TITLE.equals(typeString)) {
            type = 2;
        }
        specialties = StringParser.split(specialtyString, "~");
    }

    public String getUrl() {
        return topicUrl;
    }

    public int getOrdinal() {
        return ordinal;
    }

    protected void init(int unit) {
        switch (unit) {
            case 8388608:
                // The stored ordinal is tried first and kept only if that topic still has the same
                // URL and is of type Control; otherwise the Control reference supplies the topic,
                // and URL and ordinal are updated to match it. With no title or no reference the
                // flag is not marked done.
                Title title = TitleManager.getInstance().getTitle(documentId);
                if (title != null) {
                    controlTopic = title.getTopic(ordinal);
                    if (controlTopic != null
                            && controlTopic.getUrl().equals(topicUrl)
                            && "Control".equals(
                            controlTopic.getAttribute(KEY_TOPIC_TYPE))) {
                        initDone(8388608);
                    } else {
                        controlTopic = null;
                        Reference ref = getReference("Control");
                        if (ref != null) {
                            controlTopic = ref.getTopic();
                            topicUrl = controlTopic.getUrl();
                            ordinal = ((ActTopic)controlTopic).getOrdinal();
                            initDone(8388608);
                        }
                    }
                }
                return;
            default:
                throw new RuntimeException(this.getClass()
                        + ": Unexpected lazy initialization: " + unit);
        }
    }

    /**
     * Layout, matched by write: document id, id, provider and display name as UTF, a 16-bit
     * specialty count and the specialties, a 16-bit status, topic URL, a 32-bit ordinal, then a
     * 16-bit answer count and the answers.
     */
    void read(DataInputStream dis) throws IOException {
        documentId = dis.readUTF();
        id = dis.readUTF();
        provider = dis.readUTF();
        displayName = dis.readUTF();
        initDone(1);
        int n = dis.readUnsignedShort();
        specialties = new String[n];
        for (int i = 0; i < n; i++) {
            specialties[i] = dis.readUTF();
        }
        status = dis.readUnsignedShort();
        topicUrl = dis.readUTF();
        ordinal = dis.readInt();
        n = dis.readUnsignedShort();
        for (int i = 0; i < n; i++) {
            answers.addElement(new ActCMEAnswer(dis));
        }
    }

    /**
     * writeUTF throws on null, so document id, id, provider, display name and topic URL must all
     * be set.
     */
    void write(DataOutputStream dos) throws IOException {
        dos.writeUTF(documentId);
        dos.writeUTF(id);
        dos.writeUTF(provider);
        dos.writeUTF(displayName);
        int n = specialties.length;
        dos.writeShort(n);
        for (int i = 0; i < n; i++) {
            dos.writeUTF(specialties[i]);
        }
        dos.writeShort(status);
        dos.writeUTF(topicUrl);
        dos.writeInt(ordinal);
        n = answers.size();
        dos.writeShort(n);
        for (int i = 0; i < n; i++) {
            ActCMEAnswer answer = (ActCMEAnswer)answers.elementAt(i);
            answer.write(dos);
        }
    }

    /**
     * The new answer is returned even when it is not stored. Nothing is stored unless canSubmit
     * allows it, and a match on type and sequence is replaced only if changes are allowed or the
     * type is 2; with changes barred, adding type 1 sequence 3 over an existing type 1 sequence 3
     * keeps the old answer.
     */
    protected CMEAnswer addAnswer(int type, int sequence, int[] options,
            String text, boolean correct) {
        ActCMEAnswer answerToAdd = new ActCMEAnswer(
                type,
                sequence,
                options,
                text,
                correct);
        if (canSubmit()) {
            int n = answers.size();
            for (int i = 0; i < n; i++) {
                ActCMEAnswer answer = (ActCMEAnswer)answers.elementAt(i);
                if ( answer.getType()     == answerToAdd.getType()
                  && answer.getSequence() == answerToAdd.getSequence()) {
                    // Answers of type 2 may always be replaced
                    if (canChangeAnswers() || (type == 2)) {
                        answers.setElementAt(answerToAdd, i);
                    }
                    return answerToAdd;
                }
            }
            answers.addElement(answerToAdd);
        }
        return answerToAdd;
    }

    public boolean equals(Object object) {
        return false;
    }
}
