/*
 * Keeps a persistent object's contents as a byte array and reads and writes its fields in place,
 * encoding and decoding each value at a byte offset. The allocate methods work out the type code
 * and size, take a pooled instance of that size from the object manager, then bind an object
 * reference and the type's mapping table to it. Every typed accessor turns a field index into a
 * byte offset through mappingTable[fieldIdx + ci.fieldNumberOffset] and hands the encoding to
 * objectManager.objectAccess or to the manager's reference helpers. The reference walks in check,
 * makeReferencesNull and showObj all follow the schema manager's enumeration of reference offsets
 * and branch on local lazy, full lazy or plain references. Several paths share
 * objectManager.tempObjRef as scratch, and the embedded string accessors lock the object manager
 * around its char buffer.
 */
package com.zenvenix.imp;

import com.zenvenix.ClassInfo;
import com.zenvenix.FatalInternalException;
import com.zenvenix.IPersistent;
import com.zenvenix.ObjectException;
import com.zenvenix.ObjectStoreException;
import com.zenvenix.Placement;
import com.zenvenix.tools.Accumulator;
import com.zenvenix.tools.AccumulatorEntry;

import java.io.PrintStream;

/**
 * 
 * The "clump of bits" superclass for persistent objects. The object's contents are held in a byte
 * array, and the field accessor methods decode and encode field values at the offsets given by the
 * mapping table of the object's type.
 * 
 */

public abstract class GenericObject extends com.zenvenix.GenericObject implements PoolElement {

    /**
     * Every field accessor reads or writes this array at an offset from mappingTable; setData and
     * initialize(int) replace it wholesale.
     */
    protected byte[] rep; // the representation in the client buffer.
    /**
     * Only setSize assigns this, while getSize reports rep.length, so the two values can differ.
     */
    protected int length;

    /**
     * Maps a field number, already shifted by ClassInfo.fieldNumberOffset, to the byte offset of
     * that field inside rep.
     */
    protected int[] mappingTable; // set on init from the AFTypeCode

    protected ObjectManager objectManager;

    /**
     * Link that the pool follows through getNext and setNext.
     */
    PoolElement next;
    /**
     * The reference whose contents rep holds; its type code, element count, placement and cluster
     * drive the reference walks and the writes of references.
     */
    protected ObjectReference objRef;
    /**
     * One mutating reference kept per instance and reused each time the Placement-based allocate
     * hands this instance out; allocate overwrites its place, type code and count, so anyone still
     * holding it from an earlier use sees the new values.
     */
    private MutatingObjRef cachedObjRef;

    /**
     * Only the manager is stored here; mappingTable and objRef stay null until one of the allocate
     * methods runs initialize.
     */
    protected GenericObject(ObjectManager objectManager) {
        this.objectManager = objectManager;
    }

    /**
     * Static constructor for generic objects. Obtains a generic object from the pool, and
     * initialise it with meta data required for subsequent access operations, ie: the type code,
     * the mapping table, and the size of the object. This method uses a single ObjectReference
     * object within GenericObject to avoid having to create a new one every time a new object is
     * allocated.
     */
    public final static GenericObject allocate(ObjectManager objectManager, Placement place,
            Object javaObj, boolean onBehalfOfFetch) {
        // Type code and element count come from the Java object, and linearRepSize turns them into
        // the byte size that the pooled instance must have.
        int AFTypeCode = objectManager.schemaManager.getAFTypeCode(javaObj);

        int arrayElementCount = objectManager.computeArrayElementCount(javaObj);
        int size = objectManager.schemaManager.linearRepSize(AFTypeCode, arrayElementCount);
        // The pool may return null, in which case allocate returns null before the cached
        // reference or the mapping table are touched.
        GenericObject result = (GenericObject) objectManager.theGOPool.get(objectManager, size,
                onBehalfOfFetch);
        if (result == null)
            return null;

        // The cached reference is created lazily on the first allocation of this pooled instance
        // and kept for every later reuse.
        if (result.cachedObjRef == null)
            result.cachedObjRef = objectManager.objRefFactory.createMutating();

        result.cachedObjRef.place = place;
        result.cachedObjRef.AFTypeCode = AFTypeCode;
        result.cachedObjRef.arrayElementCount = arrayElementCount;
        // Binds objRef to the cached reference and loads the mapping table for AFTypeCode.
        result.initialize(objectManager, result.cachedObjRef, AFTypeCode);
        return result;
    }

    /**
     * Public entry for an existing reference; it always passes onBehalfOfFetch as false.
     */
    public final static GenericObject allocate(ObjectManager objectManager, ObjectReference objRef) {
        return allocate(objectManager, objRef, false);
    }

    /**
     * Unlike the Placement variant, objRef here is the caller's own reference rather than the
     * cached one, and the type code and element count are read from it.
     */
    private final static GenericObject allocate(ObjectManager objectManager, ObjectReference objRef,
            boolean onBehalfOfFetch) {
        int AFTypeCode = objRef.getAFTypeCode();
        int size = objectManager.schemaManager.linearRepSize(AFTypeCode, objRef
                .getArrayElementCount());
        GenericObject result = (GenericObject) objectManager.theGOPool.get(objectManager, size,
                onBehalfOfFetch);
        if (result == null)
            return null;

        result.initialize(objectManager, objRef, AFTypeCode);
        return result;
    }

    /**
     * The size and mapping table come from typeCode with element count 0, but objRef is set to the
     * master, so cluster and placement lookups resolve through the master's reference.
     */
    static GenericObject allocateEmbedded(ObjectManager objectManager, ObjectReference theMaster,
            int typeCode) {
        int linearRepSize = objectManager.schemaManager.linearRepSize(typeCode, 0);
        GenericObject result = (GenericObject) objectManager.theGOPool.get(objectManager,
                linearRepSize, false);
        result.initialize(objectManager, theMaster, typeCode);
        return result;
    }

    /**
     * Checks every reference slot and writes an explanation for each bad one to os; the &= keeps
     * the loop going after a failure so that all bad references are reported. An object with no
     * reference enumeration passes.
     */
    boolean check(PrintStream os) {
        boolean ok = true;
        ObjectReferencesEnumeration e = objectManager.schemaManager.getObjectReferencesEnumeration(
                objRef.getAFTypeCode(), objRef.getArrayElementCount());
        if (e == null)
            return ok;
        while (e.hasMoreElements()) {
            int fieldOffset = e.nextElement();
            // Each offset goes to exactly one verifier depending on whether the enumeration marks
            // it as a local lazy, a full lazy or a plain reference.
            if (e.isLocalLazyRef())
                ok &= verifyLocalLazyReference(os, fieldOffset);
            else if (e.isFullLazyRef())
                ok &= verifyFullLazyReference(os, objRef, fieldOffset);
            else
                ok &= verifyReference(os, fieldOffset);
        }
        return ok;
    }

    /**
     * newObj is not used; the subclass hook is always called with class object ID 0.
     */
    public void createFullObject(Object newObj) {
        serverCreateFullObject(0);
    }

    /**
     * Hands this instance back to the pool; an instance without a manager is simply dropped.
     */
    public void deallocate() {
        if (objectManager != null)
            objectManager.theGOPool.ret(this);
    }

    /**
     * For arrays the byte offset is turned into an element index, e.g. offset 24 with a reference
     * size of 8 gives element 3; for other types the raw byte offset is reported.
     */
    private void explainBadReference(PrintStream os, ObjectReference failObjRef,
            String explanation, int fieldOffset) {
        os.println("");
        if (Utilities.isArrayTypeCode(objRef.getAFTypeCode()))
            os.print("The array element " + (fieldOffset / objectManager.objectAccess.referenceSize)
                    + "");
        else
            os.print("The data member at offset " + fieldOffset);
        os.println(" in the object" + ObjRefUtils.typedOIDString(objRef)
                + " contains the invalid reference to " + ObjRefUtils.OIDString(failObjRef) + ".\n"
                + "The reference is invalid because " + explanation);
    }

    public abstract void fetch();

    /* R: status is open/write, is typeValueArray */
    public final Object getArrayField(int fieldIdx, ClassInfo ci) {
        // The slot holds an encoded reference, and the object manager turns it into the Java
        // object.
        return objectManager.getJavaReference(rep, mappingTable[fieldIdx + ci.fieldNumberOffset]);
    }

    /**
     * returns the objectManager associated with this GenericObject
     */
    public Object getAuxData() {
        // Exposes the owning ObjectManager; setAuxData only checks against it.
        return objectManager;
    }

    /* R: status is open/write, is typeBoolean */
    public final boolean getBooleanField(int fieldIdx, ClassInfo ci) {
        // Offset lookup example: fieldIdx 2 with ci.fieldNumberOffset 3 reads mappingTable[5], and
        // the boolean is decoded at that byte offset of rep.
        return objectManager.objectAccess.decodeBoolean(rep, mappingTable[fieldIdx
                + ci.fieldNumberOffset]);
    }

    /* R: status is open/write, is typeByte */
    public final byte getByteField(int fieldIdx, ClassInfo ci) {
        return objectManager.objectAccess.decodeByte(rep, mappingTable[fieldIdx
                + ci.fieldNumberOffset]);
    }

    /* R: status is open/write, is typeChar */
    public final char getCharField(int fieldIdx, ClassInfo ci) {
        return objectManager.objectAccess.decodeChar(rep, mappingTable[fieldIdx
                + ci.fieldNumberOffset]);
    }

    /* R: status is open/write, is typeValueClass */
    public final Object getClassField(int fieldIdx, ClassInfo ci) {
        return objectManager.getJavaReference(rep, mappingTable[fieldIdx + ci.fieldNumberOffset]);
    }

    /**
     * Returns the live array, so writes through the result change this object's contents.
     */
    public byte[] getData() {
        return rep;
    }

    /* R: status is open/write, is typeDouble */
    public final double getDoubleField(int fieldIdx, ClassInfo ci) {
        return objectManager.objectAccess.decodeDouble(rep, mappingTable[fieldIdx
                + ci.fieldNumberOffset]);
    }

    /*
     * R: status is open/write, is typeValueArray, the field is embedded, the type of the
     * array-valued field matches the type of the parameter
     */
    public final Object getEmbeddedArrayField(int fieldIndex, ClassInfo info, Object array) {
        // getFields() is indexed from zero while fieldIndex counts from one, so field 1 is
        // getFields()[0], yet its offset is mappingTable[1 + fieldNumberOffset].
        ArrayField f = (ArrayField) info.getFields()[fieldIndex - 1];
        if (!f.isEmbedded())
            throw new IllegalArgumentException("getEmbeddedClassField() on non-embedded field:"
                    + f.getName());
        // Once the array is accepted, decodeArrayContents fills the caller's array in place and
        // that same array is returned.
        if (!f.verifyEmbeddedArray(array))
            throw new IllegalArgumentException(
                    "the type of the array argument:"
                            + array.getClass()
                            + "is incompatible with the embedded array field declaration: "
                            + f.getTypeName());

        int fieldOffset = mappingTable[fieldIndex + info.fieldNumberOffset];
        objectManager.objectAccess.decodeArrayContents(this, fieldOffset, array);
        return array;
    }

    /*
     * R: status is open/write, is typeValueClass, the field is embedded, the type of the
     * embedded-valued field matches the type of the argument
     */
    public final Object getEmbeddedClassField(int fieldIndex, ClassInfo info, IPersistent obj) {
        ClassField f = (ClassField) info.getFields()[fieldIndex - 1];
        if (!f.isEmbedded())
            throw new IllegalArgumentException("getEmbeddedClassField() on non-embedded field:"
                    + f.getName());

        String typeName = f.getClassName();
        // The type check is an exact class-name match, so an instance of a subclass of the
        // declared type is rejected.
        if (!typeName.equals(obj.getClass().getName()))
            throw new IllegalArgumentException("The declared type of the embedded field \""
                    + typeName + "\" differs from the type of the \"" + obj + "\" argument.");

        int fieldOffset = mappingTable[fieldIndex + info.fieldNumberOffset];
        // The object manager decodes the embedded bytes at fieldOffset into the caller's obj.
        return objectManager.getEmbeddedObject(rep, fieldOffset, obj);
    }

    /*
     * R: status is open/write, is typeValueClass && matches java.lang.String, the field is embedded
     * and is a String
     */
    public final String getEmbeddedStringField(int fieldIndex, ClassInfo info) {
        StringField f = (StringField) info.getFields()[fieldIndex - 1];
        if (!f.isEmbedded())
            throw new IllegalArgumentException("getEmbeddedStringField() on non-embedded field:"
                    + f.getName());
        int fieldOffset = mappingTable[fieldIndex + info.fieldNumberOffset];
        // Layout: a two-byte length, then len chars of two bytes each, high byte first; a length
        // of -32768 marks a null string. E.g. "Hi" takes six bytes: 00 02 00 48 00 69.
        short len = objectManager.objectAccess.decodeShort(rep, fieldOffset);
        if (len == -32768)
            return null; // Null String
        fieldOffset += 2;
        // The lock keeps the manager's char buffer from being reused by another thread before new
        // String has copied it.
        synchronized (objectManager) { // need to lock buffer

            char[] charArray = objectManager.getCharBuffer(len);
            for (int i = 0; i < len; ++i) {
                // two bytes per char, high byte first
                charArray[i] = (char) (((rep[fieldOffset] & 0xff) << 8) | (rep[fieldOffset + 1] & 0xff));
                fieldOffset += 2;
            }
            return new String(charArray, 0, len);
        }
    }

    /* R: open/write */
    public final int getFieldOffset(int fieldIdx, ClassInfo ci) {
        // Gives the raw byte offset to callers that work on offsets, such as the local lazy
        // reference accessor.
        return mappingTable[fieldIdx + ci.fieldNumberOffset];
    }

    /* R: status is open/write, is typeFloat */
    public final float getFloatField(int fieldIdx, ClassInfo ci) {
        return objectManager.objectAccess.decodeFloat(rep, mappingTable[fieldIdx
                + ci.fieldNumberOffset]);
    }

    /**
     * Resolves the Java class from the type code carried by objRef.
     */
    public Class getGenericObjectClass() throws ClassNotFoundException {

        return objectManager.schemaManager.getClassDescriptor(objRef.getAFTypeCode());
    }

    /* R: status is open/write, is typeInt */
    public final int getIntField(int fieldIdx, ClassInfo ci) {
        return objectManager.objectAccess
                .decodeInt(rep, mappingTable[fieldIdx + ci.fieldNumberOffset]);
    }

    /* R: status is open/write, is typeValueInterface */
    public final Object getInterfaceField(int fieldIdx, ClassInfo ci) {
        return objectManager.getJavaReference(rep, mappingTable[fieldIdx + ci.fieldNumberOffset]);
    }

    /**
     * The stored int is combined with this object's placement to build a new reference, which sv
     * then elaborates; a slot encoded as local lazy null yields null with no reference created.
     */
    public final ObjectReference getLocalLazyObjectReferenceField(int fieldOffset) {
        // a null local lazy reference yields null
        if (objectManager.objectAccess.isLocalLazyNull(rep, fieldOffset))
            return null;
        MutatingObjRef oRef = objectManager.objRefFactory.createMutating(objRef.getPlacement(),
                objectManager.objectAccess.decodeInt(rep, fieldOffset));
        objectManager.sv.elaborateLocalLazyReference(oRef, true);
        return oRef;
    }

    /**
     * Resolves the field index to a byte offset and delegates to the offset-based version.
     */
    public final ObjectReference getLocalLazyObjectReferenceField(int fieldIdx, ClassInfo ci) {
        return getLocalLazyObjectReferenceField(getFieldOffset(fieldIdx, ci));
    }

    /* R: status is open/write, is typeLong */
    public final long getLongField(int fieldIdx, ClassInfo ci) {
        return objectManager.objectAccess.decodeLong(rep, mappingTable[fieldIdx
                + ci.fieldNumberOffset]);
    }

    public PoolElement getNext() {
        return next;
    }

    /* R: open/write */
    public final ObjectReference getObjRef() {
        return objRef;
    }

    /* R: status is open/write, is typeOID */
    public final ObjectReference getObjectReferenceField(int fieldIdx, ClassInfo ci) {
        // Returns null for immediate objects as well as for null references. Otherwise each call
        // builds a fresh reference, so results do not alias each other or tempObjRef.
        int fieldOffset = mappingTable[fieldIdx + ci.fieldNumberOffset];
        if (objectManager.objectAccess.isImmediateObject(rep, fieldOffset)
                || objectManager.objectAccess.isNull(rep, fieldOffset))
            return null;
        else {
            MutatingObjRef theObjRef = objectManager.objRefFactory.createMutating();
            theObjRef.setAttributes(rep, fieldOffset);
            return theObjRef;
        }
    }

    /* R: status is open/write, is typeShort */
    public final short getShortField(int fieldIdx, ClassInfo ci) {
        return objectManager.objectAccess.decodeShort(rep, mappingTable[fieldIdx
                + ci.fieldNumberOffset]);
    }

    /**
     * Reports the size of the byte array, not the length field set by setSize.
     */
    public int getSize() {
        return rep.length;
    }

    /* R: status is open/write, is typeValueClass, matches java.lang.String */
    public final String getStringField(int fieldIdx, ClassInfo ci) {
        // Strings stored this way are encoded references resolved by the object manager, unlike
        // the inline bytes of getEmbeddedStringField.
        return (String) objectManager.getJavaReference(rep, mappingTable[fieldIdx
                + ci.fieldNumberOffset]);
    }

    /**
     * Allocates a fresh zero-filled array of size bytes and discards the previous contents.
     */
    public void initialize(int size) {
        rep = new byte[size];
    }

    /**
     * Leaves rep untouched, so the caller must already have sized rep for AFTypeCode.
     */
    private void initialize(ObjectManager objectManager, ObjectReference obref, int AFTypeCode) {
        objRef = obref;
        mappingTable = objectManager.schemaManager.getMappingTable(AFTypeCode);
    }

    /**
     * Writes the null encoding that matches each reference kind. Full lazy slots go through the
     * object manager with the factory's null reference instead of being written into rep directly.
     */
    public void makeReferencesNull() {
        ObjectReferencesEnumeration e = objectManager.schemaManager.getObjectReferencesEnumeration(
                objRef.getAFTypeCode(), objRef.getArrayElementCount());

        if (e == null)
            return; // the object has NO references in it.

        while (e.hasMoreElements()) {
            int fieldOffset = e.nextElement();
            if (e.isFullLazyRef()) {
                // null it out explicitly
                objectManager.setFullLazyRef(objRef, fieldOffset, objectManager.objRefFactory
                        .getNull());
            } else if (e.isLocalLazyRef()) {
                objectManager.objectAccess.encodeLocalLazyNull(rep, fieldOffset);
            } else
                objectManager.objectAccess.encodeNull(rep, fieldOffset);
        }
    }

    /**
     * Subclass hook; createFullObject calls it with class object ID 0.
     */
    protected abstract void serverCreateFullObject(int classObjectID);

    public abstract int serverStorageSize();

    /**
     * Subclass hook; store calls it with class object ID 0.
     */
    protected abstract void serverStore(int classObjectID);

    /* R: status is open/write, is typeValueArray */
    public final void setArrayField(int fieldIdx, Object value, ClassInfo ci) {
        // The reference is written with the cluster of this object's reference; the final argument
        // is false, as in setInterfaceField.
        objectManager.putJavaReference(rep, mappingTable[fieldIdx + ci.fieldNumberOffset], value,
                ObjRefUtils.getCluster(objRef), false);

    }

    /**
     * checks that om is the ObjectManager of this generic object
     */
    public void setAuxData(Object om) {
        // Nothing is assigned; the call only confirms that the same manager is being used.
        if (om != this.objectManager)
            throw new FatalInternalException("wrong ObjectManager");
    }

    /* R: status is open/write, is typeBoolean */
    public final void setBooleanField(int fieldIdx, boolean value, ClassInfo ci) {
        objectManager.objectAccess.encodeBoolean(rep,
                mappingTable[fieldIdx + ci.fieldNumberOffset], value);
    }

    /* R: status is open/write, is typeByte */
    public final void setByteField(int fieldIdx, byte value, ClassInfo ci) {
        objectManager.objectAccess.encodeByte(rep, mappingTable[fieldIdx + ci.fieldNumberOffset],
                value);
    }

    /* R: status is open/write, is typeChar */
    public final void setCharField(int fieldIdx, char value, ClassInfo ci) {
        objectManager.objectAccess.encodeChar(rep, mappingTable[fieldIdx + ci.fieldNumberOffset],
                value);
    }

    /* R: status is open/write, is typeValueClass */
    public final void setClassField(int fieldIdx, Object value, ClassInfo ci) {
        // this method is used to set both Strings and general persistent
        // classes, so it is not always allowed to do peerOf().
        objectManager.putJavaReference(rep, mappingTable[fieldIdx + ci.fieldNumberOffset], value,
                ObjRefUtils.getCluster(objRef), !ci.getAllowsPeerQueries());
    }

    public void setData(byte[] data) {
        // Replaces rep without checking its size against the mapping table.
        this.rep = data;
    }

    /**
     * The order matters: zero-filling after makeReferencesNull would erase the null markers it
     * writes into rep.
     */
    public void setDefaultContents() {
        for (int i = 0, n = rep.length; i < n; i++)
            rep[i] = 0;
        makeReferencesNull();
    }

    /* R: status is open/write, is typeDouble */
    public final void setDoubleField(int fieldIdx, double value, ClassInfo ci) {
        objectManager.objectAccess.encodeDouble(rep, mappingTable[fieldIdx
                + ci.fieldNumberOffset], value);
    }

    /*
     * R: status is open/write, is typeValueArray, the field is embedded, the type of the
     * array-valued field matches the type of the parameter
     */
    public final void setEmbeddedArrayField(int fieldIdx, Object array, ClassInfo ci) {
        // Same index convention as the getter: the field descriptor at fieldIdx - 1, the mapping
        // table slot at fieldIdx + fieldNumberOffset.
        ArrayField f = (ArrayField) ci.getFields()[fieldIdx - 1];
        if (!f.isEmbedded())
            throw new IllegalArgumentException("getEmbeddedClassField() on non-embedded field:"
                    + f.getName());
        if (!f.verifyEmbeddedArray(array))
            throw new IllegalArgumentException(
                    "the type of the array argument:"
                            + array.getClass()
                            + "is incompatible with the embedded array field declaration: "
                            + f.getTypeName());

        int fieldOffset = mappingTable[fieldIdx + ci.fieldNumberOffset];
        // The encoder receives this object and writes the array's elements inline at fieldOffset.
        objectManager.objectAccess.encodeArrayContents(this, fieldOffset, array);
    }

    /*
     * R: status is open/write, is typeValueClass, the field is embedded, the type of the
     * embedded-valued field matches the type of the argument
     */
    public final void setEmbeddedClassField(int fieldIndex, IPersistent obj, ClassInfo info) {
        ClassField f = (ClassField) info.getFields()[fieldIndex - 1];
        if (!f.isEmbedded())
            throw new IllegalArgumentException("getEmbeddedClassField() on non-embedded field:"
                    + f.getName());

        String typeName = f.getClassName();
        // Exact class-name match, as in getEmbeddedClassField.
        if (!typeName.equals(obj.getClass().getName()))
            throw new IllegalArgumentException("The declared type of the embedded field \""
                    + typeName + "\" differs from the type of the \"" + obj + "\" argument.");

        int fieldOffset = mappingTable[fieldIndex + info.fieldNumberOffset];
        // The object manager encodes obj inline into this object at fieldOffset.
        objectManager.setEmbeddedObject(this, fieldOffset, obj);
    }

    /*
     * R: status is open/write, is typeValueClass && matches java.lang.String, the field is embedded
     * and is a String
     */
    public final void setEmbeddedStringField(int fieldIdx, String s, ClassInfo ci) {
        Field fld = (Field) ci.getFields()[fieldIdx - 1];
        StringField f = (StringField) ci.getFields()[fieldIdx - 1];
        // This setter throws ObjectStoreException, whereas its getter throws
        // IllegalArgumentException for the same condition.
        if (!f.isEmbedded())
            throw new ObjectStoreException("setEmbeddedStringField() on non-embedded field:"
                    + f.getName());

        int fieldOffset = mappingTable[fieldIdx + ci.fieldNumberOffset];
        if (s == null) {
            // A null string writes only the -32768 length marker; the char bytes after it keep
            // their old values.
            objectManager.objectAccess.encodeShort(rep, fieldOffset, (short) -32768);
            return;
        }
        short n = (short) s.length();

        // The length is checked against the field's declared maximum before anything is written,
        // so a rejected string leaves the field unchanged.
        if (n > f.getMaxEmbeddedLength())
            throw new ObjectStoreException("string length:" + n
                    + " exceeds maximum the maximum length:" + f.getMaxEmbeddedLength()
                    + " for field:" + f.getName());

        objectManager.objectAccess.encodeShort(rep, fieldOffset, n);
        // Chars start two bytes after the length, each split high byte then low byte so that
        // getEmbeddedStringField can read it back; e.g. 'A' (0x0041) becomes 0x00, 0x41.
        fieldOffset += 2;
        synchronized (objectManager) { // need to lock buffer

            // getChars fills the manager's shared buffer, so the lock is held until every char has
            // been copied into rep.
            char[] charArray = objectManager.getChars(s, n);
            for (int i = 0; i < n; ++i) {
                char c = charArray[i];
                rep[fieldOffset] = (byte) (c >> 8);
                rep[fieldOffset + 1] = (byte) (c);
                fieldOffset += 2;
            }
        }

    }

    /* R: status is open/write, is typeFloat */
    public final void setFloatField(int fieldIdx, float value, ClassInfo ci) {
        objectManager.objectAccess.encodeFloat(rep,
                mappingTable[fieldIdx + ci.fieldNumberOffset], value);
    }

    /* R: status is open/write, is typeInt */
    public final void setIntField(int fieldIdx, int value, ClassInfo ci) {
        objectManager.objectAccess.encodeInt(rep, mappingTable[fieldIdx + ci.fieldNumberOffset],
                value);
    }

    /* R: status is open/write, is typeValueInterface */
    public final void setInterfaceField(int fieldIdx, Object value, ClassInfo ci) {
        objectManager.putJavaReference(rep, mappingTable[fieldIdx + ci.fieldNumberOffset], value,
                ObjRefUtils.getCluster(objRef), false);
    }

    /* R: status is open/write, is typeLong */
    public final void setLongField(int fieldIdx, long value, ClassInfo ci) {
        objectManager.objectAccess.encodeLong(rep, mappingTable[fieldIdx + ci.fieldNumberOffset],
                value);
    }

    public void setNext(PoolElement next) {
        this.next = next;
    }

    /* R: status is open/write, is typeShort */
    public final void setShortField(int fieldIdx, short value, ClassInfo ci) {
        objectManager.objectAccess.encodeShort(rep, mappingTable[fieldIdx + ci.fieldNumberOffset],
                value);
    }

    /**
     * Records the value only; rep is not resized.
     */
    public void setSize(int size) {
        length = size;
    }

    /* R: status is open/write, is typeValueClass, matches java.lang.String */
    public final void setStringField(int fieldIdx, String s, ClassInfo ci) {
        // Delegates to setClassField, so the peer-query setting of ci decides the final
        // putJavaReference flag.
        setClassField(fieldIdx, s, ci);
    }

    /**
     * Adds this object's storage size to acc under its type name; showMembers adds a one-line
     * summary to stream, and showStorage also lists its string value or its references.
     */
    void showObj(ObjectReference self, PrintStream stream, Accumulator acc, boolean showMembers,
            boolean showStorage) {
        // The size comes from the subclass's storage size, not from rep.length.
        int size = serverStorageSize();
        int arrayElementCount;
        int AFTypeCode = self.getAFTypeCode();
        if (Utilities.isArrayTypeCode(AFTypeCode)) {
            /* Reconstruct type string using elt type and dimensionality */
            int baseType = Utilities.arrayElementTypeCode(AFTypeCode);
            arrayElementCount = self.getArrayElementCount();
            byte refsz = objectManager.objectAccess.referenceSize;

            String s;
            // The type string is rebuilt from the element type and dimensions, e.g. element type
            // "Foo" with d = 2 gives "Foo[][]". For string elements the String counts as a
            // dimension, so d = 1 gives plain "java.lang.String" with isString true, and d = 2
            // gives "java.lang.String[]".
            int d = Utilities.arrayDimensions(AFTypeCode);
            boolean isString = false;
            if (Utilities.isStringTypeCode(AFTypeCode)
                    || baseType == TypeCodeConstants.FTC_osutf8) { /* String element type */
                s = "java.lang.String";
                isString = (d == 1); /*
                                      * for the case of a primitive String, d will be 1
                                      */
                d--; /*
                      * the String itself counts as one dimension
                      */
            } else {
                s = objectManager.schemaManager.getTypeName(baseType);
            }
            for (int i = 0; i < d; i++)
                s += "[]";

            // Sizes are accumulated before the showMembers check, so totals are gathered even when
            // nothing is printed.
            acc.Accumulate(s, size);
            if (!showMembers)
                return;

            // Columns: the OID padded to 12, then storage offset, element count and size padded to
            // 10 each, then the type string.
            stream.println(AccumulatorEntry.padOrTruncate(ObjRefUtils.OIDString(self), 12, true)
                    + AccumulatorEntry.padOrTruncate(
                            Integer.toString(ObjRefUtils.getStorageOffset(self)), 10, false)
                    + AccumulatorEntry.padOrTruncate(Integer.toString(arrayElementCount), 10, false)
                    + AccumulatorEntry.padOrTruncate(Integer.toString(size), 10, false) + "  " + s);

            if (!showStorage)
                return;

            // A primitive String is printed by decoding arraySize chars from the start of rep.
            if (isString) {
                int arraySize = objRef.getArrayElementCount();
                stream.println("  Value: \""
                        + objectManager.objectAccess.decodeString(rep, 0, arraySize,
                                new char[arraySize]) + "\"");
            } else if (!Utilities.isPrimitiveOrWrapperTypeCode(baseType)) { // elements are references
                int byteIndex;
                stream.println(" Contains references to: ");
                // byteIndex steps by the reference size and is printed as a byte offset, e.g. 3
                // elements with refsz 4 print slots 0, 4 and 8.
                for (byteIndex = 0; byteIndex < arrayElementCount * refsz; byteIndex += refsz) {
                    if (objectManager.objectAccess.isNull(rep, byteIndex)) {
                        stream.println("  " + byteIndex + ": null");
                    } else if (objectManager.objectAccess.isImmediateObject(rep, byteIndex)) {
                        stream.println("  " + byteIndex + ": "
                                + objectManager.decodeImmediateObject(rep, byteIndex));
                    } else {
                        // tempObjRef is shared scratch on the manager, so its value is only used
                        // for the print that follows it.
                        objectManager.tempObjRef.setAttributes(rep, byteIndex);
                        stream.println("  " + byteIndex + ": "
                                + ObjRefUtils.OIDString(objectManager.tempObjRef));
                    }
                }
            }

        } else { /*
                  * anything other than an array
                  */
            String s = ObjRefUtils.typeString(self);
            // Non-arrays pass an element count of 0 to the reference enumeration.
            arrayElementCount = 0;
            acc.Accumulate(s, size);
            if (!showMembers)
                return;
            stream.println(AccumulatorEntry.padOrTruncate(ObjRefUtils.OIDString(self), 12, true)
                    + AccumulatorEntry.padOrTruncate(
                            Integer.toString(ObjRefUtils.getStorageOffset(self)), 10, false)
                    + AccumulatorEntry.padOrTruncate("", 10, false)
                    + AccumulatorEntry.padOrTruncate(Integer.toString(size), 10, false) + "  " + s);
            if (!showStorage)
                return;

            // Primitive and wrapper types have no reference slots to list.
            if (Utilities.isPrimitiveOrWrapperTypeCode(AFTypeCode))
                return;
            ObjectReferencesEnumeration e = objectManager.schemaManager
                    .getObjectReferencesEnumeration(AFTypeCode, arrayElementCount);
            if (e == null)
                return;
            if (!e.hasMoreElements())
                return;

            stream.println(" Contains references to: ");
            while (e.hasMoreElements()) {
                int byteIndex = e.nextElement();
                // The separator tells the kinds apart in the output: "::" for local lazy, ":::"
                // for full lazy and ":" for plain references.
                stream.print("  " + byteIndex);
                if (e.isLocalLazyRef()) {
                    if (objectManager.objectAccess.isLocalLazyNull(rep, byteIndex))
                        stream.println(":: null");
                    else
                        stream.println(":: " + objectManager.objectAccess.decodeInt(rep, byteIndex));
                } else if (e.isFullLazyRef()) {
                    // The full lazy reference is loaded into the shared tempObjRef and printed
                    // from there.
                    objectManager.getFullLazyRef(self, byteIndex, false, false,
                            objectManager.tempObjRef);
                    stream.println("::: " + ObjRefUtils.OIDString(objectManager.tempObjRef));
                } else if (objectManager.objectAccess.isNull(rep, byteIndex))
                    stream.println(": null");
                else if (objectManager.objectAccess.isImmediateObject(rep, byteIndex))
                    stream.println(": "
                            + objectManager.decodeImmediateObject(rep, byteIndex));
                else {
                    objectManager.tempObjRef.setAttributes(rep, byteIndex);
                    stream.println(": " + ObjRefUtils.OIDString(objectManager.tempObjRef));
                }
            }

        }
    }

    /**
     * newObj is not used; the subclass hook is always called with class object ID 0.
     */
    public void store(Object newObj) {

        serverStore(0);
    }

    /**
     * The validator signals a bad reference by throwing ObjectException, whose message becomes the
     * explanation; the owning reference is the one named in the report.
     */
    private boolean verifyFullLazyReference(PrintStream os, ObjectReference theObjRef,
            int fieldOffset) {
        try {
            objectManager.sv.validateFullLazyRef(theObjRef, fieldOffset);
            return true;
        } catch (ObjectException e) {
            explainBadReference(os, theObjRef, e.getMessage(), fieldOffset);
        }
        return false;
    }

    private boolean verifyLocalLazyReference(PrintStream os, int fieldOffset) {
        if (objectManager.objectAccess.isLocalLazyNull(rep, fieldOffset))
            return true;
        // A reference is built from this object's reference and the stored slot value so that sv
        // can validate it, and it is named in the report if validation fails.
        ObjectReference bogusObjRef = objectManager.objRefFactory.createLocalLazyReference(objRef,
                objectManager.objectAccess, rep, fieldOffset);
        try {
            objectManager.sv.validate(bogusObjRef, true);
            return true;
        } catch (ObjectException e) {
            explainBadReference(os, bogusObjRef, e.getMessage(), fieldOffset);
        }
        return false;
    }

    /**
     * Return true if the reference at fieldOffset is null, immediate or valid.
     */
    private boolean verifyReference(PrintStream os, int fieldOffset) {
        // Null and immediate values pass without validation; only stored references are loaded
        // into tempObjRef and checked by sv.
        if (objectManager.objectAccess.isNull(rep, fieldOffset))
            return true;
        if (objectManager.objectAccess.isImmediateObject(rep, fieldOffset))
            return true;
        objectManager.tempObjRef.setAttributes(rep, fieldOffset);
        try {
            objectManager.sv.validate(objectManager.tempObjRef, false);
            return true;
        } catch (ObjectException e) {
            explainBadReference(os, objectManager.tempObjRef, e.getMessage(), fieldOffset);
        }
        return false;
    }
}
