/*
 * Walks a TypedMap through the key enumeration taken at construction. For each key it returns the
 * key itself, its current value, or a new entry pairing both, as iterateWhat selects. The key last
 * returned is remembered so that remove() can delete its mapping, and a sentinel stops a second
 * removal of the same element.
 */
package com.zenvenix.util;

import java.util.Enumeration;
import java.util.Iterator;

/**
 * Iterates over the keys (0), values (1) or entries (2) of a TypedMap.
 */
class TypedMapIterator implements Iterator
{
    TypedMapIterator(TypedMap map, int iterateWhat)
    {
        this.map = map;
        keys = this.map.keys();
        this.iterateWhat = iterateWhat;

        // Only codes 0, 1 and 2 are accepted, so a bad code fails at construction rather than on
        // the first next().
        if (iterateWhat != 0 &&
            iterateWhat != 1 &&
            iterateWhat != 2)
        {
            throw new IllegalArgumentException("unrecognized case in TypedMapIterator: " + iterateWhat);
        }
    }

    public boolean hasNext()
    {
        return keys.hasMoreElements();
    }

    public Object next()
    {
        currentKey = keys.nextElement();
        switch (iterateWhat)
        {
        case TypedMap.KEYS:
            return currentKey;
        case TypedMap.VALUES:
            // The value is looked up when next() is called, not when the iterator is created.
            return map.get(currentKey);
        case TypedMap.ENTRIES:
            return new OSHashMapEntry(currentKey, map.get(currentKey));
        default:
            return null;
        }
    }

    public void remove()
    {
        if (currentKey == this)
        {
            throw new IllegalStateException("iterator.remove() called with no current element");
        }

        map.remove(currentKey);
        // Resetting to the sentinel makes a repeated remove() throw IllegalStateException until
        // next() is called again.
        currentKey = this;
    }

    private TypedMap map;
    private Enumeration keys;
    // Set to this iterator when there is no current key.
    private Object currentKey = this;
    private int iterateWhat;
}
