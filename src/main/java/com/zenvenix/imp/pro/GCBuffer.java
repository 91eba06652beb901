/*
 * A PoolElement that holds a byte array and a next link for chaining; initialize allocates the
 * array, while aux data and setSize are ignored and getAuxData always returns null.
 */
package com.zenvenix.imp.pro;

import com.zenvenix.imp.PoolElement;

class GCBuffer implements PoolElement
{
	byte[] bytes;
	PoolElement next;

	public GCBuffer(Object auxData)
    {
	}

	public Object getAuxData()
    {
		return null;
	}

	public byte[] getData()
	{
		return bytes;
	}

	public PoolElement getNext()
	{
		return next;
	}

	public int getSize()
	{
		return bytes.length;
	}

	public void initialize(int size)
	{
		bytes = new byte[size];
	}

	public void setAuxData(Object auxData)
    {
	}

	public void setData(byte[] bytes)
	{
		this.bytes = bytes;
	}

	public void setNext(PoolElement next)
	{
		this.next = next;
	}

	public void setSize(int size)
	{
	}
}
