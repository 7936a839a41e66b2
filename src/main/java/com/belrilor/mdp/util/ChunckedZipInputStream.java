package com.belrilor.mdp.util;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Reads a string pool that is stored compressed in chunks, such as the
 * formulary's plan.fsp. The pool is the concatenation of the uncompressed
 * chunks; its strings are ISO-8859-1 bytes ended by a 0 byte, and are found
 * by their offset in the uncompressed pool.
 * <p>
 * Each chunk in the file is:
 * <pre>
 *   int32 (big-endian)  uncompressed length of the chunk
 *   int32 (big-endian)  compressed length n of the chunk
 *   n bytes             the chunk, compressed as a zlib stream (RFC 1950)
 * </pre>
 * and the chunks follow each other to the end of the file. A string may
 * continue from one chunk into the next.
 * <p>
 * The stream reads forward only: offsets must be asked for in increasing
 * order. Whole chunks before the asked offset are skipped without being
 * inflated.
 */
public class ChunckedZipInputStream
{
	private DataInputStream is;

	// the current chunk, uncompressed
	private byte[] chunk = new byte[0];
	// offset in the pool of the first byte of the current chunk
	private long chunkStart = 0;
	// offset in the pool of the next byte to read
	private long position = 0;

	public ChunckedZipInputStream(DataInputStream is)
	{
		this.is = is;
	}

	/**
	 * @return the string at offset in the uncompressed pool.
	 * @throws IOException if offset lies before a string already read, or
	 *         past the end of the pool, or the data is damaged.
	 */
	public String readStringAtOffset(long offset) throws IOException
	{
		// Chunks that are passed are not kept, so the stream cannot go back. An offset equal to
		// position, just after the last string's 0 byte, is allowed.
		if (offset < position)
			throw new IOException("ChunckedZipInputStream: offset " + offset
				+ " lies before the current position " + position);
		position = offset;

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		while (true)
		{
			// Running past the end of the chunk fetches the next one, which lets a string continue
			// across a chunk boundary.
			if (position >= chunkStart + chunk.length)
			{
				nextChunk();
				continue;
			}
			byte b = chunk[(int)(position - chunkStart)];
			position++;
			if (b == 0)
				break;
			bytes.write(b);
		}
		return new String(bytes.toByteArray(), "ISO-8859-1");
	}

	/**
	 * Moves to the chunk that holds position, inflating only that one.
	 */
	private void nextChunk() throws IOException
	{
		if (is == null)
			throw new IOException("ChunckedZipInputStream: the stream is closed");

		// The new chunk begins in the pool where the current one ended.
		long nextStart = chunkStart + chunk.length;
		chunk = new byte[0];
		chunkStart = nextStart;
		while (true)
		{
			int length;
			int compressedLength;
			try
			{
				length = is.readInt();
				compressedLength = is.readInt();
			}
			catch (EOFException e)
			{
				// The file ends before any chunk reaches position.
				throw new IOException("ChunckedZipInputStream: offset " + position
					+ " lies past the end of the pool");
			}
			// Negative lengths would make the arrays below fail, so they are reported as damaged
			// data. A chunk of length 0 is always skipped.
			if (length < 0 || compressedLength < 0)
				throw new IOException("ChunckedZipInputStream: bad chunk header");

			// Chunks that end at or before position are skipped without being inflated. With
			// 1000-byte chunks and position 2500, two are skipped, and the third, starting at
			// 2000, is inflated.
			if (position >= chunkStart + length)
			{
				// the chunk lies wholly before position
				is.skipBytes(compressedLength);
				chunkStart += length;
				continue;
			}

			byte[] compressed = new byte[compressedLength];
			is.readFully(compressed);
			chunk = inflate(compressed, length);
			return;
		}
	}

	private static byte[] inflate(byte[] compressed, int length) throws IOException
	{
		Inflater inflater = new Inflater();
		try
		{
			inflater.setInput(compressed);
			byte[] data = new byte[length];
			int n = 0;
			while (n < length)
			{
				int count = inflater.inflate(data, n, length - n);
				// inflate returns 0 without progress when the stream has ended, needs more input
				// or needs a dictionary. Stopping then avoids an endless loop, and the length
				// check below reports the short chunk.
				if (count == 0 && (inflater.finished() || inflater.needsInput() || inflater.needsDictionary()))
					break;
				n += count;
			}
			if (n != length)
				throw new IOException("ChunckedZipInputStream: chunk is shorter than its length");
			return data;
		}
		catch (DataFormatException e)
		{
			throw new IOException("ChunckedZipInputStream: " + e.getMessage());
		}
		finally
		{
			// Frees the inflater's native memory at once, also when inflating fails.
			inflater.end();
		}
	}

	public void close()
	{
		// A second call does nothing, and later reads fail with "the stream is closed". Errors
		// from closing are ignored.
		if (is != null)
		{
			try
			{
				is.close();
			}
			catch (IOException e)
			{
			}
			is = null;
		}
	}
}
