/*
 * Each test creates a database file in a temporary folder and closes it. It then uses reopen,
 * which starts a new session and an update transaction, and close, which commits the current
 * transaction and closes the database. store seeds an OSVector of Persons under root "things".
 * names turns an iterator of Persons into a sorted list of their names, so that comparisons ignore
 * order. The tests check the single default segment and cluster, extents, external references
 * across sessions, the underscore schema calls on ObjectStore, and database upgrades.
 */
package com.zenvenix;

import static org.junit.Assert.*;

import com.zenvenix.util.DynamicExtent;
import com.zenvenix.util.OSHashtable;
import com.zenvenix.util.OSVector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Segments and clusters, extents, external references, schema changes and the upgrade of a database, on PSEPro. */
public class SegmentsAndSchemaTest {

    /** A subclass of Person with no fields of its own, for the schema changes; so are B and C. */
    public static class A extends Person {
        /**
         * Each subclass registers its own ClassInfo, so its instances are stored under its own
         * class name, and the schema calls act on that name.
         */
        static final ClassInfo info =
            ClassInfo.register(ClassInfo.getDynamic("com.zenvenix.SegmentsAndSchemaTest$A"));

        public A(String name) {
            super(name, 0, null);
        }

        /**
         * Passes the ClassInfo on to Person's constructor, which sets no field.
         */
        public A(ClassInfo info) {
            super(info);
        }
    }

    public static class B extends Person {
        static final ClassInfo info =
            ClassInfo.register(ClassInfo.getDynamic("com.zenvenix.SegmentsAndSchemaTest$B"));

        public B(String name) {
            super(name, 0, null);
        }

        public B(ClassInfo info) {
            super(info);
        }
    }

    public static class C extends Person {
        static final ClassInfo info =
            ClassInfo.register(ClassInfo.getDynamic("com.zenvenix.SegmentsAndSchemaTest$C"));

        public C(String name) {
            super(name, 0, null);
        }

        public C(ClassInfo info) {
            super(info);
        }
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Session session;
    private String path;

    @Before
    public void join() throws Exception {
        path = tmp.getRoot().getAbsolutePath() + "/t.odb";
        session = Session.create(null, null);
        // The field holds the current session; reopen replaces it, so the After method terminates
        // whichever session was made last.
        session.join();
    }

    @After
    public void terminate() {
        session.terminate();
    }

    /** Creates the database with the root "things" holding Persons named by the arguments, and commits. */
    private void store(String... names) {
        Database db = Database.create(path, ObjectStore.ALL_READ | ObjectStore.ALL_WRITE);
        Transaction tr = Transaction.begin(ObjectStore.UPDATE);
        OSVector v = new OSVector();
        for (int i = 0; i < names.length; i++)
            v.addElement(new Person(names[i], i, null));
        db.createRoot("things", v);
        tr.commit();
        // The database is closed here, so every test reads it back in a fresh session.
        db.close();
    }

    private static List names(Iterator it) {
        List l = new ArrayList();
        // getName fetches each Person, so this must run inside a transaction.
        while (it.hasNext())
            l.add(((Person) it.next()).getName());
        Collections.sort(l);
        return l;
    }

    /** Ends the session and in a new one (made with the properties) opens the database and begins an update transaction. */
    private Database reopen(Properties p) {
        session.terminate();
        session = Session.create(null, p);
        session.join();
        Database db = Database.open(path, ObjectStore.UPDATE);
        // This transaction is left open; close finds it again through Transaction.current() and
        // commits it.
        Transaction.begin(ObjectStore.UPDATE);
        return db;
    }

    private static void close(Database db) {
        Transaction.current().commit();
        db.close();
    }

    @Test
    public void segmentsAndClusters() {
        store("a");
        Database db = reopen(null);
        try {
            Object a = ((OSVector) db.getRoot("things")).elementAt(0);
            Segment seg = db.getDefaultSegment();
            assertSame(seg, Segment.of(a));
            DatabaseSegmentEnumeration e = db.getSegments();
            // A new database has exactly one segment, the default one, and that segment has
            // exactly one cluster.
            assertSame(seg, e.nextSegment());
            assertFalse(e.hasMoreElements());
            Cluster clu = seg.getDefaultCluster();
            assertSame(clu, seg.getCluster(clu.getClusterId()));
            assertSame(clu, Cluster.of(a));
            assertSame(seg, clu.getSegment());
            assertTrue(seg.clusterExists(clu.getClusterId()));
            // The id one past the default cluster's is used as an id that does not exist.
            assertFalse(seg.clusterExists(clu.getClusterId() + 1));
            Iterator it = seg.getClusters();
            assertSame(clu, it.next());
            assertFalse(it.hasNext());
            // The segment size must equal the total length of the regular files in the temporary
            // folder, so the database must be the only thing stored there.
            long files = 0;
            for (java.io.File f : tmp.getRoot().listFiles())
                files += f.isFile() ? f.length() : 0;
            assertEquals(files, seg.getSizeInBytes());
            // Creating a second segment or cluster is refused, and looking up an unknown id throws
            // the matching NotFound exception.
            try { db.createSegment(); fail(); } catch (SegmentException x) { }
            try { seg.createCluster(); fail(); } catch (ClusterException x) { }
            try { seg.getCluster(clu.getClusterId() + 1); fail(); } catch (ClusterNotFoundException x) { }
            try { db.getSegment(seg.getSegmentId() + 1); fail(); } catch (SegmentNotFoundException x) { }
        } finally {
            // In finally, so the transaction is committed and the database closed even when an
            // assertion fails.
            close(db);
        }
    }

    @Test
    public void extents() {
        store("a", "b", "c");
        Database db = reopen(null);
        try {
            List abc = Arrays.asList("a", "b", "c");
            // Both the segment's objects of class Person and a DynamicExtent over Person list all
            // three stored Persons.
            assertEquals(abc, names(db.getDefaultSegment().getObjects(Person.class)));
            DynamicExtent ext = new DynamicExtent(db, Person.class);
            assertEquals(abc, names(ext.iterator()));
            assertEquals(3, ext.size());
            // toArray with an empty array still returns all three elements.
            assertEquals(3, ext.toArray(new Person[0]).length);
        } finally {
            close(db);
        }
    }

    @Test
    public void externalReferences() {
        store("a");
        Database db = reopen(null);
        String s;
        try {
            Object a = ((OSVector) db.getRoot("things")).elementAt(0);
            // The string form outlives the session and is resolved in the next one to the same
            // object that root "things" yields.
            s = new ExternalReference(a).toString();
            try { ObjectStore.export(a); fail(); } catch (ObjectException x) { }
        } finally {
            close(db);
        }
        db = reopen(null);
        try {
            assertSame(((OSVector) db.getRoot("things")).elementAt(0), ExternalReference.fromString(s).getObject());
            // The path followed by "|x" is not a form that fromString accepts, so
            // IllegalArgumentException is expected.
            try { ExternalReference.fromString(path + "|x"); fail(); } catch (IllegalArgumentException x) { }
            // The third number, 7, comes back as the cluster id after a round trip through the
            // string form.
            assertEquals(7, ExternalReference.fromString(new ExternalReference(db, 0, 7, 42).toString()).getClusterId());
        } finally {
            close(db);
        }
    }

    @Test
    public void schemaChanges() {
        Database db = Database.create(path, ObjectStore.ALL_READ | ObjectStore.ALL_WRITE);
        Transaction tr = Transaction.begin(ObjectStore.UPDATE);
        OSVector v = new OSVector();
        v.addElement(new A("a"));
        v.addElement(new A("a2"));
        v.addElement(new Person("t", 0, null));
        db.createRoot("things", v);
        db.createRoot("z", new B("z"));
        db.createRoot("c", new C("c"));
        tr.commit();
        tr = Transaction.begin(ObjectStore.UPDATE);
        v = (OSVector) db.getRoot("things");
        // a2's place takes z's contents; then A takes B's definition and B is merged into A
        ObjectStore._instanceBecome(v.elementAt(1), db.getRoot("z"));
        // With z's contents now in a2's place, z's root is removed.
        db.destroyRoot("z");
        Hashtable h = new Hashtable();
        h.put(A.class.getName(), B.class.getName());
        ObjectStore._classBecome(h);
        // The only C instance is destroyed and its root removed before C is deleted.
        ObjectStore.destroy(db.getRoot("c"));
        db.destroyRoot("c");
        ObjectStore._deleteClass(C.class.getName());
        // Deleting Person is refused while its subclass A remains in the schema.
        try { ObjectStore._deleteClass(Person.class.getName()); fail("A extends it"); } catch (SchemaEvolutionException x) { }
        close(db);

        db = reopen(null);
        v = (OSVector) db.getRoot("things");
        assertEquals("a", ((A) v.elementAt(0)).getName());
        // After the reopen both elements read back as A, the second with z's name.
        assertEquals("z", ((A) v.elementAt(1)).getName());
        assertEquals("t", ((Person) v.elementAt(2)).getName());
        // the new name must be one the program does not know
        ObjectStore._renameClass(A.class.getName(), "com.zenvenix.Gone");
        // Renaming Person onto B, a name the program knows, is refused with
        // SchemaEvolutionException.
        try { ObjectStore._renameClass(Person.class.getName(), B.class.getName()); fail(); } catch (SchemaEvolutionException x) { }
        close(db);

        // a change of the schema that is aborted leaves the committed schema whole
        db = reopen(null);
        db.createRoot("c", new C("c"));
        ObjectStore._renameClass(B.class.getName(), "com.zenvenix.Gone2");
        // The abort undoes both the new "c" root and the rename, so "c" can be created again in
        // the next transaction.
        Transaction.current().abort();
        // A new transaction is needed because close commits Transaction.current().
        Transaction.begin(ObjectStore.UPDATE);
        db.createRoot("c", new C("c"));
        close(db);

        db = reopen(null);
        v = (OSVector) db.getRoot("things");
        // Renamed to a class the program cannot load, the element comes back as an
        // UnregisteredType carrying that name, while the Person next to it reads normally.
        assertEquals("com.zenvenix.Gone", ((UnregisteredType) v.elementAt(1)).getTypeName());
        assertEquals("t", ((Person) v.elementAt(2)).getName());
        close(db);

        Properties trap = new Properties();
        // With this property set, reading an element of an unloadable class throws
        // FatalApplicationException instead of yielding an UnregisteredType.
        trap.setProperty("com.zenvenix.trapUnregisteredType", "true");
        db = reopen(trap);
        try {
            ((OSVector) db.getRoot("things")).elementAt(0);
            fail();
        } catch (FatalApplicationException x) {
            // fatal: it ends the session
        }
    }

    @Test
    public void upgrade() {
        Database db = Database.create(path, ObjectStore.ALL_READ | ObjectStore.ALL_WRITE);
        Transaction tr = Transaction.begin(ObjectStore.UPDATE);
        OSHashtable map = new OSHashtable();
        for (int i = 0; i < 20; i++)
            map.put("k" + i, new Person("t" + i, i, null));
        db.createRoot("map", map);
        // upgradeDatabaseR6 is refused while a transaction is open, so it runs again only after
        // the commit and close.
        try { Upgrade.upgradeDatabaseR6(path); fail(); } catch (TransactionInProgressException x) { }
        tr.commit();
        db.close();
        Upgrade.upgradeDatabaseR6(path);
        try {
            // A String hash upgrade of a database that already uses this VM's hashing throws
            // DatabaseUpgradeException and leaves no transaction open.
            Upgrade.upgradeDatabaseStringHash(path, true, false);
            fail("the database already uses this VM's String hashing");
        } catch (DatabaseUpgradeException x) {
            assertFalse(Transaction.inTransaction());
        }
        db = reopen(null);
        try {
            map = (OSHashtable) db.getRoot("map");
            // Every key k0 to k19 must still find its Person t0 to t19 after the upgrades, so the
            // hashed lookups still work.
            for (int i = 0; i < 20; i++)
                assertEquals("t" + i, ((Person) map.get("k" + i)).getName());
        } finally {
            close(db);
        }
    }
}
