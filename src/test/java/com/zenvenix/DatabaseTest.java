/*
 * Runs one lifecycle test once for each product name, with a fresh session joined before each run
 * and terminated after it. The test creates, reopens and destroys a database in a temporary folder
 * and checks the exception thrown in each refused case.
 */
package com.zenvenix;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameter;
import org.junit.runners.Parameterized.Parameters;

/** Creating, opening, closing and destroying a database, on each file back end. */
@RunWith(Parameterized.class)
public class DatabaseTest {

    @Parameters(name = "{0}")
    public static Object[] products() {
        return new Object[] { "PSEPro", "PSE" };
    }

    @Parameter
    public String product;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Session session;

    @Before
    public void join() {
        session = Session.create(null, SessionTest.props(product));
        session.join();
    }

    @After
    public void terminate() {
        session.terminate();
    }

    private String path(String name) {
        return new File(tmp.getRoot(), name).getAbsolutePath();
    }

    @Test
    public void createOpenCloseDestroy() {
        String path = path("db.odb");
        Database.create(path("other.odb"), 0666).close();
        // The permission argument here is a combination of ObjectStore flags rather than the 0666
        // used elsewhere; both forms are accepted.
        Database db = Database.create(path, ObjectStore.ALL_READ | ObjectStore.ALL_WRITE);
        // A database is made of three files that share a base name: .odb, .odt and .odf.
        for (String ext : new String[] { ".odb", ".odt", ".odf" })
            assertTrue(ext, new File(tmp.getRoot(), "db" + ext).exists());
        assertTrue(db.isOpen());
        assertEquals(ObjectStore.UPDATE, db.getOpenMode());
        try {
            // Only one database may be open in a session, so opening another while db is open must
            // throw.
            Database.open(path("other.odb"), ObjectStore.READONLY);
            fail("one database open at a time");
        } catch (DatabaseException expected) {
        }
        db.close();
        assertFalse(db.isOpen());
        try {
            Database.create(path, 0666);
            fail();
        } catch (DatabaseAlreadyExistsException expected) {
        }
        try {
            Database.open(path("missing.odb"), ObjectStore.UPDATE);
            fail();
        } catch (DatabaseNotFoundException expected) {
        }
        try {
            // A name without the .odb extension is rejected with DatabaseFormatException.
            Database.create(path("db.dat"), 0666);
            fail();
        } catch (DatabaseFormatException expected) {
        }
        db = Database.open(path, ObjectStore.READONLY);
        assertEquals(ObjectStore.READONLY, db.getOpenMode());
        db.close();
        db = Database.open(path, ObjectStore.UPDATE);
        assertEquals(ObjectStore.UPDATE, db.getOpenMode());
        // destroy is called on an open database and removes its three files.
        db.destroy();
        // File.list returns names in no set order, so the TreeSet sorts them; only other's three
        // files may remain.
        assertEquals("[other.odb, other.odf, other.odt]",
            java.util.Arrays.toString(new java.util.TreeSet<>(java.util.Arrays.asList(tmp.getRoot().list())).toArray()));
    }
}
