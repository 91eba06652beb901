package com.zenvenix.imp.pro;

import com.zenvenix.ClusterException;
import com.zenvenix.imp.ObjectManager;

/**
 * A Cluster is a physical grouping of persistent objects within a Segment.
 */
public class Cluster extends com.zenvenix.imp.Cluster {
	/** The unique cluster identifier. */
	public final static int THE_CLUSTER_ID	= 0;

	Cluster(Segment seg, ObjectManager manager) {
		// Every Cluster uses the same id because a Segment holds only one.
		super(seg, THE_CLUSTER_ID, manager);
	}

	/**
	 * Destroying the only cluster is not allowed.
	 * @exception ClusterException always
	 */
	public void destroy() {
		throw new ClusterException("Attempt to destroy the default cluster (there is only one cluster in PSE).");
	}

	/**
	 * Find the number of bytes currently allocated to a Cluster.
	 * Since there is only one cluster, this is the size of the database.
	 * @return the size in bytes of the database containing this cluster.
	 */
	public long getSizeInBytes() {
		// With a single cluster, its size is that of the whole database.
		return ((com.zenvenix.imp.Database)segment.getDatabase()).serverGetSizeInBytes();
	}

	public boolean isDestroyed() {
		// Never true, because destroy() always throws.
		return false;
	}

	public final void serverAcquireLock(int lockType, int timeout) {
		// Locking a cluster locks its whole segment.
		segment.serverAcquireLock(lockType, timeout);
	}

	public final void serverDestroy() {
		throw new ClusterException("Destroying a cluster is not supported in the Pro version.");
	}
}
