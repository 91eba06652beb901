/*
 * Abstract segment that caches Cluster objects per id and tracks whether the segment has been
 * destroyed, leaving storage work to the abstract server* methods. Most public operations
 * synchronize on om.checkCurrent(), check that the current transaction allows the needed lock
 * mode, and then call a server* method. The destroyed flag is tied to the transaction in which it
 * was recorded, so checkSegment, isDestroyed and isDestroyedInternal consult the server again once
 * the transaction changes. check and showSeg walk the segment's objects through
 * SegmentObjectReferenceEnumeration, and getClusters returns a ClusterIterator that resolves
 * cluster ids lazily.
 */
package com.zenvenix.imp;

import com.zenvenix.ClusterNotFoundException;
import com.zenvenix.DatabaseNotOpenException;
import com.zenvenix.DatabaseOpenException;
import com.zenvenix.FatalApplicationException;
import com.zenvenix.ObjectStore;
import com.zenvenix.SegmentException;
import com.zenvenix.SegmentNotFoundException;
import com.zenvenix.Session;
import com.zenvenix.StaleIteratorException;
import com.zenvenix.UpdateReadOnlyException;
import com.zenvenix.tools.Accumulator;
import com.zenvenix.util.BitSet;
import com.zenvenix.util.DynamicExtent;
import com.zenvenix.util.query.Query;

import java.io.PrintStream;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Properties;

/**
 * Implementation of com.zenvenix.Segment.
 **/
abstract public class Segment
  extends com.zenvenix.Segment
  implements IPlacement
{
  /**
   * Negative ids mark special segments; isTransient and getJcppClusterId compare against
   * TRANSIENT_SEGMENT_ID.
   */
  static public final int NULL_SEGMENT_ID = -4;
  static public final int TRANSIENT_SEGMENT_ID = -3;
  static public final int DEFAULT_SEGMENT_ID = -2;
  protected final int segmentId;

  protected final Database database;
  protected final ObjectManager om;
  /**
   * Cluster cache keyed by cluster id, filled by createCluster, getClusterObject and
   * getDefaultCluster, so repeated lookups of one id in this segment return the same Cluster
   * object.
   */
  SimpleHashtable clusters = new SimpleHashtable( 11 );
  /**
   * destroyed is trusted only while om.tx still equals tx, the transaction current when it was
   * recorded; checkSegment clears it otherwise.
   */
  private boolean destroyed;
  private Transaction tx;

  /** --- Preliminaries --- **/

  protected Segment( Database database, int segmentId, ObjectManager om )
  {
    this.database = database;
    this.segmentId = segmentId;
    this.om = om;
  }

  public Properties GC()
  {
    return GC( new Properties() );
  }

  public Properties GC( Properties properties )
  {
    synchronized (om.checkCurrent())
    {
      // GC is refused when whichProduct reports PSE. It also needs no active transaction and a
      // closed database, checked in that order below.
      if (ObjectManager.whichProduct() == ObjectStore.PSE)
      {
        throw new FatalApplicationException( "\n"+
            "com.zenvenix.Database.GC is not available in ObjectStore PSE for Java.\n"+
            "You must upgrade to ObjectStore PSE Pro for Java." );
      }
      // The transaction check comes before the open-database check, so with a transaction active
      // the transaction error is reported even if the database is also open.
      Transaction.assureNoTransaction();
      if (database.isOpen())
      {
        throw new DatabaseOpenException( getDatabase() );
      }
     
      return serverGC( properties );
    }
  }

  /** --- Locking --- **/

  public void acquireLock( int lockType, int timeout )
  {
    ObjectManager.checkAcquireLockArguments( lockType, timeout, "Segment" );
    synchronized (om.checkCurrent())
    {
      om.assureTransactionCompatible( lockType );
      serverAcquireLock( lockType, timeout );
    }
  }

  /** --- Object access --- **/

  public boolean check( PrintStream s )
  {
    synchronized (om.checkCurrent())
    {
      om.assureTransactionCompatible( ObjectStore.READONLY );

      boolean ok = true;
      // Objects whose mappingTable is null or has more than one entry are fetched before checking;
      // those with exactly one entry are checked unfetched.
      SegmentObjectReferenceEnumeration e = new SegmentObjectReferenceEnumeration( this );

      while (e.hasMoreElements())
      {
	ObjectReference ref = e.nextElement();
	GenericObject go = GenericObject.allocate( om, ref );

	if ((go.mappingTable == null) || (go.mappingTable.length > 1))
	{
	  go.fetch();
	}
	 
	// go.check is called before the && so every object is still checked and reported after a
	// failure; once any check fails, ok stays false.
	ok = go.check( s ) && ok;

	go.deallocate();
      }
      return ok;
    }
  }

  /** --- Segment operations --- **/

  /*
   * Return true if the segment is an internal segment.
   */
  private boolean checkSegment()
  {
    // If the segment was found destroyed in this same non-null transaction, this throws without
    // asking the server; in any other transaction the flag is stale and is cleared, and the server
    // is asked again.
    if (destroyed)
    {
      if ((om.tx == tx)&&(tx!=null))
      {
	throw new SegmentNotFoundException( "The segment is destroyed." );
      }
      destroyed = false;          // Stale segment representation
    }
    // Recording the current transaction lets a later SegmentNotFoundException be cached against
    // it.
    tx = om.tx;
    try
    {
      return database.serverCheckSegment( segmentId );
    }
    catch (SegmentNotFoundException exception)
    {
      // Caching the failure makes later calls in this transaction throw at once without a server
      // call.
      destroyed = true;
      throw exception;
    }
  }

  public boolean clusterExists( int clusterId )
  {
    synchronized (om.checkCurrent())
    {
      om.assureTransactionCompatible( ObjectStore.READONLY );
      return serverClusterExists( clusterId );
    }
  }

  public com.zenvenix.Cluster createCluster()
  {
    synchronized (om.checkCurrent())
    {
      om.assureTransactionCompatible( ObjectStore.UPDATE );
       
      Cluster cluster = serverCreateNewCluster();
      // Caching the new cluster means a later getCluster on its id returns this same object.
      clusters.put( cluster.clusterId, cluster );
      return cluster;
    }
  }

  public void destroy()
  {
    synchronized (om.checkCurrent())
    {
      om.assureTransactionCompatible( ObjectStore.UPDATE );

      // Any open mode other than UPDATE is treated as read-only here.
      if ( database.getOpenMode() != ObjectStore.UPDATE )
      {
	// The checks run in order: update-compatible transaction, database opened for UPDATE, then
	// checkSegment, which rejects internal segments and also throws SegmentNotFoundException if
	// the segment is already gone.
	throw new UpdateReadOnlyException( "Attempt to destroy a segment in a database that was open read-only." );
      }
      if ( checkSegment() )
      {
	throw new SegmentException( "Attempt to destroy an internal segment." );
      }

      // Flush cached objects in segment...
      om.forgetObjectsInSegment( this, true );

      // Finally, destroy the segment on the server
      serverDestroy();
      // Marking destroyed with the current transaction makes checkSegment throw on any further use
      // in this transaction.
      destroyed = true;
      tx = om.tx;
    }
  }

  public com.zenvenix.Cluster getCluster()
  {
    return getDefaultCluster();
  }

  public com.zenvenix.Cluster getCluster( int clusterId )
  {
    synchronized (om.checkCurrent())
    {
      om.assureTransactionCompatible( ObjectStore.READONLY );
      return getClusterInternal( clusterId );
    }
  }

  /**
   * Public for internal access while holding lock.
   */
  public com.zenvenix.Cluster getClusterInternal( int clusterId )
  {
    // Validate the cluster on the server before handing out the cached object.
    serverCheckCluster( clusterId );
    // The cluster id is validated on the server first, so an unknown id fails before any Cluster
    // object is created or cached.
    return getClusterObject( clusterId );
  }


  com.zenvenix.Cluster getClusterObject( int clusterId )
  { 
    // Lookup and insert run inside one block synchronized on om, so the check-then-put on the
    // cache happens as a single step.
    synchronized (om)
    {
      Cluster cluster = (Cluster) clusters.get( clusterId );
      if (cluster == null)
      {
	cluster = serverCreateExistingCluster( clusterId );
	clusters.put( clusterId, cluster );
      }
      return cluster;
    }
  }

  public Iterator getClusters()
  {
    synchronized (om.checkCurrent())
    {
      om.assureTransactionCompatible( ObjectStore.READONLY );
      // The ids are a snapshot; ClusterIterator resolves each one lazily and skips ids whose
      // cluster can no longer be found.
      int[] array = serverGetClusters();
      return new ClusterIterator( om, this, array );
    }
  }

  public com.zenvenix.Database getDatabase()
  {
    if ( ! database.isOpen() )
    {
      throw new DatabaseNotOpenException( database );
    }
    return database;
  }

  Database getDatabaseInternal()
  {
    return database;
  }

  public com.zenvenix.Cluster getDefaultCluster()
  {
    synchronized (om.checkCurrent())
    {
      om.assureTransactionCompatible( ObjectStore.READONLY );
      // Unlike getCluster(int), the default cluster id is not passed through serverCheckCluster
      // before it is looked up or created.
      int clusterId = serverGetDefaultClusterId();
      Cluster cluster = (Cluster)clusters.get( clusterId );
      if ( cluster == null )
      {
	cluster = serverCreateExistingCluster( clusterId );
	clusters.put( clusterId, cluster );
      }
      return cluster;
    }
  }

  public abstract
  int getExportedObjectId( ObjectReference obRef );

  public abstract
  void getExportedObjectLocation( ObjectReference obRef, int[] locInfo );

  
  public int getJcppClusterId()
  {
    // The transient segment reports DEFAULT_TRANSIENT_CLUSTER_ID; every other segment reports
    // DEFAULT_CLUSTER_ID.
    if (segmentId == TRANSIENT_SEGMENT_ID)
    {
      return Cluster.DEFAULT_TRANSIENT_CLUSTER_ID;
    }
    return Cluster.DEFAULT_CLUSTER_ID;
  }


  public int getJcppDatabaseId()
  {
    return getDatabaseInternal().getDatabaseId();
  }

  public int getJcppSegmentId()
  {
    return segmentId;
  }

  public Iterator getObjects()
  {
    return new PersistentObjectIterator( this );
  }

  public Iterator getObjects( Class ofType )
  {
    if (ofType==null)
    {
      Utilities.throwNullArgumentException( "Segment", "getObjects", "ofType" );
    }
     
    return new PersistentObjectIterator( this, ofType );
  }

  public com.zenvenix.Segment getSegment()
  {
    return this;
  }

  public int getSegmentId()
  {
    return segmentId;
  }

  public Session getSession()
  {
    synchronized (om)
    {
      // Returns null when the object manager is not active.
      return om.isActive() ? om : null;
    }
  }

  public long getSizeInBytes()
  {
    synchronized (om.checkCurrent())
    {
      om.assureTransactionCompatible( ObjectStore.READONLY );
      return serverGetSizeInBytes();
    }
  }

  public boolean isDestroyed()
  {
    synchronized (om.checkCurrent())
    {
      om.assureTransactionCompatible( ObjectStore.READONLY );
      try
      {
	// Any SegmentNotFoundException, whether from the cached flag or from the server, is reported
	// as true.
	checkSegment();
	return false;
      }
      catch (SegmentNotFoundException x)
      {
	return true;
      }
    }
  }

  boolean isDestroyedInternal()
  {
    // The cached flag is used only within the transaction that set it; otherwise isDestroyed runs
    // the full check. For example, a segment destroyed in one transaction and queried in the next
    // goes back to the server.
    return ((om.tx != tx) || (tx == null))
      ? isDestroyed()
      : destroyed;
  }

  public boolean isInternal()
  {
    synchronized (om.checkCurrent())
    {
      return checkSegment();
    }
  }

  public boolean isTransient()
  {
    return segmentId==TRANSIENT_SEGMENT_ID;
  }

  /** --- Interface to server code --- **/

  abstract public void serverAcquireLock( int lockType, int timeout );
  abstract public void serverCheckCluster( int clusterId );
  abstract public boolean serverClusterExists( int clusterId );
  abstract public Cluster serverCreateExistingCluster( int clusterId );
  abstract public Cluster serverCreateNewCluster();
  abstract public void serverDestroy();
  abstract public Properties serverGC(Properties properties);
  abstract protected int[] serverGetClusters();
  abstract public int serverGetDefaultClusterId();
  abstract public int serverGetObjects( byte[] buffer,
					Cluster cluster,
					ObjectReference hint );
  abstract public int serverGetObjects( byte[] buffer,
					Cluster cluster,
					ObjectReference hint,
					BitSet AFTs,
					int[] sizes,
					boolean isArray );
  abstract public int serverGetObjects( byte[] buffer,
					ObjectReference hint );
  abstract public int serverGetObjects( byte[] buffer,
					ObjectReference hint,
					BitSet AFTs,
					int[] sizes,
					boolean isArray );

  /**
   * The enumeration sizes its buffer as this value times the reference size, so with 1 each server
   * call returns at most one reference unless a subclass returns more.
   */
  public int serverGetObjectsBufferSize()
  {
    return 1;
  }

  abstract public long serverGetSizeInBytes();
  abstract public void serverSetDefaultClusterId( int clusterId );

  public void setDefaultCluster( com.zenvenix.Cluster cluster )
  {
    if (cluster==null)
      Utilities.throwNullArgumentException("Database","setDefaultCluster","cluster");
    synchronized (om.checkCurrent())
    {
      om.assureTransactionCompatible( ObjectStore.READONLY );
      // Membership is tested by identity: the cluster's segment must be this very object.
      if (cluster.getSegment() != this)
      {
	throw new IllegalArgumentException(
	  "Attempt to set the default cluster of segment:"
	  + getSegmentId() + " to a cluster in segment:"
	  + cluster.getSegment().getSegmentId() );
      }
      serverSetDefaultClusterId( cluster.getClusterId() );
    }
  }

  private void showObj( ObjectReference ref,
			PrintStream      s,
			boolean          showMembers,
			boolean          showStorage,
			Accumulator      accumulator )
  {
    GenericObject go = GenericObject.allocate( om, ref );
    // The same fetch rule as in check applies before the object is dumped.
    if ((go.mappingTable == null) || (go.mappingTable.length > 1))
    {
      go.fetch();
    }
    go.showObj( ref, s, accumulator, showMembers, showStorage );
    go.deallocate();
  }

  /** --- showSeg --- **/


  public void showSeg( PrintStream s,
		       boolean     showPages,
		       boolean     showCops,
		       Query       query )
  {
    synchronized (om.checkCurrent())
    {
      om.assureTransactionCompatible( ObjectStore.READONLY );
      Accumulator accumulator = new Accumulator();

      long sizeInBytes = getSizeInBytes();

      s.println( "Segment: "+segmentId
		 + "\nSize: "+sizeInBytes+" (" + ((sizeInBytes+1024-1)/1024) + " Kbytes)" );

      if ( showPages )
      {
	s.println( "\n                                     Total" );
	s.println( "OID        Data Offset  Elements     Bytes  Type" );
	s.println( "" );
      }

      if (query != null)
      {
	// The query runs over a dynamic extent of this segment limited to the query's element type,
	// and each result is mapped back to its ObjectReference.
	Iterator pe = query.iterator( new DynamicExtent( this, query.getElementType() ) );
	while (pe.hasNext())
	{
	  ObjectReference ref = om.findObjRef( pe.next() );
	  // With a query, every object gets its own dump header whatever showPages says.
	  showObj( ref, s, true, showCops, accumulator );
	}
      }
      else
      {
	SegmentObjectReferenceEnumeration e = new SegmentObjectReferenceEnumeration( this );
	while (e.hasMoreElements())
	{
	  showObj( e.nextElement(), s, showPages, showCops, accumulator );
	}
      }
      // Totals gathered across all objects are printed once, after the walk.
      accumulator.dump( s );
      s.println( "" );
    }
  }

  /**
   * ClusterIterator
   */

  static class ClusterIterator
    implements Iterator
  {
    private ObjectManager om;
    private Segment segment;
    private int[] cluids;
    private int current;
    /**
     * The transaction current at construction; hasNext rejects use from any other transaction.
     */
    private Transaction txn;
    private com.zenvenix.Cluster clu;

    public ClusterIterator(ObjectManager om, Segment segment, int[] cluids)
    {
      this.om = om;
      this.segment = segment; 
      this.cluids = cluids;
      this.current = 0;
      this.txn = (Transaction) Transaction.current();
    }

    public boolean hasNext()
    {
      synchronized (om.checkCurrent())
      {
	// Check for current transaction
	if (Transaction.current() != txn)
	{
	  throw new StaleIteratorException("Segment.getClusters");
	}

	// Iterate to next valid cluster
	while (current < cluids.length )
	{
	  try
	  {
	    // getCluster validates the id on the server and reuses or fills the segment's cluster
	    // cache.
	    clu = segment.getCluster(cluids[current]);
	    return true;
	  }
	  catch (ClusterNotFoundException e)
	  {
	    ++current;
	  }
	}
	return false;
      }
    }

    public Object next()
    {
      if (!hasNext()) // Has side-effect of advancing thru array!
      {
	throw new NoSuchElementException("No next cluster in Segment.getClusters.");
      }
      // current moves past the cluster only here, after hasNext has stored it in clu.
      ++current;
      return clu;
    }

    public void remove()
    {
      // Clusters cannot be removed through this iterator; remove always throws.
      throw new UnsupportedOperationException("Cannot remove clusters with Segment.getClusters().remove()");
    }
  }
}
