package com.zenvenix;

import com.zenvenix.imp.ObjectManager;
import com.zenvenix.imp.Utilities;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

/**
 * The ObjectStore class is the class used by the application to interface to
 * the ObjectStore engine.
 * 
 */
public class ObjectStore implements ObjectStoreConstants
{
    //
    // Constants
    //

    public static int majorRelease = -1;
    /**
     * Like majorRelease above, this field stays -1 unless set from outside. The methods
     * majorRelease() and minorRelease() ask ObjectManager instead of reading these fields.
     */
    public static int minorRelease = -1;

    /** Edition of ObjectStore underlying the Java API. */
    public static final int PSEEdition            = PSE;
    public static final int PSEProEdition         = PSE_PRO;
    public static final int ObjectStoreEdition    = OBJECTSTORE;

    /** Preferences accepted by {@link #useFileNatives(int)}. */
    public static final int fileNativesNone       = 1;
    public static final int fileNativesIfAvailable= 2;
    public static final int fileNativesRequired   = 3;

    /**
     * Each OPEN_* value has the same value as the matching ObjectStoreConstants open mode, so the
     * two names can be used interchangeably.
     */
    public static final int OPEN_UPDATE = UPDATE;
    public static final int OPEN_READONLY = READONLY;
    public static final int OPEN_MVCC = MVCC;
    public static final int OPEN_UPDATE_NON_BLOCKING = UPDATE_NON_BLOCKING;
    public static final int OPEN_READONLY_NON_BLOCKING = READONLY_NON_BLOCKING;
    public static final int OPEN_DEFAULT = DEFAULT;

    /**
     * This flag is only stored and returned here. Nothing in this class passes it to
     * ObjectManager.
     */
    private static boolean lazyWriteLocking = true;

    /** 
     * Never instantiate this class. 
     */
    private ObjectStore() {
    }

    /**
     * Clears from the cache the objects older than the given transaction age.
     */
    public static void clearCache(int transactionAge)
    {
        ObjectManager.clearCache(transactionAge);
    }

    /**
     * Deletes the class with the given name.
     */
    public static void _deleteClass(String classname)
    {
        ObjectManager.deleteClass(classname);
    }

    /**
     * Replaces class versions as specified by the parameter
     * newClassVersions.
     */
    public static void _classBecome(Hashtable newClassVersions)
    {
        ObjectManager.classBecome(newClassVersions);
    }

    public static void _instanceBecome( Object objectToDestroy, Object thisObject )
    {
        ObjectManager.instanceBecome( objectToDestroy, thisObject );
    }

    public static void _renameClass(String realname, String newname)
    {
        ObjectManager.renameClass(realname, newname);
    }

    /**
     * This method does nothing.
     */
    public static void useFileNatives ( int preference )
    {
    }

    /**
     * Returns the transaction age of a cached object.
     * 
     * @param object -
     *            the object which you wish to determine the age.
     * @return age - a unit for comparing relative ages of objects.
     */
    public static int getCachedObjectTxnAge( Object object )
    {
        return ObjectManager.getCachedObjectTxnAge(object);
    }

    /**
     * Retuns an iterator of all objects present in the cache.
     * 
     * @return iterator
     */
    public static Iterator getCachedObjects()
    {
        return ObjectManager.getCachedObjects();
    }

    /**
     * Returns whether lazy write locking is enabled. Defaults to true.
     * 
     * @see #setLazyWriteLocking
     */
    public static boolean getLazyWriteLocking()
    {
        return lazyWriteLocking;
    }

    /**
     * This method returns the installed ObjectStore edition. The return value
     * is one of the public final int fields of class ObjectStore.
     * 
     * @see #PSEEdition
     * @see #PSEProEdition
     * @see #ObjectStoreEdition
     */
    public static int edition()
    {
        // whichProduct()'s value is returned unchanged. The Edition fields cover 1 to 3, but
        // ObjectStoreConstants also defines OBJECTSTORE_NET as 4.
        return ObjectStore.whichProduct();
    }

    /**
     * Returns the major release number of the ObjectStore Java API.
     */
    public static int languageInterfaceMajorRelease()
    {
        return ObjectManager.languageInterfaceMajorRelease();
    }

    /**
     * Returns the minor release number of the ObjectStore Java API.
     */
    public static int languageInterfaceMinorRelease()
    {
        return ObjectManager.languageInterfaceMinorRelease();
    }

    /**
     * Returns a String identifying the ObjectStore Java API.
     */
    public static String languageInterfaceName()
    {
        return ObjectManager.languageInterfaceName();
    }

    /**
     * Returns the major release number of the underlying ObjectStore engine.
     */
    public static int majorRelease()
    {
        return ObjectManager.majorRelease();
    }

    /**
     * Returns the minor release number of the underlying ObjectStore engine.
     */
    public static int minorRelease()
    {
        return ObjectManager.minorRelease();
    }

    /**
     * Returns the product name of the underlying ObjectStore engine.
     */
    public static String productName()
    {
        return ObjectManager.productName();
    }

    /**
     * A synonym of productName().
     * 
     * @see #productName()
     */
    public static String releaseName()
    {
        // This returns exactly what productName() returns.
        return productName();
    }

    /**
     * Returns a String that identifies the storage system being used.
     */
    public static String storageSystemName()
    {
        return ObjectManager.storageSystemName();
    }

    /**
     * Returns an integer representing the product installed.
     */
    public static int whichProduct()
    {
        return ObjectManager.whichProduct();
    }

    /**
     * Clears the cache.
     */
    public static void clearCache()
    {
        ObjectManager.clearCache();
    }

    /**
     * Initialize the ObjectStore engine. Returns true if the ObjectStore
     * engine was successfully initialized, false otherwise.
     */
    public static boolean initialize(String host, Properties initPlist)
    {
        return ObjectManager.initialize(host, initPlist);
    }

    /**
     * Initialize the ObjectStore engine for the given thread.
     */
    public static boolean initialize(Thread oDIthread)
    {
        // A null thread goes to the shared null-argument helper, which names the parameter
        // "targetThread" rather than "oDIthread".
        if (oDIthread == null)
            Utilities.throwNullArgumentException("ObjectStore", "initialize",
                    "targetThread");

        return ObjectManager.initialize(oDIthread);
    }

    /**
     * Determines whether an object has been destroyed.
     */

    public static final boolean isDestroyed(Object obj)
    {
        return ObjectManager.isDestroyed(obj);
    }

    /**
     * Tests whether an Object is stale.
     * 
     * @param obj
     *            object
     * 
     * @return true if stale, else false
     */

    public static final boolean isStale( Object obj )
    {
        return ObjectManager.isStale(obj);
    }

    /**
     * Shutdown the ObjectStore engine.
     */
    public static void shutdown(boolean cleanup)
    {
        ObjectManager.shutdown(cleanup);
    }

    /**
     * Set the mode with which databases and segments are auto opened.
     * 
     * @param value
     *            the open mode, DEFAULT or DISABLE_AUTO_OPEN.
     * @see com.zenvenix.ObjectStoreConstants#DEFAULT
     * @see com.zenvenix.ObjectStoreConstants#READONLY
     * @see com.zenvenix.ObjectStoreConstants#DISABLE_AUTO_OPEN
     */
    public static void setAutoOpenMode( int value )
    {
        ObjectManager.setAutoOpenMode(value);
    }

    public static void setLazyWriteLocking( boolean value )
    {
        lazyWriteLocking = value;
    }

    public static void acquireLock( Object object, int mode, int timeout )
    {
        ObjectManager.acquireLock(object,mode,timeout);
    }

    /**
     * Returns an integer representing the auto open mode.
     * 
     * @return openMode - the mode with which databases and segments are
     *         auto opened.
     * @see com.zenvenix.ObjectStoreConstants#READONLY
     * @see com.zenvenix.ObjectStoreConstants#UPDATE
     */
    public static int getAutoOpenMode()
    {
        return ObjectManager.getAutoOpenMode();
    }

    /**
     * Get the expected number of sessions.
     */
    public static int getNumExpectedSessions()
    {
        return ObjectManager.getNumExpectedSessions();
    }

    /**
     * Fetch an object and the objects it references.
     */
    public static void deepFetch( Object object )
    {
        ObjectManager.deepFetch(object);
    }

    /**
     * Does nothing; Strings need no fetching.
     */
    public static void deepFetch( String s )
    {
    }

    /**
     * Removes an object from the cache. Does nothing for null.
     */
    public static void decache( Object obj )
    {
        // Null is ignored here instead of being passed to ObjectManager.
        if (obj == null) return;
        ObjectManager.decache(obj);
    }

    /**
     * Delete a persistent object, calling its preDestroyPersistent() hook
     * first if it has one.
     */
    public static void destroy(IPersistent obj)
    {
        // The hook runs before ObjectManager.destroy, so it still sees the object intact. A null
        // object skips the hook but still reaches ObjectManager.destroy.
        if (obj != null && obj instanceof IPersistentHooks)
            ((IPersistentHooks) obj).preDestroyPersistent();

        ObjectManager.destroy(obj);
    }

    /**
     * Delete a persistent object, calling its preDestroyPersistent() hook
     * first if it has one.
     */
    public static void destroy(Object obj)
    {
        // Objects that do not implement IPersistentHooks get no hook call. They are still passed
        // to ObjectManager.destroy.
        IPersistentHooks po = (obj instanceof IPersistentHooks) ? (IPersistentHooks) obj
                : null;

        if( po != null )
            po.preDestroyPersistent();

        ObjectManager.destroy(obj);
    }

    /**
     * Dirty a persistent object or array so that its modifications are
     * written back to the database.
     */
    public static void dirty( Object obj )
    {
        // IPersistent objects are dirtied only when their write barrier is set. Arrays are always
        // dirtied. Any other type is silently ignored.
        if (obj instanceof IPersistent)
            dirty( (IPersistent) obj );
        else if (Utilities.isArray( obj ) )
            ObjectManager.dirty(obj);

        // Fall through if object was not Persistent and no arrays were
        // detected. No dirtying required here.
    }

    /**
     * Internal method to perform inline dirtying of an IPersistent object.
     * This method checks the write barrier of the argument object and
     * dirties it if the barrier is set.
     *
     * @param obj an object which is an instanceof IPersistent.
     */
    public static void dirty( IPersistent obj )
    {
        // writeBarrierSet is the write barrier bit of the object state
        if ((obj.ODIgetState() & IPersistent.writeBarrierSet) != 0)
            ObjectManager.dirty(obj);
    }

    /**
     * Always throws com.zenvenix.ObjectException, since Strings cannot be
     * modified.
     */
    public static void dirty(String s)
    {
        // This overload always throws, so calling dirty with a static type of String always fails,
        // even for a non-null String.
        throw new ObjectException("Attempt to call dirty() on a String, which cannot be modified.");
    }

    /**
     * Dirty an array of Objects.
     */
    public static void dirty( Object[] obj )
    {
        // Object arrays are handed to ObjectManager without any barrier test.
        ObjectManager.dirty(obj);
    }

    /**
     * Evict an object from the cache, retaining it as hollow. Does nothing
     * for null.
     */
    public static void evict( Object obj )
    {
        if (obj == null) return;
        // Without a retention state, the object is kept as hollow (RETAIN_HOLLOW, 2).
        ObjectManager.evict(obj, RETAIN_HOLLOW);
    }

    /**
     * retentionState is one of the RETAIN_* values, 1 to 5. Null objects are ignored before it is
     * used.
     */
    public static void evict( Object obj, int retentionState )
    {
        if (obj == null) return;
        ObjectManager.evict(obj,retentionState);
    }

    /**
     * Evict a Persistent.
     *
     * @see com.zenvenix.ObjectStore#evict(Object)
     */

    public static void evict( IPersistent p )
    {
        if (p == null) return;
        ObjectManager.evict(p,RETAIN_HOLLOW);
    }

    public static void evict( IPersistent p, int retentionState )
    {
        if (p == null) return;
        ObjectManager.evict(p,retentionState);
    }

    /**
     * Evict a String.
     */
    public static void evict( String s )
    {
        // Null Strings are ignored. Others are kept hollow, like Objects.
        if (s == null) return;
        ObjectManager.evict(s,RETAIN_HOLLOW);
    }

    public static void evictAll( int retentionState )
    {
        ObjectManager.evictAll(retentionState);
    }

    /**
     * Clear the cache, then evict the object retaining it as stale.
     */
    public static void evictAndForget( Object o )
    {
        // Null returns before the cache is touched.
        if (o == null) return;
        // This clears the whole cache, not just o, and it happens before o is evicted as stale.
        clearCache();
        ObjectManager.evict(o,RETAIN_STALE);
    }

    public static void fetch( IPersistent object )
    {
        // A negative state means the read barrier is set. Both hollow (-126) and cached (-122)
        // states are fetched. A null object throws NullPointerException.
        if (object.ODIgetState() < 0)
            ObjectManager.fetch(object);
    }

    /**
     * Fetches an object, ensuring that its contents are in memory. Only
     * IPersistent objects and arrays are fetched.
     */

    public static void fetch( Object obj )
    {
        // The IPersistent branch goes through the read-barrier test. Arrays are always fetched,
        // and any other type is ignored.
        if (obj instanceof IPersistent)
            fetch((IPersistent) obj);

        else if (Utilities.isArray(obj) )
            ObjectManager.fetch(obj);
    }

    /**
     * Does nothing; Strings need no fetching.
     */
    public static void fetch( String s )
    {
    }

    /**
     * Fetch primitive typed array of bytes.
     */
    public static void fetch( byte[] obj )
    {
        // An empty array is never fetched. Only a first element of 0 triggers a fetch: {0, 5} is
        // fetched and {5, 0} is not. A null array throws NullPointerException.
        if (obj.length > 0 && obj[0] == 0)
            ObjectManager.fetch(obj);
    }

    /**
     * Fetch primitive array of char.
     */
    public static void fetch( char[] obj )
    {
        if (obj.length > 0 && obj[0] == '\0')
            ObjectManager.fetch(obj);
    }

    /**
     * Fetch primitive array of double.
     */
    public static void fetch( double[] obj )
    {
        // NaN never equals 0.0, so an array starting with NaN is not fetched. An array starting
        // with -0.0 is fetched.
        if (obj.length > 0 && obj[0] == 0.0)
            ObjectManager.fetch(obj);
    }

    /**
     * Fetch primitive array of float.
     */
    public static void fetch( float[] obj )
    {
        if (obj.length > 0 && obj[0] == 0.0F)
            ObjectManager.fetch(obj);
    }

    /**
     * Fetch primitive array of integer.
     */
    public static void fetch( int[] obj )
    {
        if (obj.length > 0 && obj[0] == 0)
            ObjectManager.fetch(obj);
    }

    /**
     * Fetch primitive array of long.
     */
    public static void fetch( long[] obj )
    {
        if (obj.length > 0 && obj[0] == 0L)
            ObjectManager.fetch(obj);
    }

    /**
     * Fetch primitive array of short.
     */
    public static void fetch( short[] obj )
    {
        if (obj.length > 0 && obj[0] == 0)
            ObjectManager.fetch(obj);
    }

    /**
     * Fetch primitive array of object.
     */
    public static void fetch( Object[] obj )
    {
        // For object arrays, the trigger is a null first element.
        if (obj.length > 0 && obj[0] == null)
            ObjectManager.fetch(obj);
    }

    /**
     * Fetch primitive typed array of boolean.
     */
    public static void fetch( boolean[] obj )
    {
        // For boolean arrays, the trigger is a false first element.
        if (obj.length > 0 && !obj[0])
            ObjectManager.fetch(obj);
    }

    /**
     * Export an object to assign it an export id.
     * 
     * @param object -
     *            the Object to add to the exports.
     */
    public static void export( Object object )
    {
        if (object == null)
            Utilities.throwNullArgumentException("ObjectStore", "export",
                    "object");

        // NO_EXPORT_ID is passed when the caller names no id. The two-argument export refuses ids
        // of 0 or below, so a caller cannot supply NO_EXPORT_ID that way.
        ObjectManager.export(object, ObjectManager.NO_EXPORT_ID);
    }

    /**
     * Export an object with the given export id.
     * 
     * @param object -
     *            the Object to add to the exports.
     */
    public static void export( Object object, int exportId )
    {
        // A null object and an exportId of 0 or below both go through the same null-argument call,
        // which names "object". Valid ids start at 1.
        if (object == null || exportId <= 0)
            Utilities.throwNullArgumentException("ObjectStore", "export",
                    "object");

        ObjectManager.export(object, exportId);
    }

    /**
     * Get the export id for an exported object.
     * 
     * @param object -
     *            the Object that was added to the exports.
     * 
     * @return the export id int value of the object that was added to the
     *         exports.
     * 
     */
    public static int getExportId( Object object )
    {
        if (object == null)
            Utilities.throwNullArgumentException("ObjectStore", "getExportId",
                    "object");

        return ObjectManager.getExportId(object);
    }

    /**
     * Query to determine whether object has been added to the exports.
     * 
     * @param object -
     *            the Object that we wish to determine whether has been exported.
     * 
     * @return a boolean value of whether the object has been added to the
     *         exports.
     */
    public static boolean isExported( Object object )
    {
        // Unlike export and getExportId, null is passed straight to ObjectManager.
        return ObjectManager.isExported(object);
    }

    /**
     * Query to determine whether object is persistent.
     * 
     * @param object
     *            object
     * 
     * @return a boolean value of whether the object is persistent.
     */
    public static boolean isPersistent( Object object )
    {
        return ObjectManager.isPersistent(object);
    }

    /**
     * Version of isPersistent( Object ) for IPersistent.
     */
    public static boolean isPersistent( IPersistent pp )
    {
        return ObjectManager.isPersistent(pp);
    }

    /**
     * Overload resolution happens at compile time, so a variable typed Persistent reaches this
     * method and not the IPersistent or Object version.
     */
    public static boolean isPersistent( Persistent pp )
    {
        return ObjectManager.isPersistent(pp);
    }

    /**
     * Query to determine whether an array of objects is persistent.
     *
     * @param array the array
     */
    public static boolean isPersistent( Object[] array )
    {
        return ObjectManager.isPersistent(array);
    }

    /**
     * Migrate the specified object to the destination placement.
     */
    public static void migrate( Object object, Placement destinationPlacement,
            boolean exported )
    {
        // Object is checked before placement, so if both are null only the object is reported.
        if (object == null)
            Utilities.throwNullArgumentException("ObjectStore", "migrate",
                    "object");

        if (destinationPlacement == null)
            Utilities.throwNullArgumentException("ObjectStore", "migrate",
                    "placement");

        ObjectManager.migrate(object, destinationPlacement, exported);
    }

    /**
     * Query the placement used for serialization and deserialization.
     * 
     * @return the placement used for serialization and deserialization.
     */
    public static Placement getPlacementForSerialization()
    {
        // The false flag is fixed here, and callers cannot choose another value.
        return ObjectManager.getPlacementForSerialization(false);
    }

    /**
     * Set the placement to be used for serialization and deserialization.
     * 
     * @param placement
     *            Placement to be used for serialization and deserialization.
     */
    public static void setPlacementForSerialization( Placement placement )
    {
        ObjectManager.setPlacementForSerialization(placement);
    }

    /**
     * Set the expected number of sessions.
     */
    public static void setNumExpectedSessions( int numSessions )
    {
        ObjectManager.setNumExpectedSessions(numSessions);
    }

}
