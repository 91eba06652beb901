/*
 * Stores a hand-made persistent Part and an OSHashtable as two roots in one update transaction,
 * then reads both back in a read-only transaction and checks the fields and object identity. Part
 * copies its two fields to and from a GenericObject handle by field index. The test drives
 * Session, Database and Transaction in a fixed order: join, create, begin, commit, begin again,
 * commit, close and, in every case, terminate.
 */
package com.zenvenix.imp.dbms.sp;

import static org.junit.Assert.*;

import com.zenvenix.ClassInfo;
import com.zenvenix.Database;
import com.zenvenix.GenericObject;
import com.zenvenix.ObjectStore;
import com.zenvenix.Persistent;
import com.zenvenix.Session;
import com.zenvenix.Transaction;
import com.zenvenix.util.OSHashtable;

import org.junit.Test;

/**
 * The ObjectStore back end, on the in-memory stand-in of its native server. The build runs this
 * class in a JVM of its own with com.zenvenix.product=ObjectStore and the stand-in's JNI library
 * on java.library.path (pom.xml, surefire execution "objectstore").
 */
public class ServerTest {

    public static class Part extends Persistent {
        static final ClassInfo info =
            ClassInfo.register(ClassInfo.getDynamic("com.zenvenix.imp.dbms.sp.ServerTest$Part"));

        private String name;
        private int count;

        public Part(String name, int count) {
            this.name = name;
            this.count = count;
        }

        /**
         * Leaves both fields at their defaults; initializeContents fills them from the handle.
         */
        public Part(ClassInfo info) {
        }

        /**
         * Field 1 holds name and field 2 holds count. flushContents must use the same indices, or
         * an object read back gets the wrong values.
         */
        public void initializeContents(GenericObject handle) {
            name = handle.getStringField(1, info);
            count = handle.getIntField(2, info);
        }

        public void flushContents(GenericObject handle) {
            handle.setStringField(1, name, info);
            handle.setIntField(2, count, info);
        }

        public void clearContents() {
            name = null;
            count = 0;
        }
    }

    @Test
    public void storesRootsAndReadsThemBackFromTheServer() {
        Session session = Session.create("objectstore", null);
        session.join();
        try {
            assertEquals(ObjectStore.ObjectStoreEdition, ObjectStore.whichProduct());
            Database db = Database.create("target/objectstore.odb",
                                          ObjectStore.ALL_READ | ObjectStore.ALL_WRITE);
            Transaction tr = Transaction.begin(ObjectStore.UPDATE);
            Part wheel = new Part("wheel", 4);
            OSHashtable stock = new OSHashtable();
            stock.put("bolt", Integer.valueOf(120));
            stock.put("nut", Integer.valueOf(80));
            stock.put("spoke", wheel);
            db.createRoot("part", wheel);
            db.createRoot("stock", stock);
            // Stale objects leave the session, so the next transaction reads the bytes back.
            tr.commit(ObjectStore.RETAIN_STALE);

            tr = Transaction.begin(ObjectStore.READONLY);
            Part part = (Part) db.getRoot("part");
            // The stale objects were dropped at commit, so the root comes back as a new Java
            // object rather than as wheel.
            assertNotSame(wheel, part);
            ObjectStore.fetch(part);
            assertEquals("wheel", part.name);
            assertEquals(4, part.count);
            OSHashtable table = (OSHashtable) db.getRoot("stock");
            assertEquals(3, table.size());
            assertEquals(Integer.valueOf(120), table.get("bolt"));
            assertEquals(Integer.valueOf(80), table.get("nut"));
            // The same stored Part, reached through two roots, resolves to one Java object within
            // the transaction.
            assertSame(part, table.get("spoke"));
            tr.commit();
            db.close();
        } finally {
            // Runs even when an assertion fails, so the session never outlives the test.
            session.terminate();
        }
    }
}
