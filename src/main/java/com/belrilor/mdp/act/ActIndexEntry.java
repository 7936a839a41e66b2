/*
 * Holds one entry of an index page and loads its references lazily. The lazy constructor packs the
 * index ordinal into the top byte of indexPosAndcount and the reference count into the low three
 * bytes, and keeps offset; init then asks that index to load the references. Unit 65536 also loads
 * reference names when there is more than one reference.
 */
package com.belrilor.mdp.act;

import com.belrilor.mdp.art.Index;
import com.belrilor.mdp.art.IndexEntry;
import com.belrilor.mdp.art.Reference;

/**
 * Represents one entry in one of the index pages in an Act title.
 */

final class ActIndexEntry extends IndexEntry
{
    public ActTitle getTitle()
    {
	return title;
    }
    
    public boolean hasSingleReference()
    {
	// Only the low 24 bits are the count, so the packed index ordinal does not affect this test.
	return ((indexPosAndcount & 0x00FFFFFF) == 1);
    }
    
    public Reference getSingleReference()
    {
	final Reference ref;
	if ((indexPosAndcount & 0x00FFFFFF) == 1) {
	    checkInit(65536);
	    references[0].setNotifications(getNotifications());
	    ref = references[0];
	} else {
	    ref = null;
    	}
	return ref;
    }
    
    protected void init(int unit)
    {
	switch (unit) {
	case 65536:
	    if (references == null) {
		// The unsigned shift keeps ordinals 128 to 255 positive; for example 0x03000005 gives
		// index 3 and count 5.
		ActIndex index = (ActIndex)title.getIndex(indexPosAndcount >>> 24);
		references = index.loadReferences(indexPosAndcount & 0x00FFFFFF, offset);
	    }
	    if ((indexPosAndcount & 0x00FFFFFF) > 1) {
		title.loadReferenceNames((ActReference[])(ActReference[])references);
	    }
	    initDone(65536);
	    break;
	case 536870912:
	    if (references == null) {
		ActIndex index = (ActIndex)title.getIndex(indexPosAndcount >>> 24);
		references = index.loadReferences(indexPosAndcount & 0x00FFFFFF, offset);
	    }
	    initDone(536870912);
	    break;
	default:
	    throw new RuntimeException(getClass() + ": Unexpected lazy initialization: " + unit);
	}
    }
    
    ActIndexEntry(ActTitle title, Index index, int ordinal, String displayName, ActReference[] references)
    {
	this.title = title;
	this.index = index;
	this.ordinal = ordinal;
	this.displayName = displayName;
	this.references = references;
	// The top byte stays zero, and because references is already set, init never reloads them.
	this.indexPosAndcount = references.length;
	initDone(1048585);
    }
    
    ActIndexEntry(ActTitle title, Index index, int indexOrdinal, int entryOrdinal, String displayName, int count, int offset)
    {
	this.title = title;
	this.index = index;
	this.ordinal = entryOrdinal;
	this.displayName = displayName;
	this.indexPosAndcount = (indexOrdinal << 24) | count;
	this.offset = offset;
	initDone(1048577);
    }

    // index ordinal in the top byte, reference count in the lower three bytes
    private ActTitle title;
    private int indexPosAndcount;
    private int offset;
}
