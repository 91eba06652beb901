/*
 * Each parameter row gives a value for the weak reference type property, a value for the disable
 * property, and the factory class the session is expected to use. openSession sets or clears both
 * system properties before Session.create, and the After method clears them again, so one run's
 * choice does not reach the next. One test stores a vector, an int array and a String array and
 * reads them back in a new session. The other clears a cached referent by hand and checks that the
 * next access reloads it.
 */
package com.zenvenix.imp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import com.zenvenix.Database;
import com.zenvenix.ObjectStore;
import com.zenvenix.Person;
import com.zenvenix.Session;
import com.zenvenix.Transaction;
import com.zenvenix.util.OSVector;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

/**
 * The same store, commit, reopen and read cycle under each object reference factory. The
 * factory is chosen from JVM system properties when the session is created.
 */
@RunWith(Parameterized.class)
public class ReferenceFactoryTest {

    @Parameters(name = "{0}/{1}")
    public static Collection<Object[]> choices() {
        // With no type set the non-weak factory is used, and in the last row the disable flag
        // overrides a type that would otherwise select the weak factory.
        return Arrays.asList(new Object[][] {
            { "JDK 1.2", null, WeakReferenceFactory.class },
            { "Sun JDK 1.1", null, SunMiscReferenceFactory.class },
            { "MS SDK", null, MSWeakReferenceFactory.class },
            { null, null, NonWeakReferenceFactory.class },
            { "JDK 1.2", "true", NonWeakReferenceFactory.class },
        });
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final String type;
    private final String disable;
    private final Class expected;
    private Session session;

    public ReferenceFactoryTest(String type, String disable, Class expected) {
        this.type = type;
        this.disable = disable;
        this.expected = expected;
    }

    private void setProperty(String name, String value) {
        // A null value clears the property, so a row without a type runs with none set rather than
        // one left over from an earlier run.
        if (value == null)
            System.clearProperty(name);
        else
            System.setProperty(name, value);
    }

    private Database openSession(String path, boolean create) {
        setProperty("com.zenvenix.weakReferenceType", type);
        setProperty("com.zenvenix.disableWeakReferences", disable);
        session = Session.create(null, null);
        session.join();
        // The session is read as an ObjectManager to reach its objRefFactory field; this is
        // checked right after join, before any database is opened.
        assertSame(expected, ((ObjectManager) session).objRefFactory.getClass());
        return create ? Database.create(path, ObjectStore.ALL_READ | ObjectStore.ALL_WRITE)
                      : Database.open(path, ObjectStore.READONLY);
    }

    @After
    public void tearDown() {
        setProperty("com.zenvenix.weakReferenceType", null);
        setProperty("com.zenvenix.disableWeakReferences", null);
        if (session != null)
            session.terminate();
    }

    @Test
    public void storeCommitReopenRead() throws Exception {
        String path = new File(folder.getRoot(), "refs.odb").getPath();
        Database db = openSession(path, true);
        Transaction tr = Transaction.begin(ObjectStore.UPDATE);
        OSVector items = new OSVector();
        items.addElement(new Person("a", 0, null));
        items.addElement(new Person("b", 0, null));
        db.createRoot("items", items);
        db.createRoot("numbers", new int[] { 7, 8, 9 });
        db.createRoot("names", new String[] { "x", "y" });
        tr.commit();
        db.close();
        session.terminate();
        // Set to null so tearDown does not terminate the ended session again if the reopen fails
        // before assigning a new one.
        session = null;

        db = openSession(path, false);
        tr = Transaction.begin(ObjectStore.READONLY);
        items = (OSVector) db.getRoot("items");
        // The reference object of the fetched vector belongs to a class nested in the expected
        // factory, so its enclosing class is compared.
        assertSame(expected, ObjectManager._getObjRef(items).getClass().getEnclosingClass());
        assertEquals("a", ((Person) items.elementAt(0)).getName());
        assertEquals("b", ((Person) items.elementAt(1)).getName());
        int[] numbers = (int[]) db.getRoot("numbers");
        // Arrays have no getters to fetch them, so each array is fetched before its elements are
        // compared.
        ObjectStore.fetch(numbers);
        assertArrayEquals(new int[] { 7, 8, 9 }, numbers);
        String[] names = (String[]) db.getRoot("names");
        ObjectStore.fetch(names);
        assertArrayEquals(new String[] { "x", "y" }, names);
        tr.commit();
        db.close();
    }

    /**
     * A referent cleared from its bucket, as the collector clears an unused one, is read again
     * from the database instead of breaking the look-ups that pass its bucket.
     */
    @Test
    public void clearedReferentIsReloaded() throws Exception {
        Database db = openSession(new File(folder.getRoot(), "gc.odb").getPath(), true);
        Transaction tr = Transaction.begin(ObjectStore.UPDATE);
        OSVector items = new OSVector();
        items.addElement(new Person("a", 0, null));
        db.createRoot("items", items);
        // RETAIN_HOLLOW keeps items, and later a, usable as the same Java objects in the following
        // transactions.
        tr.commit(ObjectStore.RETAIN_HOLLOW);

        tr = Transaction.begin(ObjectStore.READONLY);
        items = (OSVector) db.getRoot("items");
        Person a = (Person) items.elementAt(0);
        assertEquals("a", a.getName());
        tr.commit(ObjectStore.RETAIN_HOLLOW);

        tr = Transaction.begin(ObjectStore.READONLY);
        ((HashBucket) ObjectManager._getObjRef(a)).clearWeakReference();
        // Looking up the element again must produce a new Person rather than a, and read its name
        // from the database.
        Person again = (Person) items.elementAt(0);
        assertNotSame(a, again);
        assertEquals("a", again.getName());
        tr.commit();
        db.close();
    }
}
