/*
 * A mutable ObjectReference whose placement, location, type code, element count and flags can be
 * rewritten in place. It can be filled from another reference, from database, segment and cluster
 * numbers, or from an encoded record in a journal buffer. Its equality and hash rules match
 * CompactReference, so one instance can be refilled and used to look up stored references. The
 * transaction-index and element-0 operations are not supported and throw FatalInternalException.
 */
package com.zenvenix.imp;

import com.zenvenix.FatalInternalException;
import com.zenvenix.Placement;

public final class MutatingObjRef implements ObjectReference, ObjectReference.Constants {
    
    public int location;
    public Placement place;
    /**
     * Until it is set, the type code is FTC_unknown and the count is -1, meaning no array length.
     */
    public int AFTypeCode = TypeCodeConstants.FTC_unknown;
    public int arrayElementCount = -1;
    /**
     * setAttributes and setFullLocation use this to turn numbers into placements. Only the three
     * placement constructors set it; the no-argument and copying constructors leave it null.
     */
    private ObjectManager om;
    
    short flags;

    MutatingObjRef(   ) {
    }

    MutatingObjRef( Placement place, int loc, int AFTypeCode ) {
        this.place = place;
        this.location = loc;
        this.AFTypeCode = AFTypeCode;
        // The placement's session is taken as the ObjectManager; the cast throws
        // ClassCastException for any other session type.
        this.om = (ObjectManager)place.getSession();
    }

    MutatingObjRef( Placement place, int loc, int AFTypeCode, 
                    int arrayElementCount ) {
        this.place = place;
        this.location = loc;
        this.AFTypeCode = AFTypeCode;
        this.arrayElementCount = arrayElementCount;
        this.om = (ObjectManager)place.getSession();
    }

    MutatingObjRef( ObjectManager om, Placement place, int loc, int AFTypeCode ) {
        this.place = place;
        this.location = loc;
        this.AFTypeCode = AFTypeCode;
        this.om = om;
    }

    MutatingObjRef( ObjectReference or ) {
        this.set( or );
    }

    public boolean equals( Placement place, int location, int AFTypeCode ) {
        return this.place == place 
            && this.location == location
            && this.AFTypeCode == AFTypeCode;
    }
        
    public boolean equals( Object o ) {
        ObjectReference that;
        try {
            that = (ObjectReference)o;
        }
        catch(ClassCastException e) {
            return false;
        }
        // Delegating to the other reference makes equality symmetric with CompactReference and its
        // subclasses.
        return that.equals( place, location, AFTypeCode );
    }
        
    public final int getAFTypeCode() { return AFTypeCode; }
    public final int getArrayDimensions() { return Utilities.arrayDimensions(AFTypeCode); }
    public final int getArrayElementCount() { return arrayElementCount; }
    public final short getFlags() { return flags; }
    public final int getLocation() { return location; }
    public final Placement getPlacement() { return place; }

    public short getTxnIndex() { 
        throw new FatalInternalException(
          "getTxnIndex called for MutatingObjectReference"); 
    }
    
    public int hashCode() {
        // Same formula as CompactReference, so equal references from either class hash alike.
        return location ^ AFTypeCode;
    }
    
    public void restoreElement0( Object o ) { 
        throw new FatalInternalException("restoreElement0 called for MutatingObjectReference"); 
    }
        
    public void saveElement0( Object o ) { 
        throw new FatalInternalException("saveElement0 called for MutatingObjectReference"); 
    }

    /**
     * Copies five attributes but not om, which keeps whatever value it had.
     */
    public final void set( ObjectReference or ) {
        this.place = or.getPlacement();
        this.location = or.getLocation();
        this.AFTypeCode = or.getAFTypeCode();
        this.arrayElementCount = or.getArrayElementCount();
        this.flags = or.getFlags();
    }

    public void setAFTypeCode( int AFTypeCode ) {
        this.AFTypeCode = AFTypeCode; 
    }

    public final void setAttributes(int databaseId, int segmentId, int clusterId, int location, int AFTypeCode, int arrayElementCount) {
        // Type code FTC_null encodes a null reference: place cleared, location 0, count -1; flags
        // are left alone.
        if (AFTypeCode == TypeCodeConstants.FTC_null) {
            setObjectId(null, 0);
            setAFTypeCode(TypeCodeConstants.FTC_null);
            this.arrayElementCount = -1;
        }
        else {
            // The three numbers are resolved to a placement through om.
            this.place = om.getPlacement(databaseId, segmentId, clusterId);
            this.location = location;
            this.AFTypeCode = AFTypeCode;
            this.arrayElementCount = arrayElementCount;
        }
    }

    public final void setAttributes( byte[] journalBuffer, int pos ) {
        ObjectAccess oA = om.objectAccess;
        // Each number is decoded by om's ObjectAccess from the same buffer position. Flags are not
        // changed.
        setObjectId(om.getPlacement( oA.decodeObjRefDatabaseId( journalBuffer, pos ),
                                     oA.decodeObjRefSegmentId( journalBuffer, pos ),
                                     oA.decodeObjRefClusterId( journalBuffer, pos )
                             ),
                    oA.decodeObjRefLocation( journalBuffer, pos )
                    );
        this.AFTypeCode = oA.decodeObjRefTypeCode( journalBuffer, pos );
        // An element count is decoded only for array type codes; any other type code sets it to
        // -1.
        if (Utilities.arrayDimensions(AFTypeCode) > 0) {
            this.arrayElementCount = oA.decodeObjRefArrayElementCount(journalBuffer, pos);
        } 
        else {
            this.arrayElementCount = -1;        
        }
    }

    public final void setFlags( short flags ) { this.flags = flags; }

    public void setFullLocation( int databaseNumber, int segmentNumber, int clusterNumber, int location ) {
        com.zenvenix.Database db = om.getDatabase( databaseNumber );
        com.zenvenix.Segment seg = db.getSegment( segmentNumber );
        // For a transient segment or an exported cluster, the segment itself becomes the
        // placement; any other cluster number is looked up in the segment. The type code, count
        // and flags are left as they were.
        if (segmentNumber == Segment.TRANSIENT_SEGMENT_ID || clusterNumber == Cluster.EXPORTED_CLUSTER_ID) {
            this.place = (Placement)seg;
        }
        else {
            this.place = (Placement)((Segment)seg).getClusterInternal( clusterNumber );
        }
        this.location = location;
    }
    
    public void setLocation( int location ) { this.location = location; }

    public final void setObjectId(Placement place, int location) {
        this.place = place;
        this.location = location;
    }
        
    public void setPlacement( Placement placement ) { this.place = placement; }
    
    public void setTxnIndex( short txnIndex ) { 
        throw new FatalInternalException(
            "setTxnIndex called for MutatingObjectReference"
            ); 
    }

}
