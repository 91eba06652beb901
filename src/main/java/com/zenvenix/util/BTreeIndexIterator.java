package com.zenvenix.util;

import com.zenvenix.FatalInternalException;

import java.util.ConcurrentModificationException;

/**
 * IndexIterator to iterate over BTreeIndex elements.
 *
 */
class BTreeIndexIterator implements IndexIterator {
    private BTreeIndex btreeIndex;
    private BTreeIterator treeIter;
    private byte[] buffer;
    private MapKeys.ByteToCharIterator stringKeyCharIterator;
    /**
     * Modification count recorded at creation. Every access rechecks it and throws
     * ConcurrentModificationException if the index changed meanwhile.
     */
    private transient int modificationTick;

    BTreeIndexIterator(BTreeIndex map, BTreeIterator iter, int keySize) {
        btreeIndex = map;
        treeIter = iter;
        // Reusable key buffer. currentKey fills it when the key fits and otherwise returns a new
        // array.
        buffer = new byte[keySize];
        modificationTick = btreeIndex.getModifications();
    }

    public void advance() {
        checkTick();
        treeIter.advance();
    }

    public boolean advanceToSubstringMatch(String substring, boolean caseInsensitive) {
        if (btreeIndex.getKeyType() != MapKeys.StringKey) {
            throw new FatalInternalException("cannot be called with non-string keys.");
        }
        checkTick();
        return treeIter.advanceToSubstringMatch(substring, caseInsensitive);
    }

    private void checkTick() {
        if (modificationTick != btreeIndex.getModifications()) {
            throw new ConcurrentModificationException("BTreeIndex modified while iterating");
        }
    }

    /**
     * Returns the result of comparing the iterator's key with the
     * given key.
     * <p>
     * The key is converted to bytes and compared with the current key.
     * If it cannot be converted, -1 is returned.
     * @param key key that will be compared to iterator's key
     * @return a negative number, 0 or a positive number if the iterator's
     * current key is less than, equal to or greater than the given key.
     */
    public int compareKey(Object key) {
        checkTick();
        byte[] byteKey = btreeIndex.keyToByteArray(key, false);
        if (byteKey == null) {
            return -1; // key cannot be converted
        }
        return treeIter.compareKey(byteKey);
    }

    public Object currentKey() {
        checkTick();
        if (btreeIndex.getKeyType() == MapKeys.LocationHashCodeKey) { // hash code keys: derive the key from the value
            return btreeIndex.getPath().getKey(treeIter.currentValue());
        }
        byte[] bytes = treeIter.currentKey(buffer);
        return btreeIndex.byteArrayToKey(bytes);
    }

    public CharIterator currentStringKeyCharIterator() {
        checkTick();
        if (stringKeyCharIterator == null) {
            // verify that the keyType for this index is string
            if (btreeIndex.getKeyType() != MapKeys.StringKey) {
                throw new FatalInternalException("Index does not have String keys");
            }
            // One char iterator is created and then reset on later calls. The object returned is
            // reused and changes with each call.
            stringKeyCharIterator = new MapKeys.ByteToCharIterator(treeIter.currentKeyByteIterator());
        } else {
            stringKeyCharIterator.reset(treeIter.currentKeyByteIterator());
        }
        return stringKeyCharIterator;
    }

    public Object currentValue() {
        checkTick();
        return treeIter.currentValue();
    }

    /**
     * Returns true if there are more entries remaining in an iteration.
     * @return true if there are more entries remaining in an iteration.
     */
    public boolean hasMoreElements() {
        checkTick();
        return treeIter.hasNext();
    }

    /**
     * Returns true if there are more entries remaining in an iteration.
     * @return true if there are more entries remaining in an iteration.
     */
    public boolean hasNext() {
        checkTick();
        return treeIter.hasNext();
    }

    public Object next() {
        checkTick();
        return treeIter.next();
    }

    public Object nextElement() {
        checkTick();
        return treeIter.next();
    }

    /**
     * Removes the last key/value returned by the iterator from the
     * backing BTree.
     */
    public void remove() {
        // This iterator's own removal must not trip the check, so the count is re-read afterward
        // instead of checked beforehand.
        treeIter.remove();
        modificationTick = btreeIndex.getModifications();
    }
}
