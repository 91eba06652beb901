/*
 * Returns each distinct key from the bag's keyIterator as many times as duplicateCount reports for
 * it. countRemaining holds the repeats still owed for currentObject. Each call compares a snapshot
 * of the bag's tick with getTick and throws ConcurrentModificationException on a mismatch.
 */
package com.zenvenix.util;

import java.util.ConcurrentModificationException;
import java.util.Iterator;

class OSHashBagIterator
  implements Iterator
{
  private OSHashBag theBag;
  private Iterator hashIter;
  private int countRemaining;
  private Object currentObject;
  private boolean removed;
  private int modificationTick;

  OSHashBagIterator(OSHashBag b) {
    theBag = b;
    hashIter = theBag.keyIterator();
    currentObject = null;
    countRemaining = 0;
    // Starting as true makes a remove() before any next() throw IllegalStateException.
    removed = true;
    modificationTick = theBag.getTick();
  }

  private void checkTick() {
    if (modificationTick != theBag.getTick()) {
      throw new ConcurrentModificationException("OSHashBag modified while iterating");
    }
  }

  public boolean hasNext() {
    checkTick();
    if (countRemaining > 0) return true;
    return hashIter.hasNext();
  }

  public Object next() {
    checkTick();
    if (countRemaining > 0) --countRemaining;
    else {
      currentObject = hashIter.next();
      // A count of 3 leaves 2, so the same key comes back twice more before the key iterator
      // advances.
      countRemaining = theBag.duplicateCount(currentObject)-1;
    }
    removed = false;
    return currentObject;
  }

  public void remove() {
    checkTick();
    if (removed) throw new IllegalStateException("OSHashBagIterator.remove");
    removed = true;
    theBag.remove(currentObject);
    // The bag's remove bumps its tick, so the snapshot is refreshed to keep this iterator usable.
    modificationTick = theBag.getTick();
  }

}
