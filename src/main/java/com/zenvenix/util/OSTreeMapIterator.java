/*
 * Adapts a byte-keyed B-tree iterator to object keys. Keys read from the tree are decoded through
 * the map's byteArrayToKey, and keys to compare are encoded through its keyToByteArray. next() and
 * nextElement() behave the same way: each first advances the underlying iterator and then reads
 * its new current position.
 */
package com.zenvenix.util;

import com.zenvenix.FatalInternalException;

/**
 * Walks an OSTreeMap. enumerateWhat picks what next() returns: KEYS gives keys, VALUES values,
 * ENTRIES OSTreeMapEntry pairs, and any other value gives null.
 */
class OSTreeMapIterator implements IndexIterator
{
    private OSTreeMap map;
    private BTreeIterator iter;
    private int enumerateWhat;
    private byte[] keyBuffer;
    private StringCharIterator stringKeyCharIterator;

    OSTreeMapIterator(OSTreeMap map, int enumerateWhat)
    {
	this.map = map;
	this.iter = this.map.btreeIterator();
	this.enumerateWhat = enumerateWhat;
	// Sized to the map's key width so both encoded and decoded keys fit. It is reused and
	// overwritten on every compareKey, currentKey, next and nextElement call.
	keyBuffer = new byte[map.getKeySize()];
    }

    public void advance()
    { iter.advance(); }

    public boolean advanceToSubstringMatch(String substring, boolean caseInsensitive)
    {
	throw new FatalInternalException("OSTreeMapIterator");
    }

    public int compareKey(Object key)
    {
	return iter.compareKey(map.keyToByteArray(key,keyBuffer));
    }

    public Object currentKey()
    {
	return map.byteArrayToKey(iter.currentKey(keyBuffer));
    }

    public CharIterator currentStringKeyCharIterator()
    {
	// One char iterator is created and then reset for later keys, so a returned iterator changes
	// on the next call. The cast means this works only for String keys.
	if (stringKeyCharIterator == null)
	{
	    stringKeyCharIterator =
		new StringCharIterator((String)currentKey());
	}
	else
	{
	    stringKeyCharIterator.reset((String)currentKey());
	}
	return stringKeyCharIterator;
    }

    public Object currentValue()
    { return iter.currentValue(); }

    public boolean hasMoreElements()
    { return iter.hasNext(); }

    public boolean hasNext()
    { return iter.hasNext(); }

    public Object next()
    {
	iter.advance();
	switch(enumerateWhat)
	{
	case(OSTreeMap.KEYS):
	    return map.byteArrayToKey(iter.currentKey(keyBuffer));
	case(OSTreeMap.VALUES):
	    return iter.currentValue();
	case(OSTreeMap.ENTRIES):
	    // A new entry object is built on each call from the decoded key and the current value.
	    return new OSTreeMapEntry(map.byteArrayToKey(iter.currentKey(keyBuffer)),
		iter.currentValue());
	default:
	    return null;
	}
    }

    public Object nextElement()
    {
	iter.advance();
	switch(enumerateWhat)
	{
	case(OSTreeMap.KEYS):
	    return map.byteArrayToKey(iter.currentKey(keyBuffer));
	case(OSTreeMap.VALUES):
	    return iter.currentValue();
	case(OSTreeMap.ENTRIES):
	    return new OSTreeMapEntry(map.byteArrayToKey(iter.currentKey(keyBuffer)),
		iter.currentValue());
	default:
	    return null;
	}
    }

    public void remove()
    { iter.remove(); }
}
