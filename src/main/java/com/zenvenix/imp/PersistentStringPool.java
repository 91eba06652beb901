package com.zenvenix.imp;

import com.zenvenix.Placement;

/**
 * A bounded LRU cache mapping a string plus its placement to an object reference. A hash set gives
 * the lookup and a doubly linked list gives the recency order, with first the most recently used.
 */
class PersistentStringPool {

	PersistentStringPool(int stringPoolSize, ObjectManager om){
		// A capacity of at least 2 means prune only runs with two or more entries in the list, so
		// last.prev is non-null there.
		this.stringPoolSize = Math.max(stringPoolSize,2);
		poolEntrySet = new Set(this.stringPoolSize);
		// A single probe entry is reused by find and remove to avoid allocating on each lookup.
		// Its contents change on every call.
		key = new StringPoolEntry((String)null,
			om.objRefFactory.createMutating());
	}

	/**
	 * Returns null on a miss. A hit moves the entry to the head of the list.
	 */
	ObjectReference find(String strKey, Placement placement){
		key.set(strKey, placement);
		StringPoolEntry poolEntry = (StringPoolEntry)poolEntrySet.get(key);
		if(poolEntry != null){
			noteUse(poolEntry); // registers usage within the registry
			return(poolEntry.objRef);
		}
		return null;
	}

	/**
	 * The entry must already be linked and first must be non-null. In the middle case both
	 * neighbours exist because se is neither first nor last.
	 */
	private void noteUse(StringPoolEntry se){
		// make this entry first in the list
		if(se == first)
			return;
		if(se == last){ // since we are not first and first exists
			last = se.prev;
			last.next = null;
		}else{ // middle of list
			se.prev.next = se.next;
			se.next.prev = se.prev;
		}
		se.next = first;
		first.prev = se;
		first = se;
		first.prev = null;
		return;
	}

	// throw out the least recently used entry
	private void prune(){
		// The evicted entry is kept in recycle so the next put can reuse it instead of allocating.
		count--;
		poolEntrySet.remove(last);
		recycle = last; // gets reused in the next call
		last = last.prev;
		last.next = null;
	}

	private void push(StringPoolEntry se){
		count++;
		if(first == null) // list is empty
			last = se;
		else{ // list is not empty
			se.next = first;
			first.prev = se;
		}
		first = se;
		first.prev = null;
		if(count > stringPoolSize) // list is full
			prune();
	}

	void put(String key, ObjectReference objRef){
		StringPoolEntry poolEntry;
		if(recycle == null) // create new entry
			poolEntry = new StringPoolEntry();
		else{ // use recycled entry
			poolEntry = recycle;
			recycle = null;
		}

		poolEntry.initialize(key, objRef);
		poolEntrySet.put(poolEntry);
		push(poolEntry);
		return;
	}

	void remove(String strKey, ObjectReference objRef){
		key.set(strKey, objRef.getPlacement());
		poolEntrySet.remove(key);
		// We do not remove the entry from the list
		// but the stale entry will not match if it
		// is returned by lookup.
	}

	/**
	 * Entries are dropped from both the set and the list. recycle is left as it is.
	 */
	void reset(){
		poolEntrySet.clear();
		count = 0;
		first = last = null;
	}

	private final StringPoolEntry key;
	private StringPoolEntry first; // head than tail
	private StringPoolEntry last;
	private StringPoolEntry recycle;
	Set poolEntrySet;
	private int count;
	private int stringPoolSize;

	/*
	 *	A set of objects
	 */
	public static class Set
	{
		/*
		 * An entry in the hash table
		 */
		static class SetEntry
		{
			Object object;
			SetEntry next;
		}
	
		/** Construct a new, empty Set with a default capacity and load factor, which 
		 *	is 0.75.
		 */
		public Set ()
		{
			this(101, 0.75f);
		}
	
		/** Construct a new, empty Set with the specified initial capacity and with a 
		 *	default load factor, which is 0.75.
		 *	@param	initialCapacity			the initial number of buckets 
		 *	@exception	IllegalArgumentException	if the initial capacity is less 
		 *								than or equal to zero 
		 */
		public Set (int initialCapacity)
		{
			this(initialCapacity, 0.75f);
		}
	
		/** Construct a new, empty Set with the specified initial capacity and the 
		 *	specified load factor 
		 *	@param	initialCapacity			the initial number of buckets 
		 *	@param	loadFactor				a number between 0.0 and 1.0 
		 *	@exception	IllegalArgumentException	if the initial capacity is less 
		 *								than or equal to zero, or if the load factor is less than or 
		 *								equals to zero 
		 */
		public Set (int initialCapacity,
					float loadFactor)
		{
			if ((initialCapacity <= 0) || (loadFactor <= 0.0))
				throw new IllegalArgumentException();
			this.loadFactor = loadFactor;
			table = new SetEntry[initialCapacity];
			// For example, 101 buckets with a load factor of 0.75 give a threshold of 75 entries.
			threshold = (int)(initialCapacity * loadFactor);
			return;
		}
	
		/*
		 * Clear the table leaving the capacity unchanged
		 */
		void clear ()
		{
			int i = table.length;
			while (i-- > 0)
				table[i] = null;
			count = 0;
			return;
		}
	
		/** Return the object in the set with the same value as this object, else null 
		 *	@param	object					the object
		 *	@return						the object in the set with the same 
		 *								value, or null if no such object exists in the set
		 */
		public Object get (Object object)
		{
			SetEntry tab[] = table;
			int hash = object.hashCode();
			// Masking the sign bit keeps the index non-negative for negative hash codes.
			int index = (hash & 0x7FFFFFFF) % tab.length;
			for (SetEntry e = tab[index]; e != null; e = e.next)
				if (e.object.equals(object))
					return(e.object);
			return(null);
		}
	
		/** Return true if this set contains no objects 
		 *	@return						true if the set is empty; false otherwise
		 */
		public boolean isEmpty ()
		{
			return(count == 0);
		}
	
		/** Add the specified object to the set if it is not already there and return 
		 *	the original object if it is already in the set
		 *	@param	object					the object
		 *	@return						null if the object was added; the object 
		 *								otherwise
		 */
		public Object put (Object object)
		{
			// Make sure the object is not already in the set
			SetEntry tab[] = table;
			int hash = object.hashCode();
			int index = (hash & 0x7FFFFFFF) % tab.length;
			for (SetEntry e = tab[index]; e != null; e = e.next)
				if (e.object.equals(object))
					return(object);
	
			// Creates the new entry
			if (count >= threshold)
			{
				// Rehash the table if the threshold is exceeded
				rehash();
				return(put(object));
			}
			// Reuses the entry freed by the most recent remove, so alternating remove and put does
			// not allocate.
			SetEntry ent = lastRemoved != null ? lastRemoved : new SetEntry();
			lastRemoved = null;
			ent.object = object;
			ent.next = tab[index];
			tab[index] = ent;
			count++;
			return(null);
		}
	
		/*
		 * Rehashes the contents of the table into a bigger table.
		 * This method is called automatically when the number of
		 * entries in this table exceeds its capacity and load factor.
		 */
		protected void rehash ()
		{
			int oldCapacity = table.length;
			SetEntry oldTable[] = table;
			// Growth is 2n+1: 101 becomes 203, with a threshold of 152 at 0.75.
			int newCapacity = oldCapacity * 2 + 1;

			SetEntry newTable[] = new SetEntry[newCapacity];
			threshold = (int)(newCapacity * loadFactor);
			table = newTable;

			SetEntry old, ent;
			int index;
			for (int i = oldCapacity ; i-- > 0 ; )
				for (old = oldTable[i]; old != null; )
				{
					ent = old;
					old = old.next;

					index = (ent.object.hashCode() & 0x7FFFFFFF) % newCapacity;
					ent.next = newTable[index];
					newTable[index] = ent;
				}
			return;
		}
	
		/** Remove the object from the set and return it if it is present 
		 *	@param	object					the object to be removed
		 *	@return						the object if is was removed; null otherwise
		 */
		public Object remove (Object object)
		{
			SetEntry tab[] = table;
			int hash = object.hashCode();
			int index = (hash & 0x7FFFFFFF) % tab.length;
			for (SetEntry e = tab[index], prev = null; e != null; prev = e, e = e.next)
				if (e.object.equals(object))
				{
					if (prev != null)
						prev.next = e.next;
					else
						tab[index] = e.next;
					// The unlinked entry is kept for reuse by the next put.
					lastRemoved = e;
					count--;
					return(object);
				}
			return(null);
		}
	
		/** The number of objects in the set 
		 *	@return						the number of objects in the set 
		 */
		public int size ()
		{
			return(count);
		}
	
		// Private data
		private SetEntry table[];		// the hash table data 
		private int count;				// the total number of entries in the set 
		private int threshold;			// the load threshold 
		private float loadFactor;		// the load factor 
		private SetEntry lastRemoved;	// the last entry removed or null 
	}
};
