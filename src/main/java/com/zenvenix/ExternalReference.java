package com.zenvenix;

import com.zenvenix.imp.ObjectManager;

/**
 * An ExternalReference is an object that can serve as a reference to an
 * object in another database; i.e., an ExternalReference allows you to point
 * from one database to another.
 *
 * An ExternalReference is identified by a database together with a segment
 * id, a cluster id and a location.
 *
 * To create an ExternalReference to an existing placed object, use the
 * {@linkplain #ExternalReference(Object) constructor} that takes an existing
 * Object as its argument.
 * <pre>
 *  Database database =
 *    Database.open("c:\\path\\diffdb.adb", Database.openReadWrite);
 *  Database_Root root = (Database_Root)database.getRoot();
 *
 *  root.myExternalReference = new ExternalReference(root.myObject);
 *
 *  Transaction txn = Transaction.getCurrent();
 *  txn.commit();
 * </pre>
 *
 * You can also create an ExternalReference by using the
 * {@linkplain #ExternalReference(Database, int, int, int) constructor} that
 * takes the segment, cluster and location as its arguments.
 *
 * To obtain the object referred to by an ExternalReference, use the
 * getObject() method.
 * <pre>
 *  Database db = Database.open("c:\\path\\db.adb", Database.openReadWrite);
 *  Database_Root root = (Database_Root)db.getRoot();
 *
 *  // Follow the external reference into the foreign database.
 *
 *  ExternalReference extRef = root.myextref;
 *  Object foreignObject = extRef.getObject();
 * </pre>
 *
 * An ExternalReference can be encoded as a String with {@link #toString()}
 * in the format dbName|segment cluster location, and decoded again with
 * {@link #fromString(String)}.
 */
public class ExternalReference implements Cloneable
{
    /**
     * The three ids share -1 as their null marker, and isNull() requires all three of them plus a
     * null database.
     */
    private static final int NULL_SEGMENTID = -1;
    private static final int NULL_CLUSTERID = -1;
    private static final int NULL_LOCATION = -1;

    /**
     * A null database together with the -1 ids is the null reference, which toString() writes as
     * "NULL".
     */
    private Database database;
    private int segmentId = NULL_SEGMENTID;
    private int clusterId = NULL_CLUSTERID;
    private int location = NULL_LOCATION;

    /**
     * Construct an external reference to a place in a file.
     *
     * @param database  The database to which this external reference refers.
     * @param segmentId The segment id in which this reference points.
     * @param clusterId The segment relative reference to a cluster.
     * @param location An offset in the segment of the object to which this
     *                 external reference points.
     */
    public ExternalReference(Database database,
                             int segmentId,
                             int clusterId,
                             int location)
    {
        // Values are stored as given with no range check; only fromString rejects negative segment
        // and cluster ids.
        this.database = database;
        this.segmentId = segmentId;
        this.clusterId = clusterId;
        this.location = location;
    }

    /**
     * Create an external reference that points to a persistent Object.
     *
     * @param objectRef The persistent object to point at with this
     * external reference.  A null object is treated the same as a null
     * external reference.
     */
    public ExternalReference(Object objectRef)
    {
        // A null argument resets the reference to the null state before ObjectManager sees it.
        setObject(objectRef);
    }

    /**
     * Create an empty (null) external reference.
     */
    public ExternalReference()
    {
        // Goes through setObject(null), so ObjectManager.setExtRef is called even for an empty
        // reference.
        setObject(null);
    }

    /**
     * Test this external reference for equality with another object.
     *
     * @param obj An object to compare to the this external reference.
     *
     * @return true if the object is an external reference to the same place;
     * false otherwise.
     */
    public boolean equals(Object obj) 
    {
        // Anything that is not an ExternalReference, null included, compares unequal.
        if ( obj == null || !(obj instanceof ExternalReference) )
        return false;

        //
        // Compare the segment, cluster, location and database.
        //
        ExternalReference i = (ExternalReference) obj;
        // The cluster id takes part here. Two different Database objects opened on the same path
        // count as the same database.
        return (    i.segmentId == segmentId &&
                i.clusterId == clusterId &&
                    i.location == location &&
                (i.database == database ||
                 i.database.getPath().equals(database.getPath())));
    }

    /**
     * Construct an external reference from an encoded string.
     *
     * Reconstruct an ExternalReference from a String representation.
     *
     * @param encodedString  The string to decode.
     *
     * @return A new ExternalReference equivalent to the encoded string.
     */
    public static ExternalReference fromString(String encodedString)
    {
        String pathname;
        int segmentId = 0;
        int clusterId = 0;
        int position = 0;

        // "NULL" is exactly what toString() writes for a reference with no database.
        if (encodedString.equals("NULL"))
            return new ExternalReference();

        //
        // Parse the encoded string to obtain the path
        //
        int i = encodedString.indexOf('|');
        // The first | ends the path. toString() refuses paths containing |, so this split cannot
        // cut a path in two.
        if (i == -1)
            throw new IllegalArgumentException(
                "Invalid encoded ExternalReference (there is no |): " +
                 encodedString);
        pathname = encodedString.substring(0, i);

        //
        // If there is a segment (this is an object or segment reference)
        // Then parse that too.
        //
        int j = encodedString.indexOf(' ', i+1);
        // A space after the | means a segment id comes first. "a.adb|42" gives segment 0, cluster
        // 0, location 42; "a.adb|3 42" gives segment 3, location 42; "a.adb|3 7 42" gives segment
        // 3, cluster 7, location 42.
        if (j >= 0)
        {
            try
            {
                segmentId = Integer.parseInt(encodedString.substring(i+1, j));
            }
            catch (NumberFormatException e)
            {
                throw new IllegalArgumentException(
                "Invalid encoded ExternalReference (the segment id is " +
                    "not a number): " +
                     encodedString);
            }
            // Segment ids must be zero or more, so the -1 null marker cannot be decoded.
            if (segmentId < 0)
                throw new IllegalArgumentException(
                   segmentId + " is not a valid segment ID");
            // i moves onto the space so that the next field is read from just after it.
            i = j;
            j = encodedString.indexOf(' ', i+1);
            if (j >= 0)
            {
                // If there is a cluster reference then parse that too.
                try
                {
                    clusterId = Integer.parseInt(encodedString.substring(i+1, j));
                }
                catch (NumberFormatException e)
                {
                    throw new IllegalArgumentException(
                    "Invalid encoded ExternalReference (the cluster id is not a number): " +
                     encodedString);
                }
                // EXPORTED_CLUSTER_ID is the only negative cluster id that is accepted.
                if (clusterId < 0 && clusterId != com.zenvenix.imp.Cluster.EXPORTED_CLUSTER_ID)
                    throw new IllegalArgumentException(
                       clusterId + " is not a valid cluster ID");
                // After this, i sits on the last space and everything after it is the location.
                i = j;
             }
        }

        try
        {
            // An empty or non-numeric tail such as "a.adb|" fails here and is reported as
            // IllegalArgumentException.
            position = Integer.parseInt(encodedString.substring(i+1));
        }
        catch (NumberFormatException e)
        {
            throw new IllegalArgumentException(
                "Invalid encoded ExternalReference (the location is " +
                    "not a number): " +
                     encodedString);
        }

        // Decoding opens the database named by the path, so fromString touches the file and not
        // just the string.
        Database dbObj = Database.open(pathname, ObjectStoreConstants.DEFAULT);
        return new ExternalReference(dbObj,
                                     segmentId,
                                     clusterId,
                                     position);
    }

    /**
     * Obtain the cluster id component of this external reference.
     *
     * @return The cluster id component of this external reference.
     */
    public int getClusterId()
    {
        return clusterId;
    }

    /**
     * Obtain the database component of this external reference.
     *
     * @return The database component of this external reference.
     */
    public Database getDatabase()
    {
        return database;
    }

    /**
     * Obtain the location component of this external reference.
     *
     * @return The location component of this external reference.
     */
    public int getLocation()
    {
        return location;
    }

    /**
     * Obtain the target object from an external reference.
     *
     * @return The object referred to by this external reference. 
     */
    public Object getObject()
    {
        // The target object is resolved through ObjectManager. This class only holds the
        // coordinates.
        return ObjectManager.getExtRef(this);
    }

    /**
     * Obtain the segment component of this external reference.
     *
     * @return The segment component of this external reference.
     */
    public int getSegmentId()
    {
        return segmentId;
    }

    /**
     * Returns a hash code value for the
     * object. By designing the hashCode to use the database, segmentid and
     * location we have designed it so that the context of the
     * object is used to determine the hashCode.
     *
     * @return  a hash code value for this
     * object.
     */
    public int hashCode()
    {
        // A null database contributes 0. The cluster id is left out, so references that differ
        // only in cluster share a hash. Example: id 0, segment 3, location 5 gives 3 ^ 5 = 6.
        int databaseId = database == null ? 0 :
            ((com.zenvenix.imp.Database)database).getDatabaseId();
        return databaseId ^
            segmentId ^ location;
    }

    /**
     * Return whether this ExternalReference is a null reference or not.
     *
     * @return True if this ExternalReference is a null reference; false
     * otherwise.
     */
    public boolean isNull()
    {
        // All four parts must hold their null values. A null database with ids still set does not
        // count as null.
        return (database == null &&
            segmentId == NULL_SEGMENTID &&
            clusterId == NULL_CLUSTERID &&
            location == NULL_LOCATION);
    }

    /**
     * Set the cluster id component of a persistent reference.
     *
     * @param newClusterId A new cluster id.
     */
    public void setClusterId(int newClusterId)
    {
        clusterId = newClusterId;
    }

    /**
     * Set the database component of a persistent reference.
     *
     * @param newDb A new database.
     */
    public void setDatabase(Database newDb)
    {
        database = newDb;
    }

    /**
     * Set the location component of the external reference.
     *
     * @param newLocation The new location component for the reference.
     */
    public void setLocation(int newLocation)
    {
        location = newLocation;
    }

    /**
     * Set this external reference to null.
     */
    public void setNull()
    {
        database = null;
        segmentId = NULL_SEGMENTID;
        clusterId = NULL_CLUSTERID;
        location = NULL_LOCATION;
    }

    /** 
     * Set the target object of the external reference. 
     *
     * @param ref The target object. A null input first resets this
     *        reference with setNull().
     */
    public void setObject(Object ref)
    {
        // For null, the fields are cleared first, and then setExtRef is still called with null.
        if (ref == null)
            setNull();
        ObjectManager.setExtRef(ref, this, false);
    }

    /**
     * Set the database segment component of the external reference.
     *
     * @param newSegmentId The new segment component for the reference.
     */
    public void setSegmentId(int newSegmentId)
    {
        segmentId = newSegmentId;
    }

    /**
     * Return the string representation of this external reference.
     *
     * @return The string representation of this external reference.
     */
    public String toString()
    {
        // Only the database is tested, so a null database writes "NULL" whatever the ids hold.
        if (database == null)
            return "NULL";

        String dbPath = database.getPath();
        // The | separates the path from the ids, so it cannot appear in the path
        if (dbPath.indexOf('|') != -1)
            throw new ObjectStoreException(
                "Cannot encode a pathname with a | in it: " + dbPath);
        // Segment 0 and cluster 0 give "a.adb|42". Any other pair writes all three numbers,
        // e.g. "a.adb|0 7 42" or "a.adb|3 7 42".
        if (segmentId == 0 && clusterId == 0)
            return dbPath + "|" + location;
        else
            return dbPath + "|" + segmentId + " " + clusterId + " " + location;
    }
}
