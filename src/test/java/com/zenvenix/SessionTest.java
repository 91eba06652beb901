/*
 * Runs every test once for each product name. props turns the name into the com.zenvenix.product
 * property that is passed when a session is created. The tests join, leave and terminate sessions
 * and read the product back through ObjectStore.whichProduct and productName. The After method
 * terminates whatever session is still current, so a failed test does not leave the thread joined.
 */
package com.zenvenix;

import static org.junit.Assert.*;

import java.util.Properties;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameter;
import org.junit.runners.Parameterized.Parameters;

/** Sessions and the choice of product, on each file back end. */
@RunWith(Parameterized.class)
public class SessionTest {

    /**
     * The product name labels each run in the test report.
     */
    @Parameters(name = "{0}")
    public static Object[] products() {
        return new Object[] { "PSEPro", "PSE" };
    }

    @Parameter
    public String product;

    static Properties props(String product) {
        Properties props = new Properties();
        if (product != null)
            props.setProperty("com.zenvenix.product", product);
        return props;
    }

    @After
    public void terminate() {
        Session s = Session.getCurrent();
        if (s != null)
            s.terminate();
    }

    @Test
    public void joinLeaveTerminate() {
        assertTrue(ObjectStore.initialize(null, props(product)));
        // Only the first initialize returns true; a second call while a session exists returns
        // false.
        assertFalse(ObjectStore.initialize(null, props(product)));
        Session s = Session.getCurrent();
        assertNotNull(s);
        // initialize makes a session for the thread, not a global session.
        assertNull(Session.getGlobal());
        Session.leave();
        assertNull(Session.getCurrent());
        // With PSE, creating a second session while one exists is fatal; with PSEPro it can be
        // created, but a thread already joined to s cannot join it.
        if (product.equals("PSE")) {
            try {
                Session.create(null, props(product));
                fail("PSE allows one session at a time");
            } catch (FatalApplicationException expected) {
            }
            s.join();
        } else {
            s.join();
            Session other = Session.create(null, props(product));
            try {
                other.join();
                fail("a thread joins one session only");
            } catch (WrongSessionException expected) {
            } finally {
                other.terminate();
            }
        }
        assertSame(s, Session.getCurrent());
        s.terminate();
        assertNull(Session.getCurrent());
        try {
            // A terminated session cannot be joined again, so NoSessionException is expected.
            s.join();
            fail();
        } catch (NoSessionException expected) {
        }
        Session g = Session.createGlobal(null, props(product));
        try {
            assertSame(g, Session.getGlobal());
            assertEquals(product.equals("PSE") ? 1 : 2, ObjectStore.whichProduct());
        } finally {
            g.terminate();
        }
    }

    @Test
    public void productChoice() {
        Session s = Session.create(null, props(product));
        s.join();
        int expected = product.equals("PSE") ? ObjectStore.PSEEdition : ObjectStore.PSEProEdition;
        assertEquals(expected, ObjectStore.whichProduct());
        assertTrue(ObjectStore.productName(), ObjectStore.productName()
            .contains(product.equals("PSE") ? "PSE for" : "PSE Pro for"));
        s.terminate();
        // A session created with null properties selects the Pro edition, whatever product this
        // run uses.
        Session none = Session.create(null, null);
        none.join();
        assertEquals(ObjectStore.PSEProEdition, ObjectStore.whichProduct());
        none.terminate();
        try {
            // An unknown product name is refused when the session is created.
            Session.create(null, props("PSEPlus"));
            fail("an unknown product is refused");
        } catch (IllegalArgumentException refused) {
        }
    }
}
