/*
 * Runs the ODMG Database, Transaction and collection classes against a database file in a
 * temporary folder. Each test begins the shared tx itself. reopen commits, closes and reopens the
 * file, so values are checked after a round trip through it, and objects held from before a reopen
 * are looked up again by name. tearDown aborts any open transaction, closes the database and
 * always leaves tx.
 */
package com.zenvenix.odmg;

import static org.junit.Assert.*;

import com.zenvenix.ObjectStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The ODMG API over the file back end. */
public class OdmgTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String path;
    private Transaction tx;
    private Database db;

    @Before
    public void setUp() throws Exception {
        path = new File(tmp.getRoot(), "odmg.odb").getAbsolutePath();
        // Created before the database and not begun here; tearDown always calls leave on it.
        tx = new Transaction();
        db = Database.create(path, ObjectStore.ALL_READ | ObjectStore.ALL_WRITE);
    }

    @After
    public void tearDown() {
        try {
            // A test may end with tx open or already committed, so abort runs only in the first
            // case.
            if (tx.isOpen())
                tx.abort();
            db.close();
        } finally {
            tx.leave();
        }
    }

    /** Closes and reopens the database between two transactions. */
    private void reopen() {
        // Commit comes first so the bindings and changes are in the file before the close.
        tx.commit();
        db.close();
        db = Database.open(path, Database.openReadWrite);
        // Leaves tx open so the caller can go on looking up and changing objects.
        tx.begin();
    }

    private static java.util.List list(Enumeration e) {
        java.util.List l = new ArrayList();
        while (e.hasMoreElements())
            l.add(e.nextElement());
        return l;
    }

    @Test
    public void bindLookupUnbind() {
        tx.begin();
        SetOfObject s = new SetOfObject(db);
        Item a = new Item(1);
        s.add(a);
        db.bind(s, "set");
        reopen();
        Set got = (Set) db.lookup("set");
        assertEquals(1, got.size());
        assertEquals(1, ((Item) got.elements().nextElement()).get());
        db.unbind("set");
        reopen();
        try {
            db.lookup("set");
            fail();
        } catch (ObjectNameNotFoundException expected) {
        }
        tx.commit();
        db.close();
        try {
            Database.open(path, Database.notOpen);
            fail();
        } catch (ODMGException expected) {
        }
        // Reopened read-only so tearDown has an open database to close; tx is not open, so
        // tearDown skips the abort.
        db = Database.open(path, Database.openReadOnly);
    }

    @Test
    public void setAndBag() {
        tx.begin();
        Item a = new Item(1), b = new Item(2), c = new Item(3);
        SetOfObject s1 = new SetOfObject(db), s2 = new SetOfObject(db);
        BagOfObject b1 = new BagOfObject(db), b2 = new BagOfObject(db);
        // a is added twice, so s1 keeps two elements and b1 keeps three, with a counted twice.
        for (Object o : new Object[] {a, b, a}) {
            s1.add(o);
            b1.add(o);
        }
        s2.add(b);
        s2.add(c);
        b2.add(a);
        b2.add(c);
        db.bind(s1, "s1");
        db.bind(s2, "s2");
        db.bind(b1, "b1");
        db.bind(b2, "b2");
        reopen();
        s1 = (SetOfObject) db.lookup("s1");
        s2 = (SetOfObject) db.lookup("s2");
        b1 = (BagOfObject) db.lookup("b1");
        b2 = (BagOfObject) db.lookup("b2");
        a = (Item) s1.elements().nextElement();
        assertEquals(2, b1.occurences(a));
        assertEquals(1, a.get());
        assertEquals(2, s1.size());
        assertEquals(3, b1.size());
        b = (Item) s2.elements().nextElement();
        // b is s2's first element and c its second. b is the same object s1 holds, so
        // s1.contains(b) is true.
        c = (Item) list(s2.elements()).get(1);
        assertTrue(s1.contains(a) && s1.contains(b) && !s1.contains(c));
        assertEquals(Arrays.asList(a, b), list(s1.elements()));

        // With s1 = {a, b} and s2 = {b, c}, the union is {a, b, c}, the intersection {b} and the
        // difference {a}.
        Set u = s1.union(s2), i = s1.intersection(s2), d = s1.difference(s2);
        assertEquals(3, u.size());
        assertEquals(Arrays.asList(b), list(i.elements()));
        assertEquals(Arrays.asList(a), list(d.elements()));
        assertTrue(i.subsetOf(s1) && i.properSubsetOf(s2) && u.supersetOf(s2) && u.properSupersetOf(s1));
        assertFalse(s1.subsetOf(s2) || s1.properSubsetOf(s1) || s2.supersetOf(u));

        // With b1 = {a, a, b} and b2 = {a, c}, the union has 5 elements with a three times. The
        // intersection keeps a once, the smaller count, and the difference keeps b and one a.
        Bag bu = b1.union(b2), bi = b1.intersection(b2), bd = b1.difference(b2);
        assertEquals(5, bu.size());
        assertEquals(3, bu.occurences(a));
        assertEquals(Arrays.asList(a), list(bi.elements()));
        assertEquals(Arrays.asList(b, a), list(bd.elements()));

        assertSame(a, s1.remove(a));
        assertNull(s1.remove(a));
        // A bag remove takes out one occurrence, so the count of a drops from 2 to 1.
        assertSame(a, b1.remove(a));
        assertEquals(1, b1.occurences(a));
        reopen();
        assertEquals(1, ((Set) db.lookup("s1")).size());
        assertEquals(2, ((Bag) db.lookup("b1")).size());
    }

    @Test
    public void listAndVArray() {
        tx.begin();
        Item a = new Item(1), b = new Item(2), c = new Item(3);
        ListOfObject l1 = new ListOfObject(db), l2 = new ListOfObject(db);
        VArrayOfObject v = new VArrayOfObject(db);
        // Builds l1 as [a, c], then [b, a, c], then [b, a, a, c].
        l1.add(a);
        l1.add(c);
        l1.add(0, b);
        l1.add(1, a);
        l2.add(c);
        v.resize(3);
        v.put(0, a);
        v.put(2, c);
        db.bind(l1, "l1");
        db.bind(l2, "l2");
        db.bind(v, "v");
        reopen();
        l1 = (ListOfObject) db.lookup("l1");
        l2 = (ListOfObject) db.lookup("l2");
        v = (VArrayOfObject) db.lookup("v");
        a = (Item) l1.get(1);
        b = (Item) l1.get(0);
        c = (Item) l1.get(3);
        assertEquals(Arrays.asList(2, 1, 3), Arrays.asList(b.get(), a.get(), c.get()));
        assertEquals(Arrays.asList(b, a, a, c), list(l1.elements()));
        // concat returns a new list of 5 elements and leaves l1 at 4, unlike append below.
        assertEquals(Arrays.asList(b, a, a, c, c), list(l1.concat(l2).elements()));
        assertEquals(4, l1.size());
        // [b, a, a, c] becomes [b, a, c]; then put gives [b, b, c], and append adds l2's c.
        assertSame(a, l1.remove(1));
        l1.put(1, b);
        l1.append(l2);
        assertEquals(Arrays.asList(b, b, c, c), list(l1.elements()));
        assertTrue(l1.contains(c) && !l1.contains(a));
        try {
            l1.get(4);
            fail();
        } catch (ArrayIndexOutOfBoundsException expected) {
        }
        assertEquals(3, v.size());
        assertNull(v.get(1));
        assertEquals(3, ((Item) v.get(2)).get());
        v.add(1, b);
        assertTrue(v.contains(b));
        assertSame(b, v.remove(1));
        v.resize(1);
        assertEquals(1, ((Item) v.get(0)).get());
        reopen();
        assertEquals(4, ((List) db.lookup("l1")).size());
        assertEquals(1, ((VArray) db.lookup("v")).size());
    }

    @Test
    public void transactions() throws Exception {
        tx.begin();
        Item a = new Item(1);
        db.bind(a, "a");
        // checkpoint commits the binding with the value 1 but keeps tx open, so the abort below
        // discards only the set(2).
        tx.checkpoint();
        assertTrue(tx.isOpen());
        a = (Item) db.lookup("a");
        a.set(2);
        tx.abort();
        try {
            // get calls fetch, which raises TransactionNotInProgressException when no transaction
            // is in progress.
            a.get();
            fail();
        } catch (TransactionNotInProgressException expected) {
        }
        tx.begin();
        a = (Item) db.lookup("a");
        assertEquals(1, a.get());
        tx.lock(a, Transaction.WRITE);
        // The field is written directly, without dirty. Under the write lock, the value 3 is still
        // seen by the other thread and after the reopen.
        a.n = 3;
        final Object[] seen = new Object[2];
        // The thread joins tx, so it runs inside the same transaction. seen carries its results
        // back, and t.join() makes them visible before the asserts.
        Thread t = new Thread() {
            public void run() {
                tx.join();
                seen[0] = Transaction.current();
                seen[1] = Integer.valueOf(((Item) db.lookup("a")).get());
                tx.leave();
            }
        };
        t.start();
        t.join();
        assertSame(tx, seen[0]);
        assertEquals(3, seen[1]);
        reopen();
        assertEquals(3, ((Item) db.lookup("a")).get());
    }

    @Test
    public void queriesRaise() {
        tx.begin();
        Collection c = new BagOfObject(db);
        try {
            c.query("true");
            fail();
        } catch (ODMGException expected) {
        }
        try {
            c.select("true");
            fail();
        } catch (ODMGException expected) {
        }
    }
}
