package com.zenvenix.imp;

import com.zenvenix.ClassNotRegisteredException;
import com.zenvenix.Persistent;

/* package */
final
class UnregisteredType extends  com.zenvenix.UnregisteredType {
    /**
     * Binds the object reference before marking the instance hollow; buildTypeName and toString
     * read the type code through that reference.
     */
    UnregisteredType(ObjectReference oref) {
	ODIsetRef(oref);
	Persistent.makeHollow(this);
    }
    public void clearContents() {} // intentional no op

    public void flushContents(com.zenvenix.GenericObject genericObject) {} // intentional no op

    public void initializeContents(com.zenvenix.GenericObject genericObject) {} // intentional no op

    /**
     * With prefixOnly, dims stays 0, so array types yield only the element type name. For a
     * two-dimensional array of "Foo", the full name is "Foo[][]" and the prefix is "Foo".
     */
    private String buildTypeName(boolean prefixOnly) {
	String eltTypeName;
	String resultTypeName;
	int afTypeCode = ref.getAFTypeCode();
	int dims = 0;
	int eltTypeCode = afTypeCode;
	// if the attribute is named by an array reference,
	// separate the element type code and the array code
	if (Utilities.isArrayTypeCode(afTypeCode)) {
	    eltTypeCode = Utilities.arrayElementTypeCode(afTypeCode);
            if (!prefixOnly) {
                dims = Utilities.arrayDimensions(afTypeCode);
            }
        }
	// get the type name for the scalar element type
	ObjectManager om = ObjectManager.assureCurrent();
        eltTypeName = om.schemaManager.getTypeName(eltTypeCode);
	// if the original type was an array type, construct a type
	// name for that as well
	if (dims > 0) {
	    StringBuffer buff = new StringBuffer(eltTypeName);
	    for (int i = 0; i < dims; i++) {
		buff.append("[]");
	    }
	    resultTypeName = buff.toString();
	} else {
	    resultTypeName = eltTypeName;
	}
	return resultTypeName;
    }

    // javadoc inherited from super class
    public String getBasicTypeName() {
	return buildTypeName(true);
    }

    // javadoc inherited from super class
    public String getTypeName() {
	return buildTypeName(false);
    }

    /**
     * Always throws. The message uses the basic type name, so array brackets are left out.
     */
    public int hashCode() {
	throw new ClassNotRegisteredException
            (
                "Attempt to use hashCode() on an instance of " +
                "com.zenvenix.UnregisteredType.  hashCode() is " +
                "unusable because the ClassInfo for " +
                getBasicTypeName() +
                " is not registered.");
    }

    public String toString() {
	// Uses the reference's hash because this class's own hashCode always throws.
	return "UnregisteredType(" + getTypeName() + ")@" + ref.hashCode();
    }

}
