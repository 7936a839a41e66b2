/*
 * Reads strings from a pool that starts stringPoolOffset bytes into a title stream, moving forward
 * through one open stream. offset is the position relative to the pool start, or -1 when closed.
 * Reading behind it reopens the stream, and a failure closes it and returns null.
 */
package com.belrilor.mdp.act;

import com.belrilor.mdp.art.DataSource;

/**
 * Provides efficient random access to reading name strings.
 */
final class StringPoolReader {

    private ActTitle title;
    private String dsId;
    private int stringPoolOffset;
    private String suffix;
    private ActDataInputStream is = null;
    int offset = -1;


    StringPoolReader(ActTitle title, String dsId,
		     String suffix, int stringPoolOffset) {
	this.title = title;
	this.dsId = dsId;
	this.suffix = suffix;
	this.stringPoolOffset = stringPoolOffset;
    }


    void reset() {
	close();
	try {
	    is = title.openDataInputStream(dsId, suffix);
	    is.skipBytes(stringPoolOffset);
	    offset = 0;
	} catch (Exception e) {
	    close();
	}
    }

    
    void close() {
	DataSource.close(is);
	offset = -1;
    }


    String readString(int offset) {
	String s = null;
	if (this.offset == -1 || offset < this.offset) {
	    reset();
	}
	try {
	    is.skipBytes(offset - this.offset);
	    s = is.readZeroTerminatedString();
	    // Reading abc at 10 leaves offset 14, so a later read at 5 reopens the stream.
	    this.offset = offset + s.length() + 1;
	} catch (Exception e) {
	    close();
	}
	return s;
    }


    String readString(int offset, int length) {
	if (this.offset == -1 || offset < this.offset) {
	    reset();
	}
	String s = null;
	try {
	    is.skipBytes(offset - this.offset);
	    // The position moves before the read, by the same length+1 bytes that are requested.
	    this.offset = offset + length + 1;
	    s = is.readWinCEString(length + 1);
	} catch (Exception e) {
	    close();
	}
	return s;
    }


    byte[] readStringBytes(int offset, int length) {
	if (this.offset == -1 || offset < this.offset) {
	    reset();
	}
	byte[] buf = null;
	try {
	    is.skipBytes(offset - this.offset);
	    this.offset = offset + length + 1;
	    buf = is.readWinCEStringBytes(length + 1);
	} catch (Exception e) {
	    close();
	}
	return buf;
    }

}
