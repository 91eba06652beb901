package com.zenvenix;

import com.zenvenix.imp.ArrayField;
import com.zenvenix.imp.ClassField;
import com.zenvenix.imp.StringField;
import com.zenvenix.imp.Utilities;

/**
 * Class Field instances represent non-static data fields that a persistence-capable
 * class exposes to the user.
 * 
 * All Fields have a name and a type, and various property flags.
 * The field name is supplied when a field is created and may not be changed.
 */
public abstract class Field
{
    // The name of the field.
    protected String name;
    // The type of the field.
    protected byte type;
    // Are instances of the field type indexable?
    protected boolean indexable = false;

    // Primitive field type constants.
    /** Type designator for the byte (8 bit integer) Java primitive type. */
    public final static byte ByteType = 1;
    /** Type designator for the char (16 bit unicode character) Java primitive type. */
    public final static byte CharType = 2;
    /** Type designator for the short (16 bit integer) Java primitive type. */
    public final static byte ShortType = 3;
    /** Type designator for the int (32 bit integer) Java primitive type. */
    public final static byte IntType = 4;
    /** Type designator for the long (64 bit integer) Java primitive type. */
    public final static byte LongType = 5;
    /** Type designator for the float (32 bit IEEE floating point) Java primitive type. */
    public final static byte FloatType = 6;
    /** Type designator for the double (64 bit IEEE floating point) Java primitive type. */
    public final static byte DoubleType = 7;
    /** Type designator for the boolean Java primitive type. */
    public final static byte BooleanType = 8;
    /** Non-String non-Object primitive types lie between the range [1,LastPrimitiveType] */
    protected final static byte LastPrimitiveType = 8;
    /**
     * StringType sits just past LastPrimitiveType, so a range check against [1, LastPrimitiveType]
     * leaves strings out.
     */
    public final static byte StringType = 9;

    // Object field type constants.
    /**
     * Type designator for a reference to an ODI persistence-capable object in the same file.
     */
    public final static byte LocalLazyReferenceType = 10;
    /**
     * Type designator for a reference to an ODI persistence-capable object in any file.
     */
    public final static byte FullLazyReferenceType = 11;
    /** Type designator for a reference to an instance of a persistence-capable class type. */
    public final static byte ClassType = 12;
    /** Type designator for a reference to an instance of a persistence-capable interface type. */
    public final static byte InterfaceType = 13;

    // Type designator for a reference to an ODI persistence-capable array type.
    public final static byte ArrayType = 14;

    // Field constructor.
    protected Field(String nameArg, byte typeArg)
    {
        // Only the name is checked. The type byte is stored without validation.
        if (nameArg == null)
            throw new IllegalArgumentException(
                "The \"fieldName\" argument to the field creation method was null.");
        name = nameArg;
        type = typeArg;
    }

    //
    // Field creation methods
    //
    /**
     * Create a Boolean Field.
     */
    public static Field createBoolean(String name)
    {
        // Every factory returns a concrete subclass from com.zenvenix.imp, never this abstract type.
        return new com.zenvenix.imp.Field(name, Field.BooleanType);
    }

    /**
     * dims is passed on unchecked.
     */
    public static Field createBooleanArray(String name, int dims)
    {
        return new ArrayField(name, Field.BooleanType, dims);
    }

    public static Field createByte(String name)
    {
        return new com.zenvenix.imp.Field(name, Field.ByteType);
    }

    public static Field createByteArray(String name, int dims)
    {
        return new ArrayField(name, Field.ByteType, dims);
    }

    public static Field createChar(String name)
    {
        return new com.zenvenix.imp.Field(name, Field.CharType);
    }

    public static Field createCharArray(String name, int dims)
    {
        return new ArrayField(name, Field.CharType, dims);
    }

    public static Field createClass(String name, String className)
    {
        // Checked before the equals call below, which would throw on null.
        if (className == null)
            Utilities.throwNullArgumentException("Field",
                "createClass", "className");
        // Naming java.lang.String gives a StringType field, the same as createString, and not a
        // ClassField.
        if (className.equals("java.lang.String"))
            return new com.zenvenix.imp.Field(name, Field.StringType);
        return new ClassField(name, className, false /* not an interface */);
    }

    public static Field createClassArray(String name,
                                         String className,
                                         int dims)
    {
        if (className == null)
            Utilities.throwNullArgumentException("Field",
                "createClassArray", "className");
        // There is no java.lang.String case here. A String element class stays ClassType.
        return new ArrayField(name, Field.ClassType, className, dims);
    }

    public static Field createDouble(String name)
    {
        return new com.zenvenix.imp.Field(name, Field.DoubleType);
    }

    public static Field createDoubleArray(String name, int dims)
    {
        return new ArrayField(name, Field.DoubleType, dims);
    }

    /**
     * Without a length, the string field is returned as created, with makeEmbedded not called.
     */
    public static Field createEmbeddedString(String name)
    {
        return new StringField(name);
    }

    /**
     * Same as the one-argument form followed by makeEmbedded(maxLength).
     */
    public static Field createEmbeddedString(String name, int maxLength)
    {
        return new StringField(name).makeEmbedded(maxLength);
    }

    public static Field createFloat(String name)
    {
        return new com.zenvenix.imp.Field(name, Field.FloatType);
    }

    public static Field createFloatArray(String name, int dims)
    {
        return new ArrayField(name, Field.FloatType, dims);
    }

    /**
     * Full lazy references may point into any file, while the local lazy variants are for the same
     * file only.
     */
    public static Field createFullLazyRefArray(String name, int dims)
    {
        return new ArrayField(name, Field.FullLazyReferenceType, dims);
    }

    public static Field createFullLazyReference(String name)
    {
        return new com.zenvenix.imp.Field(name, Field.FullLazyReferenceType);
    }

    public static Field createInt(String name)
    {
        return new com.zenvenix.imp.Field(name, Field.IntType);
    }

    public static Field createIntArray(String name, int dims)
    {
        return new ArrayField(name, Field.IntType, dims);
    }

    public static Field createInterface(String name, String interfaceName)
    {
        if (interfaceName == null)
            Utilities.throwNullArgumentException("Field",
                "createInterface", "interfaceName");
        // The same ClassField as createClass, with the interface flag set.
        return new ClassField(name, interfaceName, true /* an interface */);
    }

    public static Field createInterfaceArray(String name,
                                             String interfaceName,
                                             int dims)
    {
        if (interfaceName == null)
            Utilities.throwNullArgumentException("Field",
                "createInterfaceArray", "interfaceName");
        return new ArrayField(name, Field.InterfaceType, interfaceName, dims);
    }

    public static Field createLocalLazyRefArray(String name, int dims)
    {
        return new ArrayField(name, Field.LocalLazyReferenceType, dims);
    }

    public static Field createLocalLazyReference(String name)
    {
        return new com.zenvenix.imp.Field(name, Field.LocalLazyReferenceType);
    }

    public static Field createLong(String name)
    {
        return new com.zenvenix.imp.Field(name, Field.LongType);
    }

    public static Field createLongArray(String name, int dims)
    {
        return new ArrayField(name, Field.LongType, dims);
    }

    public static Field createShort(String name)
    {
        return new com.zenvenix.imp.Field(name, Field.ShortType);
    }

    public static Field createShortArray(String name, int dims)
    {
        return new ArrayField(name, Field.ShortType, dims);
    }

    /**
     * Gives the same type as createClass(name, "java.lang.String").
     */
    public static Field createString(String name)
    {
        return new com.zenvenix.imp.Field(name, Field.StringType);
    }

    public static Field createStringArray(String name, int dims)
    {
        return new ArrayField(name, Field.StringType, dims);
    }

    /**
     * Obtain the name of this field.
     * 
     * @return  The name of this field.
     */
    public String getName()
    {
        return name;
    }

    /**
     * Return a constant byte corresponding to the specified Java primitive type. 
     *
     * This method returns one of these values (see getType()):
     * <ul>
     * <li>Field.BooleanType</li>
     * <li>Field.ByteType</li>
     * <li>Field.CharType</li>
     * <li>Field.DoubleType</li>
     * <li>Field.FloatType</li>
     * <li>Field.IntType</li>
     * <li>Field.LongType</li>
     * <li>Field.ShortType</li>
     * </ul>
     *
     * @param type  A Class object describing a primitive type.
     *
     * @return The constant byte corresponding to the given type.
     *
     */
    public static byte getPrimFieldTypeEnum(Class type)
    {
        // Only the eight primitive classes map to a constant. void.class or any reference class
        // reaches the throw below.
        if (type == byte.class)
            return Field.ByteType;
        if (type == char.class)
            return Field.CharType;
        if (type == short.class)
            return Field.ShortType;
        if (type == int.class)
            return Field.IntType;
        if (type == long.class)
            return Field.LongType;
        if (type == boolean.class)
            return Field.BooleanType;
        if (type == float.class)
            return Field.FloatType;
        if (type == double.class)
            return Field.DoubleType;
        throw new FatalInternalException(
            "Unrecognized Java primitive type: "+type);
    }

    /**
     * Obtain the type enumeration value assigned this field.
     * @return The (numeric) type of this field.  One of:
     * {@link #ArrayType}, {@link #BooleanType}, {@link #ByteType},
     * {@link #CharType}, {@link #ClassType}, {@link #DoubleType},
     * {@link #FloatType}, {@link #FullLazyReferenceType}, {@link #IntType},
     * {@link #InterfaceType}, {@link #LocalLazyReferenceType},
     * {@link #LongType}, {@link #ShortType} or {@link #StringType}.
     */
    public byte getType()
    {
        // Returns the raw byte, which is one of the type constants passed to the constructor.
        return type;
    }

    /**
     * Obtain a string representation of the data type of a field. 
     *
     * @return  A string describing the data type of the field.
     */
    public abstract String getTypeName();
 
    /**
     * Return true if instances of the field type are specified to be embedded.
     * @return True if instances of the field type are specified to be embedded.
     */
    public boolean isEmbedded() { return false; }
 
    /**
     * Return true if instances of the field type are specified to be indexable.
     *
     * @return True if instances of the field type are specified to be indexable.
     */
    public boolean isIndexable()
    {
        // Stays false until makeIndexable() is called, and nothing here sets it back.
        return indexable;
    }

    //
    // Field augmentation methods
    //

    /**
     * Specify that the field type should be embedded.
     * 
     * Only class, array or string fields can be embedded; this
     * implementation always throws an IllegalArgumentException.
     *
     * @return  The field object.
     */
    public Field makeEmbedded()
    {
        // Throws instead of returning this, so a chained call stops on a field that cannot be
        // embedded.
        throw new IllegalArgumentException("\"" + name +
            "\" cannot be embedded, since it is not a class, array " +
            "or string type");
    }

    /**
     * Specify that the field type should be embedded with the given size.
     *
     * Only class, array or string fields can be embedded; this
     * implementation always throws an IllegalArgumentException.
     *
     * @param size  The maximum size of the embedded data.
     *
     * @return  The field object.
     */
    public Field makeEmbedded(int size)
    {
        throw new IllegalArgumentException("\"" + this.name +
            "\" cannot be embedded, since it is not a class, array " +
            "or string type");
    }

    /**
     * Indicate that the field should be indexable.
     *
     * @return  The field object.
     */
    public Field makeIndexable()
    {
        // Returns this so calls can be chained, e.g. Field.createInt("x").makeIndexable().
        indexable = true;
        return this;
    }
}
