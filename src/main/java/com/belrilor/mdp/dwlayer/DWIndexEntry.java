/*
 * Index entry owned by a DWIndex that keeps its topic references in an array, copied into a new
 * array on each change. It starts with one reference and ordinal -1; setOrdinal assigns the real
 * position afterward, and removeReference drops the entry from its index once no reference is
 * left.
 */
package com.belrilor.mdp.dwlayer;

import com.belrilor.mdp.art.Index;
import com.belrilor.mdp.art.IndexEntry;
import com.belrilor.mdp.art.Reference;

import java.util.Vector;

public class DWIndexEntry extends IndexEntry {
    
    public DWIndexEntry(DWIndex index, String indexEntryName,
            Reference ref) {
        this.displayName = indexEntryName;
        this.index = index;
        this.references = new Reference[] {ref};
        this.ordinal = -1;
        initDone(65537);
    }
    
    void setOrdinal(int ordinal) {
        this.ordinal = ordinal;
        initDone(1048576);
    }
    
    void addReference(Reference ref) {
        // Copies into an array one longer and appends, so duplicate references are kept; two
        // references become three.
        Reference[] tempReferences = new Reference[references.length + 1];
        System.arraycopy(references, 0, tempReferences, 0, references.length);
        tempReferences[references.length] = ref;
        references = tempReferences;
    }
    
    void removeReference(String url) {
        Vector vecReferences = new Vector();
        int n = references.length;
        for(int i = 0; i < n; i += 1) {
            Reference ref = references[i];
            // Every reference whose topic URL equals the given one is dropped, not just the first.
            if(!ref.getTopicUrl().equals(url)) vecReferences.addElement(ref);
        }
        references = new Reference[vecReferences.size()];
        vecReferences.copyInto(references);
        if(references.length == 0) {
            ((DWIndex)index).removeIndexEntry(this);
        }
    }
    
    protected void init(int unit) {
        switch(unit) {
            case 1:
            case 65536:
                break;
            case 1048576:
                // The placeholder -1 means setOrdinal was never called, so this unit fails loudly.
                if(ordinal == -1) {
                    throw new RuntimeException(getClass() + ": Ordinal yet not set");
                }
                break;
            default:
                throw new RuntimeException(getClass() + ": Unexpected lazy initialization: " + unit);
        }
    }
    
    /*
     * @see IndexEntry#getIndex()
     */
    public Index getIndex() {
        return index;
    }
}
