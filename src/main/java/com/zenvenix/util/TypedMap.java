package com.zenvenix.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A Map backed by a Hashtable that checks every key and value against keytype and valuetype.
 * Hashtable rejects null, so nulls are stored as the privatenull marker when nullkeys or
 * nullvalues allows them.
 */
public class TypedMap implements Map, Cloneable, java.io.Serializable {

	static final int KEYS = 0;
	static final int VALUES = 1;
	static final int ENTRIES = 2;

	//--- Fields --------------------------------------------------------

	static final long serialVersionUID = 6748488955223602099L;

	private Hashtable  table;
	/**
	 * Compared by identity in outputKey and outputValue. Any other PrivateNull instance would come
	 * back as an ordinary object.
	 */
	PrivateNull privatenull;
	private Class keytype;
	private Class valuetype;
	boolean nullkeys;
	boolean nullvalues;
	//--- Constructor----------------------------------------------------

	public TypedMap(int capacity, Class k, Class v, boolean nK, boolean nV)
	{
		table = new Hashtable(capacity);
		keytype = k;
		valuetype = v;
		nullkeys = nK;
		nullvalues = nV;
		
		privatenull = new PrivateNull();
	}
	
	//--- Utilities -----------------------------------------------------

	static Class classForName(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			// A missing class is reported as NoClassDefFoundError, so callers need not handle a
			// checked exception.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
	
	//--- Public methods ------------------------------------------------

	public void clear()
	{
		table.clear();
	}

	public boolean contains(Object value)
	{
		// A value of the wrong type throws ClassCastException instead of returning false.
		return table.contains(inputValue(value));
	}

	public boolean containsKey(Object key)
	{
		return table.containsKey(inputKey(key));
	}

	public boolean containsValue(Object value)
	{
		return table.contains(inputValue(value));
	}

	public Enumeration elements()
	{
		return new TypedMapEnumerator(table.elements(),VALUES);
	}
	
	public Set entries()
	{
		return this.entrySet();
	}
	
	public Set entrySet()
	{
		return new TypedMapSetView(this,ENTRIES);
	}

	/**
	 * Compares this map and the specified Object for equality by comparing
	 * the key sets and the value stored under each key.
	 * 
	 */
	public boolean equals(Object o)
	{
		if (o == this) return true;
		
		if (!(o instanceof Map)) return false;
		
		Map t = (Map)o;
		
		Set set = keySet();
		Set tset = t.keySet();
		
		if (!set.equals(tset)) return false;
		
		// Now we know both maps have the same number of keys and all the keys
		// in the this set are also in thae other set.
		for (Iterator it = set.iterator(); it.hasNext(); ) {
			// Now get values for each key.
			Object key = it.next();
			//If currval is null, we have to check for the corresponding value
			// in tanother map to be null as well.
			Object currval = get(key);
			if (currval == null) {
				Object tval = t.get(key);
				if (tval != null) {
					return false;
				}
			} else {
				//really call !currval.equals(tval) but because currval != null
				// switching is ok.
				if (! get(key).equals(t.get(key))) {
					return false;
				}
			}	    
		}
		return true;
		
	}

	public Object get(Object key)
	{
		return outputValue(table.get(inputKey(key)));
	}

	/**
	 * Returns the sum of the hash codes of the entries.
	 * 
	 */
	public int hashCode()
	{ 
		int h = 0;
		// A sum of entry hash codes, so the result does not depend on iteration order.
		for (Iterator i = entries().iterator(); i.hasNext(); ) {
			h += i.next().hashCode();
		}
		return h; 
		
	}

	/**
	 * Validates a key.
	 * If it is not appropriate a ClassCastException will be thrown.
	 */
	private Object inputKey(Object obj)
	{
		if ((obj != null) && (!keytype.isInstance(obj))) {
			throw new ClassCastException("Key is not of class " + keytype);
		}
		// When null keys are not allowed, the null is passed through and the Hashtable throws
		// NullPointerException.
		if (nullkeys && obj == null) {
			return privatenull;
		} else {
			return obj;
		}
	}

	/**
	 * Validates a value.
	 * If it is not appropriate a ClassCastException will be thrown.
	 */
	private Object inputValue(Object obj)
	{
		if ((obj != null) && (!valuetype.isInstance(obj))) {
			throw new ClassCastException("Value is not of class " +
			valuetype);
		}
		if (nullvalues && obj == null) {
			return privatenull;
		} else {
			return obj;
		}
	}

	public boolean isEmpty()
	{
		return table.isEmpty();
	}

	public Set keySet()
	{
		return new TypedMapSetView(this,KEYS);
	}

	public Enumeration keys()
	{
		return new TypedMapEnumerator(table.keys(),KEYS);
	}

	/**
	 * Converts a stored key to an output value.
	 */
	Object outputKey(Object obj)
	{
		if (nullkeys && obj == privatenull) {
			return null;
		} else {
			return obj;
		}
	}

	/**
	 * Converts a stored value to an output value.
	 */
	Object outputValue(Object obj)
	{
		if (nullvalues && obj == privatenull) {
			return null;
		} else {
			return obj;
		}
	}
	
	public Object put(Object key, Object value)
	{
		// The previous value is converted back, so a stored null marker is returned as null.
		return outputValue(table.put(inputKey(key), inputValue(value)));
	}
	
	/**
	 * Not supported.
	 *
	 * @param t Mappings to be stored in this map.
	 * 
	 * @throws UnsupportedOperationException always.
	 * 
	 */
	public void putAll(Map t)
	{
		throw new UnsupportedOperationException();
	}

	private void readObject(ObjectInputStream ois)	throws IOException, ClassNotFoundException {
		table = (Hashtable)ois.readObject();
		// privatenull comes from the same stream as table, so deserialization restores the one
		// shared instance. The identity checks in outputKey and outputValue therefore still match.
		privatenull = (PrivateNull)ois.readObject();
		keytype = (Class)ois.readObject();
		// a String in place of the value type stands for java.lang.Object
		Object temp;
		temp = ois.readObject();
		if (temp instanceof String){
			// objectClass caches the Class for java.lang.Object after the first lookup and is
			// shared by all maps.
			valuetype = objectClass!=null ? objectClass :
				(objectClass = classForName("java.lang.Object"));
		}else{
			valuetype = (Class) temp;
		}
		nullkeys = ois.readBoolean();
		nullvalues = ois.readBoolean();
	}
	
    static Class objectClass;

	public Object remove(Object key)
	{
		return outputValue(table.remove(inputKey(key)));
	}

	public int size()
	{
		return table.size();
	}

	public Collection values()
	{
		return new TypedMapCollectionView(this, VALUES);
	}
	
	
	private void writeObject(ObjectOutputStream oos) throws IOException {
		// The write order must match the read order in readObject exactly.
		oos.writeObject(table);
		oos.writeObject(privatenull);
		oos.writeObject(keytype);
		// java.lang.Object is written as a marker string
		if (valuetype == Object.class) {
			oos.writeObject("ObjectClass");
		}else{
			oos.writeObject(valuetype);
		}
		oos.writeBoolean(nullkeys);
		oos.writeBoolean(nullvalues);
	}
	
	//--- Inner class ---------------------------------------------------

	class TypedMapEnumerator implements Enumeration {
		private Enumeration enum_;
		private int enumerateWhat;
		TypedMapEnumerator(Enumeration enum_, int enumerateWhat) {
			this.enum_ = enum_;
			this.enumerateWhat = enumerateWhat;
			// Only KEYS and VALUES are valid here. ENTRIES is rejected at construction.
			if (this.enumerateWhat != KEYS && this.enumerateWhat != VALUES) {
				throw new IllegalArgumentException("unrecognized enumeration flag in TypedMapEnumerator");
			}
		}
		public boolean hasMoreElements() {
			return enum_.hasMoreElements();
		}
		public Object nextElement() {
			switch (enumerateWhat) {
			case KEYS: return outputKey(enum_.nextElement());
			case VALUES: return outputValue(enum_.nextElement());
			default: throw new IllegalArgumentException("unrecognized enumeration flag in TypedMapEnumerator");
			}
		}
	}
	
	static class PrivateNull implements java.io.Serializable {
		static final long serialVersionUID = 8337855163722157559L;
	}
}
