/*
 * Presents a TypedMap's keys, values or entries as a Collection backed directly by the map, so
 * reads and removals act on the map itself. The viewWhat code picks the branch in contains and
 * remove. It is also handed to TypedMapIterator, which walks the map's key enumeration and yields
 * the key, its value or a new entry. add and addAll throw, while clear, size and isEmpty delegate
 * to the map. The bulk methods (containsAll, removeAll, retainAll, equals, hashCode, toArray) are
 * built on contains, remove and the iterator, so they follow the same per-view rules.
 */
package com.zenvenix.util;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;

/**
 * A view of the keys (0), values (1) or entries (2) of a TypedMap.
 */
class TypedMapCollectionView implements Collection
{
    private TypedMap map;
    /**
     * Any code other than the three TypedMap constants makes contains and remove return false.
     * iterator() throws IllegalArgumentException for codes other than 0, 1 or 2.
     */
    private int viewWhat;

    TypedMapCollectionView(TypedMap map, int viewWhat)
    {
        this.map = map;
        this.viewWhat = viewWhat;
    }

    public boolean add(Object o)
    {
        throw new UnsupportedOperationException("Collection.add not supported by Map views");
    }

    public boolean addAll(Collection collection)
    {
        throw new UnsupportedOperationException("Collection.addAll not supported by Map views");
    }

    public void clear()
    {
        map.clear();
    }

    public synchronized boolean contains(Object o)
    {
        switch (viewWhat)
        {
        case TypedMap.KEYS:
            return map.containsKey(o);
        case TypedMap.VALUES:
            return map.containsValue(o);
        case TypedMap.ENTRIES:
            if (! (o instanceof Map.Entry))
            {
                return false;
            }
            Map.Entry entry = (Map.Entry)o;
            // An entry counts as contained only when its key is mapped and its value equals the
            // mapped value; with k mapped to w, the entry (k, v) with v unequal to w is not
            // contained.
            return map.containsKey( entry.getKey()) 
                && entry.getValue().equals(map.get(entry.getKey() ));
        default:
            return false;
        }
    }

    public synchronized boolean containsAll(Collection c)
    {
        Iterator iterator = c.iterator();
        while (iterator.hasNext())
        {
            if (!this.contains(iterator.next()))
            {
                return false;
            }
        }
        return true;
    }

    public synchronized boolean equals(Object o)
    {
        if (this == o)
            return true;
        if (!(o instanceof Collection))
            return false;

        Collection c = (Collection)o;
        // Equality compares sizes and then checks that every element of o is in this view; the key
        // view of {a=1, b=2} equals any two-element collection holding a and b.
        return c.size() == map.size() && containsAll(c);
    }

    public synchronized int hashCode()
    {
        int h = 0;
        Iterator i = this.iterator();

        while (i.hasNext())
        {
            // Summing the element hashes makes the result independent of iteration order.
            h += i.next().hashCode();
        }

        return h;
    }

    public boolean isEmpty()
    {
        return map.isEmpty();
    }

    public synchronized Iterator iterator()
    {
        return new TypedMapIterator(map, viewWhat);
    }

    public synchronized boolean remove(Object o)
    {
        switch (viewWhat)
        {
        case TypedMap.KEYS:
            // Success is judged by the map returning a non-null previous value for the key.
            return map.remove(o) != null;
        case TypedMap.VALUES:
        {
            // Remove the first key whose value matches
            Enumeration keys = map.keys();
            // Only the first key found in enumeration order is removed, so a value stored under
            // several keys needs one call per key.
            while (keys.hasMoreElements())
            {
                Object key = keys.nextElement();
                Object value = map.get(key);
                if ((value == null ? o == null : value.equals(o)))
                {
                    map.remove(key);
                    return true;
                }
            }
            return false;
        }
        case TypedMap.ENTRIES:
            if (! (o instanceof Map.Entry))
            {
                return false;
            }

            Map.Entry entry = (Map.Entry)o;
            // The entry is removed only when its key maps to an equal value, the same test
            // contains uses.
            if (map.containsKey(entry.getKey() ) 
                && entry.getValue().equals(map.get(entry.getKey() )))
            {
                map.remove(entry.getKey() );
                return true;
            }
            return false;
        default:
            return false;
        }
    }

    public synchronized boolean removeAll(Collection c)
    {
        boolean modified = false;
        Iterator i = c.iterator();
        // The results are OR-ed together, so a single successful removal makes the whole call
        // return true.
        while (i.hasNext())
            modified |= remove(i.next());
        return modified;
    }

    public synchronized boolean retainAll(Collection c)
    {
        boolean modified = false;
        Iterator i = iterator();
        while (i.hasNext())
        {
            if (!c.contains(i.next()))
            {
                modified = true;
                // This goes through TypedMapIterator.remove, which deletes the current key; for
                // every view, a rejected element removes its whole mapping.
                i.remove();
            }
        }
        return modified;
    }

    public int size()
    {
        return map.size();
    }

    public synchronized Object[] toArray()
    {
        Object a[] = new Object[size()];
        Iterator i = iterator();
        // The array is sized from size() before iterating and is filled in iterator order.
        for (int j=0; i.hasNext(); )
            a[j++] = i.next();
        return a;
    }

    public Object[] toArray(Object a[])
    {
        int size = size();
        if (a.length < size)
        {
            // A too-small array is replaced by a new array of the same component type and exact
            // size; a String[0] with three keys becomes a String[3].
            Class componentType = a.getClass().getComponentType();
            a = (Object[])Array.newInstance(componentType, size);
        }

        Iterator i = iterator();
        for (int j=0; j<size; j++)
        {
            a[j] = i.next();
        }

        if (a.length > size)
        {
            // A larger array gets null in the slot just after the last element, following the
            // Collection contract.
            a[size] = null;
        }

        return a;
    }
}
