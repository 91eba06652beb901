/*
 * Drives the object store from more than one session at once. In one test a second thread with its
 * own session opens the same database file; in others, child JVMs launched through child() run
 * this class's main against it. Tally's flushContents is the hook that lets a child halt its JVM
 * partway through writing a commit. Each test joins its session through join(), and terminate ends
 * whichever session is still active afterwards, since some paths end it earlier.
 */
package com.zenvenix;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Sessions in two threads and in two processes sharing one database, and recovery of a
 * database whose process halted in the middle of a commit. The second process is this
 * class's main.
 */
public class ConcurrencyTest {

    /** A counter whose flushContents halts the process when flushesBeforeHalt reaches 0. */
    public static class Tally extends Persistent {
        /**
         * Registers the class's dynamic ClassInfo, which initializeContents and flushContents use
         * to read and write value as field 1.
         */
        static final ClassInfo info =
            ClassInfo.register(ClassInfo.getDynamic("com.zenvenix.ConcurrencyTest$Tally"));
        /**
         * Decremented on every flush; starting from -1 it only moves further below zero, so a halt
         * happens only after main sets it to a positive count.
         */
        static int flushesBeforeHalt = -1;

        private int value;

        public Tally(int value) {
            this.value = value;
        }

        /**
         * Leaves value unset; initializeContents fills it from the stored fields.
         */
        public Tally(ClassInfo info) {
        }

        int get() {
            // fetch must come before the read and dirty before the write, or value could be
            // unloaded or the change left out of the commit.
            ObjectStore.fetch(this);
            return value;
        }

        void set(int value) {
            ObjectStore.dirty(this);
            this.value = value;
        }

        public void initializeContents(GenericObject handle) {
            value = handle.getIntField(1, info);
        }

        public void flushContents(GenericObject handle) {
            // With the count set to n, the nth flush brings it to 0 and halts with exit code 3
            // before writing that object's field. halt skips finally blocks, so the session and
            // its lock are left behind.
            if (--flushesBeforeHalt == 0)
                Runtime.getRuntime().halt(3);
            handle.setIntField(1, value, info);
        }

        public void clearContents() {
            value = 0;
        }
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Session session;

    @After
    public void terminate() {
        if (session != null && session.isActive())
            session.terminate();
    }

    private String path(String name) {
        return new File(tmp.getRoot(), name).getAbsolutePath();
    }

    private void join(String product) {
        // Ends any earlier session so that each call leaves exactly one session joined on this
        // thread.
        if (session != null && session.isActive())
            session.terminate();
        session = Session.create(null, SessionTest.props(product));
        session.join();
    }

    @Test
    public void twoSessionsInTwoThreads() throws Exception {
        final String path = path("c.odb");
        join(null);
        Database db = Database.create(path, 0666);
        Transaction tr = Transaction.begin(ObjectStore.UPDATE);
        db.createRoot("ann", new Person("Ann", 30, null));
        tr.commit();

        // This session is joined inside the thread, so the two sides see the database through
        // different sessions.
        final Session other = Session.create(null, null);
        final CountDownLatch opened = new CountDownLatch(1), locked = new CountDownLatch(1);
        final AtomicReference<Object> result = new AtomicReference<Object>();
        final Person[] mine = new Person[1];
        Thread t = new Thread() {
            public void run() {
                other.join();
                try {
                    Database dbB = Database.open(path, ObjectStore.UPDATE);
                    opened.countDown();
                    // Waits here until the main thread has dirtied Ann inside its update
                    // transaction.
                    locked.await();
                    try {
                        // The main thread's transaction holds the update lock, so a non-blocking
                        // begin must throw DatabaseLockedException.
                        Transaction.begin(ObjectStore.UPDATE_NON_BLOCKING);
                        result.set("a non-blocking begin did not fail");
                        return;
                    } catch (DatabaseLockedException expected) {
                    }
                    result.set("waiting");
                    // Blocks until the main thread commits.
                    Transaction trB = Transaction.begin(ObjectStore.UPDATE);
                    Person ann = (Person) dbB.getRoot("ann");
                    try {
                        // mine[0] was fetched in the main thread's session, so using it here must
                        // throw WrongSessionException; remapObject must then return this session's
                        // Ann.
                        mine[0].getAge();
                        result.set("no WrongSessionException");
                        return;
                    } catch (WrongSessionException expected) {
                    }
                    result.set(ann.getAge() + " " + (other.remapObject(mine[0]) == ann));
                    trB.commit();
                    dbB.close();
                } catch (Throwable e) {
                    result.set(e);
                } finally {
                    other.terminate();
                }
            }
        };
        t.start();
        assertTrue(opened.await(10, TimeUnit.SECONDS));
        tr = Transaction.begin(ObjectStore.UPDATE);
        mine[0] = (Person) db.getRoot("ann");
        mine[0].setAge(31);
        locked.countDown();
        // Polls for up to 10 seconds (100 times 100 ms) for the thread to report, then waits 300
        // ms more, so a begin that wrongly did not block would have overwritten waiting.
        for (int i = 0; i < 100 && result.get() == null; i++)
            Thread.sleep(100);
        Thread.sleep(300);
        assertEquals("waiting", result.get());
        // Committing releases the lock, which lets the thread's blocking begin return and see age
        // 31.
        tr.commit(ObjectStore.RETAIN_HOLLOW);
        t.join(10000);
        assertEquals("31 true", result.get());
        db.close();
    }

    /** Runs main in a child JVM and returns its exit code and output. */
    private String child(String mode, String path) throws Exception {
        List<String> cmd = new ArrayList<String>();
        cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        // Copies the --patch-module options so the child loads the same patched classes as this
        // JVM.
        for (String arg : ManagementFactory.getRuntimeMXBean().getInputArguments())
            if (arg.startsWith("--patch-module"))
                cmd.add(arg);
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        cmd.add(ConcurrencyTest.class.getName());
        cmd.add(mode);
        cmd.add(path);
        File out = tmp.newFile();
        // stderr is merged into the output file so that exceptions in the child show up in the
        // returned text.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(out).start();
        try {
            assertTrue("child JVM timed out", p.waitFor(60, TimeUnit.SECONDS));
        } finally {
            // Kills the child if it is still running after the timeout.
            p.destroyForcibly();
        }
        // For example, 3 opened: exit code 3 from Tally's halt, followed by the child's single
        // line of output.
        return p.exitValue() + " " + new String(Files.readAllBytes(out.toPath())).trim();
    }

    /** The second process: opens the database, and for "crash" halts while committing. */
    public static void main(String[] args) {
        Session s = Session.create(null, null);
        s.join();
        try {
            // Only args[1] is read. Whether this call opens the database or throws
            // DatabaseLockedException depends on whether another process holds it.
            Database db = Database.open(args[1], ObjectStore.UPDATE);
            System.out.println("opened");
            Transaction.begin(ObjectStore.UPDATE);
            Tally[] tallies = (Tally[]) db.getRoot("tallies");
            ObjectStore.fetch(tallies);
            for (int i = 0; i < tallies.length; i++)
                tallies[i].set(2);
            // Set after all the tallies are dirtied, so that during the commit the flush of the
            // last tally halts the process.
            Tally.flushesBeforeHalt = tallies.length;
            Transaction.current().commit();
        } catch (DatabaseLockedException e) {
            System.out.println("locked");
        } finally {
            s.terminate();
        }
    }

    @Test
    public void secondProcessFindsTheDatabaseLocked() throws Exception {
        join(null);
        Database db = Database.create(path("l.odb"), 0666);
        try {
            // The parent keeps the database open, so the child prints locked and exits normally
            // with code 0.
            assertEquals("0 locked", child("open", path("l.odb")));
        } finally {
            db.close();
        }
    }

    @Test
    public void recoveryAfterAHaltInTheMiddleOfACommit() throws Exception {
        String path = path("r.odb");
        join(null);
        Database db = Database.create(path, 0666);
        Transaction tr = Transaction.begin(ObjectStore.UPDATE);
        // Enough objects that the halted commit has written some of its object table entries.
        Tally[] tallies = new Tally[600];
        for (int i = 0; i < tallies.length; i++)
            tallies[i] = new Tally(1);
        db.createRoot("tallies", tallies);
        tr.commit();
        db.close();
        // The parent's session is ended so that the child can open the database for update.
        session.terminate();
        // The child prints opened and then halts with code 3 during its commit.
        assertEquals("3 opened", child("crash", path));
        // A halted process leaves its lock directory behind.
        assertTrue(new File(tmp.getRoot(), "r.odx").delete());

        for (String product : new String[] { "PSE", "PSEPro" }) {
            join(product);
            try {
                // Before recovery, PSE refuses an update open and PSEPro refuses even a read-only
                // open.
                Database.open(path, product.equals("PSE") ? ObjectStore.UPDATE : ObjectStore.READONLY);
                fail(product);
            } catch (DatabaseNeedsRecoveryException expected) {
            }
        }
        join("PSEPro");
        // PSEPro's update open succeeds here. Every tally must still read 1, so none of the halted
        // commit's writes of 2 may be visible.
        db = Database.open(path, ObjectStore.UPDATE);
        tr = Transaction.begin(ObjectStore.READONLY);
        tallies = (Tally[]) db.getRoot("tallies");
        ObjectStore.fetch(tallies);
        for (int i = 0; i < tallies.length; i++)
            assertEquals(1, tallies[i].get());
        tr.commit();
        db.close();
    }
}
