package com.zenvenix;

import com.zenvenix.imp.ArrayField;
import com.zenvenix.imp.SchemaManager;
import com.zenvenix.imp.Utilities;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * Contains schema meta-data for a persistence-capable class, and keeps the registry
 * that maps class names to their ClassInfo.
 *
 * @see IPersistent
 */

@SuppressWarnings("all")
public abstract class ClassInfo {
    /**
     * The class being described.
     */
    protected Class theClass;

    /**
     * The class name of the class being described.
     */
    protected String theClassName;

    /**
     * Whether or not this ClassInfo has already been initialized.
     */
    protected boolean initialized = false;

    /**
     * The field number of the first field defined directly in this ClassInfo.
     */
    public int fieldNumberOffset = 0;

    /**
     * true if the class or any superclass has an indexed field, or if peer queries were enabled explicitly.
     */
    private boolean allowsPeerQueries;

    // True on IBM Java 2 VMs, whose Class.getDeclaredFields() returns the fields in reverse order.
    private static boolean isIBMJava2;

    static {
        // Both properties must match; the version test is a string comparison against "1.2", not a
        // numeric one.
        isIBMJava2 = System.getProperty("java.vendor").equalsIgnoreCase("IBM Corporation") &&
                System.getProperty("java.version").compareTo("1.2") >= 0;
    } // end of static initializer.

    /*************************** Private Data Members ******************************/

    /**
     * A hash table with FQN -> ClassInfo mappings of all the ClassInfo's which are currently registered.
     */
    private final static Hashtable registry = new Hashtable(50);

    /**
     * Suffixes for automatically finding ClassInfo.
     */
    private static String[] knownSuffixes = { "ClassInfo", "Info", "CI" };

    /**
     * These four tables are keyed by the fully qualified field name "Classname.f" and are read
     * only by DynamicClassInfo.computeFields, so a note has an effect only if it is made before
     * that class's fields are computed.
     */
    private static Hashtable persistentFields = new Hashtable(10);
    private static Hashtable transientFields = new Hashtable(10);
    private static Hashtable indexableFields = new Hashtable(10);
    /**
     * A value is either the field name itself or, after noteEmbeddedString, an Integer holding the
     * maximum length; computeFields tells them apart with instanceof.
     */
    private static HashMap embeddableFields = new HashMap(10);

    // flags for checking field declaration
    private final static int NOTE_FIELD_PERSISTENT = 1;
    /**
     * Only TRANSIENT and INDEXABLE get extra checks in checkFieldDeclaration; PERSISTENT and
     * EMBEDDED need only the field to exist in the schema.
     */
    private final static int NOTE_FIELD_TRANSIENT = 2;
    private final static int NOTE_FIELD_INDEXABLE = 3;
    private final static int NOTE_FIELD_EMBEDDED = 4;

    // components of our schema
    static Class persistentClass;
    static Class iPersistentClass;
    static Class classInfoClass;
    static Class stringClass;

    /*************************** Constructors ******************************/

    /**
     * Builds a schema element but does not compute schema information.  Compiled subclasses
     * of ClassInfo need a no-arg constructor so that they can be found by name.
     */
    protected ClassInfo() {

    }

    /**
     * Builds a ClassInfo for the given class.
     *
     * @param theClass the class to describe
     */
    protected ClassInfo(Class theClass) {
        // theClassName stays null here; register or initializeInternal fills it in from the class.
        this.theClass = theClass;
    }

    /**
     * Check to see a field declared in the schema is consistent with a field described earlier.
     *
     * @param field    mapped to "Classname.f".
     * @param noteKind any of the NOTE_FIELD_XXX
     * @throws SchemaException if fail
     */
    private static void checkFieldDeclaration(String field, int noteKind) {
        // Splits at the last dot, so "example.widget.quantity" gives class "example.widget" and
        // field "quantity".
        int dot = field.lastIndexOf('.');

        if (dot < 0)
            throw new IllegalArgumentException("the field name must be fully qualified.");

        String fieldName;

        String className = field.substring(0, dot);
        fieldName = field.substring(dot + 1);

        // A field of a class that is not yet registered passes without checks; the note is just
        // recorded.
        ClassInfo info = (ClassInfo) registry.get(className);

        if (info != null) {
            Field[] fields = info.getFields();
            int i;

            for (i = 0; i < fields.length; i++) {
                if (fields[i].getName().equals(fieldName))
                    break;
            }

            // The loop ran to the end, so the field is not in the schema that was already built.
            if (i == fields.length) {
                // this field hasn't been declared in the schema, it is OK to just be transient
                // and maybe non-indexed.
                if (noteKind != NOTE_FIELD_TRANSIENT) {
                    throw new SchemaException("Field: " + field + " was assumed to be " +
                            "transient when the schema for it was built earlier.");
                }
                return;
            }

            // at this point fields[i].getName() == fieldName

            if (noteKind == NOTE_FIELD_TRANSIENT) {
                throw new SchemaException("Field: " + field + " was assumed to be " +
                        "persistent when the schema for it was built earlier.");
            }

            // An indexable note on an existing field must agree with the schema; persistent and
            // embedded notes need no further check.
            if (noteKind == NOTE_FIELD_INDEXABLE) {
                if (!fields[i].isIndexable()) {
                    throw new SchemaException("Field: " + field + " was assumed to be " +
                            "non-indexable when the schema for it was built earlier.");
                }
            }

            return;
        }
    }

    /*************************** Helper routine *********************************/

    static Class classForName(String className) {
        // Meant for the library's own classes; a missing one becomes an Error rather than a
        // checked exception.
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {

            // should never happen
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /*************************** Public Methods *********************************/

    /**
     * Creates a new instance of this object's class.
     * All classes for which persistent instances can be placed in the
     * database must have a public constructor which takes
     * a single com.zenvenix.ClassInfo argument.
     *
     * @return hollow instance
     */
    public abstract IPersistent create();

    /**
     * Gets the info for the given class name.
     * Uses a registered ClassInfo if there is one; otherwise looks for a compiled
     * ClassInfo named after the class with one of the known suffixes, and finally
     * builds a dynamic ClassInfo for interfaces and IPersistent classes.
     *
     * @param name id of a class
     * @return the info for the given class
     * @throws ClassNotRegisteredException if no ClassInfo can be obtained
     * @see #register(ClassInfo)
     */
    public static ClassInfo get(String name) {

        if (name == null)
            Utilities.throwNullArgumentException("ClassInfo", "get", "className");

        Class theClass = null;

        // A registered ClassInfo is returned without loading the class.
        ClassInfo info = (ClassInfo) registry.get(name);

        if (info == null) {

            // try to load the class; loading it may register its ClassInfo.
            try {
                // Loading the class runs its static initializer, which may register its ClassInfo,
                // so the registry is checked again below. If loading fails, theClass stays null
                // and no dynamic info can be built.
                theClass = Class.forName(name);
            } catch (ClassNotFoundException e1) {

                // fall back to findClass
                try {
                    theClass = Utilities.findClass(name);
                } catch (ClassNotFoundException e2) {
                }
            } catch (IllegalArgumentException error) {
            }

            info = (ClassInfo) registry.get(name);
        }

        // time to look for a compiled ClassInfo, if there is no registered one
        if (info == null) {
            // Tries the name plus "ClassInfo", "Info" and "CI", in that order; the first match
            // wins.
            info = lookupClassInfoByName(name);

            // if we found a new compiled ClassInfo, then verify that it hasn't been registered in
            // a concurrent thread.  If it hasn't then register it, else use the one that was
            // registered.
            if (info != null) {
                // Another thread may have registered a ClassInfo since the check above; the
                // registered one is preferred so that all callers share one instance.
                ClassInfo currentRegistered = (ClassInfo) registry.get(name);

                if (currentRegistered != null) {
                    info = currentRegistered;
                }
                else {
                    ClassInfo.register(info);
                }
            }
        }

        if (info == null) {

            // no ClassInfo is known for this name, so try to build a dynamic one.
            if (theClass != null) {
                // Interfaces always get an InterfaceInfo. Other classes get a DynamicClassInfo
                // only if they are assignable to IPersistent; anything else ends in
                // ClassNotRegisteredException.
                if (theClass.isInterface()) {
                    info = new InterfaceInfo(theClass);
                }
                else {
                    // only persistence-capable classes get a dynamic ClassInfo
                    if ((iPersistentClass != null ? iPersistentClass :
                            (iPersistentClass = classForName("com.zenvenix.IPersistent"))).isAssignableFrom(theClass)) {
                        // This constructor initializes the new info at once, which can call get()
                        // again for the superclass.
                        info = new DynamicClassInfo(theClass);
                    }
                }
            }

            if (info == null)
                throw new ClassNotRegisteredException(name);

            // register replaces any entry made under the same name in the meantime.
            register(info);
        }

        return info;
    }

    /**
     * Returns true if peer queries are allowed on this class, that is if the class
     * or a superclass has an indexable field, or setAllowsPeerQueries() was called.
     *
     * @return whether peer queries are allowed
     */
    public final boolean getAllowsPeerQueries() {
        return allowsPeerQueries;
    }

    /**
     * Normally, there is a 1-to-1 relationship between classes and ClassInfo's.  This method
     * returns the class that corresponds to this ClassInfo.
     */

    public abstract Class getClassDescriptor() throws ClassNotFoundException;

    /**
     * Creates a dynamic ClassInfo for the named class, whose fields are found by reflection.
     * The result is not registered.
     *
     * @param name id of the class for which a dynamic ClassInfo is needed.
     * @return the info for the given class
     */
    public static ClassInfo getDynamic(String name) {
        // A null field array means the fields are found by reflection when the info is
        // initialized.
        return getDynamic(name, null);
    }

    /**
     * Creates a dynamic ClassInfo for the named class with the given fields.
     * If fields is null, they are found by reflection.  The result is not registered.
     *
     * @param name id of a class
     */
    public static ClassInfo getDynamic(String name, Field[] fields) {
        return new DynamicClassInfo(name, fields);
    }

    /**
     * Returns descriptors for the persistent fields of the implementation class.
     */
    public abstract Field[] getFields();

    /**
     * Initializes this ClassInfo, ensuring that all classes are loaded (superclasses especially)
     * and the fieldNumberOffset is correctly set.
     */
    public final void initialize() {
        // Quick check under this lock only, so an info that is already initialized never takes the
        // session lock.
        synchronized (this) {
            if (initialized)
                return;
        }

        // Locks are always taken session first, then this ClassInfo, so the initializations of one
        // session run one at a time. With no current session, only this instance is locked.
        Object theSession = Session.getCurrent();
        if (theSession == null)
            theSession = this;

        synchronized (theSession) {
            synchronized (this) {
                // doublecheck...
                if (initialized)
                    return;

                // the flag is set before initializing so that recursive calls return at once.

                initialized = true;

                initializeInternal();

                // Interfaces have no fields and no superclass, so there is nothing further to
                // compute.
                if (theClass.isInterface())
                    return;

                Field[] fields = getFields();

                if (fields != null) {
                    for (int i = 0; i < fields.length; i++) {
                        // One indexable field of its own is enough to allow peer queries; the
                        // superclass need not be asked.
                        if (fields[i].isIndexable()) {
                            allowsPeerQueries = true;
                            return;
                        }
                    }
                }

                // ask my superclass

                Class superType = theClass.getSuperclass();

                // A predefined superclass ends the chain and adds no indexable fields.
                String superClassName = superType.getName();
                if (SchemaManager.isPredefinedSuperClass(superClassName))
                    return;

                // initializeInternal has already initialized this superclass info, so its flag is
                // final when it is read here.
                ClassInfo superInfo = ClassInfo.get(superClassName);

                if (superInfo.getAllowsPeerQueries())
                    allowsPeerQueries = true;
            }
        }
    }

    /**
     * Initialize method
     */
    protected void initializeInternal() {
        // theClass is null when the info was built from a name only; it is loaded here by name.
        try {
            if (theClass == null)
                theClass = getClassDescriptor();

            if (theClassName == null) {
                theClassName = theClass.getName();
            }
            else if (!theClassName.equals(theClass.getName())) {
                throw new SchemaException("Class obtained via getClassDescriptor():" +
                        theClass.getName() + " differs from the class name used to" +
                        "register the class:" + theClassName);
            }
        } catch (ClassNotFoundException e) {
            // should never happen!!!
            throw new SchemaException(e.getMessage());
        }

        if (theClass.isInterface())
            return;

        // Only subclasses of com.zenvenix.Persistent may be described, never the class itself.
        if (theClass == (persistentClass != null ? persistentClass :
                (persistentClass = classForName("com.zenvenix.Persistent"))))
            throw new SchemaException("Attempt to register class com.zenvenix.Persistent");

        // get the ClassInfo of the super class, unless it is a predefined one.
        // If there is no ClassInfo for it, then throw.

        Class superType = theClass.getSuperclass();

        String superClassName = superType.getName();
        // Directly below a predefined superclass, field numbering starts at zero.
        if (SchemaManager.isPredefinedSuperClass(superClassName)) {
            fieldNumberOffset = 0;
            return;
        }

        ClassInfo superInfo;
        try {
            // Without a ClassInfo for the superclass, field numbers cannot be computed, so the
            // failure becomes a SchemaException.
            superInfo = ClassInfo.get(superClassName);
        } catch (ClassNotRegisteredException notFound) {

            // at this point, we throw an exception, since we know that we have a superclass
            // and we can't find a mapping for it

            throw new SchemaException("While initializing " + theClassName + ": ClassInfo for " +
                    superClassName + " should have been registered.");
        }

        // the super ClassInfo may not be initialized yet, for example if it is a dynamic one.

        superInfo.initialize();

        // Field numbers run on through the hierarchy. For example, a superclass with offset 2 and
        // 3 fields gives this class offset 5, so its first field is number 5. Null fields count as
        // zero.
        fieldNumberOffset = superInfo.fieldNumberOffset + (superInfo.getFields() == null ?
                0 : superInfo.getFields().length);
    }

    /**
     * A routine for looking up an existing class by iterating over a set of common suffixes.
     *
     * @param className fully qualified class name
     * @return ClassInfo object or null
     */
    private static ClassInfo lookupClassInfoByName(String className) {
        // The order of knownSuffixes decides which compiled ClassInfo is chosen when more than one
        // exists.
        for (int i = 0; i < knownSuffixes.length; i++) {
            String suffix = knownSuffixes[i];
            ClassInfo info = lookupClassInfoByName(className + suffix, className);

            if (info != null)
                return info;
        }

        return null;
    }

    /**
     * A routine for looking up an existing class, but the full name is given.
     *
     * @param argName   the class full name of the info
     * @param className the full name of the associating meta class
     * @return ClassInfo object or null
     */
    private static ClassInfo lookupClassInfoByName(String argName, String className) {

        Class infoClass = null;

        try {
            // For example "example.widget" with suffix "Info" loads "example.widgetInfo".
            infoClass = Class.forName(argName);
        } catch (ClassNotFoundException e1) {
        } catch (IllegalArgumentException error) {
            try {
                infoClass = Utilities.findClass(className);
            } catch (ClassNotFoundException e2) {

            }
        }

        // A missing class returns null, so the caller tries the next suffix.
        if (infoClass == null)
            return null;

        // be sure that the info class is a subclass of ClassInfo

        if (!(classInfoClass != null ? classInfoClass :
                (classInfoClass = classForName("com.zenvenix.ClassInfo"))).isAssignableFrom(infoClass))
            return null;

        ClassInfo info = null;

        try {
            // Needs an accessible no-arg constructor, which is why compiled subclasses must have
            // one; failures return null.
            info = (ClassInfo) infoClass.newInstance();
        } catch (InstantiationException e3) {

        } catch (IllegalAccessException e6) {
        }

        if (info == null)
            return null;

        // make sure the class described is the same as the class we want.

        try {
            // A class whose name merely matches the pattern but describes another class is
            // rejected.
            if (info.getClassDescriptor().getName().equals(className))
                return info;
        } catch (ClassNotFoundException e5) {
            // should never happen
        }
        return null;
    }

    /**
     * Marks a field as embedded.
     * Embedded strings and arrays need a maximum length, which is given
     * with noteEmbeddedString().
     *
     * @param field the fully qualified name of the field,
     *              e.g. "example.widget.quantity" for the <b>quantity</b> slot in class
     *              <b>example.widget</b>
     * @see #noteEmbeddedString(String, int)
     */
    public static void noteEmbeddedField(String field) {

        // Checked against an already built schema before anything is recorded.
        checkFieldDeclaration(field, NOTE_FIELD_EMBEDDED);

        if (transientFields.get(field) != null) {
            throw new SchemaException("Field: " + field + " was previously declared to be transient via a " +
                    "call to ClassInfo.notePersistentField()");
        }

        // The field name as value marks plain embedding; noteEmbeddedString then replaces it with
        // the length.
        embeddableFields.put(field, field);
    }

    /**
     * Special version of method noteEmbeddedField() to handle
     * embedded strings and arrays.
     *
     * @param field    the fully qualified name of the field,
     *                 e.g. "example.widget.quantity" for the <b>quantity</b> slot in class
     *                 <b>example.widget</b>
     * @param maxchars max size for that string
     */
    public static void noteEmbeddedString(String field, int maxchars) {
        // Order matters: the Integer must overwrite the value just stored. For example,
        // noteEmbeddedString("example.widget.label", 40) leaves Integer 40.
        noteEmbeddedField(field);
        embeddableFields.put(field, new Integer(maxchars));
    }

    /**
     * Marks a field of a class as "indexable",
     * which allows peer querying of all objects of that class.
     *
     * @param field the fully qualified name of the field,
     *              e.g. "example.widget.quantity" for the <b>quantity</b> slot in class
     *              <b>example.widget</b>
     */
    public static void noteIndexableField(String field) {
        checkFieldDeclaration(field, NOTE_FIELD_INDEXABLE);

        // The note only makes the computed Field indexable; peer queries follow from that in
        // initialize().
        indexableFields.put(field, field);
    }

    /**
     * Marks a field as "persistent", that is, for which the contents of
     * that field will be stored in a persistent instance of the class,
     * even if the field is declared transient.
     * A field marked as transient cannot be marked as persistent.
     *
     * @param field the fully qualified name of the field,
     *              e.g. "example.widget.quantity" for the <b>quantity</b> slot in class
     *              <b>example.widget</b>
     */
    public static void notePersistentField(String field) {
        // A persistent note matters only for fields declared transient in Java; other instance
        // fields are stored anyway.
        checkFieldDeclaration(field, NOTE_FIELD_PERSISTENT);

        if (transientFields.get(field) != null) {
            throw new SchemaException("Field: " + field + " was previously declared to be transient via a " +
                    "call to ClassInfo.notePersistentField()");
        }

        persistentFields.put(field, field);
    }

    /**
     * Marks a field as "transient", that is, for which the contents of
     * that field will not be stored in a persistent instance of the class.
     * If a field is marked as persistent, it cannot later be marked as transient.
     *
     * @param field the fully qualified name of the field to be ignored,
     *              e.g. "example.widget.quantity" for the <b>quantity</b> slot in class
     *              <b>example.widget</b>
     */
    public static void noteTransientField(String field) {
        checkFieldDeclaration(field, NOTE_FIELD_TRANSIENT);

        // Persistent and transient notes on one field exclude each other in either order.
        if (persistentFields.get(field) != null)
            throw new SchemaException("Field: " + field + " was previously declared to be persistent via a " +
                    "call to ClassInfo.notePersistentField()");

        transientFields.put(field, field);
    }

    /**
     * Adds information for each ClassInfo.
     * The ClassInfo is added with the Class name associated with the Class
     * which is described by this instance.
     *
     * @param classInfo must be non-null
     */
    public static ClassInfo register(ClassInfo classInfo) {
        if (classInfo == null)
            Utilities.throwNullArgumentException("ClassInfo", "register", "classInfo");

        if (classInfo.theClassName == null) {
            try {
                classInfo.theClassName = classInfo.getClassDescriptor().getName();
            } catch (ClassNotFoundException error) {
                throw new SchemaException(error.getMessage());
            }
        }

        // Keyed by the name of the described class, not of the ClassInfo subclass; an existing
        // entry under that name is replaced.
        registry.put(classInfo.theClassName, classInfo);

        return classInfo;
    }

    /**
     * Removes the ClassInfo registered for the given class name.
     */
    public static void remove(String className) {

        if (className == null)
            Utilities.throwNullArgumentException("ClassInfo", "remove", "className");

        // Removing a name that is not registered does nothing; ClassInfo objects already handed
        // out keep working.
        registry.remove(className);
    }

    /**
     * Set allowsPeerQueries to true
     */
    public final void setAllowsPeerQueries() {
        // One-way: nothing in this class clears the flag again.
        allowsPeerQueries = true;
    }

    /**
     * A ClassInfo describing an interface; it has no fields and creates no instances.
     */
    static class InterfaceInfo extends ClassInfo {
        Class iface;

        InterfaceInfo(Class iface) {
            this.iface = iface;
        }

        public IPersistent create() {
            // Interfaces cannot be instantiated, so no instance is made.
            return null;
        }

        public Class getClassDescriptor() {
            return iface;
        }

        public Field[] getFields() {
            // Null means no fields; initializeInternal counts it as zero.
            return null;
        }

    }

    /**
     * A Dynamic ClassInfo is a ClassInfo synthesized by discovering the properties of a class
     * through reflection.
     */
    static class DynamicClassInfo extends ClassInfo {
        /**
         * This is the constructor by which instances are created.
         */
        private Constructor hollowConstructor;

        /**
         * This is the list of persistent fields for this class.
         */
        private Field[] fields;

        /**
         * This is the array passed to the constructor when it executes.
         */
        private final static Object hollowConstructorArguments[] = new Object[1];

        /**
         * Create an instance from the class object.
         */
        DynamicClassInfo(Class theClass) {
            super(theClass);
            // Set before initialize(), so initializeInternal only checks the name against the
            // class.
            theClassName = theClass.getName();
            // The info is fully initialized when constructed; a missing hollow constructor throws
            // from here.
            initialize();
        }

        /**
         * Create an instance of DynamicClassInfo from a class name & user specified fields.
         */
        DynamicClassInfo(String className, Field[] fields) {
            // Not initialized here; theClass stays null until initializeInternal loads the class
            // by name.
            theClassName = className;
            this.fields = fields;
        }

        /**
         * Computes a Field object, which describes how a value of a Java field is stored.
         */
        private Field computeField(java.lang.reflect.Field f) {
            Class fieldClass = f.getType();
            Field dsField;
            String fieldName = f.getName();

            if (fieldClass.isPrimitive()) {
                dsField = new com.zenvenix.imp.Field(fieldName, Field.getPrimFieldTypeEnum(fieldClass));
            }
            else if (fieldClass.isArray()) {
                // Walks down to the base type, for example int[][] gives base type int and 2
                // dimensions.
                Class componentClass = fieldClass.getComponentType();

                Class baseType = null;
                int numjava_dimensions = 0;
                while (componentClass != null) {
                    numjava_dimensions++;
                    baseType = componentClass;
                    componentClass = componentClass.getComponentType();
                }

                if (baseType.isPrimitive()) {
                    dsField = new ArrayField(fieldName, Field.getPrimFieldTypeEnum(baseType), numjava_dimensions);
                }
                else if (baseType.isInterface()) {
                    dsField = Field.createInterfaceArray(fieldName, baseType.getName(), numjava_dimensions);

                }
                else {
                    dsField = Field.createClassArray(fieldName, baseType.getName(), numjava_dimensions);
                }
            }
            else if (fieldClass.isInterface()) {
                dsField = Field.createInterface(fieldName, fieldClass.getName());
            }
            else {
                // String has its own field kind; all other classes are described by name.
                if (fieldClass == (stringClass != null ? stringClass :
                        (stringClass = classForName("java.lang.String")))) {
                    dsField = Field.createString(fieldName);
                }
                else {
                    dsField = Field.createClass(fieldName, fieldClass.getName());
                }
            }

            return dsField;
        }

        /**
         * Computes the Field objects for the class described by this instance.
         */
        private Field[] computeFields() {
            // Only this class's own fields; inherited ones belong to the superclass info and are
            // counted by fieldNumberOffset.
            java.lang.reflect.Field[] reflectedFields = theClass.getDeclaredFields();

            Field[] target = new Field[reflectedFields.length];
            int count = 0;

            for (int i = 0; i < reflectedFields.length; i++) {
                // skip static fields

                java.lang.reflect.Field fld = reflectedFields[i];

                // Static fields are never stored.
                if ((fld.getModifiers() & Modifier.STATIC) != 0)
                    continue;

                // Same "Classname.f" format as the note methods use, so a note matches only an
                // exact name.
                String fldName = theClassName + '.' + fld.getName();

                // now check to see if this field has a unique declaration which indicates transient.

                if (transientFields.get(fldName) != null)
                    continue;

                // query the modifiers for 'transient'

                if ((fld.getModifiers() & Modifier.TRANSIENT) != 0) {

                    // transient fields are skipped unless they were noted as persistent.
                    if (persistentFields.get(fldName) == null) {
                        continue;
                    }
                }

                // count only moves forward for kept fields, so the front of target stays packed.
                target[count] = computeField(fld);

                // See if we should make this field now indexable

                if (indexableFields.get(fldName) != null)
                    target[count].makeIndexable();

                if (embeddableFields.get(fldName) != null) {
                    if ((fld.getType() == (stringClass != null ? stringClass :
                            (stringClass = classForName("java.lang.String")))) ||
                            fld.getType().isArray()) {
                        // embedded strings and arrays need a maximum length.

                        Object ret = embeddableFields.get(fldName);

                        // A String or array field noted with noteEmbeddedField alone has no length
                        // and is rejected.
                        if (!(ret instanceof Integer)) {
                            throw new SchemaException(fldName + " needs a length so it can be embedded");
                        }

                        target[count].makeEmbedded(((Integer) ret).intValue());

                    }
                    else {
                        target[count].makeEmbedded();
                    }
                }
                count += 1;
            }

            // When nothing was skipped and no reversal is needed, the working array is returned as
            // it is.
            if (!isIBMJava2 && count == target.length) {
                return target;
            }

            // we may have skipped a field, so we must reallocate the fieldInfos array.

            Field[] result = new Field[count];

            if (isIBMJava2) {
                // restore the declaration order, which IBM's getDeclaredFields() reverses.

                int start;

                start = 0;

                // Reverses the kept fields, for example a, b, c becomes c, b, a, so that field
                // numbers follow declaration order.
                for (int z = count - 1; z >= 0; z--) {
                    result[z] = target[start++];
                }

            }
            else {
                // Drops the unused tail left by skipped fields.
                System.arraycopy(target, 0, result, 0, count);
            }

            return result;
        }

        /**
         * Creates a new instance of this object's class.
         * All classes for which persistent instances can be placed in the
         * database must have a public constructor which takes
         * a single com.zenvenix.ClassInfo argument.
         *
         * @return a new hollow object of the proper type
         */
        public IPersistent create() {

            // Makes sure the hollow constructor has been looked up before it is used.
            initialize();

            try {
                // The argument array has one element that this class never sets, so the
                // constructor receives null.
                return (IPersistent) hollowConstructor.newInstance(hollowConstructorArguments);
            } catch (IllegalAccessException e1) {
                throw new ObjectStoreException("Could not access constructor." + e1.getMessage());
            } catch (InvocationTargetException e2) {
                throw new ObjectStoreException("Could not invoke constructor. " + e2.getMessage());
            } catch (InstantiationException e3) {
                throw new ObjectStoreException("Could not invoke constructor. " + e3.getMessage());
            } catch (NullPointerException e) {
                // Abstract classes have no hollow constructor.
                if (hollowConstructor == null) {
                    // abstract classes have no hollow constructor.
                    throw new ObjectStoreException("Attempt to create an instance of class " + theClassName +
                            ", which is an abstract class.");
                }
                else {
                    throw e;
                }
            }
        }

        /**
         * Normally, there is a 1-to-1 relationship between classes and ClassInfo's.  This method
         * returns the class that corresponds to this ClassInfo, loading it by name if necessary.
         */
        public Class getClassDescriptor() throws ClassNotFoundException {
            if (theClass != null)
                return theClass;

            // The class is loaded by name only when none was given.
            return Class.forName(theClassName);
        }

        /**
         * Returns descriptors for the persistent fields of the implementation class,
         * initializing this ClassInfo first.
         */
        public Field[] getFields() {
            // The fields are computed on the first call.
            initialize();

            return fields;
        }

        /**
         * Initialize method.
         * Computes the fields if they were not given, and looks up the hollow
         * constructor of non-abstract classes.
         */
        protected void initializeInternal() {
            super.initializeInternal();

            // Fields passed in by the caller are kept as they are.
            if (fields == null) {
                fields = computeFields();
            }

            // abstract classes cannot be instantiated, so they get no hollow constructor.

            if ((theClass.getModifiers() & Modifier.ABSTRACT) == 0) {
                try {
                    // getConstructor finds only public constructors, so a non-public one counts as
                    // missing.
                    java.lang.reflect.Constructor constructor = theClass.getConstructor(
                            classInfoClass != null ? classInfoClass :
                                    (classInfoClass = classForName("com.zenvenix.ClassInfo")));

                    hollowConstructor = constructor;

                } catch (NoSuchMethodException e1) {
                    // A non-abstract class without this constructor cannot be described at all.
                    throw new ClassNotRegisteredException(theClass, "The class " + theClass + " requires a "
                            + "public constructor which takes a " + " com.zenvenix.ClassInfo argument.");
                }
            }
        }
    }
}
