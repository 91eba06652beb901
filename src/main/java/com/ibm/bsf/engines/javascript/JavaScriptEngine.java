/*
 * Runs JavaScript for BSF through Rhino, using a single global scope. initialize builds that scope
 * with the standard objects and an importer top level, adds a "bsf" helper object and declares the
 * initial beans. eval, call, declareBean and undeclareBean all work on that scope, so initialize
 * must run first, and functions defined by one eval stay callable later. eval and call each enter
 * a Rhino Context and exit it in finally, unwrap Java results, and pass every throwable to
 * handleError, which turns it into a BSFException.
 */
package com.ibm.bsf.engines.javascript;

import com.ibm.bsf.BSFDeclaredBean;
import com.ibm.bsf.BSFException;
import com.ibm.bsf.BSFManager;
import com.ibm.bsf.util.BSFEngineImpl;
import com.ibm.bsf.util.BSFFunctions;

import java.util.Vector;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.ImporterTopLevel;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.WrappedException;
import org.mozilla.javascript.Wrapper;

/** 
 * The JavaScript engine is an implementation of the 
 * BSFEngine abstract class.
 * 
 * Rhino (Object-oriented JavaScript implementation in Java)
 * is an open-source implementation of JavaScript written
 * entirely in Java.  It is designed to be embedded 
 * within Java applications to provide scripting to end users.
 */
public class JavaScriptEngine extends BSFEngineImpl {
    /**
     * Null until initialize runs. Because it persists across calls, it is where script-defined
     * functions and declared beans live.
     */
    private Scriptable global;

    public JavaScriptEngine() {
    }

    public Object call(Object bean, String method, Object[] args)
            throws BSFException {
        Object result = null;
        try {
            Context cx = Context.enter();

            // Looks the name up in the global scope, so only top-level functions (for example ones
            // defined by an earlier eval) can be called.
            Object fun = global.get(method, global);
            if (fun == Scriptable.NOT_FOUND) {
                // Thrown inside the try, so handleError reports it as "JavaScript Error: function
                // foo not found." for a method named foo.
                throw new JavaScriptException(
                "function " + method + " not found.");

            } else {
                // The function runs with the global scope as its this object.
                result = ScriptRuntime.call(cx, fun, global, args, null);
            }

            // JavaScript objects are wrapped as Wrapper objects.
            if (result instanceof Wrapper)
                result = ((Wrapper) result).unwrap();

        } catch (Throwable t) {
            handleError(t);
        } finally {
            Context.exit();
        }
        return result;
    }

    public void declareBean(BSFDeclaredBean bean) throws BSFException {
        Scriptable scriptBean = Context.toObject(bean.bean, global);
        // Putting a name that is already bound replaces the earlier value in the global scope.
        global.put(bean.name, global, scriptBean);
    }

    public Object eval(
        String source,
        int lineNo,
        int colNo,
        Object oscript)
        throws BSFException {
        Object result = null;
        // A null oscript fails here with NullPointerException before the try, so handleError does
        // not convert it.
        String script = oscript.toString();
        try {
            Context cx = Context.enter();

            // Run scripts in interpreted mode.
            cx.setOptimizationLevel(-1);

            result =
                cx.evaluateString(
                    global,
                    script,
                    source,
                    lineNo,
                /*security domain*/
            null);

            // Java objects returned by the script are wrapped
            // as NativeJavaObject objects.
            if (result instanceof NativeJavaObject)
                result = ((NativeJavaObject) result).unwrap();

        } catch (Throwable t) {
            handleError(t);
        } finally {
            Context.exit();
        }
        return result;
    }

    private void handleError(Throwable t) throws BSFException {
        // Exceptions thrown by Java code that a script called arrive wrapped, so they are
        // unwrapped first and classified by their real type.
        if(t instanceof WrappedException)
            t = (Throwable)((WrappedException)t).unwrap();        

        String errorMessage =  null;
        Throwable targetException = t;
        if( t instanceof JavaScriptException ) {
            errorMessage = t.getLocalizedMessage();            
            // For a script-level throw, the thrown value becomes the reported cause when it is
            // itself a Java Throwable.
            Object obj = ((JavaScriptException)t).getValue();
            if(obj instanceof Throwable) {
                targetException = (Throwable)obj;
            }
        } else
        if (t instanceof EvaluatorException || t instanceof SecurityException) {            
            errorMessage =
                t.getLocalizedMessage();

        } else if (t instanceof RuntimeException) {
            errorMessage =
                "Internal Error: " + t.toString();

        } else if (t instanceof StackOverflowError) {
            errorMessage =
                "Stack Overflow";
        }
        
        // Covers throwables matched by none of the branches above, such as checked exceptions, by
        // using their toString.
        if(errorMessage == null) {
            errorMessage = t.toString();
        }

        // Errors other than stack overflow propagate unchanged; a StackOverflowError instead
        // becomes a BSFException with the message "JavaScript Error: Stack Overflow".
        if( (t instanceof Error) && !(t instanceof StackOverflowError) ) {
            throw (Error)t;
        }
        
        throw new BSFException(BSFException.REASON_OTHER_ERROR ,
                "JavaScript Error: " + errorMessage ,
                targetException);
    }

    public void initialize(BSFManager mgr, String lang, Vector declaredBeans)
        throws BSFException {
        super.initialize(mgr, lang, declaredBeans);
        try {
            Context cx = Context.enter();
            // ImporterTopLevel gives scripts Rhino's importPackage and importClass on top of the
            // standard objects.
            global = cx.initStandardObjects(new ImporterTopLevel());

            // Add a BSF object which contains functions to add/remove
            // beans.
            Scriptable scriptBSF = Context.toObject(new BSFFunctions(mgr, this), global);
            global.put("bsf", global, scriptBSF);

            // declare initial beans
            int n = declaredBeans.size();
            // Beans are declared in vector order, so when two share a name the later one wins.
            for (int i = 0; i < n; i++) {
                BSFDeclaredBean bean = (BSFDeclaredBean) declaredBeans.elementAt(i);
                declareBean(bean);
            }
        } finally {
            Context.exit();
        }
    }

    public void undeclareBean(BSFDeclaredBean bean) throws BSFException {
        // Removing a name that is not bound leaves the scope unchanged.
        global.delete(bean.name);
    }
}
