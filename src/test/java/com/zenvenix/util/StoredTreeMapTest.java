/*
 * Fills six B-tree maps, one per key type, with 1000 keys in a shuffled order, then reopens twice.
 * The first time, it checks that all keys come back in order and removes every key that is not a
 * multiple of 10; the second time, it checks the 100 that are left. key gives the i-th key for a
 * map kind, so checkInOrder can walk the expected sequence, and same compares keys, byte arrays
 * included.
 */
package com.zenvenix.util;

import static org.junit.Assert.*;

import com.zenvenix.Database;
import com.zenvenix.ObjectStore;
import com.zenvenix.Session;
import com.zenvenix.Transaction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The B-tree maps stored in a database: keys in order after a reopen, through node splits and merges. */
public class StoredTreeMapTest {

    private static final int N = 1000;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Session session;
    private Database db;
    private Transaction tr;

    @After
    public void tearDown() {
        try {
            if (tr != null && tr.isActive())
                tr.abort();
            if (db != null && db.isOpen())
                db.close();
        } finally {
            session.terminate();
        }
    }

    /** The i-th smallest key of a map of the given kind. */
    private static Object key(int kind, int i) {
        // s runs from -500 to 499, so numeric keys cross zero. For i = 0 the keys are k0000,
        // -500000, -5000000000000, -125.0 and -62.5.
        int s = i - N / 2;
        switch (kind) {
        case 0: return String.format("k%04d", i);
        case 1: return Integer.valueOf(s * 1000);
        // The long literal widens s, since the products reach 4.99 * 10^12.
        case 2: return Long.valueOf(s * 10000000000L);
        case 3: return Float.valueOf(s / 4f);
        case 4: return Double.valueOf(s / 8.0);
        // Two bytes of i then a 1, so i = 300 gives {1, 44, 1}.
        default: return new byte[] {(byte) (i >> 8), (byte) i, 1};
        }
    }

    /** Equal keys; a byte array key comes back zero-padded to the tree's key size. */
    private static boolean same(Object expected, Object actual) {
        if (!(expected instanceof byte[]))
            return expected.equals(actual);
        byte[] a = (byte[]) expected, b = (byte[]) actual;
        return BTree.compareKeys(a, 0, a.length, b, 0, b.length) == 0;
    }

    /** Checks that map holds exactly the keys i with i % step == 0, in order, valued "v" + i. */
    private static void checkInOrder(int kind, OSTreeMap map, int step) {
        // 1000 keys with step 1, 100 with step 10.
        assertEquals(N / step, map.size());
        // Copied first: each key handed out must be an object of its own.
        Iterator keys = new ArrayList(map.keySet()).iterator();
        Iterator entries = new ArrayList(map.entrySet()).iterator();
        Iterator values = map.values().iterator();
        for (int i = 0; i < N; i += step) {
            assertTrue(same(key(kind, i), keys.next()));
            Map.Entry e = (Map.Entry) entries.next();
            assertTrue(same(key(kind, i), e.getKey()));
            assertEquals("v" + i, e.getValue());
            assertEquals("v" + i, values.next());
        }
        assertFalse(keys.hasNext());
        assertFalse(entries.hasNext());
        // key(step) is present for either step, while key(1) is present only when step is 1, and
        // key(N) was never stored.
        assertEquals("v" + step, map.get(key(kind, step)));
        assertTrue(map.containsKey(key(kind, step)));
        assertEquals(step == 1, map.containsKey(key(kind, 1)));
        assertNull(map.get(key(kind, N)));
    }

    @Test
    public void treeMapsKeepKeyOrder() {
        String path = folder.getRoot().getAbsolutePath() + "/t.odb";
        session = Session.create(null, null);
        session.join();
        db = Database.create(path, ObjectStore.ALL_READ | ObjectStore.ALL_WRITE);
        tr = Transaction.begin(ObjectStore.UPDATE);
        OSTreeMap[] maps = {new OSTreeMapString(db), new OSTreeMapInteger(db), new OSTreeMapLong(db),
                new OSTreeMapFloat(db), new OSTreeMapDouble(db), new OSTreeMapByteArray(db)};
        List order = new ArrayList();
        for (int i = 0; i < N; i++)
            order.add(Integer.valueOf(i));
        // A fixed seed gives the same shuffled order on each run, and that order is used for both
        // inserting and removing.
        Collections.shuffle(order, new Random(1));
        for (int k = 0; k < maps.length; k++) {
            db.createRoot("m" + k, maps[k]);
            for (int j = 0; j < N; j++) {
                int i = ((Integer) order.get(j)).intValue();
                // Every key is new, so put returns null.
                assertNull(maps[k].put(key(k, i), "v" + i));
            }
        }
        tr.commit();

        // Round 0 checks all 1000 keys, then removes the 900 not divisible by 10 in the shuffled
        // order. Round 1 checks the 100 left after the commit and reopen.
        for (int round = 0; round < 2; round++) {
            db.close();
            // Each map is fetched again from its root; the maps array served only the first
            // transaction.
            db = Database.open(path, ObjectStore.UPDATE);
            tr = Transaction.begin(ObjectStore.UPDATE);
            for (int k = 0; k < maps.length; k++) {
                OSTreeMap map = (OSTreeMap) db.getRoot("m" + k);
                checkInOrder(k, map, round == 0 ? 1 : 10);
                for (int j = 0; j < N && round == 0; j++) {
                    int i = ((Integer) order.get(j)).intValue();
                    if (i % 10 != 0)
                        assertEquals("v" + i, map.remove(key(k, i)));
                }
            }
            tr.commit();
        }
    }
}
