/*
 * Keeps a per-instance cache that ties Java classes to the numeric type codes a server assigns,
 * and fills it on demand through the abstract server* methods that subclasses supply. A class that
 * is not yet known is turned into a text encoding by getClassEncoding and sent to serverAddClass,
 * after its superclass and embedded field types have been registered the same way. The four cache
 * maps must be kept in step: adjustMapsForClassBecome, adjustMapsForDeleteClass and
 * discardSchemaCache each update all of them together. The class also builds enumerations of the
 * byte offsets of references inside stored objects from per-type reference maps, and keeps a
 * static, two-way rename table between Java class names and server-side class names that every
 * instance shares.
 */
package com.zenvenix.imp;

import com.zenvenix.ClassInfo;
import com.zenvenix.ClassNotRegisteredException;
import com.zenvenix.FatalInternalException;
import com.zenvenix.IPersistent;
import com.zenvenix.InvalidSummaryException;
import com.zenvenix.ObjectNotPersistenceCapableException;
import com.zenvenix.ObjectStoreException;
import com.zenvenix.PersistentTypeSummary;
import com.zenvenix.util.BitSet;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;

public abstract class SchemaManager implements TypeCodeConstants {
  /**
   * Server handle; it decides whether getAFTSizes computes sizes at all and supplies the size of a
   * direct reference through sv.om.objectAccess.referenceSize.
   */
  protected Server sv;
  /**
   * AF type code to ClassInfo; it is the reverse of ClassInfoToAFT, and noteAFTypeCode(int,
   * ClassInfo) writes both together.
   */
  private final SimpleHashtable AFTtoClassInfo = new SimpleHashtable(53);
  /**
   * Cache of the mapping tables returned by serverGetMappingTable; getMappingTable stores them
   * keyed by the AF type code, and entry 0 of each table is the object's linear size.
   */
  private final SimpleHashtable AVTtoAFN = new SimpleHashtable(31);
  private final Hashtable ClassInfoToAFT = new Hashtable(53);
  /**
   * Cache of default AV codes from serverGetAVTypeCode, filled lazily by getDefaultAVTypeCode.
   */
  private final SimpleHashtable AFT_To_AVT = new SimpleHashtable(53);

  /**
   * Static and shared by all instances, so a mapping entered through one manager applies to every
   * manager.
   */
  private static final Hashtable JavaToInsiteClassNameMap = new Hashtable(11);
  private static final Hashtable InsiteToJavaClassNameMap = new Hashtable(11);
  
  /**
   * Throws only when one of the two names is already mapped and the pair is not exactly the stored
   * mapping in both directions. Example: with A mapped to X, checking (A, Y) finds no mapping for
   * Y but finds A mapped to X, so it throws; checking (A, X) again passes; a pair with neither
   * name mapped also passes.
   */
  private static void JavaInsiteClassMapChecks (String javaClassName, String insiteClassName) {
    String currentMapping = (String)InsiteToJavaClassNameMap.get(insiteClassName);
    String reverseMapping = (String)JavaToInsiteClassNameMap.get(javaClassName);
    
    if (currentMapping != null || reverseMapping != null) {
      if ((currentMapping == null || !currentMapping.equals(javaClassName)) ||
	  (reverseMapping == null || !reverseMapping.equals(insiteClassName))) {
	if (currentMapping != null) 
	  throw new ObjectStoreException(
	    "There exists an incompatible mapping from the name \"" + 
	    insiteClassName + "\" to the Java class name \"" + currentMapping + "\".");
	if (reverseMapping != null) 
	  throw new ObjectStoreException(
	    "There exists an incompatible mapping from the Java class name \"" + 
	    javaClassName + "\" to the name \"" + reverseMapping +"\".");
      }
    }
  }         
  
  
  /**
   * Entering the same pair twice is allowed and changes nothing; a conflicting pair throws before
   * either map is touched, so the two maps stay mirror images.
   */
  public static synchronized void enterJavaGTSClassMapEntry (
                            String javaClassName, String insiteClassName)
  {
    JavaInsiteClassMapChecks (javaClassName, insiteClassName);
    JavaToInsiteClassNameMap.put (javaClassName, insiteClassName);
    InsiteToJavaClassNameMap.put (insiteClassName, javaClassName);
  }

  /**
   * Runs the same check before removing, so a pair that contradicts an existing mapping is refused
   * rather than half-removed.
   */
  public static synchronized void removeJavaGTSClassMapEntry (
                            String javaClassName, String insiteClassName)
  {
    JavaInsiteClassMapChecks (javaClassName, insiteClassName);
    JavaToInsiteClassNameMap.remove(javaClassName);
    InsiteToJavaClassNameMap.remove(insiteClassName);
  }

  /**
   * Not synchronized, unlike the enter and remove methods.
   */
  public static void clearJavaGTSClassMapEntries() {
    JavaToInsiteClassNameMap.clear();
    InsiteToJavaClassNameMap.clear();
  }
  
  /**
   * An unmapped name is returned unchanged, so the rename table only needs entries for names that
   * differ.
   */
  public static String getJavaClassName(String insiteClassName) {
    String javaClassName = (String)InsiteToJavaClassNameMap.get(insiteClassName);
    if (javaClassName == null) javaClassName = insiteClassName;
    return javaClassName;
  }


  /**
   * An unmapped Java name is used as the server name unchanged.
   */
  public static String getGTSClassName(String javaClassName) {
    String insiteClassName = (String)JavaToInsiteClassNameMap.get(javaClassName);
    if (insiteClassName == null) insiteClassName = javaClassName;
    return insiteClassName;
  }

  /**
   * Sets the code of each non-interface schema class that the element type is assignable from;
   * getClassAFTypeCode runs for every such class before the assignability test, so classes that do
   * not match may still be registered with the server.
   */
  public void extendAFTSubClasses (Class clazz, BitSet bitVec, Database db) {    
    //add all subclasses of this type to the BitSet
    if(clazz.isArray()){
      clazz = Utilities.getArrayClassElementType(clazz);
    }

    // The array can contain null slots for names that did not resolve, which is why null entries
    // are skipped.
    Class[] classes = getSchemaClasses(db);
    for (int i=0; i<classes.length; i++) {
      if (classes[i] == null) continue;
      if (classes[i].isInterface()) continue;
      int aft = getClassAFTypeCode(classes[i]);
      if (clazz.isAssignableFrom(classes[i]))
	bitVec.set(aft);
    }
  }
  
  /**
   * Builds the set of AF type codes whose instances can be assigned to the given class, used to
   * pick the stored types a query should match; an array class is treated as its element type.
   */
  public BitSet getAFTSubClasses (Class clazz, Database db) {
    if(clazz.isArray()){
      clazz = Utilities.getArrayClassElementType(clazz);
    }
      
    // Interfaces have no code of their own, so aft stays 0 for them and the primitive and wrapper
    // checks below are skipped.
    int aft = 0;
    if (!clazz.isInterface()) {
      aft = getClassAFTypeCode(clazz);
    }
    
    Class[] classes = getSchemaClasses(db);
    BitSet bitVec = new BitSet(FTC_First_User_Type+classes.length+1);  

    bitVec.clear(FTC_First_User_Type+classes.length+1);

    // special case for strings since internally
    // strings are instances of an array class.
    if (clazz == (stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")))) {
      bitVec.set(Utilities.arrayElementTypeCode(Utilities.getStringTypeCode()));
      return bitVec;
    }

    if (!clazz.isInterface()) {
      // Primitive codes have no subclasses in the schema, so nothing matches.
      if (Utilities.isPrimitiveTypeCode(aft)) {
	return bitVec; //an empty set
      }
      // Wrapper classes are final, so the set holds only their own code.
      if (Utilities.isWrapperTypeCode(aft)) {
	bitVec.set(aft);
	return bitVec;
      }
    }

    // Unlike extendAFTSubClasses, codes are computed only for classes that pass the assignability
    // test.
    for(int i = 0; i<classes.length; i++){
      if (classes[i] == null) continue;
      if (classes[i].isInterface()) continue;
      if (clazz.isAssignableFrom(classes[i]))
	bitVec.set(getClassAFTypeCode(classes[i]));
    }

    return bitVec;

  }

  private boolean containsSize(int[] sizes, int size){
    for (int i=0; i<sizes.length; i++) if (sizes[i] == size) return true;
    return false;
  }
  
  /**
   * Returns the distinct linear sizes of the types whose bits are set, one object of each, or null
   * when the server does not need sizes for object fetches.
   */
  public int[] getAFTSizes (BitSet vec) {
    if (!sv.needObjectSizeForGetObjects()) return null;
    
    int[] sizes = new int[vec.length()];
    
    int count = 0;
    // Bit 0 is never examined, and the upper bound is inclusive of vec.length(); sizes is large
    // enough because each set bit adds at most one entry.
    for (int i=1, size; i<=vec.length(); i++) {
      if (!vec.get(i)) continue;
      size = linearRepSize(i, 1);
      if (!containsSize(sizes, size)) sizes[count++] = size;
    }

    // Trims the work array to the number of distinct sizes found.
    int[] result = new int[count];
    System.arraycopy(sizes, 0, result, 0, count);
    return result;
  }
  
  protected abstract void commitTransaction ();
  
  protected abstract int serverAddClass (String classEncoding);

  protected abstract int serverGetAVTypeCode (int aft);

  protected abstract int[] serverGetMappingTable (int aft);
  
  protected abstract String serverGetGTSClassName (int aft);

  /**
   * A reference-map entry holds its kind in the top two bits and an offset or count in the low 30
   * bits. Example: makeFullLazyRefMapEntry(0x10) gives 0x80000010, getReferenceType of that gives
   * fullLazyRefMapEntry, and getLazyReferenceOffset gives back 0x10; an offset that needs more
   * than 30 bits would spill into the kind bits.
   */
  public static int makeFullLazyRefMapEntry(int refMapOffset) {
    return fullLazyRefMapEntry | refMapOffset;
  }

  public static int makeLocalLazyRefMapEntry(int refMapOffset) {
    return localLazyRefMapEntry | refMapOffset;
  }

  /**
   * An array entry keeps the element count, not dimensions, in its low bits as far as the
   * enumeration below reads it: getArrayElementCount decodes this same value.
   */
  public static int makeArrayMapEntry(int dimensions) {
    return arrayMapEntry | dimensions;
  }

  /**
   * The four kinds use every value of the two top bits, so getReferenceType always returns one of
   * these constants.
   */
  static final int dmaRefMapEntry = 0x00000000;
  static final int localLazyRefMapEntry = 0x40000000;
  static final int fullLazyRefMapEntry = 0x80000000;
  static final int arrayMapEntry = 0xC0000000;
  private static final int refMapEntryMask = 0xC0000000;

  static int getReferenceType(int refMapEntry) {
    return refMapEntry & refMapEntryMask;
  }

  static int getArrayElementCount(int arrayMapEntry) {
    return (arrayMapEntry & ~refMapEntryMask);
  }

  static int getLazyReferenceOffset(int refMapEntry) {
    return (refMapEntry & ~refMapEntryMask);
  }

  /**
   * Walks the element slots of an array object and returns the byte offset of each one. Example:
   * three local lazy references give refSize 4 and arraySize 12, so nextElement returns 0, 4 and 8
   * and then throws.
   */
  class ArrayObjectReferencesEnumeration implements ObjectReferencesEnumeration {
    private int arraySize;
    private int refSize;
    private int index = 0;
    private int elementsRefType;
    
    ArrayObjectReferencesEnumeration(int arrayTypeCode, int length) {
      initialize(arrayTypeCode, length);
    }
    
    public final boolean hasMoreElements() {
      return index < arraySize;
    }
    
    /**
     * Lazy references take 4 bytes each; any other element code uses the server's direct reference
     * size and marks elements as direct references.
     */
    public final void initialize(int arrayTypeCode, int length) {
      if (arrayTypeCode == FTC_Local_Lazy_Object) {
	// array of local lazy references, each 4 bytes
	elementsRefType = localLazyRefMapEntry; 
	refSize = 4;
      } else if (arrayTypeCode == FTC_Full_Lazy_Object) {
	// array of full lazy references, each 4 bytes
	elementsRefType = fullLazyRefMapEntry; 
	refSize = 4;
      } else {
	elementsRefType = dmaRefMapEntry; 
	refSize = sv.om.objectAccess.referenceSize;
      }
      if (length == Integer.MAX_VALUE) {
	//a maximal length is kept as is instead of being scaled by the reference size
	arraySize = length;
      } else {
	arraySize = length * refSize;
      }
    }

    public final boolean isFullLazyRef() {return (elementsRefType == fullLazyRefMapEntry);}
    public final boolean isLocalLazyRef() {return (elementsRefType == localLazyRefMapEntry);}

    public final int nextElement() {
      if (!hasMoreElements())
	throw new java.util.NoSuchElementException("No more object references.");
      int i = index;
      index += refSize;

      return i;
    }

    public final void reset() {
      index = 0;
    }
  }

  /**
   * Walks a non-array object's reference map and returns the byte offset of each reference,
   * expanding embedded array entries into one offset per element; isFullLazyRef and isLocalLazyRef
   * describe the element most recently returned.
   */
  class SingletonObjectReferencesEnumeration implements ObjectReferencesEnumeration {
    private int[] refMap;
    private int index; // actually, bumped to 1 initially
    private int refType; // the current type
    private int pendingArrayCount;
    private int arrayElementOffset;
    private int referenceSize;

    SingletonObjectReferencesEnumeration(int typeCode) {
      initialize(typeCode, 0);
    }
    
    public final boolean hasMoreElements() {
      // index points at the last map entry consumed, so more remain while index + 1 is still
      // inside the map or an array run is unfinished.
      return (pendingArrayCount > 0) || (index + 1 < refMap.length);}
    
    /**
     * The length argument is not used for single objects. Entry 0 of the map is never returned
     * because nextElement increments index before reading.
     */
    public void initialize(int typeCode, int length) {
      refMap = getReferenceMap(typeCode); 
      index = 0;
      pendingArrayCount = 0;
    }

    public final boolean isFullLazyRef() {return (refType == fullLazyRefMapEntry);}
    public final boolean isLocalLazyRef() {return (refType == localLazyRefMapEntry);}

    /**
     * An array entry takes two map slots: the count entry and the entry that follows it, which
     * gives the first element's offset and kind. Example: entries 0xC0000003 then 0x40000010
     * return 0x10, 0x14 and 0x18, all reported as local lazy references.
     */
    public final int nextElement() {

      // Continues an array run by stepping from the previous element by the element reference
      // size.
      if (pendingArrayCount > 0) {
	pendingArrayCount--;
	arrayElementOffset += referenceSize;
	return arrayElementOffset;
      }

      if (++index == refMap.length)
	throw new java.util.NoSuchElementException("no more elements in enumeration");
      
      int offsetEntry = refMap[index];
      refType = getReferenceType(offsetEntry);
      if (refType == dmaRefMapEntry) {
	return offsetEntry;
      } else if (refType == arrayMapEntry) {
	// The first element is returned now, so one less remains pending.
	pendingArrayCount = getArrayElementCount(offsetEntry) - 1;
	offsetEntry = refMap[++index];
	refType = getReferenceType(offsetEntry);
	if (refType == dmaRefMapEntry) {
	  arrayElementOffset = offsetEntry;
	  referenceSize = sv.om.objectAccess.referenceSize;
	} else if (refType == localLazyRefMapEntry || refType == fullLazyRefMapEntry) {
	  arrayElementOffset = getLazyReferenceOffset(offsetEntry);
	  referenceSize = 4; // lazy references are 4 bytes
	} else {
	  throw new FatalInternalException("Bad map offset entry:"+Integer.toHexString(offsetEntry)); 
	}
	return arrayElementOffset;
      } else {
	return getLazyReferenceOffset(offsetEntry);
      }
    }

    /**
     * Sets the walk back to the start of the current reference map.
     */
    public void reset() {
      index = 0;
      pendingArrayCount = 0;
    }
  }

  protected abstract int[] getReferenceMap(int aft);
  
  /**
   * Returns null when the object can hold no references: an empty array, a one-dimensional array
   * of primitives, or a primitive or wrapper value.
   */
  public ObjectReferencesEnumeration getObjectReferencesEnumeration (int aft, int length) {
    if (Utilities.isArrayTypeCode(aft)) {
      int terminalTypeCode = Utilities.arrayElementTypeCode(aft);
      if (length == 0) {
	return null;
      } else if (Utilities.isPrimitiveTypeCode(terminalTypeCode) &&
		 Utilities.arrayDimensions(aft) == 1)
      {
	return null;
      } else {
	// Arrays of more than one dimension count here even if their terminal type is primitive, since
	// their elements are references to sub-arrays.
	return new ArrayObjectReferencesEnumeration(aft, length);
      }
      
    } else if (Utilities.isPrimitiveOrWrapperTypeCode(aft)) {
      return null;
    } else {
      return new SingletonObjectReferencesEnumeration(aft);
    }

  }
  
  /**
   * Tries predefined names first, then the loaded Java class, then the server's name translated
   * through the rename table; a class that cannot be loaded quietly falls through to the server
   * name.
   */
  public String getTypeName (int aft) {
    String name = Utilities.getPredefinedAFTName(aft);
    if (name != null) return name;

    ClassInfo info = (ClassInfo)AFTtoClassInfo.get(aft);
    if (info != null) {
      Class clazz = null;
      try {clazz = info.getClassDescriptor();} catch (ClassNotFoundException e) {}
      if (clazz != null) return clazz.getName();
    }
    return getJavaClassName(serverGetGTSClassName(aft));
  }
  
  /**
   * Returns the stored size in bytes. Primitives and wrappers use their fixed size; a
   * one-dimensional primitive array uses element size times length; any other array uses reference
   * size times length; other classes read entry 0 of the mapping table and ignore length.
   */
  public int linearRepSize (int aft, int length) {
    int size = 0;
    if (Utilities.isPrimitiveOrWrapperTypeCode(aft)) {
      size = Utilities.primitiveLinearRepSize(aft);
    } else if (Utilities.isArrayTypeCode(aft)) {
      int elementTypeCode = Utilities.arrayElementTypeCode(aft);
      if (Utilities.isPrimitiveTypeCode(elementTypeCode) && Utilities.arrayDimensions(aft) == 1) {
	// The element size is computed with length 0, which is ignored for non-array codes.
	size = linearRepSize(elementTypeCode, 0);
      } else {
	size = sv.om.objectAccess.referenceSize;//just the size of a oid
      }
    } else {
      int map[] = getMappingTable(aft);
      size = map[0];
    }

    //if the AF type code is an array, then we will consider the length
    if (Utilities.isArrayTypeCode(aft)) {
      size = length * size;
    }
    return size;
  }

  /**
   * Moves the dead code's class info and mapping table onto becomeAFT and points that class info
   * at becomeAFT, so lookups by either class info or the surviving code agree.
   */
  protected void adjustMapsForClassBecome (int becomeAFT, int deadAFT) {
    ClassInfo aftToClassInfo = (ClassInfo)AFTtoClassInfo.get(becomeAFT);
    ClassInfo deadAFTToClassInfo = (ClassInfo)AFTtoClassInfo.get(deadAFT);
    
    AFTtoClassInfo.put(becomeAFT, deadAFTToClassInfo);
    AFTtoClassInfo.remove(deadAFT);
    
    ClassInfoToAFT.put(deadAFTToClassInfo, new Integer(becomeAFT));
    
    int[] aftToAVT = (int[])AVTtoAFN.get(deadAFT);
    AVTtoAFN.put(becomeAFT, aftToAVT);
    AVTtoAFN.remove(deadAFT);

    // Only the dead code's cached AV code is dropped; a later getDefaultAVTypeCode for it would
    // ask the server again.
    AFT_To_AVT.remove(deadAFT);
  }

  /**
   * The AV code is computed before any map entry is removed, because getDefaultAVTypeCode may
   * itself consult and fill the maps.
   */
  protected void adjustMapsForDeleteClass (int aft) {
    //adjust all the schema maps
    int avt = getDefaultAVTypeCode(aft);

    ClassInfo info = (ClassInfo)AFTtoClassInfo.get(aft);
    ClassInfoToAFT.remove(info);
    AFTtoClassInfo.remove(aft);
    AVTtoAFN.remove(avt);
    AFT_To_AVT.remove(aft); 
  }

  /**
   * Clearing all four maps together keeps them consistent; every later lookup repopulates from the
   * server.
   */
  protected void discardSchemaCache() {
    AFTtoClassInfo.clear();
    AVTtoAFN.clear();
    ClassInfoToAFT.clear();
    AFT_To_AVT.clear();
  }
  
  /**
   * Primitive, wrapper and array codes are their own AV codes. For any other code a cache miss
   * first makes sure the class is registered locally, then asks the server and caches the answer.
   */
  public int getDefaultAVTypeCode(int aft) {
    if (Utilities.isPrimitiveOrWrapperTypeCode(aft) || Utilities.isArrayTypeCode(aft))
      return aft;

    Integer key = (Integer)AFT_To_AVT.get(aft);
    int avt;
    if (key != null) {
      avt = key.intValue();
    } else {
      noteAFTypeCode(aft);
      key = new Integer(serverGetAVTypeCode(aft));
      AFT_To_AVT.put(aft, key);
      avt = key.intValue();
    }
    return avt;
  }
  
  /**
   * A miss triggers noteAFTypeCode, which loads the class from its server name; if the map still
   * lacks the code, as happens for primitive and array codes, that is treated as a fatal error.
   */
  protected ClassInfo getClassInfo(int aft) {
    ClassInfo info = (ClassInfo)AFTtoClassInfo.get(aft);
    if (info == null) {
      noteAFTypeCode(aft);
      info = (ClassInfo)AFTtoClassInfo.get(aft);
      if(info == null) {
	throw new FatalInternalException(
	  "AFTypeCode: "+aft+" still missing.");
      }
    }
    return info;
  }
  

  /**
   * Returns the Java class for an AF type code: null for arrays, the primitive class for primitive
   * codes, a lazily loaded library class for the listed predefined codes, and otherwise the
   * registered class info's class.
   */
  protected Class getClassDescriptor(int aft)
    throws ClassNotFoundException
  {
    if (Utilities.isArrayTypeCode(aft)) 
      return null;

    switch(aft) {
    case FTC_osbool: // boolean
      return boolean.class;
    case FTC_os1s: // byte
      return byte.class;
    case FTC_os2s: // short
      return short.class; 
    case FTC_osunicode: // char
      return char.class;
    case FTC_os4s: // int
      return int.class;
    case FTC_IEEEsp: // float
      return float.class;
    case FTC_IEEEdp: // double
      return double.class;
    case FTC_os8s: // long
      return long.class;
    case FTC_osutf8: // utf8
      throw new FatalInternalException("A utf8 family type code  can only appear in array contexts");
    case FTC_Object: // java.lang.Object
      return objectClass != null ? objectClass : (objectClass = loadClass("java.lang.Object"));
    case 101: // com.zenvenix.Persistent
      return persistentClass != null ? persistentClass : (persistentClass = loadClass("com.zenvenix.Persistent"));
    case FTC_Wrapper_osbool: // Boolean wrapper
      return booleanClass != null ? booleanClass : (booleanClass = loadClass("java.lang.Boolean"));
    case FTC_Wrapper_os1s: // Byte wrapper
      return byteClass != null ? byteClass : (byteClass = loadClass("java.lang.Byte"));
    case FTC_Wrapper_os2s: // Short wrapper
      return shortClass != null ? shortClass : (shortClass = loadClass("java.lang.Short")); 
    case FTC_Wrapper_osunicode: // Character wrapper
      return characterClass != null ? characterClass : (characterClass = loadClass("java.lang.Character"));
    case FTC_Wrapper_os4s: // Integer wrapper
      return integerClass != null ? integerClass : (integerClass = loadClass("java.lang.Integer"));
    case FTC_Wrapper_IEEEsp: // Float wrapper
      return floatClass != null ? floatClass : (floatClass = loadClass("java.lang.Float"));
    case FTC_Wrapper_IEEEdp: // Double wrapper
      return doubleClass != null ? doubleClass : (doubleClass = loadClass("java.lang.Double"));
    case FTC_Wrapper_os8s: // Long wrapper
      return longClass != null ? longClass : (longClass = loadClass("java.lang.Long"));
    default:
      return getClassInfo(aft).getClassDescriptor();
    }
  }



  /**
   * Writes both directions of the class-info mapping so findAFTypeCode and getClassInfo agree.
   */
  private final int noteAFTypeCode(int aft, ClassInfo info) {
    ClassInfoToAFT.put(info, new Integer(aft));
    AFTtoClassInfo.put(aft, info);
    return aft;
  }

  /**
   * Builds the text sent to serverAddClass. Interfaces become 'S', name, ';'. Classes become 'C',
   * name, ';', '{', an optional 'B', superclass name, ';', each field's own encoding, then '}'.
   * Example: a class a.B extending a.A with no fields encodes as "Ca.B;{Ba.A;}". Names pass
   * through the rename table first.
   */
  protected String getClassEncoding (ClassInfo info, boolean embedded) {
    StringBuffer buffer = new StringBuffer(200);
    
    Class cls = null;
    try {
      cls = info.getClassDescriptor();
    } catch (ClassNotFoundException e) {throw new FatalInternalException(e.getMessage());}

    String name = cls.getName();
    name = getGTSClassName(name);
    
    if (cls.isInterface()) {
      buffer.append('S');
      buffer.append(name);
      buffer.append(";");
    } else {
      buffer.append('C'); //class indicator
      buffer.append(name);
      buffer.append(";");

      buffer.append('{'); //start of super class and field section
      
      //superclass id
      String superClassName = cls.getSuperclass().getName();


      // Persistent, DynamicPersistent and Object superclasses are left out of the encoding; any
      // other superclass is registered first when not embedded, so the server knows it before this
      // class.
      if (!isPredefinedSuperClass(superClassName)) {
	if (!embedded) getClassAFTypeCode(superClassName); //ensure superclass
	buffer.append('B');
	buffer.append(getGTSClassName(superClassName));
	buffer.append(';');
      }
      
      com.zenvenix.Field[] fields = info.getFields();

      if (fields != null) {
	for (int i=0; i<fields.length; i++) {
	  Field fieldDescr = (Field)fields[i];
	  fieldDescr.encode(buffer, embedded);
	  // The types of embedded class fields are registered as a side effect of encoding this class.
	  if(fieldDescr instanceof ClassField){
	    ClassField classField = (ClassField)fieldDescr;
	    if(classField.isEmbedded()){
	      getClassAFTypeCode(classField.getTypeName());
	    }
	  }
	}
      }
    
      buffer.append('}');
    }
    
    return buffer.toString();
  }
  

  /**
   * Looks up the class info by name and returns its cached code. Otherwise it encodes the class,
   * which may register its superclass and embedded field types first, adds it on the server, and
   * caches the code the server returns.
   */
  public final int getClassAFTypeCode(String fullyQualifiedName) {    
    ClassInfo info = ClassInfo.get(fullyQualifiedName);

    int aft = findAFTypeCode(info);
    if (aft != 0) return aft;

    int x = serverAddClass (getClassEncoding(info, false));
    aft = noteAFTypeCode(x, info);

    return aft;
  }
  
  /**
   * The checks run in order: Object, String, then any IPersistent class by name, arrays, and
   * finally primitives and wrappers. String must be tested before the generic cases because it is
   * stored as an array type.
   */
  public final int getClassAFTypeCode(Class cls) {
    // FTC_Object is the code that getClassDescriptor maps back to java.lang.Object.
    if (cls == (objectClass != null ? objectClass : (objectClass = loadClass("java.lang.Object")))) return FTC_Object;
    if (cls == (stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")))) return Utilities.getStringTypeCode();
    if ((iPersistentClass != null ? iPersistentClass : (iPersistentClass = loadClass("com.zenvenix.IPersistent"))).isAssignableFrom(cls)) 
      return getClassAFTypeCode(cls.getName());
    if (cls.isArray()) return getArrayClassAFTypeCode(cls);
    int aft = Utilities.getPrimitiveOrWrapperTypeCode(cls);
    if (aft != 0)  //check for primitives and primitive wrappers first.
      return aft;

    // Any other class is not persistence-capable.
    throw new ClassNotRegisteredException(cls.getName());
 }

  /**
   * Combines the array's dimension count with its terminal element code. Example: for Integer[][]
   * the dimensions are 2 and the terminal code is the Integer wrapper code; an element class that
   * is not predefined is registered by name first.
   */
  private int getArrayClassAFTypeCode(Class cls) {
    Class eltType = Utilities.getArrayClassElementType(cls);
    int terminalClassElementTypeCode = Utilities.getPrimitiveOrWrapperTypeCode(eltType);
    if (terminalClassElementTypeCode == 0) {
      //not a primitive type (or a primitive wrapper type either).
      if (eltType == Utilities.javaLangObjectType)
	terminalClassElementTypeCode = FTC_Object; //add a special case for java.lang.Object           
      else if (eltType == Utilities.COModiPersistentType)
	terminalClassElementTypeCode = 101; //add a special case for com.zenvenix.Persistent
      else
	terminalClassElementTypeCode = getClassAFTypeCode(eltType.getName());
    }
    return Utilities.makeArrayTypeCode(Utilities.getArrayClassDimensions(cls), terminalClassElementTypeCode);
  }
  
  private int getArrayAFTypeCode(Object value) {
    return getArrayClassAFTypeCode(value.getClass());
  }

  /**
   * Same order of tests as getClassAFTypeCode(Class), but applied to the runtime class of a value;
   * any value that matches none of them is refused.
   */
  int getAFTypeCode(Object value) {
    if (value instanceof IPersistent)
      return getClassAFTypeCode(value.getClass().getName());
    else if (Utilities.isArray(value))
      return getArrayAFTypeCode(value);
    else if (value instanceof String)
      return Utilities.getStringTypeCode();
    else if (Utilities.findPrimitiveWrapperInfo(value) != null)
      return Utilities.findPrimitiveWrapperInfo(value).wrapperTypeCode;
    else throw new ObjectNotPersistenceCapableException(value);
  }
  
  /**
   * Returns 0 for an unknown class info; callers treat 0 as "not yet registered".
   */
  private final int findAFTypeCode (ClassInfo info) {
    Integer aft = (Integer)ClassInfoToAFT.get(info);
    return (aft == null) ? 0 : aft.intValue();
  }
  
  /**
   * Makes sure the class behind a code is loaded and cached locally, and returns the code it
   * resolves to. Arrays recurse on their element code unless that is Object or Persistent; a code
   * already in the cache returns at once; otherwise the server's class name is translated and
   * registered through getClassAFTypeCode.
   */
  public int noteAFTypeCode (int aft) {
    if (Utilities.isPrimitiveOrWrapperTypeCode(aft)) return aft;
    if (Utilities.isArrayTypeCode(aft)) {
      int elementCode = Utilities.arrayElementTypeCode(aft);
      if (elementCode == FTC_Object ||
	  elementCode == 101)
      {
	return aft;
      } else {
	noteAFTypeCode (Utilities.arrayElementTypeCode(aft));
	return aft;
      }
    }
    if (AFTtoClassInfo.get(aft) != null)
      return aft;
    String name = getJavaClassName(serverGetGTSClassName(aft));
    return getClassAFTypeCode(name);
  }
  
  /**
   * Indexed by the primitive type code; slot 0 is null, so only codes 1 through 11 are valid.
   */
  private static final String[] typeEncodings =
    { null, "b", "l", "d", "f", "h", "m", "n", "k", "[]o", "L", "K"};

  static void encodePrimitiveType(byte primitiveTypeCode, StringBuffer buf) {
    buf.append(typeEncodings[primitiveTypeCode]);
  }

  /**
   * Writes the field-type encoding of a class: fixed letters for the listed library classes,
   * Object, Long, Double and Number all sharing 'O', and 'T', the server name and ';' for
   * everything else.
   */
  static void encodeClassType(String qualifiedClassName, StringBuffer buf, boolean embedded) {

    /*java.lang.Object, java.lang.Long, java.lang.Double, java.lang.Number*/
    if (qualifiedClassName.equals("java.lang.Object")) buf.append('O');
    else if (qualifiedClassName.equals("java.lang.Long")) buf.append('O');
    else if (qualifiedClassName.equals("java.lang.Double")) buf.append('O');
    else if (qualifiedClassName.equals("java.lang.Number")) buf.append('O');
    /*com.zenvenix.Persistent*/
    else if (qualifiedClassName.equals("com.zenvenix.Persistent")) buf.append('P');
    /*java.lang.Boolean*/
    else if (qualifiedClassName.equals("java.lang.Boolean")) buf.append("Wk");
    /*java.lang.Byte*/
    else if (qualifiedClassName.equals("java.lang.Byte")) buf.append("Wb");
    /*java.lang.Short*/
    else if (qualifiedClassName.equals("java.lang.Short")) buf.append("Wd");
    /*java.lang.Character*/
    else if (qualifiedClassName.equals("java.lang.Character")) buf.append("Wl");
    /*java.lang.Integer*/
    else if (qualifiedClassName.equals("java.lang.Integer")) buf.append("Wf");
    /*java.lang.Float*/
    else if (qualifiedClassName.equals("java.lang.Float")) buf.append("Wm");
    /*com.zenvenix.jcpp.CPlusPlus */
    else if (qualifiedClassName.equals("com.zenvenix.jcpp.CPlusPlus")) buf.append('Q');
    /*java.lang.String and all other classes*/
    else {  
      // ClassInfo.get is called for non-String names only when not embedded, and its result is not
      // kept.
      if (!qualifiedClassName.equals("java.lang.String") && !embedded) {
	ClassInfo.get(qualifiedClassName);
      }
      String name = getGTSClassName(qualifiedClassName);
      buf.append('T'); //Class definition
      buf.append(name);
      buf.append(';');
    }
  }
  
  /**
   * Writes the name as given, without passing it through the rename table as encodeClassType does.
   */
  static void encodeInterfaceType(String qualifiedInterfaceName, StringBuffer buf) {
    buf.append('S'); //Interface
    buf.append(qualifiedInterfaceName);
    buf.append(';');
  }  

  /**
   * Class objects cached on first use by the ternary lookups in this class; they are static and
   * filled without locking.
   */
  private static Class objectClass;
  private static Class stringClass;
  private static Class iPersistentClass;
  private static Class persistentClass;
  private static Class booleanClass;
  private static Class byteClass;
  private static Class characterClass;
  private static Class shortClass;
  private static Class integerClass;
  private static Class longClass;
  private static Class floatClass;
  private static Class doubleClass;

  /**
   * A missing library class is raised as an Error rather than a checked exception, so callers need
   * no throws clause.
   */
  private static Class loadClass (String javaClassName) {
    try {
      return Class.forName(javaClassName);
    } catch(ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  /**
   * Returns null for primitive, wrapper and array codes, which have no mapping table. On a miss
   * the table is cached before noteAFTypeCode and initialize run, so any nested lookup of the same
   * code during those calls finds it and does not query the server again.
   */
  int[] getMappingTable (int aft) {
    int[] map;
    if (Utilities.isPrimitiveOrWrapperTypeCode(aft) || Utilities.isArrayTypeCode(aft))
      return null;
    
    map = (int[])AVTtoAFN.get(aft);

    if (map != null) return map;

    map = serverGetMappingTable(aft);
    AVTtoAFN.put(aft, map);
    noteAFTypeCode(aft);
    ClassInfo info = (ClassInfo)AFTtoClassInfo.get(aft);
    info.initialize();
    return map;
  }

  /**
   * Returns the class names reachable from a summary through its included library summaries, each
   * name once and in no fixed order.
   */
  static String[] closeOverTypeSummary(PersistentTypeSummary summary) {
    Hashtable classInfoSet = new Hashtable();
    closeOverTypeSummary(summary, classInfoSet, new Hashtable());
    String[] names = new String[classInfoSet.size()];
    int i = 0; 
    for (Enumeration e = classInfoSet.keys(); e.hasMoreElements(); )
      names[i++] = (String)e.nextElement(); 
    return names;
  }

  /**
   * summarySet records each library summary already visited, so shared or cyclic includes are
   * expanded only once. Each included summary class is loaded by name and built through its
   * no-argument constructor, and any failure is reported as InvalidSummaryException naming that
   * type.
   */
  static private final void closeOverTypeSummary(PersistentTypeSummary summary, Hashtable classInfoSet, Hashtable summarySet) {
    String[] includedClasses = summary.getPersistentClasses();
    if (includedClasses != null) {
      for (int i = 0; i<includedClasses.length; i++) {
	if (classInfoSet.get(includedClasses[i]) == null) {
	  ClassInfo info = ClassInfo.get(includedClasses[i]);
	  classInfoSet.put(includedClasses[i],info);
	}
      }
    }
    
    String[] includedTypes = summary.getIncludedLibrarySummaries();
    if (includedTypes != null) {
      for (int i = 0; i<includedTypes.length; i++) {
	String typeName = includedTypes[i];
	if (summarySet.get(typeName) == null) {
	  PersistentTypeSummary subSets = null;
	  Class cls = null;
	  try {
	    cls = Class.forName(typeName);
	  } catch(ClassNotFoundException e) {throw new InvalidSummaryException(typeName, e.getMessage());}
	  try {
	    subSets = (PersistentTypeSummary)cls.newInstance();
	  } catch(InstantiationException e) {throw new InvalidSummaryException(typeName, e.getMessage());}
	  catch(IllegalAccessException e) {throw new InvalidSummaryException(typeName, e.getMessage());}
	  catch(ClassCastException e) {throw new InvalidSummaryException(typeName, e.getMessage());}
	  summarySet.put(typeName, subSets);
	  closeOverTypeSummary(subSets, classInfoSet, summarySet);
	}
      }
    }
  }

  /**
   * Names that do not resolve to a Java class are dropped, so resolved classes fill the front of
   * the array and the unused tail slots stay null; the length still equals the server's name
   * count.
   */
  private Class[] getSchemaClasses(Database db) {
    String[] schemaClassNames = db.serverGetSchemaClasses();
    int cnt = 0;
    java.lang.Class[] schemaClasses = new java.lang.Class[schemaClassNames.length];

    for (int i = 0; i < schemaClassNames.length; i++) {
      try {
	schemaClasses[cnt] = Utilities.findClass(schemaClassNames[i]);
	cnt++;
      } catch (ClassNotFoundException e) {
	//ignore the error and the class. 
	//The issue here is that the textual name of the class is *not* a valid java class name --
	//when looking for subclasses we should probably continue ignoring this class name.
      }
    }
    return schemaClasses;
  } 

  /**
   * These superclasses are not written as 'B' entries in a class encoding, and the superclass is
   * not registered for them.
   */
  public static boolean isPredefinedSuperClass (String className) {
    if (
      className.equals("com.zenvenix.Persistent") 
	 || className.equals("com.zenvenix.util.DynamicPersistent")
         || className.equals("java.lang.Object")
    ) return true;
    return false;
  }
}
