/*
 * Links object references to in-memory objects in both directions. refToObject is a weak-value
 * cache whose buckets are the references themselves, and it answers reference-to-object lookups
 * and holds each bucket's hollow, cached, readable or writable state. The reverse direction uses
 * the IPersistent reference slot, or a weak-key cache for other objects. References in exported
 * form are translated to local ones through the ExportMap, which drops pairs whose local object
 * can no longer be found. Entering an association resolves the reference, stores the bucket,
 * records the reverse mapping and then sets the barrier state; removing one undoes those steps and
 * marks the reference stale.
 */
package com.zenvenix.imp;

import com.zenvenix.FatalInternalException;
import com.zenvenix.IPersistent;
import com.zenvenix.ObjectException;
import com.zenvenix.ObjectNotFoundException;
import com.zenvenix.Persistent;
import com.zenvenix.SegmentNotFoundException;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

/**
 * Maps object references to objects (and back), tracks their read and
 * write barrier state, and keeps the ExportMap between exported and
 * local references.
 */

final public class ObjectTable {
  /**
   * Supplies the reference factory used for mutating, local, exported and segment references, and
   * the barrier tests that validate relies on.
   */
  private ObjectManager om;
  /**
   * Every reference stored here is cast to HashBucket, so a reference is its own cache bucket; the
   * make calls on this cache change the bucket state that the readable, writable and oldest-cached
   * enumerations later report.
   */
  private WeakValueCache refToObject; // maps from ObjectReferences to Objects
  final ExportMap exportMap = new ExportMap(); // maps exported to local references and vice versa
  // maps an object to the persistent reference if not an
  // instance of Persistent or IPersistent, with a weak key
  private WeakKeyCache weakObjectToRef;

  /**
   * Boolean.getBoolean is true only when the system property is set to the text true, ignoring
   * case; it is read once, at class initialization.
   */
  public static boolean debug =
                 Boolean.getBoolean("com.zenvenix.debugWeakReferences");
  /**
   * Barrier levels taken by adjustReadBarrier: DOWN makes an object readable, CACHED makes it
   * cached, and any other value, UP included, makes it hollow.
   */
  public static int READ_BARRIER_UP = 1;
  public static int READ_BARRIER_CACHED = 2;
  public static int READ_BARRIER_DOWN = 3;
  
  // reused buffer...shouldn't alloc any new one of these
  private int[] exportedLocationArray = new int[2];
  
  /**
   * A single reused lookup key for findObject(byte[], int); that method is synchronized so two
   * callers cannot overwrite each other's attributes.
   */
  private MutatingObjRef tempObjRef;
  /**
   * Loaded lazily on first use and compared by exact class, so a subclass of MutatingObjRef does
   * not match.
   */
  static Class mutatingObjRefClass;

  ObjectTable(ObjectManager om){
    this.om = om;
    tempObjRef = om.objRefFactory.createMutating();
    refToObject = new WeakValueCache(om,101);
    weakObjectToRef = new WeakKeyCache(om,101);

  }
  /**
   * The state is set twice: once on the bucket in refToObject and once on the object itself
   * through Persistent.
   */
  void adjustReadBarrier(IPersistent obj, ObjectReference ref, int readBarrier){
    if ( readBarrier == READ_BARRIER_DOWN){
      refToObject.makeReadable((HashBucket)ref);
      Persistent.makeReadable(obj);
    } else if ( readBarrier == READ_BARRIER_CACHED){
      refToObject.makeCached((HashBucket)ref);
      Persistent.makeCached(obj);
    } else {  // READ_BARRIER_UP
      refToObject.makeHollow((HashBucket)ref);
      Persistent.makeHollow(obj);
    }

  }

  /**
   * Objects that do not implement IPersistent cannot hold barrier state, so it is kept on the
   * reference through ObjRefUtils; IPersistent objects passed with static type Object are
   * forwarded to the overload above.
   */
  void adjustReadBarrier(Object obj, ObjectReference ref, int readBarrier){
    if ( obj instanceof IPersistent ){
      adjustReadBarrier((IPersistent)obj, ref, readBarrier);
    } else if ( readBarrier == READ_BARRIER_DOWN){
      refToObject.makeReadable((HashBucket)ref);
      ObjRefUtils.makeReadable(ref);
    } else if ( readBarrier == READ_BARRIER_CACHED){
      refToObject.makeCached((HashBucket)ref);
      ObjRefUtils.makeCached(ref);
    } else {  // READ_BARRIER_UP
      refToObject.makeHollow((HashBucket)ref);
      ObjRefUtils.makeHollow(ref);
    }

  }

  /**
   * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError that keeps
   * only the message, so the inline class checks need no throws clause.
   */
  static Class classForName(String name){
  	try {
  		return Class.forName(name);
  	} catch (ClassNotFoundException e) {
  		throw new NoClassDefFoundError(e.getMessage());
  	}
  }
  /**
   * Marks only the bucket and the reference hollow; unlike adjustReadBarrier, it never calls
   * Persistent.makeHollow, whatever the object's type.
   */
  void clearCachedObject(ObjectReference ref){
    refToObject.makeHollow((HashBucket)ref);
    ObjRefUtils.makeHollow(ref);
  }
  /**
   * The exported counterpart must be read before removeAssociation, because that call drops the
   * ref's pair from the export map. saveWeakRef is true so the reverse mapping survives; a later
   * findObjRef(object) still finds the ref and throws ObjectNotFoundException because it is marked
   * destroyed.
   */
  void destroyAssociation(Object object, ObjectReference ref){
    ObjectReference foreignRef = null;
    if (ObjRefUtils.isExportedObject(ref) && ! ObjRefUtils.isExportedForm(ref) ){
      foreignRef = exportMap.getExportedRef(ref);
    }
    removeAssociation(object, ref, true);
    // other familiar with ref must be aware of destruction
    ObjRefUtils.setDestroyed(ref, true);
    if (foreignRef != null) {
      // With newRef false, setObjectToRefMapping creates a fresh exported reference, maps it to
      // itself in the export map and points the object at it; marking that reference destroyed
      // keeps the object reporting destruction through its new reverse mapping.
      ObjRefUtils.setDestroyed(setObjectToRefMapping(foreignRef, object),true);
    }
  }
  void dirtyObjectCleanup(boolean resetList){
    refToObject.resetWritableList(resetList);
  }
  /**
   * Resolves ref with newRef true, so an exported reference is localized where possible and the
   * returned reference can differ from the argument; callers must use the return value. The bucket
   * is stored first, then the barrier is set on it.
   */
  ObjectReference enterAssociation(ObjectReference ref, Object object, int readBarrier){

    ObjectReference objRef = getObjRefForOTEntry(ref,object,true);
    HashBucket bin = (HashBucket)objRef;
    refToObject.put(bin);
    if (object instanceof IPersistent ){
      IPersistent obj = (IPersistent)object;
      // IPersistent objects carry their reference themselves, so only other objects go into the
      // weak-key cache.
      obj.ODIsetRef(objRef);
      adjustReadBarrier(obj,objRef,readBarrier);
    } else {
      weakObjectToRef.put(bin);
      adjustReadBarrier(object,objRef,readBarrier);
    }
    return objRef;
  }
  /**
   * Same entry steps as enterAssociation, but the object always ends up writable instead of taking
   * a caller-chosen read barrier.
   */
  ObjectReference enterWritableAssociation(ObjectReference ref, Object object){

    ObjectReference objRef = getObjRefForOTEntry(ref,object,true);
    HashBucket bin = (HashBucket)objRef;
    refToObject.put(bin);
    if (object instanceof IPersistent ){
      ((IPersistent)object).ODIsetRef(objRef);
    } else {
      weakObjectToRef.put(bin);
    }
    makeWritable(object,objRef);
    return objRef;
  }
  ObjectReference findObjRef(Object obj){
    return findObjRef(obj, true, true);
  }
  ObjectReference findObjRef(Object obj, boolean checkDestroyed){
    return findObjRef(obj, checkDestroyed, true);
  }
  /**
   * Untracked objects return null with no checks. Destroyed is tested before stale, so a reference
   * that is both raises ObjectNotFoundException; with checkDestroyed false, the same reference
   * raises ObjectException instead.
   */
  ObjectReference findObjRef(Object obj, boolean checkDestroyed, boolean checkStale){
    ObjectReference ref;
    if (obj instanceof IPersistent) {
      ref = ((IPersistent)obj).ODIgetRef();

    } else {
      ref = (ObjectReference)weakObjectToRef.get(obj);
    }
    if (ref == null) {
      return ref;
    } else if (checkDestroyed && ObjRefUtils.isDestroyed(ref)){
       throw new ObjectNotFoundException
          ("Attempt to access a destroyed persistent object: "+
           ObjectManager.objectIDString(obj));
    } else if ( checkStale && ObjRefUtils.isStale(ref)) {
       throw new ObjectException
            ("Attempt to access a stale persistent object: "+
           ObjectManager.objectIDString(obj));
    } else {
       return ref;
    }
  }
  /**
   * On a miss with an exported-form reference, the lookup translates it to a local reference and
   * retries once; if translation returns the same reference, the result is null, which also stops
   * the recursion.
   */
  Object findObject(ObjectReference ref){
   HashBucket bin = refToObject.findBucket(ref);
   if (bin == null ){
     if (ObjRefUtils.isExportedForm(ref)) {
       ObjectReference localObjRef = getObjRefForOTLookup(ref);
       return (localObjRef != ref ? findObject(localObjRef) : null);
     }
     return null;
   } else {
      return bin.getElement();
   }
  }

  /**
   * The result is found through the shared tempObjRef, which getObjRefForOTLookup replaces with a
   * new reference before using it as an export-map key.
   */
  synchronized Object findObject(byte[] buffer, int objectPtr){
    tempObjRef.setAttributes(buffer,objectPtr);
    return findObject(tempObjRef);
  }
  /**
   * Removes each reference the weak-key cache enumerates, with no test, so non-IPersistent objects
   * lose their reverse mapping; IPersistent objects keep the reference held in their own slot.
   */
  void forgetStaleObjects(){
    Enumeration e = weakObjectToRef.elements();
    while (e.hasMoreElements()){
      ObjectReference objRef = (ObjectReference)e.nextElement();
      weakObjectToRef.remove((HashBucket)objRef);
    }
  }
  Enumeration getBuckets(){
    return refToObject.buckets();
  }
  /**
   * Reuses the exported form already paired with ref, or creates one from the object and records
   * the pair so later calls return the same exported reference.
   */
  ObjectReference getExportedObjRef(ObjectReference ref, Object object){
	ObjectReference exportedRef = exportMap.getExportedRef(ref);
    if (exportedRef != null) {
      return exportedRef;
    } else {
      ObjRefUtils.getDatabase(ref);
      exportedRef = om.objRefFactory.createExported(object, ref);
      exportMap.put(exportedRef, ref);
      return exportedRef;
    }
  }
  /**
   * Local-form references are returned unchanged, except a MutatingObjRef, which is replaced by a
   * new reference. For exported form, newRef true first reuses an existing local pairing, then
   * tries createLocal when the database is open, treating a missing segment or object as no local
   * reference. For example, an exported E whose database is closed yields a new exported E2,
   * stored as mapping to itself and returned.
   */
  private ObjectReference getObjRefForOTEntry(ObjectReference ref,
                                     Object object,
                                     boolean newRef){


    // avoid adding an ordinary objectRef to the objectTable
    if (!ObjRefUtils.isExportedForm(ref)) {

      // Special case: This an insertion of a MutatingObjRef objectId
      // which is going to be changed.
      if ( ref.getClass() == (mutatingObjRefClass != null ?
                            mutatingObjRefClass  :
                          (mutatingObjRefClass =
                            classForName("com.zenvenix.imp.MutatingObjRef")))){
        // convert MutatingObjRef to a segment RO
        ref = om.objRefFactory.create(object, ref);
      }
      return ref;
    }
    ObjectReference localObjRef;
    ObjectReference exportedObjRef;
    localObjRef = null;
    if (newRef ){
      localObjRef = exportMap.getLocalRef(ref);
      if (localObjRef != null) {
        return localObjRef;
      } else {
        Database db = ObjRefUtils.getDatabase(ref);
        if ( db.isOpen()){
          try {
            localObjRef = om.objRefFactory.createLocal(object, ref);
          } catch (SegmentNotFoundException e){
            localObjRef = null;
          } catch (ObjectNotFoundException e) {
            // Kind of remarkable if this happens...
            localObjRef = null;
          }
        }
      }
    }
    // Reached whenever no existing local pairing was returned early; the new exported reference is
    // recorded even when localObjRef is null.
    exportedObjRef = om.objRefFactory.create(object,ref);
    exportMap.put(exportedObjRef, localObjRef);
    return (localObjRef != null ? localObjRef : exportedObjRef);
  }
  /**
   * Synchronized because it writes the shared exportedLocationArray. Without an existing pairing
   * and with the database open, it asks the segment where the exported object lives, looks that
   * object up and pairs ref with the object's own reference. Any not-found step returns ref
   * unchanged, which findObject treats as a miss.
   */
  private synchronized ObjectReference getObjRefForOTLookup(ObjectReference ref){

    // avoid adding an ordinary objectRef to the objectTable
    if (!ObjRefUtils.isExportedForm(ref)) {
      return ref;
    }
    ObjectReference localObjRef;

    localObjRef = exportMap.getLocalRef(ref);
    if (localObjRef != null) {
      return localObjRef;
    } else {
      Database db = ObjRefUtils.getDatabase(ref);
      if ( db.isOpen()){
        MutatingObjRef freshObjRef;
        try {
          freshObjRef = om.objRefFactory.createMutating(ref);
          Segment seg = ObjRefUtils.getSegment(ref);

          // The segment fills both slots: element 0 selects the cluster object and element 1 is
          // passed as the second argument to setObjectId.
          seg.getExportedObjectLocation(freshObjRef,exportedLocationArray);
          freshObjRef
            .setObjectId
              (seg.getClusterObject(exportedLocationArray[0]),
               exportedLocationArray[1]);
        } catch (SegmentNotFoundException e){
          return ref;
        } catch (ObjectNotFoundException e) {
          return ref;
        }

        Object obj = findObject(freshObjRef);
        if (obj == null) return ref;
        // Destroyed objects are allowed here, but a stale reference still throws ObjectException.
        localObjRef = findObjRef(obj, false, true);
        // A MutatingObjRef argument, such as tempObjRef from findObject(byte[], int), is replaced
        // by a new reference before it becomes a map key, so the reused instance is never stored.
        if ( ref.getClass() == (mutatingObjRefClass != null ?
              mutatingObjRefClass  :
              (mutatingObjRefClass =
                classForName("com.zenvenix.imp.MutatingObjRef")))){
            ref = om.objRefFactory.create(obj, ref);
        }
        exportMap.put(ref, localObjRef);
        return localObjRef;
      }
    }
    return ref;
  }
  WeakCache.WeakCacheEnumeration getObjects(){
    return refToObject.elements();
  }
  WeakCache.ChainedBucketEnumeration getOldestCachedBuckets(){
    return refToObject.oldestCachedElementBuckets();
  }
  Object getOldestCachedObject(){
    return refToObject.oldestCachedObject();
  }
  ObjectReference getOldestCachedObjectReference(){
    return refToObject.oldestCachedObjectReference();
  }
  WeakCache.WeakCacheEnumeration getOldestCachedObjects(){
    return refToObject.oldestCachedElements();
  }
  WeakCache.WeakCacheEnumeration getReadableObjects(){
    return refToObject.readableElements();
  }
  WeakCache.WeakCacheEnumeration getWritableObjects(){
    return refToObject.writableElements();
  }
  /**
   * For IPersistent objects the entry under their reference must be that same instance, so an
   * object holding a reference that maps to another object here returns false; other objects only
   * need a weak-key entry.
   */
  boolean isPersistentThisTable(Object obj){
    if (obj instanceof IPersistent) {
      return refToObject.get(((IPersistent)obj).ODIgetRef()) == obj;
    }
    return weakObjectToRef.get(obj) != null;
  }
  /**
   * Re-enters the objects behind this database's exported references so getObjRefForOTEntry can
   * now create local references for them. It requires that none of them already has a local
   * pairing and otherwise throws FatalInternalException.
   */
  void localizeExportedObjectReferences(Database db){
    Enumeration e = exportMap.getExportedObjRefs();
    while (e.hasMoreElements()){
      ObjectReference expRef = (ObjectReference)e.nextElement();
      if (ObjRefUtils.getDatabase(expRef) == db) {
        if (exportMap.getLocalRef(expRef) != null) {
          // Shouldn't happen: the map is inconsistent
          throw new FatalInternalException(
            "Export Map is inconsistent:"+
            expRef.getLocation()+" "+
            exportMap.getLocalRef(expRef).getLocation());
        } else {
          Object obj = findObject(expRef);
          if (obj != null) {
            // updateExportedObject removes the association and enters it again with
            // READ_BARRIER_UP, so each re-entered object ends up hollow.
            updateExportedObject(expRef, obj);
          }
        }
      }

    }
  }
  void makeWritable(Object obj, ObjectReference objRef){
    refToObject.makeWritable((HashBucket)objRef);
    if (obj instanceof IPersistent ){
      Persistent.makeWritable((IPersistent)obj);
    } else {
      ObjRefUtils.makeWritable(objRef);
    }
  }
  /**
   * A null localObjRef records the exported reference as mapping to itself.
   */
  void noteExportedObject(ObjectReference exportedObjRef, ObjectReference localObjRef){
    exportMap.put(exportedObjRef,localObjRef);

  }
  Object pickDirtyObject(){
    HashBucket bin = refToObject.pickWritableList();
    // Yields null when the cache picks no bucket from its writable list.
    return (bin != null ? bin.getElement() : null);
  }
  ObjectReference pickDirtyObjectReference(){
    HashBucket bin = refToObject.pickWritableList();
    return (bin != null ? (ObjectReference)bin.getKey() : null);
  }
  void readableObjectCleanup(boolean resetList){
    refToObject.resetReadableList(resetList);
  }
  void removeAssociation(Object object, ObjectReference ref){
    removeAssociation(object, ref , false);
  }
  /**
   * Removes the bucket, makes the object hollow, marks the reference stale and drops any export
   * pairing. IPersistent objects keep their reference slot, so findObjRef afterwards throws
   * ObjectException; saveWeakRef gives other objects the same behaviour by keeping their weak-key
   * entry.
   */
  private void removeAssociation(Object object, ObjectReference ref, boolean saveWeakRef){

    refToObject.remove((HashBucket)ref);
      if (object instanceof IPersistent ){
      Persistent.makeHollow((IPersistent)object);
    } else {
      if ( ! saveWeakRef) {
        weakObjectToRef.remove((HashBucket)ref);
      }
      ObjRefUtils.makeHollow(ref);
    }
    ObjRefUtils.setStale( ref );
    if (ObjRefUtils.isExportedObject(ref)) {
      exportMap.remove(ref);
    }

  }
  /**
   * Clears only the object-to-reference direction; refToObject and the barrier state are
   * untouched.
   */
  void removeObjectToRefMapping(ObjectReference ref, Object object){
    if (object instanceof IPersistent ){
     ( (IPersistent)object).ODIsetRef(null);
    } else {
      weakObjectToRef.remove((HashBucket)ref);
    }
  }
  /**
   * With newRef false, an exported reference is never localized; a new exported reference is
   * created, mapped to itself and attached to the object. refToObject and barrier state are not
   * changed.
   */
  ObjectReference setObjectToRefMapping(ObjectReference ref, Object object){
    ObjectReference objRef = getObjRefForOTEntry(ref,object,false);
    HashBucket bin = (HashBucket)objRef;
    if (object instanceof IPersistent ){
      ((IPersistent)object).ODIsetRef(objRef);
    } else {
      weakObjectToRef.put(bin);
    }
    return objRef;
  }
  void updateCounters(Properties props, boolean reset){
    refToObject.updateCounters(props,reset);
  }
  private void updateExportedObject(ObjectReference exportedObjRef,
                                    Object object){
    removeAssociation(object,exportedObjRef);
    enterAssociation(exportedObjRef, object, READ_BARRIER_UP);
  }
  /**
   * A first pass only compares list sizes with barrier counts. If they differ, a second pass
   * collects the listed objects into identity sets and throws for the first object whose barriers
   * disagree with them. For example, 3 readable-list entries against 4 objects without a read
   * barrier trigger the second pass; done is set at its start, so the loop ends even if it throws
   * nothing.
   */
  void validate(){
      ObjectManager.IdentitySet readableObjects = null;
      ObjectManager.IdentitySet writableObjects = null;
      boolean done = false;
      boolean recursive = false;
      while( ! done ) {
        int readableCount = 0;
        int writableCount = 0;
        int noReadbarrierCount = 0;
        int noWriteBarrierCount = 0;
        if (recursive) {
          readableObjects = new ObjectManager.IdentitySet();
          writableObjects = new ObjectManager.IdentitySet();
          done = true;
        }
        WeakCache.WeakCacheEnumeration e = getReadableObjects();
        while (e.hasMoreElements()) {
          Object obj = e.nextElement();
          // Null elements are skipped; they are not counted.
          if (obj != null){
            if ( om.hasReadBarrier(obj,(ObjectReference)e.currentKey()) ){
              throw new FatalInternalException(obj+" is on readable list but has read barrier");
            }
            if (recursive) {
              readableObjects.put(obj);
            }
            readableCount += 1;
          }
        }

        e = getWritableObjects();
        while (e.hasMoreElements()) {
          Object obj = e.nextElement();
          ObjectReference objRef = (ObjectReference)e.currentKey();
          if ( om.hasWriteBarrier(obj, objRef) || om.hasReadBarrier(obj, objRef)){
            throw new FatalInternalException(obj+" is on writable list but has read or write barrier up");
          }
          if ( ! om.hasWriteBarrier(obj, objRef) && om.hasReadBarrier(obj, objRef)){
            throw new FatalInternalException(obj+" is on writable list but has read barrier");
          }
          if (recursive) {
            writableObjects.put(obj);
          }
          writableCount += 1;
        }

        e = getObjects();
        while (e.hasMoreElements()) {
          Object obj = e.nextElement();
          if (obj != null){
              ObjectReference objRef = (ObjectReference)e.currentKey();
              // Primitive wrappers and Strings are not counted. An object with no write barrier
              // counts as writable; one with a write barrier but no read barrier counts as
              // readable.
              if ( ! Utilities.isPrimitiveWrapperInstance(obj) &&
                   ! (obj instanceof String)) {
                if ( ! om.hasWriteBarrier(obj, objRef)){
                  if (recursive  && writableObjects.get(obj) == null){
                    throw new FatalInternalException(obj+" is writable but not on the writable list.");
                  }
                  noWriteBarrierCount += 1;
                } else if ( ! om.hasReadBarrier(obj, objRef)) {
                  if (recursive  && readableObjects.get(obj) == null){
                    throw new FatalInternalException(obj+" is readable but not on the readable list.");
                  }
                  noReadbarrierCount += 1;
                }
              }
          }
        }
        if ( !recursive) {
            if (readableCount != noReadbarrierCount || writableCount != noWriteBarrierCount) {
              recursive = true;
            } else {
              done = true;
            }
          }
      }
  }
  // The export map is represented by two hashtables:
  //   exportedToLocal
  //   localToExported
  // The exportedToLocal table maps exported refs into local refs, and vice versa
  // The key is an exported ref, the objects could be either an exported ref (when
  // an object in the keyed database hasn't been localized in the enclosing database)
  // or it could be a local Ref that refers to an object in the keyed database

  class ExportMap {
    /**
     * Keyed by exported references; a key maps to itself when no local reference exists yet.
     */
    private Hashtable exportedToLocal = new Hashtable(11);
    /**
     * Holds only real pairs, so self-mapped exported references never appear here.
     */
    private Hashtable localToExported = new Hashtable(11);
    /**
     * Value of refToObject.bucketScavenges at the last scavenge; put compares against it to decide
     * whether a scavenge is needed.
     */
    private int savedBucketScavenges = 0;

    /**
     * Throws on local-form references. When the paired reference's object is no longer found, the
     * entry is removed and false is returned.
     */
    boolean contains(ObjectReference objRef){
      if (!ObjRefUtils.isExportedForm(objRef)) {
        throw new FatalInternalException(
          "ExportMap.contains(): on an object reference in its local form");
      } else {
        ObjectReference localObjRef = (ObjectReference)exportedToLocal.get(objRef);
        if (localObjRef != null) {
          // check validity
          if (findObject(localObjRef) == null){
            remove(objRef);
            return false;
          }
        }
        return true;
      }

    }
    Enumeration getExportedObjRefs(){
      return exportedToLocal.keys();
    }
    /**
     * If the local reference's object is no longer found, the pair is removed and null returned
     * instead of an exported reference without an object.
     */
    ObjectReference getExportedRef(ObjectReference objRef){
      if ( ObjRefUtils.isExportedForm(objRef)) {
        throw new FatalInternalException(
          "ExportMap.getExportedRef(): on an object reference in exported form");
      } else {
        ObjectReference exportedRef = (ObjectReference)localToExported.get(objRef);
        if (exportedRef != null) {
          // check validity
          if (findObject(objRef) == null){
            remove(exportedRef);
            return null;
          }
        }
        return exportedRef;
      }
    }
    /**
     * Self-mapped entries count as having no local reference and return null without being
     * removed; a real pairing whose object is gone is removed first.
     */
    ObjectReference getLocalRef(ObjectReference objRef){
      if (!ObjRefUtils.isExportedForm(objRef)) {
        throw new FatalInternalException(
          "ExportMap.getLocalRef(): on an object reference in local form");
      } else {
        ObjectReference localObjRef  = (ObjectReference)exportedToLocal.get(objRef);
        if (localObjRef != null && localObjRef != objRef) {
          // check validity
          if (findObject(localObjRef) == null){
            remove(objRef);
            return null;
          }
          return localObjRef;
        } else {
          return null;
        }
      }
    }
    /**
     * Scavenges first whenever the cache's scavenge counter has moved since the last scavenge. A
     * real pair is entered in both tables and flags the local reference as having an exported
     * form.
     */
    void put(ObjectReference exportedObjRef, ObjectReference localObjRef){
      if (!ObjRefUtils.isExportedForm(exportedObjRef)) {
        throw new FatalInternalException("exportedObjRef is not exported");
      }
      if (refToObject.bucketScavenges != savedBucketScavenges) {
        scavenge();
      }
      if (localObjRef != null) {
        ObjRefUtils.setHasExportedForm(localObjRef, true);
        exportedToLocal.put(exportedObjRef, localObjRef);
        localToExported.put(localObjRef, exportedObjRef);
      } else {
        // put expRef in exportedToLocal ref without hitting localToExported ref
        exportedToLocal.put(exportedObjRef, exportedObjRef);
      }
    }
    /**
     * Accepts either form and clears both directions, resetting the local reference's
     * exported-form flag.
     */
    void remove(ObjectReference objRef){
      if (ObjRefUtils.isExportedForm(objRef)) {
        ObjectReference localObjRef  = (ObjectReference)exportedToLocal.remove(objRef);
        if ( localObjRef != null){
          localToExported.remove(localObjRef);
          ObjRefUtils.setHasExportedForm(localObjRef, false);
        }
      } else {
        ObjectReference exportedObjRef  = (ObjectReference)localToExported.remove(objRef);
        exportedToLocal.remove(exportedObjRef);
        ObjRefUtils.setHasExportedForm(objRef, false);
      }
    }
    /**
     * Removes every exported reference whose object findObject no longer finds, then records the
     * cache counter so put skips scavenging until buckets are scavenged again.
     */
    void scavenge(){
      Enumeration e = exportMap.getExportedObjRefs();
      while (e.hasMoreElements()){
        ObjectReference expRef = (ObjectReference)e.nextElement();
        Object expObj = findObject(expRef);
        if ( expObj == null) {
          // expRef stale
          remove(expRef);
        }
      }
      savedBucketScavenges = refToObject.bucketScavenges;
    }
  }

}
