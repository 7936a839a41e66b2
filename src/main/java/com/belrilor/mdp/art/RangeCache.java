/*
 * Keeps a window of index entries around the last requested ordinal, so nearby lookups come from
 * an array instead of the index. setIndex binds an index and caches its count, and clears the
 * window when the index changes. getEntry answers from the window or recentres it; invalidate
 * empties it.
 */
package com.belrilor.mdp.art;

public class RangeCache
{
    private IndexEntry[] entries;
    private int distance;
    private int size;
    private Index index;
    private int n;
    private int lwb = 0;
    /**
     * Starting upb below lwb marks the window as empty, so no ordinal can hit.
     */
    private int upb = -1;

    public RangeCache(int size)
    {
        distance = (size+1) / 2;
        // The size is rounded to an odd width: size 10 gives distance 5 and 11 slots, covering
        // ord-5..ord+5.
        this.size = (distance << 1) + 1;
        entries = new IndexEntry[this.size];
    }

    public void setIndex(Index index)
    {
        if ( this.index != index )
        {
            invalidate();
            this.index = index;
            if ( index == null )
                n = 0;
            else
                n = index.getCount();
        }
    }

    public IndexEntry getEntry(int ord)
    {
        if ( ord >= lwb && ord <= upb )
            return entries[ord-lwb];
        if ( index == null )
            return null;

        int newUpb = ord + distance;
        int newLwb = ord - distance;
        // Windows clipped at either end are shifted to keep full width: with distance 5, ord 2
        // gives -3..7, which becomes 0..10.
        if ( newLwb < 0 )
        {
            newUpb -= newLwb;
            newLwb = 0;
        }
        if ( newUpb >= n )
        {
            newLwb -= newUpb-(n-1);
            newUpb = n-1;
            if ( newLwb < 0 )
            {
                newLwb = 0;
            }
        }

        // When the windows overlap, only the entries that are not yet cached are fetched from the
        // index.
        if ( newUpb >= lwb && newUpb <= upb )
        {
            int gap = upb-newUpb;
            int remainder = size-gap;
            System.arraycopy(entries,0,entries,gap,remainder);
            IndexEntry[] newEntries = index.getEntries(newLwb,lwb-1);
            System.arraycopy(newEntries,0,entries,0,gap);
        }
        else if ( newLwb >= lwb && newLwb <= upb )
        {
            int gap = newLwb-lwb;
            int remainder = size-gap;
            System.arraycopy(entries,gap,entries,0,remainder);
            IndexEntry[] newEntries = index.getEntries(upb+1,newUpb);
            System.arraycopy(newEntries,0,entries,remainder,gap);
        }
        else
        {
            IndexEntry[] newEntries = index.getEntries(newLwb,newUpb);
            System.arraycopy(newEntries,0,entries,0,newUpb-newLwb+1);
        }

        upb = newUpb;
        lwb = newLwb;

        return entries[ord-lwb];
    }

    public void invalidate()
    {
        for ( int i = 0; i < size; ++i )
            entries[i] = null;
        lwb = 0;
        upb = -1;
    }
}
