package com.zenvenix.imp;

import com.zenvenix.FatalInternalException;
import com.zenvenix.SchemaException;

public class ArrayField extends Field
{

    /* Besides the GTS primitive type codes, elementType values allowed for
     * arrays are ClassType (the GTS type code for reference types), or InterfaceType
     * (a pseudo-GTS type for interfaces).
     */
    private byte elementType;

    private String elementClassType;
    private int    dimensions;
    private int    embeddedElementCount;
    boolean        isEmbeddedField =     false;

    /**
     * elementType: The GTS type code for the array element
     **/
    public ArrayField(String name, byte elementType, int dims)
    {
        // ArrayType is passed as the field's own type code; the element type is kept separately.
        super(name, ArrayType);
        this.elementType      = elementType;
        // A null elementClassType marks a primitive element. getTypeName and verifyEmbeddedArray
        // both depend on this.
        this.elementClassType = null; // N/A for primitive types
        this.dimensions       = dims;
    }

    public ArrayField(String name, byte elementType,
                      String elementClassType, int dims)
    {
        super(name, ArrayType);
        this.elementType      = elementType;
        this.elementClassType = elementClassType;
        this.dimensions       = dims;
    }

    void encodeType(StringBuffer sb, boolean forConfig)
    {
        // The non-embedded form writes one "[]" per dimension. The embedded form writes 'E' and
        // the count, e.g. "E[4]" for 4 elements. The element type encoding follows in both cases.
        if (!isEmbeddedField) { 
            /* Ensure that the top level element is not a lazy reference array.
             */
            if (elementType == LocalLazyReferenceType ||
                elementType == FullLazyReferenceType) {
                throw new SchemaException("field \"" + name + "\" must be " +
                                          "embedded; top level lazy reference " +
                                          "arrays are not currently supported.");
            }

            for (int i = 0; i < dimensions; i++) {
                sb.append("[]");
            }
        }
        else {
            sb.append('E');
            sb.append("[" + embeddedElementCount + "]");
        }

        // Primitive codes, ClassType and InterfaceType are the only element types accepted; any
        // other code throws.
        if (isGTSPrimitiveType(elementType)) {
            SchemaManager.encodePrimitiveType(elementType, sb);
        }
        else if (elementType == ClassType) {
            SchemaManager.encodeClassType(elementClassType, sb, forConfig);
        }
        else if (elementType == InterfaceType) {
            SchemaManager.encodeInterfaceType(elementClassType, sb);
        }
        else {
            throw new FatalInternalException("ArrayField.encodeType() unknown type");
        }
    }

    public int getDimensions()
    {
        return dimensions;
    }

    public String getElementClassType()
    {
        return elementClassType;
    }

    public int getElementType()
    {
        return elementType;
    }

    /** Return the embedded element array count associated with this
     *  array
     */
    public int getEmbeddedElementCount()
    {
        return embeddedElementCount;
    }

    public String getTypeName()
    {
        StringBuffer sb = new StringBuffer();

        if (elementClassType != null) {
            sb.append(elementClassType);
        }
        else {
            sb.append(getBasicTypeName(elementType));
        }

        // E.g. an element named X with two dimensions gives "X[][]".
        for (int i = 0; i < dimensions; i++) {
            sb.append("[]");
        }

        return sb.toString();
    }

    public final boolean isEmbedded()
    {
        return isEmbeddedField;
    }

    /** Make field an embedded field
     * @param embeddedElementCount non-zero, positive value
     */
    public com.zenvenix.Field makeEmbedded(int embeddedElementCount)
    {
        // The count must be positive and the array at most one-dimensional. On failure nothing is
        // changed.
        if (embeddedElementCount <=0) {
            throw new IllegalArgumentException("The embedded field \"" + name + "\" " +
                                               "must have a positive array length, not:" +
                                               embeddedElementCount);
        }

        if (getDimensions() > 1) {
            throw new IllegalArgumentException(" The embedded field \"" + name + "\" " +
                                               "must be a single dimensional array.");
        }

        this.isEmbeddedField       = true;
        this.embeddedElementCount  = embeddedElementCount;
        // Returns this so the call can be chained.
        return this;
    }

    /** Verify that an embedded array is of the correct type
     * @param array non null
     */
    boolean verifyEmbeddedArray(Object array)
    {
        Class cls = array.getClass().getComponentType();
        // A null component type means the object is not an array.
        if (cls == null) return false;

        /* If the length of the embedded array does not match the
         * declared embedded element count return false
         */
        if (getEmbeddedElementCount() != Utilities.getArrayElementCount(array)) {
            return false;
        }

        // If the array is not 1 dimensional return false
        if (cls.getComponentType() != null) return false;

        // Primitive elements are expected exactly when no element class name is set.
        if (elementClassType == null) {
            return cls.isPrimitive();
        }

        return !cls.isPrimitive();
    }
}
