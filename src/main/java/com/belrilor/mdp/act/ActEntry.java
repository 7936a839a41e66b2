/*
 * Holds position and size data for one entry, with a shared comparator that orders entries by
 * ascending offset.
 */
package com.belrilor.mdp.act;

import com.belrilor.mdp.impl.ComparatorImpl;

class ActEntry {

    private static ActEntryComparator instance = new ActEntryComparator();

    int countOrFlags;
    int ordinal;
    int size;
    int offset;
    int position;
    String name;

    /**
     * No lazy unit is defined for entries, so every call throws.
     */
    protected void init(int unit) {
        throw new RuntimeException(this.getClass()
                + ": Unexpected lazy initialization: " + unit);
    }

    public static ComparatorImpl getComparator() {
        return instance;
    }

    private static final class ActEntryComparator
            implements ComparatorImpl {

        public int compare(Object obj1, Object obj2) {
            return ((ActEntry)obj1).offset - ((ActEntry)obj2).offset;
        }
    }
}
