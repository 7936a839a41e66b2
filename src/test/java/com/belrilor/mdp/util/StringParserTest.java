package com.belrilor.mdp.util;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * StringParser keeps the empty tokens between two delimiters (form fields, escaped commas)
 * unless told not to (e-mail address lists).
 */
public class StringParserTest {

	@Test
	public void emptyFieldsKeepTheirPlace() {
		// a form var: name|label|type|help|value|choices with an empty help and empty choices
		StringParser st = new StringParser("a|First value|FLOAT||2|", "|");
		assertEquals(6, st.countTokens());
		String[] fields = new String[6];
		for (int i = 0; i < 6; i++)
			fields[i] = st.nextToken();
		assertArrayEquals(new String[] { "a", "First value", "FLOAT", "", "2", "" }, fields);
		assertFalse(st.hasMoreTokens());
		// Reading past the end gives null, not an exception.
		assertNull(st.nextToken());
		// Empty and null input give no tokens at all, not one empty token.
		assertEquals(0, StringParser.split("", ",").length);
		assertEquals(0, StringParser.split(null, ",").length);
	}

	@Test
	public void doubledCommaIsACommaInsideAKeyValueList() {
		// KeyValueTokenizer rests on the empty token that ",," gives
		KeyValueTokenizer kv = new KeyValueTokenizer("name=Smith,, John,city=Paris,zip=");
		assertEquals("Smith, John", kv.getValue("name"));
		assertEquals("Paris", kv.getValue("city"));
		assertEquals("", kv.getValue("zip"));
		assertNull(kv.getValue("nam"));
	}

	@Test
	public void addressListsSkipEmptyTokens() {
		// ";" and "," both separate addresses, and empty entries are skipped. The result is joined
		// with "," and no spaces.
		assertTrue(EmailValidator.isValidEmailAddresses(" a@b.com;; c.d@e-f.org ,"));
		assertEquals("a@b.com,c.d@e-f.org", EmailValidator.getCommaSeparatedEmailAddresses(" a@b.com;; c.d@e-f.org ,"));
		assertFalse(EmailValidator.isValidEmailAddresses("a@b.com, not-an-address"));
		// Separators alone are not a valid list.
		assertFalse(EmailValidator.isValidEmailAddresses(" ;, "));
	}
}
