/*
 * Loads query classes from byte arrays and resolves other class names through this loader.
 * addClass defines and remembers one class, which loadClass returns by name before asking the VM's
 * loaded classes and then Utilities.findClass.
 */
package com.zenvenix.util.query;

import com.zenvenix.imp.Utilities;

public final class QueryClassLoader extends ClassLoader
{
	private Class theClass;

	public Class addClass(String name,byte[] classData) {
		theClass = defineClass(name,classData,0,classData.length);
		resolveClass(theClass);
		return theClass;
	}

	/**
	 * A null result from each lookup means "not found" and falls through to the next one; if all
	 * three miss, ClassNotFoundException is thrown.
	 */
	protected Class loadClass(String name,boolean resolve) throws ClassNotFoundException {
		Class theClass=null;
		if (this.theClass!=null && name.equals(this.theClass.getName()))
				theClass = this.theClass;
		if (theClass==null) theClass = findLoadedClass(name);
		if (theClass==null) theClass = Utilities.findClass (name);
		if (theClass==null) throw new ClassNotFoundException(name);
		if (resolve) resolveClass(theClass);
		return theClass;
	}
}
