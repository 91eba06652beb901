package com.zenvenix.util;

import com.zenvenix.imp.ByteIterator;

import java.util.Iterator;

/**
 * BTreeIterator is an iterator whose methods are optimized for accessing
 * a BTree.  Keys are accessed as byte[].
 */

public abstract class BTreeIterator implements Iterator {
  /**
   * Compares the current location of this iterator with a
   * given key.
   */
  public abstract int compareKey(byte[] key);

  /**
   * Advances to the next (key, value) pair in the underlying BTree.
   * @see #remove
   */
  public abstract void advance();

  /**
   * Advance the iterator until its current key contains the given
   * key as a substring.  This method can only be used when the
   * iterator is over a map with string keys.
   * @param substring the substring that the current key must contain.
   * @param caseInsensitive indicates whether the current key is matched
   * against the substring ignoring case.  If this is true, the
   * substring must be given in lower case.
   * @return true if the iterator is pointing to a key containing
   * the substring; false if it is past the end of the iterator.
   */
  public abstract boolean advanceToSubstringMatch(String substring, boolean caseInsensitive);

  /**
   * Gets the key at the current location.
   * @param key the key from the BTree is written here if it fits,
   * otherwise a new key byte[] of the correct length is created and returned.
   * @return the key extracted (either in key or the newly created byte[]
   */
  public abstract byte[] currentKey(byte[] key);

  /**
   * Gets a byte iterator over the current key's bytes.
   */
  public abstract ByteIterator currentKeyByteIterator();

  /**
   * Returns the current value.
   */
  public abstract Object currentValue();

  /**
   * Returns true if calling advance will not go past this iterator.
   */
  public abstract boolean hasNext();

  /**
   * Gets the next value in the iterator.
   */
  public abstract Object next();

  /**
   * Removes the last value returned by the iterator from the
   * underlying BTree.
   */
  public abstract void remove();
}
