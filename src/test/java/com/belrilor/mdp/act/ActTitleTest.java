/*
 * Checks the title model that the app's readers build from TitleWriter's sample. The @Before step
 * writes the sample into a fresh temporary folder, installs it and loads it through DataSource, so
 * each test starts from its own loaded title. The tests cover index lookup and prefix search,
 * entries with one or several references, anchored links, the interaction map of the Drugs index,
 * and the shared topics of the check-box index.
 */
package com.belrilor.mdp.act;

import static org.junit.Assert.*;

import com.belrilor.android.ui.AppDriver;
import com.belrilor.android.ui.TitleWriter;
import com.belrilor.mdp.art.DataSource;
import com.belrilor.mdp.art.Index;
import com.belrilor.mdp.art.IndexEntry;
import com.belrilor.mdp.art.InteractionEntry;
import com.belrilor.mdp.art.InteractionMap;
import com.belrilor.mdp.art.LinkMatch;
import com.belrilor.mdp.art.Reference;
import com.belrilor.mdp.art.Title;

import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The title model read by the app's own readers (AndroidDataSource -> ActTitle, ActIndex,
 * ActReference, ActInteractionMap) from TitleWriter's sample: index lookups, references,
 * anchors, the interaction map and the check-box index.
 */
@RunWith(RobolectricTestRunner.class)
public class ActTitleTest {

	/**
	 * JUnit deletes the folder after each test, so no title data carries over between tests.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private Title title;

	@Before
	public void load() throws Exception {
		// writeSample returns the title's own folder, and installTitles is given the directory
		// that holds it.
		AppDriver.installTitles(TitleWriter.writeSample(tmp.newFolder("titles")).getParentFile());
		title = DataSource.getInstance().loadTitle(TitleWriter.DOC_ID);
		assertTrue(title instanceof ActTitle);
		assertEquals(TitleWriter.DISPLAY_NAME, title.getDisplayName());
	}

	@Test
	public void indexLookupFollowsTheIndexOrder() {
		Index main = title.getIndex("Main Index");
		assertEquals(3, main.getCount());
		// The Main Index holds Alpha, Beta and Gamma as ordinals 0 to 2, and lookup ignores case,
		// so "BETA" gives 1.
		assertEquals(1, main.ordinalOf("BETA"));
		// "Bz" sorts after "Beta" and before "Gamma", so the lookup lands on 2. "A" sorts before
		// "Alpha", so it gives 0.
		assertEquals(2, main.ordinalOf("Bz"));   // the first entry at or after the text
		assertEquals(0, main.ordinalOf("A"));
		assertEquals("Gamma", main.getEntry(main.ordinalOfPartial("gam")).getDisplayName());

		// The prefix search covers every index, and "drug c" matches only one entry, at ordinal 2
		// of Drugs. A search with no match returns null, not an empty array, and naming an index
		// limits the search to that index.
		LinkMatch[] matches = title.matchingPrefix("drug c");
		assertEquals(1, matches.length);
		assertEquals("Drugs", matches[0].getIndex().getDisplayName());
		assertEquals(2, matches[0].getOrdinal());
		assertNull(title.matchingPrefix("Omega"));
		assertEquals(1, title.matchingPrefix("gamma", "Main Index").length);
		assertNull(title.matchingPrefix("gamma", "Drugs"));
	}

	@Test
	public void anEntryWithTwoTargetsHasBothReferences() {
		Index main = title.getIndex("Main Index");
		IndexEntry gamma = main.getEntry(2);
		assertFalse(gamma.hasSingleReference());
		Reference[] refs = gamma.getReferences();
		assertEquals(2, refs.length);
		// References come in the order Details (t2) and then Summary (t3).
		assertEquals("Details", refs[0].getTopic().getDisplayName());
		assertEquals("Summary", refs[1].getTopic().getDisplayName());
		assertEquals("Introduction", main.getEntry(0).getSingleReference().getTopic().getDisplayName());
	}

	@Test
	public void anAnchorReferenceReachesItsTopicAndKeepsTheAnchor() {
		// the link "t3.htm#end" of t1.htm
		Reference ref = title.createReference("t3.htm#end", "t1.htm");
		assertEquals(TitleWriter.T3, ref.getOrdinal());
		assertEquals("Summary", ref.getTopic().getDisplayName());
		assertEquals("end", ref.getAnchor());
		// The url is relative to the title's pages, hence the "../" before the topic and its
		// anchor.
		assertEquals("../t3.htm#end", ref.getUrl());
		assertFalse(title.createReference("t2.htm", "t1.htm").hasAnchor());
	}

	@Test
	public void interactionMapFindsDrugAWithBButNotWithC() {
		Index drugs = title.getIndex("Drugs");
		assertTrue(drugs.isMapIndex());
		InteractionMap map = drugs.getInteractionMap();
		InteractionEntry[] ab = map.getInteractionEntries(new int[] { 0, 1 });
		assertEquals(1, ab.length);
		// The pair is compared as a set because the entry may store either drug as its source.
		assertEquals(Set.of("Drug A", "Drug B"), Set.of(ab[0].getSourceName(), ab[0].getDestinationName()));
		assertEquals(2, ab[0].getSeverity());
		assertEquals(1, ab[0].getSignificance());
		assertEquals("A-B Interaction", ab[0].getTopic().getDisplayName());
		// Drug A (0) and Drug C (2) have no entry, so Drug C has no interacting entries, while
		// Drug A has one (Drug B).
		assertEquals(0, map.getInteractionEntries(new int[] { 0, 2 }).length);
		assertEquals(1, map.getInteractingEntries(0).length);
		assertEquals(0, map.getInteractingEntries(2).length);
	}

	@Test
	public void checkBoxIndexEntriesShareTheirCommonTopic() {
		Index findings = title.getIndex("Findings");
		assertTrue(findings.isCheckIndex());
		assertFalse(title.getIndex("Main Index").isCheckIndex());
		// Cough (t1, t2) and Fever (t2, t3): CheckResultActivity counts hits by reference id
		Set<Object> cough = ids(findings.getEntry(0)), fever = ids(findings.getEntry(1));
		// The intersection keeps only the ids of references that both entries share. A reference
		// created for t2.htm with no base page has the same id, so the only shared topic is t2.
		cough.retainAll(fever);
		assertEquals(Set.of(title.createReference("t2.htm", null).getId()), cough);
	}

	static Set<Object> ids(IndexEntry entry) {
		Set<Object> ids = new HashSet<>();
		for (Reference r : entry.getReferences())
			ids.add(r.getId());
		return ids;
	}
}
