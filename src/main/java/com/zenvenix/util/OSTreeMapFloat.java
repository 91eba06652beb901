package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.Placement;

/**
 * A persistent capable B-tree with Float keys and associated ObjectStore
 * Objects as values.  Allows nulls to be stored in the map.
 * Because keys are unique, each entry in the map represents
 * a unique key-value pair.<p>
 */

public class OSTreeMapFloat extends OSTreeMap
{
    /**
     * Changing this value breaks reading of instances that were serialized with the current one.
     */
    static final long serialVersionUID = -6555325046654466409L;
    private static final ClassInfo OSCI = ClassInfo.register(
	ClassInfo.getDynamic("com.zenvenix.util.OSTreeMapFloat"));

    public OSTreeMapFloat(ClassInfo classInfo)
    {
	// The key width passed here is 4, the byte length of every encoded float key.
	super (classInfo, 4);
    }

    public OSTreeMapFloat(Placement seg)
    {
	// The map is not exported unless the two-argument constructor is used.
	super(seg, 4, true, false);
    }

    public OSTreeMapFloat(Placement seg, boolean export)
    {
	super(seg, 4, true, export);
    }

    public Object byteArrayToKey(byte[] key)
    {
	// The returned Float holds the decoded value, so the caller may reuse the byte array
	// afterwards.
	return new Float(MapKeys.byteArrayToFloat(key));
    }

    public boolean containsKey(float key)
    {
	return super._containsKey(MapKeys.floatToByteArray(key, null));
    }

    public boolean containsKey(Float key)
    {
	// Unboxing a null Float throws NullPointerException, so only values, not keys, may be null
	// here.
	return containsKey(key.floatValue());
    }

    public Object get(float key)
    {
	return super._get(MapKeys.floatToByteArray(key, null));
    }

    public Object get(Float key)
    {
	return get(key.floatValue());
    }

    public byte[] keyToByteArray(Object key, byte[] bytes)
    {
	// This is the one conversion that forwards a caller's buffer. A key that is not a Float fails
	// the cast with ClassCastException.
	return MapKeys.floatToByteArray(((Float)key), bytes);
    }

    public Object put(float key, Object value)
    {
	return super._put(MapKeys.floatToByteArray(key,null), value);
    }

    public Object put(Float key, Object value)
    {
	return put(key.floatValue(), value);
    }

    public Object remove(float key)
    {
	return super._remove(MapKeys.floatToByteArray(key, null));
    }

    public Object remove(Float key)
    {
	return remove(key.floatValue());
    }
}
