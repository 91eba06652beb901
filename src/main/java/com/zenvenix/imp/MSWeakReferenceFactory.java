/*
 * Builds the ObjectReference for a stored object, picking the smallest record that can hold its
 * placement, location, type code, array shape and saved element 0. create() chooses the form from
 * the dimension count decoded from the type code and from the element count. Plain objects get
 * CompactReference, which packs a transaction index, flags and a 16-bit type code into one int.
 * Arrays get a subclass that adds either a packed word of dimensions and length or, for very large
 * counts, separate int fields. Every reference is also a BucketImpl, a weak reference that serves
 * as a hash bucket, and its strongRef keeps the object reachable while it is writable.
 */
package com.zenvenix.imp;

import com.ms.vm.WeakReference;
import com.zenvenix.Placement;

/**
 * MSWeakReferenceFactory handles references for Microsoft implementations of
 * Java.  The reference type is the most efficient possible
 * for the overwhelming majority of cases, the only exceptions being large
 * and multidimensional arrays.  The references keep a copy of the first
 * element of an array, so that Transient arrays that have a nontransient
 * element 0 will not be mistaken for existing on disk.
 */
public class MSWeakReferenceFactory extends ObjectReferenceFactory {

    public MSWeakReferenceFactory( ObjectManager om ) {
        super( om );
    }

    public final ObjectReference create(Object obj, Placement place,
                                        int location, int AFTypeCode,
                                        int arrayElementCount) {
        // The dimension count drives every choice below; zero means a non-array type, which needs
        // no length and no saved element 0.
        int arrayDimensions = Utilities.arrayDimensions(AFTypeCode);

        if (arrayDimensions == 0) {
            return new CompactReference(obj, place, location, AFTypeCode);
        }
        // now it is for sure an array.

        if (arrayElementCount > ArrayReference.MaximumElementCount) { // big enough to not fit in 24 bits
            // Here the count and the dimensions get their own int fields, so any size fits.
            // CompactReference keeps only the low 16 bits of the type code.
            return new GeneralReference(obj, place, location,
                                        AFTypeCode, arrayElementCount,
                                        arrayDimensions);
        } 

        if (arrayDimensions == 1) { // not a 2d array
            // Only one-dimensional arrays get the specialised forms. A two-dimensional int array,
            // for example, falls through to ObjectArrayReference.
            int elementTypeCode = Utilities.arrayElementTypeCode(AFTypeCode);
            // string elements, with a length that fits in 16 bits
            if (elementTypeCode == TypeCodeConstants.FTC_osutf8 && arrayElementCount <=
                StringReference.MaximumElementCount) {
                // StringReference stores the element count in the 16-bit type-code slot, so the
                // passed type code is not kept. Example: a 300-element utf8 array stores 300
                // there.
                return new StringReference(obj, place,
                                           location,
                                           AFTypeCode, arrayElementCount);
            }
            // Elements valid as int keep element 0 as an int, elements valid as long keep it as a
            // long, and any other one-dimensional element type ends at ObjectArrayReference.
            if (Utilities.isElementValidAsInt(elementTypeCode)) {
                return new IntArrayReference(obj, place,
                                             location,
                                             AFTypeCode, 
                                             arrayElementCount);
            }
            if (Utilities.isElementValidAsLong(elementTypeCode)) {
                return new LongArrayReference(obj, place,
                                              location,
                                              AFTypeCode,
                                              arrayElementCount);
            }
        }

        // Else element 0 is kept as an Object
        return new ObjectArrayReference(obj, place,
                                        location,
                                        AFTypeCode, arrayElementCount);
    }

    /**
     * Another implementation of ObjectReference.
     */
    static class CompactReference
        extends BucketImpl
        implements ObjectReference, ObjectReference.Constants {

        ////////////////////////////////////////////////////////////////////////
        // public constants
        ////////////////////////////////////////////////////////////////////////

        // Offset and width specify the layout of TxnFlagsAFT:
        // | Transaction index (high byte) | Residual flags (byte) | AF Type Code (low 16 bits) |
        static final int AFTWidth = 16;
        static final int AFTOffset = 0;
        /**
         * With these widths AFTMask is 0x0000FFFF, FlagsMask is 0x00FF0000 and TxnMask is
         * 0xFF000000, so the three packed fields never overlap.
         */
        static final int AFTMask = (1 << AFTWidth) - 1;
        static final int FlagsWidth = 8;
        static final int FlagsOffset = AFTOffset + AFTWidth;
        static final int FlagsMask = (1 << FlagsWidth) - 1 << FlagsOffset;
        static final int TxnWidth = 8;
        static final int TxnOffset = FlagsOffset + FlagsWidth;
        static final int TxnMask = (1 << TxnWidth) - 1 << TxnOffset;
        
        // AFType code for CompactReference (ArrayOf Void)
        static final int ArrayAFTBox = Utilities.makeArrayTypeCode(1, 0);

        // -- Instance Data -------------
        protected int TxnFlagsAFT;
        /**
         * Place and location are final. Together with the type code they make up the identity that
         * equals and hashCode use.
         */
        private final Placement place;
        private final int location;
        // -------------------------------
    
        public final Placement getPlacement() {
            return place;
        }

        public final int getLocation() {
            return location;
        }

        public final boolean equals( Placement place, 
                                     int location, 
                                     int AFTypeCode ) {
            // Placements are compared by identity, not by equals.
            return this.place == place && 
                this.location == location && 
                getAFTypeCode() == AFTypeCode;
        }

        /**
         * Equality goes through the other reference's three-argument equals, so a MutatingObjRef
         * and a CompactReference with the same placement, location and type code compare equal in
         * both directions. An argument that is not an ObjectReference gives false through the
         * caught ClassCastException.
         */
        public final boolean equals(Object o) {
            ObjectReference that;
            try {
                that = (ObjectReference)o;
            }
            catch(ClassCastException e) {
                return false;
            }
            return that.equals(this.place,  
                               this.location, 
                               this.getAFTypeCode());
        }

        public final int hashCode() {
            // Example: location 0x40 with type code 0x12 hashes to 0x52. MutatingObjRef hashes the
            // same way, so a refilled instance can look up a stored reference.
            return this.location ^ this.getAFTypeCode();
        }
    
        public final short getTxnIndex() {
            // The unsigned shift keeps the result in 0..255 even when the top bit of the word is
            // set.
            return (short)((TxnFlagsAFT&TxnMask)>>>TxnOffset);
        }
        
        public final void setTxnIndex(short txnIndex) {
            // Only the low 8 bits of txnIndex survive the shift by 24: a stored 300 reads back
            // as 44, and -1 as 255.
            TxnFlagsAFT = txnIndex << TxnOffset | TxnFlagsAFT&~TxnMask;
        }
        
        public final short getFlags() {
            return (short)((TxnFlagsAFT&FlagsMask)>>>FlagsOffset);
        }
    
        public final void setFlags(short flags) {

            // Example: flags 3 stores 0x00030000, and the type-code and transaction-index bits
            // keep their values.
            TxnFlagsAFT = flags << FlagsOffset | TxnFlagsAFT&~FlagsMask;
        }

        public int getAFTypeCode() {
            // Subclasses override this to rebuild array or string codes; the base form returns
            // only the low 16 bits.
            return TxnFlagsAFT&AFTMask;
        }
        
        public int getArrayElementCount() {
            // -1 marks a reference with no array length.
            return -1;
        }
    
        public int getArrayDimensions() {
            return 0;
        }
    
        CompactReference(Object obj, Placement place,
                         int location, int AFTypeCode) {
            super(obj);
                    this.place = place;
    
                    this.location = location;
            // Only the low 16 bits of the type code are stored, so the flags and the transaction
            // index start at zero.
            TxnFlagsAFT = AFTypeCode&AFTMask;
        }

        // nothing to save for this type
        public void saveElement0( Object obj ) {}
        // nothing to restore for this type
        public void restoreElement0( Object obj ) {}
    }

    /**
     * Adds one int to CompactReference that packs the dimension count (top 8 bits) and the element
     * count (low 24 bits). The inherited 16-bit slot here holds the element type code, not the
     * array's type code.
     */
    static class ArrayReference extends CompactReference {
            
        ////////////////////////////////////////////////////////////////////////
         // public constants
        ////////////////////////////////////////////////////////////////////////
    
        // Offset and width specify the layout of ADimsLength:
        // | Dimensions (high byte) | Array Length (low 24 bits) |
        static final int ALengthWidth = 24;
        static final int ALengthOffset = 0;
        static final int ALengthMask = (1 << ALengthWidth) - 1;
        static final int ADimsWidth = 32 - ALengthWidth;
        static final int ADimsOffset = ALengthOffset + ALengthWidth;
        static final int ADimsMask = (1 << ADimsWidth) - 1 << ADimsOffset;
        /**
         * 16,777,215 is the largest count the 24-bit field holds; create() sends larger arrays to
         * GeneralReference.
         */
        static final int MaximumElementCount = (1 << ALengthWidth) - 1;
    
        // -- Instance Data --------------
        protected int ADimsLength;
        // -------------------------------
    
        public int getArrayElementCount() {
            return ADimsLength&ALengthMask;
        }
            
        ArrayReference(Object obj, Placement place,
                       int location, int AFTypeCode,
                       int arrayElementCount) {
        // The inherited slot receives the element type code. getAFTypeCode below rebuilds the
        // array code from that code and the stored dimension count.
        super(obj,  place, location,
              Utilities.arrayElementTypeCode(AFTypeCode));
            // The count is ORed in without a mask, which relies on create() having checked it
            // against MaximumElementCount. Example: 2 dimensions and 10 elements give 0x0200000A.
            ADimsLength = 
                Utilities.arrayDimensions(AFTypeCode) << ADimsOffset | 
                arrayElementCount;
        }
    
        public int getArrayDimensions() {
            return (ADimsLength&ADimsMask)>>>ADimsOffset;
        }
    
        public int getAFTypeCode() {
            int dims = (ADimsLength&ADimsMask)>>>ADimsOffset;
            // For one dimension the array code is rebuilt by ORing the element code with
            // ArrayAFTBox. Any other dimension count goes through makeArrayTypeCode.
            if (dims == 1) {
                            return super.getAFTypeCode() | CompactReference.ArrayAFTBox;
                    } else {
                return Utilities.makeArrayTypeCode(dims, super.getAFTypeCode());
            }
        }
    }

    /**
     * Keeps element 0 of a one-dimensional array whose elements are valid as an int.
     */
    static class IntArrayReference extends ArrayReference {
         // -- Instance Data --------------
        protected int element0;
        // -------------------------------

        IntArrayReference(Object obj,
                           Placement place,
                           int location,
                           int AFTypeCode,
                           int arrayElementCount)
        {
            super( obj, place, location,
                   AFTypeCode, arrayElementCount
                   );
        }
         
        public void saveElement0(Object obj) {
            // An empty array has no element 0, so save does nothing and restore leaves the array
            // untouched.
            if (this.getArrayElementCount() != 0) {
                // The element type is derived from the rebuilt array type code, not read from the
                // stored slot directly.
                element0 = Utilities.getElement0AsInt(obj, Utilities.arrayElementTypeCode(getAFTypeCode()));
            }
        }
            
        public void restoreElement0(Object obj) {
            if (this.getArrayElementCount() != 0) {
                Utilities.setElement0FromInt(obj, 
                                             Utilities.arrayElementTypeCode(this.getAFTypeCode()),
                                             element0);
            }
        }
    
    }

    /**
     * Same as IntArrayReference, for elements that are valid as a long.
     */
    static class LongArrayReference extends ArrayReference {
         // -- Instance Data --------------
        protected long element0;
        // -------------------------------

        LongArrayReference(Object obj,
                           Placement place,
                           int location,
                           int AFTypeCode,
                           int arrayElementCount)
        {
            super( obj, place, location, AFTypeCode, arrayElementCount);
        }
            
        public void saveElement0(Object obj) {
            if (this.getArrayElementCount() != 0) {
                element0 = Utilities.getElement0AsLong(obj, Utilities.arrayElementTypeCode(getAFTypeCode()));
            }
        }
            
        public void restoreElement0(Object obj) {
            if (this.getArrayElementCount() != 0) {
                Utilities.setElement0FromLong(obj, 
                                              Utilities.arrayElementTypeCode(this.getAFTypeCode()),
                                              element0);
            }            
        }
    
    }

    /**
     * Keeps element 0 as an Object, for any array that create() does not give a more specific
     * form.
     */
    static class ObjectArrayReference extends ArrayReference {
         // -- Instance Data --------------
        protected Object element0;
        // -------------------------------

        ObjectArrayReference(Object obj,
                             Placement place,
                             int location,
                             int AFTypeCode,
                             int arrayElementCount)
        {
            super(obj, place, location, AFTypeCode, arrayElementCount);
        }
            
        public void saveElement0(Object obj) {
            // The cast needs an Object array. Multidimensional arrays of primitives qualify,
            // because their elements are themselves arrays.
            Object [] objects = ((Object[])obj);
            if (objects.length != 0) {
                element0 = objects[0];
                // Element 0 is cleared in the array itself after it is copied, so calls must come
                // in pairs: a restore with no earlier save writes null into element 0.
                objects[0] = null;
            }
        }
            
      public void restoreElement0(Object obj) {
          Object [] objects = ((Object[])obj);
          if (objects.length != 0) {
              objects[0] = element0;
              // Clearing the field drops this reference's hold on the element once the element is
              // back in the array.
              element0 = null;
          }
        }

    }

    
    static final class StringReference extends CompactReference {
        /**
         * 65,535: the largest count that fits in the 16-bit type-code slot.
         */
        final static int MaximumElementCount = (1 << AFTWidth) - 1;
            
        public int getArrayElementCount() {
            // The type-code slot holds the element count, so the count is read back from there.
            return super.getAFTypeCode();
        }
    
        StringReference(Object obj,
                        Placement place,
                        int location,
                        int AFTypeCode,
                        int arrayElementCount)
        {
            // The element count is passed where the type code normally goes.
            super(obj,
                  place,
                  location,
                  arrayElementCount);
        }
            
        public int getAFTypeCode() {
            // Every StringReference reports the same string type code, whatever array type code
            // create() received.
            return Utilities.stringTypeCode;
        }
    
        public int getArrayDimensions() {
            return 1;
        }
    
    }

    
    /**
     * Holds the count and the dimension count as full ints, for arrays whose count is too large
     * for ArrayReference's 24-bit field.
     */
    static final class GeneralReference extends CompactReference {
        private final int arrayElementCount;
        private final int arrayDimensions;
    
        public final int getArrayElementCount() {
            return arrayElementCount;
        }
            
        GeneralReference(Object obj,
                         Placement place,
                         int location,
                         int AFTypeCode,
                         int arrayElementCount,
                         int arrayDimensions)
        {
            // The low 16 bits of the full array type code go into the slot, not the element type
            // code that ArrayReference stores.
            super(obj,
                  place,
                  location,
                  AFTypeCode&AFTMask);
            this.arrayElementCount = arrayElementCount;
            this.arrayDimensions = arrayDimensions;
        }
            
        /**
         * Element 0 is kept as an Object, whatever the element type.
         */
        Object element0;
    
        public void saveElement0(Object obj) {
            // Uses the stored 16-bit code, not the rebuilt array code. No empty check is needed,
            // because create() builds this class only for counts above 16,777,215.
            element0 = Utilities.getElement0AsObject(obj, super.getAFTypeCode());
        }
            
        public void restoreElement0(Object obj) {
            Utilities.setElement0FromObject(obj, 
                                            super.getAFTypeCode(),
                                            element0);
        }
    
        public int getAFTypeCode() {
            // The array code is rebuilt the same way as in ArrayReference, but from the separately
            // stored dimension count.
            if (arrayDimensions == 1) {
                            return super.getAFTypeCode() | CompactReference.ArrayAFTBox;
                    } else {
                return Utilities.makeArrayTypeCode(arrayDimensions, super.getAFTypeCode());
            }
        }
    
        public int getArrayDimensions() {
            return arrayDimensions;
        }
    
    }

/**
 * A weak reference to the object that also acts as a hash bucket. Next and next2 link it into two
 * lists, and nextInChain and prevInChain link it into at most one doubly linked chain at a time.
 */
private static class BucketImpl extends WeakReference implements HashBucket {
        
        /**
         * Not null only from makeWritable until makeReadable or makeHollow. While set, it holds
         * the object strongly so the collector cannot reclaim it.
         */
        Object strongRef = null;
        private HashBucket next = null;
        private HashBucket next2 = null;
        private HashBucket nextInChain = null;
        private HashBucket prevInChain = null;

        // base part of the bucket
        
        public HashBucket getNext() {
            return next;
        }
        
        public HashBucket getNext2() {
            return next2;
        }
        
        public void setNext2(HashBucket bucket) {
            next2 = bucket;
        }
        
        public void setNext(HashBucket bucket) {
            next = bucket;
        }

        // chained part of the bucket
        
        public HashBucket getNextInChain() {
            return nextInChain;
        }
        
        public void setNextInChain(HashBucket bucket) {
            nextInChain = bucket;
        }
        
        public HashBucket getPrevInChain() {
            return prevInChain;
        }
        
        public void setPrevInChain(HashBucket bucket) {
            prevInChain = bucket;
        }
        
        BucketImpl (Object key) {
            super(key);
        }

        //
        // State transitions are defined four below methods
        //

        // makeWritable = "bring to front"
        // makeCached = "bring to end"
        // makeReadable == "remove from cache (done by moving to hollow chain)"

        private void makeChained(HashBucket listHead) {
            // Unlinking first keeps the bucket in at most one chain, so a move never leaves an old
            // neighbour still pointing here.
            unchain();  // once is enough, but not too costly and safer

            HashBucket head = listHead;
            // Inserts right after listHead: the chain becomes head, this, then the old first
            // entry.
            nextInChain = head.getNextInChain();
            prevInChain = head;
            head.setNextInChain(this);
            if (nextInChain != null) nextInChain.setPrevInChain(this);
        }

       private void makeChainedAtTail(HashBucket listTail) {
            unchain();  // once is enough, but not too costly and safer

            HashBucket tail = listTail;
            // Inserts just before listTail, which acts as an end marker, so this bucket becomes
            // the last entry before it.
            prevInChain = tail.getPrevInChain();
            nextInChain = tail;
            tail.setPrevInChain(this);
            if (prevInChain != null) prevInChain.setNextInChain(this);
        }
        
        public void makeWritable(HashBucket listHead) {
            // save the strong reference and put the object on the writable list
            strongRef = getReferent();
            // move to the writable list
            makeChained(listHead);
        }

        public final void makeCached(HashBucket listTail) {
            makeChainedAtTail(listTail);
        }
        
        public void makeReadable(HashBucket listHead) {
            // drop the strong reference
            strongRef = null;
            // move to the given list
            makeChained(listHead);
        }

        /**
         * Drops the strong reference and leaves the chain, but keeps the weak referent and the
         * next and next2 links.
         */
        public void makeHollow() {
            this.strongRef = null;
            unchain();
        }

        public Object getElement() {
            return getReferent();
        }

        /**
         * After this, getElement returns null.
         */
        public final void clearWeakReference() {
            this.setReferent(null);
        }
        
        /**
         * The bucket is its own key, so keys compare through the ObjectReference equals and
         * hashCode of the subclass.
         */
        public Object getKey() { return this; }
        
        /**
         * On a bucket that is not in a chain this does nothing, which lets makeChained call it
         * unconditionally.
         */
        public void unchain() {
            if (prevInChain != null) prevInChain.setNextInChain(nextInChain);
            if (nextInChain != null) nextInChain.setPrevInChain(prevInChain);
            prevInChain = nextInChain = null;
        }
        
    }
}
