package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.GenericObject;
import com.zenvenix.Persistent;

import java.io.Serializable;
import java.util.Random;

/**
  * HashPersistent provides a persistent, stable hashcode for Java objects.
  *
  * Java objects persistent tagged as subclasses of HashPersistent can safely
  * be inserted into hashtables or sets.  Without HashPersistent, the Java object
  * when stored and retrieved from the database will have a different
  * hashcode.
  *
  * Applications intending to run on older releases of JavaSoft's Java Development
  * Kit that do not have the System.identityHashCode method and also wish to
  * insert objects into collections where comparision of two objects may need
  * to be based on the hashcode (such as a hashtable or hashset), should consider using HashPersistent.
 */
public class HashPersistent extends Persistent implements Serializable {

    /** ClassInfo registered for HashPersistent */
    static ClassInfo HPI;

    static final long serialVersionUID= 5566567262784932278L;

    static {
    // Registered once when the class loads. Field number 1 in flushContents and initializeContents
    // refers to this ClassInfo.
    HPI = ClassInfo.register(ClassInfo.getDynamic ("com.zenvenix.util.HashPersistent"));
    }

    private static Random hashCodeGenerator;
    private int theHashCode;

    /** Default Constructor called by subclasses and which assigns a new
      * hashcode to the Java object.
      */
    public HashPersistent() {
        // Only this constructor assigns a hashcode. The internal constructors leave it 0 until
        // initializeContents loads the stored value.
        theHashCode = getNextHashCode();
    }

    /** Do not call -- internal use only.
      */
    protected HashPersistent(int dummy) {
    }

    /** Do not call -- internal use only. **/
    public HashPersistent(ClassInfo xxxx) {
    }

    /** clearContents is for internal use only : do not call. **/
    public void clearContents() {
        theHashCode = 0;
    }

    /** clone fetches the object before cloning and gives the clone
      * a new hashcode. */
    public synchronized Object clone() throws CloneNotSupportedException {
        // Fetched first so the clone copies the stored state, then given its own hashcode so that
        // it does not share the original's.
        Persistent.fetch(this);
        HashPersistent newHP = (HashPersistent) super.clone();
        newHP.recomputeHashCode();
        return newHP;
    }

    /** flushcontents is for internal use only : do not call. **/
    public void flushContents(GenericObject handle) {
        handle.setIntField(1, theHashCode, HPI);
    }

    /** Helper function for hash codes if user wants more control over
    *  generation of hash codes in his persitent objects.
    */
    public static int getNextHashCode() {
        // The generator is created on first use and shared by all instances.
        if (hashCodeGenerator == null)
            hashCodeGenerator = new Random();
        return hashCodeGenerator.nextInt();
    }

    /** hashCode returns the hashcode assigned to the Java object at
      *  creation time. */
    public int hashCode() {
        // Fetching makes sure theHashCode holds the stored value rather than the 0 left by the
        // internal constructors or clearContents.
        Persistent.fetch(this);
        return theHashCode;
    }

    /** initializeContents is for internal use only : do not call. */
    public void initializeContents(GenericObject handle) {
        theHashCode = handle.getIntField(1, HPI);
    }

    private void recomputeHashCode() {
        theHashCode = super.transientHashCode();
    }
}
