/*
 * Exercises the util collections as plain in-memory objects. It covers put, remove and lookup on
 * the hash maps, list edits through OSVector and its sublists, set and bag counting, removal while
 * iterating an OSSmallSet, and the type and null rules of a TypedMap. checkMap is shared by the
 * two map classes and returns its expected HashMap, so callers can compare maps in both
 * directions.
 */
package com.zenvenix.util;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** The collections with no database open: they work transiently. */
public class TransientCollectionsTest {

    private static Map checkMap(OSHashtable m) {
        Map expected = new HashMap();
        for (int i = 0; i < 40; i++) {
            // Every key is new, so each put returns null.
            assertNull(m.put("k" + i, Integer.valueOf(i)));
            expected.put("k" + i, Integer.valueOf(i));
        }
        // Replacing k7 returns the old 7. Removing k3 returns 3, and a second remove returns null,
        // leaving 39 entries.
        assertEquals(Integer.valueOf(7), m.put("k7", Integer.valueOf(70)));
        expected.put("k7", Integer.valueOf(70));
        assertEquals(Integer.valueOf(3), m.remove("k3"));
        expected.remove("k3");
        assertNull(m.remove("k3"));
        assertEquals(Integer.valueOf(70), m.get("k7"));
        assertNull(m.get("k3"));
        assertEquals(expected.size(), m.size());
        assertEquals(expected.keySet(), m.keySet());
        assertEquals(m.keySet(), expected.keySet());
        assertEquals(expected.entrySet(), m.entrySet());
        return expected;
    }

    @Test
    public void hashtableAndHashMap() {
        checkMap(new OSHashtable(5));
        OSHashMap map = new OSHashMap();
        // Compares a HashMap with an OSHashMap each way, as equals must hold from either side.
        assertEquals(checkMap(map), map);
        assertEquals(map, checkMap(new OSHashMap()));
    }

    @Test
    public void vector() {
        OSVector v = new OSVector();
        for (int i = 0; i < 5; i++)
            v.addElement("e" + i);
        // [e0, e1, e2, e3, e4] becomes [e0, e1, x, e2, e3, e4], then [e1, x, e2, e3, e4].
        v.insertElementAt("x", 2);
        v.removeElementAt(0);
        assertEquals(Arrays.asList("e1", "x", "e2", "e3", "e4"), new ArrayList(v));
        assertEquals(Arrays.asList("x", "e2"), v.subList(1, 3));
        assertEquals(1, v.indexOf("x"));
        // The iterator over [x, e2] removes e2, which removes it from v itself.
        Iterator it = v.subList(1, 3).iterator();
        it.next();
        it.next();
        it.remove();
        assertEquals(Arrays.asList("e1", "x", "e3", "e4"), new ArrayList(v));
    }

    @Test
    public void setsAndBags() {
        OSHashSet set = new OSHashSet();
        assertTrue(set.add("a"));
        // A duplicate add returns false and leaves the size at 1.
        assertFalse(set.add("a"));
        assertEquals(1, set.size());

        OSHashBag bag = new OSHashBag();
        bag.add("a");
        bag.add("a");
        bag.add("b");
        assertEquals(2, bag.duplicateCount("a"));
        assertEquals(3, bag.size());
        // Removes one a, not both.
        bag.remove("a");
        assertEquals(1, bag.duplicateCount("a"));

        OSSmallSet small = new OSSmallSet();
        for (int i = 0; i < 20; i++)
            small.add(Integer.valueOf(i % 10));
        assertEquals(10, small.size());
        assertTrue(small.contains(Integer.valueOf(9)));
        assertTrue(small.remove(Integer.valueOf(9)));
        assertFalse(small.contains(Integer.valueOf(9)));
        // 9 slots: 17 follows 8 round the end of the table to slot 0, and removing 17 moves 8 back
        small = new OSSmallSet();
        for (int i : new int[] { 1, 17, 8, 2, 3 })
            small.add(Integer.valueOf(i));
        List seen = new ArrayList();
        // The odd values 1, 17 and 3 are removed while iterating. seen reaching 5 shows that no
        // element is skipped or repeated, and 2 and 8 remain.
        for (Iterator i = small.iterator(); i.hasNext(); ) {
            Integer e = (Integer) i.next();
            seen.add(e);
            if (e % 2 == 1)
                i.remove();
        }
        assertEquals(5, seen.size());
        assertEquals(2, small.size());
        // Empties the set, so adding 1 again reports a change.
        small.clearContents();
        assertTrue(small.add(Integer.valueOf(1)));
    }

    @Test
    public void typedMapKeepsTypesAndNulls() {
        // As built here, the map allows null values but refuses null keys and non-Integer values.
        TypedMap m = new TypedMap(4, String.class, Integer.class, false, true);
        m.put("a", null);
        assertTrue(m.containsKey("a"));
        assertNull(m.get("a"));
        try {
            m.put("b", "not an integer");
            fail();
        } catch (ClassCastException expected) {
        }
        try {
            m.put(null, Integer.valueOf(1));
            fail();
        } catch (NullPointerException expected) {
        }
    }
}
