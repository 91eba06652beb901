/*
 * Returns the set's keys from keyIterator one at a time. Before each call it compares a snapshot
 * of the set's tick with getTick and throws ConcurrentModificationException on a mismatch.
 */
package com.zenvenix.util;

import java.util.ConcurrentModificationException;
import java.util.Iterator;

class OSHashSetIterator
  implements Iterator
{
  private OSHashSet theSet;
  private Iterator hashIter;
  private Object currentObject;
  private boolean removed;
  
  private int modificationTick;

  OSHashSetIterator(OSHashSet s) {
    theSet = s;
    hashIter = theSet.keyIterator();
    currentObject = null;
    // Starting as true makes a remove() before any next() throw IllegalStateException.
    removed = true;
    modificationTick = theSet.getTick();
  }

  private void checkStale() {
    if (modificationTick != theSet.getTick()) {
      throw new ConcurrentModificationException("OSHashSet modified while iterating");
    }
  }

  public boolean hasNext() {
    checkStale();
    return hashIter.hasNext();
  }

  public Object next() {
    checkStale();
    removed = false;
    currentObject = hashIter.next();
    return currentObject;
  }

  public void remove() {
    checkStale();
    if (removed) throw new IllegalStateException("OSHashSetIterator.remove");
    removed = true;
    theSet.remove(currentObject);
    // The set's remove bumps its tick, so the snapshot is refreshed to keep this iterator usable.
    modificationTick = theSet.getTick();
  }

}
