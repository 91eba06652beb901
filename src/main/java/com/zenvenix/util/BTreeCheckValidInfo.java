/*
 * Collects the state of one B-tree validity check: the last key and the values seen for it, the
 * previous leaf, an item count and an ok flag, with failures reported to a stream.
 */
package com.zenvenix.util;

import com.zenvenix.imp.ObjectManager;

import java.io.PrintStream;

class BTreeCheckValidInfo {

  byte[] lastKey;
  IdentitySetWithNulls lastKeyValues;
  boolean checkValue;
  BTreeNode prevLeaf;
  PrintStream stream;
  boolean ok;

  /**
   * Null values are stored as the NULL sentinel so they can be recorded and found like other
   * values.
   */
  static class IdentitySetWithNulls extends ObjectManager.IdentitySet {
    private static final Object NULL = new Object();

    void add(Object value) {
      put(value == null ? NULL : value);
    }

    boolean contains(Object value) {
      return get(value == null ? NULL : value) != null;
    }
  }

  BTreeCheckValidInfo(PrintStream s) {
    lastKey = new byte[0];
    lastKeyValues = new IdentitySetWithNulls();
    checkValue = false;
    prevLeaf = null;
    nItems = 0;
    ok = true;
    stream = s;
  }

  void assert_(boolean test, String message) {
    if (!test) {
      assertFailure(message);
    }
  }

  /**
   * The header prints only on the first failure. Unlike BTree.assert_, this records the failure
   * instead of throwing, so checking can go on.
   */
  void assertFailure(String message) {
    if (ok) {
      stream.println("B-tree validity check failed:");
      ok = false;
    }
    stream.println(message);
  }
  int nItems;
}
