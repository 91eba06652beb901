package com.zenvenix.imp;

/**
 * Type codes for standard types.
 */
public interface TypeCodeConstants {

    /**  Null type code. */
    public static final int
	FTC_null = 0;

   // Primitive type codes are in the range 1..17.

    /**    One-byte unsigned primitive. */
    public static final int FTC_os1u = 1;

    /**    One-byte signed primitive, like Java byte.    */
    public static final int FTC_os1s = 2;

    /**    Two-byte unsigned primitive.  */
    public static final int FTC_os2u = 3;

    /**    Two-byte signed primitive, like Java short.  */
    public static final int FTC_os2s = 4;

    /**    Four-byte unsigned primitive. */
    public static final int FTC_os4u = 5;

    /**    Four-byte signed primitive, like Java int. */
    public static final int FTC_os4s = 6;

    /**    8-byte unsigned primitive. */
    public static final int FTC_os8u = 7;

    /**    8-byte signed primitive, like Java long. */
    public static final int FTC_os8s = 8;

    /**    0x10-byte unsigned primitive. */
    public static final int FTC_os16u = 9;

    /**    0x10-byte signed primitive. */
    public static final int FTC_os16s = 10;

    /**    A boolean value, for Java boolean. */
    public static final int FTC_osbool = 11;

    /**    A Unicode character, like Java char.    */
    public static final int FTC_osunicode = 12;

    /**    An IEEE single-precision float, like Java float. */
    public static final int FTC_IEEEsp = 13;

    /**    An IEEE double-precision double, like Java double. */
    public static final int FTC_IEEEdp = 14;

    /**    A utf8 character value. */
    public static final int FTC_osutf8 = 15;

    /**    The void type. */
    public static final int FTC_void = 16;

    /** A valid, but non-understood type. */
    public static final int FTC_unknown = 17;

    /**
     * Java names of the primitive types, indexed by type code.
     */
    public static String[] primitiveTypeNames = {
	/*0*/	null, null, "byte", null, "short", null, "int", null,	
	/*8*/	"long", null, null, "boolean", "char", "float", "double", "???"
    };

    /** Type code for objects. */
    public static final int FTC_Object = 100;

    /**
     * Maps to "java.lang.Object" in knownObjectNames, as FTC_Object does.
     */
    public static final int FTC_Singleton_Object = 101;

    /**
     * Type codes for wrappers of the primitive types.
     */
    public static final int FTC_Wrapper_os1u = 102;
    /**
     * Each wrapper code is its primitive code plus 101; for example, FTC_os1s 2 gives
     * FTC_Wrapper_os1s 103. knownObjectNames names only the signed and Java-matching wrappers, and
     * the rest are null.
     */
    public static final int FTC_Wrapper_os1s = 103;
    public static final int FTC_Wrapper_os2u = 104;
    public static final int FTC_Wrapper_os2s = 105;
    public static final int FTC_Wrapper_os4u = 106;
    public static final int FTC_Wrapper_os4s = 107;
    public static final int FTC_Wrapper_os8u = 108;
    public static final int FTC_Wrapper_os8s = 109;
    public static final int FTC_Wrapper_os16u = 110;
    public static final int FTC_Wrapper_os16s = 111;
    public static final int FTC_Wrapper_osbool = 112;
    public static final int FTC_Wrapper_osunicode = 113;
    public static final int FTC_Wrapper_IEEEsp = 114;
    public static final int FTC_Wrapper_IEEEdp = 115;
    /**
     * Its entry is the last one in knownObjectNames, and that entry is null.
     */
    public static final int FTC_Wrapper_osutf8 = 116;
    /**
     * The lazy-object codes lie past the end of knownObjectNames, which covers 100 through 116. A
     * look-up by code minus FTC_Object therefore needs a bounds check for them.
     */
    public static final int FTC_Local_Lazy_Object = 117;
    /**
     * Codes 119 through 199 are unassigned; user types start at FTC_First_User_Type.
     */
    public static final int FTC_Full_Lazy_Object = 118;

    /**
     * Java class names of the object type codes, indexed by type code
     * minus FTC_Object.
     */
    public static String[] knownObjectNames = {
 	/*100*/	"java.lang.Object", "java.lang.Object", null, "java.lang.Byte",
	/*104*/	null, "java.lang.Short", null, "java.lang.Integer",
	/*108*/	null, "java.lang.Long", null, null,
	/*112*/ "java.lang.Boolean", "java.lang.Character", "java.lang.Float", "java.lang.Double", null
   };

    /** First type code for user-defined types. */
    public static final int FTC_First_User_Type = 200;

    /** Invalid type. */
    public static final int VTC_null = 0;

    /**    One-byte unsigned primitive. */
    public static final int VTC_os1u = 1;

    /**    One-byte signed primitive, like Java byte.    */
    public static final int VTC_os1s = 2;

    /**    Two-byte unsigned primitive.  */
    public static final int VTC_os2u = 3;

    /**    Two-byte signed primitive, like Java short.  */
    public static final int VTC_os2s = 4;

    /**    Four-byte unsigned primitive. */
    public static final int VTC_os4u = 5;

    /**    Four-byte signed primitive, like Java int. */
    public static final int VTC_os4s = 6;

    /**    8-byte unsigned primitive. */
    public static final int VTC_os8u = 7;

    /**    8-byte signed primitive, like Java long. */
    public static final int VTC_os8s = 8;

    /**    0x10-byte unsigned primitive. */
    public static final int VTC_os16u = 9;

    /**    0x10-byte signed primitive. */
    public static final int VTC_os16s = 10;

    /**    A boolean value, for Java boolean. */
    public static final int VTC_osbool = 11;

    /**    A Unicode character, like Java char.    */
    public static final int VTC_osunicode = 12;

    /**    An IEEE single-precision float, like Java float. */
    public static final int VTC_IEEEsp = 13;

    /**    An IEEE double-precision double, like Java double. */
    public static final int VTC_IEEEdp = 14;

    /**    A utf8 character value. */
    public static final int VTC_osutf8 = 15;

    /** A valid, but non-understood type. */
    public static final int VTC_unknown = 17;

    /** Type code for objects. */
    public static final int VTC_Object = 100;

    /**
     * The VTC codes repeat the FTC values number for number. The one exception is that FTC_void
     * has no VTC counterpart, leaving 16 unused.
     */
    public static final int VTC_Singleton_Object = 101;

    /**
     * Type codes for wrappers of the primitive types.
     */
    public static final int VTC_Wrapper_os1u = 102;
    /**
     * As with FTC, each wrapper code is its primitive code plus 101.
     */
    public static final int VTC_Wrapper_os1s = 103;
    public static final int VTC_Wrapper_os2u = 104;
    public static final int VTC_Wrapper_os2s = 105;
    public static final int VTC_Wrapper_os4u = 106;
    public static final int VTC_Wrapper_os4s = 107;
    public static final int VTC_Wrapper_os8u = 108;
    public static final int VTC_Wrapper_os8s = 109;
    public static final int VTC_Wrapper_os16u = 110;
    public static final int VTC_Wrapper_os16s = 111;
    public static final int VTC_Wrapper_osbool = 112;
    public static final int VTC_Wrapper_osunicode = 113;
    public static final int VTC_Wrapper_IEEEsp = 114;
    public static final int VTC_Wrapper_IEEEdp = 115;
    public static final int VTC_Wrapper_osutf8 = 116;
    /**
     * 117 and 118 match the FTC lazy codes and likewise fall past the end of knownObjectNames.
     */
    public static final int VTC_Local_Lazy_Object = 117;
    public static final int VTC_Full_Lazy_Object = 118;

    /** First type code for user-defined types. */
    public static final int VTC_First_User_Type = 200;
}
