package com.zenvenix.util.query;

import com.zenvenix.FatalInternalException;
import com.zenvenix.filter.classfile.AttributeVector;
import com.zenvenix.filter.classfile.ClassField;
import com.zenvenix.filter.classfile.ClassFile;
import com.zenvenix.filter.classfile.ClassMethod;
import com.zenvenix.filter.classfile.CodeAttribute;
import com.zenvenix.filter.classfile.ConstantPool;
import com.zenvenix.filter.classfile.ExceptionRange;
import com.zenvenix.filter.classfile.ExceptionTable;
import com.zenvenix.filter.classfile.Insn;
import com.zenvenix.filter.classfile.InsnLookupSwitch;
import com.zenvenix.filter.classfile.InsnTarget;
import com.zenvenix.filter.classfile.SourceFileAttribute;
import com.zenvenix.filter.classfile.VMConstants;
import com.zenvenix.imp.Utilities;

import java.io.IOException;
import java.util.Enumeration;

/**
 * This class contains the JVM instructions for the various
 * generated execution methods.  These methods are all placed in a
 * single class (along with some relevant fields).  Certain
 * groups of related methods (e.g., getField, predicate,
 * expression) can occur in a number of variants, which can
 * be thought of as being indexed.  The indices are assigned in
 * the sequence that they are added to the MethodsGenerator.
 */
public final class MethodsGenerator implements VMConstants {
    private String className;            // The name of the class being generated.
    private FreeVariables freeVariables;
    private ClassFile classFile;
    private int numPredicates = 0;       // Number of predicates generated so far.
    private int numGetFields = 0;        // Number of getFields generated so far.
    private int numExpressions = 0;      // Number of expressions generated so far.
    private String thisClassName;        // The name of the class against which
                                         //  the query (and variations) are being run.
    private boolean classCreated = false; // Set after createclass or createClassBytes has been called.

    /** Create a new methods object */
    public MethodsGenerator(FreeVariables variables, Class thisClass) {
        // The generated name comes from the shared counter, so each generator gets its own class
        // name.
        this(variables, thisClass, nextClassName());
    }

    /**
     * Create a new methods object with the specified class name.
     * @param name The name to be used for the class.
     */
    public MethodsGenerator(FreeVariables variables, Class thisClass, String name) {
        className = name;
        classFile = new ClassFile(className, "com/zenvenix/util/query/Methods");
        freeVariables = variables;
        thisClassName = Utilities.getClassVMName(thisClass);
        // Make it public, with the super flag set.
        classFile.setAccessFlags(33);
        // Insert a SourceFile attribute
        classFile.attributes().addElement(
            new SourceFileAttribute(
                classFile.pool().addUtf8("SourceFile"),
                classFile.pool().addUtf8("Generated.java")));
    }

    /**
     * Add a new expression variation.  Each expression variation
     * must calculate a Java object (with any primitive-typed
     * values being converted to an object-wrapped view).  Add
     * returns the index for use with syntactic elements whose 
     * variations are differentiated by using a method table. <p>
     *
     * The resulting method in the generated class will have
     * a signature of: () Object
     * @param expr The expression in the Q to be used.
     * @return The index of that expression in the class.
     * @exception FatalInternalException if this method is called
     *              after the class has been created.
     */
    public int addExpression(QPT.Expr expr) {
        checkclassCreated();
        // Now generate the body of the method.
        InsnTarget patcher = new InsnTarget();
        Insn iter = patcher;
        // Boxing is needed because the method returns Object. For an int result the code becomes
        // new Integer, dup, the int value, Integer.<init>(I)V, leaving one Integer.
        iter = getInstructionsAsWrapper(expr, iter, false);
        iter.append(Insn.create(opc_areturn));
        addMethod(ACC_PRIVATE, "expression" + numExpressions, "()Ljava/lang/Object;", patcher);
        // The index is returned before the increment, so the first expression gets 0. That matches
        // the method name "expression0" and switch key 0.
        return numExpressions++;
    }

    /**
     * Add a getField variation.  Each getField takes an instance
     * of the class against which the query is run and
     * calculates a Java object (with any primitive-typed values
     * being converted to an object-wrapped view).
     * Add returns the index for use with syntactic elements whose
     * variations are differentiated by using a method table. <p>
     *
     * The resulting method in the generated class will have
     * a signature of: (thisClass) Object
     */
    public int addGetField(QPT.Expr expr) {
        checkclassCreated();
        // Now generate the body of the method.
        InsnTarget patcher = new InsnTarget();
        Insn iter = patcher;
        iter = getInstructionsAsWrapper(expr, iter, false);
        iter.append(Insn.create(opc_areturn));
        addMethod(ACC_PRIVATE, "getField" + numGetFields, "(L" + thisClassName + ";)Ljava/lang/Object;", patcher);
        // Same numbering as addExpression: the first getField is index 0 and named "getField0".
        return numGetFields++;
    }

    /**
     * Add a method.
     */
    private void addMethod(int access_flags, String name, String signature, Insn code) {
        addMethod(access_flags, name, signature, code, new ExceptionTable());
    }

    /**
     * Add a method.
     */
    private void addMethod(int access_flags, String name, String signature, Insn code, ExceptionTable eTbl) {
        ConstantPool pool = classFile.pool();
        AttributeVector attrs = new AttributeVector();
        ClassMethod method = new ClassMethod(access_flags,
                                             pool.addUtf8(name),
                                             pool.addUtf8(signature),
                                             attrs);
        // Every generated method gets a fixed max stack of 256 and max locals of 10. Code that
        // needs more will not pass verification.
        attrs.addElement(new CodeAttribute(pool.addUtf8("Code"), 256, 10, code, eTbl, new AttributeVector()));
        classFile.addMethod(method);
    }

    /**
     * Add a predicate variation.  Each predicate variation must
     * calculate a boolean, and is terminated by an ireturn insn.
     * Add returns the index for use with syntactic elements whose 
     * variations are differentiated by using a method table. <p>
     *
     * The resulting method in the generated class will have
     * a signature of: (thisClass) boolean
     * @param expr The expression in the Q to be used.
     * @return The index of that predicate in the class.
     * @exception FatalInternalException if this method is called
     *              after the class has been created.
     */
    public int addPredicate(QPT.Expr expr) {
        checkclassCreated();
        InsnTarget patcher = new InsnTarget();
        Insn iter = patcher;
        // Built with the predicate flag set. The code must leave an int-typed boolean for the
        // ireturn.
        iter = expr.getInstructions(iter, classFile, true);
        iter.append(Insn.create(opc_ireturn));
        // Add a method representing that predicate.
        addMethod(ACC_PRIVATE, "predicate" + numPredicates, "(L" + thisClassName + ";)Z", patcher);
        // Same numbering as addExpression: the first predicate is index 0 and named "predicate0".
        return numPredicates++;
    }

    /**
     * Check if this class has already been created.  If so, an
     * error is thrown -- it is not legal to add methods to a
     * class after one has already been created from it.
     * @exception FatalInternalException methods have already been
     *    extracted.
     */
    void checkclassCreated() {
        if (classCreated) {
            // Adding variations or creating the class again after creation is refused, since the
            // class bytes are already fixed.
            throw new FatalInternalException("An class has already been created.");
        }
    }

    static Class objectClass;

    /**
     * Create the class that represents this instance of the
     * methods.  If called a second time on the same qMethods
     * instance, results in a FatalInternalException.
     * @return The new class.
     * @see Methods
     * @exception FatalInternalException if either this method or
     *     createclassBytes has been called before on this
     *     instance.  See description.
     */
    public Class createClass() {
        // Each class is defined in a fresh QueryClassLoader.
        return new QueryClassLoader().addClass(className, createClassBytes());
    }

    /**
     * Create the byte array representing the guts of the class.
     * Using this method directly is typically only of interest
     * if you are using a companion class loader or some other
     * mechanism that already knows that the bits of a class are
     * associated with a particular name.
     * @return the bytes for the class.
     * @exception FatalInternalException if either this method
     *     or createclass has been called before on this instance.
     *     See description.
     */
    public byte[] createClassBytes() {
        checkclassCreated();
        // The flag is set before generation starts, so if generation throws, the generator still
        // refuses any later add or create call.
        classCreated = true;
        createFields();         // Do this before any of the methods.
        createConstructor();
        createPredicate();
        createGetField();
        createExpression();
        createBind();
        Object locker = null;
        byte[] bytes;
        try {
            bytes = classFile.getBytes();
        } catch (IOException e) {
            throw new FatalInternalException(e.toString());
        }
        // The dump happens after the bytes are produced, so a failure in getBytes prints nothing.
        if (Query.debugLevel() >= 10) {
            System.err.println("\nQuery debugging -- generated methods:");
            classFile.print(System.err);
        }
        return bytes;
    }

    /**
     * Create a new instance of the Methods class that represents
     * this instance of the methods.  
     * @return The new Methods instance.
     * @see Methods
     * @see MethodsGenerator#createClass
     * @exception FatalInternalException if either createClass or
     *     createclassBytes has been called before on this
     *     instance.  See description.
     */
    public Methods createInstance() {
        Class aclass = createClass();
        try {
            // InstantiationException and IllegalAccessException are rethrown as
            // FatalInternalException, keeping only their text.
            return (Methods)aclass.newInstance();
        } catch (InstantiationException e) {
            throw new FatalInternalException(e.toString());
        } catch (IllegalAccessException e) {
            throw new FatalInternalException(e.toString());
        }
    }

    /**
     * Create the constructor method.
     */
    private void createConstructor() {
        InsnTarget patcher = new InsnTarget();
        Insn iter = patcher;
        ConstantPool pool = classFile.pool();
        // The generated constructor only chains to Methods' no-argument constructor, so Methods
        // must provide one.
        iter = iter.append(Insn.create(opc_aload_0))
            .append(Insn.create(opc_invokespecial,
                                pool.addMethodRef("com/zenvenix/util/query/Methods",
                                                  "<init>", "()V")))
            .append(Insn.create(opc_return));
        // The constructor is public because createInstance builds instances through
        // Class.newInstance, which needs an accessible no-argument constructor.
        addMethod(ACC_PUBLIC, "<init>", "()V", patcher);
    }

    /**
     * Add the expression method.  This method dispatches on its
     * index argument to the matching expression variation.
     * 
     * The resulting method in the generated class will have
     * a signature of: (I) Object
     */
    private void createExpression() {
        InsnTarget patcher = new InsnTarget();
        Insn iter = patcher;
        ConstantPool pool = classFile.pool();
        if (numExpressions != 0) {
            InsnTarget defaultTarget = new InsnTarget();
            int[] matches = new int[numExpressions];
            InsnTarget[] targets = new InsnTarget[numExpressions];
            Insn lastInsn = null;
            for (int i = 0; i < numExpressions; i++) {
                matches[i] = i;
                targets[i] = new InsnTarget();
                if (lastInsn != null) {
                    lastInsn.append(targets[i]);
                }
                // The variations are private instance methods of this class, so they are called
                // with invokespecial on this.
                lastInsn = targets[i].append(Insn.create(opc_aload_0))
                    .append(Insn.create(opc_invokespecial,
                                        pool.addMethodRef(className,
                                                          "expression" + i,
                                                          "()Ljava/lang/Object;")))
                    .append(Insn.create(opc_areturn));
            }
            // lookupswitch needs its keys in ascending order. matches holds 0..n-1 in order, so
            // key i jumps to the block that calls variation i. Each block ends in a return, so
            // chaining them back to back never falls from one into the next.
            iter.append(Insn.create(opc_iload_1))
                .append(new InsnLookupSwitch(defaultTarget, matches, targets))
                .append(targets[0]);
            // Any index outside 0..n-1 lands here. When no variation was added, every index does.
            iter = lastInsn.append(defaultTarget);
        }
        // The verifier cannot tell whether noSuchIndex returns, so a null return follows to end
        // the method on a valid return instruction.
        iter.append(Insn.create(opc_iload_1))
            .append(Insn.create(opc_invokestatic, pool.addMethodRef("com/zenvenix/util/query/Methods", "noSuchIndex", "(I)V")))
            .append(Insn.create(opc_aconst_null))
            .append(Insn.create(opc_areturn));
        addMethod(ACC_PUBLIC, "expression", "(I)Ljava/lang/Object;", patcher);
    }

    /**
     * Create the class fields that will be used to store the
     * bindings for the free variables.
     */
    private void createFields() {
        ConstantPool pool = classFile.pool();
        // Every free variable becomes one private field named after the variable and typed by its
        // bound class.
        Enumeration e = freeVariables.keys();
        while (e.hasMoreElements()) {
            String freeVariableName = (String)e.nextElement();
            Class freeVariableType = (Class)freeVariables.get(freeVariableName);
            ClassField cf = new ClassField(ACC_PRIVATE,
                                           pool.addUtf8(freeVariableName),
                                           pool.addUtf8(Utilities.getClassSignature(freeVariableType)),
                                           new AttributeVector());
            classFile.addField(cf);
        }
    }

    /**
     * Add the getField method.  This method casts its object
     * argument to the queried class and dispatches on its index
     * argument to the matching getField variation.
     * 
     * The resulting method in the generated class will have
     * a signature of: (I, Object) Object
     */
    private void createGetField() {
        InsnTarget patcher = new InsnTarget();
        Insn iter = patcher;
        ConstantPool pool = classFile.pool();
        if (numGetFields != 0) {
            InsnTarget defaultTarget = new InsnTarget();
            int[] matches = new int[numGetFields];
            InsnTarget[] targets = new InsnTarget[numGetFields];
            Insn lastInsn = null;
            for (int i = 0; i < numGetFields; i++) {
                matches[i] = i;
                targets[i] = new InsnTarget();
                if (lastInsn != null) {
                    lastInsn.append(targets[i]);
                }
                // Unlike predicate, a failed cast here is not caught. An argument not of the
                // queried class throws ClassCastException out of getField.
                lastInsn = targets[i].append(Insn.create(opc_aload_0))
                    .append(Insn.create(opc_aload_2))
                    .append(Insn.create(opc_checkcast, pool.addClass(thisClassName)))
                    .append(Insn.create(opc_invokespecial,
                                        pool.addMethodRef(className,
                                                          "getField" + i,
                                                          "(L" + thisClassName + ";)Ljava/lang/Object;")))
                    .append(Insn.create(opc_areturn));
            }
            iter.append(Insn.create(opc_iload_1))
                .append(new InsnLookupSwitch(defaultTarget, matches, targets))
                .append(targets[0]);
            iter = lastInsn.append(defaultTarget);
        }
        iter.append(Insn.create(opc_iload_1))
            .append(Insn.create(opc_invokestatic, pool.addMethodRef("com/zenvenix/util/query/Methods", "noSuchIndex", "(I)V")))
            .append(Insn.create(opc_aconst_null))
            .append(Insn.create(opc_areturn));
        addMethod(ACC_PUBLIC, "getField", "(ILjava/lang/Object;)Ljava/lang/Object;", patcher);
    }

    /**
     * Add the predicate method.  This method determines whether
     * a particular object matches the predicate; an object that
     * is not of the queried class does not match.
     * 
     * The resulting method in the generated class will have
     * a signature of: (I, Object) boolean
     */
    private void createPredicate() {
        InsnTarget patcher = new InsnTarget();
        Insn prev = patcher;
        Insn iter = prev;
        ConstantPool pool = classFile.pool();
        // Local 3 is first set to null inside the try range, so it is assigned on every path
        // before the dispatch reads it. The checkcast then replaces it with the argument as the
        // queried class. A null argument passes checkcast, so it reaches the variation as null
        // rather than failing the match.
        iter = iter.append(Insn.create(opc_aconst_null));
        InsnTarget startTry = new InsnTarget();
        iter = iter.append(startTry)
            .append(Insn.create(opc_astore_3))
            .append(Insn.create(opc_aload_2))
            .append(Insn.create(opc_checkcast, pool.addClass(thisClassName)))
            .append(Insn.create(opc_astore_3));
        InsnTarget afterTry = new InsnTarget();
        iter = iter.append(Insn.create(opc_goto, afterTry));
        InsnTarget endTry = new InsnTarget();
        // The handler starts with the ClassCastException on the stack. It is popped and false is
        // returned, so an object of another class simply does not match.
        iter = iter.append(endTry)
            .append(Insn.create(opc_pop))
            .append(Insn.create(opc_iconst_0))
            .append(Insn.create(opc_ireturn))
            .append(afterTry);
        ExceptionTable eTbl = new ExceptionTable();
        // The range runs from startTry up to, but not including, afterTry. It covers only the null
        // store, the cast and the goto, so exceptions thrown inside the predicate variations still
        // propagate to the caller.
        eTbl.addElement(new ExceptionRange(startTry, afterTry, endTry, pool.addClass("java/lang/ClassCastException")));
        if (numPredicates != 0) {
            InsnTarget defaultTarget = new InsnTarget();
            int[] matches = new int[numPredicates];
            InsnTarget[] targets = new InsnTarget[numPredicates];
            Insn lastInsn = null;
            for (int i = 0; i < numPredicates; i++) {
                matches[i] = i;
                targets[i] = new InsnTarget();
                if (lastInsn != null) {
                    lastInsn.append(targets[i]);
                }
                lastInsn = targets[i].append(Insn.create(opc_aload_0))
                    .append(Insn.create(opc_aload_3))
                    .append(Insn.create(opc_invokespecial,
                                        pool.addMethodRef(className,
                                                          "predicate" + i,
                                                          "(L" + thisClassName + ";)Z")))
                    .append(Insn.create(opc_ireturn));
            }
            // The dispatch sits after afterTry, so it runs only once local 3 holds the cast
            // argument.
            iter.append(Insn.create(opc_iload_1))
                .append(new InsnLookupSwitch(defaultTarget, matches, targets))
                .append(targets[0]);
            iter = lastInsn.append(defaultTarget);
        }
        // As in the other dispatchers, false follows noSuchIndex so the method still ends in an
        // ireturn.
        iter.append(Insn.create(opc_iload_1))
            .append(Insn.create(opc_invokestatic, pool.addMethodRef("com/zenvenix/util/query/Methods", "noSuchIndex", "(I)V")))
            .append(Insn.create(opc_iconst_0))
            .append(Insn.create(opc_ireturn));
        addMethod(ACC_PUBLIC, "predicate", "(ILjava/lang/Object;)Z", patcher, eTbl);
    }

    /**
     * Appends the instructions of the expression, boxing a
     * primitive result into its wrapper object.
     */
    private Insn getInstructionsAsWrapper(QPT.Expr expr, Insn iter, boolean predicate) {
        Class resultType = expr.getResultType();
        if (resultType != null && resultType.isPrimitive()) {
            ConstantPool pool = classFile.pool();
            String ctype = getWrapperName(resultType);
            // new and dup must come before the value. The constructor then consumes the duplicate
            // and the value, leaving the initialized wrapper on the stack.
            iter = iter.append(Insn.create(opc_new, pool.addClass(ctype)))
                .append(Insn.create(opc_dup));
            iter = expr.getInstructions(iter, classFile, predicate);
            iter = iter.append(Insn.create(opc_invokespecial,
                                           pool.addMethodRef(ctype, "<init>",
                                                             "(" + Utilities.getClassSignature(resultType) + ")V")));
        } else {
            iter = expr.getInstructions(iter, classFile, predicate);
        }
        return iter;
    }

    /**
     * Returns the VM name of the wrapper class for a primitive type.
     * @param c The primitive type.
     * @return The wrapper class name.
     */
    private String getWrapperName(Class c) {
        if      (c == Boolean.TYPE)   { return "java/lang/Boolean";   }
        else if (c == Byte.TYPE)      { return "java/lang/Byte";      }
        else if (c == Short.TYPE)     { return "java/lang/Short";     }
        else if (c == Character.TYPE) { return "java/lang/Character"; }
        else if (c == Integer.TYPE)   { return "java/lang/Integer";   }
        else if (c == Long.TYPE)      { return "java/lang/Long";      }
        else if (c == Float.TYPE)     { return "java/lang/Float";     }
        else if (c == Double.TYPE)    { return "java/lang/Double";    }
        // void.class also reports isPrimitive, so a void result type ends up here.
        throw new FatalInternalException("Unknown primitive type: " + c);
    }

    /**
     * Creates instructions for the bind method, which stores each
     * free variable's binding in its field.
     */
    private void createBind() {
        Insn iter = new InsnTarget();
        Insn current = iter;
        ConstantPool pool = classFile.pool();
        Enumeration keys = freeVariables.keys();
        while (keys.hasMoreElements()) {
            String name = (String)keys.nextElement();
            Class type = (Class)freeVariables.get(name);
            // This pushes this, the bindings argument and the variable name, then calls get. That
            // leaves this and the bound Object on the stack for the coercion and putfield.
            current = current.append(Insn.create(opc_aload_0))
                .append(Insn.create(opc_aload_1))
                .append(Insn.create(opc_ldc , pool.addString( name )))
                .append(Insn.create(opc_invokevirtual, pool.addMethodRef( "com/zenvenix/util/TypedMap", "get", "(Ljava/lang/Object;)Ljava/lang/Object;" )));
            current = coerceToType( current, type );
            // The field reference's name and signature must match what createFields declared for
            // this variable, or the putfield fails at link time.
            current = current.append(Insn.create(opc_putfield, pool.addFieldRef(className, name, Utilities.getClassSignature(type))));
        }
        current.append(Insn.create(opc_return));
        addMethod(ACC_PUBLIC, "bind", "(Lcom/zenvenix/util/query/FreeVariableBindings;)V", iter);
    }


    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            // A missing class is rethrown as an Error, so callers need no checked-exception
            // handling.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Converts the Object on top of the stack to the given type:
     * primitives are unwrapped from their wrapper class, other
     * types except Object get a checkcast.
     */
    private Insn coerceToType( Insn current, Class to ) {
        ConstantPool pool = classFile.pool();
        if ( to.isPrimitive() ) {
            String className = getWrapperName(to);
            current = current.append(Insn.create(opc_checkcast, pool.addClass(className)));
            // The unboxing method name is the primitive name plus "Value". For int.class this
            // gives intValue with signature ()I, and for boolean.class booleanValue with ()Z.
            current = current.append(Insn.create(opc_invokevirtual,
                                        pool.addMethodRef(className, to.getName()+"Value", "()"+Utilities.getClassSignature(to))));
        }
        else {
            // Object is compared by identity, and the value from get is already an Object, so no
            // cast is emitted. The cached class is filled lazily; a race only repeats the lookup.
            if (to != (objectClass != null ? objectClass : (objectClass = classForName("java.lang.Object")))) {
                current = current.append(Insn.create(opc_checkcast, pool.addClass(Utilities.getClassVMName(to))));
            }
            else {
                // just leave it on the stack as an Object
            }
        }
        return current;
    }

    // -------------------------------------------------------
    // class naming/name generation code
    // -------------------------------------------------------
    private static int nameCounter = 0;

    /**
     * The counter is static and synchronized, so generators created on different threads still get
     * distinct names. The first name is GeneratedClass1.
     */
    private static synchronized String nextClassName() {
        return "GeneratedClass" + (++nameCounter);
    }

}
