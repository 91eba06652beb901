package com.zenvenix.imp;

/**
 * A pool of elements grouped by power-of-two size. The number of elements
 * in the pool and the size bounds are controlled by the programmer.
 * As such, the programmer is responsible for keeping the total
 * number of outstanding allocated elements within reasonable
 * bounds.
 */

public class Pool{

	/**
	 * Creates an object pool.
	 */
	public Pool(PoolElementFactory fact){
		peFactory = fact;
	}

	/**
	 * Creates an object pool.
	 */
	public Pool(PoolElementFactory fact, int sizeLimit, boolean disableSoftAllocation){
		peFactory = fact;
		limit = sizeLimit;
		// limit and disableSoftAllocation are static, so this constructor changes them for every
		// Pool.
		Pool.disableSoftAllocation = disableSoftAllocation;
	}

	public synchronized void clear(){
		inuseObjects = 0;
		inuseBytes = 0;
		for(int i = 0; i < table.length; i++){
			table[i] = null;
		}
	}


	/**
	 * returns a pool element with at least the specified
	 * number of bytes. if soft == true the number
	 * of outstanding bytes and objects is checked against the soft limits;
	 * if a soft limit is exceeded null is returned.
	 */
	public synchronized PoolElement get(Object auxData, int size,boolean soft){
		if(soft && disableSoftAllocation)return null;
		// n is the power of 2
		int n = roundUpLogSize(size);
		PoolElement ret = table[n];
		if(soft && inuseObjects >= objectsLimit)
			return null;
		if(ret == null){
			// The byte limit is checked only when a new element must be created. Reusing a pooled
			// element skips it.
			if(soft && inuseBytes+size > limit) // the +size makes sure we never exceed limits.
				return null;
			ret = (PoolElement)peFactory.createObject(auxData);
			objects++;
			ret.initialize(1 << n);
		}else{
			table[n] = ret.getNext();
			ret.setAuxData(auxData);
		}
		ret.setNext(null);
		// The requested size, not the capacity, is recorded and counted in inuseBytes, and ret
		// subtracts the same value.
		ret.setSize(size);
		inuseBytes += ret.getSize();
		inuseObjects++;
		allocObjects++;
		return ret;
	}

	/**
	 * Floor of log2 using an unsigned shift: 100 gives 6, and 1 gives 0.
	 */
	private static int log2(int i){
		int r = 0;
		while((i >>>= 1) != 0)
			r++;
		return r;
	}

	synchronized void resize(PoolElement pe, int size){
		resize++;
		// npe's data array is swapped into pe and pe's old array returns to the pool. Contents are
		// not copied, and inuseBytes changes by the difference between the new and old sizes.
		int oldSize = pe.getSize();
		PoolElement npe = get(pe.getAuxData(), size, false);
		byte[] d = npe.getData();
		npe.setData(pe.getData());
		npe.setSize(oldSize);
		ret(npe);
		pe.setData(d);
		pe.setSize(size);
	}

	/**
	 * add the element back into the pool. it is the
	 * responsibility of the calling routine to keep the
	 * total number of outstanding bytes and objects
	 * within bounds if they want to use <code>get</code>'s soft
	 * limit semantics
	 */
	public synchronized void ret(PoolElement pe){
		inuseObjects--;
		inuseBytes -= pe.getSize();
		// Rounds down, so every element in bucket n has a capacity of at least 1<<n. For example,
		// size 100 with capacity 128 goes to bucket 6.
		int n = roundDownLogSize(pe.getSize());
		pe.setNext(table[n]);
		table[n] = pe;
	}

	private static int roundDownLogSize(int i){
		return log2(i);
	}

	private static int roundUpLogSize(int i){
		int x = log2(i);
		// is power of 2 ?
		if((1 << x) == i)
			return x;
		else
			return x + 1;
	}

	private int allocObjects = 0, inuseObjects = 0;
	int inuseBytes = 0;
	/**
	 * Buckets 0 to 30 cover capacities from 1 up to 1<<30.
	 */
	private PoolElement[] table = new PoolElement[31];
	private int objects = 0;
	private int resize = 0;
	private PoolElementFactory peFactory = null;

	/**
	 * the soft limit of total outstanding memory,
	 * 4K bytes by default.
	 */
	static int limit = Integer.getInteger("com.zenvenix.Pool.limit",4096).intValue();

	/**
	 * the soft limit of total outstanding objects,
	 * 1K objects by default.
	 */
	static int objectsLimit = Integer.getInteger("com.zenvenix.Pool.objectsLimit",1024).intValue();

	/**
	 * use this static field to turn off soft allocation.
	 * that is - if this property is set to true then soft allocation will
	 * always return null.
	 */
	 static boolean disableSoftAllocation = Boolean.getBoolean("com.zenvenix.Pool.disableSoftAllocation");
	private static final int defaultPoolSizeLimit = 4096;
	private static final int defaultPoolObjectsLimit = 1024;
};
