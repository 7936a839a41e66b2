/*
 * Serves search suggestions to the platform search framework. query accepts only suggestion URIs
 * under AUTHORITY and takes the last path segment, lower-cased, as the search term. It then
 * searches every title held by the controller's title manager and returns one cursor row per
 * distinct display name. performSearch gathers titles through getAllTitles, asks each title for
 * keyword matches in getSearchResults, and collapses results that share a display name. insert,
 * update and delete are refused.
 */
package com.belrilor.android.ui;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import com.belrilor.mdp.art.Data;
import com.belrilor.mdp.art.Index;
import com.belrilor.mdp.art.IndexEntry;
import com.belrilor.mdp.art.LinkMatch;
import com.belrilor.mdp.art.Title;
import com.belrilor.mdp.art.TitleGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Contains SearchProvider and SmartSearchResult.
 * If want to use in a different application, change the AUTHORITY variable at beginning of the class  
 */
public class SearchProvider extends ContentProvider
{
	private static final int SEARCH_SUGGEST = 0;
	private static final int SHORTCUT_REFRESH = 1;
	/**
	 * sURIMatcher is built from this value during class initialization, right after this
	 * initializer runs, so assigning AUTHORITY later does not change which URIs match.
	 */
	public static String AUTHORITY = "belrilor";

	private static final UriMatcher sURIMatcher = buildUriMatcher();
	/**
	 * The column order must match columnValuesOfResult: id, display text, then intent data.
	 */
	private static final String[] COLUMNS =
	{
			BaseColumns._ID, SearchManager.SUGGEST_COLUMN_TEXT_1,
			SearchManager.SUGGEST_COLUMN_INTENT_DATA
	};

	private static UriMatcher buildUriMatcher()
	{
		UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
		matcher.addURI(AUTHORITY,	 SearchManager.SUGGEST_URI_PATH_QUERY,	SEARCH_SUGGEST);
		matcher.addURI(AUTHORITY,	 SearchManager.SUGGEST_URI_PATH_QUERY + "/*",	SEARCH_SUGGEST);

		return matcher;
	}

	public boolean onCreate()
	{
		return true;
	}

	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		// Suggestions take their term only from the URI, so any selection, selection arguments or
		// sort order is rejected.
		if (!TextUtils.isEmpty(selection))
		{
			throw new IllegalArgumentException("selection not allowed for " + uri);
		}
		if (selectionArgs != null && selectionArgs.length != 0)
		{
			throw new IllegalArgumentException("selectionArgs not allowed for " + uri);
		}
		if (!TextUtils.isEmpty(sortOrder))
		{
			throw new IllegalArgumentException("sortOrder not allowed for " + uri);
		}
		Cursor search = null;
		switch (sURIMatcher.match(uri))
		{

			case SEARCH_SUGGEST :
			{
				String query = null;
				// The bare path has one segment, so query stays null and getSuggestions returns an
				// empty cursor. The segments [search_suggest_query, Heart] give the term "heart".
				if (uri.getPathSegments().size() > 1)
				{
					query = uri.getLastPathSegment().toLowerCase();
				}
				search = getSuggestions(query, projection);
				break;
			}
			case SHORTCUT_REFRESH :
			{
				String shortcutId = null;
				if (uri.getPathSegments().size() > 1)
				{
					shortcutId = uri.getLastPathSegment();
				}
				search = refreshShortcut(shortcutId, projection);
				break;
			}

			default :
			{
				throw new IllegalArgumentException("Unknown URL " + uri);
			}

		}
		return search;
	}

	private Cursor getSuggestions(String query, String[] projection)
	{
		MatrixCursor cursor = new MatrixCursor(COLUMNS);
		if (query != null)
		{
			// initialize runs before every non-null search, because performSearch reads the titles
			// through the controller.
			Controller.getController().initialize();
			List<SmartSearchResult> results = performSearch(query);
			for (SmartSearchResult result : results)
			{
				cursor.addRow(columnValuesOfResult(result));

			}
		}
		return cursor;
	}

	private Object[] columnValuesOfResult(SmartSearchResult result)
	{
		// The display name serves both as the row text and as the intent data handed back when a
		// suggestion is chosen.
		return new String[] {result.getId(), result.getDisplayName(), result.getDisplayName()};
	}

	// not supported for now
	private Cursor refreshShortcut(String shortcutId, String[] projection)
	{
		return null;
	}

	public String getType(Uri uri)
	{
		switch (sURIMatcher.match(uri))
		{
			case SEARCH_SUGGEST :
				return SearchManager.SUGGEST_MIME_TYPE;
			default :
				throw new IllegalArgumentException("Unknown URL " + uri);
		}
	}

	public Uri insert(Uri uri, ContentValues values)
	{
		throw new UnsupportedOperationException();
	}

	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		throw new UnsupportedOperationException();
	}

	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * A later put overwrites an earlier one with the same display name, so among duplicates the
	 * result from the last title visited wins. The returned list follows HashMap iteration, so its
	 * order is unspecified. An exception ends the search and is logged, but the results gathered
	 * so far are still returned.
	 */
	private List<SmartSearchResult> performSearch(String searchTerm)
	{
		// performing search on titles
		Map<String, SmartSearchResult> searchResults = new HashMap<String, SmartSearchResult>();
		try
		{
			List<Title> titlesToSearch = getAllTitles();
			// getAllTitles returns the titles reversed, so walking the list backwards visits
			// groups and titles in stored order. Groups G0{a,b} and G1{c,d} give the list
			// [d,c,b,a] and the visiting order a, b, c, d.
			for (int i = titlesToSearch.size() - 1; i >= 0; i--)
			{
				Title title = titlesToSearch.get(i);
				List<SmartSearchResult> partialSearchResults = getSearchResults(title, searchTerm);
				for (SmartSearchResult searchResult : partialSearchResults)
				{
					searchResults.put(searchResult.getDisplayName(), searchResult);
				}
			}
		}
		catch (Exception e)
		{
			Log.w("Art SearchProvider", "SearchProvider.performSearch: ", e);
		}
		return new ArrayList<SmartSearchResult>(searchResults.values());
	}

	private List<Title> getAllTitles()
	{
		List<Title> allTitles = new ArrayList<Title>();
		Controller controller = Controller.getController();
		TitleGroup[] titleGroups = controller.getTitleManager().getLinkGroups();
		for (int i = titleGroups.length - 1; i >= 0; i--)
		{// Iterates through title groups
			Title[] titles = titleGroups[i].getTitles();
			for (int j = titles.length - 1; j >= 0; j--)
			{// Iterates through titles in a group
				allTitles.add(titles[j]);
			}

		}
		return allTitles;

	}

	/**
	 * For each keyword match, collects the matched entry and then every following entry in the
	 * same index while its display name still partially matches the keyword. A match at ordinal 5,
	 * with entries 6 and 7 matching and 8 not, gives results for 5, 6 and 7.
	 */
	private ArrayList getSearchResults(Title title, String searchKeyword)
	{
		LinkMatch[] matches = title.matchingKeywords(new String[] {searchKeyword});

		ArrayList searchResult = new ArrayList();
		if (matches != null)
		{
			for (LinkMatch linkMatch : matches)
			{
				Index index = linkMatch.getIndex();
				// Stores the index's position within the title so that getIndex can later look the
				// index up through title.getIndex.
				int indexNo = title.getIndexPosition(index);
				int ordinal = linkMatch.getOrdinal();
				IndexEntry entry = index.getEntry(ordinal);
				// The do-while adds the first entry without checking it. The SmartSearchResult
				// constructor accepts a null entry and then leaves displayName unset.
				do
				{
					searchResult.add(new SmartSearchResult(title, indexNo, ordinal, entry));
					ordinal = ordinal + 1;
					entry = index.getEntry(ordinal);
				}
				while (entry != null && entry.compareDisplayNamePartial(searchKeyword) == 0);
			}
		}
		return searchResult;
	}

	private static class SmartSearchResult extends Data
	{
		private Title title;
		private int indexOrdinal;
		private int ordinal;
		private IndexEntry entry;

		SmartSearchResult(Title title, int indexOrdinal, int ordinal, IndexEntry entry)
		{
			this.title = title;
			this.indexOrdinal = indexOrdinal;
			this.ordinal = ordinal;
			this.entry = entry;
			if (entry != null)
			{
				// displayName is inherited from Data and is set only when an entry exists.
				this.displayName = entry.getDisplayName();
			}
		}

		public String getId()
		{
			// The decimal string of hashCode becomes the cursor's _ID column.
			return Integer.toString(this.hashCode());
		}

		Title getTitle()
		{
			return title;
		}

		Index getIndex()
		{
			return title.getIndex(indexOrdinal);
		}

		int getOrdinal()
		{
			return ordinal;
		}

		IndexEntry getIndexEntry()
		{
			return entry;
		}

		protected void init(int unit)
		{
		}
	}
}
