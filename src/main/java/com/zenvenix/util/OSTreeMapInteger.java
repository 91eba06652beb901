package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.Placement;

/**
 * A persistent capable B-tree with Integer keys and associated ObjectStore
 * Objects as values.  Allows nulls to be stored in the map.
 * Because keys are unique, each entry in the map represents
 * a unique key-value pair.<p>
 */

public class OSTreeMapInteger extends OSTreeMap
{
    /**
     * Changing this value breaks reading of instances that were serialized with the current one.
     */
    static final long serialVersionUID = -8955404075650477238L;
    private static final ClassInfo OSCI = ClassInfo.register(
	ClassInfo.getDynamic("com.zenvenix.util.OSTreeMapInteger"));

    public OSTreeMapInteger(ClassInfo classInfo)
    {
	// The key width passed here is 4, the byte length of every encoded int key.
	super (classInfo, 4);
    }

    public OSTreeMapInteger(Placement seg)
    {
	// The map is not exported unless the two-argument constructor is used.
	super(seg, 4, true, false);
    }

    public OSTreeMapInteger(Placement seg, boolean export)
    {
	super(seg, 4, true, export);
    }

    public Object byteArrayToKey(byte[] key)
    {
	// The returned Integer holds the decoded value, so the caller may reuse the byte array
	// afterwards.
	return new Integer(MapKeys.byteArrayToInt(key));
    }

    public boolean containsKey(int key)
    {
	return super._containsKey(MapKeys.intToByteArray(key, null));
    }

    public boolean containsKey(Integer key)
    {
	// Unboxing a null Integer throws NullPointerException, so only values, not keys, may be null
	// here.
	return containsKey(key.intValue());
    }

    public Object get(int key)
    {
	return super._get(MapKeys.intToByteArray(key, null));
    }

    public Object get(Integer key)
    {
	return get(key.intValue());
    }

    public byte[] keyToByteArray(Object key, byte[] bytes)
    {
	// This is the one conversion that forwards a caller's buffer. A key that is not an Integer
	// fails the cast with ClassCastException.
	return MapKeys.intToByteArray(((Integer)key), bytes);
    }

    public Object put(int key, Object value)
    {
	return super._put(MapKeys.intToByteArray(key,null), value);
    }

    public Object put(Integer key, Object value)
    {
	return put(key.intValue(), value);
    }

    public Object remove(int key)
    {
	return super._remove(MapKeys.intToByteArray(key, null));
    }

    public Object remove(Integer key)
    {
	return remove(key.intValue());
    }
}
