/*
 * Makes a key or entry view of an OSHashtable usable as a Set by adding set equality. Size,
 * iteration and containsAll come from the base collection view, selected by viewWhat.
 */
package com.zenvenix.util;

import java.util.Set;

/**
 * A view over OSHashtable that is a set of its keys or entries.
 */
class OSHashtableSetView extends OSHashtableCollectionView implements Set {

    OSHashtableSetView(OSHashtable hashtable, int viewWhat) {
        super(hashtable, viewWhat);
    }

    /**  Equal if the other object is a Set of the same size
     *  and this view contains all of its elements.
    **/
    public synchronized boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof Set))
            return false;
        Set s = (Set)o;
        // Size is compared first, so sets of different sizes return false without walking
        // containsAll.
        return (s.size() == size()) && containsAll(s);
    }
}
