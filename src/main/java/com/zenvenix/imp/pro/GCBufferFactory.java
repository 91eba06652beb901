/*
 * Supplies new GCBuffer elements to a pool; the aux data passed in is handed on and then ignored.
 */
package com.zenvenix.imp.pro;

import com.zenvenix.imp.PoolElement;
import com.zenvenix.imp.PoolElementFactory;

class GCBufferFactory implements PoolElementFactory
{
	public PoolElement createObject(Object auxData)
	{
		return new GCBuffer(auxData);
	}
}
