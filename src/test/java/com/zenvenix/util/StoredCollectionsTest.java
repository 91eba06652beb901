/*
 * Stores OSHashtable, OSHashMap, OSVector, OSVectorList, OSHashSet, OSHashBag and OSSmallSet under
 * database roots. Each test reads them back, changes them and reopens again to check that the
 * changes were kept. setUp opens a session, creates a database in a temporary folder and begins an
 * update transaction. reopen commits, closes, reopens and begins again, so every reference must be
 * taken again from getRoot after it. Key gives the maps and sets a persistent key with value
 * equality, and tearDown cleans up whatever state a test leaves.
 */
package com.zenvenix.util;

import static org.junit.Assert.*;

import com.zenvenix.ClassInfo;
import com.zenvenix.Database;
import com.zenvenix.GenericObject;
import com.zenvenix.ObjectStore;
import com.zenvenix.Persistent;
import com.zenvenix.Session;
import com.zenvenix.Transaction;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The hashed and vector collections stored under a root, read back after a reopen and changed. */
public class StoredCollectionsTest {

    /** A persistence-capable key class with value equality. */
    public static class Key extends Persistent {
        static final ClassInfo info = ClassInfo.register(
                ClassInfo.getDynamic("com.zenvenix.util.StoredCollectionsTest$Key"));
        private String name;

        public Key(String name) {
            this.name = name;
        }

        public Key(ClassInfo info) {
        }

        /**
         * Fetches both sides, this one directly and the other through name(), so two keys compare
         * by stored name and a new Key("k9") finds the stored one.
         */
        public boolean equals(Object o) {
            ObjectStore.fetch(this);
            return o instanceof Key && name.equals(((Key) o).name());
        }

        /**
         * Goes through name() so the hash is taken from the fetched name, matching equals.
         */
        public int hashCode() {
            return name().hashCode();
        }

        String name() {
            ObjectStore.fetch(this);
            return name;
        }

        public void initializeContents(GenericObject handle) {
            name = handle.getStringField(1, info);
        }

        public void flushContents(GenericObject handle) {
            handle.setStringField(1, name, info);
        }

        public void clearContents() {
            name = null;
        }
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Session session;
    private Database db;
    private Transaction tr;
    private String path;

    @Before
    public void setUp() throws Exception {
        path = folder.getRoot().getAbsolutePath() + "/c.odb";
        session = Session.create(null, null);
        session.join();
        db = Database.create(path, ObjectStore.ALL_READ | ObjectStore.ALL_WRITE);
        tr = Transaction.begin(ObjectStore.UPDATE);
    }

    @After
    public void tearDown() {
        try {
            // A test may end inside a transaction or after a failed step, so abort and close run
            // only when still needed; terminate always runs.
            if (tr != null && tr.isActive())
                tr.abort();
            if (db != null && db.isOpen())
                db.close();
        } finally {
            session.terminate();
        }
    }

    /** Commits, closes and reopens the database, and begins an update transaction. */
    private void reopen() {
        tr.commit();
        db.close();
        // Opened in update mode so the next transaction can change the roots.
        db = Database.open(path, ObjectStore.UPDATE);
        tr = Transaction.begin(ObjectStore.UPDATE);
    }

    @Test
    public void hashtableAndHashMap() {
        OSHashtable table = new OSHashtable(5);
        OSHashMap map = new OSHashMap(5);
        db.createRoot("table", table);
        db.createRoot("map", map);
        table.put("k0", Integer.valueOf(0));
        reopen();

        table = (OSHashtable) db.getRoot("table");
        map = (OSHashMap) db.getRoot("map");
        // Rewrites k0 with the same value and adds k1 to k199, giving 200 entries in each
        // collection.
        for (int i = 0; i < 200; i++) {
            table.put("k" + i, Integer.valueOf(i));
            map.put(new Key("k" + i), "v" + i);
        }
        reopen();

        table = (OSHashtable) db.getRoot("table");
        map = (OSHashMap) db.getRoot("map");
        assertEquals(200, table.size());
        assertEquals(200, map.size());
        assertEquals(Integer.valueOf(7), table.get("k7", true));
        assertEquals(Integer.valueOf(8), table.get("k8"));
        assertEquals("v9", map.get(new Key("k9")));
        Set keys = new HashSet();
        for (IndexIterator it = table.keys(); it.hasNext();)
            keys.add(it.next());
        assertEquals(200, keys.size());
        assertTrue(keys.contains("k199"));
        int sum = 0;
        for (IndexIterator it = table.elements(); it.hasNext();)
            sum += ((Integer) it.next()).intValue();
        // The values 0 to 199 sum to 199 * 200 / 2 = 19900.
        assertEquals(199 * 100, sum);
        // removeValue drops k3, the entry valued 3, and remove drops k4, so the table is down to
        // 198 entries.
        assertTrue(table.removeValue(Integer.valueOf(3)));
        assertEquals(Integer.valueOf(4), table.remove("k4"));
        assertEquals("v5", map.remove(new Key("k5")));
        // After k5's removal, the map goes from 199 to 399 entries.
        for (int i = 200; i < 400; i++)
            map.put(new Key("k" + i), "v" + i);
        table.rehash();
        Key doomed = new Key("doomed");
        // A Key among the string keys; the table now has 199 entries, and the clone copies all of
        // them.
        table.put(doomed, "x");
        OSHashtable copy = (OSHashtable) table.clone();
        db.createRoot("copy", copy);
        reopen();

        table = (OSHashtable) db.getRoot("table");
        map = (OSHashMap) db.getRoot("map");
        copy = (OSHashtable) db.getRoot("copy");
        assertEquals(399, map.size());
        assertNull(map.get(new Key("k5")));
        assertEquals("v399", map.get(new Key("k399")));
        assertEquals(199, table.size());
        assertNull(table.get("k3"));
        assertNull(table.get("k4"));
        assertEquals(Integer.valueOf(199), table.get("k199"));
        assertEquals(table.size(), copy.size());
        assertEquals("x", copy.get(new Key("doomed")));
        // getKey returns the stored Key object, which the clone shares. After it is destroyed,
        // clearDestroyed drops its entry from both tables, going from 199 to 198.
        ObjectStore.destroy(table.getKey(new Key("doomed")));
        table.clearDestroyed();
        copy.clearDestroyed();
        assertEquals(198, table.size());
        assertEquals(198, copy.size());
        // The copy is destroyed and its root removed, so only table and map remain.
        copy.destroy();
        db.destroyRoot("copy");
        reopen();

        table = (OSHashtable) db.getRoot("table");
        assertEquals(198, table.size());
        assertEquals(Integer.valueOf(0), table.get("k0"));
    }

    @Test
    public void vectorAndVectorList() {
        OSVector v = new OSVector(2);
        OSVectorList list = new OSVectorList(2);
        for (int i = 0; i < 32; i++) {
            v.addElement(new Key("e" + i));
            list.add("e" + i);
        }
        db.createRoot("v", v);
        db.createRoot("list", list);
        reopen();

        v = (OSVector) db.getRoot("v");
        list = (OSVectorList) db.getRoot("list");
        assertEquals(32, v.size());
        for (int i = 0; i < 32; i++)
            assertEquals("e" + i, ((Key) v.elementAt(i)).name());
        // [e0, e1, ...] becomes [e0, x, e1, ...], then [x, e1, ...] with 32 elements, then 33
        // elements with "last" at the end.
        v.insertElementAt("x", 1);
        v.removeElementAt(0);
        v.add("last");
        // The cursor starts before e1. next returns e1 and remove drops it; add puts y where e1
        // was; next returns e2 and set turns it into z. The list then reads e0, y, z, e3 to e31.
        ListIterator it = list.listIterator(1);
        it.next();
        it.remove();
        it.add("y");
        it.next();
        it.set("z");
        reopen();

        v = (OSVector) db.getRoot("v");
        list = (OSVectorList) db.getRoot("list");
        assertEquals(33, v.size());
        assertEquals("x", v.elementAt(0));
        assertEquals(new Key("e1"), v.elementAt(1));
        assertEquals("last", v.lastElement());
        List sub = v.subList(1, 3);
        assertEquals(Arrays.asList(new Key("e1"), new Key("e2")), sub);
        // The sublist is a view: removing e1 from it removes it from v, so e2 moves to index 1.
        sub.remove(0);
        assertEquals(new Key("e2"), v.elementAt(1));
        List expected = new ArrayList();
        for (int i = 0; i < 32; i++)
            expected.add("e" + i);
        expected.set(1, "y");
        expected.set(2, "z");
        assertEquals(expected, list);
        // Checked in both directions, as equals must hold from either side.
        assertEquals(list, expected);
    }

    @Test
    public void setsAndBags() {
        OSHashSet set = new OSHashSet(4);
        OSHashBag bag = new OSHashBag(4);
        OSSmallSet small = new OSSmallSet(2);
        db.createRoot("set", set);
        db.createRoot("bag", bag);
        db.createRoot("small", small);
        reopen();

        set = (OSHashSet) db.getRoot("set");
        bag = (OSHashBag) db.getRoot("bag");
        small = (OSSmallSet) db.getRoot("small");
        // set gets 100 distinct keys, bag gets b0 to b9 ten times each, and small gets 40 distinct
        // Integers from i % 40.
        for (int i = 0; i < 100; i++) {
            set.add(new Key("s" + i));
            bag.add("b" + i % 10);
            small.add(Integer.valueOf(i % 40));
        }
        reopen();

        set = (OSHashSet) db.getRoot("set");
        bag = (OSHashBag) db.getRoot("bag");
        small = (OSSmallSet) db.getRoot("small");
        assertEquals(100, set.size());
        assertTrue(set.contains(new Key("s42")));
        assertEquals(100, bag.size());
        assertEquals(10, bag.duplicateCount("b3"));
        assertEquals(40, small.size());
        assertTrue(small.contains(Integer.valueOf(39)));
        assertTrue(set.remove(new Key("s42")));
        // Removes one b3, leaving 9. addAll then brings it to 11 and adds one x, for a size of 100
        // - 1 + 3 = 102.
        assertTrue(bag.remove("b3"));
        assertTrue(small.remove(Integer.valueOf(39)));
        assertTrue(bag.addAll(Arrays.asList(new String[] {"b3", "b3", "x"})));
        reopen();

        set = (OSHashSet) db.getRoot("set");
        bag = (OSHashBag) db.getRoot("bag");
        small = (OSSmallSet) db.getRoot("small");
        assertEquals(99, set.size());
        assertFalse(set.contains(new Key("s42")));
        assertEquals(11, bag.duplicateCount("b3"));
        assertEquals(1, bag.duplicateCount("x"));
        assertEquals(102, bag.size());
        assertEquals(39, small.size());
        assertFalse(small.contains(Integer.valueOf(39)));
        Set seen = new HashSet();
        // Iterating visits 39 distinct elements, matching the size.
        for (Iterator it = small.iterator(); it.hasNext();)
            seen.add(it.next());
        assertEquals(39, seen.size());
    }

    @Test
    public void serializedCopiesAreEqual() throws Exception {
        OSVector v = new OSVector();
        OSHashtable table = new OSHashtable(5);
        // Created on db, then stored as a value in table, so serialization has to carry it too.
        OSTreeMapString tree = new OSTreeMapString(db);
        for (int i = 0; i < 100; i++) {
            v.addElement("e" + i);
            table.put("k" + i, Integer.valueOf(i));
            tree.put("t" + i, "v" + i);
        }
        table.put("tree", tree);
        db.createRoot("v", v);
        db.createRoot("table", table);
        reopen();

        v = (OSVector) db.getRoot("v");
        table = (OSHashtable) db.getRoot("table");
        // Both are fetched in full before writeObject walks what they reach.
        ObjectStore.deepFetch(v);
        ObjectStore.deepFetch(table);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(v);
        out.writeObject(table);
        out.close();
        ObjectStore.setPlacementForSerialization(db);
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        // The vector is compared through ArrayList copies, so order and elements are both checked.
        // The table is compared through entrySet, with the tree entry included.
        assertEquals(new ArrayList(v), new ArrayList((OSVector) in.readObject()));
        assertEquals(table.entrySet(), ((OSHashtable) in.readObject()).entrySet());
    }
}
