package com.zenvenix;

import com.zenvenix.imp.ObjectReference;

/**
 * IPersistent is the interface implemented by all persistence-capable Java
 * classes. It defines the entry points used by the ODI runtime to
 * initialize, flush and clear the data fields in persistence-capable
 * objects, and to keep track of each object's reference and state flags.
 */
public interface IPersistent
{
    /**
     * The name of this interface.
     */
    public final static String className = "com.zenvenix.IPersistent";
    /**
     * The read barrier is set bit.
     */
    public final static byte readBarrierSet = (byte) 0x82;
    /**
     * Both the readBarrierSet and cachedBit are set.
     */
    public final static byte readBarrierSetAndCached = (byte) 0x86;
    /**
     * The write barrier set bit.
     */
    public final static byte writeBarrierSet = (byte) 0x02;
    /**
     * Both the writeBarrierSet and initializeLazyBit are set.
     */
    public final static byte writeBarrierSetAndLazy = 0x03;
    /**
     * Both the readBarrierSet and the writeBarrierSet are clear.
     */
    public final static byte barriersDown = 0x00;
    /**
     * The barriersDown and initializeLazyBit are set.
     */
    public final static byte barriersDownAndLazy = 0x01;
    /**
     * The cached bit.
     */
    public final static byte cachedBit = 0x04;
    /**
     * The initial value of an object's state.
     */
    public final static byte objectStateInitialValue = (byte) 0x00;
  
    /**
     * Load the attributes for a persistent object.
     *
     * @param genericObject The {@link GenericObject} object that is doing the
     * initialization.
     */
    public void initializeContents(GenericObject genericObject);
    /**
     * Unload the attributes for a persistent object.
     *
     * @param genericObject The {@link GenericObject} object that is performing
     * the flush.
     */
    public void flushContents(GenericObject genericObject);
    /**
     * This method invalidates an object's fields.
     */
    public void clearContents();
    /**
     * This method returns the reference information for an object.
     */
    public ObjectReference ODIgetRef();
    /**
     * This method returns the current object state.
     *
     * The object's state is composed of a set of flags that are recognized
     * by the ODI locking and caching system.
     */
    public byte ODIgetState();
    /**
     * Stores the reference that ODIgetRef() returns.
     */
    public void ODIsetRef(ObjectReference ref);
    /**
     * The state byte combines the flags above: readBarrierSet | cachedBit = 0x82 | 0x04 = 0x86 =
     * readBarrierSetAndCached, and writeBarrierSet | 0x01 = 0x03 = writeBarrierSetAndLazy. 0x82
     * also holds the 0x02 write barrier bit.
     */
    public void ODIsetState(byte state);

}
