/*
 * Presents an OSTreeMap's keys, values or entries as a Collection, selected by the viewWhat code.
 * Lookups and removals go to the map, iteration goes to OSTreeMapIterator, and add operations are
 * refused. size, isEmpty and clear act on the whole map whatever the view.
 */
package com.zenvenix.util;

import com.zenvenix.NoSessionException;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

class OSTreeMapCollectionView implements Collection {
    private int viewWhat;
    private OSTreeMap map;

    OSTreeMapCollectionView(OSTreeMap map, int viewWhat) {
        super();
        this.map = map;
        this.viewWhat = viewWhat;
    }

    public boolean add(Object o) {
        throw new UnsupportedOperationException("Collection.add not supported by Map views");
    }

    public boolean addAll(Collection c) {
        throw new UnsupportedOperationException("Collection.addAll not supported by Map views");
    }

    public void clear() {
        map.clear();
    }

    /**
     * An entry matches only when its key is present and its value equals the stored one; an
     * unknown view code always gives false.
     */
    public boolean contains(Object obj) {
        switch (viewWhat) {
            case OSTreeMap.KEYS:
                return map.containsKey(obj);
            case OSTreeMap.VALUES:
                return map.contains(obj);
            case OSTreeMap.ENTRIES:
                if (!(obj instanceof Map.Entry))
                    return false;
                Map.Entry ent = (Map.Entry) obj;
                return map.containsKey(ent.getKey()) &&
                        ent.getValue().equals(map.get(ent.getKey()));
            default:
                return false;
        }
    }

    public boolean containsAll(Collection c) {
        for (Iterator iter = c.iterator(); iter.hasNext(); )
            if (!contains(iter.next()))
                return false;
        return true;
    }

    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof Collection))
            return false;
        Collection aa = (Collection) o;
        // Equal when sizes match and every element of the other collection is contained here.
        return aa.size() == map.size() && containsAll(aa);
    }

    public int hashCode() {
        int sum = 0;
        try {
            for (Iterator iter = this.iterator(); iter.hasNext(); )
                sum += iter.next().hashCode();
        } catch (NoSessionException ex) {
            // without a session the failure is only ignored when debugging hash codes
            if (!Boolean.getBoolean("com.zenvenix.debugHashCodes"))
                throw ex;
        }
        return sum;
    }

    public boolean isEmpty() {
        return map.isEmpty();
    }

    public Iterator iterator() {
        return new OSTreeMapIterator(map, viewWhat);
    }

    public boolean remove(Object obj) {
        switch (viewWhat) {
            case OSTreeMap.KEYS:
                if (map.containsKey(obj)) {
                    map.remove(obj);
                    return true;
                } else {
                    return false;
                }
            case OSTreeMap.VALUES:
                // Removes only the first matching value found, through the iterator, so other keys
                // mapped to an equal value stay; a null obj matches a null value.
                for (Iterator iter = iterator(); iter.hasNext(); )
                    if (obj == null ? iter.next() == null : obj.equals(iter.next())) {
                        iter.remove();
                        return true;
                    }
                return false;
            case OSTreeMap.ENTRIES:
                if (!(obj instanceof Map.Entry))
                    return false;
                Map.Entry ent = (Map.Entry) obj;
                // Removes by key only when the entry's value matches the stored one.
                if (!contains(ent))
                    return false;
                map.remove(ent.getKey());
                return true;
            default:
                return false;
        }
    }

    public boolean removeAll(Collection c) {
        boolean removed = false;
        for (Iterator iter = c.iterator(); iter.hasNext(); )
            removed |= remove(iter.next());
        return removed;
    }

    /**
     * Removes through the iterator every element not in c, and reports whether anything was
     * removed.
     */
    public boolean retainAll(Collection c) {
        boolean removed = false;
        Iterator iter = iterator();
        while (iter.hasNext()) {
            if (!c.contains(iter.next())) {
                removed = true;
                iter.remove();
            }
        }
        return removed;
    }

    public int size() {
        return map.size();
    }

    public Object[] toArray() {
        Object[] aa = new Object[size()];
        int i = 0;
        for (Iterator iter = iterator(); iter.hasNext(); )
            aa[i++] = iter.next();
        return aa;
    }

    public Object[] toArray(Object[] a) {
        int size = size();
        // When a is too small, a new array of a's component type is allocated. When a is larger,
        // the slot just after the last element is nulled: for length 5 and size 3, a[3] becomes
        // null and a[4] is untouched.
        if (a.length < size)
            a = (Object[]) Array.newInstance(a.getClass().getComponentType(), size);
        Iterator iter = iterator();
        for (int i = 0; i < size; i++)
            a[i] = iter.next();
        if (a.length > size)
            a[size] = null;
        return a;
    }
}
