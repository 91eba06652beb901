package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.FatalInternalException;
import com.zenvenix.GenericObject;
import com.zenvenix.ObjectStore;
import com.zenvenix.Persistent;

import java.io.Serializable;

/**
 *
 * Represents the 'belt' for an  OSVector
 * @notpersistent
 */
public class OSVectorEntry extends com.zenvenix.Persistent implements Cloneable, Serializable {
    /**
     * Changing this value makes serialized entries written before the change fail to deserialize.
     */
    static final long serialVersionUID = 1113010541121785281L;
/**
 * The elements held by this entry.
 */
    protected Object elementData[];
/**
 * Classinfo interface used by field accessors.
 * @notpersistent
 */
    private static final ClassInfo OSVEI = ClassInfo.register(ClassInfo.getDynamic("com.zenvenix.util.OSVectorEntry"));
/**
 * Constructs a belt without element storage.
 */
    OSVectorEntry() {
    }
/**
 * Constructs a belt with a capacity of elementsPerBucket elements.
 */
    public OSVectorEntry(int elementsPerBucket) {
	// Every entry of one vector is built with that vector's entryTableSize, which the index
	// helpers assume.
	this.elementData = new Object[elementsPerBucket];
    }
/**
 * Internal.
 * @notpersistent
 */
    public OSVectorEntry(ClassInfo dummy) {
    }
/**
 * Internal.
 * @notpersistent
 */
    public void clearContents() {
	this.elementData = null;
    }
/**
 * Clone a copy of this entry
 * Warning:  Triggers fetches.
 * @return a new OSVectorEntry.
 * @notpersistent
 */
    public synchronized Object clone() throws CloneNotSupportedException {
	// Both the entry and its array are loaded so the copy sees the stored elements.
	Persistent.fetch(this);
	Persistent.fetch(this.elementData);

	try {
	    OSVectorEntry retval = (OSVectorEntry) super.clone();
	    Object theTable[] = new Object[this.elementData.length];
	    // Only the array is copied; the elements it holds are shared with the original.
	    System.arraycopy(this.elementData, 0, theTable, 0, this.elementData.length);
	    retval.elementData = theTable;
	    return retval;
	} catch (CloneNotSupportedException ex) {
	    throw new FatalInternalException("Attempt to clone OSVectorEntry failed");
	}
    }
/**
 * Destroy this entry.
 * Warning:  Triggers fetches.
 * @notpersistent
 */
    public void destroy() {
	// Loaded first so elementData refers to the stored array that is then destroyed.
	Persistent.fetch(this);
	ObjectStore.destroy(this.elementData);
	ObjectStore.destroy(this);
    }
/**
 * Internal.
 * @notpersistent
 */
    public void flushContents(GenericObject nHost) {
	// Field number 1 must match initializeContents.
	nHost.setArrayField(1, this.elementData, OSVEI);
    }
/**
 * @notpersistent
 */
    public int hashCode() {
        return super.transientHashCode();
    }
/**
 * Internal.
 * @notpersistent
 */
    public void initializeContents(GenericObject nHost) {
	this.elementData = (Object[]) nHost.getArrayField(1, OSVEI);
    }
}
