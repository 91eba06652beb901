/*
 * Reads and writes state that every ObjectReference keeps in two places: flag bits in its short
 * flags, and its placement object, from which the cluster, segment, database and their ids are
 * derived. The flag helpers all go through one read-modify-write of getFlags and setFlags, so each
 * one changes only the bits it names. The string helpers build identifiers for messages from those
 * ids and from the type code, and they go to the schema only for user types.
 */
package com.zenvenix.imp;

/**
 * Static helpers on ObjectReferences: the flag bits kept in getFlags, the placement of a
 * reference, and its ids and descriptive strings.
 *
 * A reference's placement is a Cluster for a reference in local form, the Segment for one in
 * exported form (its location is then the export id), and null for the null reference.
 */
public final class ObjRefUtils implements ObjectReference.Constants, TypeCodeConstants {

    private ObjRefUtils() {
    }

    // Flag bits

    private static boolean isSet(ObjectReference ref, int bit) {
        // True if any of the given bits is set, so a mask of several bits asks whether at least
        // one of them is on.
        return (ref.getFlags() & bit) != 0;
    }

    /**
     * Sets or clears one bit and leaves the others as they are.
     */
    private static void setBit(ObjectReference ref, int bit, boolean on) {
        int flags = ref.getFlags();
        // Example: flags 0b0110 with bit 0b0010 turned off give 0b0100; the int result is narrowed
        // back to short for storage.
        ref.setFlags((short) (on ? (flags | bit) : (flags & ~bit)));
    }

    /**
     * Replaces the read and write barrier and cached bits with barrierBits.
     */
    private static void setBarrierBits(ObjectReference ref, int barrierBits) {
        // Example: going from cached to readable clears RB_BIT and CACHED_BIT and sets WB_BIT,
        // while the stale, destroyed and other bits survive.
        int flags = ref.getFlags() & ~(RB_BIT | WB_BIT | CACHED_BIT);
        ref.setFlags((short) (flags | barrierBits));
    }

    public static boolean hasRB(ObjectReference ref) {
        return isSet(ref, RB_BIT);
    }

    public static boolean hasWB(ObjectReference ref) {
        return isSet(ref, WB_BIT);
    }

    public static boolean isCached(ObjectReference ref) {
        return isSet(ref, CACHED_BIT);
    }

    public static boolean isStale(ObjectReference ref) {
        return isSet(ref, STALE_BIT);
    }

    public static boolean isDestroyed(ObjectReference ref) {
        return isSet(ref, DESTROYED_BIT);
    }

    public static boolean isNewlyPersistent(ObjectReference ref) {
        return isSet(ref, NEW_BIT);
    }

    /**
     * A stale or destroyed reference no longer stands for a usable object.
     */
    public static boolean isInvalid(ObjectReference ref) {
        // Either bit on its own makes the reference invalid.
        return isSet(ref, STALE_BIT | DESTROYED_BIT);
    }

    /**
     * True for an exported form, and for a local form that the export map holds together with its
     * exported form. NEWLY_EXPORTED_BIT is not looked at: it outlives the export map entry.
     */
    public static boolean isExportedObject(ObjectReference ref) {
        return isExportedForm(ref) || isSet(ref, HAS_EXPORTED_FORM_BIT);
    }

    public static void setStale(ObjectReference ref) {
        setBit(ref, STALE_BIT, true);
    }

    public static void setDestroyed(ObjectReference ref, boolean destroyed) {
        setBit(ref, DESTROYED_BIT, destroyed);
    }

    public static void setNewlyPersistent(ObjectReference ref, boolean newlyPersistent) {
        setBit(ref, NEW_BIT, newlyPersistent);
    }

    public static void setNewlyExported(ObjectReference ref, boolean newlyExported) {
        setBit(ref, NEWLY_EXPORTED_BIT, newlyExported);
    }

    public static void setHasExportedForm(ObjectReference ref, boolean hasExportedForm) {
        setBit(ref, HAS_EXPORTED_FORM_BIT, hasExportedForm);
    }

    /**
     * The make methods set the barrier state of an object that is not IPersistent, as
     * Persistent.makeCached, makeHollow, makeReadable and makeWritable do for IPersistent objects:
     * cached has both barriers and the cached bit, hollow has both barriers, readable only the
     * write barrier, and writable none. They change the flags only; the table's chains are moved
     * by the caller.
     */
    public static void makeCached(ObjectReference ref) {
        setBarrierBits(ref, RB_BIT | WB_BIT | CACHED_BIT);
    }

    public static void makeHollow(ObjectReference ref) {
        setBarrierBits(ref, RB_BIT | WB_BIT);
    }

    public static void makeReadable(ObjectReference ref) {
        setBarrierBits(ref, WB_BIT);
    }

    public static void makeWritable(ObjectReference ref) {
        // A barrierBits of 0 clears all three bits, leaving the object with no barriers.
        setBarrierBits(ref, 0);
    }

    // Placement and ids

    /**
     * The shared null reference and every reference set to a null field have type code 0.
     */
    public static boolean isNull(ObjectReference ref) {
        // The null check comes first, so getAFTypeCode is never called on a missing reference.
        return ref == null || ref.getAFTypeCode() == FTC_null;
    }

    public static boolean isExportedForm(ObjectReference ref) {
        // A Segment placement marks the exported form; a Cluster or null placement gives false.
        return ref.getPlacement() instanceof Segment;
    }

    /**
     * Returns null, rather than throwing, for a reference that is not in local form.
     */
    public static Cluster getCluster(ObjectReference ref) {
        Object placement = ref.getPlacement();
        return (placement instanceof Cluster) ? (Cluster) placement : null;
    }

    public static Segment getSegment(ObjectReference ref) {
        Object placement = ref.getPlacement();
        if (placement instanceof Cluster) {
            // A local form reaches its segment through its cluster; the null reference's placement
            // falls through to null.
            return ((Cluster) placement).segment;
        }
        if (placement instanceof Segment) {
            return (Segment) placement;
        }
        return null;
    }

    /**
     * Works whether the database is open or not, unlike the public Segment.getDatabase.
     */
    public static Database getDatabase(ObjectReference ref) {
        Segment segment = getSegment(ref);
        return (segment != null) ? segment.getDatabaseInternal() : null;
    }

    public static int getDatabaseId(ObjectReference ref) {
        Database database = getDatabase(ref);
        // Any reference without a segment, such as the null reference, gives NULL_DATABASE_ID.
        return (database != null) ? database.getDatabaseId() : Database.NULL_DATABASE_ID;
    }

    public static int getSegmentId(ObjectReference ref) {
        Segment segment = getSegment(ref);
        // Likewise, NULL_SEGMENT_ID is returned when there is no segment.
        return (segment != null) ? segment.getSegmentId() : Segment.NULL_SEGMENT_ID;
    }

    /**
     * An exported form reports EXPORTED_CLUSTER_ID, the id ObjectManager.getPlacement maps back to
     * the segment.
     */
    public static int getClusterId(ObjectReference ref) {
        Object placement = ref.getPlacement();
        if (placement instanceof Cluster) {
            return ((Cluster) placement).getClusterId();
        }
        if (placement instanceof Segment) {
            return Cluster.EXPORTED_CLUSTER_ID;
        }
        // Only a reference with neither kind of placement reaches this line.
        return Cluster.NULL_CLUSTER_ID;
    }

    public static boolean isTransient(ObjectReference ref) {
        Segment segment = getSegment(ref);
        // A reference with no segment counts as not transient.
        return segment != null && segment.isTransient();
    }

    /**
     * Strings count as arrays.
     */
    public static boolean isArray(ObjectReference ref) {
        return ref.getArrayDimensions() > 0;
    }

    public static int getStorageOffset(ObjectReference ref) {
        // The server of the reference's database computes the offset. The reference must have a
        // segment, since getDatabase gives null otherwise.
        return getDatabase(ref).om.sv.serverGetStorageOffset(ref);
    }

    // Strings for messages and listings

    /**
     * Gives database:segment:cluster:location, for example "3:0:2:1024", or "3:0:-4:17" for an
     * exported form.
     */
    public static String OIDString(ObjectReference ref) {
        // Null references get nullOIDString before any id is looked up.
        if (isNull(ref)) {
            return nullOIDString;
        }
        return getDatabaseId(ref) + ":" + getSegmentId(ref) + ":" + getClusterId(ref) + ":"
            + ref.getLocation();
    }

    /**
     * Gives the Java name of the reference's type, with one "[]" per array dimension; a String
     * element takes up one dimension. A type that cannot be named gives "typecode " and the type
     * code; only the schema look-up of a user type goes to the server.
     */
    public static String typeString(ObjectReference ref) {
        // aft is the full type code, which for an array carries the rank and the element code.
        int aft = ref.getAFTypeCode();
        Database database = getDatabase(ref);
        // Without a database there is no schema manager, so user types then stay unnamed.
        SchemaManager schemaManager =
            (database != null) ? database.om.schemaManager : null;
        String name;
        int dimensions = 0;
        if (Utilities.isArrayTypeCode(aft)) {
            int elementTypeCode = Utilities.arrayElementTypeCode(aft);
            dimensions = Utilities.arrayDimensions(aft);
            // A String element already counts as one dimension, so that dimension is taken back: a
            // String itself prints with no brackets, and a code of dimension 2 gives
            // java.lang.String[].
            if (elementTypeCode == FTC_osutf8) {
                name = "java.lang.String";
                dimensions--;
            } else {
                name = typeName(schemaManager, elementTypeCode);
            }
        } else {
            name = typeName(schemaManager, aft);
        }
        // A name that cannot be found gives the raw code, without any brackets.
        if (name == null) {
            return "typecode " + aft;
        }
        for (int i = 0; i < dimensions; i++) {
            // Example: a user type of dimension 2 gets its schema name followed by [][].
            name += "[]";
        }
        return name;
    }

    /**
     * Predefined codes are named from the tables in TypeCodeConstants; a code with no entry there
     * gives null, as does a user type with no schema to ask.
     */
    private static String typeName(SchemaManager schemaManager, int typeCode) {
        // User type codes start at FTC_First_User_Type and are named by the schema manager.
        if (typeCode >= FTC_First_User_Type) {
            return (schemaManager != null) ? schemaManager.getTypeName(typeCode) : null;
        }
        // The code is checked against both tables so that getPredefinedAFTName is only asked for
        // codes they hold; any other predefined code gives null.
        boolean inTables =
            (typeCode >= 0 && typeCode < primitiveTypeNames.length) ||
            (typeCode >= FTC_Object && typeCode < FTC_Object + knownObjectNames.length);
        return inTables ? Utilities.getPredefinedAFTName(typeCode) : null;
    }

    public static String typedOIDString(ObjectReference ref) {
        if (isNull(ref)) {
            return nullOIDString;
        }
        // Example: a type name, a space and an OID such as 3:0:2:1024.
        return typeString(ref) + " " + OIDString(ref);
    }
}
