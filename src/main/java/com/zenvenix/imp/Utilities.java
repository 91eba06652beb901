/*
 * Gathers static helpers for several jobs. It packs and unpacks array type codes: an element code,
 * a dimension count and box bits. It moves primitive wrapper values into and out of byte
 * representations through an ObjectAccess. It converts between Java class names, VM names and JVM
 * signatures. It reads int, string and boolean settings from a Properties object, falling back to
 * system properties. The getElement0 and setElement0 methods treat a one-element array as a slot
 * whose content travels as an int, a long or an Object, chosen by an element type code. A
 * ByteArrayClassLoader is created lazily and shared through the static cLoader field, and
 * findClass falls back to it.
 */
package com.zenvenix.imp;

import com.zenvenix.FatalInternalException;

import java.util.Properties;

/*
 * Static helper methods for type codes, arrays, wrapper objects and
 * properties.
 */
public final class Utilities
    implements TypeCodeConstants
{
    /**
     * These start as null and are resolved once in the static initializer. If that fails, class
     * initialization fails, so code running afterwards never sees them null.
     */
    public static Class javaLangObjectType   = null;
    public static Class javaLangStringType   = null;
    public static Class COModiPersistentType = null;

    /**
     * Resolves the three classes by name when Utilities is initialized. A missing class raises
     * FatalInternalException from the initializer, so the class fails to load instead of running
     * with null fields.
     */
    static 
    {                   
        try 
        {
            javaLangObjectType   = Class.forName("java.lang.Object");
            javaLangStringType   = Class.forName("java.lang.String"); 
            COModiPersistentType = Class.forName("com.zenvenix.Persistent");     
        } 
        catch (ClassNotFoundException e) 
        {
            // The ClassNotFoundException is joined by string concatenation, so its toString text
            // follows the fixed words with no separator.
            throw new FatalInternalException("Could not find a required class" + e);
        }        
    }

    /**
     * Shifts away the 16-bit element field, then keeps 6 bits. Example: makeArrayTypeCode(2, 5) is
     * 5 | 131072 | GTS_Array_box. Shifting right by 16 leaves 2 plus the box bits moved down to
     * 192, and the mask 63 keeps only 2.
     */
    public static int arrayDimensions(int typeCode)
    {
        return (typeCode >>> GTS_Array_element_typecode_field_width) &
                GTS_Array_dimensions_mask;
    }


    /**
     * Keeps the low 16 bits that makeArrayTypeCode filled with the element code and drops the
     * dimensions and box bits. For a String array this returns FTC_osutf8, not stringTypeCode,
     * because makeArrayTypeCode substituted it.
     */
    public static int arrayElementTypeCode(int typeCode)
    {
        return typeCode & GTS_Array_element_typecode_mask;
    }

    /**
     * Unlike findClass, this never tries the byte array class loader. It turns a missing class
     * into NoClassDefFoundError carrying the original message, so callers need no
     * checked-exception handling.
     */
    static Class classForName(String s)
    {
        try 
        {
            return Class.forName(s);
        } 
        catch (ClassNotFoundException cnfe) 
        {
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }

    /**
     * Resets every element to its default: null, zero or false. Only the top level is cleared. For
     * a multidimensional array the component type is itself an array class, so the Object[] branch
     * nulls the sub-array references and does not clear inside them. A non-array argument gives a
     * null component type and throws NullPointerException at isPrimitive.
     */
    static void clearArray(Object array) 
    {
        Class elementClass = array.getClass().getComponentType();

        // Java reference arrays are covariant, so an array of any reference type can be cast to
        // Object[] and handled by this one loop.
        if (!elementClass.isPrimitive()) 
        {
            Object[] a = (Object[])array;
            int n = a.length;
            for (int i = 0;i<n;i++) a[i] = null;
            return;
        }

        if (elementClass == Byte.TYPE) 
        {
            byte[] b = (byte[])array;
            int n = b.length;
            for (int i = 0;i<n;i++) b[i] = 0;
        }
        else if (elementClass == Character.TYPE) 
        {
            char[] c = (char[])array;
            int n = c.length;
            for (int i = 0;i<n;i++) c[i] = 0;
        }
        else if (elementClass == Short.TYPE) 
        {
            short[] s = (short[])array;
            int n = s.length;
            for (int i = 0;i<n;i++) s[i] = 0;
        }
        else if (elementClass == Integer.TYPE) 
        {
            int[] n = (int[])array;
            int   c = n.length;
            for (int i = 0;i<c;i++) n[i] = 0;
        }
        else if (elementClass == Long.TYPE) 
        {
            long[] l = (long[])array;
            int n = l.length;
            for (int i = 0;i<n;i++) l[i] = 0L;
        }
        else if (elementClass == Float.TYPE) 
        {
            float[] f = (float[])array;
            int n = f.length;
            for (int i = 0;i<n;i++) f[i] = 0;
        }
        else if (elementClass == Double.TYPE) 
        {
            double[] f = (double[])array;
            int n = f.length;
            for (int i = 0;i<n;i++) f[i] = 0.0;
        }
        else if (elementClass == Boolean.TYPE) 
        {
            boolean[] b = (boolean[])array;
            int n = b.length;

            for (int i = 0;i<n;i++) b[i] = false;
        }
        else
        {
            // Each of the eight Java primitive component types has a branch above, so this is
            // reached only if isPrimitive reports some other type.
            throw new FatalInternalException(
                    "Unrecognized primitive type: " + elementClass);
        }
    }


    /**
     * Reads the value from the wrapper object's rep byte array, always at offset 0, and boxes it
     * in the matching java.lang wrapper. The caller supplies the wrapper type code. The
     * ObjectAccess comes from the object's manager, so the byte layout follows that accessor. An
     * unknown code throws with the code printed in hex.
     */
    static Object decodeWrapperObject(GenericObject wrapperObject,
                                      int aftTypeCode) 
    {
        ObjectAccess oa = wrapperObject.objectManager.objectAccess;
        byte[]       b  = wrapperObject.rep;

        // wrapper type codes
        switch (aftTypeCode) 
        {
            case FTC_Wrapper_os1s:
                return new Byte(oa.decodeByte(b, 0));
            case FTC_Wrapper_osunicode:
                return new Character(oa.decodeChar(b, 0));
            case FTC_Wrapper_os2s:
                return new Short(oa.decodeShort(b, 0));
            case FTC_Wrapper_os4s:
                return new Integer(oa.decodeInt(b, 0));
            case FTC_Wrapper_os8s:
                return new Long(oa.decodeLong(b, 0));
            case FTC_Wrapper_IEEEsp:
                return new Float(oa.decodeFloat(b, 0));
            case FTC_Wrapper_IEEEdp:
                return new Double(oa.decodeDouble(b, 0));
            case FTC_Wrapper_osbool:
                return new Boolean(oa.decodeBoolean(b, 0));
            default:
                throw new FatalInternalException(
                        "decodeWrapperObject() unexpected primitive " +
                        "type code: " + Integer.toString(aftTypeCode, 16));
        }
    }


    /**
     * Reads the type code from the reference bytes at offset with decodeObjRefTypeCode, then
     * rebuilds the value with the matching decodeImm...Ref call. Unlike the GenericObject
     * overload, this switches on plain primitive codes such as FTC_os4s, not on wrapper codes.
     */
    static Object decodeWrapperObject(ObjectAccess oa, byte[] b, int offset) 
    {
        int afTypeCode = oa.decodeObjRefTypeCode(b, offset);
        // primitive type codes
        switch (afTypeCode) 
        {
            case FTC_os1s:
                return new Byte(oa.decodeImmByteRef(b, offset));
            case FTC_osunicode:
                return new Character(oa.decodeImmCharRef(b, offset));
            case FTC_os2s:
                return new Short(oa.decodeImmShortRef(b, offset));
            case FTC_os4s:
                return new Integer(oa.decodeImmIntegerRef(b, offset));
            case FTC_os8s:
                return new Long(oa.decodeImmLongRef(b, offset));
            case FTC_IEEEsp:
                return new Float(oa.decodeImmFloatRef(b, offset));
            case FTC_IEEEdp:
                return new Double(oa.decodeImmDoubleRef(b, offset));
            case FTC_osbool:
                return new Boolean(oa.decodeImmBooleanRef(b, offset));
            default:
                throw new FatalInternalException(
                        "decodeWrapperObject() unexpected primitive " +
                        "type code: " + Integer.toString(afTypeCode, 16));
        }
    }

    /**
     * Picks the encoder from the object's own reference type code, not from the class of value,
     * and writes at offset 0 of rep. The value must be the wrapper class matching that code, or
     * the cast throws ClassCastException. A null value throws NullPointerException.
     */
    public static void encodeWrapperObject(GenericObject wrapperObject,
                                           Object value) 
    {
        ObjectAccess oa = wrapperObject.objectManager.objectAccess;
        byte[]       b  = wrapperObject.rep;

        // wrapper type codes
        switch (wrapperObject.objRef.getAFTypeCode()) 
        {
            case FTC_Wrapper_os1s:
                oa.encodeByte(b, 0, ((Byte)value).byteValue());	
                return;
            // A char is written with encodeShort, using the same two bytes that
            // primitiveLinearRepSize gives code FTC_Wrapper_osunicode. Reading back goes through
            // decodeChar.
            case FTC_Wrapper_osunicode:
                oa.encodeShort(b, 0, (short)((Character)value).charValue()); 
                return;
            case FTC_Wrapper_os2s:
                oa.encodeShort(b, 0, ((Short)value).shortValue()); 
                return;
            case FTC_Wrapper_os4s:
                oa.encodeInt(b, 0, ((Integer)value).intValue()); 
                return;
            case FTC_Wrapper_os8s:
                oa.encodeLong(b, 0, ((Long)value).longValue()); 
                return;
            case FTC_Wrapper_IEEEsp:
                oa.encodeFloat(b, 0, ((Float)value).floatValue()); 
                return;
            case FTC_Wrapper_IEEEdp:
                oa.encodeDouble(b, 0, ((Double)value).doubleValue()); 
                return;
            case FTC_Wrapper_osbool:
                oa.encodeBoolean(b, 0, ((Boolean)value).booleanValue()); 
                return;
            default:
                throw new FatalInternalException(
                        "encodeWrapperObject() unexpected object " +
                        value.getClass().getName());
        }
    }

    /**
     * Inverse of the reference-decoding overload above. It compares the exact runtime class with
     * JavaPrimInfo entries 1 to 8. The casts show which wrapper each index is expected to hold:
     * byte, char, short, int, long, float, double, boolean. Boolean is tested before float and
     * double, but the order does not matter because each class matches only one entry. Anything
     * that is not one of these wrappers, such as a String, reaches the exception.
     */
    static void encodeWrapperObject(ObjectAccess      oa, 
                                    byte[]            b, 
                                    int               offset,
                                    Object            wrapperObject)
    {
        if (wrapperObject.getClass() == 
            JavaPrimInfo.get(1).wrapperClass) 
        {
            oa.encodeImmByteRef(b, offset, ((Byte)wrapperObject));
        }
        else if (wrapperObject.getClass() == 
                 JavaPrimInfo.get(2).wrapperClass) 
        {
            oa.encodeImmCharRef(b, offset, (((Character)wrapperObject)));
        }
        else if (wrapperObject.getClass() == 
                 JavaPrimInfo.get(3).wrapperClass) 
        {
            oa.encodeImmShortRef(b, offset, ((Short)wrapperObject));
        }
        else if (wrapperObject.getClass() == 
                 JavaPrimInfo.get(4).wrapperClass) 
        {
            oa.encodeImmIntegerRef(b, offset, ((Integer)wrapperObject));
        }
        else if (wrapperObject.getClass() == 
                 JavaPrimInfo.get(5).wrapperClass) 
        {
            oa.encodeImmLongRef(b, offset, ((Long)wrapperObject));
        }
        else if (wrapperObject.getClass() == 
                 JavaPrimInfo.get(8).wrapperClass) 
        {
            oa.encodeImmBooleanRef(b, offset, ((Boolean)wrapperObject));
        }
        else if (wrapperObject.getClass() == 
                 JavaPrimInfo.get(6).wrapperClass) 
        {
            oa.encodeImmFloatRef(b, offset, ((Float)wrapperObject));
        }
        else if (wrapperObject.getClass() == 
                 JavaPrimInfo.get(7).wrapperClass) 
        {
            oa.encodeImmDoubleRef(b, offset, ((Double)wrapperObject));
        } 
        else
        {
            throw new FatalInternalException(
                    "encodeWrapperObject() unexpected object " +
                    wrapperObject.getClass().getName());
        }
    }


    /**
     * Find the Java Class object for the named Java class. The caller must
     * catch ClassNotFoundException.
     *
     * First, we try Class.forName(String); if that fails, the byte array
     * class loader is tried.
     */
    public static Class findClass(String className)
        throws ClassNotFoundException 
    {
        try 
        {
            // The default loader is tried first. The shared loader from getClassLoader is used
            // only when it fails, and is created on first need.
            return Class.forName(className);
        } 
        catch (ClassNotFoundException e) 
        {
            try 
            { 
                ByteArrayClassLoader cLoader = Utilities.getClassLoader(); 
                return cLoader.loadClass(className); 
            } 
            catch (ClassNotFoundException ee) 
            { 
                // Rethrows the first exception, from Class.forName, rather than the loader's, so
                // the caller sees the original failure.
                throw e; 
            }
        }
    }

    /**
     * Looks up by the argument's runtime class. A null argument throws NullPointerException at
     * getClass.
     */
    public static JavaPrimInfo findPrimitiveWrapperInfo(Object primWrapper)
    {		
        return JavaPrimInfo.findByWrapperClass(primWrapper.getClass());
    }

    /**
     * Counts nesting by following getComponentType until it returns null. Example: int[][].class
     * gives int[], then int, then null, so the result is 2. A non-array class returns 0.
     */
    public static int getArrayClassDimensions(Class arrayClass)
    {
        int dimensions = 0;
        Class nextClass = arrayClass.getComponentType();
        while (null != nextClass) 
        {
            dimensions ++;
            nextClass = nextClass.getComponentType();
        }

        return dimensions;	
    }

    /**
     * Follows component types down to the innermost non-array class, so String[][] yields String.
     * The argument must be an array class: for a non-array, elementType is null and the next line
     * throws NullPointerException.
     */
    public static Class getArrayClassElementType(Class arrayClass)
    {
        Class elementType = arrayClass.getComponentType();
        Class nextClass = elementType.getComponentType();  
        while (null != nextClass) 
        {
            elementType = nextClass;
            nextClass = nextClass.getComponentType();
        }

        return elementType;
    }

    public static int getArrayDimensions(Object arrayObject)
    {
        return getArrayClassDimensions(arrayObject.getClass());
    }

    public static int getArrayElementCount(Object theObject) 
    {
        Class elementClass = theObject.getClass().getComponentType();
        // Primitive arrays cannot be cast to Object[], so each primitive component type needs its
        // own exact cast to reach length.
        if (!elementClass.isPrimitive()) 
        {
            return ((Object[])theObject).length;
        }

        if (elementClass == Byte.TYPE)
            return ((byte[])theObject).length;
        else if (elementClass == Character.TYPE)
            return ((char[])theObject).length;
        else if (elementClass == Short.TYPE)
            return ((short[])theObject).length;
        else if (elementClass == Integer.TYPE)
            return ((int[])theObject).length;
        else if (elementClass == Long.TYPE)
            return ((long[])theObject).length;
        else if (elementClass == Boolean.TYPE)
            return ((boolean[])theObject).length;
        else if (elementClass == Float.TYPE)
            return ((float[])theObject).length;
        else if (elementClass == Double.TYPE)
            return ((double[])theObject).length;

        throw new FatalInternalException("Unrecognized Java primitive type: "
                                         + elementClass);
    }

    public static Class getArrayElementType(Object arrayObject)
    {
        return getArrayClassElementType(arrayObject.getClass());
    }


    /**
     * Creates the shared loader on the first call and stores it through setClassLoader. Later
     * calls return that same instance until setClassLoader replaces it.
     */
    public static ByteArrayClassLoader getClassLoader()
    {
        if (null == cLoader)
        { 
            setClassLoader(new ByteArrayClassLoader());
        }
        return cLoader;
    }


    /**
     * Builds a JVM type signature from a class name. The eight primitive names map to single
     * letters. A name that already starts with '[' is taken as an array descriptor and only has
     * its dots turned into slashes. Any other name becomes L...; with slashes, so java.lang.String
     * gives Ljava/lang/String;. An empty string throws StringIndexOutOfBoundsException at
     * charAt(0).
     */
    public static String getClassNameSignature(String javaClassName)
    {
        if (javaClassName.equals(Boolean.TYPE.getName())) 
        {
            return "Z";
        } 
        if (javaClassName.equals(Byte.TYPE.getName())) 
        {
            return "B";
        } 
        if (javaClassName.equals(Character.TYPE.getName())) 
        {
            return "C";
        } 
        if (javaClassName.equals(Short.TYPE.getName())) 
        {
            return "S";
        } 
        if (javaClassName.equals(Integer.TYPE.getName())) 
        {
            return "I";
        } 
        if (javaClassName.equals(Long.TYPE.getName())) 
        {
            return "J";
        } 
        if (javaClassName.equals(Float.TYPE.getName())) 
        {
            return "F";
        } 
        if (javaClassName.equals(Double.TYPE.getName())) 
        {
            return "D";
        } 
        if (javaClassName.charAt(0)== '[')
        {
            return getClassVMName(javaClassName);
        }
        return "L" + getClassVMName(javaClassName) + ";";
    }

    /**
     * Returns the JVM type signature of the given class.
     */
    public static String getClassSignature(Class javaClass)
    {
        if (javaClass == Boolean.TYPE) 
        {
            return "Z";
        } 
        if (javaClass == Byte.TYPE) 
        {
            return "B";
        } 
        if (javaClass == Character.TYPE) 
        {
            return "C";
        } 
        if (javaClass == Short.TYPE) 
        {
            return "S";
        } 
        if (javaClass == Integer.TYPE) 
        {
            return "I";
        } 
        if (javaClass == Long.TYPE) 
        {
            return "J";
        } 
        if (javaClass == Float.TYPE) 
        {
            return "F";
        } 
        if (javaClass == Double.TYPE) 
        {
            return "D";
        } 
        // Class.getName of an array is already in descriptor form, such as [Ljava.lang.String;.
        // Only the dots need replacing, and no L...; wrapper is added.
        if (javaClass.isArray())
        {
            return getClassVMName(javaClass);
        } 
        return "L" + getClassVMName(javaClass) + ";";
    }

    /**
     * Primitive classes are refused because names such as int are not VM class names.
     * getClassSignature handles primitives before it calls here.
     */
    public static String getClassVMName(Class javaClass)
    {
        if (javaClass.isPrimitive()) 
        {
            throw new FatalInternalException(
                    "Attempt to get VM name for primitive class");
        }
        // Only dots become slashes. A '$' in a nested class name stays as getName returns it.
        return javaClass.getName().replace('.', '/');
    }

    /**
     * The String overload does no primitive check, so "int" comes back unchanged.
     */
    public static String getClassVMName(String className)
    {
        return className.replace('.', '/');
    }

    /**
     * Takes element 0 out of a one-element array: the value is returned and the slot is zeroed.
     * Byte and short are sign-extended, char is zero-extended (0..65535), boolean becomes 1 or 0,
     * and float returns its raw bits. Code FTC_osutf8 returns 0 without touching the array.
     */
    public static int getElement0AsInt(Object arrayObject, int elementTypeCode)
    {
        switch (elementTypeCode) 
        {
            case FTC_os4s: // int
            {
                int[] arr = (int[])arrayObject;
                int result = arr[0];
                arr[0] = (int)0;
                return result;
            }
            case FTC_IEEEsp: // float
            {
                float[] arr = (float[])arrayObject;
                // floatToIntBits folds every NaN into one canonical bit pattern. A NaN round-trips
                // through setElement0FromInt as a NaN, but not always with its original bits.
                int result = Float.floatToIntBits(arr[0]);
                arr[0] = (float)0;
                return result;
            }	
            case FTC_os2s: // short
            {
                short[] arr = (short[])arrayObject;
                int result = arr[0];
                arr[0] = (short)0;
                return result;
            }
            case FTC_os1s: // byte
            {
                byte[] arr = (byte[])arrayObject;
                int result = arr[0];
                arr[0] = (byte)0;
                return result;
            }
            case FTC_osunicode: // char
            {
                char[] arr = (char[])arrayObject;
                int result = arr[0];
                arr[0] = (char)0;
                return result;
            }
            case FTC_osbool: // boolean
            {
                boolean[] arr = (boolean[])arrayObject;
                int result = arr[0] ? 1 : 0;
                arr[0] = false;
                return result;
            }
            case FTC_osutf8:
                return (int)0;
            default:
                throw new FatalInternalException(
                        "Could not represent element type " +
                        elementTypeCode + " as int.");
        }
    }

    /**
     * Long-sized counterpart of getElement0AsInt: the value is returned and the slot is zeroed. A
     * double comes back as its doubleToLongBits pattern, which setElement0FromLong turns back into
     * a double. Any other code throws.
     */
    public static long getElement0AsLong(Object arrayObject, 
                                         int    elementTypeCode)
    {
        switch (elementTypeCode) 
        {
            case FTC_os8s: // long
            {
                long[] arr = (long[])arrayObject;
                long result = arr[0];
                arr[0] = (long)0;
                return result;
            }
            case FTC_IEEEdp: // double
            {
                double[] arr = (double[])arrayObject;
                long result = Double.doubleToLongBits(arr[0]);
                // (long)0 is widened to 0.0 when stored into the double array.
                arr[0] = (long)0;
                return result;
            }
            default:
                throw new FatalInternalException(
                        "Could not represent element type " +
                        elementTypeCode + " as long.");
        }
    }
    
    /**
     * Int-sized codes come back boxed as Integer and long-sized codes as Long, not as their own
     * wrapper types. Any other code, including FTC_osutf8, treats the array as Object[].
     */
    public static Object getElement0AsObject(Object arrayObject, 
                                             int elementTypeCode)
    {
        switch (elementTypeCode) 
        {
            case FTC_os4s:
            case FTC_os2s:
            case FTC_os1s:
            case FTC_osunicode:
            case FTC_IEEEsp:
            case FTC_osbool:
                return new Integer(getElement0AsInt(arrayObject, 
                        elementTypeCode));   
            case FTC_os8s:
            case FTC_IEEEdp:
            {
                return new Long(getElement0AsLong(arrayObject, 
                        elementTypeCode));  
            }
        }
        
        // Reached for String arrays and any other reference array. The slot is nulled after
        // reading, as the primitive paths zero theirs. A primitive array paired with an unlisted
        // code throws ClassCastException here.
        Object[] arr = (Object[])arrayObject;
        Object result = arr[0];
        arr[0] = null;
        return result;	
    }

    /**
     * returns null if not found 
     */   
    static String getPredefinedAFTName(int typeCode)
    {
        // Splits codes into three ranges. Codes below FTC_Object index primitiveTypeNames
        // directly. Codes from FTC_Object up to FTC_First_User_Type index knownObjectNames, offset
        // by FTC_Object. User codes give null. A negative code falls into the first table and
        // throws ArrayIndexOutOfBoundsException.
        if (typeCode < FTC_Object)
        {
            return TypeCodeConstants.primitiveTypeNames[typeCode];
        }
        else if (typeCode < FTC_First_User_Type)
        {
            return TypeCodeConstants.knownObjectNames[
                typeCode - FTC_Object];
        }
        else 
        {
            return null;
        }
    }
    
    /**
     * Maps a JVM descriptor letter to its primitive keyword, using the same letters
     * getClassSignature produces. Any other letter gives null.
     */
    private static String getPrimitiveElmentTypeName(char typeName)
    {
        if (typeName == 'B') 
        {
            return "byte";
        } 
        if (typeName == 'C') 
        {
            return "char";
        } 
        if (typeName == 'S') 
        {
            return "short";
        } 
        if (typeName == 'I') 
        {
            return "int";
        } 
        if (typeName == 'J') 
        {
            return "long";
        } 
        if (typeName == 'Z') 
        {
            return "boolean";
        } 
        if (typeName == 'F') 
        {
            return "float";
        } 
        if (typeName == 'D') 
        {
            return "double";
        } 
        return null;
    }

    /**
     * isUserDefinedType reads a result of 0 from this as meaning neither primitive nor wrapper.
     */
    public static int getPrimitiveOrWrapperTypeCode(Class aClass)
    {
        return JavaPrimInfo.findTypeCode(aClass);
    }

    /**
     * Goes through the string overload with a null default, so a null result means the key was
     * found in neither the Properties nor the system properties. A value that is present but not
     * numeric throws NumberFormatException; it does not fall back to defValue.
     */
    public static int getProperty(Properties p, String key, int defValue)
    {
        int value;
        String result = getProperty(p, key, null);
        if (result == null) 
        {
            value  = defValue;
        } 
        else 
        {
            value  = Integer.parseInt(result);
        }
        return value;
    }

    /**
     * Lookup order: p under key, then p under the classic key, then the system property under key,
     * then the system property under the classic key, then defValue. For "com.zenvenix.x" the classic
     * key is "COM.odi.x". The classic key is only formed when p is non-null, so with a null p only
     * the system property under key is consulted.
     */
    public static String getProperty(Properties p, String key, String defValue)
    {
        String classicKey = null;
        if (p != null) 
        {
            String result = p.getProperty(key);
            if (result != null) 
            {
                return result;  // give priority to full property name...
            }
            if (key.startsWith("com.zenvenix")) 
            {
                // substring(3) keeps everything after the first three characters. Only the com
                // prefix becomes COM, and the rest of the key is unchanged.
                classicKey = "COM" + key.substring(3);
                result = p.getProperty(classicKey);	// ...over classic property
                if (result != null) 
                {
                    return result;
                }
            }
        }
        // A security manager may refuse access to system properties. On SecurityException the
        // method falls through and returns defValue.
        try 
        {
            // With a null default, System.getProperty returns null for an absent key, and that
            // null is what lets the classic key be tried next.
            String result = System.getProperty(key, null);
            if (result == null) // prefer full property over classic
            {
                result = (classicKey != null) ? System.getProperty(classicKey, defValue) :
                    defValue;
            }
            return result;
        } 
        catch (SecurityException s) 
        {
        }
        return defValue;
    }

    /**
     * The default is turned into text so it goes through the same lookup. Boolean.valueOf gives
     * true only for the text "true" in any case. Any other stored text, such as yes or 1, reads as
     * false even when defValue is true.
     */
    public static boolean getProperty(Properties p, String key, boolean defValue)
    {
        String value = (defValue ? "true" : "false");

        return Boolean.valueOf(getProperty(p, key, value)).booleanValue();
    }

    public static int getStringTypeCode() 
    {
        return stringTypeCode;
    }

    /**
     * Looks up by wrapper type code and never returns null. An unknown code, or an entry without a
     * wrapper class, throws FatalInternalException.
     */
    static Class getWrapperClassDescriptor(int typeCode)
    {
        JavaPrimInfo wrapper = JavaPrimInfo.findByWrapperTypeCode(typeCode);

        if (null == wrapper || null == wrapper.wrapperClass)
        {
            throw new FatalInternalException(
                    "Unsupported wrapper type:" + Integer.toString(typeCode));
        }
        return wrapper.wrapperClass;
    }

    public static boolean isArray(Object theObject)
    {
        return theObject.getClass().isArray();
    }

    /**
     * True only when every bit of GTS_AFA_typecode is set in the code. GTS_Array_box includes all
     * of those bits, so every code built by makeArrayTypeCode passes.
     */
    public static boolean isArrayTypeCode(int typeCode)
    {
        return ((typeCode & GTS_AFA_typecode) == GTS_AFA_typecode);
    }

    /**
     * These are exactly the codes that getElement0AsInt and setElement0FromInt accept without
     * throwing. That includes FTC_osutf8, which both treat as carrying no value.
     */
    public static boolean isElementValidAsInt(int afTypeCode)
    {
        switch (afTypeCode)
        {
            case FTC_os4s:
            case FTC_IEEEsp:
            case FTC_os2s:
            case FTC_os1s:
            case FTC_osunicode:
            case FTC_osbool:
            case FTC_osutf8:
                return true;
        }
        return false;
    }

    /**
     * Matches the two codes that getElement0AsLong and setElement0FromLong handle.
     */
    public static boolean isElementValidAsLong(int afTypeCode)
    {
        switch (afTypeCode)
        {
           case FTC_os8s:
           case FTC_IEEEdp:
               return true;
        }
        return false;
    }


    public static boolean isPrimitiveOrWrapperTypeCode(int typeCode)
    {
        // Combines the range 1 to 15 from isPrimitiveTypeCode with the range 102 to 116 from
        // isWrapperTypeCode. Both ranges are inclusive, so 0 and negative codes are neither.
        return isPrimitiveTypeCode(typeCode) || isWrapperTypeCode(typeCode);
    }

    public static boolean isPrimitiveTypeCode(int typeCode)
    {
        return typeCode > 0 && typeCode <= 15;
    }

    /**
     * Null is reported as not a wrapper instead of throwing. Otherwise the runtime class must have
     * a JavaPrimInfo entry.
     */
    public static boolean isPrimitiveWrapperInstance(Object objectRef)
    {
        if (null == objectRef)
            return false;

        return null != JavaPrimInfo.findByWrapperClass(objectRef.getClass());
    }

    public static boolean isStringTypeCode(int typeCode) 
    {
        return typeCode == stringTypeCode;
    }

    /**
     * String, primitives, wrappers and arrays of these return false. Interfaces, arrays of
     * interfaces and other classes return true. The String check runs before the array is
     * unwrapped, so it matches only String itself. For any array, the innermost element class
     * decides.
     */
    static boolean isUserDefinedType(Class clas)
    {
        // A class is considered a primitive type if it is of primitive 
        // type, wrapper type, or array of the former two types

        // Strings are treated as "primitive" types
        if (clas == ((stringClass != null)? stringClass
                : (stringClass = classForName("java.lang.String"))))
        {
            return false;
        }

        if (clas.isArray())
        {
            // An interface element type, as in Runnable[], makes the whole array count as
            // user-defined.
            clas = getArrayClassElementType(clas);  // base type
        }

        if (clas.isInterface())
        {
            return true;
        }

        // A type code of 0 from JavaPrimInfo is read as no primitive or wrapper match.
        return (getPrimitiveOrWrapperTypeCode(clas) == 0);
    }

    static boolean isWrapperTypeCode(int typeCode)
    {
        return typeCode >= 102 && typeCode <= 116;
    }

    public static String makeArrayClassName(String elementClassName, 
                                            int dimensions)
    {
        if (dimensions == 0)
            return elementClassName;

        String className = null;
        if (elementClassName.equals(Boolean.TYPE.getName())) 
        {
            className = "Z";
        } 
        else if (elementClassName.equals(Byte.TYPE.getName())) 
        {
            className = "B";
        } 
        else if (elementClassName.equals(Character.TYPE.getName())) 
        {
            className = "C";
        } 
        else if (elementClassName.equals(Double.TYPE.getName())) 
        {
            className = "D";
        } 
        else if (elementClassName.equals(Float.TYPE.getName())) 
        {
            className = "F";
        } 
        else if (elementClassName.equals(Integer.TYPE.getName())) 
        {
            className = "I";
        } 
        else if (elementClassName.equals(Long.TYPE.getName())) 
        {
            className = "J";
        } 
        else if (elementClassName.equals(Short.TYPE.getName())) 
        {
            className = "S";
        } 
        else 
        {
            className = "L" + elementClassName + ";";
        }

        for (int i =0; i < dimensions; i++) 
        {
            className = "[" + className;
        }

        return className;
    }

    public static int makeArrayTypeCode(int dimensions, int elementTypeCode) 
    {
        // string arrays are stored with one extra dimension
        if (elementTypeCode == stringTypeCode) 
        {
            dimensions++;
            elementTypeCode = FTC_osutf8;
        }

        // Builds the code that arrayDimensions and arrayElementTypeCode take apart: element code
        // in the low 16 bits, dimensions from bit 16 up, then GTS_Array_box. Only 0..63 dimensions
        // read back, because arrayDimensions masks with 63. A String element is stored as element
        // code FTC_osutf8 with one more dimension, so String[] encodes like a two-dimensional array
        // of code FTC_osutf8.
        return elementTypeCode | (dimensions << 16) | GTS_Array_box;
    }

    /**
     * Splits each entry at its first '=', so a value may itself contain '='. For example, a=b=c
     * stores key a with value b=c. Entries without '=' are skipped, and a later entry with the
     * same key overwrites an earlier one.
     */
    public static void parseAndSetProperties(Properties prop, String[] rep)
    {
        for (int i =0; i < rep.length; i++) 
        {
            String keyValuePair = rep[i];
            int posOfEqual = keyValuePair.indexOf("=");
            if (posOfEqual != -1) 
            {
                prop.put(keyValuePair.substring(0, posOfEqual),
                         keyValuePair.substring(posOfEqual + 1));
            }
        }
    }

    /**
     * Size of the linear representation; a primitive type code and its
     * wrapper type code share the same size.
     */
    static int primitiveLinearRepSize(int afTypeCode)
    {
        switch (afTypeCode)
        {
            case FTC_os1u:
            case FTC_Wrapper_os1u:
                return 1;
            case FTC_os1s:
            case FTC_Wrapper_os1s:
                return 1;
            case FTC_os2u:
            case FTC_Wrapper_os2u:
                return 2;
            case FTC_os2s:
            case FTC_Wrapper_os2s:
                return 2;
            case FTC_os4u:
            case FTC_Wrapper_os4u:
                return 4;
            case FTC_os4s:
            case FTC_Wrapper_os4s:
                return 4;
            case FTC_os8u:
            case FTC_Wrapper_os8u:
                return 8;
            case FTC_os8s:
            case FTC_Wrapper_os8s:
                return 8;
            case FTC_os16u:
            case FTC_Wrapper_os16u:
                return 16;
            case FTC_os16s:
            case FTC_Wrapper_os16s:
                return 16;
            case FTC_osbool:
            case FTC_Wrapper_osbool:
                return 1;
            case FTC_osunicode:
            case FTC_Wrapper_osunicode:
                return 2;
            case FTC_IEEEsp:
            case FTC_Wrapper_IEEEsp:
                return 4;
            case FTC_IEEEdp:
            case FTC_Wrapper_IEEEdp:
                return 8;
            case FTC_osutf8:
            case FTC_Wrapper_osutf8:
                return 1;
            // An unknown code throws instead of returning a size, so callers never get 0 for an
            // unrecognized code.
            default:
                throw new FatalInternalException(
                        "Unrecognized AFT typecode:" + 
                        Integer.toString(afTypeCode));
        }
    }

    /**
     * Append stringBuffer and key together, set the key as the property key and 
     * the stringified value for the property's value.
     */
    public static void putIntegerProperty(Properties p,
                                          StringBuffer stringBuffer, 
                                          String key, 
                                          int value)
    {
        int oldLength = stringBuffer.length();
        stringBuffer.append(key);
        p.put(stringBuffer.toString(), Integer.toString(value));			
        // Truncating back to the old length restores the prefix, so one buffer can be reused for
        // many keys. With prefix "a." and keys x then y, the properties get a.x and a.y, not a.xy.
        stringBuffer.setLength(oldLength);
    }

    /**
     * Replaces the loader shared by getClassLoader and findClass. Passing null makes the next
     * getClassLoader call create a new one.
     */
    public static void setClassLoader(ByteArrayClassLoader cLoader)
    {
        Utilities.cLoader = cLoader;
    }

    /**
     * Inverse of getElement0AsInt. Narrowing keeps only the low bits: 70000 stored as short
     * becomes 4464. Any nonzero value stores true for boolean. Code FTC_osutf8 stores nothing.
     */
    public static void setElement0FromInt(Object arrayObject, 
                                          int elementTypeCode, 
                                          int value)
    {
        switch (elementTypeCode) 
        {
            case FTC_os4s: // int
            {
                ((int[])arrayObject)[0] = value;
               break;
            }
            case FTC_IEEEsp: // float
            {
                ((float[])arrayObject)[0] = Float.intBitsToFloat(value);
                break;
            }
            case FTC_os2s: // short
            {
                ((short[])arrayObject)[0] = (short)value;
                break;
            }
            case FTC_os1s: // byte
            {
                ((byte[])arrayObject)[0] = (byte)value;
                break;
            }
            case FTC_osunicode: // char
            {
                ((char[])arrayObject)[0] = (char)value;
                break;
            }
            case FTC_osbool: // boolean
            {
                ((boolean[])arrayObject)[0] = value != 0 ? true : false;
                break;
            }
            case FTC_osutf8:
                return;
            default:
                throw new FatalInternalException(
                        "Could interpret element type " + 
                        elementTypeCode + " as int.");
        }
    }

    /**
     * Counterpart of getElement0AsLong. For a double, the long is taken as raw bits through
     * longBitsToDouble, so a value read by getElement0AsLong stores back as the same double.
     */
    public static void setElement0FromLong(Object arrayObject, 
                                           int elementTypeCode, 
                                           long value)
    {
        switch (elementTypeCode) 
        {
            case FTC_os8s: // long
            {
                ((long[])arrayObject)[0] = value;
                break;
            }
            case FTC_IEEEdp: // double
            {
                ((double[])arrayObject)[0] = Double.longBitsToDouble(value);
                break;
            }
            default:
                throw new FatalInternalException(
                        "Could interpret element type " + 
                        elementTypeCode + " as long.");
        }
    }

    /**
     * Inverse of getElement0AsObject. Int-sized codes expect an Integer and long-sized codes a
     * Long, whatever the array's real element type, so a Short value with FTC_os2s throws
     * ClassCastException. FTC_osutf8 and any other unlisted code store the value straight into an
     * Object[] slot.
     */
    public static void setElement0FromObject(Object arrayObject, 
                                             int elementTypeCode, Object value)
    {
    	switch (elementTypeCode) 
        {
            case FTC_os4s:
            case FTC_os2s:
            case FTC_os1s:
            case FTC_osunicode:
            case FTC_IEEEsp:
            case FTC_osbool:
               setElement0FromInt(arrayObject, elementTypeCode, ((Integer)value).intValue());
               return;
               
            case FTC_os8s:
            case FTC_IEEEdp:
               setElement0FromLong(arrayObject, elementTypeCode, ((Long)value).longValue());
               return ;
            
        }
        ((Object[])arrayObject)[0] = value;
    }

    public static void throwNullArgumentException(String className, 
                                                  String methodName, 
                                                  String argumentName)
    {
        // Always throws and never returns normally. For argument x of method m in class A, the
        // message reads: The x argument of A.m was null.
        throw new IllegalArgumentException(
                "The " + argumentName +
                " argument of " + className + "." + methodName + " was null.");
    }

    public static String userClassName(String vmClassName)
    {
        if (vmClassName.charAt(0) != '[')
        {
            return vmClassName;
        }
        int i;
        String answer;
        StringBuffer brackets = new StringBuffer();
        for (i = 0; vmClassName.charAt(i) == '['; i++) 
        {
            brackets.append("[]");
        } 
        if (vmClassName.charAt(i) == 'L') 
        {
            // Starts after the 'L' and stops before the final ';', leaving the dotted class name.
            answer = vmClassName.substring(i + 1, vmClassName.length() - 1);
        } 
        else 
        {
            // An unrecognized letter gives null, which insert writes as the text null.
            answer = getPrimitiveElmentTypeName(vmClassName.charAt(i));
        }
        brackets.insert(0, answer);
        return brackets.toString();
    }

    private static boolean usingJDK12StringHashcode = false;
    /**
     * Serves as a run-once marker: it stays non-null until usingJDK12StringHashcode has computed
     * the flag.
     */
    private static String hashcodeTest              = 
      new String("string");
    
    /**
     * Compares the hash code of a fixed test string with a stored constant on the first call and
     * caches the boolean result. Clearing hashcodeTest means later calls only read the cached
     * flag.
     */
    public static boolean usingJDK12StringHashcode()
    {
        if (hashcodeTest != null)
        {
            usingJDK12StringHashcode = hashcodeTest.hashCode() == -891985903;
            hashcodeTest = null;
        }
        return usingJDK12StringHashcode;
    }

    private static int GTS_AFA_typecode = 8388608;	
    /**
     * Shared layout for array type codes: a 16-bit element field with a 6-bit dimension field
     * above it. The width 16 matches the literal shift in makeArrayTypeCode, which does not use
     * these constants.
     */
    static final int GTS_Array_element_typecode_field_width = 16;
    static final int GTS_Array_element_typecode_mask = 65535;
    static final int GTS_Array_dimensions_mask = 63;
    static final int GTS_Array_box = 12582912;
    public static final int stringTypeCode = 12648463;
    /**
     * Null until getClassLoader or setClassLoader assigns it.
     */
    private static ByteArrayClassLoader cLoader = null;
    /**
     * Filled lazily by isUserDefinedType. javaLangStringType holds the same class, but that field
     * is set in the static initializer.
     */
    static Class stringClass;
}
