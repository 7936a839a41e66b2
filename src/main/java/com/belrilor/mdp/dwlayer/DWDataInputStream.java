package com.belrilor.mdp.dwlayer;

import com.belrilor.mdp.util.EncodingConversions;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 *  Provides method to read the data type which was written out with by DWDataOutputStream
 */

public class DWDataInputStream extends DataInputStream {
    
    /**
     * Constructs a new DataInputStream
     * @param in the source InputStream
     */
    public DWDataInputStream(InputStream in) {
        super(in);
    }

    /**
     * reads the string with iso-8859-1 encoding
     * @return the decoded string
     */
    public String readISOString() throws IOException {
        // Length prefix written by DWDataOutputStream.writeISOString, counted in bytes.
        int len = super.readInt();
		//reject implausibly large lengths
		if (len < 0 || len > 655350) {
            throw new IOException("String too large");
		}

        byte[] data = new byte[len];
        // readFully throws EOFException if the stream ends before len bytes.
        super.readFully(data);
        return new String(EncodingConversions.iso8859ToUnicode(data, 0, data.length));
    }
}
