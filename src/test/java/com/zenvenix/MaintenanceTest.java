/*
 * Runs the database's GC, check, show and getSizeInBytes against a three-person chain and checks
 * the reported numbers and text. It also shows that on the PSE product each of those tools raises
 * a fatal error. Every test first calls create, which joins a session of the named product using
 * properties from SessionTest.props and commits the chain under the root ann. The After method
 * ends any session still active, because toolsRefusedOnPSE loses its session on each fatal error
 * and rejoins.
 */
package com.zenvenix;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Properties;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The maintenance tools of a database, and the counters of a session. */
public class MaintenanceTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Kept so terminate can end whichever session the test last joined.
     */
    private Session session;

    private void join(String product) {
        session = Session.create(null, SessionTest.props(product));
        session.join();
    }

    private String path() {
        return new File(tmp.getRoot(), "m.odb").getAbsolutePath();
    }

    /** Joins a session of the product and creates a database holding Ann, who knows Bob, who knows Cid. */
    private Database create(String product) {
        join(product);
        Database db = Database.create(path(), 0666);
        Transaction tr = Transaction.begin(ObjectStore.UPDATE);
        // Ann refers to Bob and Bob to Cid; only Ann is a root, so Bob and Cid are reachable only
        // through her.
        db.createRoot("ann", new Person("Ann", 30, new Person("Bob", 40, new Person("Cid", 50, null))));
        tr.commit();
        return db;
    }

    @After
    public void terminate() {
        // The check avoids terminating a session that a fatal error has already ended, or one that
        // was never joined.
        if (session != null && session.isActive())
            session.terminate();
    }

    private long fileSizes() {
        long size = 0;
        // File.length returns 0 for a file that does not exist, so a missing .odt or .odf adds
        // nothing.
        for (String ext : new String[] { ".odb", ".odt", ".odf" })
            size += new File(tmp.getRoot(), "m" + ext).length();
        return size;
    }

    @Test
    public void gcCheckShowAndSize() {
        Database db = create("PSEPro");
        Transaction tr = Transaction.begin(ObjectStore.UPDATE);
        Person ann = (Person) db.getRoot("ann");
        // Cid is destroyed explicitly and Bob is then cut off from Ann without being destroyed.
        ObjectStore.destroy(ann.getFriend().getFriend());
        ann.setFriend(null);
        tr.commit();
        // GC runs on the closed database and must leave it closed.
        db.close();
        Properties gc = db.GC();
        // The counts trace to the two changes: 2 objects reclaimed, 1 live one (Bob, cut off) and
        // 1 dead one (Cid, destroyed).
        assertEquals("2", gc.getProperty("com.zenvenix.gc.reclaimedObjects"));
        assertEquals("1", gc.getProperty("Unreferenced Live Objects"));
        assertEquals("1", gc.getProperty("Unreferenced Dead Objects"));
        assertFalse(db.isOpen());

        db.open(ObjectStore.READONLY);
        tr = Transaction.begin(ObjectStore.READONLY);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // check and show run inside a read-only transaction on the reopened database.
        assertTrue(db.check(new PrintStream(out)));
        db.show(new PrintStream(out), true, true);
        String shown = out.toString();
        assertTrue(shown, shown.contains("There is one root:\n\n Name: ann   Type: com.zenvenix.Person"));
        // The type table must show exactly 1 Person (Ann) with 24 in the next column, followed
        // later by a Total line; (?s) lets .* cross line breaks.
        assertTrue(shown, shown.matches("(?s).*\n +1 +24  com\\.zenvenix\\.Person\n.*\n +\\d+ +\\d+  Total\n.*"));
        // GC reclaimed the destroyed Cid, so none remain.
        assertTrue(shown, shown.contains("\nDestroyed Objects: 0\n"));
        assertFalse(shown, shown.contains("Bob"));
        // getSizeInBytes is expected to equal the sum of the three files.
        assertEquals(fileSizes(), db.getSizeInBytes());
        tr.commit();
        db.close();
    }

    /** show names a boolean array by its Java type. */
    @Test
    public void showNamesPrimitiveArrays() {
        Database db = create("PSEPro");
        Transaction tr = Transaction.begin(ObjectStore.UPDATE);
        // The array becomes a root inside the open update transaction, and show runs before the
        // commit, so it must see the uncommitted root.
        db.createRoot("flags", new boolean[] { true });
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        db.show(new PrintStream(out), true, true);
        assertTrue(out.toString(), out.toString().contains("  boolean[]\n"));
        tr.commit();
        db.close();
    }

    /** Each refusal is a fatal error, which ends the session. */
    @Test
    public void toolsRefusedOnPSE() {
        // The database is created and closed once, then reopened on each pass, since every fatal
        // error ends the session.
        create("PSE").close();
        PrintStream out = new PrintStream(new ByteArrayOutputStream());
        for (String tool : new String[] { "GC", "check", "show" }) {
            Database db = Database.open(path(), ObjectStore.READONLY);
            // GC is called on a closed database, and check and show inside a read-only
            // transaction, as gcCheckShowAndSize calls them.
            if (tool.equals("GC"))
                db.close();
            else
                Transaction.begin(ObjectStore.READONLY);
            try {
                if (tool.equals("GC"))
                    db.GC();
                else if (tool.equals("check"))
                    db.check(out);
                else
                    db.show(out, true, true);
                // Reached only if the tool was allowed; fail names the tool.
                fail(tool);
            } catch (FatalApplicationException expected) {
            }
            // The fatal error must have ended the session; join then starts a new PSE session for
            // the next pass.
            assertFalse(tool, session.isActive());
            join("PSE");
        }
    }

    @Test
    public void counters() {
        Database db = create("PSEPro");
        Transaction tr = Transaction.begin(ObjectStore.UPDATE);
        Person ann = (Person) db.getRoot("ann");
        // Calling with true returns and zeroes the counters, as the later read with false showing
        // 0 commits bears out, so the next read counts only the age update.
        session.getCounters(true);
        ann.setAge(ann.getAge() + 1);
        tr.commit();
        Properties c = session.getCounters(true);
        String om = "com.zenvenix.imp.ObjectManager.count", ot = "com.zenvenix.imp.pro.ObjectTable.count";
        // One fetch, dirty and commit of Ann, and one object read and one object write in the
        // object table.
        assertEquals("1", c.getProperty(om + "Fetch"));
        assertEquals("1", c.getProperty(om + "Dirty"));
        assertEquals("1", c.getProperty(om + "Commit"));
        assertEquals("1", c.getProperty(ot + "ReadObject"));
        assertEquals("1", c.getProperty(ot + "WriteObject"));
        // The previous call with true reset the counters, so no commit has been counted since.
        assertEquals("0", session.getCounters(false).getProperty(om + "Commit"));
        db.close();
    }
}
