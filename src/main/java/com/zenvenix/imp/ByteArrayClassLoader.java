/*
 * Defines classes from byte arrays and answers loads first from a static name table shared by all
 * instances, then by building array classes of those defined classes, then from already-loaded and
 * system classes.
 */
package com.zenvenix.imp;

import java.lang.reflect.Array;
import java.util.Hashtable;

public final class ByteArrayClassLoader extends ClassLoader
{
    /** map class names (java.lang.String) to Java Class instances
     */
    private static Hashtable classnameToClass = new Hashtable();

    public Class addClass(String className, byte[] classBytes)
    {
        Class result = defineClass(className, classBytes, 0, classBytes.length);
        resolveClass(result);
        classnameToClass.put(className, result);
        
        return result;
    }
    
    private Class loadArrayClass(String className)
    {
        if (className.startsWith("[") == false) return null;
        
        // The index of 'L' equals the count of leading '[': for "[[Lcom.x.Foo;" it is 2, and the
        // substring drops the 'L' and trailing ';' to give "com.x.Foo".
        int numDimensions = className.indexOf("L");
        String elementClassName = className.substring(numDimensions + 1, className.length() - 1);
        Class elementClass = (Class)classnameToClass.get(elementClassName);
        
        if (elementClass == null) return null;
        
        int[] dimensions = new int[numDimensions];
        for (int i = 0; i < numDimensions; i++) dimensions[i] = 1;
        // A throwaway array of size 1 in each dimension is created only to obtain its Class, which
        // is then cached under the array name.
        Object arraySample = Array.newInstance(elementClass, dimensions);
        Class arrayClass = arraySample.getClass();

        classnameToClass.put(className, arrayClass);
        return arrayClass;
    }
    
    protected Class loadClass(String name, boolean resolve)
        throws ClassNotFoundException
    {
        Class result = (Class)classnameToClass.get(name);
        
        if (result == null) result = loadArrayClass(name);
        
        if (result == null) result = findLoadedClass(name);
        
        if (result == null) result = findSystemClass(name);
        
        if (result == null) throw new ClassNotFoundException(name);

        if (resolve) resolveClass(result);

        return result;
    }
}
