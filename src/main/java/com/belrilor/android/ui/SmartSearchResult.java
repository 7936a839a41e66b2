/*
 * Holds one search hit: a title, the ordinal of an index within that title, and an entry position,
 * and takes its display name from the IndexEntry.
 */
package com.belrilor.android.ui;

import com.belrilor.mdp.art.Data;
import com.belrilor.mdp.art.Index;
import com.belrilor.mdp.art.IndexEntry;
import com.belrilor.mdp.art.Title;

class SmartSearchResult extends Data {
	
	private Title title;
	private int indexOrdinal, ordinal;
	private IndexEntry entry;
	
	SmartSearchResult(Title title, int indexOrdinal, int ordinal, IndexEntry entry){
		this.title = title;
		this.indexOrdinal = indexOrdinal;
		this.ordinal = ordinal;
		this.entry = entry;
		
		// A null entry, as in SmartSearchTask's no-results marker, leaves displayName unset.
		if(entry != null) {
			displayName = entry.getDisplayName();
		}		
	}
	
	Title getTitle() {
		return title;
	}
	
	/**
	 * Resolved from the title on each call, so it needs a non-null title.
	 */
	Index getIndex() {
		return title.getIndex(indexOrdinal);
	}
	
	int getOrdinal() {
		return ordinal;
	}
	
	IndexEntry getIndexEntry() {
		return this.entry;
	}

	@Override
	protected void init(int unit) {
	}
}
