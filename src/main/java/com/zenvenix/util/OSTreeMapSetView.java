/*
 * Adds Set equality to an OSTreeMap collection view. Which elements the view holds, keys or
 * entries, is chosen by viewWhat and handled by the base view.
 */
package com.zenvenix.util;

import java.util.Set;

/**
 * A live view of the keys or entries of an OSTreeMap, as a Set.
 */
class OSTreeMapSetView extends OSTreeMapCollectionView implements Set {

    OSTreeMapSetView(OSTreeMap map, int viewWhat) {
        super(map, viewWhat);
    }

    public boolean equals(Object o) {
        // An identity match returns at once, skipping the size check and the element walk.
        if (this == o)
            return true;
        if (!(o instanceof Set))
            return false;
        Set ss = (Set) o;
        // The Set rule: same size, and every element of o is in this view.
        return ss.size() == size() && containsAll(ss);
    }
}
