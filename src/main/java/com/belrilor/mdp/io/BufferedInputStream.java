package com.belrilor.mdp.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * The BufferedInputStream reduces the number of read calls to a stream by
 * transferring data in blocks.  This decorator is particularly useful
 * when the over head of making a call to the base input stream is
 * high compared to the cost of a block transfer.  The buffer size
 * can be specified in the constructor, together with the InputStream
 * to decorate.
 */
public class BufferedInputStream extends InputStream 
{
    // PRIVATE FIELDS
    //---------------
    
    // Input stream connected to the device
    private InputStream is;
    
    // Maximum data block size read from the given stream
    private int bufferSize;
    
    // Byte array used as a temporary buffer to hold data transferred 
    // from the decorated input stream
    private byte[] buffer;
    
    // Position of the current byte in the buffer
    private int pos;
    
    // Number of bytes in the buffer
    private int count;
    
    
    /**
     * Create a new BufferedInputStream connected to an InputStream.
     * @param is An InputStream.
     * @param bufferSize The maximum number of bytes transferred each time
     *          buffer is filled.
     */ 
    public BufferedInputStream(InputStream is, int bufferSize) 
    {
        // Save data
        this.is = is;
        // bufferSize also caps each underlying read, so it must be positive or fillBuffer asks for
        // zero bytes and reports end of stream.
        this.bufferSize = bufferSize;
        
        // Create buffer
        this.buffer = new byte[bufferSize];
        this.pos = 0;
        this.count = 0;
    }
    
    
    /**
     * Reads a single byte from this stream and returns it as an integer in the 
     * range from 0 to 255. Returns -1 if the end of the stream has been reached.
     * Blocks until the input data is available, the end of the stream is detected, 
     * or an exception is thrown.
     * 
     * @return The next byte of data, or -1 if the end of the stream is reached.
     */
    public int read() throws IOException
    {
        // pos == count means every buffered byte has been handed out, so the next byte needs a
        // refill.
        if (this.pos == this.count) 
        {
            // The buffer is empty
            if (!fillBuffer())
            {
                // No more data to read
                return -1; 
            }
        }

        // Return next byte
        return this.buffer[this.pos++] & 0xFF;
    }
    
    
    /**
     * Reads up to len bytes of data from this input stream into an array of 
     * bytes. This method blocks until some input is available.
     * @return The number of bytes, or -1 at the end of the stream
     */
    public int read(byte buf[], int off, int len) throws IOException
    {
        int n;
        
        // Returns at most what is already buffered, refilling only when the buffer is empty, so
        // one call never issues more than one underlying read.
        if (this.pos == this.count)
        {
            // The buffer is empty
            if (!fillBuffer())
            {
                // No more data to read
                return -1; 
            }
        }

        // Copy the data from the buffer
        n = this.count - this.pos;
        // Example: 10 buffered bytes and len 4 copies 4 and leaves 6 for the next call.
        if (n > len)
        {
            // Copy len bytes
            n = len;
        }
        System.arraycopy(this.buffer, this.pos, buf, off, n);
        this.pos += n;
        
        return n;
    }
    

    /**
     * Returns an estimate of the number of bytes that can be read (or
     * skipped over) from this input stream without blocking by the next
     * invocation of a method for this input stream. The
     * next invocation might be the same thread or another thread.
     * A single read or skip of this many bytes will not block, but may read or
     * skip fewer bytes.
     * @return an estimate of the number of bytes that can be read (or skipped
     * over) from this input stream without blocking.
     * @exception IOException    if an I/O error occurs.
     */
    public int available() throws IOException
    {
        int n = this.count - this.pos;
        // Buffered bytes are counted in addition to the underlying estimate because they are no
        // longer in the decorated stream.
        return n + this.is.available();
    }


    /**
     * Closes the BufferedInputStream. Also closes the decorated InputStream.
     */
    public void close() throws IOException
    {
        // Sinalize buffer empty (but not end of file)
        this.pos = this.count;
        
        // Close the decorated InputStream
        this.is.close();
    }
    
    
    // PRIVATE METHODS
    //----------------
    
    // Fill the buffer of bytes read
    private boolean fillBuffer() throws IOException
    {
        int n;
        int size = this.bufferSize;

        // count becomes the number of unread bytes; pos is reset to 0 once they are moved to the
        // front.
        this.count -= this.pos;
        if (this.count > 0)
        {
            // This is not the first call, but the buffer has still some bytes
            // not read
            size = this.bufferSize - this.count;
            
            // Shift the unread bytes to the beggining of the buffer
            if (this.pos > 0)
            {
                System.arraycopy(this.buffer, this.pos, this.buffer, 0, this.count);
            }
        }
        
        this.pos = 0;
        // A result of -1 or 0 leaves count unchanged, so end of stream is reported only when no
        // unread bytes remain.
        n = this.is.read(this.buffer, this.count, size);
        if (n > 0)
        {
            // Some bytes were read, update count
            this.count += n;
        }
        
        return this.count > 0;
    }
}
