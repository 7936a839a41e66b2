package com.belrilor.mdp.tracking;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Base class for the metric clients.
 */
public abstract class MetricClient {
    /**
     * Returns this client's unique ID.
     *
     * @return the ID
     */
    public abstract byte getId();

    /**
     * Writes an document ID.
     *
     * @param dos the data output stream
     * @param documentId the document ID
     * @throws IOException if an I/O failure occurs
     */
    protected static void writeDocumentId(DataOutputStream dos, String documentId) throws IOException {
        // The document ID field is always exactly 8 bytes: the first 8 characters, each truncated
        // to its low byte, then zero padding. A null ID gives 8 zero bytes, and "AB" gives 'A','B'
        // plus six zeros.
        int i, n;

        n = 0;

        if (documentId != null) {
            n = documentId.length();
            if (n > 8) n = 8;

            for (i = 0; i < n; i++) {
                // The cast keeps only the low 8 bits of each char, so characters above 0xFF lose
                // their high bits.
                dos.writeByte((byte) documentId.charAt(i) & 0xff);
            }
        }

        for (i = n; i < 8; i++) {
            dos.writeByte(0);
        }
    }
}
