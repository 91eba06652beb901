/*
 * Exercises the object store on a fresh database for each test. The Before method creates and
 * joins a session and creates the database file in a per-test temporary folder, and the After
 * method terminates that session. Each test must commit or abort its transaction before beginning
 * the next, because a nested begin is expected to throw. storeChain seeds a chain of three Persons
 * under root "al", which several tests read back through root(). The tests cover abort, checkpoint
 * and the retain modes, root management, dynamic user classes across a reopen, reachability and
 * dirty marking, destruction, eviction and deep fetch.
 */
package com.zenvenix;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.zenvenix.util.DynamicPersistent;
import com.zenvenix.util.HashPersistent;

/** Transactions, roots, user classes and objects, on PSE Pro. */
public class PersistenceTest {

    /** A dynamic class: its public fields are stored by reflection. */
    public static class Item extends DynamicPersistent {
        static {
            // Registering when the class loads makes Item's dynamic ClassInfo known before any
            // Item is stored; Unregistered has neither this block nor the ClassInfo constructor,
            // and storing it is expected to fail.
            ClassInfo.register(ClassInfo.getDynamic("com.zenvenix.PersistenceTest$Item"));
        }
        public String label;
        public double weight;
        public Item next;

        public Item() {
        }

        /**
         * The ClassInfo-taking constructor that Unregistered lacks; it sets no field.
         */
        public Item(ClassInfo info) {
        }
    }

    /** Lacks the hollow constructor taking a ClassInfo. */
    public static class Unregistered extends DynamicPersistent {
        public int value;
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Session session;
    private String path;
    private Database db;

    @Before
    public void create() {
        // Null properties give the default product, which SessionTest expects to be the Pro
        // edition; join binds the session to this thread, so the static ObjectStore and
        // Transaction calls that follow find it.
        session = Session.create(null, null);
        session.join();
        path = new File(tmp.getRoot(), "p.odb").getAbsolutePath();
        db = Database.create(path, 0666);
    }

    @After
    public void terminate() {
        // Runs after every test, even a failed one, so no joined session carries over into the
        // next test.
        session.terminate();
    }

    /** Stores a chain of three under root "al" and commits. */
    private void storeChain() {
        // Only al is passed to createRoot; bo and cy are stored because they are reachable from
        // al, which reachabilityAndDirty checks directly.
        Transaction tr = Transaction.begin(ObjectStore.UPDATE);
        Person al = new Person("al", 10, new Person("bo", 20, new Person("cy", 30, null)));
        db.createRoot("al", al);
        tr.commit();
    }

    private Person root(String name) {
        return (Person) db.getRoot(name);
    }

    @Test
    public void transactions() {
        storeChain();
        Transaction tr = Transaction.begin(ObjectStore.UPDATE);
        // A second begin while tr is open must throw TransactionInProgressException, because a
        // thread holds one transaction at a time.
        try {
            Transaction.begin(ObjectStore.UPDATE);
            fail();
        } catch (TransactionInProgressException expected) {
        }
        root("al").setAge(11);
        // The abort discards the change to 11, so the next transaction still reads the committed
        // 10.
        tr.abort();
        tr = Transaction.begin(ObjectStore.UPDATE);
        assertEquals(10, root("al").getAge());
        root("al").setAge(12);
        // checkpoint commits 12 and keeps tr open, so the later abort undoes only 13 and the
        // READONLY read sees 12.
        tr.checkpoint();
        root("al").setAge(13);
        tr.abort();
        tr = Transaction.begin(ObjectStore.READONLY);
        Person al = root("al");
        assertEquals(12, al.getAge());
        // setAge calls ObjectStore.dirty, which throws UpdateReadOnlyException inside a READONLY
        // transaction.
        try {
            al.setAge(14);
            fail();
        } catch (UpdateReadOnlyException expected) {
        }
        // RETAIN_READONLY keeps al readable after the commit, so getAge works outside any
        // transaction.
        tr.commit(ObjectStore.RETAIN_READONLY);
        assertEquals(12, al.getAge());
        tr = Transaction.begin(ObjectStore.READONLY);
        // A commit without a retain mode makes al stale, so the next update transaction gets it
        // again through root("al").
        tr.commit();
        assertTrue(ObjectStore.isStale(al));
        tr = Transaction.begin(ObjectStore.UPDATE);
        al = root("al");
        al.setAge(15);
        tr.commit(ObjectStore.RETAIN_UPDATE);
        assertEquals(15, al.getAge());
        tr = Transaction.begin(ObjectStore.READONLY);
        // RETAIN_HOLLOW leaves al hollow rather than stale, so the next transaction can read 15
        // through the same reference, fetching it again.
        tr.commit(ObjectStore.RETAIN_HOLLOW);
        assertFalse(ObjectStore.isStale(al));
        tr = Transaction.begin(ObjectStore.READONLY);
        assertEquals(15, al.getAge());
        tr.commit();
    }

    @Test
    public void roots() {
        storeChain();
        Transaction tr = Transaction.begin(ObjectStore.UPDATE);
        try {
            // createRoot refuses a name that is already in use, even when the value is null.
            db.createRoot("al", null);
            fail();
        } catch (DatabaseRootAlreadyExistsException expected) {
        }
        db.createRoot("x", new Person("x", 1, null));
        // setRoot repoints "x" from its own Person to bo, so "x" now reads as "bo".
        db.setRoot("x", root("al").getFriend());
        assertEquals("bo", root("x").getName());
        Set names = new HashSet();
        for (Enumeration e = db.getRoots(); e.hasMoreElements(); )
            names.add(e.nextElement().toString());
        // Only "al" and "x" exist, so the set of names has two entries.
        assertEquals(2, names.size());
        assertTrue(names.contains("x"));
        // destroyRoot removes only the name: bo is still reached through al after the commit.
        db.destroyRoot("x");
        tr.commit();
        tr = Transaction.begin(ObjectStore.READONLY);
        try {
            db.getRoot("x");
            fail();
        } catch (DatabaseRootNotFoundException expected) {
        }
        assertEquals("bo", root("al").getFriend().getName());
        tr.commit();
    }

    @Test
    public void userClasses() {
        Transaction tr = Transaction.begin(ObjectStore.UPDATE);
        Item item = new Item();
        item.label = "box";
        item.weight = 2.5;
        item.next = new Item();
        item.next.label = "lid";
        db.createRoot("item", item);
        HashPersistent hp = new HashPersistent();
        // The hash is taken before the commit and compared after a reopen in a new session, so
        // HashPersistent's hash code must come back with the object.
        int hash = hp.hashCode();
        db.createRoot("hp", hp);
        try {
            // Unregistered has no registered ClassInfo, so ClassNotRegisteredException is
            // expected; the roots stored before it still commit.
            db.createRoot("bad", new Unregistered());
            fail();
        } catch (ClassNotRegisteredException expected) {
        }
        tr.commit();
        // Closing the database and ending the session means the values below must be read back
        // from the file in a new session.
        db.close();
        session.terminate();
        session = Session.create(null, null);
        session.join();
        db = Database.open(path, ObjectStore.READONLY);
        tr = Transaction.begin(ObjectStore.READONLY);
        assertEquals(hash, db.getRoot("hp").hashCode());
        item = (Item) db.getRoot("item");
        // Item's public fields are read directly, with no getter to fetch them, so each Item is
        // fetched explicitly first.
        ObjectStore.fetch(item);
        ObjectStore.fetch(item.next);
        assertEquals("box 2.5 lid", item.label + " " + item.weight + " " + item.next.label);
        tr.commit();
    }

    @Test
    public void reachabilityAndDirty() {
        Transaction tr = Transaction.begin(ObjectStore.UPDATE);
        Person cy = new Person("cy", 30, null);
        // cy is transient until the commit, which stores it because it is reachable from root
        // "al".
        assertFalse(ObjectStore.isPersistent(cy));
        db.createRoot("al", new Person("al", 10, new Person("bo", 20, cy)));
        Item item = new Item();
        item.label = "box";
        db.createRoot("item", item);
        tr.commit();
        tr = Transaction.begin(ObjectStore.UPDATE);
        cy = root("al").getFriend().getFriend();
        assertTrue(ObjectStore.isPersistent(cy));
        assertEquals("cy", cy.getName());
        cy.setAge(31);
        item = (Item) db.getRoot("item");
        ObjectStore.fetch(item);
        item.label = "lost";  // changed without dirty
        tr.commit();
        tr = Transaction.begin(ObjectStore.READONLY);
        assertEquals(31, root("al").getFriend().getFriend().getAge());
        item = (Item) db.getRoot("item");
        ObjectStore.fetch(item);
        // The label change was made without ObjectStore.dirty, so the committed "box" remains,
        // whereas cy's setAge calls dirty and 31 was stored.
        assertEquals("box", item.label);
        tr.commit();
    }

    @Test
    public void destroy() {
        storeChain();
        Transaction tr = Transaction.begin(ObjectStore.UPDATE);
        // A destroy in an aborted transaction has no effect: bo is still readable in the next
        // transaction.
        ObjectStore.destroy(root("al").getFriend());
        tr.abort();
        tr = Transaction.begin(ObjectStore.UPDATE);
        Person bo = root("al").getFriend();
        assertEquals("bo", bo.getName());
        ObjectStore.destroy(bo);
        assertTrue(ObjectStore.isDestroyed(bo));
        tr.commit();
        tr = Transaction.begin(ObjectStore.READONLY);
        try {
            // After the committed destroy, al still refers to bo, and reading bo throws
            // ObjectNotFoundException.
            root("al").getFriend().getName();
            fail();
        } catch (ObjectNotFoundException expected) {
        }
        tr.commit();
    }

    @Test
    public void evictAndDeepFetch() {
        storeChain();
        Transaction tr = Transaction.begin(ObjectStore.UPDATE);
        Person al = root("al");
        al.setAge(16);
        // RETAIN_READONLY leaves a non-negative state and a plain evict a negative one; getAge
        // still reads 16 afterwards, so the eviction kept this transaction's update.
        ObjectStore.evict(al, ObjectStore.RETAIN_READONLY);
        assertTrue(al.ODIgetState() >= 0);
        ObjectStore.evict(al);
        assertTrue(al.ODIgetState() < 0);
        assertEquals(16, al.getAge());
        // RETAIN_STALE makes al stale, yet the commit still writes 16, as the next transaction
        // reads.
        ObjectStore.evict(al, ObjectStore.RETAIN_STALE);
        assertTrue(ObjectStore.isStale(al));
        tr.commit();
        tr = Transaction.begin(ObjectStore.READONLY);
        al = root("al");
        ObjectStore.deepFetch(al);
        // getFriend fetches only the object it is called on, so the states of bo and cy are
        // checked before any getter touches them; they must have been fetched by deepFetch.
        for (Person p = al; p != null; p = p.getFriend())
            assertTrue(p.ODIgetState() >= 0);
        assertEquals(16, al.getAge());
        tr.commit();
    }
}
