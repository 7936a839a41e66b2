/*
 * Reads the search suggestions SearchProvider gives for a term, through the app's ContentResolver
 * after the two titles are installed and a new process is started. The term is the last path
 * segment of the suggestion URI. The tests check the three columns, matching that ignores case,
 * one row for an entry found in several titles, no rows without a term, and the MIME type. They
 * also check that a query with a selection, selection arguments, a sort order or another path is
 * refused, and that every write is unsupported.
 */
package com.belrilor.android.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 15: the search suggestions that SearchProvider (authority "belrilor") gives the system search
 * for a term, read through the app's ContentResolver while the app itself is not running.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchProviderTest {
	/**
	 * The system's suggestion path under the provider's authority; each test appends the term as
	 * one more path segment.
	 */
	static final Uri SUGGEST = Uri.parse("content://belrilor/" + SearchManager.SUGGEST_URI_PATH_QUERY);

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final ContentResolver resolver = AppDriver.app().getContentResolver();

	@Before
	public void install() throws Exception {
		LinkJobsTest.writeTwoTitles(tmp.newFolder("titles"), tmp.newFolder("scratch"));
		AppDriver.installTitles(new java.io.File(tmp.getRoot(), "titles"));
		// The new process makes the provider read the installed titles while the app itself is not
		// running.
		AppDriver.newProcess();
	}

	private Cursor suggest(Uri uri) {
		return resolver.query(uri, null, null, null, null);
	}

	@Test
	public void aTermSuggestsItsEntryOnceForAllTitles() {
		// "GAMMA" in capitals matches Gamma. Both titles have it, yet one row comes back, whose
		// intent data is the entry's name.
		try (Cursor c = suggest(Uri.withAppendedPath(SUGGEST, "GAMMA"))) {
			assertArrayEquals(new String[] { BaseColumns._ID, SearchManager.SUGGEST_COLUMN_TEXT_1,
					SearchManager.SUGGEST_COLUMN_INTENT_DATA }, c.getColumnNames());
			assertEquals("both titles have Gamma", 1, c.getCount());
			c.moveToFirst();
			assertEquals("Gamma", c.getString(1));
			assertEquals("Gamma", c.getString(2));
		}
		try (Cursor c = suggest(Uri.withAppendedPath(SUGGEST, "drug b"))) {
			c.moveToFirst();
			assertEquals("an entry of another index", "Drug B", c.getString(1));
		}
		try (Cursor c = suggest(Uri.withAppendedPath(SUGGEST, "zeta"))) {
			assertEquals(0, c.getCount());
		}
		// The bare suggestion URI carries no term and gives an empty cursor.
		try (Cursor c = suggest(SUGGEST)) {
			assertEquals("no term, no suggestions", 0, c.getCount());
		}
		assertEquals(SearchManager.SUGGEST_MIME_TYPE, resolver.getType(Uri.withAppendedPath(SUGGEST, "beta")));
	}

	@Test
	public void suggestionsAreOnlyRead() {
		Uri beta = Uri.withAppendedPath(SUGGEST, "beta");
		// Each of selection, selection arguments and sort order on its own makes a query fail, as
		// does a path other than the suggestion path.
		assertThrows(IllegalArgumentException.class, () -> resolver.query(beta, null, "name=?", null, null));
		assertThrows(IllegalArgumentException.class, () -> resolver.query(beta, null, null, new String[] { "x" }, null));
		assertThrows(IllegalArgumentException.class, () -> resolver.query(beta, null, null, null, "name"));
		assertThrows(IllegalArgumentException.class,
				() -> suggest(Uri.parse("content://belrilor/topics/beta")));
		// Insert, update and delete are all refused with UnsupportedOperationException.
		assertThrows(UnsupportedOperationException.class, () -> resolver.insert(beta, new ContentValues()));
		assertThrows(UnsupportedOperationException.class, () -> resolver.update(beta, new ContentValues(), null, null));
		assertThrows(UnsupportedOperationException.class, () -> resolver.delete(beta, null, null));
	}
}
