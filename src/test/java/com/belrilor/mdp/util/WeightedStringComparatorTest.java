package com.belrilor.mdp.util;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/**
 * The order of index and table of contents entries: punctuation, then digits, then letters,
 * with case and accents ignored; a prefix sorts first, and as typed input it matches.
 */
public class WeightedStringComparatorTest {

	private final WeightedStringComparator c = WeightedStringComparator.getInstance();

	@Test
	public void indexOrder() {
		String[] names = { "beta", "Éclair", "alpha2", "10 mg", "Alpha", "(note)", "Eclairs", "Zeta", "ébène" };
		Arrays.sort(names, c::compare);
		// Punctuation sorts before digits and digits before letters. "Éclair" sorts as "Eclair",
		// between "ébène" and "Eclairs".
		assertEquals(Arrays.asList("(note)", "10 mg", "Alpha", "alpha2", "beta", "ébène", "Éclair", "Eclairs", "Zeta"),
				Arrays.asList(names));
		assertEquals(0, c.compare("ÉCLAIR", "eclair"));
		assertTrue(c.compare("Zeta", "Éclair") > 0);
	}

	@Test
	public void typedInputMatchesTheEntriesItStarts() {
		// The second argument is the typed prefix: an entry that starts with it compares equal.
		assertEquals(0, c.comparePartial("Gamma", "ga"));
		assertTrue(c.compare("Gamma", "ga") > 0);
		// Typed input longer than the entry sorts the entry first.
		assertTrue(c.comparePartial("Ga", "gamma") < 0);
		assertTrue(c.comparePartial("Beta", "ga") < 0);
		// Only the first 5 characters are compared, and they differ only in case. The 6th is a
		// space against a hyphen.
		assertEquals(0, c.compare("Gamma ray", "GAMMA-ray", 5));
		assertTrue(c.compare("Gamma ray", "GAMMA-ray", 6) != 0);
	}
}
