package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.FatalInternalException;
import com.zenvenix.GenericObject;
import com.zenvenix.ObjectStore;
import com.zenvenix.ObjectStoreException;
import com.zenvenix.Persistent;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * DynamicPersistent represents UDB objects defined dynamically at runtime
 * without the use of ODL or the <b>odi_class</b> keyword.  To instantiate
 * DynamicPersistent objects, you must first call the <b>ClassInfo.getDynamic</b> 
 * method with the fully qualified classname of the dynamic class you are defining
 * and then cast the returned ClassInfo <b>Class</b> object into type <b>java.lang.Class</b>
 * and call <b>newInstance()</b> on the resulting Class object.
 *
 * Subclasses extend DynamicPersistent as follows:
 *
 * <blockquote><pre>
 * public class XYZ extends DynamicPersistent {
 *     public int f0;
 *     public float f1;
 *  
 *     public XYZ() { }
 *  
 *     public XYZ(ClassInfo ci, int f0, float f1) {
 *         ClassInfo XC = ClassInfo.register(ci);
 *         this.f0 = f0;
 *         this.f1 = f1;
 *         // Optionally call XC.flush() to flush and create
 *         // the metadata on the object store.
 *     }
 *  
 *     public static Class XTypeGet() {
 *         if (XType == null) {
 *             XType = (Class) ClassInfo.getDynamic("XYZ");
 *         }
 *         return XType;
 *     }
 *  
 *     private static ClassInfo XC;
 *     private static Class XType;
 * }  
 * </pre></blockquote>
 *
 * The subclass has a no-args constructor, and optionally one or more constructors
 * that take some number of arguments corresponding to some set of fields in the
 * dynamic object.  These may be optionally used by routines defined dynamically
 * that create instances of the XYZ dynamic object type.
 *
 * DynamicPersistent relies on reflection to initialize, flush,
 * and clear the contents of a dynamic persistent object.
 *
 * @see DynamicIndex
 */
public abstract class DynamicPersistent extends Persistent {

    /**
     * Constructor called from user code which creates a DynamicPersistent
     * class from a ClassInfo.  Before calling this constructor, ensure
     * that the dynamic object's ClassInfo is registered if you plan to flush
     * the object before you have a chance to register the Class metadata.
     */
    public DynamicPersistent(ClassInfo ci) {
    }

    /**
     * Constructor which creates a DynamicPersistent
     * class with no arguments.
     */
    public DynamicPersistent() {
    }

    /**
     * Name used to load this class reflectively, so that apply knows where to stop climbing the
     * class hierarchy.
     */
    public static final String className = "com.zenvenix.util.DynamicPersistent";

	public synchronized void clearContents() {
	    // A null handle is passed because clearing only resets this object's fields and never
	    // reads from the store.
	    clearContents.apply(getClass(), null);
    }

    /**
     * Resets one field to its zero value. The name check catches the ClassInfo field list and the
     * reflected field list falling out of step.
     */
    void clearField (Field toModify, com.zenvenix.Field ciField) {
        if (ciField.getName().equals(toModify.getName()) == false) {
            throw new FatalInternalException("fields don't match."+
                " ClassInfo field: "+ciField.getName()+
                " versus reflection API field:"+toModify.getName());
        }
        try {
            // type codes as returned by com.zenvenix.Field.getType()
            switch (ciField.getType()) {
                case com.zenvenix.Field.ByteType:
                    toModify.setByte(this, (byte)0);
                    break;
                case com.zenvenix.Field.CharType:
                    toModify.setChar(this, (char)0);
                    break;
                case com.zenvenix.Field.ShortType:
                    toModify.setShort(this, (short)0);
                    break;
                case com.zenvenix.Field.IntType:
                // IntType and LocalLazyReferenceType are both held in an int field.
                case com.zenvenix.Field.LocalLazyReferenceType:
                    toModify.setInt(this, 0);
                    break;
                case com.zenvenix.Field.LongType:
                    toModify.setLong(this, 0L);
                    break;
                case com.zenvenix.Field.FloatType:
                    toModify.setFloat(this, 0.0F);
                    break;
                case com.zenvenix.Field.DoubleType:
                    toModify.setDouble(this, 0.0);
                    break;
                case com.zenvenix.Field.BooleanType:
                    toModify.setBoolean(this, false);
                    break;
                // StringType, ClassType, InterfaceType and ArrayType are references, cleared to null.
                case com.zenvenix.Field.StringType:
                case com.zenvenix.Field.ClassType:
                case com.zenvenix.Field.InterfaceType:
                case com.zenvenix.Field.ArrayType:
                    toModify.set(this, null);
                    break;
                // nothing to do for this field type
                case com.zenvenix.Field.FullLazyReferenceType:
                    break;
                default:
                    throw new FatalInternalException("Unrecognized Field type: " +
                       ciField.getType());
            }
        } catch(IllegalAccessException ia) { illegalAccessException(ia); }
    }

    /**
     * Looked up once per instance by name among public fields, including inherited ones. It is
     * null when the class has no such field, and hashCode then falls back to the identity hash.
     */
    transient Field ODITheHashCodeField = findODITheHashCodeField();

    private Field findODITheHashCodeField() {
        Field [] allpublicFields = getClass().getFields(); // pure reflection
        for (int i = 0; i < allpublicFields.length; i++) {
           if (allpublicFields[i].getName().equals("ODITheHashCode")) {
              return allpublicFields[i];
           }
        }
        return null;
    }

    /**
     * These helpers keep per-call state in their own fields, so each public entry point that uses
     * one is synchronized. Their bodies call back into this instance's field methods. Field
     * numbers given to the handle are 1-based: the n-th persistent field of a class is number n+1.
     */
    private transient ApplyToPersistentFields initializeContents =
       new ApplyToPersistentFields() {
           void fieldAction(Field toInit, int n) {
               initializeField(toInit, ci, fields[n], n+1, handle);}};
    private transient ApplyToPersistentFields flushContents =
       new ApplyToPersistentFields() {
           void fieldAction(Field toFlush, int n) {
               flushField(toFlush, ci, fields[n], n+1, handle);}};
    private transient ApplyToPersistentFields clearContents =
       new ApplyToPersistentFields() {
           void fieldAction(Field toClear, int n) {
               clearField(toClear, fields[n]);}};

    public synchronized void flushContents(GenericObject handle) {
        flushContents.apply(getClass(), handle);
    }
    void flushField (Field toFlush, ClassInfo ci,
                     com.zenvenix.Field ciField,
                     int n, GenericObject handle) {
        if (ciField.getName().equals(toFlush.getName()) == false) {
            throw new FatalInternalException("fields don't match at field number: "+
                        n +" ClassInfo field: "+ciField.getName()+
                        " versus reflection API field:"+toFlush.getName());
        }
        try {
            // type codes as returned by com.zenvenix.Field.getType()
            switch (ciField.getType()) {
                case com.zenvenix.Field.ByteType:
                    handle.setByteField(n, toFlush.getByte(this), ci);
                    break;
                case com.zenvenix.Field.CharType:
                    handle.setCharField(n, toFlush.getChar(this), ci);
                    break;
                case com.zenvenix.Field.ShortType:
                    handle.setShortField(n, toFlush.getShort(this), ci);
                    break;
                case com.zenvenix.Field.IntType:
                case com.zenvenix.Field.LocalLazyReferenceType:
                    handle.setIntField(n, toFlush.getInt(this), ci);
                    break;
                case com.zenvenix.Field.LongType:
                    handle.setLongField(n, toFlush.getLong(this), ci);
                    break;
                case com.zenvenix.Field.FloatType:
                    handle.setFloatField(n, toFlush.getFloat(this), ci);
                    break;
                case com.zenvenix.Field.DoubleType:
                    handle.setDoubleField(n, toFlush.getDouble(this), ci);
                    break;
                case com.zenvenix.Field.BooleanType:
                    handle.setBooleanField(n, toFlush.getBoolean(this), ci);
                    break;
                case com.zenvenix.Field.StringType:
                    handle.setStringField(n, (String)toFlush.get(this), ci);
                    break;
                case com.zenvenix.Field.ClassType:
                    handle.setClassField(n, toFlush.get(this), ci);
                    break;
                case com.zenvenix.Field.InterfaceType:
                    handle.setInterfaceField(n, toFlush.get(this), ci);
                    break;
                case com.zenvenix.Field.ArrayType:
                    handle.setArrayField(n, toFlush.get(this), ci);
                    break;
                // nothing to do for this field type
                case com.zenvenix.Field.FullLazyReferenceType:
                    break;
                default:
                    throw new FatalInternalException("Unrecognized Field type: " +
                       ciField.getType());
            }
        } catch(IllegalAccessException ia) { illegalAccessException(ia); }
    }

    /** hashCode returns the hashcode contained in the dynamic object's
     * public ODITheHashCode field if there is one, otherwise the identity hashcode.
     */
    public int hashCode() {
        // The object is fetched first, so the field holds the stored value rather than an unloaded
        // default.
        if (ODITheHashCodeField != null) {
            try {
                ObjectStore.fetch(this);
                return ODITheHashCodeField.getInt(this);
            }  catch(IllegalAccessException ia) {
                throw new ObjectStoreException(this.getClass().getName() +
                    ".hashCode() was inaccessible");
            }
        }
        else
           return System.identityHashCode(this);
    }

    /**
     * Fields with either modifier are not persistent and are skipped when pairing reflected fields
     * with ClassInfo fields.
     */
    private static final int staticOrTransient = Modifier.STATIC | Modifier.TRANSIENT;

    /**
     * @skip Used for implementing DynamicPersistent
     *
     * ApplyToPersistentFields performs an action declared in a subclass
     * to every element in the dynamic object's dynamic field set.
     */
    private abstract static class ApplyToPersistentFields {
        Field [] rfields;
        com.zenvenix.Field [] fields;
        com.zenvenix.ClassInfo ci;
        GenericObject handle;

        /**
         * @skip Used internally for implementing DynamicPersistent.
         */
        void apply(Class c, GenericObject handle) {
            // Pairs the i-th ClassInfo field with the i-th non-static, non-transient declared
            // field. This relies on getDeclaredFields order matching the ClassInfo order, and a
            // mismatch is caught by the name check in each field action. The ClassInfo must not
            // list more fields than there are persistent declared fields.
            this.handle = handle;
            ci = ClassInfo.get(c.getName());
	        fields = ci.getFields();
	        rfields = c.getDeclaredFields();
	        int n = nextPersistentField(-1);
            for (int i = 0; i < fields.length; i++) {
	            fieldAction(rfields[n], i);
               n = nextPersistentField(n);
            }
            // apply to fields declared in superclass if any
            Class sup = c.getSuperclass();
            if (sup != (dynamicPersistentClass != null ?
                   dynamicPersistentClass : (dynamicPersistentClass = classForName(DynamicPersistent.className))) ) {
                 apply(sup, handle);
            }
        }

        /**
         * @skip Used internally for implementing DynamicPersistent.
         */
        abstract void fieldAction(Field field, int n);
        /**
         * @skip Used internally for implementing DynamicPersistent.
         */
        int nextPersistentField(int n) {
            // Returns rfields.length when no persistent field remains.
            n++;
            while (n < rfields.length &&
                   (rfields[n].getModifiers() & staticOrTransient) != 0) {
                       n++;
            }
            return n;
        }
    }

    private void illegalAccessException(Exception ia) {
        throw new ObjectStoreException("Subclasses of " +
                   (dynamicPersistentClass != null ? dynamicPersistentClass :
                                (dynamicPersistentClass = classForName(className))).getName() +
                   " must be public and have public fields, or they must use the "+
                   " JDK 1.2 access control mechanism to enable access");
   }

   static Class dynamicPersistentClass;

   /**
    * A missing class is reported as NoClassDefFoundError, an Error rather than a checked
    * exception.
    */
   static Class classForName(String s) {
       try {
           return java.lang.Class.forName (s);
       } catch (ClassNotFoundException cnfe) {
           throw new java.lang.NoClassDefFoundError(cnfe.getMessage());
       }
   }

    public synchronized void initializeContents(GenericObject handle) {
        initializeContents.apply(getClass(), handle);
    }

    void initializeField (Field toInit, ClassInfo ci, com.zenvenix.Field ciField,
                          int n, GenericObject handle) {
        if (ciField.getName().equals(toInit.getName()) == false) {
            throw new FatalInternalException("fields don't match at field number: "+
                        n +" ClassInfo field: "+ciField.getName()+
                        " versus reflection API field:"+toInit.getName());
        }
        try {
            // type codes as returned by com.zenvenix.Field.getType()
            switch (ciField.getType()) {
                case com.zenvenix.Field.ByteType:
                    toInit.setByte(this, handle.getByteField(n, ci));
                    break;
                case com.zenvenix.Field.CharType:
                    toInit.setChar(this, handle.getCharField(n, ci));
                    break;
                case com.zenvenix.Field.ShortType:
                    toInit.setShort(this, handle.getShortField(n, ci));
                    break;
                case com.zenvenix.Field.IntType:
                case com.zenvenix.Field.LocalLazyReferenceType:
                    toInit.setInt(this, handle.getIntField(n, ci));
                    break;
                case com.zenvenix.Field.LongType:
                    toInit.setLong(this, handle.getLongField(n, ci));
                    break;
                case com.zenvenix.Field.FloatType:
                    toInit.setFloat(this, handle.getFloatField(n, ci));
                    break;
                case com.zenvenix.Field.DoubleType:
                    toInit.setDouble(this, handle.getDoubleField(n, ci));
                    break;
                case com.zenvenix.Field.BooleanType:
                    toInit.setBoolean(this, handle.getBooleanField(n, ci));
                    break;
                case com.zenvenix.Field.StringType:
                    toInit.set(this, handle.getStringField(n, ci));
                    break;
                case com.zenvenix.Field.ClassType:
                    toInit.set(this, handle.getClassField(n, ci));
                    break;
                case com.zenvenix.Field.InterfaceType:
                    toInit.set(this, handle.getInterfaceField(n, ci));
                    break;
                case com.zenvenix.Field.ArrayType:
                    toInit.set(this, handle.getArrayField(n, ci));
                    break;
                // nothing to do for this field type
                case com.zenvenix.Field.FullLazyReferenceType:
                    break;
                default:
                    throw new FatalInternalException("Unrecognized Field type: " +
                       ciField.getType());
            }
        } catch(IllegalAccessException ia) { illegalAccessException(ia); }
    }

    public String toString() {
        // Uses the identity hash rather than hashCode, so printing never fetches the object.
        return this.getClass().getName()+"@"+System.identityHashCode(this);
    }
}
