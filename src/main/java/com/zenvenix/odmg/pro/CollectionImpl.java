/*
 * Shared base for the ODMG collection types: elements live in an OSVector, and allowDuplicates
 * decides whether add appends every element or skips ones already present. Membership, removal and
 * duplicate checks compare by reference identity. Each accessor fetches this object and then its
 * vector before reading, because the vect reference is itself a field of this. flushContents and
 * initializeContents copy the three persistent fields to and from a GenericObject, while ref and
 * objectState carry per-session bookkeeping.
 */
package com.zenvenix.odmg.pro;

import com.zenvenix.ClassInfo;
import com.zenvenix.GenericObject;
import com.zenvenix.ObjectStore;
import com.zenvenix.imp.ObjectReference;
import com.zenvenix.odmg.Collection;
import com.zenvenix.odmg.ODMGException;
import com.zenvenix.util.OSVector;

import java.util.Enumeration;

class CollectionImpl implements Collection {

    /**
     * Transient, so Java serialization skips it; it is set through ODIsetRef.
     */
    private transient ObjectReference ref;
    public transient byte objectState;
    static ClassInfo CICO = ClassInfo.register( new CollectionImplClassInfo() );

    public ObjectReference ODIgetRef() {
        return ref;
    }

    public byte ODIgetState() {
        return objectState;
    }

    public void ODIsetRef(ObjectReference ref) {
        this.ref = ref;
    }

    public void ODIsetState(byte state) {
        objectState = state;
    }

    /**
     * Set when a collection is built through a Database constructor and then persisted, so
     * hashCode returns the same value after the object is reloaded.
     */
    private int theHashCode;

    protected OSVector vect;
    protected boolean allowDuplicates;

    public void add(java.lang.Object o) {
        ObjectStore.fetch( this );
        ObjectStore.fetch( vect );
        if (allowDuplicates) {
            vect.addElement(o);
        } else if (contains(o) == false) {
            vect.addElement(o);
        }
    }

    public void clearContents() {
        vect = null;
    }

    public boolean contains(java.lang.Object element) {
        ObjectStore.fetch( this );
        ObjectStore.fetch( vect );
        boolean found = false;
        for (int i=0; i<vect.size() && !found; i++) {
            if (vect.elementAt(i) == element) {
                found = true;
            }
        }
        return found;
    }

    /**
     * Resets only the transient bookkeeping; the collection contents are untouched.
     */
    protected void defaultValues() {
        ref = null;
        objectState = objectStateInitialValue;
    }

    public java.util.Enumeration elements() {
        ObjectStore.fetch( this );
        ObjectStore.fetch( vect );
        return vect.elements();
    }

    public boolean existsElement(String predicate)
        {
            // Every query entry point in this class throws ODMGException.
            throw new ODMGException("ODMG queries are not yet supported.");
        }

    public void flushContents(com.zenvenix.GenericObject genericObject) {
        // Slots 1, 2 and 3 follow the order of the Field entries in CollectionImplClassInfo, and
        // initializeContents must read them back with the same numbers.
        genericObject.setIntField(1,theHashCode,CICO);
        genericObject.setClassField(2,vect,CICO);
        genericObject.setBooleanField(3,allowDuplicates,CICO);
    }

    public int hashCode() {
        ObjectStore.fetch( this );
        return theHashCode;
    }

    public void initializeContents(com.zenvenix.GenericObject genericObject) {
        theHashCode=genericObject.getIntField(1,CICO);
        vect=(OSVector)genericObject.getClassField(2,CICO);
        allowDuplicates=genericObject.getBooleanField(3,CICO);
    }

    public boolean isEmpty() {
        ObjectStore.fetch( this );
        ObjectStore.fetch( vect );
        return vect.isEmpty();
    }

    public Collection query(String predicate)
        {
            throw new ODMGException("ODMG queries are not yet supported.");
        }

    public CollectionImpl() {
    }

    public CollectionImpl(ClassInfo ci) {
        // the ClassInfo is not used
    }

    /**
     * Object.hashCode gives an identity-based value, which is captured once here and stored as
     * field 1.
     */
    protected void recomputeHashCode() {
        theHashCode=super.hashCode();
    }

    public java.lang.Object remove(java.lang.Object o) {
        ObjectStore.fetch( this );
        ObjectStore.fetch( vect );
        boolean found = false;
        // The loop stops after the first match, so only one occurrence is removed; the method
        // returns o if found, otherwise null.
        for (int i=0; i<vect.size() && !found; i++) {
            if (vect.elementAt(i) == o) {
                found=true;
                vect.removeElementAt(i);
            }
        }
        if (found==true) {
            return o;
        }
        return null;
    }

    public java.util.Enumeration select(String predicate)
        {
            throw new ODMGException("ODMG queries are not yet supported.");
        }

    public Object selectElement(String predicate)
        {
            throw new ODMGException("ODMG queries are not yet supported.");
        }

    public int size() {
        ObjectStore.fetch( this );
        ObjectStore.fetch( vect );
        return vect.size();
    }
}
