/*
 * Maps the Java primitive types, their wrapper classes and String to internal type codes through a
 * static table built when the class loads. Slot 0 of the table is null, so every search starts at
 * index 1. The last entry, for String, has no wrapper: its wrapperClass is null and its
 * wrapperTypeCode is 0.
 */
package com.zenvenix.imp;

import com.zenvenix.FatalInternalException;

/**
 * JavaPrimInfo describes a Java primitive type, and the corresponding
 * wrapper class.
 * A table, JavaPrimInfo.javaPrimInfo, maps internal ObjectStore type codes
 * to instances of JavaPrimInfo.
 *
 */

  class JavaPrimInfo implements TypeCodeConstants {
    
    /** 
     * Instance variables, values set upon construction.
     */
    Class type;
    /**
     * Null for the String entry, which has no wrapper.
     */
    Class wrapperClass;
    String wrapperName;
    int typeCode;	/* AF javaPrimInfo type code (AF_xxxxx) 	*/
    int wrapperTypeCode;	/* AF javaPrimInfo type code (AF_xxxxx)	*/

    /**
     * Creates a JavaPrimInfo.
     */
    private JavaPrimInfo(Class type, int typeCode, 
			 String wrapperName, int wrapTypeCode) {
	this.type = type;
	this.typeCode = typeCode;
	this.wrapperTypeCode = wrapTypeCode;
	this.wrapperName = wrapperName;

	// A null wrapper name gives no wrapper class, as for the String entry.
	if (wrapperName == null) {
	    this.wrapperClass = null;
	}
	else {
	    try {
	        // This runs while the static table is built, so a wrapper class that cannot be found
	        // stops JavaPrimInfo from loading at all.
	        this.wrapperClass = Class.forName(wrapperName);
	    }
	    catch (ClassNotFoundException e) {
	      throw new FatalInternalException("The ClassNotFoundException was signaled during ObjectStore initialization. The message string was: " + e.getMessage());
	    } 
	}
    }
    
    
    ////////////////////////////////////////////////////////////////////////
    // static methods
    ////////////////////////////////////////////////////////////////////////

    static JavaPrimInfo findByWrapperClass(Class cls) {
	for (int i = 1; i < javaPrimInfo.length; i++) {
	    // The String entry's wrapperClass is null, so a null argument returns that entry rather
	    // than null.
	    if (javaPrimInfo[i].wrapperClass ==  cls)
		return javaPrimInfo[i];
	}
	return null;
    }

    static JavaPrimInfo findByWrapperTypeCode(int code) {
	for (int i = 1; i < javaPrimInfo.length; i++) {
	    // The String entry's wrapper code is 0, so a code of 0 returns that entry.
	    if (javaPrimInfo[i].wrapperTypeCode ==  code)
		return javaPrimInfo[i];
	}
	return null;
    }

    static int findTypeCode(Class cls) {
	for (int i = 1; i < javaPrimInfo.length; i++) {
	    JavaPrimInfo jpi = javaPrimInfo[i];
	    // Each entry's primitive class is tested before its wrapper. Example: int.class gives
	    // FTC_os4s, Integer.class gives FTC_Wrapper_os4s, and a class in no entry gives 0.
	    if (jpi.type ==  cls)
		return javaPrimInfo[i].typeCode;
	    if (jpi.wrapperClass ==  cls)
		return javaPrimInfo[i].wrapperTypeCode;
	}
	return 0;
    }

    static JavaPrimInfo get(int index) {
	// There is no bounds check: index 0 returns the null slot, and an index past the end throws
	// ArrayIndexOutOfBoundsException.
	return javaPrimInfo[index];
    }

    ////////////////////////////////////////////////////////////////////////
    // static variables
    ////////////////////////////////////////////////////////////////////////

    
    static final JavaPrimInfo[] javaPrimInfo =
    {
	null,
	new JavaPrimInfo(byte.class,
		FTC_os1s, 
		"java.lang.Byte", 
		FTC_Wrapper_os1s),
	new JavaPrimInfo(char.class,
		FTC_osunicode,
		"java.lang.Character", 
		FTC_Wrapper_osunicode),
	new JavaPrimInfo(short.class,
		FTC_os2s, 
		"java.lang.Short", 
		FTC_Wrapper_os2s),
	new JavaPrimInfo(int.class,
		FTC_os4s,
		"java.lang.Integer", 
		FTC_Wrapper_os4s),
	new JavaPrimInfo(long.class,
		FTC_os8s,
		"java.lang.Long", 
		FTC_Wrapper_os8s),
	new JavaPrimInfo(float.class,
		FTC_IEEEsp,
		"java.lang.Float", 
		FTC_Wrapper_IEEEsp),
	new JavaPrimInfo(double.class,
		FTC_IEEEdp,
		"java.lang.Double", 
		FTC_Wrapper_IEEEdp),
	new JavaPrimInfo(boolean.class,
		FTC_osbool,
		"java.lang.Boolean", 
		FTC_Wrapper_osbool),
	new JavaPrimInfo(Utilities.javaLangStringType,
	        Utilities.getStringTypeCode(),
		null,
		0),
    };

 	
}
