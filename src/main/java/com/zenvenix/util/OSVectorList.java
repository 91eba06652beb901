package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.GenericObject;
import com.zenvenix.NoSessionException;
import com.zenvenix.ObjectStore;

import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * An OSVector that also implements List and counts changes in modificationTick. Its list iterators
 * compare that count to detect changes made by other callers. The ClassInfo constructor leaves the
 * tick at 0 until initializeContents reads it.
 */
public class OSVectorList extends OSVector implements List
{
	private static final ClassInfo classinfo =
	ClassInfo.register(ClassInfo.getDynamic("com.zenvenix.util.OSVectorList"));
	
	static final long serialVersionUID = 4544854216707710375L;
	
	//--- Fields ------------------------------------------------------------
	
	/** For iterator syncronization. Incremented any time the vector is changed.
	 * Iterators will throw ConcurrentModificationException if their tick
	 * does not match that of the vector. */
	int modificationTick;
	
	
	//--- Constructors ------------------------------------------------------
	
	public OSVectorList() {modificationTick = 0;}
	public OSVectorList(int initialCapacity) {super(initialCapacity); modificationTick = 0;}
	public OSVectorList(int initialCapacity, int capacityIncrement)
	{super(initialCapacity, capacityIncrement); modificationTick = 0;}
	
	
	//--- Methods and overrides ---------------------------------------------
	
	//--- Utilities and basic methods ---------------------------------------
	
	public OSVectorList(ClassInfo info) {}
	
	/** Increments the modification tick any time the vector is extended. */
	public synchronized void addElement(Object obj){super.addElement(obj); ++modificationTick;}
	
	/**
	 * Clear the contents, and set the modification tick to 0.
	 */
	public void clearContents(){super.clearContents(); modificationTick = 0;}
	/**
	 * Compares equality of this list with the specified Object by
	 * comparing the size and the elements at each position.
	 * Only Lists can be equal to this list.
	 *
	 */
	public boolean equals(Object o)
	{
		if (o == this) return true;
		if (!(o instanceof List)) return false;
		
		List l = (List)o;
		if (size() != l.size()) return false;
		
		for(int i = 0; i < size(); i++)
		{
			Object p1 = get(i);
			Object p2 = l.get(i);
			if (p1 == null)
			{
				if (p2 != null) return false;
			}
			else if (!p1.equals(p2))
			return false;
		}
		return true;
	}
	
	/**
	 * The tick is stored in field 1, the same field initializeContents reads, so the count
	 * survives a reload from the store.
	 */
	public void flushContents(GenericObject generic)
	{super.flushContents(generic); generic.setIntField(1, modificationTick, classinfo);}
	/**
	 * The list is fetched first so the tick comes from the loaded object state.
	 */
	int getTick()
	{ObjectStore.fetch(this); return modificationTick;}
	/**
	 * Returns the hash code value for this collection.
	 *
	 */
	public int hashCode(){
		
		// Same formula as List.hashCode. For [a, b] the result is 31 * (31 + hash(a)) + hash(b),
		// and null elements count as 0.
		int res = 1;
		try{
			Iterator elt = this.iterator();
			while (elt.hasNext()){
				Object o = elt.next();
				res = 31 * res + (o == null ? 0 : o.hashCode());
			}
		}catch (NoSessionException nse){
			// Without a session the exception is rethrown, unless the system property
			// com.zenvenix.debugHashCodes is true. In that case the hash of the elements seen so far is
			// returned.
			if (!Boolean.getBoolean("com.zenvenix.debugHashCodes")) {
				throw nse;
			}
		}
		return res;
	}
	public void initializeContents(GenericObject generic)
	{super.initializeContents(generic); modificationTick = generic.getIntField(1, classinfo);}
	/** Incremented any time the vector is extended. */
	public synchronized void insertElementAt(Object o, int index)
	{super.insertElementAt(o, index); modificationTick++;}
	
	//--- List interface methods --------------------------------------------
	
	public synchronized ListIterator listIterator()
	{
		return new OSVectorListIterator(this);
	}
	public synchronized ListIterator listIterator(int index)
	{
		// An index equal to size() is allowed and puts the cursor after the last element.
		if (index < 0 || index > this.size()) throw new IndexOutOfBoundsException
		("listIterator(" + index + ")");
		return new OSVectorListIterator(this, index);
	}
	/** Removes all elements. */
	public synchronized void removeAllElements() {super.removeAllElements(); ++modificationTick;}
	/** Increments the modification tick any time the vector is shortened. */
	public synchronized void removeElementAt(int index) {super.removeElementAt(index); ++modificationTick;}
	
	//--- Overrides that dirty the object ---
	/** Sets the requested element and dirties the object. */
	public synchronized void setElementAt(Object obj, int index)
	{super.setElementAt(obj, index); ObjectStore.dirty(this); ++modificationTick;}
	
	/** Sets the size of the collection and increments the modification tick. */
	public synchronized void setSize(int newSize){super.setSize(newSize); ++modificationTick;}
}
