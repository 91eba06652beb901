package com.zenvenix.imp;

/**
 * Creates the elements of a Pool when the pool has none of the wanted size to reuse.
 */
public interface PoolElementFactory {
	/**
	 * Returns a new element. auxData is the value passed to Pool.get.
	 */
	PoolElement createObject(Object auxData);
}
