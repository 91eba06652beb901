package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.Placement;

/**
 * A persistent capable B-tree with String keys and associated ObjectStore
 * Objects as values.  Allows nulls to be stored in the map.
 * Because keys are unique, each entry in the map represents
 * a unique key-value pair.<p>
 */

public class OSTreeMapString extends OSTreeMap
{
    /**
     * Changing this value breaks reading of instances that were serialized with the current one.
     */
    static final long serialVersionUID = -7878770145810582235L;
    private static final ClassInfo OSCI = ClassInfo.register(
	ClassInfo.getDynamic("com.zenvenix.util.OSTreeMapString"));

    public OSTreeMapString(ClassInfo classInfo)
    {
	super (classInfo, 24+4);
    }

    public OSTreeMapString(Placement seg)
    {
	// The map is not exported unless the two-argument constructor is used.
	super(seg, 24+4, false, false);
    }

    public OSTreeMapString(Placement seg, boolean export)
    {
	super(seg, 24+4, false, export);
    }

    public Object byteArrayToKey(byte[] key)
    {
	// The decoding buffer gets one char for each byte of the key array.
	return MapKeys.byteArrayToString(key,new char[key.length]);
    }

    /**
     * Copies the whole string. A null string yields a null array, which callers pass on with
     * length 0.
     */
    private char[] getChars(String s, int len)
    {
	if (s == null) return null;
	char chars[] = new char[len];
	s.getChars(0,len,chars,0);
	return chars;
    }

    public byte[] keyToByteArray(Object key, byte[] bytes)
    {
	// Unlike the numeric maps, a null key is accepted here and is sent as a null char array of
	// length 0. A non-String key throws ClassCastException.
	int keylen = ((String)key)==null?0:((String)key).length();
	return MapKeys.stringToByteArray(getChars((String)key, keylen),
	  keylen, bytes);
    }

    public boolean containsKey(String key)
    {
	int keylen = key==null?0:key.length();
	return super._containsKey(MapKeys.stringToByteArray(
	  getChars(key, keylen), keylen, null));
    }

    public Object get(String key)
    {
	int keylen = key==null?0:key.length();
	return super._get(MapKeys.stringToByteArray(
	  getChars(key, keylen), keylen, null));
    }

    public Object put(String key, Object value)
    {
	// Each public operation encodes the key with a null buffer; only keyToByteArray forwards a
	// caller-supplied one.
	int keylen = key==null?0:key.length();
	return super._put(MapKeys.stringToByteArray(
	  getChars(key, keylen), keylen, null), value);
    }

    public Object remove(String key)
    {
	int keylen = key==null?0:key.length();
	return super._remove(MapKeys.stringToByteArray(
	  getChars(key, keylen), keylen, null));
    }
}
