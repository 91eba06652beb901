package com.zenvenix.util;

import com.zenvenix.IPersistent;

/** An abstract class, defining a set of key/value pairs.
  *
  * <p>
  * On its own, an OSDictionary object is persistent.</p>
  *
  */

public abstract class OSDictionary 
    implements IPersistent, java.io.Serializable {
  /**
   * Fixed serialVersionUID keeps serialized forms compatible when the class is recompiled.
   */
  static final long serialVersionUID = -6087464228406583095L;

  /**
   * Identity-based hash code kept as a field. flushContents stores it, so hashCode returns the
   * same value after the object is reloaded.
   */
  private int ODITheHashCode;

  /**
   * The reference and state belong to the live session, so they are transient and never
   * serialized.
   */
  transient com.zenvenix.imp.ObjectReference ref;
  public transient byte objectState; 

  /**
   * Registered class metadata. flushContents and initializeContents use it to address the stored
   * fields.
   */
  private final static com.zenvenix.ClassInfo OSDI;
  static {
    OSDI = com.zenvenix.ClassInfo.register(
      com.zenvenix.ClassInfo.getDynamic("com.zenvenix.util.OSDictionary"));
  }

  /**
   * Captures the identity hash once at construction. Later mutations of the contents never change
   * it.
   */
  protected OSDictionary() {
    ODITheHashCode = super.hashCode();
  }

  /**
   * Persistence-system constructor. It leaves the hash at zero until initializeContents reads the
   * stored value.
   */
  protected OSDictionary(com.zenvenix.ClassInfo ci) {}

  public final com.zenvenix.imp.ObjectReference ODIgetRef() {
    return ref;
  }

  public final byte ODIgetState() {
    return objectState;
  }

  public final void ODIsetRef(com.zenvenix.imp.ObjectReference v) {
    ref = v;
  }

  public final void ODIsetState (byte v) {
    objectState = v;
  }

  /** Remove all mappings from this Dictionary.
    */

  public abstract void clear();

  /**
   * Subclasses that override this call super, so the stored hash is reset together with their own
   * fields.
   */
  public void clearContents()
  {
    ODITheHashCode = 0;
  }

  public abstract void clearDestroyed();

  /** Returns a new object that is a clone of this OSDictionary.
    *
    * <p>
    * Note that the clone is <i>shallow</i>; 
    * it has references to the original objects, not to fresh clones.</p>
    *
    * @return  The cloned OSDictionary.
    * @exception CloneNotSupportedException
    *    if the concrete dictionary class does not support cloning.
    */

  public synchronized Object clone() throws CloneNotSupportedException
  {
    // Fetch before copying, so the clone receives loaded field values rather than an unloaded
    // shell.
    fetch();

    OSDictionary result = (OSDictionary)super.clone();
    // The clone is a new object. It must not share the original's session reference or state.
    result.ODIsetRef(null);
    result.ODIsetState((byte)0);
    // Gives the clone its own identity hash. Otherwise clone and original would report the same
    // hashCode.
    result.recomputeHashCode();
    return result;
  }

  /** Test whether the given object mapped to by some key in this Dictionary.
    * @param value     The object to be tested
    * @return  <tt>true</tt> if the object is mapped to by some key in this Dictionary;
    *          <tt>false</tt> otherwise.
    */

  public abstract boolean contains(Object value);

  /** Test whether the given object is a key in this Dictionary.
    * @param key     The key to be tested
    * @return  <tt>true</tt> if the object is a key in this Dictionary;
    *          <tt>false</tt> otherwise.
    */

  public abstract boolean containsKey(Object key);

  final void dirty() {
    // Only when bit value 2 is set in objectState is the object manager told of the change;
    // otherwise this does nothing.
    if ((objectState & 2) != 0) {
      com.zenvenix.imp.ObjectManager.dirty(this);
    }
  }

  /** Return an IndexIterator over the values of all the entries in the Dictionary.
    * <p>
    * Returns an IndexIterator over the values of all the entries in the Dictionary.
    * Successive calls to next will return entries' values in no
    * specific order.</p>
    *
    * <p>
    * Note that, after the method next indicates the end of the
    * iteration, subsequent calls to the methods next and back produce
    * erroneous results.</p>
    * 
    * @return an IndexIterator over the pairs in this objects.
    */

  public abstract IndexIterator elements ();

  /** Get the entries in the database of this Dictionary and return them in
    * a <CODE>java.util.Set</CODE>.
    * The <CODE>clear</CODE> method is supported by the backing set, which will
    * remove the corresponding mapping from the Dictionary.
    * @return a Set of mappings.
    */
  public abstract java.util.Set entrySet();

  final void fetch() {
    // A negative objectState triggers a fetch; zero or positive states skip it.
    if (objectState < 0) {
      com.zenvenix.imp.ObjectManager.fetch(this);
    }
  }

  public void flushContents(com.zenvenix.GenericObject go)
  {
    // Field index 1 must match the index read back in initializeContents.
    go.setIntField(1, ODITheHashCode, OSDI);
  }

  /** Return an Object mapped to by the given key.
    * <p>
    * Return an Object mapped to by the given key.</p>
    *
    * @param key The key the Object is mapped to
    * @return either an Object that is mapped to by the given key,
    *    or <code>null</code> if that key does not map to an object.
    */

  public abstract Object get (Object key);

  /** Return the key associated with a given Object.
    * @param value the value that is mapped by the returned key.
    * @return either the key that maps to the given value,
    *    or <code>null</code> if no key maps to that value.
    */

  public abstract Object getKey(Object value);

  /** Duplicate the Hashcode() function of java.lang.Object.
    * This Hashcode is mutable, allowing hashCode() to be tracking
    * instance identity instead of value.
    */

  public int hashCode()
  {
    try {
      // Fetch so the stored hash is loaded before it is returned.
      com.zenvenix.ObjectStore.fetch(this);
    }
    catch (com.zenvenix.NoSessionException e) {
      // Outside a session the exception propagates, unless the system property
      // com.zenvenix.debugHashCodes is true. In that case the in-memory value is returned as is.
      if (!Boolean.getBoolean("com.zenvenix.debugHashCodes")) {
        throw e;
      }
    }
    return ODITheHashCode;
  }

  public void initializeContents(com.zenvenix.GenericObject go)
  {
    // Restores the hash written by flushContents at the same field index.
    ODITheHashCode = go.getIntField(1, OSDI);
  }

  /** Test whether this Dictionary is empty.
    * <p>
    * Return <code>true</code> if it contains no key-object
    * mappings.
    * @return <code>true</code> if it contains no key-object
    * mappings; <code>false</code> otherwise.
    */

  public abstract boolean isEmpty();

  /** Return an Set of keys in the Dictionary.
    * The <CODE>clear</CODE> method is supported by the backing set, which will
    * remove the corresponding mapping from the Dictionary.  The
    * remove and removeAll methods are not supported by the backing set;
    * these methods always throw an <CODE>UnsupportedOperationException</CODE>.
    * @return a set view of the keys in this object.
    */
  public abstract java.util.Set keySet ();

  /** Return an IndexIterator over the keys in the Dictionary.
    * <p>
    * Return an IndexIterator over the keys in the Dictionary.
    * Successive calls to next will return keys in no
    * specific order.</p>
    *
    * <p>
    * Note that, after the method next indicates the end of the
    * iteration, subsequent calls to the methods next and back produce
    * erroneous results.</p>
    * 
    * @return an IndexIterator over the keys in this objects.
    */

  public abstract IndexIterator keys();

  /** Put the key and its corresponding object to the dictionary.
    * <p>
    * Put the key and its corresponding object to the dictionary.</p>
    *
    * @param key The key of an object.
    * @param value The value of the object.
    * @return the object previously mapped by key,
    * or null if the key did not already exist.
    */

  public abstract Object put (Object key, Object value);

  private void recomputeHashCode() {
    // Object.hashCode gives a fresh identity hash for this instance.
    ODITheHashCode = super.hashCode();
  }

  /** Remove the object mapped to by the given key.
    * <p>
    * Remove the object mapped to by the given key.</p>
    *
    * @param key The key of an object.
    * @return  The removed object, or
    * <code>null</code> if there is no mapping for <code>key</code>.
    */

  public abstract Object remove(Object key);

  /** Remove the given mapping from this Dictionary.
    * <p>
    * Remove the given mapping from this Dictionary.</p>
    *
    * @param value  The value of an object.
    * @return  <tt>true</tt> if the mapping was removed, <tt>false</tt> if it
    * could not be found.
    */

  public abstract boolean removeValue(Object value);

  /** Return the total number of entries in the Dictionary.
    * <p>
    * Return the total number of entries in the Dictionary.</p>
    *
    * @return  An integer indicating the total number of entries
    *          in the Dictionary.
    */

  public abstract int size();

  /** Return a Collection of values in this Dictionary.
    * The <CODE>add</CODE> and <CODE>addAll</CODE> methods are not supported by the
    * backing collection.
    * @return a Collection of the values in this Dictionary.
    */

  public abstract java.util.Collection values ();
}
