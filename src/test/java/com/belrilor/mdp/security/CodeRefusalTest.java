package com.belrilor.mdp.security;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Serial numbers and unlock codes that are malformed, or whose checksum does not match, are
 * refused. The codes here are well formed apart from a checksum left at 0 (never computed):
 * none of them is a working code.
 */
public class CodeRefusalTest {

	static final String DIGITS = Scramble.DIGITS;

	/** The written (scrambled) form of a plain code, as Scramble's class comment describes it. */
	public static String written(String plain) {
		StringBuilder sb = new StringBuilder();
		int previous = 0;
		for (int i = 0; i < plain.length(); i++) {
			// Each digit's index is shifted by the previous written value and by its position,
			// modulo 32. For example, index 3 at position 2 after a written 30 gives (3 + 30 + 2)
			// & 31 = 3.
			int value = (DIGITS.indexOf(plain.charAt(i)) + previous + i) & 31;
			sb.append(DIGITS.charAt(value));
			// The chaining means that changing one plain character changes every written character
			// after it.
			previous = value;
		}
		return sb.toString();
	}

	/** One product: flags 0 (2-character product id), id "4A". */
	static final String BUNDLE = "44A";
	/** One product: flags 1 (3-character product id), id "444"; an even length, as an unlock code needs. */
	static final String BUNDLE3 = "5444";

	/**
	 * A well-formed unlock code for one product with a checksum left at 0, never computed:
	 * expiration 2030-01-01, written as (year - 2000) * 10000 + month (0-based) * 100 + day.
	 */
	public static String unlockCodeWithWrongChecksum() {
		// 30 * 10000 + 0 * 100 + 1 = 300001. It fits in 4 base-32 digits, since 32^4 = 1048576.
		return written("4444" + Scramble.toBase32String(30 * 10000 + 0 * 100 + 1, 4) + BUNDLE3);
	}

	static void refusedSerial(String s) {
		try {
			new SerialNumber(s);
			fail("serial number accepted: " + s);
		} catch (IllegalEncodingException expected) {
		}
	}

	@Test
	public void malformedSerialNumbersAreRefused() {
		refusedSerial("");
		refusedSerial("----");
		refusedSerial("ABCD-1234-EFGH");     // 0-3 are not in the alphabet
		refusedSerial(written("4444BT4"));   // too short to hold a product
		// The trailing "5" gives an odd length that is not padded with '4'.
		refusedSerial(written("4444BT4" + BUNDLE + "5"));   // odd length not padded with '4'
	}

	@Test
	public void aSerialNumberWithAWrongChecksumIsRefused() {
		String serial = written("4444" + "BT" + "4" + BUNDLE);
		refusedSerial(serial);
		// The same serial in lower case, grouped in fours with dashes, is still refused. The
		// refusal comes from the checksum, not from the layout.
		refusedSerial(serial.toLowerCase().replaceAll("(....)", "$1-"));
	}

	@Test
	public void malformedUnlockCodesAreInvalidAndCheckNothing() {
		String expiration = Scramble.toBase32String(30 * 10000 + 0 * 100 + 1, 4);
		// null is included: it must give an invalid code, not an exception.
		String[] codes = { null, "", "not a code!", written("4444" + "4444"),
				written("4444" + "ZZZZ" + BUNDLE3) /* expiration month out of range */,
				written("4444" + expiration + "Z444") /* product flags out of range */,
				written("4444" + expiration + "54") /* product id cut short */ };
		for (String s : codes) {
			UnlockCode code = new UnlockCode(s);
			assertFalse(s, code.isValid());
			// A malformed code fails the checksum check for any device id.
			assertFalse(s, code.isChecksumValid("A123456789"));
			assertNull(s, code.getNormalizedString());
			assertNull(s, code.decodeBundleString());
		}
	}

	@Test
	public void anUnlockCodeWithAWrongChecksumUnlocksNothing() {
		UnlockCode code = new UnlockCode(unlockCodeWithWrongChecksum());
		assertTrue("well formed", code.isValid());
		assertEquals(1, code.decodeBundleString().length);
		assertFalse(code.isChecksumValid("A123456789"));
		// A lower-case device id does not make the code fit either.
		assertFalse(code.isChecksumValid("a123456789"));
	}
}
