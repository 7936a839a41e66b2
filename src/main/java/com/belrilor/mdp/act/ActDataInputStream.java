/*
 * Reads little-endian integers and fixed-length or zero-terminated strings on top of
 * DataInputStream. Short strings go through static scratch buffers shared by every instance, and
 * text passes through EncodingConversions.iso8859ToUnicode after trailing zeros are dropped.
 */
package com.belrilor.mdp.act;

import com.belrilor.mdp.util.EncodingConversions;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class ActDataInputStream
        extends DataInputStream {

    public static final String DEFAULT_CHARSET = "ISO-8859-1";

    private static final int STRINGBYTES_SIZE = 256;

    private static final byte[] intBytes    = new byte[4];
    private static final byte[] stringBytes = new byte[STRINGBYTES_SIZE];

    public ActDataInputStream(InputStream is) {
        super(is);
    }

    /**
     * Bytes 01 02 00 00 give 0x0201, that is 513; the top byte keeps its sign, so FF FF FF FF
     * gives -1.
     */
    public int readWinCEInt() throws IOException {
        readFully(intBytes);
        return intBytes[3] << 24
                | (intBytes[2] & 0xff) << 16
                | (intBytes[1] & 0xff) << 8
                | intBytes[0] & 0xff;
    }

    /**
     * Unsigned, so the result is 0 to 65535.
     */
    public int readWinCEShort() throws IOException {
        readFully(intBytes, 0, 2);
        return (intBytes[1] & 0xff) << 8 | intBytes[0] & 0xff;
    }

    public byte[] readWinCEStringBytes(int length) throws IOException {
        byte[] buffer = stringBytes;
        if (length > STRINGBYTES_SIZE) {
            buffer = new byte[length];
        }
        readFully(buffer, 0, length);
        /*
         * Strip trailing zero bytes.
         */
        while (length > 0 && buffer[length - 1] == 0) {
            length--;
        }
        /*
         * Copy out of the shared buffer, or trim a larger one.
         */
        if (length <= STRINGBYTES_SIZE || length != buffer.length) {
            byte[] returnBuffer = new byte[length];
            System.arraycopy(buffer, 0, returnBuffer, 0, length);
            buffer = returnBuffer;
        }
        return buffer;
    }

    /**
     * length counts 16-bit characters, not bytes.
     */
    public String readWinCEUnicodeString(int length) throws IOException {
        char[] buffer = new char[length];
        for (int i = 0; i < length; i++) {
            buffer[i] = (char)readWinCEShort();
        }
        /*
         * Strip trailing zero characters.
         */
        while (length > 0 && buffer[length - 1] == 0) {
            length--;
        }
        return new String(EncodingConversions.iso8859ToUnicode(buffer), 0, length);
    }

    public String readWinCEString(int length) throws IOException {
        byte[] buffer = stringBytes;
        if (length > STRINGBYTES_SIZE) {
            buffer = new byte[length];
        }
        readFully(buffer, 0, length);
        /*
         * Strip trailing zero bytes.
         */
        while (length > 0 && buffer[length - 1] == 0) {
            length--;
        }
        return new String(EncodingConversions.iso8859ToUnicode(buffer, 0,
                length));
    }

    /**
     * This form takes a 16-bit character count, while readWinCEString takes a 32-bit byte count.
     */
    public String readWinCEUnicodeString() throws IOException {
        return readWinCEUnicodeString(readWinCEShort());
    }

    public String readWinCEString() throws IOException {
        return readWinCEString(readWinCEInt());
    }

    public String readZeroTerminatedString() throws IOException {
        int b = read();
        int length;
        // Reading stops at a zero byte or end of stream; after 256 bytes the rest, starting with
        // the byte already read, is appended to the full scratch contents in a growable buffer.
        for (length = 0; b > 0 && length < STRINGBYTES_SIZE; b = read(), length++) {
            stringBytes[length] = (byte)b;
        }
        String result;
        if (b > 0) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            baos.write(stringBytes);
            while (b > 0) {
                baos.write(b);
                b = read();
            }
            result = new String(EncodingConversions.iso8859ToUnicode(baos.toByteArray(), 0,
                    baos.size()));
        } else {
            result = new String(EncodingConversions.iso8859ToUnicode(stringBytes, 0, length));
        }
        return result;
    }
}
