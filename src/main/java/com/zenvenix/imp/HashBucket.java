/*
 * Declares a bucket that sits on two lists (through next and next2) and on one doubly linked
 * chain, with operations that move it between chains and change how its element is held.
 */
package com.zenvenix.imp;

/**
 * Interface to a hash bucket
 */
public interface HashBucket {
    void setNext2(HashBucket bucket);
    void setPrevInChain(HashBucket bucket);
    Object getKey();
    void unchain();
    void makeCached(HashBucket listTail);
    HashBucket getNextInChain();
    void makeHollow();
    Object getElement();
    HashBucket getNext();

    void makeWritable(HashBucket listHead);
    HashBucket getNext2();
    void makeReadable(HashBucket listHead);
    HashBucket getPrevInChain();
    void clearWeakReference();
    void setNext(HashBucket bucket);
    void setNextInChain(HashBucket bucket);
}
