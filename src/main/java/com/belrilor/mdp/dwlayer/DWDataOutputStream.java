package com.belrilor.mdp.dwlayer;

import com.belrilor.mdp.util.EncodingConversions;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 *  Provides method to write data which is not directly supported by the DataOutputStream
 */

public class DWDataOutputStream extends DataOutputStream {
    
    /**
     * Constructs a new DataOutputStream
     * @param out the underlying output stream
     */
    public DWDataOutputStream(DataOutputStream out) {
        super(out);
    }
    
    /**
     * writes the string with iso-8859-1 encoding, preceded by its byte length
     * @param str the string to write
     */
    public void writeISOString(String str) throws IOException {
        // Each character becomes one byte, so the prefix is a byte count that readISOString reads
        // back; a null string is passed straight to the converter.
        byte[] data = EncodingConversions.unicodeToISO8859Bytes(str);
        // Uses a 4-byte int rather than writeUTF's 2-byte prefix, but the reader refuses lengths
        // above 655350.
        super.writeInt(data.length);
        super.write(data);
    }

}
