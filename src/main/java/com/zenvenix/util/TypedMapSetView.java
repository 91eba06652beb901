/*
 * Gives a TypedMap key or entry view the Set contract for equals and hashCode. Both are
 * synchronized on the view and iterate through the inherited iterator.
 */
package com.zenvenix.util;

import java.util.Iterator;
import java.util.Set;

/**
 * A view of the keys (0) or entries (2) of a TypedMap, as a Set.
 */
class TypedMapSetView extends TypedMapCollectionView implements Set
{
    TypedMapSetView(TypedMap map, int viewWhat)
    {
        super(map, viewWhat);
    }

    public synchronized boolean equals(Object o)
    {
        if (this == o)
            return true;
        if (!(o instanceof Set))
            return false;

        Set s = (Set)o;
        // The Set rule: same size, and every element of s is in this view.
        return s.size() == size() && containsAll(s);
    }

    public synchronized int hashCode()
    {
        // The hash is the plain sum of element hashes, so two equal sets hash alike whatever their
        // order. For example, elements hashing 5 and 7 give 12 either way.
        int h = 0;
        Iterator i = this.iterator();

        while (i.hasNext())
        {
            // A map that allows null keys can hand out a null key, which counts as 0.
            Object o = i.next();
            if (o != null)
                h += o.hashCode();
        }

        return h;
    }
}
