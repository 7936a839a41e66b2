package com.belrilor.mdp.io;

import java.io.IOException;
import java.io.InputStream;

/** 
 * An PartialInputStream limits the number of bytes that can be read
 * from the underline stream by a maximum len bytes. An PartialInputStream
 * is used when the size of the content in a document is known and the
 * client wants to read only this content without buffering.
 */
final public class PartialInputStream extends InputStream 
{
    // Underlying stream where data is read from.
    private InputStream is;

    // Total number of bytes to read from the stream
    private long end;
    
    // Whether close skips to the limit instead of closing the underlying stream
    private boolean skipInsteadOfClose;
    
    // Total number of bytes read so far.
    private long streampos;
    

    /**
     * Create a new PartialInputStream connected to an InputStream.
     * 
     * @param is An InputStream.
     * @param len A limit for the number of bytes that can be read from is.
     */ 
    public PartialInputStream(InputStream is, long len) {
    	initialize(is, len, false);
    }

    /** 
     * Create a new PartialInputStream connected to an InputStream.
     * 
     * @param is An InputStream.
     * @param len A limit for the number of bytes that can be read from is.
     * @param skipInsteadOfClose Should this stream skip to end of inner stream
     * on close rather than close the inner stream?
     */ 
    public PartialInputStream(InputStream is, long len, boolean skipInsteadOfClose) {
        initialize(is, len, skipInsteadOfClose);
    }


    private void initialize(InputStream is, long len, boolean skip) {
        this.is = is;
        // end is a byte budget counted from the current position of is, not an absolute offset.
        this.end = len;
        this.skipInsteadOfClose = skip;
        this.streampos = 0;
    }

    /**
     * Returns the number of bytes that can be read (or skipped over) from this 
     * InputStream.
     * 
     * @return The number of bytes that can be read from this InputStream.
     * Never returns a value greater than Integer.MAX_VALUE.
     */
    public int available() {
        long avail = end - streampos;
        
        // available() returns an int, so budgets above Integer.MAX_VALUE are clamped to it.
        if (avail > Integer.MAX_VALUE) {
            avail  = Integer.MAX_VALUE;
        }
        
        return (int)avail;
    }
    
   
    /**
     * Reads a single byte from this stream and returns it as an integer in the 
     * range from 0 to 255. Returns -1 if the end of the stream has been reached.
     * Blocks until the input data is available, the end of the stream is detected, 
     * or an exception is thrown.
     * 
     * @return The next byte of data, or -1 if the end of the stream is reached.
     */
    public int read() throws IOException {
        if (streampos == end) {
            return -1;
        }
        else {
            // Locking on the shared inner stream keeps reads through several wrappers of the same
            // stream from interleaving.
            synchronized (is) {
                // streampos is incremented before the read, so a -1 from the inner stream still
                // uses up one byte of the budget.
                streampos++;
                return is.read();
            }
        }
    }
    
   
    /**
     * Reads up to len bytes of data from this input stream into an array of 
     * bytes. This method blocks until some input is available.
     * 
     * @return The number of bytes, or -1 at the end of the stream.
     */
    public int read(byte[] buf, int off, int len) throws IOException {
        // Do not read more than the remaining bytes (not to break the limit len)
        if (len > end - streampos) {
            // The cast is safe here because the remaining budget is smaller than the int len.
            len = (int)(end - streampos);
            
            if (len == 0) {
                // The budget is used up, so this reports end of stream even if the inner stream
                // has more data.
                return -1;
            }
        }
        
        synchronized (is) {
            int cbRead = is.read(buf, off, len);
            // Only a positive count is added, so a -1 or 0 result leaves the position unchanged.
            if( cbRead > 0 ) streampos += cbRead;
            return cbRead;
        }
    }
	
	
	/**
	 * Skip the specified number of bytes on this input stream.
	 * @param n    the number of bytes to ignore.
	 * @return the actual number of bytes skipped.
	 */
	public long skip(long n) throws IOException
	{
        if (n < 0) {
            throw new IllegalArgumentException();   
		}
        if (n > end - streampos) {
            // Do not break the limit trying to skip more than available bytes
        	n = (end - streampos);
        }

        long skippedBytes = is.skip(n);
        // The inner skip may skip fewer bytes than requested, and only the bytes actually skipped
        // are counted.
        streampos += skippedBytes;
        
        return skippedBytes;
	}
    
    /**
     * Closes the PartialInputStream. Either skips to the limit or closes the
     * underlying InputStream, depending on skipInsteadOfClose.
     */
    public void close() throws IOException {
        if (skipInsteadOfClose) {
            // Leaves the shared stream positioned just past this part, so the caller can read what
            // follows. Skips repeatedly until the limit is reached or the inner stream ends.
            while (streampos < end) {
                if (skip(end - streampos) <= 0 && read() < 0) {
                    break;
                }
            }
        }
        else {
            is.close();
        }
    }
}
