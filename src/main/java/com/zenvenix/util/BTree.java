package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.FatalInternalException;
import com.zenvenix.GenericObject;
import com.zenvenix.IPersistent;
import com.zenvenix.Placement;
import com.zenvenix.imp.ObjectReference;

import java.io.PrintStream;

/**
 * A BTree stores values at well ordered keys.  The keys
 * are byte arrays.  Byte values compare as unsigned.
 * Keys can be variable length (the default) or all the same length.
 * <p>
 * This implementation is persistent.
 */

public abstract class BTree implements IPersistent {
  /**
   * When passed to BTree.create, creates a BTree whose keys
   * all have the same size.
   */
  public final static int FIXED_SIZE_KEYS = 1;

  /**
   * When passed to BTree.create, creates a BTree that allows
   * duplicate keys.
   */
  public final static int DUPLICATE_KEYS = 2;
  
  

  /// ODI Generated stuff ///
	static {
		// Registers this class's metadata when the class is loaded, before any instance is created
		// or fetched.
		ClassInfo.register(ClassInfo.getDynamic("com.zenvenix.util.BTree"));
	}
	/// End of ODI Generated stuff ///  


  /**
   * Asserts that the given condition is true.
   * @param test the test
   * @param message the message if the test fails
   */
  static void assert_(boolean test, String message) {
    // Always checked and thrown, whatever the JVM assertion setting, because it does not use the
    // assert keyword.
    if (!test) {
      throw new FatalInternalException(message);
    }
  }

  /**
   * Checks the validity of the B-tree.  This takes a long time
   * for large B-trees.
   * @param stream where to send errors
   * @return true if OK, false if not
   */
  public abstract boolean checkValid(PrintStream stream);

  /**
   * Removes all entries from the BTree.
   * @see #clearContents
   */
  public abstract void clear();

  /**
   * clearContents should not normally be called directly by the user,
   * since this will make the ObjectReference, in effect, an invalid reference.
   * It is called by the database system when it needs to deallocate
   * the storage associated with the internal components of the object
   * before deleting it.
   */
  public abstract void clearContents();

  /**
   * Compares keys.  Null keys (0 length) sort first.
   * Byte values compare as unsigned.  If one key is shorter than the
   * other, its missing values are treated as 0 (null).  Keys are allowed to
   * contain nulls.
   * @param key1 one key
   * @param off1 the starting index of key1
   * @param len1 the length to extract out of key1
   * @param key2 the second key
   * @param off2 the starting index of key2
   * @param len2 the length to extract out of key2
   * @return a number less than, equal to, or greater than
   * 0 if key1 is less than, equal to, or greater than key2.
   */
  static int compareKeys(byte[] key1, int off1, int len1, byte[] key2, int off2, int len2) {
    // Scans up to the longer length and reads missing bytes as 0. So {1} equals {1,0}, and {1}
    // against {1,5} gives 0 - 5 = -5.
    final int len = len1 > len2 ? len1 : len2;
    for (int i = 0; i < len; i++) {
      final byte b1 = (i < len1) ? key1[off1 + i] : 0;
      final byte b2 = (i < len2) ? key2[off2 + i] : 0;
      if (b1 != b2) {
        // Masking makes bytes unsigned. 0x80 against 0x01 gives 128 - 1 = 127, where a signed
        // compare would put 0x80 first. The result always lies in -255..255.
        return (b1 & 0xff) - (b2 & 0xff);
      }
    }
    // Keys that differ only in trailing zero bytes compare equal.
    return 0;
  }

  /**
   * Returns whether an  entry exists in the BTree with the given
   * key and value.
   * @param key the key
   * @param value the value (null ok)
   * @return whether an entry exists in the BTree with the given
   * key and value.
   * @see #containsKey
   * @see #size
   */
  public abstract boolean contains(byte[] key, Object value)
  ;

  /**
   * Returns whether a value exists in the BTree for the given
   * key.
   * @param key the key
   * @return whether a value exists in the BTree for the given
   * key.
   * @see #contains
   * @see #size
   */
  public abstract boolean containsKey(byte[] key)
  ;

  /**
   * Copies the key, padding the rest of the destination with zeros.
   * The source key must not be longer than the destination key.
   */
  static void copyKey(byte[] skey, int soff, int slen, byte[] dkey, int doff, int dlen) {
    // Checked before copying, so an overlong source fails here and never writes past dlen into the
    // destination.
    assert_(slen <= dlen, "Source too long");
    System.arraycopy(skey, soff, dkey, doff, slen);
    // Zero padding matches how compareKeys treats missing bytes, so the padded copy compares equal
    // to the source.
    if (slen < dlen) {
      for (int i = slen; i < dlen; i++) {
        dkey[doff + i] = (byte) 0;
      }
    }
  }

  /**
   * Creates a BTree.
   * @param clustering where to create the BTree
   * @param keySize the number of bytes per key, to create a BTree with fixed length keys.
   * @param flags  flag bits to control the type of BTree
   * to create.  The FIXED_SIZE_KEYS flag indicates to create a BTree
   * where all keys have keySize bytes.  The DUPLICATE_KEYS
   * flag enables duplicate keys, which allows more than one item to be
   * in the BTree with the same key.
   * @return the newly created BTree.
   */
  public static BTree create(Placement clustering, int keySize, int flags) {
    // keySize is the byte count for fixed-size keys. The flags choose fixed-size keys and
    // duplicate keys.
    return new BTreeImpl(clustering, keySize, flags);
  }

  /**
   * Gets a key that won't be disturbed by future iterator operations.
   */
  static byte[] dupKey(byte[] key, int off, int len, byte[] dest) {
    // An existing dest is reused when it is long enough. A fresh array is allocated only when dest
    // is null or shorter than len.
    if ((dest == null) || len > dest.length) {
      dest = new byte[len];
    }
    // The whole of dest is filled. With len 3 and dest.length 8, bytes 3..7 are zeroed, so the
    // result may be longer than len and still compare equal to the key.
    copyKey(key, off, len, dest, 0, dest.length);
    return dest;
  }

  /**
   * flushContents should not normally be called directly by the user.
   * It is called by the database system when it needs to flush its
   * internal state into the Versant internal objects.
   */
  public abstract void flushContents(GenericObject obj);

  public abstract Object get(byte[] key) throws BTreeEntryNotFoundException;

  /**
   * Returns whether childBTrees were created by setting
   * peer values
   */
  public abstract boolean getContainsPeers();

  /**
   * @return the number of byte in each key, 0 if keys are variable size.
   */
  public abstract int getKeySize();

  /**
   * Modification counter that BTreeIndexIterator compares between calls. This version always
   * returns 0, so it never reports a change.
   */
  int getModifications() {
    return 0;
  }

  public abstract boolean hasFixedSizeKeys();

  /**
   * initializeContents should not normally be called directly by the user,
   * since it should not be necessary to call it for the Versant
   * internal objects when an object is created or fetched.
   * It is called by the database system after all
   * the OID's of the internals of the object (non-inline components)
   * have been defined.  At this point they can be used by the class
   * in viewing its internals.
   */
  public abstract void initializeContents(GenericObject obj);

  /**
   * Inserts a value at the given key, not checking for
   * key collisions.  Puts it in the BTree, then flushes down
   * as necessary.
   */
  public abstract void insertKnownNewValue(byte[] key, Object value);

  /**
   * Inserts a value at the given key only if the key isn't in the index.
   * If the key already exists, nothing is changed; returns the object
   * at that key.
   */
  public abstract Object insertUniqueKey(byte[] key, Object value);

  /**
   * Returns true if maintainSize(true) was called
   * more recently than maintainSize(false).
   */
  public abstract boolean isSizeMaintained();

  public abstract BTreeIterator iterator();

  /**
   * Returns an iterator starting at the given key
   */
  public abstract BTreeIterator iterator(byte[] key);

  /**
   * Returns the length of the given key.
   * We ignore trailing 0's
   * @param key the key
   * @return the length of the given key.
   */
  static int keyLength(byte[] key) {
    // Trailing zeros are dropped, to agree with compareKeys. {5,0,0} has length 1, and an empty or
    // all-zero key has length 0.
    int i = key.length;
    for (--i; i >= 0; --i) {
      if (key[i] != 0) {
        return i + 1;
      }
    }
    return 0;
  }

  /**
   * Sets whether the size is maintained.
   * @param flag sets whether to maintain size.
   */
  public abstract void maintainSize(boolean flag);

  /**
   * Debugging method to print the contents.
   * @param stream the stream to write out to.
   */
  public abstract void printContents(PrintStream stream);

  /**
   * Prints statistical summary about the BTree.
   * @param stream where to write the stats.
   */
  public abstract void printStats(PrintStream stream);

  /**
   * Adds a value at the given key.
   * Returns the previous value.
   * @param key the key
   * @param value the value
   */
  public abstract Object put(byte[] key, Object value);

  /**
   * Removes the value at the given key.
   * Returns the removed value if there was something there before,
   * otherwise returns null
   * @param key the key
   * @return the value removed
   */
  public abstract Object remove(byte[] key);

  /**
   * Removes all entries with the given key and value.
   * @param key the key
   * @param value the value
   */
  public abstract void remove(byte[] key, Object value);

  /**
   * Returns the number of values in the BTree
   * @return the number of values in the BTree
   */
  public abstract int size();

  /**
   * An estimate of the size, forcing computation only if it is cheap.
   */
  public abstract int sizeEstimate();
  

  public abstract ObjectReference ODIgetRef();

  public abstract byte ODIgetState();

  public abstract void ODIsetRef(ObjectReference ref);

  public abstract void ODIsetState(byte b);
}
