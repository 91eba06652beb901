/*
 * Base for storage clusters that run shared checks in the caller's session and hand the real work
 * to the abstract server methods. Lock and destroy both synchronize on the object returned by
 * om.checkCurrent() and check transaction compatibility before any server call; identifiers come
 * from the segment and database it was created with.
 */
package com.zenvenix.imp;

import com.zenvenix.ObjectStore;
import com.zenvenix.Session;
import com.zenvenix.UpdateReadOnlyException;

import java.util.Iterator;

public abstract class Cluster
extends com.zenvenix.Cluster
implements IPlacement {

	public static final int INVALID_CLUSTER_ID = -1;
	public static final int DEFAULT_CLUSTER_ID = -2;
	public static final int DEFAULT_TRANSIENT_CLUSTER_ID = 0;
	public static final int EXPORTED_CLUSTER_ID = -4;
	public static final int NULL_CLUSTER_ID = -5;

	public static final int MAX_CLUSTER_ID = Integer.MAX_VALUE;
	protected final Segment segment;
	protected final int clusterId;
	protected final ObjectManager om;

	protected Cluster(Segment seg, int id, ObjectManager om) {
		this.segment = seg;
		this.clusterId = id;
		this.om = om;
	}

	public void acquireLock(int lockType, int timeout) {
		/* Validate the arguments before taking the session lock.
		 */
		ObjectManager.checkAcquireLockArguments(lockType, timeout, "Cluster");
					
		synchronized (om.checkCurrent()) {
			om.assureTransactionCompatible(lockType);
			serverAcquireLock(lockType, timeout);
		}
	}

	// IMPLEMENTATION
	public abstract void serverAcquireLock(int lockType, int timeout);

	public void destroy() {
		synchronized (om.checkCurrent()) {
			om.assureTransactionCompatible(ObjectStore.UPDATE);
	
			// Even a compatible transaction is refused when the database was opened in a mode
			// other than UPDATE.
			if (segment.getDatabase().getOpenMode() != ObjectStore.UPDATE) {
				throw new UpdateReadOnlyException("Attempt to destroy a cluster in a " +
				    "database that was open read-only.");
			}
			
			// The cluster is checked against its segment and the object manager told to forget its
			// objects before serverDestroy is called.
			segment.serverCheckCluster (clusterId);
			om.forgetObjectsInCluster(this, true);
			serverDestroy();
		}
	}

	// IMPLEMENTATION
	public abstract void serverDestroy();

	public com.zenvenix.Cluster getCluster() { return this; }

	public int getClusterId() {
		return clusterId;
	}

	public com.zenvenix.Database getDatabase() {
		return segment.getDatabase();
	}

	public int getJcppClusterId() {
		return clusterId;
	}

	public int getJcppDatabaseId() {
		return segment.getDatabaseInternal().getDatabaseId();
	}

	public int getJcppSegmentId() {
		return segment.getSegmentId();
	}

	/**
	 * Each call returns a new iterator over this cluster's objects; the overload passes the given
	 * type on to the iterator.
	 */
	public Iterator getObjects() {
		return new PersistentObjectIterator(this);
	}

	public Iterator getObjects(Class type) {
		return new PersistentObjectIterator(this, type);
	}

	public com.zenvenix.Segment getSegment() { return segment; }

	public Session getSession() {
		return segment.getSession();
	}

	public boolean isTransient() {
		return segment.isTransient();
	}
}
