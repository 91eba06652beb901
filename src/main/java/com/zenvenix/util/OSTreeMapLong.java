package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.Placement;

/**
 * A persistent capable B-tree with Long keys and associated ObjectStore
 * Objects as values.  Allows nulls to be stored in the map.
 * Because keys are unique, each entry in the map represents
 * a unique key-value pair.<p>
 */

public class OSTreeMapLong extends OSTreeMap
{
    /**
     * Changing this value breaks reading of instances that were serialized with the current one.
     */
    static final long serialVersionUID = -4301535970582038735L;
    private static final ClassInfo OSCI = ClassInfo.register(
	ClassInfo.getDynamic("com.zenvenix.util.OSTreeMapLong"));

    public OSTreeMapLong(ClassInfo classInfo)
    {
	// The key width passed here is 8, the byte length of every encoded long key.
	super (classInfo, 8);
    }

    public OSTreeMapLong(Placement seg)
    {
	// The map is not exported unless the two-argument constructor is used.
	super(seg, 8, true, false);
    }

    public OSTreeMapLong(Placement seg, boolean export)
    {
	super(seg, 8, true, export);
    }

    public Object byteArrayToKey(byte[] key)
    {
	// The returned Long holds the decoded value, so the caller may reuse the byte array
	// afterwards.
	return new Long(MapKeys.byteArrayToLong(key));
    }

    public boolean containsKey(long key)
    {
	return super._containsKey(MapKeys.longToByteArray(key, null));
    }

    public boolean containsKey(Long key)
    {
	// Unboxing a null Long throws NullPointerException, so only values, not keys, may be null
	// here.
	return containsKey(key.longValue());
    }

    public Object get(long key)
    {
	return super._get(MapKeys.longToByteArray(key, null));
    }

    public Object get(Long key)
    {
	return get(key.longValue());
    }

    public byte[] keyToByteArray(Object key, byte[] bytes)
    {
	// This is the one conversion that forwards a caller's buffer. A key that is not a Long fails
	// the cast with ClassCastException.
	return MapKeys.longToByteArray(((Long)key), bytes);
    }

    public Object put(long key, Object value)
    {
	return super._put(MapKeys.longToByteArray(key,null), value);
    }

    public Object put(Long key, Object value)
    {
	return put(key.longValue(), value);
    }

    public Object remove(long key)
    {
	return super._remove(MapKeys.longToByteArray(key, null));
    }

    public Object remove(Long key)
    {
	return remove(key.longValue());
    }
}
