package com.zenvenix.imp;

/**
 * PoolElement defines the interface that Pool implementations depend on.
 * A pool element has data accessors, a Pool maintains a linked
 * list of pool elements.
 */
public interface PoolElement{
	int getSize();
	void setSize(int size);
	byte[] getData();
	void setData(byte[] b);
	Object getAuxData();
	void setAuxData(Object o);
	/**
	 * Pool chains free elements through next, so an element may sit in only one chain at a time.
	 * initialize always receives a power of two.
	 */
	PoolElement getNext();
	void setNext(PoolElement pe);
	/**
	 * this is called when a new pool element object is
	 * created just after the call to the object's constructor.
	 * this is called with a single int arg which is the size
	 * of the byte array that needs to be allocated by the
	 * pool element object.
	 */
	void initialize(int size);
}
