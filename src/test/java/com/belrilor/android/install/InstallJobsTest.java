package com.belrilor.android.install;

import java.util.zip.CRC32;

public class InstallJobsTest {
	static final String DIGITS = "456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";

	/** A serial number as SerialNumber reads it: reseller, no flags, one 2-character product. */
	static String serial(String reseller, String product) {
		String rest = reseller + "4" + "4" + product;
		CRC32 crc = new CRC32();
		crc.update(rest.getBytes());
		int sum = (int) ((crc.getValue() ^ (crc.getValue() >>> 20)) & 0xFFFFF);
		StringBuilder plain = new StringBuilder();
		for (int i = 3; i >= 0; i--)
			plain.append(DIGITS.charAt((sum >> (5 * i)) & 31));
		plain.append(rest);
		StringBuilder written = new StringBuilder();
		int previous = 0;
		for (int i = 0; i < plain.length(); i++) {
			previous = (DIGITS.indexOf(plain.charAt(i)) + previous + i) & 31;
			written.append(DIGITS.charAt(previous));
		}
		return written.toString();
	}
}
