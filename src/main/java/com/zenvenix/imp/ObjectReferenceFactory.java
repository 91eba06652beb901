/*
 * Builds ObjectReference and MutatingObjRef values for an ObjectManager, and at startup picks by
 * reflection which concrete factory subclass to use. Subclasses supply only the abstract create
 * that takes a Placement. The other create paths turn their inputs into a placement, location,
 * type code and element count, then hand off to it. Those inputs are database, segment and cluster
 * ids, an on-disk byte image, a sample reference, or a segment's exported-object table. The
 * constructor builds one shared null reference, which getNull returns.
 */
package com.zenvenix.imp;

import com.zenvenix.FatalInternalException;
import com.zenvenix.ObjectNotExportedException;
import com.zenvenix.Placement;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public abstract class ObjectReferenceFactory {

    /**
     * Class names that createFactory maps from the weak-reference mode; they are resolved with
     * Class.forName only after one is chosen.
     */
    private static final String weakReferenceFactory =
        "com.zenvenix.imp.WeakReferenceFactory";
    private static final String sunMiscReferenceFactory =
        "com.zenvenix.imp.SunMiscReferenceFactory";
    private static final String msReferenceFactory =
        "com.zenvenix.imp.MSWeakReferenceFactory";

    /**
     * Used to resolve ids into placements and to reach the ObjectAccess decoders; protected so
     * subclasses can reach the same manager.
     */
    protected ObjectManager om;

    protected ObjectReferenceFactory(ObjectManager om) {
        this.om = om;
        // The shared null reference has no placement, location 0 and type code FTC_null, unlike
        // the createMutating defaults, which use type code FTC_unknown.
        nullObjectReference = new MutatingObjRef(om, null, 0, TypeCodeConstants.FTC_null);
    }

    // Loads a class by name, reporting a missing class as NoClassDefFoundError.
    static Class loadClass(String classname) {
        try {
            return Class.forName(classname);
        } catch (ClassNotFoundException e) {
            // Turning the checked exception into an Error lets createFactory call this inline
            // while looking up a constructor.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Resolves the three numeric ids into a Placement through the manager before delegating, so
     * subclasses never see raw ids.
     */
    private final ObjectReference create(Object pce, int database, int segment, int cluster,
                                         int location, int AFTypeCode, int arrayElementCount) {
		return create (pce, om.getPlacement (database, segment, cluster), location, AFTypeCode, arrayElementCount);
    }

    /**
     * Every creation path in this class ends here; implementations bind obj to the given placement
     * and attributes.
     */
    public abstract ObjectReference create (Object obj, Placement place,
    					int location, int AFTypeCode, int arrayElementCount);

    /**
     * Copies all four attributes of sample but binds them to pce, so the result points where
     * sample points.
     */
    public final ObjectReference create (Object pce, ObjectReference sample) {
        return create (pce, sample.getPlacement(),  sample.getLocation(),
                        sample.getAFTypeCode(), sample.getArrayElementCount());
    }

    private final ObjectReference create(Object pce, byte [] onDisk, int offset) {
        ObjectAccess objectAccess = om.objectAccess;
        // All five fields are decoded from the same offset; database, segment and cluster are
        // first combined into one placement.
        return create (pce, om.getPlacement(
                                    objectAccess.decodeObjRefDatabaseId(onDisk, offset),
                                    objectAccess.decodeObjRefSegmentId(onDisk, offset),
                                    objectAccess.decodeObjRefClusterId(onDisk, offset)),
                            objectAccess.decodeObjRefLocation(onDisk, offset),
                            objectAccess.decodeObjRefTypeCode(onDisk, offset),
                            objectAccess.decodeObjRefArrayElementCount(onDisk, offset));
    }

    /**
     * Same as createExportedNoThrow, but a null result becomes an ObjectNotExportedException
     * carrying both pce and src.
     */
    public final ObjectReference createExported(Object pce, ObjectReference src) {
        ObjectReference retval = createExportedNoThrow(pce, src);

        if (null == retval)
            throw new ObjectNotExportedException( "Object was the target of an " +
                "inter-segment reference but it is not currently exported", pce, src);
        return retval;
    }

    public final ObjectReference createExportedNoThrow(Object pce, ObjectReference src) {
    	MutatingObjRef mutable = createMutating (src);
    	Segment segSrc = ObjRefUtils.getSegment(src);
        // A mutable copy of src is used as the lookup key; -1 means the segment has no export
        // entry for it.
        int eId = segSrc.getExportedObjectId (mutable);
		if (-1 == eId) return null;
		
		// The segment itself is the placement and the exported id the location, e.g. id 7 gives a
		// reference to location 7 of segSrc, with src's type code and count.
		return create(pce, segSrc, eId, src.getAFTypeCode(), src.getArrayElementCount());
    }

    static ObjectReferenceFactory createFactory (ObjectManager om) {
        Class refClazz = null;
        boolean disableRefs;

        // disableWeakLinks is read first; when it is true the disableWeakReferences lookup is
        // skipped. Boolean.valueOf is true only for "true" in any case, so a value such as "yes"
        // counts as false.
        String disableWeakRef = om.getProperty ("com.zenvenix.disableWeakLinks", "false");
        disableRefs = Boolean.valueOf (disableWeakRef).booleanValue();
        if (!disableRefs) {
            disableWeakRef = om.getProperty ("com.zenvenix.disableWeakReferences",
                                             "false");
            disableRefs = Boolean.valueOf (disableWeakRef).booleanValue();
        }

        if (!disableRefs) {
            String osName = System.getProperty("java.vendor");
            String weakRefProperty =
                om.getProperty ("com.zenvenix.weakReferenceType",
                                         null);

            // An explicit com.zenvenix.weakReferenceType overrides detection. Otherwise the choice
            // depends on the java.vendor value and, for Sun, on the string hash behaviour. An
            // unrecognised vendor leaves the property null.
            if (null == weakRefProperty) {
                if (osName.equals ("Sun Microsystems Inc.")) {
                    if (Utilities.usingJDK12StringHashcode ()) {
                        weakRefProperty = "JDK 1.2";
                    } else {
                        weakRefProperty = "Sun JDK 1.1";
                    }
                } else if (osName.equals ("Microsoft Corp.")) {
                    weakRefProperty = "MS SDK";
                }
            }

            String clazzSpec = null;
            // A mode that matches none of the three strings leaves clazzSpec null, which yields a
            // NonWeakReferenceFactory instead of an error.
            if ("JDK 1.2".equals (weakRefProperty)) {
                clazzSpec = weakReferenceFactory;
            } else if ("Sun JDK 1.1".equals (weakRefProperty)) {
                clazzSpec = sunMiscReferenceFactory;
            } else if ("MS SDK".equals (weakRefProperty)) {
                clazzSpec = msReferenceFactory;
            }

            if (null != clazzSpec) {
                // Up to two load attempts; each ClassNotFoundException is swallowed, and only
                // after both fail is a FatalInternalException thrown.
                for (int i = 0; i < 2; i++) {  // Try a couple times
                    try {
                        refClazz = Class.forName(clazzSpec);
                        break;
                    } catch (ClassNotFoundException e) {  // Ignore
                    }
                }
                if (null == refClazz) {
                    throw new FatalInternalException("Weak reference factory class not found: " + clazzSpec);
                }
            }
        }
        // refClazz stays null when references are disabled or no class was chosen.
        return (null == refClazz)?
            new NonWeakReferenceFactory (om): createFactory(om, refClazz);
    }

    /**
     * Needs a public constructor taking one ObjectManager; each reflective failure is rethrown as
     * a FatalInternalException naming the class.
     */
    public static ObjectReferenceFactory createFactory (ObjectManager om, Class refClazz) {
        try {
            // The ObjectManager Class is loaded on first use and cached in the static field for
            // later calls.
            Constructor ctor   = refClazz.getConstructor (new Class[] { objectManagerClass != null ? objectManagerClass : (objectManagerClass = ObjectReferenceFactory.loadClass ("com.zenvenix.imp.ObjectManager"))});

            return (ObjectReferenceFactory) ctor.newInstance(new Object [] {om});
        } catch (NoSuchMethodException e) {
            throw new FatalInternalException ("Can't find constructor for " + refClazz);
        } catch (SecurityException e) {
            throw new FatalInternalException ("Security exception while locating constructor for " + refClazz);
        } catch (InvocationTargetException ex) {
            throw new FatalInternalException ("InvocationTargetException  while locating constructor for " + refClazz);
        } catch (IllegalAccessException ex) {
            throw new FatalInternalException ("IllegalAccessException  while locating constructor for " + refClazz);
        } catch (InstantiationException ex) {
            throw new FatalInternalException ("InstantiationException  while locating constructor for " + refClazz);
        }

    }


    public final ObjectReference createLocal(Object pce, ObjectReference src) {
    	MutatingObjRef mutable = createMutating (src);
		// Output array filled by getExportedObjectLocation: index 0 picks the cluster object,
		// index 1 is the location inside it.
		int idArray[] = new int [2];

    	// First, get the underlying segment.
    	Segment segSrc = ObjRefUtils.getSegment(src);

    	// Next, get my exported/local ids.
		segSrc.getExportedObjectLocation (mutable, idArray);

		// Create the ObjectRef from the exported Id's.
		return create(pce, segSrc.getClusterObject (idArray[0]), idArray[1], src.getAFTypeCode(), src.getArrayElementCount());
    }

    ObjectReference createLocalLazyReference(ObjectReference sample, ObjectAccess objectAccess, byte [] onDiskImage, int offset) {
		// The cluster comes from sample and only an int location is read at offset, so no type
		// code is known yet.
		return new MutatingObjRef(ObjRefUtils.getCluster(sample), ObjectAccess.decodeInt(onDiskImage, offset), TypeCodeConstants.FTC_unknown);
    }

    public MutatingObjRef createMutating () {
        // Placeholder with no placement, location 0 and FTC_unknown, for callers that fill in
        // attributes later.
        return new MutatingObjRef(om, null, 0, TypeCodeConstants.FTC_unknown);
    }

    public MutatingObjRef createMutating (Placement p,
                                          int location) {
        return new MutatingObjRef(p, location, TypeCodeConstants.FTC_unknown);
    }

    public MutatingObjRef createMutating (Placement p,
                                          int location, int typeCode) {
        return new MutatingObjRef(p, location, typeCode);
    }

    public MutatingObjRef createMutating (Placement p,
    									  int location, int typeCode, int eleCount) {
        return new MutatingObjRef (p, location, typeCode, eleCount);
    }

    public MutatingObjRef createMutating (ObjectReference sample) {
        return new MutatingObjRef (sample);
    }

    public MutatingObjRef createMutating(byte [] src, int offset) {
        // Starts from the same defaults as createMutating() and then overwrites them from the byte
        // image at offset.
        MutatingObjRef retval = new MutatingObjRef(om, null, 0, TypeCodeConstants.FTC_unknown);
        retval.setAttributes (src, offset);
        return retval;
    }

    public ObjectReference getNull() {
        // Returns the same instance on every call, built once in the constructor.
        return nullObjectReference;
    }

    private ObjectReference nullObjectReference;
    static Class objectManagerClass;

    /**
     * The base factory reports weak-reference support; subclasses may answer differently.
     */
    public boolean supportsWeakReference() {
        return true;
    }
}
