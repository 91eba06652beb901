/*
 * Connects the Java object layer to a native storage engine for one session: most methods unpack
 * an ObjectReference's placement (database, segment and cluster id) and location into plain ints
 * and pass them to a matching native method. initialize must run before any native call, because
 * it loads the native libraries chosen by librariesToLoad and then starts the native session.
 * validate and validateFullLazyRef catch a closed database, auto-open it according to
 * ObjectStore's auto-open mode and retry once. checkCachedObjectValid keeps a one-entry page cache
 * in the last* fields and lastResult, and getFullLazyReference reuses the results buffer, so both
 * carry state from one call to the next. Factory methods hand out this package's Database,
 * Transaction and GenericObject and the collection classes.
 */
package com.zenvenix.imp.dbms.sp;

import com.zenvenix.DatabaseNotFoundException;
import com.zenvenix.DatabaseNotOpenException;
import com.zenvenix.FatalApplicationException;
import com.zenvenix.LockTimeoutBlocker;
import com.zenvenix.LockTimeoutException;
import com.zenvenix.ObjectException;
import com.zenvenix.ObjectNotFoundException;
import com.zenvenix.ObjectStore;
import com.zenvenix.ObjectStoreException;
import com.zenvenix.Session;
import com.zenvenix.imp.Cluster;
import com.zenvenix.imp.DatabaseIdAndMode;
import com.zenvenix.imp.IPlacement;
import com.zenvenix.imp.MutatingObjRef;
import com.zenvenix.imp.ObjRefUtils;
import com.zenvenix.imp.ObjectManager;
import com.zenvenix.imp.ObjectReference;
import com.zenvenix.imp.Upgrade;
import com.zenvenix.imp.Utilities;
import com.zenvenix.imp.dbms.CountersReturnValue;
import com.zenvenix.imp.dbms.ObjectAccess24ByteObjRefFormat;
import com.zenvenix.imp.dbms.SchemaManager;
import com.zenvenix.jcpp.CPlusPlus;
import com.zenvenix.odmg.Bag;
import com.zenvenix.odmg.List;
import com.zenvenix.odmg.Set;
import com.zenvenix.odmg.VArray;
import com.zenvenix.odmg.dbms.BagOfObject;
import com.zenvenix.odmg.dbms.ListOfObject;
import com.zenvenix.odmg.dbms.SetOfObject;
import com.zenvenix.odmg.dbms.VArrayOfObject;

import java.util.Hashtable;
import java.util.Properties;

public final class Server extends com.zenvenix.imp.dbms.Server {

    /**
     * Six-slot output buffer that getFullLazyReferenceInternal fills and getFullLazyReference
     * copies into the destination, slots 0 to 5 in order. Every call on this server reuses the
     * same array, so its contents are only meaningful right after the native call that filled it.
     */
    private int[] results = new int[6];
    
  /**
   * Key of the last non-ambiguous page check. samePageAsLastCheck compares the ids exactly but
   * only the page bits of lastLoc, and overwrites all four fields on every check, whether it hits
   * or misses.
   */
  int lastDbId, lastSegId, lastClustId, lastLoc;
  /**
   * Transaction of the last check, so a cached answer is reused only within one transaction. The
   * initial -1 makes the first check miss unless the caller also passes -1 while the other key
   * fields still hold their zero defaults.
   */
  long lastTransaction = -1;

  /**
   * Page geometry for the cache key: PAGE_MASK keeps the page start and PAGE_OFFSET_MASK the
   * offset within the page. For location 0x1234 the page bits are 0x1000 and the offset is 0x234
   * (564).
   */
  static final int PAGE_SIZE = 4096;
  static final int PAGE_MASK = ~(PAGE_SIZE - 1);
  static final int PAGE_OFFSET_MASK = PAGE_SIZE - 1;
    
  /**
   * Native answer for the last non-ambiguous reference checked, returned directly on a cache hit
   * in checkCachedObjectValid.
   */
  boolean lastResult;
   
  /**
   * Returns the timeout exception instead of throwing it; null means the lock was granted, which
   * serverAcquireLock relies on.
   */
  private static native LockTimeoutException
	  acquireLockInternal(int databaseId,
			    int segmentId,
			    int clusterId,
			    int location,
			    int avTypeCode,
			    int arrayLength,
			    int lockType,
			    int waitSeconds);

  private native int addClassInternal(String className);
  
  // Allocate an array of String
  public static String[] allocateStringArray(int len) {
      return new String[len]; 
  }

  public int serverGetAVTypeCode(int aft)
  {
      return getAVTypeCodeInternal(aft);
  }

  public int getCacheSize() {
      return getCacheSizeInternal();
  }

  public static Object getNull() {
      return null;
  }

  /**
   * Reads the native session pointer from the server of the session bound to the calling thread,
   * or returns 0 when the thread has no session; initialize passes the result to the native
   * session setup.
   */
  private long getThreadCppSession()
  {
    ObjectManager om = (ObjectManager) Session.ofThread(Thread.currentThread());
    if (om==null) return 0;
    else return ((Server)(om.sv)).nativeSessionPointer;
  }

  /**
   * Looks up the database before testing the mode so that its path is available for the error
   * message; when auto-opens are allowed, the current auto-open mode is also the open mode.
   */
  void autoOpenDatabase(int databaseId) {
      com.zenvenix.Database database = getDatabase(databaseId);
      
      int mode = ObjectStore.getAutoOpenMode();
      // DISABLE_AUTO_OPEN disables auto-opens. Then this method raises DatabaseNotOpenException,
      // where validate raises ObjectNotFoundException.
      if (mode == ObjectStore.DISABLE_AUTO_OPEN) {
          throw new DatabaseNotOpenException
                  ("Database \"" + database.getPath() + "\" was closed " +
                   "and auto-opens are disabled.");
      }
      database.open(mode);
  }
  
  /**
   * Uses the one-entry page cache when possible and otherwise asks native code. Example: location
   * 0x1FF8 has offset 4088, and 4088 + 8 >= 4096, so the object may reach into the next page; such
   * a reference is ambiguous, always checked natively and never cached. Location 0x1234 (offset
   * 564) is not ambiguous.
   */
  public boolean checkCachedObjectValid(ObjectReference ref, long txId) {
      IPlacement p = (IPlacement) ref.getPlacement();
      int dbid = p.getJcppDatabaseId();
      int segid = p.getJcppSegmentId();
      int clustid = p.getJcppClusterId();
      int loc = ref.getLocation();

      // This test should be cheap first
      boolean ambiguous = ObjRefUtils.isExportedForm(ref) ||
	  (loc&PAGE_OFFSET_MASK) + 8 >= PAGE_SIZE;

      // samePageAsLastCheck is evaluated before the array test, so the key is recorded for arrays
      // too and an array's native answer becomes lastResult, although an array never takes the
      // cached answer itself. For an ambiguous reference the short-circuit skips
      // samePageAsLastCheck and the key is left as it was.
      boolean sameTran0 = (!ambiguous) &&
	  samePageAsLastCheck(dbid, segid, clustid, loc, txId) &&
	  !ObjRefUtils.isArray(ref);

      if (sameTran0) return lastResult;

      // The 64-bit transaction id travels as two ints: txId 0x0000000500000007 gives txHi 5 and
      // txLow 7.
      boolean res = checkCachedObjectValidInternal(dbid, segid, clustid, loc,
						    (int)(txId>>>32), (int)txId);
      // Answers for ambiguous references are not stored, so lastResult stays paired with the key
      // that samePageAsLastCheck recorded.
      if (!ambiguous) lastResult = res;
      return res;
  }
 
  private static native boolean
      checkCachedObjectValidInternal(int dbid, int segid, int clustid, int loc, int txHi, int txLow);
  
  /**
   * Returns true without any check; per-object checks go through checkCachedObjectValid.
   */
  public boolean checkCachedObjectsValid() { return true; }
  
  /**
   * Asks native code whether the lazy reference in frame frameIndex of src matches dest. A cluster
   * id of -2 is sent as -4 on both sides, and other ids pass unchanged. A dest without a placement
   * is sent as database -1, segment 0 and cluster 0, together with its own location, type code and
   * element count.
   */
  public boolean compareFullLazyReference(ObjectReference src, 
                                           int frameIndex, 
                                           ObjectReference dest) {
    IPlacement srcPlacement = (IPlacement) src.getPlacement();
    int cid = srcPlacement.getJcppClusterId();
    if (cid == -2) cid = -4;
    
    IPlacement destPlacement = (IPlacement) dest.getPlacement();
    int destCid = 0;
    if (destPlacement == null) {
        destCid = 0;
    } else {
        destCid = destPlacement.getJcppClusterId();
        if (destCid == -2) destCid = -4;
    }

    return compareFullLazyReferenceInternal(
                                          srcPlacement.getJcppDatabaseId(), 
                                          srcPlacement.getJcppSegmentId(),
                                          cid,
                                          src.getLocation(),
                                          frameIndex,
                                          destPlacement == null ? -1 : destPlacement.getJcppDatabaseId(), 
                                          destPlacement == null ? 0 : destPlacement.getJcppSegmentId(),
                                          destCid,
                                          dest.getLocation(), 
                                          dest.getAFTypeCode(),
                                          dest.getArrayElementCount());
  }

  private static native boolean compareFullLazyReferenceInternal(int srcDBCID,
			  int srcSegOID,
			  int srcClusID,
			  int srcLoc,
			  int frameIndex,
			  int destDBCID,
			  int destSegOID,
			  int destClusID,
			  int destLoc,
			  int destAvCode,
			  int destArrayLen);

  /**
   * Has native code copy numFrames lazy-reference frames from src, starting at srcFrame, into
   * dest, starting at destFrameStart. Both sides get the -2 to -4 cluster mapping. Unlike
   * compareFullLazyReference, dest's placement is used without a null test, so dest must have one.
   */
  public void copyFullLazyReferences(ObjectReference src, 
                                     int srcFrame, 
                                     ObjectReference dest,
                                     int destFrameStart,
                                     int numFrames) {
    IPlacement srcPlacement = (IPlacement) src.getPlacement();
    int srcCid = srcPlacement.getJcppClusterId();
    if (srcCid == -2) srcCid = -4;
    IPlacement destPlacement = (IPlacement) dest.getPlacement();
    int destCid = destPlacement.getJcppClusterId();
    if (destCid == -2) destCid = -4;
    copyFullLazyReferencesInternal(
				 srcPlacement.getJcppDatabaseId(), 
				 srcPlacement.getJcppSegmentId(),
				 srcCid,
				 src.getLocation(),
				 srcFrame,
				 destPlacement.getJcppDatabaseId(), 
				 destPlacement.getJcppSegmentId(),
				 destCid,
				 dest.getLocation(),
				 destFrameStart, 
				 numFrames);
  }

  private static native void copyFullLazyReferencesInternal(int srcDBCID,
			  int srcSegOID,
			  int srcClusID,
			  int srcLoc,
			  int srcFrame,
			  int destDBCID,
			  int destSegOID,
			  int destClusID,
			  int destLoc,
			  int destFrame,
			  int numFrames);

  private native int createDatabaseInternal(String pathname, int fileMode, int installAction);
  private static native int createEmptyObjectInternal(
			   int dbCid, int segOid, 
			   int clusNumber,
			   int av,
			   int gts,
			   int size,
			   int hint);
  public static LockTimeoutBlocker[] createLockTimeoutBlockerArray(int length) {
      return new LockTimeoutBlocker[length];
  }
  
  /**
   * Rethrows t unchanged; the throws Throwable clause lets checked exceptions through as well.
   */
  public static void doThrow(Throwable t) throws Throwable {throw t;}
 
  /**
   * Passes ref itself to native code along with its ids, location and type code, so native code
   * can update it in place; lazyList becomes the native keepDormant argument. The cluster id comes
   * from ObjRefUtils, without the -2 to -4 mapping that the full-lazy-reference methods apply.
   */
  public void elaborateLocalLazyReference(MutatingObjRef ref,
						    boolean lazyList) {
	  elaborateLocalLazyReferenceInternal
	      (ObjRefUtils.getDatabaseId(ref),
	       ObjRefUtils.getSegmentId(ref),
	       ObjRefUtils.getClusterId(ref), 
	       ref.getLocation(), ref.getAFTypeCode(), ref, lazyList);
  }
  
  private static native void elaborateLocalLazyReferenceInternal(int dbid, 
			    int segid,
			    int clusterid,
			    int location,
			    int avTypeCode,
			    MutatingObjRef user,
			     boolean keepDormant);

  private native int getAVTypeCodeInternal(int gtsTypeCode); 
  private native int getAutoOpenModeInternal();
  private native int getCacheSizeInternal();
  private native void getCountersInternal(CountersReturnValue counters, boolean clear);
  private native int getDatabaseIdInternal(String pathName);
  private native byte[] getExtRefInternal(int dbid, int segid, int clusterid, int location);

  /**
   * Reads the lazy reference held in frame frameIndex of src into dest: native code fills the
   * shared results buffer, which setAttributes then copies into dest.
   */
  public void getFullLazyReference(ObjectReference src, int frameIndex, boolean lazyList, boolean elaborated, MutatingObjRef dest) {
    IPlacement p = (IPlacement) src.getPlacement();
    int cid = p.getJcppClusterId();  // must use canonical placement to fetch full lazy ref
    if (cid == -2) cid = -4;
    // The elaborated flag goes into the native parameter named keepDormant.
    getFullLazyReferenceInternal(p.getJcppDatabaseId(),
				    p.getJcppSegmentId(),
				    cid,
				    src.getLocation(),
				    frameIndex,
				    lazyList,
				    elaborated,
				    results);
    dest.setAttributes(results[0], results[1], results[2], results[3], results[4], results[5]);
  }

  private static native void getFullLazyReferenceInternal(
			   int dbCid, 
			   int segOid,
			   int clusterNumber,
			   int location,
			   int frameIndex,
			   boolean elaborate,
			   boolean keepDormant,
			   int[] results);

  private native String getGTSClassNameInternal(int gtsTypeCode);
  private native int[] getMappingTableInternal(int aft);
  
  private native String getPathnameInternal(int dbid);
  private native int[] getRefMappingTableInternal(int aft);
  private native int getTransactionPriorityInternal();

  /**
   * Returns early for a null reference: under commit semantics only location -1 counts as null,
   * and otherwise ObjRefUtils.isNull decides. Any other reference is checked natively. A
   * DatabaseNotOpenException leads to one auto-open and a single retry, and any exception from the
   * retry propagates to the caller.
   */
  protected void validate(ObjectReference object, boolean commitSemantics) {
    if (commitSemantics) {
	if (object.getLocation() == -1) return;
    }
    else {
	if (ObjRefUtils.isNull(object)) return;
    }

    try {
	validateInternal(ObjRefUtils.getDatabaseId(object),
			 ObjRefUtils.getSegmentId(object),
			 ObjRefUtils.getClusterId(object),
			 object.getLocation(),
			 object.getAFTypeCode(),
			 object.getArrayElementCount(),
			 commitSemantics);
	return;
    }
    catch (DatabaseNotOpenException dnoe) {
	
	// Attempt an autoopen
	com.zenvenix.Database db = getDatabase(ObjRefUtils.getDatabaseId(object));
	
	// DISABLE_AUTO_OPEN turns auto-opens off, so the object is reported as not found instead of
	// opening the database.
	int mode = ObjectStore.getAutoOpenMode();
	if (mode == ObjectStore.DISABLE_AUTO_OPEN) {
	    throw new ObjectNotFoundException
		    ("the database \"" + db.getPath() + "\" which contains the object"
		     + " was closed and auto-opens were disabled.");
	}
	
	// The database is opened in the current auto-open mode.
	try {
	    db.open(mode);
	}
	catch (DatabaseNotFoundException dnfe) {
	    // A DatabaseNotFoundException from the auto-open is reported as ObjectNotFoundException
	    // naming the database path.
	    throw new ObjectNotFoundException
		("the database \"" + db.getPath() + "\" which contains the object"
		 + " was not found.");
	}

	// Now retry the objectStore operation
	validateInternal(ObjRefUtils.getDatabaseId(object),
			 ObjRefUtils.getSegmentId(object),
			 ObjRefUtils.getClusterId(object),
			 object.getLocation(),
			 object.getAFTypeCode(),
			 object.getArrayElementCount(),
			 commitSemantics);
    }
  }

  /**
   * Follows the same auto-open policy as validate: when auto-opens are disabled or the database is
   * missing, ObjectNotFoundException is thrown with the path.
   */
  protected void validateFullLazyRef(ObjectReference src, int frameIndex) {

      // Runs twice; if the first attempt finds the database closed,
      // it is auto-opened before the second attempt
      
      for (int i=0; i<2; i++) {
	  try {
	      validateFullLazyRefInternal(ObjRefUtils.getDatabaseId(src),
			       ObjRefUtils.getSegmentId(src),
			       ObjRefUtils.getClusterId(src),
			       src.getLocation(),
			       frameIndex);
	  }
	  catch (DatabaseNotOpenException dnoe) {
	      // Attempt an autoopen, but only if we've not done so before in this
	      // operation
	      if (i >  0) { 
		  // The database was already auto-opened on the first pass, so a second
		  // DatabaseNotOpenException is rethrown unchanged.
		  throw dnoe; 
	      }

	      com.zenvenix.Database db = getDatabase(ObjRefUtils.getDatabaseId(src));
	      
	      int mode = ObjectStore.getAutoOpenMode();
	      if (mode == ObjectStore.DISABLE_AUTO_OPEN) {
		  throw new ObjectNotFoundException
		      ("the database \"" + db.getPath() + "\" which contains the object"
		       + " was closed and auto-opens were disabled.");
	      }
	      
	      try {
		  db.open(mode);
	      }
	      catch (DatabaseNotFoundException dnfe) {
		  throw new ObjectNotFoundException
		      ("the database \"" + db.getPath() + "\" which contains the object"
		       + " was not found.");
	      }
	      
	      // Loop round for another try
	  }
      } // endfor
  }

  private static native void validateFullLazyRefInternal (int dbCid, 
			   int segOid,
			   int clusterNumber,
			   int location,
			   int frameIndex);

  private static native void validateInternal(int dbCid, 
			   int segOid,
			   int clusterNumber,
			   int location,
			   int avTypeCode,
			   int arrayLen,
			   boolean commitSemantics);

  public static native void writeLockInternal(int dbCid, 
			   int segOid,
			   int clusterNumber,
                           int location);

  /**
   * Steps run in a fixed order: native libraries are loaded before any native method here is
   * called, and the schema manager and object access objects are installed before the native
   * session starts. The com.zenvenix.ObjectStoreLibrary property, when set, replaces only the main
   * library name. The host argument is not used.
   */
  public void initialize(ObjectManager om, String host, String sessionName, int numExpectedSessions, boolean readOnly) {
    super.initialize(om);
    
    // Load the native libraries required by this implementation, and set up
    // the SchemaManager and ObjectAccess classes.

    String[] libraries =
        librariesToLoad(om, om.getProperty("com.zenvenix.ObjectStoreLibrary", null));
    // Libraries load in array order; an error from System.loadLibrary ends initialization before
    // any native call.
    for (int i=0;i<libraries.length;i++) System.loadLibrary(libraries[i]);

    om.setSMandOA(new SchemaManager(this), new ObjectAccess24ByteObjRefFormat(this));

    // Now connect up to the server too
    long threadId = getThreadCppSession(); 

      // stringFlag carries the result of Utilities.usingJDK12StringHashcode, and threadId is the
      // calling thread's native session pointer, or 0.
      initializeInternal(getUser(), getPassword(), getApplicationName(), 
		       Utilities.usingJDK12StringHashcode(), sessionName, numExpectedSessions, readOnly,threadId);
    CPlusPlus.initialize();
  }

    // NOP
    public void initialize(ObjectManager om, String host, boolean isEDS, Properties plist)
    {
    }
    

  private native void initializeInternal(String user, 
                       String password, 
                       String applicationName,
		       boolean stringFlag,  
		       String sessionName,
		       int numExpectedSessions,
		       boolean readOnly,
		       long threadId);

  public boolean leaveBarriersDownAcrossTransactions() { return false; }
  /**
   * Unlike join, leave makes the native call even when nativeSessionPointer is 0.
   */
  public void leave() {
      leaveInternal();
  }
  private native void leaveInternal();

  /**
   * Makes the native call only when a native session pointer exists; with 0 it does nothing.
   */
  public void join() {
    if (nativeSessionPointer !=0) 
	joinInternal(nativeSessionPointer);
  }
  private native void joinInternal(long nativeSessionPointer);

  /**
   * A com.zenvenix.platform property overrides detection. Otherwise the platform is derived from
   * java.vendor and os.name, compared case-insensitively. Windows is chosen from os.name alone,
   * with any vendor, while every other platform needs both values to match. An unrecognised
   * combination throws FatalApplicationException.
   */
  private static String[] librariesToLoad(ObjectManager om, String configuredLibraryName) {
    // A configured platform skips detection and is matched directly against the names in the
    // second chain.
    String platform = om.getProperty("com.zenvenix.platform", null);
    
    if (platform == null) {
	String vender = System.getProperty("java.vendor", "");
	// Check several properties of this release.
	String osName = System.getProperty("os.name", "");
	    
	// Detection takes the first branch that matches. The Irix name is accepted with either of two
	// vendor strings, and both map to IRIX64.
	if ( (vender.equalsIgnoreCase("Sun Microsystems Inc.")) &&
		((osName.equalsIgnoreCase("Solaris")) ||
		 (osName.equalsIgnoreCase("SunOS")))) {       // Solaris
	    platform = "Solaris";
	} else if ( (vender.equalsIgnoreCase("Compaq Computer Corp.")) &&
		((osName.equalsIgnoreCase("OSF1")) ||
		 (osName.equalsIgnoreCase("Compaq's Digital UNIX")) ||
		 (osName.equalsIgnoreCase("Tru64 UNIX")))) {   // Tru64
	    platform = "Tru64";
	  } else if ( (vender.equalsIgnoreCase("IBM Corporation")) &&
		      (osName.equalsIgnoreCase("AIX")) ) {       // AIX
		    platform = "AIX";
	  } else if ( (osName.equalsIgnoreCase("Windows NT")) ||
		      (osName.equalsIgnoreCase("Windows 95")) || // Windows NT or 95
		      (osName.equalsIgnoreCase("Windows 98")) ||
		      (osName.equalsIgnoreCase("Windows 2000")) ) {
		    platform = "Windows";
	  } else if ( (vender.equalsIgnoreCase("Sun Microsystems Inc.")) &&
		      (osName.equalsIgnoreCase("Irix")) ) {         // IRIX
		    platform = "IRIX64";
	  } else if ( (vender.equalsIgnoreCase("Silicon Graphics Inc.")) &&
		      (osName.equalsIgnoreCase("Irix")) ) {         // IRIX with uneq vender
		    platform = "IRIX64";
	  } else if ( (vender.equalsIgnoreCase("Hewlett Packard Co.")) &&
		      (osName.equalsIgnoreCase("HP-UX")) ) {    // HP-UX.
		    platform = "HP-UX";
	  } else if ( (vender.equalsIgnoreCase("Blackdown Java-Linux Team")) &&
		      (osName.equalsIgnoreCase("Linux")) ) {    // Linux
		    platform = "Linux";
	  } else {                                            // Unknown
		    throw new FatalApplicationException
			("Attempt to use the Java interface to "
				+ "ObjectStore while running a Java "
				+ "runtime supplied by " + vender
				+ " on operating system " + osName + ".\n"
				+ "This configuration is not supported.");
	      }
    
    }
    
    // Each platform returns its libraries in load order, and configuredLibraryName replaces only
    // the main library. Example: platform "linux" with no configured name gives {"osjisc",
    // "osji"}. On AIX and Windows the main library is loaded second, and Windows has its own
    // default main library name.
    if (platform.equalsIgnoreCase("Solaris")) {
	String mainlib = (configuredLibraryName == null) ? "osjisc" : configuredLibraryName;
	return new String[] { mainlib, "osdmasp", "osdmajcpp", "osdmajcoll", "osdmaother" };
    }
    else if (platform.equalsIgnoreCase("Tru64")) {
	String mainlib = (configuredLibraryName == null) ? "osjisc" : configuredLibraryName;
	return new String[] { mainlib, "osdmasp", "osdmajcpp", "osdmajcoll" };
    }
    else if (platform.equalsIgnoreCase("AIX")) {
	String mainlib = (configuredLibraryName == null) ? "osjisc" : configuredLibraryName;
	return new String[] { "osji", mainlib };
    }
    else if (platform.equalsIgnoreCase("IRIX64")) {
          String mainlib = (configuredLibraryName == null) ? "osjisc" : configuredLibraryName;
      	return new String[] { mainlib, "osji" };
    }
    else if (platform.equalsIgnoreCase("Windows")) {
	String mainlib = (configuredLibraryName == null) ? "o6osjisc_jdk" : configuredLibraryName;
	return
	      new String[] { "o6osji_jdk", mainlib };
	  
    }
    else if (platform.equalsIgnoreCase("HP-UX")) {
	String mainlib = (configuredLibraryName == null) ? "osjisc" : configuredLibraryName;
	return
	      new String[] { mainlib, "osji" };
	  
    }
    else if (platform.equalsIgnoreCase("Linux")) {
          String mainlib = (configuredLibraryName == null) ? "osjisc" : configuredLibraryName;
          return
                new String[] { mainlib, "osji" };
      
    }
    else {
        // An explicit com.zenvenix.platform value must be one of the names handled above, ignoring
        // case.
        throw new FatalApplicationException("Unrecognized value for the com.zenvenix.platform property: " + platform);
    }
  }

  /**
   * Make an interface to a storage system, for a single session,
   * representing a database belonging to that session.
   */
  public com.zenvenix.imp.Database makeDatabase(int jcppDatabaseId, String pathname, int openMode, ObjectManager om) {
      // If the database is the transient database, then force the
      // openMode to be right.
      if (jcppDatabaseId == Database.TRANSIENT_DATABASE_ID)
	  openMode = ObjectStore.UPDATE;
      return new Database(this, jcppDatabaseId, pathname, openMode, om);
  }
  public com.zenvenix.imp.GenericObject makeGenericObject() {
          return new GenericObject(om);
  }

  /**
   * Make an interface to storage system transactions handling all
   * true transactions for a single session.
   */
  public com.zenvenix.imp.Transaction makeTransaction(int mode) {
      return new Transaction(this, mode, om);
  }

  /**
   * Clears count frames of lazy references in src, starting at frameIndex, with the same -2 to -4
   * cluster mapping.
   */
  public void nullFullLazyReferences(ObjectReference src, int frameIndex, int count) {
    IPlacement placement = (IPlacement) src.getPlacement();
    int cid = placement.getJcppClusterId();  // must use canonical placement to modify full lazy refs
    if (cid == -2) cid = -4;
    nullFullLazyReferencesInternal(placement.getJcppDatabaseId(),
			   placement.getJcppSegmentId(),
			   cid,
			   src.getLocation(),
			   frameIndex,
			   count);
  }

  private static native void nullFullLazyReferencesInternal (int dbCid, 
			   int segOid,
			   int clusterNumber,
			   int location,
			   int frameIndex,
			   int numFrames);

  /**
   * Returns false for every reference without asking native code.
   */
  public boolean objectValid(ObjectReference object) {
    return false;
  }

  private native boolean
      openDatabaseInternal(String pathname, int openMode, DatabaseIdAndMode databaseIdAndMode);
  private native int openUpgradeInternal(String pathname,
					 boolean hadLongStrings);

  /**
   * Compares the new key with the previous call's and then overwrites it, so each call is compared
   * with the one just before it. Only the page bits of the location count: 0x1234 and 0x1FF0 match
   * (page 0x1000), while 0x2000 does not.
   */
  private boolean samePageAsLastCheck(int dbid, int segid, int clusterid, 
				      int location, long txId) {
      //Have we seen this set before?
      boolean res = ((location & PAGE_MASK) == (lastLoc & PAGE_MASK)) &&
              (clusterid == lastClustId) &&
              (segid == lastSegId) &&
              (dbid == lastDbId) &&
              (txId == lastTransaction);
      
      // record 
      lastLoc = location;
      lastClustId = clusterid;
      lastSegId = segid;
      lastDbId = dbid;
      lastTransaction = txId;
      
      return res;      // exit
  }
  

  /**
   * Objects in the transient database are rejected before any native call. Native code returns a
   * LockTimeoutException instead of throwing it; a non-null result is thrown here and null means
   * success.
   */
  public void serverAcquireLock(
			      ObjectReference object, 
			      int lockType, 
			      int timeout) {
    LockTimeoutException  res;
    // The transient database cannot be locked.
    if (ObjRefUtils.getDatabaseId(object) == Database.TRANSIENT_DATABASE_ID)
	throw new ObjectException("Attempt to acquire a lock on a transient C++ object.");
    res = acquireLockInternal(
			      ObjRefUtils.getDatabaseId(object),
			      ObjRefUtils.getSegmentId(object),
			      ObjRefUtils.getClusterId(object),
			      object.getLocation(),
			      object.getAFTypeCode(),
			      object.getArrayElementCount(),
			      lockType,
			      timeout);
    if (res==null) return;
    else throw res;
  }

  // Unimplemented
  public void serverClassBecome(Hashtable h) {
    throw new ObjectStoreException("Cannot call ObjectStore._classBecome() from OSJI");
  }

    public int serverAddClass(String classEncoding)
    {
	return addClassInternal(classEncoding);
    }

    public Bag serverCreateBag(com.zenvenix.odmg.Database db) {
	return new BagOfObject(db);
    }
    
    public int serverCreateDatabase(String pathName, int fileMode, int installAction) {
	return createDatabaseInternal(pathName, fileMode, installAction);
    }

    /**
     * Native code allocates the object in the given cluster, using the schema manager's default AV
     * type code for gtsTypeCode, and returns its location. With no client object the result is a
     * mutating reference; otherwise the factory creates the reference for clientObj.
     */
    public ObjectReference serverCreateEmptyObject(Cluster cluster, Object clientObj, int gtsTypeCode, int arrayElementCount, int hint) {
	int av = om.schemaManager.getDefaultAVTypeCode(gtsTypeCode);
	int loc = createEmptyObjectInternal(cluster.getJcppDatabaseId(),
					    cluster.getJcppSegmentId(),
					    cluster.getJcppClusterId(), 
					    av,
					    gtsTypeCode, arrayElementCount, hint);
	if (clientObj == null) {
	    return om.objRefFactory.createMutating(cluster, loc, gtsTypeCode, arrayElementCount);
	}
	else {
	    return om.objRefFactory.create(clientObj, cluster, loc, gtsTypeCode, arrayElementCount);
	}
    }

  public List serverCreateList(com.zenvenix.odmg.Database db) {
	return new ListOfObject(db);
  }
    
  public Set serverCreateSet(com.zenvenix.odmg.Database db)
  {
    return new SetOfObject(db);
  } 

  public VArray serverCreateVArray(com.zenvenix.odmg.Database db)
  {
    return new VArrayOfObject(db);
  }

  // Unimplemented
  public void serverDeleteClass(String className) {
    throw new ObjectStoreException("Cannot call ObjectStore._deleteClass() from OSJI");
  }
  
    public void serverEvolveSchema(String dbName, String workdbName) {
	serverEvolveSchemaInternal(dbName, workdbName);
    }

    private static native void serverEvolveSchemaInternal(String dbName, String workdbName); 

  public int serverGetAutoOpenMode() {
    return getAutoOpenModeInternal();
  }

  /**
   * Native code fills a fresh CountersReturnValue, with the clear flag passed through, and the
   * values are then added to props.
   */
  protected void serverGetCounters(Properties props, boolean clear) {
    CountersReturnValue counters = new CountersReturnValue();
    getCountersInternal(counters, clear);
    counters.addToProperties(props);
  }
  
  public int serverGetDatabaseId(String pathname) {
      return getDatabaseIdInternal(pathname);
  }

  public byte[] serverGetExtRef(int dbId, int segmentId, int clusterId, int location) {
      return getExtRefInternal(dbId, segmentId, clusterId, location);
  }

  public String serverGetGTSClassName(int aft) {
    return getGTSClassNameInternal(aft);
  }
  
    public int[] serverGetMappingTable(int aft) {
	return getMappingTableInternal(aft);
    }
  
    public String serverGetPathname(int dbid) {
        return getPathnameInternal(dbid);
    }
  
  public int [] serverGetRefMappingTable(int aft) {
    return getRefMappingTableInternal(aft);
  }
  
    protected int serverGetTransactionPriority() {
	return getTransactionPriorityInternal();
    }
    
  // Unimplemented
  public void serverInstanceBecome(ObjectReference otherRef, ObjectReference thisRef) {
    throw new ObjectStoreException
	  ("Cannot call ObjectStore._instanceBecome() from OSJI");
  }

  public boolean serverOpenDatabase(String pathname, int openMode, DatabaseIdAndMode databaseIdAndMode) {
      // Open mode ObjectStore.DEFAULT bypasses checkOpenMode and goes straight to the native open.
      if (openMode != ObjectStore.DEFAULT) {
	  checkOpenMode(openMode);
      }
      return openDatabaseInternal(pathname, openMode, databaseIdAndMode);
  }

  public int serverOpenUpgrade(String dbName, boolean hadLongStrings, int upgradeKind) {
      // Only Upgrade.RELEASE_6 is rejected. Any other kind goes to the native upgrade, which
      // does not receive the kind.
      if (upgradeKind == Upgrade.RELEASE_6) {
	  throw new ObjectStoreException
	      ("Upgrade.upgradeDatabaseR6() is a PSE Pro specific utility");
      }
      return openUpgradeInternal(dbName, hadLongStrings);
  }

  // Unimplemented
  public void serverRenameClass(String oldClassName, String newClassName) {
    throw new ObjectStoreException("Cannot call ObjectStore._renameClass() from OSJI");
  }

  public void serverSetAutoOpenMode(int mode) {
      setAutoOpenModeInternal(mode);
  }

  protected void serverSetTransactionPriority(int priority) {
      setTransactionPriorityInternal(priority);
  }
  
  /**
   * Shuts down this server's own native session; the session argument is not used.
   */
  public void serverShutdown(Session session) {
	shutdownInternal(nativeSessionPointer);
  }
  
  private native void shutdownInternal(long nativeSessionPointer);

  public void serverWriteLock(ObjectReference object) {
    writeLockInternal(ObjRefUtils.getDatabaseId(object),
                      ObjRefUtils.getSegmentId(object),
                      ObjRefUtils.getClusterId(object),
                      object.getLocation());
  }

  private native void setAutoOpenModeInternal(int mode);

  /**
   * Stores newFullLazyRef into frame frameIndex of src. As in compareFullLazyReference, a new
   * reference without a placement is sent as database -1, segment 0 and cluster 0, and a cluster
   * id of -2 becomes -4 on either side.
   */
  public void setFullLazyReference(ObjectReference src, int frameIndex, ObjectReference newFullLazyRef) {
    IPlacement placement = (IPlacement) src.getPlacement();
    int cid = placement.getJcppClusterId();  // must use canonical placement to modify full lazy refs
    if (cid == -2) cid = -4;
    IPlacement nplacement = (IPlacement) newFullLazyRef.getPlacement();
    int cid2 = 0;
    if (nplacement == null)  {
        cid2 = 0;
    } else {
        cid2 = nplacement.getJcppClusterId();  // must use canonical placement to modify full lazy refs
        if (cid2 == -2) cid2 = -4;
    }
    setFullLazyReferenceInternal(placement.getJcppDatabaseId(),
				 placement.getJcppSegmentId(),
				 cid,
				 src.getLocation(),
				 frameIndex,
				 nplacement == null ? -1 : nplacement.getJcppDatabaseId(),
                               nplacement == null ? 0 : nplacement.getJcppSegmentId(),
                               cid2,
                               newFullLazyRef.getLocation(),
                               newFullLazyRef.getAFTypeCode(),
                               newFullLazyRef.getArrayElementCount());
  }

  private static native void setFullLazyReferenceInternal (int dbCid, 
			   int segOid,
			   int clusterNumber,
			   int location,
			   int frameIndex,
			   int newDbCid,
                         int newSegOid,
                         int newClusterNumber,
                         int newLocation,
                         int newAvTypeCode,
                         int newArrayLength);

  public void setStorageSystemInfo(String name, int errorLevel, int cacheSize) {
      // The display name is the language interface name, then " to ", then name; name is also
      // passed on its own.
      om.setStorageSystemInfo(ObjectManager.languageInterfaceName() + " to " + name, name, errorLevel, cacheSize);
  }

  private native void setTransactionPriorityInternal(int priority);

  public boolean supportsFullLazyReferences() { return true; }

  public boolean supportsObjectCaching() {
     return true;
  }

}
