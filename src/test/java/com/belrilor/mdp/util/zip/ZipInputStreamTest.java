package com.belrilor.mdp.util.zip;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * A download is unpacked the way DownloadItem.download does it: each entry read to its end
 * through ZipEntry.getInputStream, its CRC32 compared with the entry's CRC (for deflated
 * entries, the one of the data descriptor that follows the data).
 */
public class ZipInputStreamTest {

	/**
	 * 23 bytes * 50 = 1150 bytes of stored data.
	 */
	static final byte[] STORED_DATA = "K2K2 stored title data\n".repeat(50).getBytes(StandardCharsets.ISO_8859_1);
	/**
	 * 42 bytes * 300 = 12600 bytes, more than one 8 KB read, and repetitive enough to compress.
	 */
	static final byte[] DEFLATED_DATA = "deflated topic text, deflated topic text; ".repeat(300).getBytes(StandardCharsets.ISO_8859_1);

	/** A zip as the server sends it: a stored entry (sizes in the header), a deflated one (data descriptor), a stored one. */
	static byte[] zip() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// java.util.zip writes the archive. The package's own ZipInputStream, ZipEntry and CRC32,
		// which share those names, read it.
		try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(bytes)) {
			stored(out, "ztst.act", STORED_DATA);
			// No size or CRC is set, so ZipOutputStream puts them in a data descriptor after the
			// deflated data.
			out.putNextEntry(new java.util.zip.ZipEntry("WinCe/ztst.ttl"));
			out.write(DEFLATED_DATA);
			out.closeEntry();
			stored(out, "version.txt", "1.0.0".getBytes(StandardCharsets.ISO_8859_1));
		}
		return bytes.toByteArray();
	}

	static void stored(java.util.zip.ZipOutputStream out, String name, byte[] data) throws IOException {
		java.util.zip.ZipEntry e = new java.util.zip.ZipEntry(name);
		// A STORED entry needs its size and CRC before putNextEntry, or ZipOutputStream throws.
		e.setMethod(java.util.zip.ZipEntry.STORED);
		e.setSize(data.length);
		java.util.zip.CRC32 crc = new java.util.zip.CRC32();
		crc.update(data);
		e.setCrc(crc.getValue());
		out.putNextEntry(e);
		out.write(data);
		out.closeEntry();
	}

	/** Reads an entry to its end in 8 KB reads, then closes it; returns the data, checking the CRC as DownloadItem does. */
	static byte[] readChecked(ZipEntry ze) throws IOException {
		InputStream in = ze.getInputStream();
		CRC32 crc = new CRC32();
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		// The loop stops at the first read that returns -1 or 0.
		for (int n = in.read(buf); n > 0; n = in.read(buf)) {
			crc.update(buf, 0, n);
			data.write(buf, 0, n);
		}
		in.close();
		// For a deflated entry, getCrc is known only once its descriptor has been read, so the
		// check comes after the stream is drained.
		if (crc.getValue() != ze.getCrc())
			throw new IOException("The downloaded data is corrupted; please download again");
		return data.toByteArray();
	}

	@Test
	public void storedAndDeflatedEntriesComeOutWhole() throws IOException {
		ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(zip()));
		ZipEntry ze = zis.getZipEntry();
		assertEquals("ztst.act", ze.getName());
		assertArrayEquals(STORED_DATA, readChecked(ze));
		ze = zis.getZipEntry();
		assertEquals("WinCe/ztst.ttl", ze.getName());
		assertArrayEquals(DEFLATED_DATA, readChecked(ze));
		// Compression must have happened, and its size is known once the entry has been read.
		assertTrue(ze.getCompressedSize() > 0 && ze.getCompressedSize() < DEFLATED_DATA.length);
		ze = zis.getZipEntry();
		assertEquals("version.txt", ze.getName());
		assertEquals("1.0.0", new String(readChecked(ze), StandardCharsets.ISO_8859_1));
		// After the last entry, getZipEntry returns null instead of a directory record.
		assertNull("the central directory ends the entries", zis.getZipEntry());
		zis.close();
	}

	@Test
	public void anEntryLeftUnreadIsSkipped() throws IOException {
		ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(zip()));
		zis.getZipEntry();
		// Reading one byte and moving on makes getZipEntry skip the rest of the deflated data and
		// its descriptor.
		zis.getZipEntry().getInputStream().read();
		ZipEntry ze = zis.getZipEntry();
		assertEquals("version.txt", ze.getName());
		assertEquals("1.0.0", new String(readChecked(ze), StandardCharsets.ISO_8859_1));
	}

	@Test
	public void aCorruptedEntryFailsItsCrc() throws IOException {
		byte[] zip = zip();
		// flip a byte inside the stored data of the first entry (its data starts after the 30-byte header and the name)
		zip[30 + "ztst.act".length() + 100] ^= 0x01;
		ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(zip));
		try {
			readChecked(zis.getZipEntry());
			fail("corrupted data passed its CRC check");
		} catch (IOException expected) {
			// The message is the one that reaches the user, so its wording is checked too.
			assertTrue(expected.getMessage().contains("corrupted"));
		}
	}
}
