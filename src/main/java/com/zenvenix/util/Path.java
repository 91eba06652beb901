package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.GenericObject;
import com.zenvenix.IPersistent;
import com.zenvenix.ObjectStore;
import com.zenvenix.imp.ObjectReference;
import com.zenvenix.imp.Utilities;
import com.zenvenix.util.query.Methods;
import com.zenvenix.util.query.MethodsGenerator;
import com.zenvenix.util.query.QPT;

import java.io.Serializable;

/**
	This class encapsulates a Query Path. It is used to specify an index on a collection.
*/
public class Path implements IPersistent, Serializable {
	
	static final long serialVersionUID = 2163990325894138269L;
	
	//--- Fields ------------------------------------------------------------
	
	
	/**
		* The parsed class
	*/
	private transient Class theClass;
	
	/**
		Computed during Query Path analysis
	*/
	private transient Class keyClass;
	
	/**
		Computed during Query Path analysis
	*/
	private transient QPT qpt;
	
	/**
		Computed during Query Path analysis
	*/
	private transient Methods methods;
	
	/**
		Computed during Query Path analysis
	*/
	private transient int fieldIndex;
	
	/**
	 * Only these two strings are persisted, as fields 1 and 2. The transient fields above are
	 * rebuilt from them on demand by checkPath and analyzePath.
	 */
	private String classString;
	private String pathString;
	
	private static final ClassInfo classinfo =
	ClassInfo.register(ClassInfo.getDynamic("com.zenvenix.util.Path"));
	
	//--- Constructors ------------------------------------------------------
	
	/**
		Do nothing.
	*/
	public Path(ClassInfo info) {}
	
	/**
		Construct a new parsible query path. theClass should be set to the parsing context. pathString is the actual query path on theClass.
	*/
	public Path (Class theClass, String pathString) {
		this(theClass, pathString, true);
	}
	
	/**
		Package only constructor. The path is parsed right away if checkTheClass is set.
	*/
	Path (Class theClass_, String pathString_, boolean checkTheClass) {
		theClass = theClass_;
		pathString = pathString_;
		classString = theClass.getName();
		// With checkTheClass false, parsing is put off until the first call that needs it.
		if (checkTheClass) checkPath();
	}
	
	//--- Methods and overrides ---------------------------------------------
	
	private transient ObjectReference ref;
	public final ObjectReference ODIgetRef() {return ref;}
	public transient byte objectState;
	public final byte ODIgetState() {return objectState;}
	public final void ODIsetRef(ObjectReference newRef) {ref = newRef;}
	public final void ODIsetState(byte newState) {objectState = newState;}
	
	//--- Private utilities -------------------------------------------------
	
	private void analyzePath()
	{
		checkPath();
		MethodsGenerator mg = new MethodsGenerator(qpt.freeVariables,theClass);
		fieldIndex = mg.addGetField(qpt.getRoot());
		methods = mg.createInstance();
	}
	
	private void checkPath() {
		// qpt doubles as the parsed flag. On a reloaded or deserialized instance it is null, so
		// the path is parsed again.
		if (qpt != null) return;//already parsed
		
		try{
			// The class is looked up again by name because theClass is transient and may be unset
			// after a reload.
			theClass = Utilities.findClass(classString);
		}catch(ClassNotFoundException e){
			throw new IndexException("class not found: " + classString);
		}
		
		qpt = new QPT(theClass,pathString,null,QPT.INDEX_TREE);
		keyClass = qpt.getRoot().getResultType();
		theClass = qpt.getRoot().getThisClass();
		
		if (theClass == null)
		throw new IndexException("not a valid index path for this class: " + classString + "." + pathString);
		
		// classString is kept in step with the class the path resolves to, so equals and hashCode
		// compare that name.
		if (!classString.equals(theClass.getName()))
		classString = theClass.getName();
	}
	
	//--- Basic Methods -----------------------------------------------------
	
	/**
		Clear the contents of the path.
	*/
	public void clearContents() {
		classString = null;
		pathString = null;
	}
	
	/**
		Check equality.
	*/
	public boolean equals(Object o) {
		if (!(o instanceof Path)) return false;
		Path p = (Path)o;
		// Both sides are fetched so their strings are loaded before they are compared.
		ObjectStore.fetch(this);
		ObjectStore.fetch(p);
		return (classString.equals(p.classString) && pathString.equals(p.pathString));
		}
	
	/**
		Writes the class and query path strings.
	*/
	public void flushContents(GenericObject generic) {
		generic.setStringField(1,classString,classinfo);
		generic.setStringField(2,pathString,classinfo);
	}
	
	public String getClassString() {ObjectStore.fetch(this); return classString;}
	
	public Class getElementType() {
		ObjectStore.fetch(this);
		if (theClass == null) checkPath();
		return theClass;
	}
	
	public Object getKey(Object o) {
		if (o == null) {com.zenvenix.imp.Utilities.throwNullArgumentException("Path","getKey","obj");}
		// Parsing and accessor generation happen once. Later calls reuse methods and fieldIndex.
		if (methods == null) {ObjectStore.fetch(this); analyzePath();}
		
		// A persistent argument is loaded before its field is read.
		if (o instanceof IPersistent)
		ObjectStore.fetch((IPersistent)o);
		
		return methods.getField(fieldIndex,o);
	}
	
	public Class getKeyType() {
		ObjectStore.fetch(this);
		if (keyClass == null) checkPath();
		return keyClass;
	}
	
	public String getPathString() {
		ObjectStore.fetch(this);
		return pathString;
	}
	
	/**
		Return a combination of the hash codes of the class and query path strings.
	*/
	public int hashCode() {
		ObjectStore.fetch(this);
		return classString.hashCode() + pathString.hashCode();
	}
	
	/**
		Reads the class and query path strings.
	*/
	public void initializeContents(GenericObject generic) {
		classString = generic.getStringField(1,classinfo);
		pathString = generic.getStringField(2,classinfo);
	}
	
}
