/*
 * Stores four persons in both an OSVector and an indexed OSTreeSet, then reopens the database so
 * every test reads them back from disk, and runs Query expressions over both collections. The
 * vector has no indexes and is scanned in full. The set carries an age index that allows
 * duplicates and an ordered name index that does not, and queriesUseTheIndexesOfTheSet shows
 * queries use them. Each test runs inside the update transaction begun by store and committed by
 * close. Results go through names, which sorts them, so element order never affects an assertion.
 */
package com.zenvenix.util.query;

import static org.junit.Assert.*;

import com.zenvenix.ClassInfo;
import com.zenvenix.Database;
import com.zenvenix.FatalApplicationException;
import com.zenvenix.GenericObject;
import com.zenvenix.ObjectStore;
import com.zenvenix.Persistent;
import com.zenvenix.Session;
import com.zenvenix.Transaction;
import com.zenvenix.util.DuplicateKeyException;
import com.zenvenix.util.HashPersistent;
import com.zenvenix.util.IndexIterator;
import com.zenvenix.util.IndexMap;
import com.zenvenix.util.OSTreeSet;
import com.zenvenix.util.OSVector;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Queries and indexes over elements stored in a database and read back. */
public class QueryTest {
    /** A department, referenced from a person. */
    public static class Dept extends Persistent {
        /**
         * Fields are read and written by number against info, so initializeContents and
         * flushContents must use the same number for each field.
         */
        static final ClassInfo info = ClassInfo.register(ClassInfo.getDynamic(Dept.class.getName()));
        public String name;
        public Dept(String name) { this.name = name; }
        /**
         * An empty object whose fields are left for initializeContents to fill.
         */
        public Dept(ClassInfo info) { }
        public void initializeContents(GenericObject go) { name = go.getStringField(1, info); }
        public void flushContents(GenericObject go) { go.setStringField(1, name, info); }
        public void clearContents() { name = null; }
    }

    /** The element class of the queries; its hash code is stored, so OSTreeSet finds it again. */
    public static class Person extends HashPersistent {
        static final ClassInfo info = ClassInfo.register(ClassInfo.getDynamic(Person.class.getName()));
        public String name;
        public int age;
        public Dept dept;
        public Person(String name, int age, Dept dept) { this.name = name; this.age = age; this.dept = dept; }
        public Person(ClassInfo info) { }
        /**
         * getName fetches before reading, so it returns the stored name on an object read back but
         * not yet loaded.
         */
        public String getName() { ObjectStore.fetch(this); return name; }
        /**
         * dirty comes before the write, so the change is stored at commit.
         */
        public void setAge(int age) { ObjectStore.dirty(this); this.age = age; }
        public void initializeContents(GenericObject go) {
            // The superclass calls come first on both sides, so the stored hash code is loaded and
            // saved along with the fields.
            super.initializeContents(go);
            name = go.getStringField(1, info);
            age = go.getIntField(2, info);
            // Read back as a Dept reference; null for Carl.
            dept = (Dept) go.getClassField(3, info);
        }
        public void flushContents(GenericObject go) {
            super.flushContents(go);
            go.setStringField(1, name, info);
            go.setIntField(2, age, info);
            go.setClassField(3, dept, info);
        }
        public void clearContents() { super.clearContents(); name = null; age = 0; dept = null; }
    }

    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private Session session;
    private Database db;
    private OSVector vector;
    private OSTreeSet set;

    /** Stores Alice 34 (R&D), Bob 25 (Ops), Ann 41 (Ops) and Carl 52 (no dept), then reopens. */
    @Before
    public void store() {
        String path = new File(folder.getRoot(), "query.odb").getAbsolutePath();
        session = Session.create(null, null);
        session.join();
        db = Database.create(path, ObjectStore.ALL_READ | ObjectStore.ALL_WRITE);
        Transaction.begin(ObjectStore.UPDATE);
        Dept rd = new Dept("R&D"), ops = new Dept("Ops");
        vector = new OSVector();
        // The indexes are added before any element, so each add below enters both indexes.
        set = new OSTreeSet(db);
        set.addIndex(Person.class, "age");
        // Ordered and rejecting duplicate keys, as indexesFollowChangesAndRejectDuplicates asserts
        // through ordered() and duplicates().
        set.addIndex(Person.class, "name", true, false);
        Person[] people = { new Person("Alice", 34, rd), new Person("Bob", 25, ops),
                            new Person("Ann", 41, ops), new Person("Carl", 52, null) };
        for (Person p : people) {
            vector.addElement(p);
            set.add(p);
        }
        // Both collections become roots so they can be found again after reopening.
        db.createRoot("vector", vector);
        db.createRoot("set", set);
        Transaction.current().commit();
        // Closing and reopening makes the tests work on persons read back from the database, not
        // on the objects just built.
        db.close();
        db = Database.open(path, ObjectStore.UPDATE);
        // This transaction stays open through the test and is committed by close.
        Transaction.begin(ObjectStore.UPDATE);
        vector = (OSVector) db.getRoot("vector");
        set = (OSTreeSet) db.getRoot("set");
    }

    @After
    public void close() {
        Transaction.current().commit();
        db.close();
        session.terminate();
    }

    /**
     * getName fetches each person; sorting removes any dependence on the collection's iteration
     * order.
     */
    private static String names(Collection people) {
        List result = new ArrayList();
        for (Iterator i = people.iterator(); i.hasNext(); )
            result.add(((Person) i.next()).getName());
        Collections.sort(result);
        return result.toString();
    }

    private static String select(String query, Collection c) {
        // Every query here ranges over Person, and the string is the predicate applied to each
        // element.
        return names(new Query(Person.class, query).select(c));
    }

    @Test
    public void selectPickAndIterate() {
        // Alice 34 and Ann 41 are over 30 and match A*; Carl 52 fails the pattern and Bob 25 fails
        // both.
        assertEquals("[Alice, Ann]", select("age > 30 && name ~~ \"A*\"", vector));
        // !(age < 40) keeps Ann 41 and Carl 52; dept.name == "Ops" adds Bob; Alice 34 in R&D fails
        // both.
        assertEquals("[Ann, Bob, Carl]", select("!(age < 40) || dept.name == \"Ops\"", vector));
        // age * 2 - 10 == 40 holds for 25 (Bob); && binds tighter than ||, so the rest is age % 4
        // == 0 and age != 40, which 52 passes while 34 (remainder 2) and 41 fail.
        assertEquals("[Bob, Carl]", select("age * 2 - 10 == 40 || (long) age % 4L == 0 && age != 40", vector));
        // Name longer than 3: Alice (5) and Carl (4); Bob and Ann have 3 letters, so the charAt
        // test excludes no one here.
        assertEquals("[Alice, Carl]", select("getName().length() > 3 && name.charAt(0) != 'B'", vector));
        // Only Carl has no dept, and for him 52 > 50 and 52 / 2.0 = 26.0 > 25.5.
        assertEquals("[Carl]", select("dept == null && (age > 50) == true && age / 2.0 > 25.5f", vector));
        // Carl's null dept is not an instance, so only the three with departments match.
        assertEquals("[Alice, Ann, Bob]", select("dept instanceof com.zenvenix.Persistent", vector));
        // For Alice, name + age is Alice34, and "" + 34 + true + 'x' is 34truex; others fail the
        // first test.
        assertEquals("[Alice]", select("name + age == \"Alice34\" && \"\" + age + (age > 30) + 'x' == \"34truex\"", vector));
        // An int shifted by a long count: 52 >> 1 is 26, while 25, 34 and 41 give 12, 17 and 20.
        assertEquals("[Carl]", select("age >> 1L == 26", vector));

        Query q = new Query(Person.class, "name == \"Bob\"");
        // pick returns one matching element, and throws NoSuchElementException when none matches.
        assertEquals("Bob", ((Person) q.pick(vector)).getName());
        try {
            new Query(Person.class, "age > 99").pick(vector);
            fail();
        } catch (NoSuchElementException expected) {
        }
        // age > 40 yields Ann 41 and Carl 52 through the iterator.
        assertEquals("[Ann, Carl]", names(iterate(new Query(Person.class, "age > 40").iterator(vector))));
    }

    private static List iterate(Iterator i) {
        List result = new ArrayList();
        while (i.hasNext())
            result.add(i.next());
        return result;
    }

    @Test
    public void freeVariablesAreBoundAtEachRun() {
        // Free variables are declared with their types when the query is built, and get values on
        // each run through bindings.
        FreeVariables fv = new FreeVariables();
        fv.put("minAge", int.class);
        fv.put("pattern", String.class);
        Query q = new Query(Person.class, "age >= minAge && name ~~ pattern", fv);
        // minAge 30 with A* gives Alice 34 and Ann 41 from the set.
        assertEquals("[Alice, Ann]", names(q.select(set, bind(Integer.valueOf(30), "A*"))));
        // minAge 42 with * leaves only Carl 52.
        assertEquals("[Carl]", names(q.select(set, bind(Integer.valueOf(42), "*"))));
        // The same query runs over the unindexed vector too: 35 with A* leaves only Ann 41.
        assertEquals("[Ann]", names(q.select(vector, bind(Integer.valueOf(35), "A*"))));
        FreeVariableBindings missing = new FreeVariableBindings();
        missing.put("minAge", Integer.valueOf(30));
        // A missing binding and a Long for the int variable are both rejected, each naming the
        // variable at fault.
        assertBindingsRejected(q, missing, "pattern");
        assertBindingsRejected(q, bind(Long.valueOf(30), "A*"), "minAge");
    }

    private static FreeVariableBindings bind(Object minAge, String pattern) {
        FreeVariableBindings b = new FreeVariableBindings();
        b.put("minAge", minAge);
        b.put("pattern", pattern);
        return b;
    }

    private void assertBindingsRejected(Query q, FreeVariableBindings b, String variable) {
        try {
            q.select(vector, b);
            fail();
        } catch (QueryException e) {
            // The message must end with a colon, a space and the offending variable's name.
            assertTrue(e.getMessage(), e.getMessage().endsWith(": " + variable));
        }
    }

    @Test
    public void malformedQueriesAndQueriesWithoutTheQueryClasses() throws Exception {
        // Each bad query is paired with the marker line its parse message must end with: dots up
        // to a caret under each error. For example, the caret in column 11 sits just past the
        // trailing &&, and the one in column 10 of the last query sits under the unclosed [.
        for (String[] bad : new String[][] { { "age > 30 &&", "...........^" }, { "super.getName() == \"x\"", ".....^" },
                                             { "name > 3", "^....^.^" }, { "name ~~ \"A[\"", "..........^" } }) {
            try {
                new Query(Person.class, bad[0]);
                fail(bad[0]);
            } catch (QueryParseException e) {
                // The message ends with a newline, the query, a newline and the marker line.
                assertTrue(e.getMessage(), e.getMessage().endsWith("\n" + bad[0] + "\n" + bad[1]));
            }
        }
        // PSE ships without the query classes: a Query class that cannot load QPT refuses to run.
        ClassLoader pse = new URLClassLoader(new URL[] { Query.class.getProtectionDomain().getCodeSource().getLocation() }, null) {
            protected Class findClass(String name) throws ClassNotFoundException {
                if (name.equals(QPT.class.getName()))
                    throw new ClassNotFoundException(name);
                return super.findClass(name);
            }
        };
        try {
            // Reflection is needed because this Query is a different class from the one the test
            // links to; the constructor's exception arrives wrapped in InvocationTargetException.
            pse.loadClass(Query.class.getName()).getConstructor(Class.class, String.class).newInstance(Person.class, "age > 30");
            fail();
        } catch (InvocationTargetException e) {
            // Classes are compared by name, because the exception class here may come from the
            // other loader.
            assertEquals(FatalApplicationException.class.getName(), e.getCause().getClass().getName());
        }
    }

    @Test
    public void indexesFollowChangesAndRejectDuplicates() {
        IndexMap byAge = set.getIndex(Person.class, "age", false), byName = set.getIndex(Person.class, "name", true);
        assertTrue(byAge.duplicates() && byName.ordered() && !byName.duplicates());
        Person bob = (Person) byName.get("Bob");
        // Bob is the only person aged 25, so both indexes lead to the same object.
        assertSame(bob, byAge.get(Integer.valueOf(25)));
        // bob is fetched so its dept field can be read directly below.
        ObjectStore.fetch(bob);

        // Unordered and allowing duplicates, since Bob and Ann share the Ops department.
        set.addIndex(Person.class, "dept", false, true);
        IndexMap byDept = set.getIndex(Person.class, "dept", false);
        assertFalse(byDept.ordered());
        // get returns one of the persons in Bob's department; whichever it is, its dept is the
        // same Ops object.
        Person sameDept = (Person) byDept.get(bob.dept);
        ObjectStore.fetch(sameDept);
        assertSame(bob.dept, sameDept.dept);

        // Removal comes before setAge, so the index still finds Bob under his old key 25; he is
        // added back under 41 after the change.
        set.removeFromIndex(Person.class, "age", bob);
        bob.setAge(41);
        set.addToIndex(Person.class, "age", bob);
        assertNull(byAge.get(Integer.valueOf(25)));
        List at41 = new ArrayList();
        // Each pass advances and stops once the key is no longer 41; the current value is added
        // only afterwards, in the loop's update step.
        for (IndexIterator i = byAge.iterator(Integer.valueOf(41)); i.hasNext(); at41.add(i.currentValue())) {
            i.advance();
            if (i.compareKey(Integer.valueOf(41)) != 0)
                break;
        }
        // Ann 41 and Bob, now also 41.
        assertEquals("[Ann, Bob]", names(at41));

        // dropIndex returns true for an index that existed, and getIndex then yields null.
        assertTrue(set.dropIndex(Person.class, "age"));
        assertNull(set.getIndex(Person.class, "age", false));
        try {
            // Adding age back without duplicates fails, because Ann and Bob are now both 41.
            set.addIndex(Person.class, "age", true, false);
            fail();
        } catch (DuplicateKeyException expected) {
        }
        try {
            // The name index allows no duplicates, and Ann is already stored.
            set.add(new Person("Ann", 60, null));
            fail();
        } catch (DuplicateKeyException expected) {
        }
    }

    @Test
    public void queriesUseTheIndexesOfTheSet() {
        // && binds tighter than ||, so this is (age > 30 and name matches A*) or name is Bob.
        Query q = new Query(Person.class, "age > 30 && name ~~ \"A*\" || name == \"Bob\"");
        assertEquals("[Alice, Ann, Bob]", names(q.select(set)));
        // Reading with true resets the counters, so the vector run below starts from zero.
        Properties counters = q.getCounters(true);
        // Over the set, every lookup goes through the age and name indexes.
        assertEquals("0", counters.get("com.zenvenix.nonIndexLookups"));
        assertTrue(Integer.parseInt((String) counters.get("com.zenvenix.indexLookups")) > 0);
        assertEquals("[Alice, Ann, Bob]", names(q.select(vector)));
        // The vector has no indexes, so each of its four elements is tested directly.
        assertEquals("4", q.getCounters(true).get("com.zenvenix.nonIndexLookups"));
        // a case-insensitive pattern over the name index, for a name that is not ASCII
        set.add(new Person("\u00c9mile", 60, null));
        // The lowercase é in the pattern must match the capital É that starts Émile.
        assertEquals("[\u00c9mile]", select("name ~~ \"&i*\u00e9*\"", set));
        // an exclusive and an inclusive bound of the same value
        assertEquals("[Ann, Carl, \u00c9mile]", select("age != 34 && age >= 34", set));
        assertEquals("[Ann, Carl, \u00c9mile]", select("age > 34 && age >= 34", set));
        try {
            // age < 34 && age >= 34 admits no age, so pick throws.
            new Query(Person.class, "age < 34 && age >= 34").pick(set);
            fail();
        } catch (NoSuchElementException expected) {
        }

        q = new Query(Person.class, "age < 40");
        // optimize ties the query to this set's indexes; afterwards it runs only over a collection
        // whose indexes match, and the vector has none.
        q.optimize(set.getIndexes());
        assertTrue(q.isOptimized());
        // Ages under 40: Alice 34 and Bob 25.
        assertEquals("[Alice, Bob]", names(q.select(set)));
        try {
            q.select(vector);
            fail();
        } catch (QueryIndexMismatchException expected) {
        }
    }

    /** An index scan for a pattern whose last match in index order ("R&D") is rejected. */
    @Test
    public void patternScanOverAnIndexEndsOnARejectedEntry() {
        set.dropIndex(Person.class, "age");  // so that the age test is the scan's own predicate
        // An ordered index on the path dept.name that allows duplicate keys, as Bob and Ann share
        // Ops.
        set.addIndex(Person.class, "dept.name", true, true);
        // Neither R&D nor Ops ends in R, so nothing matches.
        assertEquals("[]", select("dept.name ~~ \"*R\"", set));
        // *D* matches only R&D, held by Alice 34, who fails age > 40, so the scan's last entry is
        // rejected.
        assertEquals("[]", select("dept.name ~~ \"*D*\" && age > 40", set));
        // With age > 30, Alice 34 passes.
        assertEquals("[Alice]", select("dept.name ~~ \"*D*\" && age > 30", set));
    }

    /** Two indexes, and an element (Carl) whose null dept yields no key on the indexed path. */
    @Test
    public void twoIndexesAndANullAlongTheIndexedPath() {
        set.addIndex(Person.class, "dept.name", true, true);
        // Bob and Ann are in Ops; Ann 41 passes age > 30 and Bob 25 does not, while Carl has no
        // key on the dept.name index.
        assertEquals("[Ann]", select("dept.name == \"Ops\" && age > 30", set));
    }
}
