package com.belrilor.mdp.security;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * TEAVInputStream -- this class implements an InputStream for reading
 * data from an underlying InputStream, and decrypting it
 * on the fly.
 **/
public final class TEAVInputStream extends InputStream
{
    /** The default buffer size to use if one is not specified on the constructor. */
    public final static int DEFAULT_BUFFERSIZE = 8;
    
    private TEAV teav;
    private byte[] buffer;
    /**
     * A padding value of -1 means the first block has not been read yet. That block's first
     * decrypted byte holds the padding count.
     */
    private int bufferSize, bufferPos, padding = -1;
    private DataInputStream is;

    /**
     * constructor -- given an InputStream and a byte array representing the 128 bit key
     * to use for decryption, construct the TEAVInputStream. It assumes the default buffer
     * size in this case.
     */
    public TEAVInputStream(InputStream is, byte[] key)
    {
        this(is, key, DEFAULT_BUFFERSIZE);
    }
    
    /**
     * constructor -- given a stream, byte array key, and desired buffer size,
     * create a new TEAVInputStream which will read from the stream
     * in bufferSize increments and decrypt using a 128 bit key generated from
     * byte array. The buffer size must be a multiple of 8, as required by TEAV.
     */
    public TEAVInputStream(InputStream is, byte[] key, int bufferSize)
    {
        if (key.length != 16)
            throw new IllegalArgumentException("Key is not 16 bytes");
        if (bufferSize % 8 != 0)
            throw new IllegalArgumentException("Buffer size is not a multiple of 8");
        this.is = new DataInputStream(is);
        this.teav = new TEAV(key);
        this.bufferSize = bufferSize;
        this.buffer = new byte[bufferSize];
        // Starting bufferPos at bufferSize makes the first read call fillBuffer.
        this.bufferPos = bufferSize;
    }

    /**
     * read -- reads the next decrypted byte from the stream as delivered
     * by the TEAV class. Returns -1 to indicate the end of file condition.
     */
    public int read() throws IOException
    {
        if ((bufferPos >= bufferSize) && !fillBuffer())
            return -1;
        // The mask returns 0..255, so a 0xFF byte is not confused with -1, the end of stream.
        return (int)(buffer[bufferPos++] & 0xFF);
    }

    /**
     * Holds the first byte of the next encrypted block, or -1 once the source is exhausted.
     * Reading one byte ahead shows whether the current block is the last one, whose padding must
     * be trimmed.
     */
    private int lookAheadByte; /* used for look ahead pattern during reading */

    /*
     * fillBuffer -- this is called when the bufferPos has reached the bufferSize, which
     * indicates that the current buffer has been exhausted and must be read and decrypted
     * from the next bufferSize block of the stream. The first decrypted byte of the
     * stream holds the padding length.
     */
    private boolean fillBuffer() throws IOException
    {
        int i = 0, a, b, v[] = new int[2];
        byte in[] = new byte[8];
        bufferPos = 0;
        /* use look ahead pattern in order to find the end of the stream because of padding */
        if (padding == -1)
            lookAheadByte = is.read();
        /*
         * The byte packing of the TEAV decode method is inlined here
         * for each 8-byte block.
         */
        while (i < bufferSize)
        {
            /* the 8-byte block processing */
            if (lookAheadByte != -1)
            {
                in[0] = (byte)lookAheadByte;
                // The source length must be a multiple of 8. readFully throws EOFException if a
                // block is cut short.
                is.readFully(in, 1, 7);
                a = (in[0] << 24) | ((in[1] & 0xFF) << 16)
                        | ((in[2] & 0xFF) << 8) | (in[3] & 0xFF);
                b = (in[4] << 24) | ((in[5] & 0xFF) << 16)
                        | ((in[6] & 0xFF) << 8) | (in[7] & 0xFF);
                v[0] = a;
                v[1] = b;
                teav.decipher(v);
                buffer[i] = (byte)(v[0] >> 24);
                buffer[i + 1] = (byte)(v[0] >> 16);
                buffer[i + 2] = (byte)(v[0] >> 8);
                buffer[i + 3] = (byte)v[0];
                buffer[i + 4] = (byte)(v[1] >> 24);
                buffer[i + 5] = (byte)(v[1] >> 16);
                buffer[i + 6] = (byte)(v[1] >> 8);
                buffer[i + 7] = (byte)v[1];
                if (padding == -1)
                    padding = buffer[bufferPos++];
                lookAheadByte = is.read();
                i += 8;
                continue;
            }
            /* end of stream reached before the buffer was full */
            if (i == 0)
                return false;
            // bufferSize shrinks so trailing padding bytes are never returned. For example, with
            // bufferSize 16, one final block and padding 3, bufferSize becomes 5. The buffer array
            // keeps its length.
            bufferSize = i - padding;
            return true;
        }
        if (lookAheadByte == -1)
            bufferSize -= padding;
        return true;
    }

    /**
     * available -- returns the number of bytes available from this
     * input stream and buffer.
     */
    public int available() throws IOException
    {
        // Counts only decrypted bytes left in the buffer, not bytes in the underlying stream. It
        // is 0 before the first read.
        return bufferSize - bufferPos;
    }

    /**
     * close -- closes the underlying input stream and also
     * discards the buffered data.
     */
    public void close() throws IOException
    {
        bufferSize = bufferPos = 0;
        // Clearing buffer here stops finalize from closing the stream a second time.
        buffer = null;
        synchronized (is) {
            is.close();
        }
    }

    /** 
     * finalize -- garbage collection method which ensure the streams
     * are closed and freed properly.
     */
    protected void finalize() throws IOException
    {
        if (buffer != null && is != null)
            close();
    }
}
