package com.belrilor.mdp.impl;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * ZLibInputStream. noWrapper set to true reads raw deflate data without
 * the zlib header and checksum.
 */
public class ZLibInputStreamImpl extends InflaterInputStream {

	public ZLibInputStreamImpl(InputStream is) {
		super(is);
	}

	public ZLibInputStreamImpl(InputStream is, boolean noWrapper) {
		super(is, new Inflater(noWrapper));
	}

	/**
	 * Reads until the specified size is met.
	 * @return the number of bytes read (an int)
	 */
	public int readFully(byte[] buffer, int size) throws IOException {
		int offset;
		int nRead = read(buffer, 0, size);
		for (offset = nRead; nRead > 0 && offset != size; ) {
			nRead = read(buffer, offset, size - offset);
			if (nRead > 0) {
				offset += nRead;
			}
		}
		return offset;
	}

}
