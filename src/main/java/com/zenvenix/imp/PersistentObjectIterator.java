package com.zenvenix.imp;

import com.zenvenix.ClusterNotFoundException;
import com.zenvenix.ObjectNotFoundException;
import com.zenvenix.SegmentNotFoundException;
import com.zenvenix.StaleIteratorException;
import com.zenvenix.util.BitSet;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Traverses a Segment or Cluster and returns object key references
 * for persistent objects.  The Enumeration is stable to deletes of the
 * current and future elements.
 * <p>
 * The hasNext method may return <code>true</code><br> with future calls to
 * the nextElement method throwing a NoSuchElementException
 * (for example, when the next element to be returned was deleted
 * prior to calling nextElement).
 * <p>
 * The Enumeration is a snapshot of the Segment (or Cluster).
 * Updates after creation of the iterator are not guaranteed
 * be reflected in the iterator.
 * <p>
 * The "typeCode" or class of the Iterator is passed to the server to
 * restrict retrieval of object references quickly in the server code.
 * <p>
 * To minimize server round trips, object references are fetched
 * from the server a buffer at a time.
 *
 */

public class PersistentObjectIterator implements Iterator, Enumeration
{

	/**
	 * Creates an iterator over all objects in the cluster
	 */
	PersistentObjectIterator(Cluster cluster){
		this((Segment)cluster.getSegment(), cluster, (Class)null);
	}

	/**
	 * Creates an iterator over the objects of the given type in the cluster
	 */
	PersistentObjectIterator(Cluster cluster, Class ofType){
		this((Segment)cluster.getSegment(), cluster, ofType);
	}

	/**
	 * Creates an iterator over all objects in the segment
	 */
	PersistentObjectIterator(Segment segment){
		this(segment, null, (Class)null);
	}

	/**
	 * Creates an iterator over the segment, optionally restricted to a
	 * cluster and to objects of the given type
	 */
	PersistentObjectIterator(Segment segment, Cluster c, Class ofType){
		// A destroyed segment or cluster is rejected here, before any state is captured or any
		// server call is made.
		Database database = (Database)segment.getDatabase();
		// new because segment deleted
		if(segment.isDestroyed())
			throw new SegmentNotFoundException(database, segment.getSegmentId());
		// new because cluster deleted
		else if(c != null && c.isDestroyed())
			throw new ClusterNotFoundException(database, segment.getSegmentId(), c.getClusterId());
		this.segment = segment;
		cluster = c;
		om = segment.om;
		// The transaction and its current id are recorded so that checkTransaction can detect a
		// later switch to another transaction.
		om.checkCurrent();
		txn = (Transaction)Transaction.current();
		txnId = txn.getCurrentTransactionId();
		if(ofType != null){
			this.ofType = ofType;
			isUserDefinedType = Utilities.isUserDefinedType(ofType);
			// AFTs and the schema class count are captured together; advance compares the count
			// later to pick up subclasses added since then.
			AFTs = om.schemaManager.getAFTSubClasses(ofType, database);
			schemaClassCount = database.serverGetSchemaClassCount();
			// Sizes are computed only for non-array types other than String; for arrays and String
			// it stays null.
			if(!ofType.isArray() && ofType != (stringClass != null ? stringClass :
			(stringClass = classForName("java.lang.String"))))
				sizes = om.schemaManager.getAFTSizes(AFTs);
		}
		int objectsBufferSize = segment.serverGetObjectsBufferSize();
		// The buffer holds one page of raw references, each referenceSize bytes: with a page of
		// 100 and 8-byte references it is 800 bytes.
		buffer = new byte[objectsBufferSize * om.objectAccess.referenceSize];
		objects = new Object[objectsBufferSize];
	}

	/**
	 * Creates an iterator over the objects of the given type in the segment
	 */
	PersistentObjectIterator(Segment segment,  Class ofType){
		this(segment, null, ofType);
	}

	/**
	 * Returns true only if the reference at position still resolves. A deleted object shows up as
	 * ObjectNotFoundException and yields false. Requires objects to be non-null.
	 */
	private boolean checkCurrent(){
		boolean ret = false;
		try{om.findObjRef(objects[position], true); ret = true;}
		catch(ObjectNotFoundException e){}
		return ret;
	}

	/**
	 * If the transaction has changed, an aborted old transaction makes the iterator stale.
	 * Otherwise the cached page is discarded, and an iterator that has started refetches from the
	 * server using the same last reference.
	 */
	private void checkTransaction(){
		Transaction t = (Transaction)Transaction.current();
		if(txn != t || txnId != t.getCurrentTransactionId()){
			if(txn.isAborted())
				throw new StaleIteratorException("PersistentObjectIterator");
			txn = t;
			txnId = t.getCurrentTransactionId();
			if(position >= 0){ // not at logic begin
				position = -1;
				nObjects = 0;
				advance();
			}
		}
	}

	/**
	 * Turns the checked ClassNotFoundException into an unchecked error, so the lazy
	 * initialisations of stringClass can run inline in expressions.
	 */
	static Class classForName(String name){
		try{ return Class.forName(name);}
		catch(ClassNotFoundException t){throw new NoClassDefFoundError(t.getMessage());}
	}

	/**
	 * Returns true if there are more elements
	 * to enumerate, but false if all elements
	 * forming the enumerated set have been visited.
	 *
	 * @return true if the enumeration contains more elements; false if all of the elements have been enumerated.
	 */
	public boolean hasMoreElements(){
		// The transaction is checked under the same lock as the lookup, so the cached page is
		// never read after a transaction switch.
		synchronized(om.checkCurrent()){
			checkTransaction();
			return hasMoreElementsInternal();
		}
	}

	private boolean hasMoreElementsInternal(){
		if(position < 0)
			advance(); // Do advance to first element if first call
		if(segment.isDestroyedInternal())   // segment was deleted
			throw new SegmentNotFoundException(segment.getDatabase(), segment.getSegmentId());
		// new because cluster deleted
		else if(cluster != null && cluster.isDestroyed())
			throw new ClusterNotFoundException(segment.getDatabase(), segment.getSegmentId(), cluster.getClusterId());
		// Null objects means the server returned an empty page, so the iteration is finished.
		if(objects == null)
			return false;
		// Would have advanced prior (might have more elements).
		// The NoSuchElementException is hidden prior to call.
		else if(checkCurrent())
			return true;
		else{ // Current element is gone, try again
			// After advance, the first element of a freshly fetched page has not been checked.
			// That is why hasNext may answer true while nextElement then fails.
			advance();
			return objects != null;
		}
	}

	/**
	 * Returns true if there are more objects to iterate.
	 *
	 * @return true if the iteration has more elements.
	 */
	public boolean hasNext(){ return hasMoreElements(); }

	private boolean isUserDefinedType(){
		if(ofType == (stringClass != null ? stringClass : (stringClass = classForName("java.lang.String"))))
			return false;
		Class elementType = ofType.isArray() ? Utilities.getArrayClassElementType(ofType) : ofType;
		if(elementType.isInterface())
			return true;
		return Utilities.getPrimitiveOrWrapperTypeCode(elementType) == 0;
	}

	/**
	 * Returns the next element in the enumeration.
	 *
	 * @return the next element in the enumeration.
	 */
	public Object next(){ return nextElement();	}

	/**
	 * Returns the next element in the enumeration.
	 *
	 * @return the next element in the enumeration.
	 * @exception NoSuchElementException enumeration has no more elements.
	 */
	public Object nextElement(){
		synchronized(om.checkCurrent()){
			checkTransaction();
			if(hasMoreElementsInternal()){
				// last is recorded before advance because the next server fetch uses it as its
				// resume point.
				Object ret = objects[position];
				last = om.findObjRef(ret, true);
				advance();
				return ret;
			}else
				throw new NoSuchElementException("No more objects.");
		}
	}

	/**
	 * Not supported; always throws UnsupportedOperationException.
	 */
	public void remove(){ throw new UnsupportedOperationException("Iterator.remove() on a PersistentObjectIterator is not supported"); }

	private void advance(){
		// Only user-defined types track schema growth. When the class count has changed, AFTs are
		// extended and sizes recomputed so new subclasses are included.
		if(ofType != null && isUserDefinedType){   // cache types if avaialable
			// Extend types in transaction in case there
			// are new subclasses visible to this collection.
			Database database = (Database)segment.getDatabase();
			int c = database.serverGetSchemaClassCount();
			if(schemaClassCount != c){
				om.schemaManager.extendAFTSubClasses(ofType, AFTs, database);
				schemaClassCount = c;
				if(!ofType.isArray() && ofType != (stringClass != null ? stringClass :
				(stringClass = classForName("java.lang.String"))))
					sizes = om.schemaManager.getAFTSizes(AFTs);
			}
		}

		// If requesting more instances loop to the scan next element
		// incrementing position.
		for(position++; position < nObjects; position++){
			// if the element is not current then keep looping until an
			// instance is found or the instance list or loop is exhausted.
			if(checkCurrent())return;
		}
		// Went through the loop to the end of instances. Get the next
		// instance or page and continue the loop.
		// If no more instances then make element null.
		if(ofType == null)
			// Get next page of object references
			if(cluster == null) // Get next page of object references
				nObjects = segment.serverGetObjects(buffer, last);
			else // Get next page of object references
				nObjects = segment.serverGetObjects(buffer, cluster, last);
		else if(cluster == null)
			nObjects = segment.serverGetObjects(buffer, last, AFTs, sizes, ofType.isArray());
		else
			nObjects = segment.serverGetObjects(buffer, cluster, last, AFTs, sizes, ofType.isArray());
		// An empty page is the only end-of-iteration signal, and it is permanent for
		// hasMoreElements.
		if(nObjects == 0)
			objects = null;
		else{ // page > 0
			position = 0;
			int rSz = om.objectAccess.referenceSize;
			int offset = 0;
			for(int i = 0; i < nObjects; i++, offset += rSz)
				objects[i] = om.getJavaReference(buffer, offset);
			
			// Clears the slots past a short page so references from the previous, fuller page are
			// not held.
			for(int i = nObjects; i < objects.length; i++){
				objects[i] = null;
			}
		}
	}

	private int				nObjects = 0;
	private Object[]		objects; // Instances from objects page will be loaded here
	private byte[]			buffer;  // Receive server info here
	/**
	 * -1 means not started. The first call to hasMoreElementsInternal advances to the first
	 * element.
	 */
	private int				position = -1; // -1 means not started
	private Segment			segment; // segment being iterated
	private Cluster			cluster = null; // indicates cluster iterator
	private ObjectManager	om;
	private boolean			isUserDefinedType;
	private	ObjectReference last = null;
	private Class           ofType = null;
	private BitSet          AFTs = null;
	private int[]           sizes = null;
	private int             schemaClassCount;
	private Transaction txn;
	private long txnId;
    /**
     * Loaded lazily on first use through classForName.
     */
    static Class stringClass;

}
