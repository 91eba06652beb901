package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.Placement;

/**
 * A persistent capable B-tree with Double keys and associated ObjectStore
 * Objects as values.  Allows nulls to be stored in the map.
 * Because keys are unique, each entry in the map represents
 * a unique key-value pair.<p>
 */

public class OSTreeMapDouble extends OSTreeMap
{
    /**
     * Changing this value breaks reading of instances that were serialized with the current one.
     */
    static final long serialVersionUID = -7571731610235730863L;
    private static final ClassInfo OSCI = ClassInfo.register(
	ClassInfo.getDynamic("com.zenvenix.util.OSTreeMapDouble"));

    public OSTreeMapDouble(ClassInfo classInfo)
    {
	// The key width passed here is 8, the byte length of every encoded double key.
	super (classInfo, 8);
    }

    public OSTreeMapDouble(Placement seg)
    {
	// The map is not exported unless the two-argument constructor is used.
	super(seg, 8, true, false);
    }

    public OSTreeMapDouble(Placement seg, boolean export)
    {
	super(seg, 8, true, export);
    }

    public Object byteArrayToKey(byte[] key)
    {
	// The returned Double holds the decoded value, so the caller may reuse the byte array
	// afterwards.
	return new Double(MapKeys.byteArrayToDouble(key));
    }

    public boolean containsKey(double key)
    {
	return super._containsKey(MapKeys.doubleToByteArray(key, null));
    }

    public boolean containsKey(Double key)
    {
	// Unboxing a null Double throws NullPointerException, so only values, not keys, may be null
	// here.
	return containsKey(key.doubleValue());
    }

    public Object get(double key)
    {
	return super._get(MapKeys.doubleToByteArray(key, null));
    }

    public Object get(Double key)
    {
	return get(key.doubleValue());
    }

    public byte[] keyToByteArray(Object key, byte[] bytes)
    {
	// This is the one conversion that forwards a caller's buffer. A key that is not a Double fails
	// the cast with ClassCastException.
	return MapKeys.doubleToByteArray(((Double)key), bytes);
    }

    public Object put(double key, Object value)
    {
	return super._put(MapKeys.doubleToByteArray(key,null), value);
    }

    public Object put(Double key, Object value)
    {
	return put(key.doubleValue(), value);
    }

    public Object remove(double key)
    {
	return super._remove(MapKeys.doubleToByteArray(key, null));
    }

    public Object remove(Double key)
    {
	return remove(key.doubleValue());
    }
}
