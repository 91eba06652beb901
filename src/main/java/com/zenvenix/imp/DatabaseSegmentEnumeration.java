/*
 * Walks an array of segment ids, fetching each segment from the database and skipping ids that
 * raise SegmentNotFoundException. hasMoreElements does the fetch and caches the segment without
 * moving past its id. nextSegment then steps past it, so repeated hasMoreElements calls find the
 * same segment.
 */
package com.zenvenix.imp;

import com.zenvenix.SegmentNotFoundException;
import com.zenvenix.StaleEnumeratorException;

import java.util.NoSuchElementException;

/**
 * DatabaseSegmentEnumeration enumerates the segments of a database with the
 * given ids, skipping ids whose segment no longer exists. The enumerator
 * executes in the context of the transaction in existence at the thread it
 * was created.
 */

public class DatabaseSegmentEnumeration
  extends com.zenvenix.DatabaseSegmentEnumeration
{
  private ObjectManager om;
  private Database database;
  private int[] ids;
  /**
   * Index of the next id to try; it stays on the id of the cached segment until nextSegment moves
   * it on.
   */
  private int current;
  private com.zenvenix.Transaction txn;
  private com.zenvenix.Segment seg;

  public DatabaseSegmentEnumeration(ObjectManager om, Database database, int[] ids)
  {
    this.om = om;
    this.database = database;
    this.ids = ids;
    this.current = 0;
    // The enumeration is bound to the transaction current at creation; hasMoreElements throws
    // once that changes.
    this.txn = Transaction.current();
  }

  public boolean hasMoreElements()
  {
    synchronized (om.checkCurrent())
    {
      // Check for current transaction
      if (Transaction.current() != txn)
      {
	throw new StaleEnumeratorException("DatabaseSegmentEnumeration");
      }

      // Iterate to next existing segment
      while (current < ids.length)
      {
	try
	{
	  // Example: with ids {4, 7, 9} and segment 7 gone, after 4 is returned the next call skips
	  // index 1 and caches segment 9.
	  seg = database.getSegment(ids[current]);
	  return true;
	}
	catch (SegmentNotFoundException e)
	{
	  ++current;
	}
      }
      return false;
    }
  }

  public Object nextElement()
  {
    return nextSegment();
  }

  public com.zenvenix.Segment nextSegment()
  {
    if (!hasMoreElements()) // Has side-effect of advancing thru array!
    {
      throw new NoSuchElementException("No next segment in Database.getSegments.");
    }
    // Step past the segment found by hasMoreElements so the next call looks at the following id.
    ++current;
    return seg;
  }
}
