/*
 * Converts one answer between its fields and a binary record; read and write keep the same field
 * order.
 */
package com.belrilor.mdp.act;

import com.belrilor.mdp.art.CMEAnswer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ActCMEAnswer extends CMEAnswer {

    protected ActCMEAnswer(int type, int sequence, int[] options, String text, boolean correct) {
        this.type     = type    ;
        this.sequence = sequence;
        this.options  = options ;
        this.text     = text    ;
        this.correct  = correct ;
    }

    protected ActCMEAnswer(DataInputStream dis) throws IOException {
        read(dis);
    }

    /**
     * Layout: type, sequence and option count as single bytes, one byte per option, UTF text, then
     * a boolean; each byte reads back as 0 to 255, and a zero count leaves options unset.
     */
    protected void read(DataInputStream dis) throws IOException {
        type     = dis.readUnsignedByte();
        sequence = dis.readUnsignedByte();
        int n    = dis.readUnsignedByte();
        if (n > 0) {
        options = new int[n];
        }
        for (int i = 0; i < n; i++) {
        options[i] = dis.readUnsignedByte();
        }
        text    = dis.readUTF();
        if (text.length() == 0) {
        text = null;
        }
        correct = dis.readBoolean();
    }

    protected void write(DataOutputStream dos) throws IOException {
        dos.writeByte(type);
        dos.writeByte(sequence);
        int n = options == null ? 0 : options.length;
        dos.writeByte(n);
        for (int i = 0; i < n; i++) {
        dos.writeByte(options[i]);
        }
        // Null is written as an empty string, which read turns back into null, so text "" also
        // comes back as null.
        if (text == null) {
        dos.writeUTF("");
        } else {
        dos.writeUTF(text);
        }
        dos.writeBoolean(correct);
    }
}
