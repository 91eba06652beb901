/*
 * Creates object references that also serve as object table buckets and hold their object
 * strongly. Each Reference keeps its identity (placement, location, normalized type code and array
 * count) in final fields, and its flags and transaction index in plain fields. It also holds the
 * next, next2 and chain links the table uses. The make methods move a bucket between lists by
 * unlinking it first, and element 0 of an array is parked in element0 between saveElement0 and
 * restoreElement0.
 */
package com.zenvenix.imp;

import com.zenvenix.FatalInternalException;
import com.zenvenix.Placement;

/**
 * The reference factory used when weak references are disabled or no weak reference type is
 * known for the JVM. Its references hold their objects strongly, so the object table never
 * releases an entered object while the session is open.
 */
class NonWeakReferenceFactory extends ObjectReferenceFactory {
    public NonWeakReferenceFactory (ObjectManager om) {
	super (om);
    }

    public final ObjectReference create (Object obj, Placement place, int location,
					 int AFTypeCode, int arrayElementCount) {
	// Every call makes a new Reference; nothing here looks up an existing one, so matching is left
	// to equals and hashCode.
	return new Reference (obj, place, location, AFTypeCode, arrayElementCount);
    }

    /**
     * Objects are held strongly, so the object table never releases them.
     */
    public boolean supportsWeakReference () {
	return false;
    }

    /**
     * A reference and its object table bucket in one, with every attribute in a field of its
     * own.
     */
    private static final class Reference implements ObjectReference, ObjectReference.Constants, HashBucket {
	private final Placement place;
	private final int location;
	private final int aftc;
	private final int count;	// -1 for a non-array
	/**
	 * flags holds the bits that ObjRefUtils reads and writes through getFlags and setFlags.
	 */
	private short flags;
	private short txnIndex;
	/**
	 * element is the strong hold on the object; only clearWeakReference drops it.
	 */
	private Object element;
	/**
	 * element0 holds element 0 of an array between saveElement0 and restoreElement0.
	 */
	private Object element0;
	private HashBucket next = null;
	private HashBucket next2 = null;
	private HashBucket nextInChain = null;
	private HashBucket prevInChain = null;

	Reference (Object obj, Placement place, int location, int AFTypeCode, int arrayElementCount) {
	    int rank = Utilities.arrayDimensions (AFTypeCode);
	    element = obj;
	    this.place = place;
	    this.location = location;
	    // The same type codes the weak factories give back: 16 bits for a non-array, and the
	    // rank and element type code for an array.
	    this.aftc = rank == 0 ? AFTypeCode & 0xffff
		: Utilities.makeArrayTypeCode (rank, Utilities.arrayElementTypeCode (AFTypeCode));
	    this.count = rank == 0 ? -1 : arrayElementCount;
	}

	public boolean equals (Placement place, int location, int AFTypeCode) {
	    // Placement is compared by identity, and AFTypeCode must already be in the normalized form
	    // the constructor stores.
	    return this.place == place && this.location == location && this.aftc == AFTypeCode;
	}
	public boolean equals (Object obj) {
	    // Delegating to the other reference's three-argument equals lets any ObjectReference with
	    // the same placement, location and type code compare equal.
	    return obj instanceof ObjectReference &&
		((ObjectReference) obj).equals (place, location, aftc);
	}
	/**
	 * Uses only fields that equals also compares, so equal references hash alike.
	 */
	public int hashCode () {
	    // Example: location 12 and type code 3 hash to 15.
	    return location ^ aftc;
	}
	public int getAFTypeCode () {
	    return aftc;
	}
	public int getArrayDimensions () {
	    return Utilities.arrayDimensions (aftc);
	}
	public int getArrayElementCount () {
	    return count;
	}
	public short getFlags () {
	    return flags;
	}
	public int getLocation () {
	    return location;
	}
	public Placement getPlacement () {
	    return place;
	}
	public short getTxnIndex () {
	    return txnIndex;
	}
	public void setFlags (short flags) {
	    this.flags = flags;
	}
	public void setTxnIndex (short txnIndex) {
	    this.txnIndex = txnIndex;
	}

	/**
	 * Element 0 of an array is set aside while the object is hollow: copied for a rank-1 array
	 * of int- or long-valued elements, moved out of any other array, and left alone for a
	 * string of up to 65,535 characters (type code FTC_osutf8), as the weak factories do.
	 */
	public void saveElement0 (Object obj) {
	    if (keepsElement0 ())
		element0 = Utilities.getElement0AsObject (obj, element0TypeCode ());
	}
	public void restoreElement0 (Object obj) {
	    if (keepsElement0 ()) {
		Utilities.setElement0FromObject (obj, element0TypeCode (), element0);
		// Dropping the saved value means it is no longer held once the array has it back.
		element0 = null;
	    }
	}
	private boolean keepsElement0 () {
	    // count > 0 rules out non-arrays, whose count is -1, and empty arrays, which have no
	    // element 0.
	    return count > 0 && !(getArrayDimensions () == 1 &&
				  Utilities.arrayElementTypeCode (aftc) == TypeCodeConstants.FTC_osutf8 && count <= 65535);
	}
	/**
	 * Arrays of higher rank hold arrays, so their element 0 is an object.
	 */
	private int element0TypeCode () {
	    return getArrayDimensions () == 1 ? Utilities.arrayElementTypeCode (aftc) : 0;
	}

	/**
	 * After this, getElement reports null, as for a collected weak referent.
	 */
	public void clearWeakReference () {
	    element = null;
	}
	public Object getElement () {
	    return element;
	}
	public Object getKey () {
	    // The reference is its own table key, so look-ups rely on the equals and hashCode above.
	    return this;
	}
	public HashBucket getNext () {
	    return next;
	}
	public HashBucket getNext2 () {
	    return next2;
	}
	public HashBucket getNextInChain () {
	    return nextInChain;
	}
	public HashBucket getPrevInChain () {
	    return prevInChain;
	}
	public void setNext (HashBucket bucket) {
	    next = bucket;
	}
	public void setNext2 (HashBucket bucket) {
	    next2 = bucket;
	}
	public void setNextInChain (HashBucket bucket) {
	    nextInChain = bucket;
	}
	public void setPrevInChain (HashBucket bucket) {
	    prevInChain = bucket;
	}

	/**
	 * Moves the bucket to just before listTail.
	 */
	public void makeCached (HashBucket listTail) {
	    // Unlinking first keeps the bucket from sitting in two lists. Example: with A <-> T,
	    // makeCached(T) gives A <-> this <-> T.
	    unchain ();
	    prevInChain = listTail.getPrevInChain ();
	    nextInChain = listTail;
	    listTail.setPrevInChain (this);
	    if (prevInChain != null)
		prevInChain.setNextInChain (this);
	}
	public void makeHollow () {
	    // A hollow bucket is in no list.
	    unchain ();
	}
	/**
	 * Moves the bucket to just after listHead.
	 */
	public void makeReadable (HashBucket listHead) {
	    // Example: with H <-> B, makeReadable(H) gives H <-> this <-> B.
	    unchain ();
	    nextInChain = listHead.getNextInChain ();
	    prevInChain = listHead;
	    listHead.setNextInChain (this);
	    if (nextInChain != null)
		nextInChain.setPrevInChain (this);
	}
	/**
	 * This fails if the referent has been cleared.
	 */
	public void makeWritable (HashBucket listHead) {
	    if (element == null)
		throw new FatalInternalException ("Attempt to make the object " +
						  ObjRefUtils.typedOIDString (this) +
						  " writable, but it has already been cleared");
	    // A writable bucket goes on the given list exactly as a readable one does.
	    makeReadable (listHead);
	}
	public void unchain () {
	    // The neighbours are joined to each other. A bucket in no list has both links null, so
	    // nothing else changes.
	    if (prevInChain != null)
		prevInChain.setNextInChain (nextInChain);
	    if (nextInChain != null)
		nextInChain.setPrevInChain (prevInChain);
	    nextInChain = null;
	    prevInChain = null;
	}
    }
}
