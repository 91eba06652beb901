package com.zenvenix.imp.pro;

import com.zenvenix.AccessViolationException;
import com.zenvenix.DatabaseAlreadyExistsException;
import com.zenvenix.DatabaseException;
import com.zenvenix.DatabaseFormatException;
import com.zenvenix.DatabaseNeedsRecoveryException;
import com.zenvenix.DatabaseNotFoundException;
import com.zenvenix.DatabaseUpgradeException;
import com.zenvenix.FatalApplicationException;
import com.zenvenix.FatalInternalException;
import com.zenvenix.ObjectException;
import com.zenvenix.ObjectNotFoundException;
import com.zenvenix.ObjectStore;
import com.zenvenix.Placement;
import com.zenvenix.Session;
import com.zenvenix.imp.MutatingObjRef;
import com.zenvenix.imp.ObjectAccess;
import com.zenvenix.imp.ObjectManager;
import com.zenvenix.imp.ObjectReference;
import com.zenvenix.imp.ObjectReferencesEnumeration;
import com.zenvenix.imp.Pool;
import com.zenvenix.imp.TypeCodeConstants;
import com.zenvenix.imp.Upgrade;
import com.zenvenix.imp.Utilities;
import com.zenvenix.imp.Version;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.UTFDataFormatException;
import java.util.BitSet;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.Random;
import java.util.Vector;

/* This is the Object Table.
   The file containing object table information has a pathname
   that is derived from the data file pathname by replacing
   the ".odb" extension with ".odt"; the freemap file uses ".odf".
   So if dataFilePathname = "foo.odb"
   then the object table pathname will be "foo.odt"
*/

public class ObjectTable
{
	/**
	 * Supplies the reference offsets of each type code and the element sizes used for array
	 * counts; set only by init, so init must run before any GC or getArrayElementCount call.
	 */
	private   SchemaManager       schemaManager;
	/**
	 * Decodes object references held inside the raw object bytes that the GC reads; also set only
	 * by init.
	 */
	private   ObjectAccess8ByteObjRefFormat     objectAccess;

	/* Object table entries (OTEs) are 16 bytes each and start
	   after a 512 byte header sector.  The OT is tracked in
	   512 byte sectors to measure how much of it was modified.
	*/
	final static int SECTOR_SIZE = 512;
	final static int SECTOR_MASK = SECTOR_SIZE - 1; // 0x1ff
	final static int BITS_PER_BYTE = 8;
	
	/**
	 * The entry for OID n starts at (n << OTE_WIDTH) + OTE_START, so OID 3 sits at 48 + 512 = 560.
	 */
	final static int OTE_START = SECTOR_SIZE; // the first sector holds the header
	final static int OTE_SIZE = 16;
	/**
	 * The shift that multiplies an OID by OTE_SIZE, because 1 << 4 == 16.
	 */
	final static int OTE_WIDTH = 4;
	/**
	 * 512 / 16 = 32 entries per sector, so noteModified maps OID 70 to sector 70 / 32 = 2.
	 */
	final static int OTES_PER_SECTOR = SECTOR_SIZE / OTE_SIZE;  
	final static int OTE_SECTOR_GROWTH = 4;
	
	/**
	 * Byte 0 of an entry packs three fields: the type in bits 0-1, reference-seen in bit 4 and
	 * swept in bit 5; each setter masks out only its own bits and keeps the others.
	 */
	final static int OTE_TYPE_BYTE   = 0;
	final static int OTE_TYPE_SHIFT  = 0;
	final static int OTE_TYPE_MASK   = 0x03;

	final static int REFERENCE_SEEN_BYTE  = 0;
	final static int REFERENCE_SEEN_SHIFT = 4;
	final static int REFERENCE_SEEN_MASK  = 0x01;

	final static int SWEPT_BYTE  = 0;
	final static int SWEPT_SHIFT = 5;
	final static int SWEPT_MASK  = 0x01;
	
	/**
	 * The size takes bytes 1-3 as a big-endian 24-bit value, which is why allocateObject rejects
	 * sizes above 16777215.
	 */
	final static int SIZE_BYTE = 1;

	/**
	 * Bytes 4-7 hold the data file offset, DATA_OFFSET_UNALLOCATED until the first write, and for
	 * unused entries the next link of OTEFreeList.
	 */
	final static int DATA_FILE_OFFSET_BYTE     = 4;
	final static int DATA_OFFSET_UNALLOCATED   = -2;

	/**
	 * Bytes 8-11 hold a transaction stamp; a stamp equal to lastTransactionCommitted + 1 means the
	 * entry was touched in the open transaction, which writeObject, deleteObject, the sweep and
	 * undoOTChanges all test.
	 */
	final static int TRANSACTION_NUMBER_BYTE   = 8;

	/**
	 * Bytes 12-15 hold either the offset to restore on abort or, with the low bit set, an AFT type
	 * code shifted left by one.
	 */
	final static int PREVIOUS_DATA_FILE_OFFSET_BYTE = 12;

	/**
	 * The three type values fit the two-bit type mask; checkLive treats any value other than these
	 * as an assertion failure.
	 */
	final static int OT_LIVE_OBJECT =  1;
	final static int OT_DEAD_OBJECT =  2;
	final static int OT_UNUSED      =  3;

	/**
	 * Every entry size includes these four bytes, so readers subtract OBJECT_HEADER_SIZE to get
	 * the data length.
	 */
	final static int OBJECT_HEADER_SIZE = OTE_WIDTH; // first four bytes are AFT type code

	/**
	 * These file handles stay null until an open or create succeeds; closeDatabase nulls them
	 * again, and commitInternal and abort test OTFile for null to tell that no database is open.
	 */
	protected CachedObjectTable  OTFile;
	protected String             OTFilePathname;
	protected CachedRandomAccessFile       dataFile;
	protected String             dataFilePathname;
	protected CachedFreemap         freemap;
	protected String             freemapPathname;

	/**
	 * The last openDatabase arguments, kept so resync can reopen the same database.
	 */
	private String               saveDFP;
	private boolean              saveOFW;
	
	// Various object table header fields
	private final static byte[] OT_VERIFIER_BYTES = {
		0, 16, 79, 84, 80, 114, 79, 111, 66, 106, 69, 99, 84, 115, 84, 111, 82, 101
	};

	/**
	 * Fixed at class load from the VM's String.hashCode flavour; readOTFileHeader refuses, or
	 * demands an upgrade of, a database stamped with the other flavour's number.
	 */
	final static short CURRENT_MAJOR_VERSION;

	private final static short JDK_11_STRING_HASHCODE_MAJOR_VERSION = 6;
	/**
	 * A major version written while an upgrade is running; the minor version then records which
	 * kind of upgrade it is.
	 */
	private final static short UPGRADE_IN_PROGRESS_MAJOR_VERSION = 7;
	private final static short JDK_12_STRING_HASHCODE_MAJOR_VERSION = 8;
	
	static 
	{ 
		// Chooses 8 or 6 depending on Utilities.usingJDK12StringHashcode, so the same files are
		// accepted or rejected depending on the VM that opens them.
		CURRENT_MAJOR_VERSION = (short) (Utilities.usingJDK12StringHashcode() ? 
											JDK_12_STRING_HASHCODE_MAJOR_VERSION :
											JDK_11_STRING_HASHCODE_MAJOR_VERSION);
	}

	// This is where the minor version number goes.

	final static short CURRENT_MINOR_VERSION;

	/**
	 * The minor version field is reused: outside an upgrade it holds CURRENT_MINOR_VERSION, and
	 * during an upgrade it holds one of these three codes naming the upgrade kind.
	 */
	private final static short UPGRADE_STRING_HASHCODE_MINOR_VERSION = 0;
	
	private final static short UPGRADE_RELEASE_6_JDK_11_MINOR_VERSION = 1;
	private final static short UPGRADE_RELEASE_6_JDK_12_MINOR_VERSION = 2;
	
	static 
	{
		CURRENT_MINOR_VERSION = (short) (Utilities.usingJDK12StringHashcode() ?
											UPGRADE_STRING_HASHCODE_MINOR_VERSION :
											UPGRADE_RELEASE_6_JDK_11_MINOR_VERSION);
	}
	
	/**
	 * needRecovery writes CS_NEEDS_RECOVERY to disk on the first change of a transaction, and
	 * commit and abort write CS_QUIESCENT back; an open that finds CS_NEEDS_RECOVERY calls
	 * recoverDatabase.
	 */
	protected final static byte CS_QUIESCENT    = 1;
	protected final static byte CS_NEEDS_RECOVERY = 2;

	protected final static byte PP_PSE  = 1; // ObjectStore PSE
	protected final static byte PP_PRO  = 2; // PSE Pro

	/**
	 * cleanupState cycles QUIESCENT, MARKING, SWEEPING, QUIESCENT, with cleanupPointer as the
	 * rover; both are kept in the object table header, so an incremental collection resumes after
	 * a reopen.
	 */
	final static int CL_QUIESCENT  = 1;
	final static int CL_MARKING    = 2;
	final static int CL_SWEEPING   = 3;

	private final static byte[]        DATA_VERIFIER_BYTES = {
		0, 16, 68, 70, 112, 82, 111, 79, 98, 74, 101, 67, 116, 83, 116, 79, 114, 69
	};

	/**
	 * The first 128 bytes of the data file are the header; createDatabase and
	 * rebuildAllocationTable reserve them in the freemap so no object is placed there.
	 */
	final static int DATA_HEADER_SIZE            = 128;
	/**
	 * 8 is both the chunk size and, shifted left by 7, the first argument that CachedFreemap
	 * passes to its Allocator.
	 */
	final static int DEFAULT_CHUNK_SIZE          = 1 << 3;

	final static byte[]    FREEMAP_VERIFIER_BYTES = {
		0, 16, 70, 77, 112, 82, 111, 79, 98, 74, 101, 67, 116, 83, 116, 79, 114, 69
	};
    
	/**
	 * Set by openDatabase and cleared by closeDatabase and upgradeComplete; any value other than
	 * Upgrade.NO_UPGRADE switches readOTFileHeader and writeOTFileHeader into their upgrade
	 * branches.
	 */
	private int upgradeType = Upgrade.NO_UPGRADE;

	private short              majorVersion; // Release and version number. See above.
	private short              minorVersion; // See above.
	int               databaseID;
	protected byte    commitState;           // Quiescent or needs recovery. Constants defined above.
	protected byte    proOrPSE;
	private int lastTransactionCommitted;
	/**
	 * The committed entry count; newObjectTableLength also counts OIDs appended in the open
	 * transaction, and commit copies the new count here while resetMiscState copies it back.
	 */
	int    objectTableLength = 0;  // number of OTEs in the object table file
	private int       dataFileSize;
	private int       cleanupState;
	private int       cleanupPointer;
	/**
	 * The window that objectGCRescan scans for deferred objects; MAX_VALUE and 0 make it empty
	 * because the lower bound exceeds the upper.
	 */
	private int       gcLowerLimit = Integer.MAX_VALUE;
	private int       gcUpperLimit = 0;
	private int       databaseHeaderOID;
	/**
	 * Counts OT_DEAD_OBJECT entries; it decides when an incremental collection starts and scales
	 * its work threshold.
	 */
	private int       nDeadOTEs;
	/**
	 * Head of the chain of unused OIDs linked through their offset fields; -1 means the chain is
	 * empty.
	 */
	private int       OTEFreeList;

	boolean useDatabaseLocking;
	protected boolean useFsync;
	protected boolean enableRecovery = true;  // protected because a debugging hook.

	// transient
	int   newObjectTableLength = 0;
	/**
	 * noteModified sets one bit per touched sector and counts each first setting in
	 * nModifiedSectors, which the GC uses as the object table's write cost.
	 */
	BitSet	modifiedSectors = new BitSet(); // which OT sectors were touched
	protected int nModifiedSectors = 0;
	/**
	 * Data ranges released in this transaction, freed only inside commitInternal; abort discards
	 * them through resetMiscState, so the ranges they name stay allocated.
	 */
	private SparseIntVector  deferredFreeList = new SparseIntVector();
	/**
	 * Scratch buffer shared by all three header writers; each resets it first, so header writes
	 * must not be interleaved.
	 */
	ByteArrayDataOutputStream buffer = new ByteArrayDataOutputStream(SECTOR_SIZE);

	/* The following instance variables govern the Object Table Garbage Collection. */
	private byte[]        OTGCBuffer;  // for marking
	/**
	 * The rover value at the start of this transaction's GC step; abort restores it and commit
	 * clears it to -1.
	 */
	private int           savedCleanupPointer = -1; // undo info

	/**
	 * Bytes charged by the read and write helpers; it feeds computeWorkThreshold and is cleared by
	 * commit, abort and each otgcMark step.
	 */
	private int IOCost = 0;  // accumulate during a transaction.
	/**
	 * True only between the lastTransactionCommitted increment reaching the data file and the end
	 * of the object table flush; abort uses it to undo that increment.
	 */
	private boolean commitWritingOT = false; // set while commit is flushing the object table
	
	protected boolean imAPro = false;
	/**
	 * Static, keyed by canonical path, shared by every ObjectTable in the process; all updates
	 * synchronize on the table itself.
	 */
	static Hashtable scrafTable = new Hashtable(3);

	private int countWriteObject = 0;
	private int countReadObject  = 0;
	private int countDeleteObject= 0;
	private int countCreateObject=0;

	// debugging for object table gc
	public int debugStartGC = 0;
	public int debugMarkStart = 0;
	public int debugMarkStep = 0;
	public int debugMarkEnd = 0;
	public int debugMarkOID = 0;
	public int debugMarkSetRS = 0;
	public int debugSweepStart = 0;
	public int debugSweepStep = 0;
	public int debugSweepDead = 0;
	public int debugSweepUnuse = 0;
	public int debugSweepRefSeen = 0;
	public int debugSweepIgnore = 0;
	public int debugSweepSwept = 0;
	public int debugSweepEnd = 0;

	/**
	 * A value of 0 or more replaces the computed work threshold; init reassigns it from another
	 * property.
	 */
	public int debugWorkThreshold = Integer.getInteger("com.zenvenix.OTGCWorkThreshold", -1).intValue();
	/**
	 * A value of 0 or more makes every commit call needRecovery and then serves as minDead in
	 * commitInternal.
	 */
	public int debugForceGC = Integer.getInteger("com.zenvenix.OTGCForceGC", -1).intValue();

	public boolean gcDisabled = Boolean.getBoolean("com.zenvenix.disableOTGC");
	public boolean debugVerboseGC = Boolean.getBoolean("com.zenvenix.OTGCVerboseGC");

	/**
	 * The pool limit used when the GC options lack com.zenvenix.Pool.limit.
	 */
	static final int defaultPoolLimit = 512 * 1024;
	static final int defaultMaxGCStackDepth = 1000;

	/**
	 * Recursion limit for objectGCObject; deeper objects are deferred to the rescan, and the limit
	 * is reloaded from the options whenever objectGCInit creates the pool.
	 */
	private int maxGCStackDepth = defaultMaxGCStackDepth;

	/**
	 * Every construction checks the clock against Version.expires and throws once it is past,
	 * including the throwaway instance built by makeCachedFreemap.
	 */
	protected ObjectTable()
	{
		// forces an expiration check when allocated
		if (System.currentTimeMillis() > Version.expires)
		{
			throw new FatalApplicationException("\nThis release of ObjectStore PSE for Java has expired.\n");
		}
		imAPro = false;
	}

	// Full garbage collection of the object table.
	Properties GC(Properties options)
	{
		// Collects the whole table in four steps: clear all marks, trace from databaseHeaderOID,
		// rescan deferred objects, then reclaim every unmarked live or dead entry; the counts come
		// back as Properties, and null is returned with no work done when imAPro is false.
		ObjectManager.assureCurrent();
		if (!imAPro)
			return null;

		objectGCInit(options);

		// The root is marked before tracing so references that lead back to it stop at markOID
		// instead of tracing it again.
		OTFile.setOTEReferenceSeen(databaseHeaderOID, 1);
		objectGCObject(databaseHeaderOID, 0); // recursively traces all live objects

		// revisit the objects that were deferred during tracing
		Properties answer = new Properties();
		// The rescan must precede the sweep: deferred objects have not yet had their references
		// marked, so sweeping first would reclaim entries reachable only through them.
		objectGCRescan(answer);
		
		objectGCSweep(answer);

		return answer;
	}

	/**
	 * Discards the open transaction. Under CS_NEEDS_RECOVERY it undoes every entry stamped
	 * lastTransactionCommitted + 1, rebuilds the freemap from the live entries, rolls back the
	 * incremental GC rover and writes a quiescent header; in every case it then clears sector
	 * tracking, deferred frees, appended OIDs and IOCost and releases the lock.
	 */
	void abort()
		throws IOException
	{
		if (commitState == CS_NEEDS_RECOVERY)
		{
			// A commit that failed during its OT flush had already incremented
			// lastTransactionCommitted, so it goes back one step before the undo looks for the
			// stamp.
			if (commitWritingOT)
				lastTransactionCommitted--;
			undoOTChanges(true);

			// Did we already modify the Object Table?
			if (commitWritingOT)
			{
				// Reached only when commit failed during its OT flush. By then the incremented
				// lastTransactionCommitted had been written to the data file header, which is
				// written again to match the OT header.
				nModifiedSectors = 0;// see commit()
				OTFile.forceOutput();
				// The data file header already holds the incremented number, so it is rewritten
				// with the restored value to match the object table header written below.
				writeDataFileHeader(false);
				commitWritingOT = false;
			}

			// The freemap is rebuilt from the restored entries using the in-memory dataFileSize,
			// so space allocated in this transaction returns to the free pool.
			rebuildAllocationTable();
			freemap.writeHeader(false);
			freemap.begin();

			// Restoring the rover makes the next commit repeat the GC step that this transaction
			// took.
			if (savedCleanupPointer != -1) 
			{
				cleanupPointer = savedCleanupPointer;
				savedCleanupPointer = -1;
			}
			freemap.abort();                      
			freemap.writeHeader(false);
			freemap.forceOutput();

			commitState = CS_QUIESCENT;
			
			writeOTFileHeader(false);
		}
		// XOR of a set with itself clears every bit.
		modifiedSectors.xor(modifiedSectors);
		nModifiedSectors = 0;
		// Shrinking newObjectTableLength back to objectTableLength discards the OIDs appended in
		// this transaction.
		resetMiscState();
		IOCost = 0;
		if (OTFile != null)
			OTFile.unlock();
     }
     	
	/**
	 * Widens the window to include oid; starting from the empty window (MAX_VALUE, 0), OIDs 40 and
	 * then 12 give (12, 40).
	 */
	private void adjustRescanLimits(int oid)
	{
		gcLowerLimit = Math.min(oid, gcLowerLimit);
		gcUpperLimit = Math.max(oid, gcUpperLimit);
	}

	// see also getObjRef
	int allocateObject(int size, int AFTypeCode, int arrayElementCount)
		throws IOException
	{
		// Takes the head of the unused chain, or else appends a new OID past newObjectTableLength
		// that reaches the header only at commit. The entry is stamped with the next transaction
		// number and has no data space; the first writeObject allocates it.
		int oid;

		// Flagging needs-recovery before any entry changes means a crash after this point leaves
		// the header asking for recovery.
		needRecovery();

		countCreateObject++;

		if (OTEFreeList == -1)
			oid = newObjectTableLength++;
		else
			oid = popOTE();
		// A request for 20 data bytes is stored as 24, and the check below applies to that total
		// because the size field holds 24 bits.
		size += OBJECT_HEADER_SIZE;   // add room for AFT type code.

		if (size > 16777215)
			throw new ObjectException("Object size:" +
							size +
						     " bytes exceeds the maximum PSE object size:" +
						     16777215 +
						     " bytes.");
		// initOTE also stores AFTypeCode in the previous-offset field, so getObjRef can learn the
		// type without reading the data file.
		OTFile.initOTE(oid,	 
			 size, 
			 lastTransactionCommitted + 1,
		     AFTypeCode
		);
		 
		return oid;
	}

	// Used only when internal assertions fail
	private void assert_(boolean expr)
	{
		// Any false expression throws FatalInternalException.
		if (expr)
			return;
		throw new FatalInternalException("An assertion was violated");
	}

	/**
	 * Locks the table for this session's transaction type, then reloads the freemap, header and
	 * entry cache if another opener of the same file committed since: every header read or write
	 * records its transaction number in the shared file, so a mismatch means the cached state is
	 * stale.
	 */
	void begin(int transactionType)
	{
		if (OTFile != null) {
			// Types UPDATE and UPDATE_NON_BLOCKING take the lock for update; types
			// READONLY_NON_BLOCKING and UPDATE_NON_BLOCKING lock the whole database.
			boolean lockForUpdate = transactionType == ObjectStore.UPDATE ||
					   transactionType == ObjectStore.UPDATE_NON_BLOCKING;
			boolean lockWholeDatabase = transactionType == ObjectStore.READONLY_NON_BLOCKING ||
					   transactionType == ObjectStore.UPDATE_NON_BLOCKING;

			OTFile.lock(lockForUpdate, lockWholeDatabase);

			try {
				// refresh cached information based on state of stable storage, in case
				// another transaction changed it.

				if (lastTransactionCommitted != OTFile.getSCRAF().getLastTransactionCommitted()) {
					freemap.resync();
					OTFile.invalidateOTECache();
					readOTFileHeader(OTFilePathname);
					resetMiscState();
				}
			} catch (IOException e) {
				throw new FatalInternalException("IOException " + e +
												 " during transaction begin");
			}
		}
	}

	void checkLive(int oid)
	{
		// Uses complain true, so a non-live, non-dead type raises an assertion failure rather than
		// ObjectNotFoundException.
		checkLive(oid, true);
	}

	// complain == false avoids the assertion check (used by the GC).
	void checkLive(int oid, boolean complain)
	{
		// Live entries pass and dead ones throw ObjectNotFoundException; any other type throws
		// FatalInternalException through assert_ when complain is true and ObjectNotFoundException
		// otherwise.
		switch(OTFile.getOTEType(oid))
		{
			case OT_LIVE_OBJECT:
				return;

			case OT_DEAD_OBJECT:
				throw new ObjectNotFoundException(
						"Attempt to access a destroyed persistent object.");

			default:
				if (complain) {
					assert_(false);
				} else {
					throw new ObjectNotFoundException(
							"Attempt to access a destroyed persistent object.");
				}
		}
	}

	// Detects whether another process has modified the object table
	// header behind our back.
	private void checkOTFileHeader()
		throws IOException
	{
		// Synchronizing on the shared file stops another wrapper from moving the position between
		// reads. The leading fields are read in header order only to reach the commit state,
		// product byte and transaction number; a difference in any of the three from memory means
		// another writer changed the header.
		synchronized (OTFile.getSCRAF()) {
			OTFile.seek(0);
			OTFile.readUTF();
			OTFile.readShort();
			OTFile.readShort();
			OTFile.readInt();
			byte commitStateOnDisk = OTFile.readByte();
			byte proOrPSEOnDisk = OTFile.readByte();
			int lastTransactionOnDisk = OTFile.readInt();
			if ((commitStateOnDisk != commitState) ||
				(lastTransactionOnDisk != lastTransactionCommitted) ||
			    (proOrPSEOnDisk != proOrPSE))
			{
				throw new DatabaseException(
					"The database has been modified by another process."
				);
			}
		}
	}

	/**
	 * Called before every charged write; it does nothing in this class.
	 */
	protected void checkWrite()
	{
	}

	void closeDatabase()
		throws IOException
	{
		closeDatabase(Session.getCurrent());
	}

	/**
	 * Each close removes the session from the shared file's openers, and the underlying file
	 * closes only when its last opener leaves.
	 */
	void closeDatabase(Session currentSession) throws IOException
	{
		// the null tests are needed because an open may have
		// failed part way through.
		if (OTFile != null)
		{
			OTFile.close(currentSession);
			OTFile = null;
			OTFilePathname = null;
		}
		if (dataFile != null)
		{
			dataFile.close(currentSession);
			dataFile = null;
			dataFilePathname = null;
		}
		if (freemap != null)
		{
			freemap.close(currentSession);
			freemap = null;
			freemapPathname = null;
		}
		upgradeType = Upgrade.NO_UPGRADE;
	}

	/**
	 * Runs commitInternal and then releases the lock; clearing savedCleanupPointer makes this
	 * transaction's GC step permanent.
	 */
	void commit()
		throws IOException
	{
		commitInternal();

		if (OTFile != null) {
			OTFile.unlock();
		}

		savedCleanupPointer = -1; // clear transaction abort info.
		IOCost = 0;
	}

	/**
	 * Orders the commit: check the header, take one incremental GC step, write the incremented
	 * transaction number to the data file header, apply deferred frees, write the freemap header,
	 * flush the object table and the freemap, and finally write the quiescent object table header.
	 */
	void commitInternal()
		throws IOException
	{
		// don't commit when never connected or open failed
		if (OTFile == null)
			return;

		// Throws before anything is written if another process changed the header since this
		// process last read or wrote it.
		checkOTFileHeader();
		
		// Forcing needs-recovery makes even a transaction with no changes take the full commit
		// path and its GC step.
		if (debugForceGC >= 0) {
			needRecovery();
		}
		
		// A quiescent state means nothing changed in this transaction, so nothing needs writing.
		if (commitState == CS_QUIESCENT) return;
		
		switch (cleanupState) {
			case CL_QUIESCENT: {
				if (gcDisabled) {
					break;
				}
				// Collection starts once a tenth of the table is dead, with a floor of 10: 500
				// entries need 50 dead, 50 entries need 10.
				int minDead = Math.max((newObjectTableLength / 10), 10);
				
				if (debugForceGC >= 0) {
					minDead = debugForceGC;
				}
				if (nDeadOTEs >= minDead) {
					debugStartGC++;
					cleanupState = CL_MARKING;
					
					if (debugVerboseGC) { System.err.println(
								"Begin OTGC mark phase"); }
					
					cleanupPointer = 0;
					
					otgcMark();
				} else {
					if (debugVerboseGC) { System.err.println("OTGC " +
							"declined." +
							"  nDeadOTEs: " + nDeadOTEs + ". minDead: " + minDead +
							". OT length: " + newObjectTableLength + "."); }
				}
				break;
			}
			case CL_MARKING: {
				otgcMark();
				break;
			}
			case CL_SWEEPING: {
				otgcSweep();
				break;
			}
		}
		
		try {
			// Once this header write succeeds, the data file header is one ahead of the object
			// table header until the write below; readDataFileHeader reports that gap at open by
			// returning true.
			lastTransactionCommitted++;
	
			dataFileSize = freemap.getSize();
			writeDataFileHeader(false); // write to stable storage
		} catch (IOException e) {
			throw new FatalInternalException("IOException writing data file header: " +
											   e);
		}

		// Frees are applied only now, so ranges holding copies from before the transaction stay
		// allocated until the new transaction number is on disk.
		doDeferredFrees();
		
		freemap.writeHeader(false);
		freemap.begin();
		
		// Tells abort that lastTransactionCommitted was already incremented and written.
		commitWritingOT = true; // see abort
		
		objectTableLength = newObjectTableLength;
	
		nModifiedSectors = 0;
		OTFile.forceOutput();
		commitWritingOT = false;
		freemap.forceOutput();

		try {
			// The quiescent header is written last, and with it the commit is complete on disk.
			commitState = CS_QUIESCENT;
			writeOTFileHeader(false);
		} catch (IOException e) {
			throw new FatalInternalException("IOException writing object file header: " +
											   e);
		}
	}
	
	// verifierBytes must be at least as long as verifier
	static boolean compareBytes(byte[] verifier, byte[] verifierBytes)
	{
		// Compares only verifier.length bytes, so an empty verifier always matches.
		for (int i = 0 ; i < verifier.length ; i++)
		{
			if (verifier[i] != verifierBytes[i])
			{
				return false;
			}
		}
		return true;
	}


	/**
	 * Returns ((IOCost + nModifiedSectors * 512) * nDeadOTEs) / 10; IOCost 1000, 2 sectors and 30
	 * dead give (2024 * 30) / 10 = 6072.
	 */
	private int computeWorkThreshold()
	{
		if (debugWorkThreshold >= 0) {
			return debugWorkThreshold;
		}

		int threshold = ((IOCost + (nModifiedSectors * SECTOR_SIZE)) * nDeadOTEs) / 10;
		if (debugVerboseGC) { System.err.println("WorkThreshold: " +
				threshold + ". IOCost: " + IOCost + ". nModifiedSectors: " +
				nModifiedSectors + ". nDeadOTEs: " + nDeadOTEs +
				"."); }

		return threshold;
	}

	/**
	 * Creates all three files only when none exists; all three present throws
	 * DatabaseAlreadyExistsException, and any other mix throws DatabaseFormatException.
	 */
	void createDatabase(String databasePathname)
		throws IOException
	{
		if (OTFile != null) {
			throw new DatabaseException("Creating a database while a database is "
										+ "open is not supported by the Pro version.");
		}

		dataFilePathname = databasePathname;
		OTFilePathname   = getAuxFilePathname(".odt");
		freemapPathname  = getAuxFilePathname(".odf");
		File OTFileObj   = new File(OTFilePathname);
		File freemapFileObj  = new File(freemapPathname);
		File dataFileObj = new File(databasePathname);

		if (OTFileObj.exists() && dataFileObj.exists() && freemapFileObj.exists()) {
			throw new DatabaseAlreadyExistsException(databasePathname);
		}

		if (!OTFileObj.exists() &&
			!dataFileObj.exists() &&
			!freemapFileObj.exists())
		{
			boolean succeeded = false;

			try {
				try {
					// Only the object table wrapper requests database locking; the data file and
					// the freemap open without it.
					OTFile    = new CachedObjectTable(OTFilePathname , "rw", OTFileObj, useDatabaseLocking);
					dataFile   = new CachedRandomAccessFile(dataFilePathname, "rw", dataFileObj, false);
					freemap    = new CachedFreemap(freemapPathname, "rw", freemapFileObj);
				} catch (IOException e) {
					throwCreateException(e); // throws
				}

				majorVersion = CURRENT_MAJOR_VERSION;
				minorVersion = CURRENT_MINOR_VERSION;
				// A random ID is written into all three headers; opens compare them to detect
				// files that do not belong together.
				databaseID = new Random().nextInt();
				commitState = CS_QUIESCENT;
				// record PSE Pro if that's what's running.
        			if (ObjectStore.whichProduct() == ObjectStore.PSE_PRO) { proOrPSE = PP_PRO; }
        			else { proOrPSE = PP_PSE; }
				lastTransactionCommitted = 0;
				objectTableLength = 0;
				dataFileSize = DATA_HEADER_SIZE;
				cleanupState = CL_QUIESCENT;
				cleanupPointer = 0;
				// -1 means no header object and an empty unused chain.
				databaseHeaderOID = -1;
				nDeadOTEs         = 0;
				OTEFreeList       = -1;

				// The header bytes are reserved before any header is written, so no later
				// allocation can overlap them.
				freemap.allocAt(0, DATA_HEADER_SIZE);
				writeDataFileHeader(true); // true pads the header
				freemap.writeHeader(true);
				writeOTFileHeader(true);
				freemap.begin();
				resetMiscState();
				succeeded = true;
			} finally {
				// A partial failure closes whatever opened; files already created are left on
				// disk.
				if (!succeeded)
				{
					closeDatabase();
				}
			}
			return;
		}

		// Reached when only some of the three files exist; the two branches differ only in the
		// message.
		if (!OTFileObj.exists()&&
		    !freemapFileObj.exists())
		{
		    	throw new DatabaseFormatException("Database " + databasePathname +
                                    " is broken because file " + OTFileObj +
                                    " and/or " + freemapFileObj +
                                    " is missing but file " + dataFileObj +
                                    " exists.");
		} else {
		    	throw new DatabaseFormatException("Database " + databasePathname +
                                   " is broken because file " + OTFileObj +
                                   " and/or " + freemapFileObj +
                                   " exists but file " + dataFileObj +
                                   " is missing.");
		}
	}

	int databaseGetHeader()
	{
		return databaseHeaderOID;
	}

	int databaseGetSizeInBytes()
	{
		// Sums the three file lengths and narrows the total to int.
		return (int)(new File(dataFilePathname).length() +
					  new File(OTFilePathname).length() +
					  new File(freemapPathname).length());
	}

	void databaseSetHeader(int databaseHeaderOID)
	{
		this.databaseHeaderOID = databaseHeaderOID;
	}

	private void deferredFree(int offset, int size)
	{
		// Recorded now, freed in doDeferredFrees at commit, dropped on abort.
		deferredFreeList.addEntry(offset, size);
	}

	void deleteObject(int oid, boolean userSuppliedInformation)
		throws IOException
	{
		// Stays 0 for an object that was never written, which has no data space to release.
		int previousOffset = 0;

		// The GC calls this with userSuppliedInformation == false
		// after it has already changed the OTE type.
		if (userSuppliedInformation)
		{
			// The GC path skips this check because it has already changed the entry's type before
			// calling.
			checkLive(oid);
		}

		countDeleteObject++;

		needRecovery();

		// An object allocated but never written has no data space, so nothing is deferred.
		if (OTFile.hasOTEDataFileOffset(oid))
		{
			previousOffset = OTFile.getOTEDataFileOffset(oid);
			deferredFree(previousOffset, OTFile.getOTESize(oid)); // frees the old
		}

		if (userSuppliedInformation) {
			OTFile.setOTEType(oid, OT_DEAD_OBJECT);
		}
		OTFile.setOTESwept(oid, 0);
		
		// an object created in this transaction has no previous offset to roll back to
		if  (OTFile.getOTEPreviousDataFileOffset(oid) == 0 
		  && OTFile.getOTETransactionNumber(oid) == lastTransactionCommitted + 1)
		{
			OTFile.setOTEPreviousDataFileOffset(oid, 0);
		}
		else {  OTFile.setOTEPreviousDataFileOffset(oid, previousOffset);
		}

		
		// Stamping the entry lets undoOTChanges find it and revive it with the previous offset
		// stored above.
		OTFile.setOTETransactionNumber(oid, lastTransactionCommitted + 1);

		// During marking, or ahead of the sweep rover, the entry is marked seen so this cycle
		// keeps it: with the rover at 100, deleting 150 sets the bit, and when the sweep reaches
		// 150 it clears the bit and keeps the entry instead of freeing it.
		if (cleanupState == CL_MARKING ||
		    (cleanupState == CL_SWEEPING &&  oid >= cleanupPointer))  
			{ OTFile.setOTEReferenceSeen(oid, 1); }



		// Only user deletions add dead entries; the GC path reclaims live entries without passing
		// through the dead state.
		if (userSuppliedInformation) {nDeadOTEs++; }
	}

	/**
	 * Deletes all three files without checking results; the File objects are built before closing
	 * because closeDatabase nulls the pathnames.
	 */
	void destroyDatabase()
		throws IOException
	{
		File dataFileObj      = new File(dataFilePathname);
		File OTFileObj    = new File(OTFilePathname);
		File freemapFileObj   = new File(freemapPathname);

		closeDatabase();
		// don't check failure

		dataFileObj.delete();
		OTFileObj.delete();
		freemapFileObj.delete();
	}

	private void doDeferredFrees()
	{
		// Regions come out in ascending order, so frees run grouped by 256 KB region of offset.
		SparseIntVector.SparseIntVectorEnumeration sivEnum = deferredFreeList.elements();

		while (sivEnum.hasMoreElements()) {
			// nextSize must come first because nextOffset advances the enumeration.
			int size = sivEnum.nextSize();
			int offset = sivEnum.nextOffset();
			freemap.free(offset, size);
		}
		deferredFreeList.reset();
	}

	/**
	 * After the swap oid1 owns oid2's data, and deleting oid2 defers freeing oid1's old data,
	 * which oid2 now points at.
	 */
	void doInstanceBecome(int oid1, int oid2)
	{
		// We need to swap dfo and size only.

		int oldOid1dfo = OTFile.getOTEDataFileOffset(oid1);
		int oldOid1size = OTFile.getOTESize(oid1);
		int oldOid2dfo = OTFile.getOTEDataFileOffset(oid2);
		int oldOid2size = OTFile.getOTESize(oid2);

		OTFile.setOTEDataFileOffset(oid1, oldOid2dfo);
		OTFile.setOTESize(oid1, oldOid2size);
		OTFile.setOTEDataFileOffset(oid2, oldOid1dfo);
		OTFile.setOTESize(oid2, oldOid1size);

		try
		{
			deleteObject(oid2, true);
		}
		catch (IOException e)
		{
			throw new FatalInternalException("IOException deleting old OID: " + e);
		}
	}
	
	private void dumpOTEFreeList()
    {
	System.out.print("FreeList: ");
		// Walks the chain through each entry's offset field until the -1 end marker.
		for (int oid = OTEFreeList; oid != -1; oid = OTFile.getOTEDataFileOffset(oid))
		    System.out.print(oid + " ");
	System.out.println("");
    }
		

	int getArrayElementCount(int OID, int AFTypeCode)
	{
		// (size - AFT type code width) / element rep size.
		int elemSz = schemaManager.linearRepSize(AFTypeCode, 1);
		return  (OTFile.getOTESize(OID) - OBJECT_HEADER_SIZE) / elemSz;
	}

	private String getAuxFilePathname(String aExtension)
	{
		// The extension check ignores case, so "DB.ODB" with ".odt" yields "DB.odt"; names shorter
		// than four characters or lacking the extension throw.
		int SLEN = dataFilePathname.length() - 4;

		if (SLEN < 0 || 
				!dataFilePathname.substring(SLEN).equalsIgnoreCase(".odb")) {
			throw new DatabaseFormatException(
					"Database pathnames require a .odb extension.");
		}

		return dataFilePathname.substring(0, SLEN) + aExtension;
	}

	public int getCleanupPointer()
	{
		return cleanupPointer;
	}

	public int getCleanupState()
	{
		return cleanupState;
	}

	void getCounters(Properties p, boolean clear)
	{
		// Reports, and with clear resets, this table's counters and then those of the three files.
		p.put("com.zenvenix.imp.pro.ObjectTable.countWriteObject", Integer.toString(countWriteObject));
		p.put("com.zenvenix.imp.pro.ObjectTable.countReadObject", Integer.toString(countReadObject));
		p.put("com.zenvenix.imp.pro.ObjectTable.countDeleteObject", Integer.toString(countDeleteObject));
		p.put("com.zenvenix.imp.pro.ObjectTable.countCreateObject", Integer.toString(countCreateObject));

		if (clear) {
			countWriteObject = 0;
			countReadObject = 0;
			countDeleteObject = 0;
			countCreateObject = 0;
		}

		dataFile.getCounters(p, clear);
		OTFile.getCounters(p, clear);
		freemap.getCounters(p, clear);
	}

	public int getNDeadOTEs()
	{
		return nDeadOTEs;
	}

	public int getOTEType(int OID)
	{
		return OTFile.getOTEType(OID);
	}

	ObjectReference getObjRef(int OID, Placement place, MutatingObjRef mObjRef)
		throws IOException
	{
		// Uses complain false, so a reference to an unused entry throws ObjectNotFoundException
		// rather than an assertion failure.
		checkLive(OID, false);
		mObjRef.setObjectId(place, OID);
		int aftc;
		// The type code comes from the entry while the previous-offset field still holds it;
		// otherwise it is read from the first four bytes of the object's data.
		if (OTFile.hasOTEAFT(OID)) {
			aftc = OTFile.getOTEAFT(OID);
		} else {
			synchronized (dataFile.getSCRAF())
			{
				dataFile.seek(OTFile.getOTEDataFileOffset(OID));
				aftc = readInt(dataFile);
			}
		}

		mObjRef.AFTypeCode = aftc;
		// Array element count is (size - 4) / element size; non-array types get 0.
		if (Utilities.isArrayTypeCode(aftc)) {
			mObjRef.arrayElementCount =    (OTFile.getOTESize(OID) - OBJECT_HEADER_SIZE) /
											objectAccess.arrayElementSize(aftc);
		} else {
			mObjRef.arrayElementCount = 0;
		}
		return mObjRef;
	}

	int getObjectSize(int OID)
		throws IOException
	{
		assert_(OTFile.getOTEType(OID) == OT_LIVE_OBJECT);

		// Objects are padded to 8-byte alignment.
		return ((OTFile.getOTESize(OID) + 7) / 8) * 8;
	}


	String getPathname()
	{
		return dataFilePathname;
	}

	public int getStorageOffset(int OID)
	{
		// Throws for non-live entries, then returns the data offset, which throws if the object
		// has never been written.
		checkLive(OID);

		return OTFile.getOTEDataFileOffset(OID);
	}

	int getUpgradeType()
	{
		return upgradeType;
	}
     	
	public boolean hasLock(Session s)
	{
		return OTFile.hasLock(s);
	}

	protected void init(SchemaManager schemaManager, ObjectAccess8ByteObjRefFormat objectAccess, Properties p)
	{
		// Must run before use: it supplies the schema and reference decoder and reads the locking,
		// fsync and recovery switches from the properties.
		this.schemaManager = schemaManager;
		this.objectAccess = objectAccess;

		useDatabaseLocking = Utilities.getProperty(p, "com.zenvenix.useDatabaseLocking", true);
		useFsync           = Utilities.getProperty(p, "com.zenvenix.useFsync", true);
		enableRecovery     = Utilities.getProperty(p, "com.zenvenix.enableRecovery", true);

		// Replaces the value read from com.zenvenix.OTGCWorkThreshold at construction. With imAPro the
		// default is Integer.MAX_VALUE and the incremental GC is disabled.
		debugWorkThreshold = Integer.getInteger("com.zenvenix.gcWorkThreshold", 
				imAPro
					? Integer.MAX_VALUE
					: -1).intValue();

		// When imAPro is true the incremental collection is turned off and only the full GC
		// reclaims entries.
		if (imAPro) {
			gcDisabled = true;
		}
	}

	private boolean isMemberFreeList(int OID)
	{
		// A linear walk of the chain, called only from pushOTE and only when debugVerboseGC is
		// set.
		for (int oid1 = OTEFreeList; oid1 != -1; oid1 = OTFile.getOTEDataFileOffset(oid1))
		{
			if (oid1 == OID)
				return true;
		}
		return false;
	}

	public static CachedFreemap makeCachedFreemap(String filename)
	{
		try
		{
			// An inner CachedFreemap needs an enclosing ObjectTable, so a throwaway instance is
			// built to host it.
			ObjectTable x = new ObjectTable();
			return x.new CachedFreemap(filename, "rw", new File(filename));
		}
		catch (IOException e)
		{
			throw new FatalInternalException("couldn't make CachedFreemap");
		}
	}

	private void markOID(int oid, boolean isFastPath, int depth)
	{
		// Stops at entries already marked seen, which ends cycles and avoids retracing shared
		// objects.
		debugMarkOID++;
		// stop recursion if it is already marked
		if (OTFile.getOTEReferenceSeen(oid) == 1)
		{
			if (debugVerboseGC) { System.err.println(tab(depth) + "Already visited OID " + oid); }
			return;
		}

		// a dead oid is marked even on the fast path.
		boolean dead = (OTFile.getOTEType(oid) == OT_DEAD_OBJECT);
		// On the fast path used by the incremental mark only dead entries are marked seen, because
		// only dead entries are swept; the full GC marks every entry it reaches and traces it one
		// level deeper.
		if (dead || !isFastPath)
		{
			debugMarkSetRS++;
			OTFile.setOTEReferenceSeen(oid, 1);
		
			// During a full GC the swept bit marks an object deferred for rescan; it is cleared
			// because this visit traces the object now.
			if (OTFile.getOTESwept(oid) == 1) {
				if (debugVerboseGC) { System.err.println("Clearing swept bit for " + oid); }
				OTFile.setOTESwept(oid, 0);

			}

			if (debugVerboseGC) { System.err.println(tab(depth) + "Marking OID " + oid + " " +
								isFastPath); }

			if (!isFastPath)
			{
				depth++;
				objectGCObject(oid, depth);
			}
		}
	}

	private void markObject(byte[] buffer, int AFTypeCode, int size, boolean isFastPath, int depth)
	{
		// Reads the object's reference slots at the offsets the schema reports for the type code
		// and marks each referenced OID.
		boolean isArray = Utilities.isArrayTypeCode(AFTypeCode);
		
		if (debugVerboseGC)
			System.err.println(tab(depth) + "isArray: " + isArray + " " +
		size + " " +
		(isArray ? Utilities.arrayDimensions(AFTypeCode) : 0) + " " +
		(isArray ? Utilities.arrayElementTypeCode(AFTypeCode) : AFTypeCode));
		

		ObjectReferencesEnumeration enum1 =
				schemaManager.getObjectReferencesEnumeration(
						AFTypeCode,
						(isArray ? Integer.MAX_VALUE : 0)
				);
				
		if (enum1 == null)
		{
			return; // no references in this type
		}
		
		while (enum1.hasMoreElements())
		{
			int offset = enum1.nextElement();
			// Offsets at or past the object's size end the enumeration.
			if (offset >= size)
				break;

			// Prepare the OID
			
			int oid = 0;
			
			if (enum1.isLocalLazyRef()) {
				// A local lazy reference is a plain 4-byte OID, with -1 meaning null.
				oid = ObjectAccess.decodeInt(buffer, offset);
				if (oid == -1) {
					// -1 is a null lazy ref
					continue;
				}
			}
			
			else if (enum1.isFullLazyRef()) {
				throw new FatalInternalException("No full lazy refs in PSE.");
			}
			
			else { // a normal object reference
				// Immediate and null references name no entry, so they are skipped.
				if (objectAccess.isImmediateObject(buffer, offset)
					|| objectAccess.isNull(buffer, offset)) {
					continue;
				}
				oid = objectAccess.decodeObjRefLocation(buffer, offset);
			}
			
			// process the OID
			
			if (debugVerboseGC) { System.err.println(tab(depth) + "Checking Ref " + oid + " " + offset); }
			markOID(oid, isFastPath, depth);
		}
		return;
	}

	private void needRecovery()
		throws IOException
	{
		// guard against writing the header more than once per transaction
		if (commitState == CS_QUIESCENT)
		{
			// Throws before flagging if another process changed the header; the disk header is
			// written only on the first change of each transaction.
			checkOTFileHeader();
			commitState = CS_NEEDS_RECOVERY;
			writeOTFileHeader(false);
		}
	}

	// for enumerators.  Call with -1 to start.
	// returns -1 when finished.
	int nextValidOid(int currentOID)
	{
		// Scans up to newObjectTableLength, so OIDs allocated in this transaction are included;
		// from -1, with live OIDs 0 and 2, calls return 0, 2 and then -1.
		while (true)
		{
			currentOID++;
			if (currentOID >= newObjectTableLength)
			{
				return -1; // we finished
			}
			if (OTFile.getOTEType(currentOID) == OT_LIVE_OBJECT)
			{
				return currentOID; // we found one
			}
		}
	}

	// next live object whose data size is one of sizes
	int nextValidOid(int currentOID, int[] sizes)
	{
		// Sizes are data sizes without the 4-byte header; an empty sizes array makes the scan run
		// to the end and return -1.
		while (true) {
			int oid = nextValidOid(currentOID);
			if (oid == -1) {
				return -1;
			} else {
				currentOID = oid;
				int size = OTFile.getOTESize(oid) - OBJECT_HEADER_SIZE;
				for (int i = 0; i < sizes.length; i++) {
					if (size == sizes[i]) {
						return oid;
					}
				}
			}
		}
	}

	void noteModified(int oid) {  // called from CachedObjectTable only
		// Counts each sector once per transaction: OIDs 5 and 20 share sector 0, so only the first
		// adds to nModifiedSectors.
		int OTEsector = oid / OTES_PER_SECTOR;
		if (!modifiedSectors.get(OTEsector))
		{
			modifiedSectors.set(OTEsector);
			nModifiedSectors++;
		}
	}     

	private void objectGCInit(Properties p)
	{
		// set the reference stuff to known starts.

		for (int i = 0; i < objectTableLength; i++)
		{
			OTFile.setOTEReferenceSeen(i, 0);
			OTFile.setOTESwept(i, 0);
		}
		resetRescanLimits();

		// The pool is created once per GC from the options and discarded at the end of
		// objectGCSweep.
		if (theGCBufferPool == null) {
			int limit = -1;
			boolean dontUseNonAllocatedBuffers = false;

			if (p != null) {
				limit = Utilities.getProperty(p,
											  "com.zenvenix.Pool.limit",
											  defaultPoolLimit);
				dontUseNonAllocatedBuffers =
							Utilities.getProperty(p,
												  "com.zenvenix.Pool.disableSoftAllocation",
												  false);
				maxGCStackDepth = Utilities.getProperty(p,
														"com.zenvenix.MaxGCStackDepth",
														defaultMaxGCStackDepth);
			} else {
				limit = defaultPoolLimit;
				dontUseNonAllocatedBuffers = false;
				maxGCStackDepth = defaultMaxGCStackDepth;
			}
			theGCBufferPool = new Pool(new GCBufferFactory(),
									   limit,
									   dontUseNonAllocatedBuffers);

		}
		cleanupState = CL_QUIESCENT;
		cleanupPointer = 0;


	}

	private void objectGCObject(int OID, int depth)
	{
		// dead objects have nothing to recurse on.
		if (OTFile.getOTEType(OID) == OT_DEAD_OBJECT) return;

		// too deep: defer the object to the rescan phase
		if (depth > maxGCStackDepth) {
			if (debugVerboseGC) { System.err.println(tab(depth) + "objectGCObject: hit limit (stack)"); }

			// Too-deep objects get the swept bit and a place in the rescan window, and
			// objectGCRescan traces them later from depth 0.
			OTFile.setOTESwept(OID, 1);
			adjustRescanLimits(OID);
			return;
		}

		GCBuffer gcBuffer = null;
		try {
			int objectSize = OTFile.getOTESize(OID) - OBJECT_HEADER_SIZE;

			// Passed to the pool for objects three or more levels deep.
			boolean useContextCaching = depth >= 3;

			gcBuffer = (GCBuffer) theGCBufferPool.get(null, objectSize, useContextCaching);

			// no buffer available: defer the object to the rescan phase
			if (gcBuffer == null) {
				if (debugVerboseGC) { System.err.println(tab(depth) + "objectGCObject: hit limit (buffers)"); }

				OTFile.setOTESwept(OID, 1);
				adjustRescanLimits(OID);
				return;
			}

			byte[] buffer = gcBuffer.getData();

			dataFile.seek(OTFile.getOTEDataFileOffset(OID));

			// The first four data bytes are the type code; the rest is read into the buffer that
			// markObject scans.
			int AFTypeCode = readInt(dataFile);

			readFullyAndChargeForIO(dataFile, buffer, 0, objectSize);

			if (debugVerboseGC) { System.err.println(tab(depth) + "objectGCObject: " + OID + " " + AFTypeCode + " " + objectSize); }

			markObject(buffer, AFTypeCode, objectSize, false, depth);
		} catch (IOException e) {
			throw new FatalInternalException("IOException while performing GC: " + e);
		} finally {
			// The buffer goes back to the pool on every path, including the exception path.
			if (gcBuffer != null) {
				theGCBufferPool.ret(gcBuffer);
			}
		}
	}

	private void objectGCRescan(Properties properties)
	{
		// Repeats passes until one finds no deferred object; tracing inside a pass can defer
		// further objects, and those widen a fresh window. If pass 1 rescans 5 and pass 2 finds
		// none, passes is 2 and totalRescans is 5.
		int items = 0;
		int oid;
		int passes = 0;
		int totalRescans = 0;
		do {
			passes++;
			totalRescans += items;
			int lowerLimit;
			int upperLimit;
			items = 0;
			// The window is copied and then reset, so deferrals made during this pass go into a
			// fresh window for the next pass.
			lowerLimit = gcLowerLimit;
			upperLimit = gcUpperLimit;
			resetRescanLimits();

			if (debugVerboseGC) { System.err.println("Begin rescan phase (" + lowerLimit + ", " + upperLimit + ")"); }

			for (oid = lowerLimit; oid <= upperLimit; oid++)
			{
				if (OTFile.getOTESwept(oid) == 1)
				{
					if (debugVerboseGC) { System.err.println("Rescan found OID " + oid); }
					items ++;
					OTFile.setOTESwept(oid, 0);
					objectGCObject(oid, 0);
				}
			}
		} while (items > 0);
		properties.put("Rescan Passes", Integer.toString(passes));
		properties.put("Rescan Objects", Integer.toString(totalRescans));
	}

	private void objectGCSweep(Properties p)
	{
		// Every live or dead entry not reached by tracing becomes unused and is pushed on the
		// unused chain; then every entry's seen bit is cleared.
		int oid;
		int unreferencedDead = 0;
		int killed = 0;
		boolean opened = false;

		for (oid = 0; oid < objectTableLength; oid++)
		{
			int OTEType = OTFile.getOTEType(oid);
			if ((OTEType == OT_LIVE_OBJECT ||
				 OTEType == OT_DEAD_OBJECT) &&
				 OTFile.getOTEReferenceSeen(oid) == 0)
			{
				if (debugVerboseGC) { System.err.println("OID " + oid + " (" + OTFile.getOTEType(oid) + ") is unreferenced."); }
				OTFile.setOTEType(oid, OT_UNUSED);
				// The stamp lets undoOTChanges restore the entry if the transaction aborts.
				OTFile.setOTETransactionNumber(oid, lastTransactionCommitted+1);
				
				assert_(OTFile.getOTESwept(oid) == 0);
				try {
					// needRecovery runs at most once, before the first entry actually changes.
					if (!opened) {
						needRecovery();
						opened = true;
					}
					if (OTEType == OT_LIVE_OBJECT) {
						// Set after deleteObject, which clears it, so undoOTChanges can tell a
						// collected live entry from a freed dead one.
						deleteObject(oid, false);
						OTFile.setOTESwept(oid, 1);
						killed++;
					} else {
						nDeadOTEs--;
						unreferencedDead++;
					}
				} catch (IOException e) {
					throw new FatalInternalException("IOException while performing objectGCSweep: " + e);
				}
				pushOTE(oid);
			}
			// The seen bit is cleared for every entry, so the incremental mark starts with clean
			// bits.
			OTFile.setOTEReferenceSeen(oid, 0);
		}
		// The pool is dropped, so the next GC builds a new one from its own options.
		theGCBufferPool.clear();
		theGCBufferPool = null;
		if (debugVerboseGC) { System.err.println("Total of " + killed + " unreferenced live objects."); }

		if (debugVerboseGC) { System.err.println("Total of " + unreferencedDead +
												" unreferenced dead objects."); }
		p.put("Unreferenced Objects", Integer.toString(killed + unreferencedDead));
		p.put("com.zenvenix.gc.reclaimedObjects", Integer.toString(killed + unreferencedDead));
		p.put("Unreferenced Dead Objects", Integer.toString(unreferencedDead));
		p.put("Unreferenced Live Objects", Integer.toString(killed));
	}
     	
	/**
	 * Opens all three files, takes the lock, reads and cross-checks the three headers, and runs
	 * recovery when the headers show an unfinished commit or a freemap that does not match the
	 * database.
	 */
	void openDatabase(String pathname, boolean ofw, int upgradeType)
		throws IOException
	{
		saveDFP = pathname;  // things we will need for reopen
		saveOFW = ofw;
		if (OTFile != null) {
			throw new DatabaseException("Opening multiple databases in one session\n" +
									"is not supported in ObjectStore PSE for Java.");
		}

		dataFilePathname = pathname;
		OTFilePathname = getAuxFilePathname(".odt");
		freemapPathname = getAuxFilePathname(".odf");

		File OTFileObj    = new File(OTFilePathname);
		File dataFileObj = new File(pathname);
		File freemapFileObj   = new File(freemapPathname);

		if (!OTFileObj.exists() &&
			!dataFileObj.exists()) {
			throw new DatabaseNotFoundException(
						"The database named \"" + pathname + "\" was not found.");
		}

		if (!OTFileObj.exists() &&
			 dataFileObj.exists()) {
			// With only the data file present its header is read first, so a file that is not a
			// database at all gets that message instead of the missing-file one.
			try {
				try {
					String mode = ofw ? "rw" : "r";
					dataFile = new CachedRandomAccessFile(pathname, mode, dataFileObj, false);
				} catch (IOException e) {
					throwOpenException(e, ofw); // throws
				}
				readDataFileHeader(pathname);
				throw new DatabaseFormatException("Database " + pathname +
									 " is broken because file " + OTFileObj +
                                                                          " is missing but file " + dataFileObj +
                                                                          " exists.");
                		} finally {
                    			if (dataFile != null) { dataFile.close(); }
                		}
        	}

		if (OTFileObj.exists() && !dataFileObj.exists())
   		{
                		throw new DatabaseFormatException("Database " + pathname + " is broken because file " +
                                                          OTFileObj + " exists but file " + dataFileObj +
                                                          " is missing.");
		}


		// lock modes follow the type of the current transaction, if any
		boolean upgrade = false;
		boolean exclusive = false;
		boolean inTransaction = com.zenvenix.imp.Transaction.inTransaction();

		if (inTransaction) {
			int type = ((Transaction) com.zenvenix.imp.Transaction.current()).type;

			upgrade = type == ObjectStore.UPDATE ||
					   type == ObjectStore.UPDATE_NON_BLOCKING;
			exclusive = type == ObjectStore.READONLY_NON_BLOCKING ||
					   type == ObjectStore.UPDATE_NON_BLOCKING;
		}

		boolean succeeded = false;

		try {
			String mode = ofw ? "rw" : "r";
			try
			{
				OTFile    = new CachedObjectTable(OTFilePathname, mode, OTFileObj, useDatabaseLocking);
				dataFile   = new CachedRandomAccessFile(pathname, mode, dataFileObj, false);
				freemap    = new CachedFreemap(freemapPathname, mode, freemapFileObj);
			}
			catch (IOException e)
			{
				throwOpenException(e, ofw); // throws
			}

			this.upgradeType = upgradeType;

			// Outside a transaction the lock follows the open mode and is dropped in the finally
			// block. Inside one it follows the transaction type (UPDATE_NON_BLOCKING and UPDATE
			// update, UPDATE_NON_BLOCKING and READONLY_NON_BLOCKING exclusive) and stays held.
			boolean lockWrite = inTransaction ? upgrade : ofw;
			// Inside a transaction the lock is kept for the transaction's end; outside one it is
			// released in the finally block below.
			OTFile.lock(lockWrite, exclusive);

			readOTFileHeader(OTFilePathname);
			
			// True means the data file header is one transaction ahead of the object table header.
			boolean dataHeaderRead = readDataFileHeader(pathname);
			// True means the freemap does not match this database or is truncated.
			boolean freemapHeaderRead = freemap.readHeader(freemapPathname);

			// check that two headers go together

			if (dataHeaderRead && commitState == CS_QUIESCENT)
			{
               	// Commit writes the data header before setting CS_QUIESCENT, so a data header that
               	// is ahead while the object table header reads quiescent cannot come from an
               	// interrupted commit.
               	throw new DatabaseFormatException("File headers are out of phase");
			}

			boolean runningPro = ObjectStore.whichProduct() == ObjectStore.PSE_PRO;

    		// Clears the sector tracking before recovery or the first transaction.
    		OTFile.initialize();

			// Recovery may write only with write access, and inside a transaction only when that
			// transaction updates.
			boolean doRecover = ofw;
			if (inTransaction) {
				doRecover = ofw && upgrade;
			}
		// Recovery runs when the header is flagged or the freemap does not match; otherwise a
		// writable open by a PP_PRO build marks a PP_PSE database as PP_PRO.
		if (commitState == CS_NEEDS_RECOVERY || freemapHeaderRead) {
			recoverDatabase(doRecover, dataHeaderRead, freemapHeaderRead,
					OTFileObj, dataFileObj, freemapFileObj);
		} else if (runningPro && proOrPSE == PP_PSE && ofw) {
			// mark the database as written by PSE Pro
			proOrPSE = PP_PRO;
			writeOTFileHeader(false);
		}

		freemap.begin();
		resetMiscState();
		succeeded = true;
	} finally {
		if (OTFile != null && !inTransaction) {
			OTFile.unlock();
		}

		if (!succeeded) {
			closeDatabase();
		}
	}
     }

	boolean openForUpgrade()
	{
		// True whenever the open was given an upgrade type.
		return upgradeInProgress();
	}

	
	// Incremental mark step, bounded by the work threshold.
	private void otgcMark()
		throws IOException
	{
		// Scans live objects from cleanupPointer and, through the fast path, marks each dead entry
		// they still reference. Work is charged as data bytes read plus 512 per newly touched
		// sector; the scan stops once that reaches the threshold, or moves to the sweep at the
		// table's end.
		int typeCode;

		if (debugVerboseGC) { System.err.println("Begin OTGC mark"); }

		debugMarkStart++;
		// Saved so abort can rewind the rover and redo this step.
		savedCleanupPointer = cleanupPointer;

		if (OTGCBuffer == null)
		{
			// The buffer grows to the larger of the object size and twice its current length, so a
			// 300-byte object grows a 100-byte buffer to 300, and later a 400-byte object grows it
			// to 600.
			OTGCBuffer = new byte[100]; // will grow as needed
		}
		
		int threshold = computeWorkThreshold();
		
		// Reset after the threshold is computed, so the loop below charges only this step's reads.
		IOCost = 0;

		int savedNModifiedSectors = nModifiedSectors;
		
		for (;;)
		{
			debugMarkStep++;
			// Only live objects are scanned; their data holds the references that keep dead
			// entries marked seen.
			if (OTFile.getOTEType(cleanupPointer) == OT_LIVE_OBJECT)
			{
				int size = OTFile.getOTESize(cleanupPointer) - OBJECT_HEADER_SIZE;
				if (size > OTGCBuffer.length)
					OTGCBuffer = new byte[
						Math.max(size, 2 * OTGCBuffer.length)];
				dataFile.seek(OTFile.getOTEDataFileOffset(cleanupPointer));
				typeCode = readInt(dataFile);
				readFullyAndChargeForIO(dataFile, OTGCBuffer, 0, size);
				markObject(OTGCBuffer, typeCode, size, true, 0);
			}
			cleanupPointer ++;
			if (cleanupPointer >= newObjectTableLength)
			{
				debugMarkEnd++;
				cleanupState = CL_SWEEPING;
				cleanupPointer = 0;
				if (debugVerboseGC) { System.err.println("Begin OTGC sweep phase"); }
				break;
			}
			// With a threshold of 6072, the step ends after the object that brings data reads plus
			// 512 per new sector to 6072 or more.
			if (IOCost + ((nModifiedSectors - savedNModifiedSectors) * SECTOR_SIZE) >= threshold)
			{
				break;
			}
		}
		if (debugVerboseGC)
		{
			int OTcost = ((nModifiedSectors - savedNModifiedSectors) * SECTOR_SIZE);
			System.err.println("End OTGC mark.  Data cost: " + IOCost + ".  OT cost: " +
							   OTcost + ".  Total: " +
							   (IOCost + OTcost) + ".");
		}
	}

	// Incremental sweep step, bounded by the work threshold.
	private void otgcSweep()
	{

		// Sweeps dead entries from cleanupPointer: unmarked ones become unused and go on the
		// unused chain, while marked ones have their mark cleared and stay dead. The step stops
		// when newly touched sectors cost the threshold or the table ends, which returns the
		// collection to quiescent.
		if (debugVerboseGC) { System.err.println("Begin OTGC sweep"); }

		debugSweepStart++;
		// Saved so abort can rewind the rover.
		savedCleanupPointer = cleanupPointer;

		int savedNModifiedSectors = nModifiedSectors;
		
		int threshold = computeWorkThreshold();
		
		for (;;)
		{
			debugSweepStep++;
			if (OTFile.getOTEType(cleanupPointer) != OT_DEAD_OBJECT)
			{
				debugSweepIgnore++;
			}
			else
			{
				debugSweepDead++;
				if (OTFile.getOTEReferenceSeen(cleanupPointer) == 1)
				{
					debugSweepRefSeen++;
					OTFile.setOTEReferenceSeen(cleanupPointer, 0);
					// A dead entry not stamped in this transaction gets the swept bit, which tells
					// undoOTChanges to leave it dead; one destroyed in this transaction keeps the
					// bit clear, so abort revives it.
					if (OTFile.getOTETransactionNumber(cleanupPointer)
							!= (lastTransactionCommitted + 1))
					{ OTFile.setOTESwept(cleanupPointer, 1);
						debugSweepSwept ++;
					}
				}
				else
				{
					debugSweepUnuse++;
					// An unmarked dead entry is referenced by nothing the mark scanned, so its OID
					// is reclaimed.
					OTFile.setOTEType(cleanupPointer, OT_UNUSED);
					pushOTE(cleanupPointer);
					nDeadOTEs--;
				}
				// Stamping every dead entry visited lets abort find and undo the sweep's changes.
				OTFile.setOTETransactionNumber(cleanupPointer, lastTransactionCommitted + 1);
			}
			cleanupPointer ++;
			if (cleanupPointer >= newObjectTableLength)
			{
				debugSweepEnd++;
				cleanupState = CL_QUIESCENT;
				if (debugVerboseGC) {
					System.err.println("Completed OTGC, sweepUnuse = " + debugSweepUnuse);

				}
				break;
			}
			else if (((nModifiedSectors - savedNModifiedSectors) *
					  SECTOR_SIZE) >= threshold)
			{
				break;
			}
		}
		if (debugVerboseGC) {
			System.err.println("End OTGC sweep.  Cost: " +
							   ((nModifiedSectors - savedNModifiedSectors) *
							    SECTOR_SIZE) + ".");
		}
	}

	// The free list of OTEs is threaded through their data file offset fields.
	private int popOTE()
	{
			// Requires a non-empty chain; allocateObject checks for -1 before calling.
			int oid = OTEFreeList;

			if (OTFile.getOTEType(oid) != OT_UNUSED)
			{
				throw new FatalInternalException("pop: not unused. " +
												 OTFile.getOTEType(oid) + " " + oid);
			}

			// The entry's offset field is the link to the next unused OID.
			OTEFreeList = OTFile.getOTEDataFileOffset(oid);
			OTFile.setOTEPreviousDataFileOffset(oid, OTEFreeList);

		return oid;
    }

	/**
	 * Moves a real data offset into the previous-offset field before overwriting it with the link;
	 * undoOTChanges restores a GC-reclaimed object from that field.
	 */
	private void pushOTE(int oid)
	{
		if (debugVerboseGC && isMemberFreeList(oid))
		{
		    throw new FatalInternalException("push: already on freelist " + oid);
		}
		if (OTFile.getOTEType(oid) != OT_UNUSED)
		{
			throw new FatalInternalException("push: not unused. " +
											 OTFile.getOTEType(oid));
		}

		if (OTFile.hasOTEDataFileOffset(oid))
		{
			OTFile.setOTEPreviousDataFileOffset(oid,  OTFile.getOTEDataFileOffset(oid));
		}
		OTFile.setOTEDataFileOffset(oid, OTEFreeList);
		OTEFreeList = oid;
    }

	private int read(CachedRandomAccessFile f, byte data[])
		throws IOException
	{
		int result;
		result = f.read(data);
		// Charges only the bytes actually read; -1 at end of file adds nothing.
		if (result >= 0) {
			IOCost += result;
		}
		return result;
	}
	

	/**
	 * Checks the data file's verifier and database ID, then compares its transaction number with
	 * the object table's: equal returns false, exactly one ahead returns true (an unfinished
	 * commit), and any other value throws; with the table at 41, 42 returns true and 43 throws.
	 */
	private boolean readDataFileHeader(String filename)
		throws IOException
	{
		synchronized(dataFile.getSCRAF()) {
			try
			{
				int result;

				dataFile.seek(0);


				try {
					byte[] dataVerifier = new byte[DATA_VERIFIER_BYTES.length];
					result = read(dataFile, dataVerifier);
					if (result != DATA_VERIFIER_BYTES.length ||
							 !compareBytes(dataVerifier, DATA_VERIFIER_BYTES))
					{
						throw new DatabaseFormatException("The file " + filename +
							" is not a valid data file.");
					}
				} catch (UTFDataFormatException e) {
					// check if it's an ObjectStore datafile.

					final String ostoreMajicString = "OdIoBjEcTsToRe";
					// The fallback compares the file's leading bytes with a fixed signature only
					// to choose between two error messages.
					int strLen = ostoreMajicString.length();
					byte buffer[]  = new byte[strLen];

					dataFile.seek(0);
					dataFile.read(buffer, 0, strLen);
					String LeadIn = new String(buffer);
					if (LeadIn.equals(ostoreMajicString)) {
        				throw new DatabaseFormatException(
						 		"\nThe file\n" +
						 		"   " + filename + "\n" +
								"appears to be an ObjectStore database which can not be\n" +
								"opened with ObjectStore PSE.");
					} else {
						throw new DatabaseFormatException(
							"The file " + filename +
							" is not a valid data file.");
					}
				}

				int dataFileDBID = readInt(dataFile);
				if (dataFileDBID != databaseID)
				{
					throw new DatabaseFormatException("Object header file and datafile" +
													  " do not go together.");
				}
		
				int dataFileLTC = readInt(dataFile);
		
				// this checks relationship with Object Table file
				if (dataFileLTC == lastTransactionCommitted)
					return false;

				if (dataFileLTC - 1 != lastTransactionCommitted)
				{
					throw new DatabaseException("Incompatible last transaction numbers.\n" +
										 "Read from file: " + dataFileLTC + "\n" +
										 "lastTransactionCommitted: " +
										 lastTransactionCommitted);
				}

				return true;
			}
			catch (EOFException e)
			{
				throw new DatabaseFormatException("The file " + filename +
												  " is not a valid data file");
			}
		}
	}

	private void readFully(CachedRandomAccessFile f, byte[] data, int offset, int count)
		throws IOException
	{
		// Adds the full count to IOCost before reading.
		IOCost += count;
		f.readFully(data, offset, count);
	}

	private void readFullyAndChargeForIO(CachedRandomAccessFile f, byte data[], int offset, int count)
		throws IOException
	{
		// Adds count and then calls readFully, which adds it again, so reading 100 bytes raises
		// IOCost by 200.
		IOCost += count;
		readFully(f, data, offset, count);
	}

	private int readInt(CachedRandomAccessFile possiblyChargeable)
		throws IOException
	{
		// Charges the 4 bytes of an int.
		IOCost += 4;
		return possiblyChargeable.readInt();
	}

	private void readOTFileHeader(String filename)
		throws IOException
	{
		// Fields are read in the same order writeOTFileHeader writes them; the transaction number
		// is also recorded in the shared file for begin's staleness check.
		synchronized (OTFile.getSCRAF()) {
			try
			{
				int result;

				OTFile.seek(0);

				byte[] OTverifier = new byte[OT_VERIFIER_BYTES.length];
				result = OTFile.read(OTverifier);

				if (result !=  OT_VERIFIER_BYTES.length ||
					 !compareBytes(OTverifier, OT_VERIFIER_BYTES))
				{
					throw new DatabaseFormatException("The file " + filename +
										 " is not a valid object table file");
				}

				majorVersion = OTFile.readShort();
				minorVersion = OTFile.readShort();
				databaseID    = OTFile.readInt();

				commitState       = OTFile.readByte();
				proOrPSE      = OTFile.readByte();
				lastTransactionCommitted = OTFile.readInt();
				OTFile.getSCRAF().setLastTransactionCommitted(
						lastTransactionCommitted);
				objectTableLength       = OTFile.readInt();
				dataFileSize      = OTFile.readInt();
				cleanupState  = OTFile.readInt();
				cleanupPointer  = OTFile.readInt();
				databaseHeaderOID = OTFile.readInt();
				nDeadOTEs         = OTFile.readInt();
				OTEFreeList       = OTFile.readInt();
				
				// Without an upgrade only CURRENT_MAJOR_VERSION opens; the other hash flavour, an
				// upgrade in progress and any unknown number each throw with their own message.
				if (!upgradeInProgress ()) {
					if (majorVersion == CURRENT_MAJOR_VERSION) {
						// ok
					} else if (majorVersion ==
						  JDK_11_STRING_HASHCODE_MAJOR_VERSION) {
						throw new DatabaseUpgradeException("Database " +
								dataFilePathname +
								" uses the JDK 1.1 " +
								"version of String.hashCode(), " +
								"but the current Java VM " +
								"uses the JDK 1.2 version.  " +
								"The database must be upgraded.");
					} else if (majorVersion ==
							JDK_12_STRING_HASHCODE_MAJOR_VERSION) {
						throw new DatabaseFormatException("Database " +
								dataFilePathname +
								" uses the JDK 1.2 " +
								"version of String.hashCode(), " +
								"but the current Java VM " +
								"uses the JDK 1.1 version.");
					} else if (majorVersion ==
								UPGRADE_IN_PROGRESS_MAJOR_VERSION) {
						throw new DatabaseUpgradeException("Database " +
								dataFilePathname + " is in the process " +
								"of being upgraded.  " +
								"Either wait until the upgrade is completed " +
								"by another process or start a new upgrade.");
					} else {
						throw new DatabaseFormatException(
								"The version of database " +
								dataFilePathname + " is " +
								versionString(majorVersion,
											  minorVersion) + ".  " +
								"Expected version " +
								versionString(CURRENT_MAJOR_VERSION,
											  CURRENT_MINOR_VERSION));
					}
				} else { // upgrade in progress
					// A STRING_HASH upgrade is refused when the database already matches the VM's
					// hashing, or when it would move a 1.2 database to 1.1.
					if (majorVersion ==
							 JDK_12_STRING_HASHCODE_MAJOR_VERSION &&
							upgradeType == Upgrade.STRING_HASH) {
						if (Utilities.usingJDK12StringHashcode()) {
							throw new DatabaseUpgradeException(
									"Attempt to upgrade database " +
									dataFilePathname + "to use " +
									"the JDK 1.2 version of String.hashCode(), " +
									"but it already uses that version");
						} else {
							throw new DatabaseFormatException(
									"Attempt to upgrade database " +
									dataFilePathname + "to use " +
									"the JDK 1.1 version of String.hashCode(), " +
									"but it uses the JDK 1.2 hashcode " +
									"and cannot be downgraded.");
						}
					}
					// A STRING_HASH upgrade of a major-6 database needs a VM that uses the JDK 1.2
					// String.hashCode.
					if (majorVersion ==
							JDK_11_STRING_HASHCODE_MAJOR_VERSION &&
							upgradeType == Upgrade.STRING_HASH) {
						if (!Utilities.usingJDK12StringHashcode()) {
							throw new DatabaseFormatException(
									"Database " + dataFilePathname +
									" uses the JDK 1.1 " +
									"version of String.hashCode() " +
									"and so does the current Java VM.  " +
									"Use a Java VM with the JDK 1.2 version of " +
									"String.hashCode() to perform upgrades.");
						}
					} else if (!((majorVersion ==
									JDK_12_STRING_HASHCODE_MAJOR_VERSION &&
								upgradeType == Upgrade.RELEASE_6)
								 ||
							   (majorVersion ==
							   JDK_11_STRING_HASHCODE_MAJOR_VERSION &&
							   upgradeType == Upgrade.RELEASE_6)))
					{
						// A database already at 7 resumes an interrupted upgrade and keeps the
						// minor version from disk.
						if (majorVersion == UPGRADE_IN_PROGRESS_MAJOR_VERSION) {
							return;
						}
						throw new DatabaseFormatException("The version of database " +
									dataFilePathname + " is " +
									versionString(majorVersion,
												  minorVersion) + ", " +
									"which was not recognized.");
					}
					// record the kind of upgrade in the minor version
					if (upgradeType == Upgrade.RELEASE_6) {
						// A RELEASE_6 upgrade of a major-6 database records minor 1, of a major-8
						// database minor 2, and a STRING_HASH upgrade records 0; major becomes 7
						// in all three cases.
						if (majorVersion == JDK_11_STRING_HASHCODE_MAJOR_VERSION)
						{
							minorVersion = UPGRADE_RELEASE_6_JDK_11_MINOR_VERSION;
						} else {
							minorVersion = UPGRADE_RELEASE_6_JDK_12_MINOR_VERSION;
						}
					} else {
						minorVersion = UPGRADE_STRING_HASHCODE_MINOR_VERSION;
					}
					majorVersion = UPGRADE_IN_PROGRESS_MAJOR_VERSION;
				}
			}
			catch (EOFException e)
			{
				throw new DatabaseFormatException("The file " + filename +
												" is not a valid object table file");
			}
		}
	}

	/**
	 * Null outside a full GC.
	 */
	private Pool theGCBufferPool = null; // buffers used while tracing objects

	void readObject(int OID, byte data[], int size)
		throws IOException
	{
		// The data starts after the 4-byte type code, and size must equal the entry size minus
		// that header exactly.
		checkLive(OID);

		countReadObject++;

		assert_(OTFile.getOTESize(OID) == (size + OBJECT_HEADER_SIZE));
		synchronized (dataFile.getSCRAF())
		{
			dataFile.seek(OTFile.getOTEDataFileOffset(OID) + (long) OBJECT_HEADER_SIZE);
			readFullyAndChargeForIO(dataFile, data, 0, size);
		}
	}

	private String readUTF(CachedRandomAccessFile possiblyChargeable)
		throws IOException
	{
		String result;
		result = possiblyChargeable.readUTF();
		// Charges the string's character count.
		IOCost += result.length();
		return result;
	}

	protected void rebuildAllocationTable()
	{
		// Marks everything up to dataFileSize free, re-reserves the header, then reserves each
		// live entry's range; the result depends only on the entries and dataFileSize.
		freemap.freeAll(dataFileSize);
		freemap.allocAt(0,  DATA_HEADER_SIZE);

		for (int i = 0; i < objectTableLength; i++)
		{
			if (OTFile.getOTEType(i) == OT_LIVE_OBJECT)
		    {
				freemap.allocAt(OTFile.getOTEDataFileOffset(i),
								OTFile.getOTESize(i));
			}
		}
	}

	// Overridden in PSE Pro to perform recovery.
	public void recoverDatabase(boolean isWriteOpen, boolean dataHeaderRead, boolean freemapHeaderRead,
			File OTFileObj, File dataFileObj, File freemapFileObj) throws IOException {
		// Always throws here, so a database needing recovery cannot be opened through this class.
		throw new DatabaseNeedsRecoveryException(dataFilePathname,
    				"A crash occurred while committing this database and it must be\n" +
					"recovered.  You need ObjectStore PSE Pro for Java in order to\n" +
					"run recovery.  You are currently running ObjectStore PSE for Java.");
	}
	


	private void resetMiscState()
	{

		// Discards pending frees and appended OIDs.
		deferredFreeList.reset();    
		newObjectTableLength = objectTableLength;
	}

	private void resetRescanLimits()
	{
		// An empty window, so a rescan pass with no deferrals runs zero iterations.
		gcLowerLimit = Integer.MAX_VALUE;
		gcUpperLimit = 0;
	}
	
	void resync()
	{
		try
		{
			// Reopens the saved path with its saved write mode and no upgrade.
			closeDatabase();
			openDatabase(saveDFP, saveOFW, Upgrade.NO_UPGRADE); // no upgrade on reopen
		}
		catch (IOException e)
		{
			throw new FatalInternalException("IOException while resync: " + e);
		}
	}

	private String tab(int depth)
	{
		final char TAB = '.';
		StringBuffer TABString = new StringBuffer(depth);
		
		// One dot per level: depth 3 gives "...".
		while (depth-- > 0) {
			TABString.append(TAB);
		}
		return TABString.toString();
	}

	private void throwCreateException(IOException e)
	{
		// Always throws AccessViolationException: first for a missing parent directory, then for
		// an unwritable one, otherwise with the original IOException text; a path with no parent
		// checks the root.
		File databaseFile = new File(dataFilePathname);
		String path = new File(databaseFile.getAbsolutePath()).
			getParent();
		if (path == null)
		{
				path = File.separator;
		}
		File dir = new File(path);

		if (!dir.exists())
		{
			throw new AccessViolationException(
					"Directory " + dir + " does not exist."
			);
		}

		if (!dir.canWrite())
		{
			throw new AccessViolationException(
					"Directory " + dir + " is not writable."
			);
		}

		throw new AccessViolationException(
				"Access violation for " + dataFilePathname + 
				" Exception was " + e.toString()
		);
	}

	private void throwOpenException(IOException e, boolean ofw)
	{
		File OTFileObj = new File(OTFilePathname);
		File dataFileObj = new File(dataFilePathname);

		// Reports unreadable files first, then unwritable ones when write access was requested,
		// and otherwise a general access violation.
		if (!OTFileObj.canRead() || !dataFileObj.canRead())
		{
			throw new AccessViolationException(
					"Database " + dataFilePathname + " is not readable.");
		}

		if (ofw && (!OTFileObj.canWrite() || !dataFileObj.canWrite()))
		{
			throw new AccessViolationException(
				"Database " + dataFilePathname + " is not writable."
			);
		}

		throw new AccessViolationException(
				"Access violation for " + dataFilePathname
		);
	}

	// Abort objects affected by this transaction by restoring old
	// data file offsets, and rebuild the dead count and OTE free list.
	protected void undoOTChanges(boolean findFreesFreemaps) {
		// Rebuilds the dead count and the unused chain from scratch over the committed length
		// while restoring each entry stamped in the open transaction; chains are pushed in
		// ascending order, so unused OIDs 3 and 7 leave the chain as 7, 3, -1.
		nDeadOTEs = 0;
		OTEFreeList = -1;

		for (int i = 0; i < objectTableLength; i++) {
			if (OTFile.getOTETransactionNumber(i) == lastTransactionCommitted + 1) {
				// Restamped as committed, so a later undo does not treat the entry as touched
				// again.
				OTFile.setOTETransactionNumber(i, lastTransactionCommitted);
				switch (OTFile.getOTEType(i)) {
					case OT_LIVE_OBJECT: {
						// release space allocated in this transaction
						if (findFreesFreemaps && OTFile.hasOTEDataFileOffset(i))
						{
							freemap.free( OTFile.getOTEDataFileOffset(i),
									OTFile.getOTESize(i));
						}

						// A previous offset of 0, including the AFT-code case, means the object
						// was created in this transaction.
						int dfoInAbortRevert = OTFile.getOTEPreviousDataFileOffset(i);

						if (dfoInAbortRevert == 0) {
							// object was created during the transaction.
							OTFile.setOTEType(i, OT_UNUSED);
						} else {
							OTFile.setOTEDataFileOffset(i, dfoInAbortRevert);
						}
						break;
					}
					case OT_DEAD_OBJECT: {
						// A set swept bit on a dead entry means only the sweep touched it, so it
						// stays dead with the bit cleared.
						if (OTFile.getOTESwept(i) == 1) {
							OTFile.setOTESwept(i, 0);
						} else {
							int dfoInAbortRevert = OTFile.getOTEPreviousDataFileOffset(i);
							if (dfoInAbortRevert == 0) {
								OTFile.setOTEType(i, OT_UNUSED);
							} else {
								// destroyed during the transaction: make it live again
								OTFile.setOTEType(i, OT_LIVE_OBJECT);
								OTFile.setOTEDataFileOffset(i, dfoInAbortRevert);
							}
						}
						break;
					}
					case OT_UNUSED: {
						// A set swept bit on an unused entry marks a live object reclaimed by
						// objectGCSweep.
						if (OTFile.getOTESwept(i) == 1) {
							// a live object collected in this transaction; pushOTE moved its
							// offset to the previous-offset field
							OTFile.setOTEType(i, OT_LIVE_OBJECT);
							OTFile.setOTEDataFileOffset(i, OTFile.getOTEPreviousDataFileOffset(i));
							OTFile.setOTESwept(i, 0);
						} else {
							// a dead object freed in this transaction
							OTFile.setOTEType(i, OT_DEAD_OBJECT);
						}
						break;
					}
				}
			}
			// The tally runs after restoration, so it counts each entry's final type.
			switch(OTFile.getOTEType(i)) {
				case OT_DEAD_OBJECT:
					nDeadOTEs++;
				    break;
			    case OT_UNUSED:
					pushOTE(i);
				    break;
			}
		}
	}

	void upgradeComplete()
		throws IOException
	{
		// upgradeType is cleared before needRecovery, so a header written there carries the
		// post-upgrade version; the header is written only when the state is quiescent.
		upgradeType = Upgrade.NO_UPGRADE;
		needRecovery();
	}

	private boolean upgradeInProgress()
	{
		return (upgradeType != Upgrade.NO_UPGRADE);
	}

	void validate(int oid, int attemptedType)
		throws IOException
	{
		String errorMessage = null;

		// Reports the first problem found: an OID beyond the table, a negative OID, then the entry
		// type, and for live entries a type code that differs from attemptedType.
		if (oid >= newObjectTableLength) {
			errorMessage = "the OID value: " + oid +
								", inconsistent with Object Table Length: " +
								newObjectTableLength;
		} else if (oid < 0) {
			errorMessage = "the OID value: " + oid +
								" is negative.";
		} else {
			int OTEType = OTFile.getOTEType(oid);
			switch (OTEType) {
				case OT_LIVE_OBJECT: {
					// attemptedType FTC_unknown skips the type comparison.
					if (attemptedType != TypeCodeConstants.FTC_unknown) {
						synchronized (dataFile.getSCRAF()) {
							dataFile.seek(OTFile.getOTEDataFileOffset(oid));
							// The type is read directly from the shared file and not charged to
							// IOCost.
							int foundType   = dataFile.readInt();
							if (attemptedType != foundType) {
								errorMessage = "the type: " + attemptedType +
													" associated with the reference, " +
													"does not match the type of the " +
													"referred to object: " +
													foundType;
							}
						}
					}
					break;
				}
				case OT_DEAD_OBJECT: {
					errorMessage = "it references an object that was " +
								"destroyed in an earlier transaction.";
					break;
				}
				case OT_UNUSED: {
					errorMessage = "it references an object that was " +
									"destroyed and had its OID freed by the GC.";
					break;
				}
				default: {
					errorMessage = "it references an entry that has an " +
									"unknown OTE type: " +
									OTEType +
									" in the Storage Object Table.";
				}
			}
		}

		if (errorMessage != null) {
			throw new ObjectException(errorMessage);
		}
	}

	private String versionString(int majorVersion, int minorVersion) {
		// Maps a stored version pair to a release name for error messages; major 6 is told apart
		// by its minor version.
		if (majorVersion == 1)      return "Release 1.0 Beta 1";
		else if(majorVersion == 2)  return "Release 1.0 Beta 2";
		else if(majorVersion == 3)  return "Release 1.0 Beta 4";
		else if(majorVersion == 4)  return "Release 1.0 GA";
		else if(majorVersion == 5)  return "Release 1.2 GA";
		else if(majorVersion == 6)  {
			if (minorVersion == UPGRADE_STRING_HASHCODE_MINOR_VERSION) {
				return "Release 2.0 GA";
			} else {
				return "Release 3.0 GA, JDK 1.1";
			}
		} else if (majorVersion == UPGRADE_IN_PROGRESS_MAJOR_VERSION) {
			return "Release 3.0 GA, upgrade in progress";
		} else if (majorVersion == JDK_12_STRING_HASHCODE_MAJOR_VERSION) {
			return "Release 3.0 GA, JDK 1.2";
		}
		else
		{
			return "Unknown version (" + majorVersion + "." + minorVersion + ")";
		}
	}

	private void write(CachedRandomAccessFile possiblyChargeable,
						byte[] data, int offset, int count)
		throws IOException
	{
		checkWrite();
		// Every write charges its full count.
		IOCost += count;
		possiblyChargeable.write(data, offset, count);
	}

	protected void writeDataFileHeader(boolean doPad)
		throws IOException
	{
		// Writes the verifier, database ID and transaction number; padding to 128 bytes happens
		// only on create, and forceOutput pushes the header to disk before the commit goes on.
		buffer.reset();
		buffer.write(DATA_VERIFIER_BYTES);
		
		buffer.writeInt(databaseID);
		buffer.writeInt(lastTransactionCommitted);

		if (doPad) for (long i = (DATA_HEADER_SIZE - buffer.size()); i-- > 0;)
		{
			buffer.writeByte(0);
		}
		dataFile.seek(0);
		write(dataFile, buffer.getBytes(), 0, buffer.size());
		dataFile.forceOutput();
	}
	
	private void writeInt(CachedRandomAccessFile possiblyChargeable, int n)
		throws IOException
	{
		checkWrite();
		IOCost += 4;
		possiblyChargeable.writeInt(n);
	}     	
	
	protected void writeOTFileHeader(boolean doPad)
		throws IOException
	{
		buffer.reset();

		buffer.write(OT_VERIFIER_BYTES);

		short currentMajorVersion = majorVersion;

		// Outside an upgrade, a leftover major 7 is turned back by its minor version: 1 writes 6,
		// 2 writes 8, anything else writes CURRENT_MAJOR_VERSION, which every other case also
		// writes.
		if (!upgradeInProgress()) {
			if (majorVersion == UPGRADE_IN_PROGRESS_MAJOR_VERSION) {
				if (minorVersion == UPGRADE_RELEASE_6_JDK_11_MINOR_VERSION) {
					currentMajorVersion = JDK_11_STRING_HASHCODE_MAJOR_VERSION;
				} else if (minorVersion ==
						UPGRADE_RELEASE_6_JDK_12_MINOR_VERSION) {
					currentMajorVersion = JDK_12_STRING_HASHCODE_MAJOR_VERSION;
				} else {
					currentMajorVersion = CURRENT_MAJOR_VERSION;
				}
			} else {
				currentMajorVersion = CURRENT_MAJOR_VERSION;
			}
		}
		buffer.writeShort(currentMajorVersion);
		// During an upgrade the recorded upgrade kind is written; otherwise CURRENT_MINOR_VERSION.
		buffer.writeShort(upgradeInProgress() ? minorVersion : CURRENT_MINOR_VERSION);

		buffer.writeInt(databaseID);
		buffer.writeByte(commitState);
		buffer.writeByte(proOrPSE);
		buffer.writeInt(lastTransactionCommitted);
		// Keeps the shared file's copy in step so other sessions' begin calls see this commit.
		OTFile.getSCRAF().setLastTransactionCommitted(lastTransactionCommitted);
		buffer.writeInt(objectTableLength);
		buffer.writeInt(dataFileSize);

		buffer.writeInt(cleanupState);
		buffer.writeInt(cleanupPointer);

		buffer.writeInt(databaseHeaderOID);
		buffer.writeInt(nDeadOTEs);
		buffer.writeInt(OTEFreeList);

		// Padding to 512 bytes on create makes the first entry start at OTE_START.
		if (doPad) for (long i = (SECTOR_SIZE - buffer.size()); i -- > 0;)
		{
			buffer.writeByte(0);
		}

		OTFile.seek(0);
		write(OTFile, buffer.getBytes(), 0, buffer.size());
		OTFile.forceOutput();
	}

	void writeObject(int oid, int AFTypeCode, byte data[], int size, int alignment)
		throws IOException
	{
		// Writes the object's type code and data; the entry must be live and its size must already
		// match, because sizes are fixed at allocation.
		needRecovery();
		assert_(OTFile.getOTEType(oid) == OT_LIVE_OBJECT);

		size += OBJECT_HEADER_SIZE; // include the AFT type code

		assert_(OTFile.getOTESize(oid) == size);

		countWriteObject++;

		int offset;
		// The first write in a transaction goes to new space and keeps the old offset for abort;
		// the old range is freed only at commit. With recovery disabled the write goes in place
		// whenever space exists.
		if (enableRecovery && OTFile.getOTETransactionNumber(oid) != lastTransactionCommitted + 1)
		{
			// first write in this transaction: write to new space so the
			// old contents survive until commit.
			int oldOffset = OTFile.getOTEDataFileOffset(oid);
			// The new size can stand in for the old one because the assert above shows entry sizes
			// do not change.
			deferredFree(oldOffset, size); // frees the old
			offset = freemap.alloc(size, alignment);
			// Overwriting the previous-offset field also replaces any stored AFT code, after which
			// getObjRef reads the type from the data file.
			OTFile.setOTEPreviousDataFileOffset(oid, oldOffset);
			OTFile.setOTEDataFileOffset(oid, offset);
			OTFile.setOTETransactionNumber(oid, lastTransactionCommitted + 1);
		}
		else if (OTFile.hasOTEDataFileOffset(oid))
		{
			offset = OTFile.getOTEDataFileOffset(oid);
		} else
		{
			// Reached for an object first written in the transaction that allocated it, which
			// still has no data space.
			offset = freemap.alloc(size, alignment);
			OTFile.setOTEDataFileOffset(oid, offset);
		}

		// objects behind the mark rover must have their new references marked
		if (cleanupState == CL_MARKING && oid < cleanupPointer)
		{
		// Objects behind the mark rover were already scanned, so the new references they gain are
		// marked now or the sweep could reclaim a dead entry they refer to.
		markObject(data, AFTypeCode, size - OBJECT_HEADER_SIZE, true, 0);
		}

		dataFile.seek(offset);

		// The type code goes first, matching the layout that readObject, getObjRef and the GC
		// read.
		writeInt(dataFile, AFTypeCode);
		write(dataFile, data, 0, size - OBJECT_HEADER_SIZE);
	} 


// SparseIntVector holds the (offset, size) pairs to be freed at commit,
// grouped into regions by offset.

class SparseIntVector {
	/**
	 * The initial length of both the region array and each region's pair arrays.
	 */
	final int INITIAL_SIZE = 8;
	/**
	 * A region covers 2^18 = 262144 bytes of offset, so offset 600000 falls in region 2.
	 */
	private final int REGION_SIZE_N_BITS = 18;
	SparseIntVectorEntry[] entries = new SparseIntVectorEntry[INITIAL_SIZE];
	
	void addEntry(int offset, int size) {
		int length = entries.length;
		// A negative offset would give a negative region index.
		int regionIndex = offset >> REGION_SIZE_N_BITS;
		SparseIntVectorEntry entry;
		
		if (regionIndex >= length) {
			// The region array grows to the larger of index + 1 and 1.5 times its length: length 8
			// and index 20 give 21.
			grow (Math.max(regionIndex + 1, length +
						   (length >> 1) /* * 1.5 */)
				 );
		}
		entry = entries[regionIndex];
		if (entry == null) {
			entry = entries[regionIndex] = new SparseIntVectorEntry();
		}
		entry.addEntry(offset, size);
	}
	
	SparseIntVectorEnumeration elements() {
		return new SparseIntVectorEnumeration(this);
	}
	
	private void grow(int newSize) {
		SparseIntVectorEntry[] newEntries = new SparseIntVectorEntry[newSize];
		// Copies the whole old array; new slots start null.
		System.arraycopy(entries, 0, newEntries, 0, entries.length);
		entries = newEntries;
	}
	
	void reset() {
		// Keeps the grown array length and drops every region's entries.
		for (int i = 0; i < entries.length; i++) {
			if (entries[i] != null) {
				entries[i] = null;
			}
		}
	}

	private class SparseIntVectorEntry {
		int[] offsets = new int[INITIAL_SIZE];
		int[] sizes = new int[INITIAL_SIZE];
		int nEntries = 0;
		
		void addEntry(int offset, int size) {
			if (nEntries >= offsets.length) {
				// The pair arrays double when full: 8, 16, 32.
				grow(offsets.length << 1);
			}
			offsets[nEntries] = offset;
			sizes[nEntries++] = size;
		}
		
		private void grow(int newSize) {
			int[] newOffsets = new int[newSize];
			int[] newSizes = new int[newSize];
			System.arraycopy(offsets, 0, newOffsets, 0, nEntries);
			System.arraycopy(sizes, 0, newSizes, 0, nEntries);
			offsets = newOffsets;
			sizes = newSizes;
		}
	}
	
	class SparseIntVectorEnumeration {
		private SparseIntVector siv;
		private int region;
		private int entryInRegion;
		private SparseIntVectorEntry currentSIVE;
		
		SparseIntVectorEnumeration(SparseIntVector siv) {
			this.siv = siv;
			region = 0;
			entryInRegion = 0;
			currentSIVE = null;
			// Positions on the first non-empty region, so hasMoreElements is false at once when
			// nothing was added.
			advance();
		}

		private void advance() {
			// Region -1 means the enumeration is finished; advance moves within the current region
			// first and otherwise skips empty and null regions.
			if (region == -1) {
				return;
			}
			if (currentSIVE != null) {
				if (++entryInRegion < currentSIVE.nEntries) {
					return;
				} else {
					currentSIVE = null;
					region++;
				}
			}
			while (true) {
				if (region >= siv.entries.length) {
					region = -1;
					return;
				} else {
					SparseIntVectorEntry entry = siv.entries[region];
					if (entry != null && entry.nEntries > 0) {
						currentSIVE = entry;
						entryInRegion = 0;
						return;
					}
					region++;
				}
			}
		}
		
		public boolean hasMoreElements() {
			return (region != -1);
		}
		
		// returns the current offset and moves to the next entry
		int nextOffset() {
			int answer;
			if (region == -1) {
				throw new NoSuchElementException();
			}
			answer = currentSIVE.offsets[entryInRegion];
			advance();
			return answer;
		}
		// returns the current size without advancing
		int nextSize() {
			if (region == -1) {
				throw new NoSuchElementException();
			}
			// Reads the same region entry as currentSIVE without advancing.
			return siv.entries[region].sizes[entryInRegion];
		}
	}
	
}

	// A buffered file shared, through scrafTable, by all
	// CachedRandomAccessFiles of this process that open the same path.
	static class SharedCachedRandomAccessFile extends RandomAccessFile
	{
		/**
		 * Used only to read useFsync.
		 */
		private final ObjectTable owner;

		/**
		 * A single aligned window of bufferSize bytes; bufferFirstByte of Long.MAX_VALUE means no
		 * window is loaded.
		 */
		private int bufferSize;
		private int MAX_BUFFER_SIZE;
		private byte[] fileBuffer;
		private long bufferFirstByte;
		private long bufferLastByte;
		private boolean bufferIsDirty;
		/**
		 * The dirty range inside the window, [low, high); flushBuffer writes only that range.
		 */
		private int bufferDirtyHighWater;
		private int bufferDirtyLowWater;
		/**
		 * The logical position; the underlying file's position can differ and is synced by
		 * setActualFilePointer before real I/O.
		 */
		private long filePointer;
		private String name;
		private long countReadCacheHits = 0;
		private long countReadCacheMisses = 0;
		private long countWriteCacheHits = 0;
		private long countWriteCacheMisses = 0;
		/**
		 * Sessions that opened this file; a session may appear only once, and the file closes when
		 * the last one leaves.
		 */
		private Vector openers = new Vector();
		/**
		 * Set by the wrapper around each call, so flushes go through that wrapper's flushBuffer,
		 * which for CachedObjectTable first writes back its cached entry.
		 */
		CachedRandomAccessFile enclosingCRAF = null;
		/**
		 * The exclusive lock file taken by the first opener when locking was requested; released
		 * on the final close.
		 */
		private File masterLock;
		/**
		 * The last committed transaction number seen by any opener's header read or write.
		 */
		int lastTransactionCommitted;
	
		SharedCachedRandomAccessFile(ObjectTable owner, String name, String mode, boolean complain)
			throws IOException
		{
			// Always opened with the mode the wrapper passes, which is "rw" unless that failed.
			super(name, mode, complain);
			this.owner = owner;

			// The window starts at 4096 bytes and may grow to 32768 through resizeBuffer.
			bufferSize = 4096;
			MAX_BUFFER_SIZE = 32768;
			fileBuffer = new byte[bufferSize];
			bufferFirstByte = Long.MAX_VALUE;
			bufferLastByte = 0;
			bufferIsDirty = false;
			bufferDirtyHighWater = 0;
			bufferDirtyLowWater = bufferSize;
			filePointer = 0;
			MAX_BUFFER_SIZE = 32768;
			this.name = name;
		}

		void addOpener()
		{
			// Throws if the current session has already opened this file.
			Session session = Session.getCurrent();
			if (openers.indexOf(session) >= 0)
			{
				throw new FatalInternalException(
						"Session " + session.getName() + 
						" is already in the openers list for database " + name);
			}
			openers.addElement(session);
		}

		public void close(Session s)
			throws IOException
		{
			// Throws, listing the current openers, when the session never opened the file.
			if (!openers.removeElement(s)) {
				Enumeration e = openers.elements();
				StringBuffer sb = new StringBuffer();
				while (e.hasMoreElements()) {
					sb.append(((Session) e.nextElement()).toString());
				}
				throw new FatalInternalException("Session " + s.getName() +
					" is not in the openers list for database " + name + " " + sb.toString());
			}

			// the file is closed when the last opener is removed.

			if (getOpenCount() == 0) {
				// The last opener flushes the window, closes the file and releases the master
				// lock.
				forgetBuffer();
				super.close(s);
				filePointer = 0;
				if (masterLock != null) {
					RandomAccessFile.clearExclusiveLock(masterLock);
					masterLock = null;
				}
			}
		}


		 private void copyRangeToBuffer(byte[] buffer, int offset, int length, long startOffset)
			throws IOException
		{
			// Copies into the window at the write's position and widens the dirty range: with the
			// window at 4096, writing 16 bytes at 4200 dirties [104, 120).
			int dumpptr = (int)(startOffset - bufferFirstByte);

			System.arraycopy(buffer, offset, fileBuffer, dumpptr, length);
			bufferDirtyHighWater = Math.max(bufferDirtyHighWater, dumpptr + length);
			bufferDirtyLowWater = Math.min(bufferDirtyLowWater, dumpptr);
			bufferIsDirty = true;
			}


		// writes the dirty part of the buffer to the file
		protected void flushBuffer()
			throws IOException
		{
			// With low 104 and high 120, seeks to the window start plus 104 and writes 16 bytes,
			// then marks the window clean.
			if (bufferFirstByte != Long.MAX_VALUE)
			{
				if (bufferIsDirty)
				{
					seek(bufferFirstByte + bufferDirtyLowWater);
					int writelen = bufferDirtyHighWater - bufferDirtyLowWater;
					setActualFilePointer();
					super.write(fileBuffer, bufferDirtyLowWater, writelen);
					filePointer += writelen;
				
					bufferIsDirty = false;
					bufferDirtyHighWater = 0;
					bufferDirtyLowWater = bufferSize;
				}
			}
		}

		public void forceOutput()
			throws IOException
		{
				// Flushes through the enclosing wrapper, then asks the file system to sync only
				// when useFsync is set.
				enclosingCRAF.flushBuffer();
				if (owner.useFsync) {
					super.forceOutput();
				}
		}


		public void forgetBuffer()
			 throws IOException
		 {
			 // Flushes and then drops the window; used on the final close.
			 enclosingCRAF.flushBuffer();
			 fileBuffer = null;
			 bufferFirstByte = Long.MAX_VALUE;
		 }

		void getCounters(Properties p, boolean clear)
		{
			p.put("com.zenvenix.imp.pro.ObjectTable.SharedCachedRandomAccessFile<" + name + ">.countReadCacheHits",
					Long.toString(countReadCacheHits));
			p.put("com.zenvenix.imp.pro.ObjectTable.SharedCachedRandomAccessFile<" + name + ">.countReadCacheMisses",
					Long.toString(countReadCacheMisses));
			p.put("com.zenvenix.imp.pro.ObjectTable.SharedCachedRandomAccessFile<" + name + ">.countWriteCacheHits",
					Long.toString(countWriteCacheHits));
			p.put("com.zenvenix.imp.pro.ObjectTable.SharedCachedRandomAccessFile<" + name + ">.countWriteCacheMisses",
					Long.toString(countWriteCacheMisses));

			if (clear)
			{
				countReadCacheHits = 0;
				countReadCacheMisses = 0;
				countWriteCacheHits = 0;
				countWriteCacheMisses = 0;
			}
		}

		public long getFilePointer()
			throws IOException
		{
			// Returns the logical position, which may differ from the underlying file's.
			return filePointer;
		}

		int getLastTransactionCommitted()
		{
			return lastTransactionCommitted;
		}

		int getOpenCount()
		{
			return openers.size();
		}

		private boolean rangeInBuffer(int nBytes)
		{
			// The whole request must start inside the window and end strictly before its last
			// byte: with the window at [0, 4096), 6 bytes at 4090 miss because 4096 is not below
			// 4096.
			if ((bufferFirstByte <= filePointer && filePointer < bufferLastByte) &&
				(filePointer + nBytes < bufferLastByte))
			{
				return true;
			}
			return false;
		}

		/**
		 * One-byte scratch arrays that route single-byte reads and writes through the bulk paths.
		 */
		private byte[] rb = new byte[1];
		private byte[] wb = new byte[1];

		public int read()
			throws IOException
		{
			if (rangeInBuffer(1))
			{
				countReadCacheHits += 1;
				// Masking turns the signed byte into the range 0 to 255, leaving -1 for end of
				// file.
				return ((int)fileBuffer[(int)(filePointer++ - bufferFirstByte)]) & 0xff;
			}
			if (read(rb, 0, 1) < 0)
			{
				return -1;
			}
			return ((int)rb[0]) & 0xff;
		}

		public int read(byte[] buffer)
			throws IOException
		{
		  int limit = buffer.length;

			// A hit copies straight from the window; a miss goes through the three-argument read,
			// which loads a window.
			if (rangeInBuffer(limit))
			{
				System.arraycopy(fileBuffer, (int)(filePointer - bufferFirstByte), buffer, 0, limit);
				filePointer += limit;
				countReadCacheHits += limit;
				return limit;
			}
			return read(buffer, 0, buffer.length);
		}

		public int read(byte[] buffer, int offset, int limit)
			throws IOException
		{
			long myFilePointer;

			// Hits copy from the window. A miss flushes, loads the aligned window around the
			// position, and then either retries, which now hits, or reads directly when the
			// request runs past the window.
			if (rangeInBuffer(limit))
			{
				System.arraycopy(fileBuffer, (int)(filePointer - bufferFirstByte), buffer, offset, limit);
				filePointer += limit;
				countReadCacheHits += limit;
				return limit;
			}

			// load an aligned buffer around the file pointer

			myFilePointer = filePointer;
			enclosingCRAF.flushBuffer();
			// With a 4096-byte window, position 5000 loads the window [4096, 8192).
			bufferFirstByte = (myFilePointer / bufferSize) * bufferSize;
			bufferLastByte = bufferFirstByte + bufferSize;
			seek(bufferFirstByte);
			setActualFilePointer();
			int count = super.read(fileBuffer, 0, bufferSize);
			// End of file leaves no window loaded and returns the negative count.
			if (count < 0)
			{
				bufferFirstByte = Long.MAX_VALUE;
				return count;
			}

			filePointer += count;
			seek(myFilePointer);

			// A request that fits in the fresh window is served by the retry from the buffer.
			if (myFilePointer + limit < bufferFirstByte + bufferSize)
			{
				return read(buffer, offset, limit);
			}
			// else its too big to buffer, therefore directly take it.
			setActualFilePointer();
			count = super.read(buffer, offset, limit); 
			if (count >= 0) filePointer += count;
			countReadCacheMisses += count;
			return count;
		}

		// buffers the whole file
		void readContents()
			throws IOException
		{
			// Makes the window the size of the whole file, 4096 for an empty file, and lifts the
			// size cap; the contents load on the next miss.
			bufferSize = (int)length();
			if (bufferSize == 0)
			{
				bufferSize = 4096; 
			}
			fileBuffer = new byte[bufferSize];
			MAX_BUFFER_SIZE = Integer.MAX_VALUE;
		}

		// grows the buffer to at least minSize bytes, rounded up to 512 and
		// capped at MAX_BUFFER_SIZE
		protected void resizeBuffer(long minSize)
			throws IOException
		{
			int newSize;

			// Only grows: a request below the current length returns at once. Otherwise the dirty
			// range is flushed and the window dropped, then the size rounds up to 512 and is
			// capped at MAX_BUFFER_SIZE, so 5000 gives 5120 and 40000 gives 32768.
			if (minSize < fileBuffer.length)
				return;

			enclosingCRAF.flushBuffer();

			bufferFirstByte = Long.MAX_VALUE;

			if (minSize > Integer.MAX_VALUE)
			{
				newSize = MAX_BUFFER_SIZE;
			}
			else
			{
				newSize = (int)((minSize + 512 - 1) / 512) * 512;
				newSize = Math.min(newSize, MAX_BUFFER_SIZE);
			}
			fileBuffer = new byte[newSize];
			bufferSize = newSize;
		}

		public void seek(long newFilePointer)
			throws IOException
		{
			// A target inside the window needs no real seek; a later setActualFilePointer supplies
			// one before real I/O.
			filePointer = newFilePointer;
			if ((bufferFirstByte <= filePointer && filePointer < bufferLastByte))
			{
				return;
			}
			// else it's out of buffer, so seek for real.
			super.seek(newFilePointer);
		}

		void setActualFilePointer()
			throws IOException
		{
			super.seek(filePointer);
		}

		void setLastTransactionCommitted(int i)
		{
			lastTransactionCommitted = i;
		}

		void setMasterLock(File file)
		{
			masterLock = file;
		}

		public void write(int b)
			throws IOException
		{
			// A hit writes into the window and widens the dirty range; a miss goes through the
			// bulk write.
			if (rangeInBuffer(1))
			{
				int j;
				j = (int)(filePointer++ - bufferFirstByte);
				fileBuffer[j] = (byte)b;
				bufferDirtyHighWater = Math.max(bufferDirtyHighWater, j + 1);
				bufferDirtyLowWater = Math.min(bufferDirtyLowWater, j);
				bufferIsDirty = true;
				countWriteCacheHits++;
				return;
			}
			wb[0] = (byte)b;
			write(wb, 0, 1);
		}

		public void write(byte[] b)
			throws IOException
		{
			write(b, 0, b.length);
		}

		public void write(byte[] buffer, int offset, int count)
			throws IOException
		{
			// A hit copies into the window. A miss either loads the aligned window around the
			// position and writes into it, or writes directly when the request crosses the
			// window's end.
			if (rangeInBuffer(count))
			{
				copyRangeToBuffer(buffer, offset, count, filePointer);
				filePointer += count;
				countWriteCacheHits += count;
				return;
			}

			long myFilePointer = filePointer;

			// the write fits in the aligned buffer containing the file pointer
			if (count <= (int)((((myFilePointer / bufferSize) * bufferSize) +
                               bufferSize) - myFilePointer))
			{
				// The write fits before the window's end: at position 5000 with 4096-byte windows,
				// up to 3192 bytes fit in [4096, 8192).
				enclosingCRAF.flushBuffer();

				bufferFirstByte = (myFilePointer / bufferSize) * bufferSize;
				bufferLastByte = bufferFirstByte + bufferSize;
			
				// read the old contents in, then copy the new bytes over them
				seek(bufferFirstByte);
				setActualFilePointer();
				int readCount;

				// The old contents are loaded so later reads of untouched bytes in the window
				// return file data; only the dirty range is written back.
				readCount = super.read(fileBuffer, 0, bufferSize);
				if (readCount >= 0) filePointer += readCount;

			
				seek(bufferFirstByte);
				copyRangeToBuffer(buffer, offset, count, myFilePointer);
			
				seek(myFilePointer + count);
				return;
			}
			
			// too big for the buffer, so write it out directly.
			enclosingCRAF.flushBuffer();
			
			// A direct write bypasses the window and then invalidates it, so no stale copy of
			// those bytes stays buffered.
			seek(myFilePointer);
			setActualFilePointer();
			super.write(buffer, offset, count);
			bufferFirstByte = Long.MAX_VALUE;
			filePointer += count;

			countWriteCacheMisses += count;
		}
	}

	// Per-opener view of a SharedCachedRandomAccessFile.
	// Every operation locks the shared file and records itself as the enclosing CRAF.
	class CachedRandomAccessFile
	{
		/**
		 * The shared file behind this wrapper; null after close.
		 */
		SharedCachedRandomAccessFile scraf;
		/**
		 * The canonical path keys scrafTable, so different spellings of one file share a single
		 * SharedCachedRandomAccessFile.
		 */
		private String            canPath;

		CachedRandomAccessFile(String name, String mode, File f, boolean wantLock)
			throws IOException
		{
			// Joins the shared file for this path, creating it if absent, and registers the
			// current session as an opener; on any failure the master lock is released and the
			// original exception is rethrown.
			canPath = f.getCanonicalPath();
			synchronized(scrafTable) {
				SharedCachedRandomAccessFile answer = (SharedCachedRandomAccessFile) scrafTable.get(canPath);
				File masterLockFile = null;

				try {
					if (answer == null) {
						if (wantLock) {
							// The exclusive lock is taken only by the first opener, and only when
							// locking was requested.
							masterLockFile = RandomAccessFile.getExclusiveLock(canPath);
						}
						try {
							// The first opener tries "rw" even for a read-only request, falling
							// back to the requested mode only when that mode is not "rw".
							scraf = new SharedCachedRandomAccessFile(ObjectTable.this, name, "rw", wantLock);
						} catch (IOException e) {
							if (mode.equals("rw")) {
								throw e;
							} else {
								scraf = new SharedCachedRandomAccessFile(ObjectTable.this, name, mode, wantLock);
							}
						}
						scrafTable.put(canPath, scraf);
						scraf.setMasterLock(masterLockFile);
					} else {
						scraf = answer;
					}

					synchronized(scraf)
					{
						// Throws if this session already has the file open, which lands in the
						// catch below.
						scraf.addOpener();
					}
				} catch (Throwable t) {
					 if (masterLockFile != null) {
					 	if (scraf != null) {
							scraf.setMasterLock(null);
						}
						RandomAccessFile.clearExclusiveLock(masterLockFile);
					}

					if (t instanceof IOException) {
						throw (IOException) t;
					} else if (t instanceof RuntimeException) {
						throw (RuntimeException) t;
					} else if (t instanceof Error) {
						throw (Error) t;
					} else {
						throw new FatalInternalException("Caught " + t + " but wasn't expeceted.");
					}
				}
			}
		}

		public void close()
			throws IOException
		{
			// Closes for the current session.
			close(Session.getCurrent());
		}

		public void close(Session s)
			throws IOException
		{
			// A second close is a no-op because scraf is null.
			if (scraf == null) return;

			synchronized(scrafTable) {
				synchronized(scraf) {
					// The same pattern wraps every call below: the wrapper installs itself as
					// enclosingCRAF under the shared file's lock and restores the previous value
					// afterwards, so nested calls from another wrapper keep their own.
					CachedRandomAccessFile encl = scraf.enclosingCRAF;
					scraf.enclosingCRAF = this;
					scraf.close(s);
					scraf.enclosingCRAF = encl;

					int count = scraf.getOpenCount();
					// The path leaves scrafTable only after its last opener closes, so a later
					// open creates a new shared file.
					if (count == 0) {
						scrafTable.remove(canPath);
					}
					scraf = null;
				}
			}
		}

		protected void flushBuffer()
			throws IOException
		{
			synchronized(scraf) {
				CachedRandomAccessFile encl = scraf.enclosingCRAF;
				scraf.enclosingCRAF = this;
				scraf.flushBuffer();
				scraf.enclosingCRAF = encl;
			}
		}

		public void forceOutput()
			throws IOException
		{
			synchronized(scraf) {
				CachedRandomAccessFile encl = scraf.enclosingCRAF;
				scraf.enclosingCRAF = this;
				scraf.forceOutput();
				scraf.enclosingCRAF = encl;
			}
		}

		public void forgetBuffer()
			throws IOException
		{
			synchronized(scraf) {
				CachedRandomAccessFile encl = scraf.enclosingCRAF;
				scraf.enclosingCRAF = this;
				scraf.forgetBuffer();
				scraf.enclosingCRAF = encl;
			}
		}

		void getCounters(Properties p, boolean clear)
		{
			scraf.getCounters(p, clear);
		}

		public long getFilePointer()
			throws IOException
		{
			synchronized(scraf) {
				CachedRandomAccessFile encl = scraf.enclosingCRAF;
				scraf.enclosingCRAF = this;
				long answer = scraf.getFilePointer();
				scraf.enclosingCRAF = encl;
				return answer;
			}
		}
		public int getOpenCount()
		{
			synchronized(scraf) {
				CachedRandomAccessFile encl = scraf.enclosingCRAF;
				scraf.enclosingCRAF = this;
				int answer = scraf.getOpenCount();
				scraf.enclosingCRAF = encl;
				return answer;
			}
		}

		SharedCachedRandomAccessFile getSCRAF()
		{
			// Exposes the shared file for synchronization and transaction-number exchange.
			return scraf;
		}

		boolean hasLock(Session s)
		{
			return scraf.hasLock(s);
		}

		public long length()
			throws IOException
		{
			synchronized(scraf) {
				CachedRandomAccessFile encl = scraf.enclosingCRAF;
				scraf.enclosingCRAF = this;
				long answer = scraf.length();
				scraf.enclosingCRAF = encl;
				return answer;
			}
		}

		void lock(boolean ofw, boolean exclusive)
		{
			// Locking is delegated to the shared file; the lock belongs to the session, not to the
			// wrapper.
			scraf.lock(ofw, exclusive);
		}

		public int read()
			throws IOException
		{
			synchronized(scraf) {
				CachedRandomAccessFile encl = scraf.enclosingCRAF;
				scraf.enclosingCRAF = this;
				int answer = scraf.read();
				scraf.enclosingCRAF = encl;
				return answer;
			}
		}

		public int read(byte[] buffer)
			throws IOException
		{
			synchronized(scraf) {
				CachedRandomAccessFile encl = scraf.enclosingCRAF;
				scraf.enclosingCRAF = this;
				int answer = scraf.read(buffer);
				scraf.enclosingCRAF = encl;
				return answer;
			}
		}

		public int read(byte[] buffer, int offset, int count)
			throws IOException
		{
			synchronized(scraf) {
				CachedRandomAccessFile encl = scraf.enclosingCRAF;
				scraf.enclosingCRAF = this;
				int answer = scraf.read(buffer, offset, count);
				scraf.enclosingCRAF = encl;
				return answer;
			}
		}

		public byte readByte()
			throws IOException
		{
			synchronized(scraf) {
				CachedRandomAccessFile encl = scraf.enclosingCRAF;
				scraf.enclosingCRAF = this;
				byte answer = scraf.readByte();
				scraf.enclosingCRAF = encl;
				return answer;
			}
		}

		void readContents()
			throws IOException
		{
			// Not wrapped in the enclosing pattern; it only resizes the shared window.
			scraf.readContents();
		}

		public void readFully(byte[] buffer, int offset, int count)
			throws IOException
		{
			synchronized(scraf) {
				CachedRandomAccessFile encl = scraf.enclosingCRAF;
				scraf.enclosingCRAF = this;
				scraf.readFully(buffer, offset, count);
				scraf.enclosingCRAF = encl;
			}
		}


		public int readInt()
			throws IOException
		{
			synchronized(scraf) {
				CachedRandomAccessFile encl = scraf.enclosingCRAF;
				scraf.enclosingCRAF = this;
				int answer = scraf.readInt();
				scraf.enclosingCRAF = encl;
				return answer;
			}
		}

		public short readShort()
			throws IOException
		{
			synchronized(scraf) {
				CachedRandomAccessFile encl = scraf.enclosingCRAF;
				scraf.enclosingCRAF = this;
				short answer = scraf.readShort();
				scraf.enclosingCRAF = encl;
				return answer;
			}
		}

		 public String readUTF()
			throws IOException
		 {
			synchronized(scraf) {
				CachedRandomAccessFile encl = scraf.enclosingCRAF;
				scraf.enclosingCRAF = this;
				String answer = scraf.readUTF();
				scraf.enclosingCRAF = encl;
				return answer;
			}
		 }

		protected void resizeBuffer(long minSize)
			throws IOException
		{
			synchronized(scraf) {
				CachedRandomAccessFile encl = scraf.enclosingCRAF;
				scraf.enclosingCRAF = this;
				scraf.resizeBuffer(minSize);
				scraf.enclosingCRAF = encl;
			}
		}

		public void seek(long newFilePointer)
			throws IOException
		{
			synchronized(scraf) {
				CachedRandomAccessFile encl = scraf.enclosingCRAF;
				scraf.enclosingCRAF = this;
				scraf.seek(newFilePointer);
				scraf.enclosingCRAF = encl;
			}
		}

		void setActualFilePointer()
			throws IOException
		{
			synchronized(scraf) {
				CachedRandomAccessFile encl = scraf.enclosingCRAF;
				scraf.enclosingCRAF = this;
				scraf.setActualFilePointer();
				scraf.enclosingCRAF = encl;
			}
		}

		void unlock()
		{
			// Releases the lock held by the current session.
			Session s = Session.getCurrent();
			scraf.unlock(s);
		}

		public void write(int b)
			throws IOException
		{
			synchronized(scraf) {
				CachedRandomAccessFile encl = scraf.enclosingCRAF;
				scraf.enclosingCRAF = this;
				scraf.write(b);
				scraf.enclosingCRAF = encl;
			}
		}

		public void write(byte[] b)
			throws IOException
		{
			synchronized(scraf) {
				CachedRandomAccessFile encl = scraf.enclosingCRAF;
				scraf.enclosingCRAF = this;
				scraf.write(b);
				scraf.enclosingCRAF = encl;
			}
		}

		public void write(byte[] buffer, int offset, int count)
			throws IOException
		{
			synchronized(scraf) {
				CachedRandomAccessFile encl = scraf.enclosingCRAF;
				scraf.enclosingCRAF = this;
				scraf.write(buffer, offset, count);
				scraf.enclosingCRAF = encl;
			}
		}

		public void writeInt(int n)
			throws IOException
		{
			synchronized(scraf) {
				CachedRandomAccessFile encl = scraf.enclosingCRAF;
				scraf.enclosingCRAF = this;
				scraf.writeInt(n);
				scraf.enclosingCRAF = encl;
			}
		}
	}

	// The object table file; caches one OTE at a time.
	class CachedObjectTable
		extends CachedRandomAccessFile
	{
		/**
		 * The window size requested when imAPro is true; otherwise the whole file is buffered
		 * through readContents.
		 */
		private int OT_BUFFER_SIZE = 4096;
		/**
		 * The OID whose 16 bytes are in oidCache, -1 for none; every accessor loads the target OID
		 * first, writing back a dirty one.
		 */
		private int cachedOID = -1;
		private boolean cacheIsDirty = false;
		private byte[] oidCache = new byte[OTE_SIZE];

		CachedObjectTable(String name, String mode, File f, boolean useDatabaseLocking)
			throws IOException
		{
			super(name, mode, f, useDatabaseLocking);
			// When imAPro is true the window is a 4096-byte page; otherwise the window covers the
			// whole table file.
			if (imAPro) {
				resizeBuffer(OT_BUFFER_SIZE);
			} else {
				readContents();
			}
		}

		private void decacheOID()
		{
			try {
				// The flag is cleared before writing because the write can reach flushBuffer, and
				// through it flushOTEBuffer, again; a clear flag ends that recursion.
				cacheIsDirty = false;
				synchronized (scraf) {
					// The entry goes to (OID << 4) + 512 in the shared window, not straight to
					// disk.
					seek((cachedOID << OTE_WIDTH) + OTE_START);
					write(oidCache, 0, OTE_SIZE);
				}
			} catch (IOException e) {
				throw new FatalInternalException("decacheOID " + e);
			}
		}

		private void encacheOID(int oid)
		{

			// A dirty entry is written back before another is loaded, so field changes are never
			// lost when the OID changes.
			if (cacheIsDirty) {
				decacheOID();
			}
			try {
				synchronized (this.scraf) {
					seek((oid << OTE_WIDTH) + OTE_START);
					read(oidCache, 0, OTE_SIZE);
				}
				cachedOID = oid;
			} catch (IOException e) {
				throw new FatalInternalException("encacheOID " + e);
			}
		}

		private void encacheOIDForInit(int oid)
		{
			// Builds a fresh live entry without reading the old bytes; every other field starts at
			// zero until initOTE sets it.
			if (cacheIsDirty) {
				decacheOID();
			}
			cachedOID = oid;
			cacheIsDirty = true;
			for (int i = 0; i < OTE_SIZE; i++) {
				oidCache[i] = 0;
			}
			oidCache[OTE_TYPE_BYTE] = OT_LIVE_OBJECT;
		}

		protected void flushBuffer()
			throws IOException
		{
			// The cached entry goes into the window before the window itself is flushed.
			flushOTEBuffer();
			super.flushBuffer();
		}

		protected void flushOTEBuffer()
			throws IOException
		{
			if (cacheIsDirty) {
				decacheOID();
			}
		}


		private byte getContents(int oid, int valueAt) 
		{
			// Reading a field of another OID evicts the cached entry.
			if (oid != cachedOID) {
				encacheOID(oid);
			}
			return oidCache[valueAt];
		}

		 private int getContentsAsInt(int oid, int valueAt)
		{
			int b1, b2, b3, b4;

			if (oid != cachedOID) {
				encacheOID(oid);
			}
			b1 = ((int)oidCache[valueAt++]) & 255;
			b2 = ((int)oidCache[valueAt++]) & 255;
			b3 = ((int)oidCache[valueAt++]) & 255;
			b4 = ((int)oidCache[valueAt]) & 255;
			// Fields are big-endian: bytes 00 00 01 2C read as 300.
			return (b1<< 24) + (b2 << 16) + (b3 <<  8) + b4;
		}

		// The AFT type code shares the previous data file offset field;
		// it is stored shifted left with the low bit set.
		int getOTEAFT(int oid) {
			// The low bit must be set: a stored 11 yields 11 >>> 1 = 5, and an even value throws.
			int aft = getContentsAsInt(oid, PREVIOUS_DATA_FILE_OFFSET_BYTE);
			if ((aft & 1) == 0) {
				throw new FatalInternalException("getOTEAFT with setOTEAFT on oid:" + oid);
			}
			return aft >>> 1;
		}


		int getOTEDataFileOffset(int arg)
		{
			// Throws for an entry never written, so callers test hasOTEDataFileOffset first.
			int v = getContentsAsInt(arg, DATA_FILE_OFFSET_BYTE);
			if (v == DATA_OFFSET_UNALLOCATED) {
				throw new FatalInternalException(
						"getOTEDataFileOffset(): when file offset not allocated. OID:" +
					      arg);
			}
			return v;
		}

		int getOTEPreviousDataFileOffset(int arg)
		{
			int aft = getContentsAsInt(arg, PREVIOUS_DATA_FILE_OFFSET_BYTE);

			// a set low bit means the field holds an AFT type code
			return (aft & 1) == 1 ? 0 : aft;
		}

		int getOTEReferenceSeen(int arg)
		{
			return (getContents(arg, REFERENCE_SEEN_BYTE) >> REFERENCE_SEEN_SHIFT) & REFERENCE_SEEN_MASK;
		}

		int getOTESize(int arg)
		{
			// the size is stored in three bytes
			int idx = SIZE_BYTE;
			// Bytes 01 00 00 make 65536.
			int b1 = ((int)getContents(arg, idx++)) & 255;
			int b2 = ((int)getContents(arg, idx++)) & 255;
			int b3 = ((int)getContents(arg, idx)) & 255;
			int answer = (b1 << 16) + (b2 << 8) + b3;
			return answer;
		}

		int getOTESwept(int arg)
		{
			return (getContents(arg, SWEPT_BYTE) >> SWEPT_SHIFT) & SWEPT_MASK;
		}

		int getOTETransactionNumber(int arg)
		{
			return getContentsAsInt(arg, TRANSACTION_NUMBER_BYTE);
		}

		int getOTEType(int arg)
		{
			return (getContents(arg, OTE_TYPE_BYTE) >> OTE_TYPE_SHIFT) & OTE_TYPE_MASK;
		}

		boolean hasOTEAFT(int arg) {
			// True while the previous-offset field still holds the AFT code written by initOTE.
			return ((getContentsAsInt(arg, PREVIOUS_DATA_FILE_OFFSET_BYTE) & 1) == 1);
		}

		boolean hasOTEDataFileOffset(int arg)
		{
			return getContentsAsInt(arg, DATA_FILE_OFFSET_BYTE) != DATA_OFFSET_UNALLOCATED;
		}

		// Called only from allocateObject: a live entry of the given size
		// with no data file offset yet.
		void initOTE(int arg, int size, int txnumber, int AFTypeCode)
		{
			// Every field is set here; setOTEAFT runs last and overwrites the previous offset of 0
			// written just before.
			encacheOIDForInit(arg);
			setOTESize(arg, size);
			setOTEDataFileOffset(arg, DATA_OFFSET_UNALLOCATED);
			setOTEPreviousDataFileOffset(arg, 0);
			setOTETransactionNumber(arg, txnumber);
			setOTEAFT(arg, AFTypeCode);
		}

		void initialize()
			throws IOException
		{
			// Clears the sector tracking.
			int size = objectTableLength << OTE_WIDTH;
			modifiedSectors.xor(modifiedSectors);
			nModifiedSectors = 0;
		}

		void invalidateOTECache()
		{
			// Writes back any dirty entry and forgets it, so the next access reloads from the
			// shared window.
			if (cacheIsDirty) {
				decacheOID();
			}
			cachedOID = -1;
		}

		private void setContents(int oid, int valueAt, byte v)
		{
			// Low-level setters do not record the sector; the public setters call noteModified.
			if (oid != cachedOID) {
				encacheOID(oid);
			}
			oidCache[valueAt] = v;
			cacheIsDirty = true;
		}

		private void setContentsAsInt(int oid, int valueAt, int v)
		{
			if (oid != cachedOID) {
				encacheOID(oid);
			}
			oidCache[valueAt++] = (byte)(v >>> 24);
			oidCache[valueAt++] = (byte)(v >>> 16);
			oidCache[valueAt++] = (byte)(v >>> 8);
			oidCache[valueAt] = (byte)v;
			cacheIsDirty = true;
		}

		void setOTEAFT(int oid, int AFTypeCode) {
		    // AFT code 5 is stored as 11; this setter does not call noteModified.
		    setContentsAsInt(oid, PREVIOUS_DATA_FILE_OFFSET_BYTE, (AFTypeCode<<1) | 1) ;
		}

		void setOTEDataFileOffset(int arg, int v)
		{
			setContentsAsInt(arg, DATA_FILE_OFFSET_BYTE, v);
			noteModified(arg);
		}

		void setOTEPreviousDataFileOffset(int arg, int v)
		{
			setContentsAsInt(arg, PREVIOUS_DATA_FILE_OFFSET_BYTE, v);
			noteModified(arg);
		}

		void setOTEReferenceSeen(int arg, int v)
		{
			// Only bit 4 changes: byte 0x21 with v = 1 becomes 0x31.
			setContents(arg, REFERENCE_SEEN_BYTE,
						(byte)((getContents(arg, REFERENCE_SEEN_BYTE) & ~(REFERENCE_SEEN_MASK << REFERENCE_SEEN_SHIFT)) +
							  (v << REFERENCE_SEEN_SHIFT)));
			noteModified(arg);
		}

		void setOTESize(int arg, int v)
		{
			// set lower 24 bits of v into oidCache.
			int idx = SIZE_BYTE;
			// Keeps only the low 24 bits: 300 is stored as bytes 00 01 2C.
			setContents(arg, idx++, (byte)(v >>> 16));
			setContents(arg, idx++, (byte)(v >>> 8));
			setContents(arg, idx, (byte)v);
			noteModified(arg);
		}

		void setOTESwept(int arg, int v)
		{
		// Only bit 5 changes; v must be 0 or 1.
		setContents(arg, SWEPT_BYTE, (byte)((getContents(arg, SWEPT_BYTE) & ~(SWEPT_MASK << SWEPT_SHIFT)) + (v << SWEPT_SHIFT)));
		noteModified(arg);
		}

		void setOTETransactionNumber(int arg, int v)
		{
			setContentsAsInt(arg, TRANSACTION_NUMBER_BYTE, v);
			noteModified(arg);
		}

		void setOTEType(int arg, int v)
		{
			// Only bits 0-1 change, so the GC bits survive: 0x31 set to dead becomes 0x32.
			setContents(arg, OTE_TYPE_BYTE,
							   (byte)((getContents(arg, OTE_TYPE_BYTE) & ~(OTE_TYPE_MASK << OTE_TYPE_SHIFT)) + v));
			noteModified(arg);
		}
	}

	// The freemap file, managing data file space through an Allocator.
	class CachedFreemap extends CachedRandomAccessFile
	{
		/**
		 * Holds the freemap state; readHeader loads its fields, writeHeader saves them, and resync
		 * replaces it.
		 */
		private Allocator dataAllocator;
		
		/**
		 * The header occupies 512 bytes; the freemap body follows it, then the freespace index.
		 */
		final int FREEMAP_HEADER_SIZE = 1 << 9;
		
		final int PAGE_SIZE           = 1 << 12;
		/**
		 * Objects from 3584 bytes up to, but not including, 8704 bytes get page alignment.
		 */
		final int FORCE_ALIGNMENT_LOWER = (1 << 9) * 7; 
		final int FORCE_ALIGNMENT_UPPER = (1 << 13) + (1 << 9); 
		/**
		 * Set for a "r" open.
		 */
		boolean openReadOnly = false;


		CachedFreemap(String filename, String mode, File f)
			throws IOException
		{
			super(filename, mode, f, false);
			if (mode.equals("r"))
			{
				openReadOnly = true;
			}
			// 8 << 7 = 1024 and a chunk size of 8 are passed to the Allocator.
			dataAllocator = new Allocator(DEFAULT_CHUNK_SIZE << 7,
										  DEFAULT_CHUNK_SIZE,
										  false,
										  this /* Freemap */);
		}

		void abort()
		{
			dataAllocator.abort();
		}

		int alloc(int size, int align)
		{
			// An alignment of 0 lets goodAlignment choose: a 4000-byte object gets 4096, and a
			// 9000-byte one gets 0.
			return dataAllocator.alloc(size,
									   align == 0 ? goodAlignment(size) : align);
		}

		void allocAt(int offset, int size)
		{
			dataAllocator.allocAt(offset, size);
		}

		void begin()
		{
			dataAllocator.begin();
		}

		private boolean checkFree(int offset, int size)
		{
			return dataAllocator.checkFree(offset, size);
		}

		public void close(Session s)
			throws IOException
		{
			if (dataAllocator != null)
			{
				dataAllocator.close();
			}
			super.close(s);
		}

		private void flushFreemapBuffer()
		{
			if (dataAllocator != null)
			{
				dataAllocator.flushBuffer();
			}
		}

		void free(int offset, int size)
		{
			dataAllocator.free(offset, size);
		}

		void freeAll(int dataFileSize)
		{
			dataAllocator.freeAll(dataFileSize);
		}

		void getCounters(Properties p, boolean clear)
		{
			super.getCounters(p, clear);
			dataAllocator.getCounters(p, clear);
		}
		
		int getSize()
		{
			return dataAllocator.getSize();
		}

		// Objects of roughly page size are aligned on a page boundary.
		private int goodAlignment(int size)
		{
			// Sizes near a page start on a page boundary; 0 means no alignment requirement.
			if (size >= FORCE_ALIGNMENT_LOWER && size < FORCE_ALIGNMENT_UPPER)
			{
				return PAGE_SIZE;       // start on page boundary
			}
			return 0; // no alignment needed
		}

		// Returns true if the freemap does not match the database
		// (different database id or truncated file).
		boolean readHeader(String pathname)
			throws IOException
		{
			boolean result;

			// Returns true when the database ID differs or the file ends early; a bad verifier
			// throws instead. A match loads the Allocator's counters and its freespace index.
			try {
				synchronized(scraf) {
					seek(0);
					int n = FREEMAP_VERIFIER_BYTES.length;
					byte[] buffer = new byte[n];
					boolean freemapError = read(buffer) != n;
					if (freemapError || !compareBytes(buffer, FREEMAP_VERIFIER_BYTES)){
						throw new DatabaseFormatException("The file " + pathname +
										   " is not a valid freemap file");
					}

					int dbID = readInt();
					if (dbID != databaseID) {
						result = true;
					} else {
						result = false;

						dataAllocator.nChunks           = readInt();
						dataAllocator.nAllocatedChunks       = readInt();
						dataAllocator.freemapLength              = readInt();
						dataAllocator.freespaceIndexLength    = readInt();
						dataAllocator.regionRover               = readInt();

						seek(FREEMAP_HEADER_SIZE + dataAllocator.freemapLength);

						n = dataAllocator.freespaceIndexLength;
						int freespaceIndex[] = new int[n];
						for (int i = 0; i < n; i++) {
							// Index entries are stored complemented as 16 bits: a stored 0xFFFF
							// reads back as 0.
							freespaceIndex[i] = ~readShort() & 0xffff; 
						}
						dataAllocator.freespaceIndex = freespaceIndex;   
					}
				}
			} catch (EOFException e) {
				result = true;
			}
			
			return result;
		}

		void resync()
		{
			try
			{
				// A fresh Allocator replaces the old one before the header is reread, so no cached
				// freemap state survives.
				dataAllocator = new Allocator(DEFAULT_CHUNK_SIZE << 7,
										  DEFAULT_CHUNK_SIZE,
										  false,
										  this /* Freemap */);
				readHeader(freemapPathname);
			} catch (IOException e) {
				throw new FatalInternalException("IOException: " + e +
												 " while resyncing freemap.");
			}
		}

		protected void writeHeader(boolean doPad)
			throws IOException
		{
			// Writes the verifier, ID and Allocator counters at offset 0, then the complemented
			// freespace index right after the freemap body.
			int freemapLength        = dataAllocator.freemapLength;
			int freespaceIndexLength = dataAllocator.freespaceIndexLength;

			// The Allocator's pending data is flushed before the header is written.
			flushFreemapBuffer();

			buffer.reset();
			buffer.write(FREEMAP_VERIFIER_BYTES);

			buffer.writeInt(databaseID);

			buffer.writeInt(dataAllocator.nChunks);
			buffer.writeInt(dataAllocator.nAllocatedChunks);

			buffer.writeInt(freemapLength);
			buffer.writeInt(freespaceIndexLength);
			buffer.writeInt(dataAllocator.regionRover);

			if (doPad) for (long i = (FREEMAP_HEADER_SIZE - buffer.size()); i-- > 0;) {
				buffer.writeByte(0);
			}

			seek(0);
			write(buffer.getBytes(), 0, buffer.size());

			// the freespace index follows the freemap itself
			seek(freemapLength + FREEMAP_HEADER_SIZE);
			// The index starts at 512 plus the freemap length: with a 2048-byte freemap, at 2560.
			int entries[] = dataAllocator.freespaceIndex;

			buffer.reset();

			for (int i = 0; i < freespaceIndexLength; i++) {
				// Each entry is complemented before storing, so 0 is written as 0xFFFF.
				buffer.writeShort((short)~entries[i]);
			}

			write(buffer.getBytes(), 0, buffer.size());
		}
	}
}
