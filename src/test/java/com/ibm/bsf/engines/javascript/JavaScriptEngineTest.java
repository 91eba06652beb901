/*
 * Checks the BSF JavaScript engine through BSFManager: evaluating expressions, exposing Java
 * objects as beans, calling script functions, and turning script errors into BSFException. Each
 * test makes its own manager. Within one manager, eval and loadScriptingEngine work on the same
 * loaded engine, so functions and beans defined earlier stay visible.
 */
package com.ibm.bsf.engines.javascript;

import static org.junit.Assert.*;

import com.ibm.bsf.BSFEngine;
import com.ibm.bsf.BSFException;
import com.ibm.bsf.BSFManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class JavaScriptEngineTest {
    @Test
    public void evalRunsAScriptWithTheProjectsEngine() throws Exception {
        BSFManager mgr = new BSFManager();
        assertEquals(3, ((Number) mgr.eval("javascript", "t.js", 1, 1, "1 + 2")).intValue());
        BSFEngine engine = mgr.loadScriptingEngine("javascript");
        // The engine class must come from the project's compiled classes directory, not from a
        // library jar on the class path.
        assertTrue(engine.getClass().getProtectionDomain().getCodeSource()
                .getLocation().getPath().endsWith("/target/classes/"));
    }

    @Test
    public void beansAreDeclaredUndeclaredAndLookedUp() throws Exception {
        BSFManager mgr = new BSFManager();
        List<Object> list = new ArrayList<>();
        mgr.declareBean("list", list, List.class);
        assertEquals(1, ((Number) mgr.eval("javascript", "t.js", 1, 1, "list.add('x'); list.size()")).intValue());
        assertEquals("x", list.get(0));
        // Once undeclared, the name no longer resolves in the script, and that failure surfaces as
        // a BSFException with the JavaScript Error: prefix.
        mgr.undeclareBean("list");
        try {
            mgr.eval("javascript", "t.js", 1, 1, "list.size()");
            fail();
        } catch (BSFException e) {
            assertTrue(e.getMessage().startsWith("JavaScript Error:"));
        }
        mgr.declareBean("late", list, List.class);  // after the engine is loaded
        assertEquals("x", mgr.eval("javascript", "t.js", 1, 1, "late.get(0)"));
        Object bean = new Object();
        // A registered bean is not a script variable; the script reaches it only through
        // bsf.lookupBean, which must return the same instance.
        mgr.registerBean("reg", bean);
        assertSame(bean, mgr.eval("javascript", "t.js", 1, 1, "bsf.lookupBean('reg')"));
    }

    @Test
    public void callRunsADefinedFunctionAndErrorsBecomeBSFExceptions() throws Exception {
        BSFManager mgr = new BSFManager();
        mgr.eval("javascript", "t.js", 1, 1, "function f(a, b) { return a + b; }");
        BSFEngine engine = mgr.loadScriptingEngine("javascript");
        // A null object calls the top-level function f that the earlier eval defined on this
        // manager's engine.
        assertEquals(5, ((Number) engine.call(null, "f", new Object[] {2, 3})).intValue());
        assertError(() -> engine.call(null, "missing", new Object[0]), "missing");
        assertError(() -> mgr.eval("javascript", "t.js", 1, 1, "throw 'boom'"), "boom");
    }

    /**
     * Like Callable, but it throws only BSFException, so the lambdas passed to assertError need no
     * broader catch.
     */
    private interface Script {
        Object run() throws BSFException;
    }

    /**
     * Fails unless the script throws a BSFException whose message starts with the JavaScript
     * Error: prefix and contains detail.
     */
    private static void assertError(Script script, String detail) {
        try {
            script.run();
            fail(detail);
        } catch (BSFException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("JavaScript Error:"));
            assertTrue(e.getMessage(), e.getMessage().contains(detail));
        }
    }
}
