/*
 * Database implements a single-file database with one segment on top of a Server's object table.
 * It opens, creates, closes, destroys, collects and upgrades the file through sv.objectTable,
 * keeps the open instance in sv.currentDatabase and registers every instance in
 * sv.databasesByName. After a file is opened or created, makeInUse or serverCreateDatabase links
 * the persistent header array, which holds the root table, the schema class count and a
 * one-element schema string array. Root and schema methods fetch or dirty that array before
 * touching it. Most server methods first check transaction state and openMode through the assure
 * helpers, and only segment id 0 is accepted.
 */
package com.zenvenix.imp.pro;

import com.zenvenix.DatabaseException;
import com.zenvenix.DatabaseNotOpenException;
import com.zenvenix.DatabaseRootAlreadyExistsException;
import com.zenvenix.DatabaseRootNotFoundException;
import com.zenvenix.DatabaseSegmentEnumeration;
import com.zenvenix.FatalApplicationException;
import com.zenvenix.FatalInternalException;
import com.zenvenix.IncompatibleOpenModeException;
import com.zenvenix.ObjectException;
import com.zenvenix.ObjectNotFoundException;
import com.zenvenix.ObjectStore;
import com.zenvenix.ObjectStoreException;
import com.zenvenix.SegmentException;
import com.zenvenix.SegmentNotFoundException;
import com.zenvenix.Session;
import com.zenvenix.UpdateReadOnlyException;
import com.zenvenix.imp.DatabaseIdAndMode;
import com.zenvenix.imp.MutatingObjRef;
import com.zenvenix.imp.ObjectManager;
import com.zenvenix.imp.ObjectReference;
import com.zenvenix.imp.ObjectReferencesEnumeration;
import com.zenvenix.imp.SegmentObjectReferenceEnumeration;
import com.zenvenix.imp.TypeCodeConstants;
import com.zenvenix.imp.Upgrade;
import com.zenvenix.imp.Utilities;
import com.zenvenix.util.BitSet;
import com.zenvenix.util.OSHashtable;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;

public final class Database extends com.zenvenix.imp.Database
{
	/**
	 * Slot 0 of the persistent header holds an Object[1] whose only element is the root-name
	 * OSHashtable, or null until the first root is created. HEADER_LENGTH is the array size
	 * written at creation and declared again when makeInUse reads the header back.
	 */
	private static final int ROOT_TABLE_INDEX = 0;
	private static final int SCHEMA_CLASS_COUNT_INDEX = 1;
		// The index of the schema class count in the database header
		// array.
	private static final int SCHEMA_STRING_INDEX = 2;
		// The index of a String[1] which contains the schema string,
		// in the database header array.
	private static final int HEADER_LENGTH = 8;
	
	/**
	 * Server whose object table, schema manager and database registry every method here goes
	 * through.
	 */
	private Server sv;
	/**
	 * The single segment, id 0, created once in the constructor. Roots, their name keys and the
	 * header are migrated into it, and serverCreateExistingSegment returns it.
	 */
	final Segment theSegment;

	private Object[] header = null;
		// The array containing header information for the database.
	private int openMode;
		// The open mode of this database (or 0 if the database
		// is not open).

	static Class btreeNodeClass;

	/**
	 * Registers the new instance under its name in sv.databasesByName, so get and the open methods
	 * find this object by name instead of building another.
	 */
	private Database(Server sv, int databaseId, String name, int openMode,
		ObjectManager om)
	{
		super(databaseId, name, om);

		this.sv = sv;
		this.openMode = openMode;

		theSegment = new Segment(sv, this, 0, om);

        sv.databasesByName.put(name, this);
	}

	/**
	 * Throws FatalInternalException when an internal consistency check fails. get uses it to check
	 * that a cached instance matches the requested id and mode.
	 */
	private static void assert_(boolean expr)
	{
		if (!expr)
			throw new FatalInternalException("Assertion violated.");
	}

	/**
	 * The operation text is put into the DatabaseNotOpenException message, for example "Attempt to
	 * get a root for database ...".
	 */
	void assureOpen(String operation)
	{
        if (openMode == notOpen)
            throw new DatabaseNotOpenException("Attempt to " + operation +
                " for database " + name + " which is not open.");
	}

	/**
	 * Runs the open check first, so a closed database reports DatabaseNotOpenException rather than
	 * UpdateReadOnlyException.
	 */
	void assureOpenUpdate(String operation)
    {
        assureOpen(operation);

        // UPDATE = update, UPDATE_NON_BLOCKING = update non-blocking
        if (openMode != ObjectStore.UPDATE && openMode != ObjectStore.UPDATE_NON_BLOCKING)
			throw new UpdateReadOnlyException("Attempt to " + operation +
				" for database " + name + " which is not open for update.");
	}

	/**
	 * Checks for a transaction before checking the open state, so a call made outside a
	 * transaction is reported as such even when the database is also closed.
	 */
	void assureRead(String operation)
    {
        Transaction.assure(operation);
        assureOpen(operation);
	}

	/**
	 * Same order as assureRead, but it requires an update transaction and one of the two update
	 * open modes.
	 */
	void assureUpdate(String operation)
    {
        Transaction.assureUpdate(operation);
        assureOpenUpdate(operation);
	}

    /**
     * Accepts the blocking and non-blocking read-only and update modes. MVCC gets its own message,
     * and any other value is rejected as invalid.
     */
    private static void checkOpenMode(int openMode)
    {
        switch (openMode)
        {
        case ObjectStore.READONLY:	// read-only
        case ObjectStore.UPDATE:	// update
        case ObjectStore.READONLY_NON_BLOCKING:	// read-only non-blocking
        case ObjectStore.UPDATE_NON_BLOCKING:	// update non-blocking
            break;

        case ObjectStore.MVCC:	// MVCC
			throw new IllegalArgumentException(
                "PSE does not support the MVCC database open mode.");

        default:
            throw new IllegalArgumentException(
                "Invalid database open mode: " + openMode);
        }
    }

    /**
     * Modes must match exactly. A database open read-only cannot be reopened for update or the
     * reverse, and even READONLY against READONLY_NON_BLOCKING is incompatible.
     */
    private void checkOpenModeCompatible(int openMode)
    {
		if (openMode != this.openMode)
		{
			throw new IncompatibleOpenModeException("Attempt to open database \"" +
				getPath() + "\" with open mode " + getOpenModeName(openMode) +
				", but it is already open with incompatible open mode " +
				getOpenModeName(this.openMode) + ".");
		}
	}

	/**
	 * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError that carries
	 * the same message.
	 */
	static Class classForName(String javaName)
	{
		try
		{
            return Class.forName(javaName);
		}
        catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

	/**
	 * Returns the server's shared object table, not a table owned by this database.
	 */
	public ObjectTable debugGetObjectTable()
	{
		return sv.objectTable;
	}

	/**
	 * Lookup order is the server's current database by id, then the name registry, then a new
	 * instance. A registry hit must agree with the requested id and mode, and a new instance is
	 * allowed only for openMode 0, both checked by assert_.
	 */
	static Database get(Server sv, int databaseId, String name,
		int openMode, ObjectManager om)
	{
		// Do the fastest search first.
		if (sv.currentDatabase != null &&
			databaseId == sv.currentDatabase.getDatabaseId())
		{
			return sv.currentDatabase;
		}
		else
		{
            Database db = (Database)sv.databasesByName.get(name);

			if (db != null)
			{
				assert_(databaseId == db.databaseId &&
					openMode == db.openMode);

				return db;
			}
			else
			{
				assert_(openMode == 0);

                return new Database(sv, databaseId, name, openMode, om);
			}
		}
	}

	/**
	 * Holds the monitor returned by om.checkCurrent() while it checks that the transaction allows
	 * reads and the database is open, then returns segment 0.
	 */
	public com.zenvenix.Segment getDefaultSegment()
	{
        synchronized (om.checkCurrent())
        {
			om.assureTransactionCompatible(ObjectStore.READONLY);
			assureRead("get default segment");

		    return theSegment;
        }
	}

    /**
     * Builds the mode text used in IncompatibleOpenModeException messages. Unmatched values become
     * "[unknown]".
     */
    private static String getOpenModeName(int openMode)
    {
        switch (openMode)
        {
        case ObjectStore.READONLY:
			return "read-only";
        case ObjectStore.UPDATE:
			return "update";
        case ObjectStore.MVCC:
			return "MVCC";
        case ObjectStore.READONLY_NON_BLOCKING:
			return "read-only non-blocking";
        case ObjectStore.UPDATE_NON_BLOCKING:
			return "update non-blocking";
        default:
			return "[unknown]";
        }
    }

	/**
	 * Fetches the header first, because slot 1 holds the boxed Integer written by
	 * serverCreateDatabase or setSchemaClassCount.
	 */
	int getSchemaClassCount()
	{
		ObjectStore.fetch(header);

		return ((Integer)header[SCHEMA_CLASS_COUNT_INDEX]).intValue();
	}

    /**
     * Needs two fetches: one for the header and one for the String[1] it points to, whose element
     * 0 is the schema string.
     */
    String getSchemaString()
    {
		ObjectStore.fetch(header);

		String array[] = (String[])header[SCHEMA_STRING_INDEX];

		ObjectStore.fetch(array);

		return array[0];
    }

	protected com.zenvenix.imp.Server getServer()
	{
		return sv;
	}

	/**
	 * The answer comes from the server's object table, so it reflects that table's lock state for
	 * the session, not anything stored on this instance.
	 */
	public boolean hasLock(Session session)
	{
		return sv.objectTable.hasLock(session);
	}
	
	/**
	 * Resolves the persistent header after an open. The object table gives the header location, a
	 * reference to segment 0 with type Object[] and HEADER_LENGTH elements is encoded into bytes,
	 * and the object manager turns those bytes into the header array. A read-only transaction is
	 * begun only when none is active, and the finally block aborts only that one, so a caller's
	 * own transaction is left running.
	 */
	void makeInUse()
	{
		com.zenvenix.Transaction xn = null;

        try
        {
            if (!com.zenvenix.imp.Transaction.inTransaction())
                xn = com.zenvenix.imp.Transaction.begin(ObjectStore.READONLY);

            int headerLocation = sv.objectTable.databaseGetHeader();

            // tempObjRef belongs to the object manager, so it is filled and encoded at once,
            // before any other call can reuse it.
            om.tempObjRef.setObjectId(getDefaultSegment(), headerLocation);

            om.tempObjRef.AFTypeCode = Utilities.makeArrayTypeCode(1, TypeCodeConstants.FTC_Object);
            om.tempObjRef.arrayElementCount = HEADER_LENGTH;

            byte[] bytes = new byte[om.objectAccess.referenceSize];

            om.objectAccess.encodeObjRef(bytes, 0, om.tempObjRef);

            header = (Object[])om.getJavaReference(bytes, 0);

			// Runs inside the same transaction that resolved the header, before the finally block
			// ends any temporary transaction.
			sv.schemaManager.beginTransaction(this);
        }
		finally
        {
			if (xn != null && xn.isActive())
                xn.abort();
        }
	}

	/**
	 * Opens in update mode (UPDATE) for the caller's upgrade kind. Refuses when another database is
	 * current or this one is already open. Returns the database id.
	 */
	static int openDatabaseForUpgrade(Server sv, String name,
		ObjectManager om, int upgradeKind)
	{
        Database db = (Database)sv.databasesByName.get(name);

        // Only one database may be current per server. Reopening the current one gets past this
        // check, but a database that is still open is rejected just below.
        if (sv.currentDatabase != null && sv.currentDatabase != db)
        {
			throw new DatabaseException(
                "Opening multiple databases is not supported in the Pro version.");
        }
		
		if (db != null && db.isOpen())
			throw new IncompatibleOpenModeException("An open database can not be opened for Upgrade");

		try
        {
            // true asks the object table for update access, matching the UPDATE mode recorded
            // below.
            sv.objectTable.openDatabase(name, true, upgradeKind);
        }
        catch (IOException e)
        {
            sv.IOFailure(e);
        }
		
		final int openMode = ObjectStore.UPDATE;
		
		// A registered but closed instance is reused with its mode changed. Otherwise a new id is
		// taken from sv.nextDatabaseId and then incremented.
		if (db == null)
			db = new Database(sv, sv.nextDatabaseId++, name, openMode, om);
		else
			db.openMode = openMode;
		
		sv.currentDatabase = db;
		
		// Runs after openMode is set, because makeInUse calls getDefaultSegment, which throws for
		// a database that is not open.
		db.makeInUse();
		
		return db.getDatabaseId();
	}
	
	/**
	 * Takes no lock here, only checks that one is allowed. UPDATE needs an update transaction and
	 * an update-open database; other modes need only read access.
	 */
	public void serverAcquireLock(int lockMode, int timeout)
	{
		if (lockMode == ObjectStore.UPDATE)
			assureUpdate("acquire an update lock on a database");
		else
			assureRead("acquire a lock on a database");
    }

	public void serverAffiliate(int targetDatabaseId, boolean retain)
	{
		// The Professional version does not support this operation.

		throw
			new ObjectStoreException("Database.affiliate() is not supported " +
				"in PSE or PSE Pro.");
	}

	/**
	 * Only id 0 passes, and for it the result is false. Any other id throws
	 * SegmentNotFoundException after the read checks.
	 */
	public boolean serverCheckSegment(int segmentId)
	{
		assureRead("check a segment");

		if (segmentId != 0)
		{
			throw new SegmentNotFoundException("Segment " + segmentId +
				" was not found.");
		}

		return false;
	}

	/**
	 * Must run outside a transaction. The mode is reset on sv.currentDatabase rather than on this,
	 * so the instance being closed has to be the current one.
	 */
	public void serverClose()
	{
		Transaction.assureNone("close a database");
		assureOpen("close a database");
				
		try
        {
            sv.objectTable.closeDatabase();
        }
        catch (IOException e)
        {
            sv.IOFailure(e);
        }

		// Setting notOpen lets the registered instance be opened again later through
		// serverOpenDatabaseByID.
		sv.currentDatabase.openMode = notOpen;
		sv.currentDatabase = null;
	}

	/**
	 * Creates the file, then in one update transaction stores a fresh header: no root table, class
	 * count 0, empty schema string. Its location is recorded so makeInUse can find it on later
	 * opens. The database is left open in mode UPDATE.
	 */
	static int serverCreateDatabase(Server sv, String name, int fileMode,
		ObjectManager om)
	{
        // Must run outside a transaction, because this method begins and commits its own update
        // transaction below.
        Transaction.assureNone("create a database");

		try
        {
            sv.objectTable.createDatabase(name);
        }
        catch (IOException e)
        {
            sv.IOFailure(e);
        }

        Database db = (Database)sv.databasesByName.get(name);

		if (db == null)
        {
            db = new Database(sv, sv.nextDatabaseId++, name, ObjectStore.UPDATE, om);
        }
		else
			db.openMode = ObjectStore.UPDATE;

        com.zenvenix.Transaction xn =
			com.zenvenix.imp.Transaction.begin(ObjectStore.UPDATE);

		// Slot 0 stays null until serverCreateRoot adds the first root.
		db.header = new Object[HEADER_LENGTH];

        db.header[SCHEMA_CLASS_COUNT_INDEX] = new Integer(0);

		String array[] = new String[1];

		array[0] = "";

		db.header[SCHEMA_STRING_INDEX] = array;

		// migrate makes the header persistent in segment 0's cluster, so its object reference has
		// a location to record next.
		ObjectStore.migrate(db.header, db.theSegment.theCluster, false);

		ObjectReference objRef = om.getObjRef(db.header);

		sv.objectTable.databaseSetHeader(objRef.getLocation());

		sv.schemaManager.beginTransaction(db);

		// The database becomes current inside the creating transaction, before the commit.
		sv.currentDatabase = db;

		xn.commit();

		return db.getDatabaseId();
	}

	/**
	 * Only reattaches to segment 0 and makes no open or transaction check.
	 */
	public com.zenvenix.imp.Segment serverCreateExistingSegment(int segmentId)
	{
		if (segmentId != 0)
		{
			throw new SegmentException(
				"Using a non-default segment is not supported in the Pro version.");
		}

		return theSegment;
	}

	/**
	 * The update check runs first, so a caller without update rights sees that error instead of
	 * the segment error.
	 */
	public com.zenvenix.imp.Segment serverCreateNewSegment()
	{
		assureUpdate("create a segment");

		throw new SegmentException(
			"Creating multiple segments is not supported in the Pro version.");
	}

	/**
	 * Creates the root table on first use. The header is dirtied, a new OSHashtable is wrapped in
	 * an Object[1], migrated into segment 0 and stored in slot 0. Later calls fetch the existing
	 * table instead, and a name already present throws DatabaseRootAlreadyExistsException before
	 * anything is added.
	 */
	public void serverCreateRoot(String rootName, byte[] bytes)
	{
		assureUpdate("create a root");

		ObjectStore.fetch(header);

		Object[] rootTable = (Object[])header[ROOT_TABLE_INDEX];

		OSHashtable osHashTable;

		if (rootTable == null)
		{
			// The header must be dirtied before slot 0 is assigned, or the new table reference
			// would not be written at commit.
			ObjectStore.dirty(header);

			osHashTable = new OSHashtable(23);
			
			rootTable = new Object[1];
			rootTable[0] = osHashTable;
		
			ObjectStore.migrate(rootTable, theSegment, false);

			header[ROOT_TABLE_INDEX] = rootTable;
		}
		else
		{
			ObjectStore.fetch(rootTable);

			osHashTable = (OSHashtable)rootTable[0];
		}

        if (osHashTable.containsKey(rootName))
        {
            throw new DatabaseRootAlreadyExistsException(
                "Database root " + rootName + " already exists.");
        }

		Object jRef = om.getJavaReference(bytes, 0);
        // A new String copy of the name is migrated into segment 0 so the key is a persistent
        // object of its own. serverDestroyRoot later destroys that key object.
        String jRootName = new String(rootName);

		ObjectStore.migrate(jRootName, theSegment, false);

		// The table itself stands in for a null root value.
		osHashTable.put(jRootName, (jRef != null) ? jRef : osHashTable);

	}

    /**
     * A closed database throws instead of returning 0.
     */
    public int serverDatabaseOpenMode()
    {
		if (openMode == 0)
			throw new DatabaseNotOpenException("Database is not open.");

		return openMode;

    }

	/**
	 * Like serverClose, it needs no active transaction, but it also requires an update open mode
	 * and deletes the file through the object table before clearing the current database.
	 */
	public void serverDestroy()
	{
		Transaction.assureNone("destroy a database");
		assureOpenUpdate("destroy a database");

        try
        {
            sv.objectTable.destroyDatabase();
        }
        catch (IOException e)
        {
            sv.IOFailure(e);
        }

		sv.currentDatabase.openMode = notOpen;
		sv.currentDatabase = null;
	}

	/**
	 * Removes the object's entry by its location in the object table, after checking for an update
	 * transaction and an update open mode.
	 */
	public void serverDestroyObject(ObjectReference objRef)
	{
		assureUpdate("destroy an object");

        try
        {
            sv.objectTable.deleteObject(objRef.getLocation(), true);
        }
        catch (IOException e)
        {
            sv.IOFailure(e);
        }
	}

	/**
	 * With no root table, or with a name that is absent, the method ends in
	 * DatabaseRootNotFoundException.
	 */
	public void serverDestroyRoot(String rootName)
	{
		assureUpdate("destroy a root");

		ObjectStore.fetch(header);

		Object[] rootTable = (Object[])header[ROOT_TABLE_INDEX];

		if (rootTable != null)
		{
			ObjectStore.fetch(rootTable);

			OSHashtable osHashTable = (OSHashtable)rootTable[0];

			// Trying to destroy the root name here instead of the root value
			// lets us destroy a root whose value does not exist.

			Object key = osHashTable.getKey(rootName, true);

			if (key != null)
			{
				// Removes the entry first, then destroys the stored key, the persistent String
				// that serverCreateRoot migrated.
				osHashTable.remove(rootName);

				ObjectStore.destroy((Object)key);

				return;
			}
		}

        throw new DatabaseRootNotFoundException("Database root " + rootName +
			" was not found.");
	}

	/**
	 * Always throws ObjectException; no export is ever created.
	 */
	public MutatingObjRef serverExportObject(ObjectReference objRef, 
		int exportId)
	{
		throw new ObjectException(
			"Exporting objects is not supported in the Pro version.");
	}

	/**
	 * Opens for update and runs the object table's collection in its own update transaction,
	 * returning the properties it produces. When a session is current, the finally block commits
	 * any transaction still active and closes the database, so it ends closed after both success
	 * and failure.
	 */
	public Properties serverGC(Properties properties)
	{
        Properties results = null;

        com.zenvenix.Transaction xn = null;

		try
        {
			open(ObjectStore.UPDATE);

            xn = com.zenvenix.imp.Transaction.begin(ObjectStore.UPDATE);

			results = sv.objectTable.GC(properties);

            xn.commit();
        }
		finally
		{
			if (Session.getCurrent() != null)
			{
				if (xn != null && xn.isActive())
                    xn.commit();

				if (isOpen())
					close();
			}
		}

		return results;
	}
	
	public Iterator serverGetAffiliatedDatabases()
	{
		// The Professional version does not support this operation.

		throw
			new ObjectStoreException("Database.getAffiliatedDatabases() " +
				"is not supported in PSE or PSE Pro.");
	}

	public int serverGetDefaultSegmentId()
	{
		// The Professional version only supports one segment id (0).
		// So we don't bother to save one in the database.

		assureOpen("get the default segment");

		return 0;
	}

	/**
	 * Reads the count of dead entries straight from the object table, with no open or transaction
	 * check.
	 */
	public int serverGetNDeadObjects()
	{
		return sv.objectTable.getNDeadOTEs();
	}

	/**
	 * Returns the root value encoded as a reference of referenceSize bytes. The table-as-value
	 * marker is turned back into null before encoding. A null lookup result while the key is still
	 * present means the value object was destroyed, so it raises ObjectNotFoundException rather
	 * than DatabaseRootNotFoundException.
	 */
	public byte[] serverGetRoot(String rootName)
	{
		assureRead("get a root");

		ObjectStore.fetch(header);

		Object[] rootTable = (Object[])header[ROOT_TABLE_INDEX];

		if (rootTable != null)
		{
			ObjectStore.fetch(rootTable);

			OSHashtable osHashTable = (OSHashtable)rootTable[0];
			Object jRef = osHashTable.get(rootName, true);

			if (jRef != null)
			{
				// The table itself stands in for a null root value.

				if (jRef == osHashTable)
					jRef = null;

				byte[] bytes = new byte[om.objectAccess.referenceSize];

				// The reference is encoded against the default cluster of segment 0.
				om.putJavaReference(bytes, 0, jRef,
                    (Cluster)getDefaultSegment().getDefaultCluster(), true);

				return bytes;
			}

            if (osHashTable.containsKey(rootName, true))
                throw new ObjectNotFoundException("root refers to destroyed object");
		}

		throw new DatabaseRootNotFoundException("Database root " + rootName +
			" was not found.");
	}

	/**
	 * Enumerates a clone of the table rather than the table itself. Roots set to null show up as
	 * the table object, and with no root table the result is null, not an empty enumeration.
	 */
	public Enumeration serverGetRootValues()
	{
		assureRead("get all root values");

		ObjectStore.fetch(header);

		Object[] rootTable = (Object[])header[ROOT_TABLE_INDEX];

		if (rootTable != null)
		{
			ObjectStore.fetch(rootTable);

			OSHashtable table = (OSHashtable)rootTable[0];

			table.get(name, true);

			OSHashtable tableClone = (OSHashtable)table.clone();

			return tableClone.elements();
		}
		else
			return null;
	}

	/**
	 * Names come from a clone of the table. With no root ever created the result is null.
	 */
	public Enumeration serverGetRoots()
	{
		assureRead("get all roots");

		ObjectStore.fetch(header);

		Object[] rootTable = (Object[])header[ROOT_TABLE_INDEX];

		if (rootTable != null)
		{
			ObjectStore.fetch(rootTable);

			OSHashtable table = (OSHashtable)rootTable[0];
			OSHashtable tableClone = (OSHashtable)table.clone();

			return tableClone.keys();
		}
		else
			return null;
	}

	/**
	 * Schema queries go straight to the server's schema manager, with no open or transaction
	 * check.
	 */
	public int serverGetSchemaClassCount()
	{
		return sv.schemaManager.getClassCount();
	}

	public String[] serverGetSchemaClasses()
	{
		return sv.schemaManager.getAllClasses();
	}

    public String serverGetSchemaString()
    {
		return sv.schemaManager.getCurrentSchemaString();
    }

	/**
	 * A one-element id array whose only entry is 0, the one segment this database has.
	 */
	public DatabaseSegmentEnumeration serverGetSegments()
	{
		assureRead("get all segments");

		int ids[] = new int[1];

		return new com.zenvenix.imp.DatabaseSegmentEnumeration(om, this, ids);
	}

	public long serverGetSizeInBytes()
	{
		assureRead("get the size of a database");

		return sv.objectTable.databaseGetSizeInBytes();
	}
	
	public void serverInstallTypes(int[] classAFTypecodes, int[] defaultAVTypecodes)
	{
		// The Professional version does not support this operation.

		throw
			new ObjectStoreException("Database.installTypes() is not supported in PSE or PSE Pro.");
	}

	/**
	 * Returns true when already open with the same mode, false when this call opened it. DEFAULT
	 * keeps an existing mode or takes the server's automatic mode. With none set
	 * (DISABLE_AUTO_OPEN), assureOpen throws.
	 */
	public boolean serverOpenDatabaseByID(int openMode)
	{
		// DEFAULT requests the server's automatic open mode.
		if (openMode == ObjectStore.DEFAULT)
		{
			// With DEFAULT, any mode the database is already open in is accepted as is and
			// reported as already open.
			if (this.openMode != notOpen)
                    return true;

			openMode = sv.autoOpenMode;

			// DISABLE_AUTO_OPEN means no automatic open mode is set.
			if (openMode == ObjectStore.DISABLE_AUTO_OPEN)
			{
				// At this point openMode is still notOpen, so assureOpen throws
				// DatabaseNotOpenException.
				assureOpen("open a database");
				return false;	// unreachable code...
			}
		}

		boolean opened = false;

		// An explicit mode on an open database must equal the current one, or
		// checkOpenModeCompatible throws.
		if (this.openMode != notOpen)
		{
			checkOpenModeCompatible(openMode);
            opened = true;
		}
		else
		{
            // The mode is validated before the file is touched, so MVCC or an unknown value fails
            // without opening anything.
            checkOpenMode(openMode);

            boolean isUpdateAccess =
                openMode == ObjectStore.UPDATE ||
                openMode == ObjectStore.UPDATE_NON_BLOCKING;

			try
            {
                sv.objectTable.openDatabase(name, isUpdateAccess, Upgrade.NO_UPGRADE);
            }
            catch (IOException e)
            {
                sv.IOFailure(e);
            }

			// The current database and its mode are set before makeInUse, which needs the database
			// to count as open. For example, READONLY_NON_BLOCKING opens the file with
			// isUpdateAccess false and is then stored as the mode.
			sv.currentDatabase = this;
			sv.currentDatabase.openMode = openMode;

			makeInUse();
		}

		return opened;
    }

    /**
     * databaseIdAndMode gets the mode as passed, so a request for DEFAULT is reported as DEFAULT,
     * not the resolved mode.
     */
    static boolean serverOpenDatabaseByName(Server sv, String name, int openMode,
        ObjectManager om, DatabaseIdAndMode databaseIdAndMode)
	{
		boolean opened;
        Database db = (Database)sv.databasesByName.get(name);

        if (db == null)
        {
			// A first open by name registers a closed instance, which serverOpenDatabaseByID then
			// opens with the requested mode.
			db = new Database(sv, sv.nextDatabaseId++, name, notOpen, om);
		}

		opened = db.serverOpenDatabaseByID(openMode);

        databaseIdAndMode.set(db.getDatabaseId(), openMode);

        return opened;
    }

	public void serverResync()
	{
		sv.objectTable.resync();
	}

	public void serverSetDefaultSegmentId(int segmentId)
	{
		// Only segment 0 exists, so there is nothing to save.

		assureOpen("set the default segment");
	}

	/**
	 * Only an existing name can be given a new value, and a null value is stored as the table
	 * itself. Unlike serverCreateRoot, rootName is passed to put without being migrated.
	 */
	public void serverSetRoot(String rootName, byte[] bytes)
	{
		assureUpdate("set a root");

		ObjectStore.fetch(header);

		Object[] rootTable = (Object[])header[ROOT_TABLE_INDEX];

		if (rootTable != null)
		{
			ObjectStore.fetch(rootTable);

			OSHashtable osHashTable = (OSHashtable)rootTable[0];

			if (osHashTable.containsKey(rootName))
            {
				Object jRef = om.getJavaReference(bytes, 0);

				osHashTable.put(rootName, (jRef != null) ? jRef : osHashTable);

				return;
			}
		}

        throw new DatabaseRootNotFoundException("Database root " + rootName +
			" was not found.");
	}

	/**
	 * STRING_HASH without hadLongStrings rehashes the root table. RELEASE_6 renames COM.odi.
	 * classes to com.zenvenix. and maps seven util interfaces to java.util. It then commits and, in
	 * a new update transaction, rewrites old lazy nulls in BTreeNode objects. Every kind ends with
	 * upgradeComplete.
	 */
	public void serverUpgrade(boolean hadLongStrings,
		boolean commitUpgradeTxns, int upgradeKind)
	{
		super.serverUpgrade(hadLongStrings, commitUpgradeTxns, upgradeKind);

		if (upgradeKind == Upgrade.STRING_HASH)
		{
			// The rehash runs only when hadLongStrings is false; when it is true the root table is
			// left as is.
			if (hadLongStrings == false)
			{
				ObjectStore.fetch(header);
				Object[] rootTable = (Object[])header[ROOT_TABLE_INDEX];

				if (rootTable != null)
				{
					ObjectStore.fetch(rootTable);
					((OSHashtable)rootTable[0]).rehash();
				}
			}
		}
		else if (upgradeKind == Upgrade.RELEASE_6)
		{
			String[] classNames = sv.schemaManager.getDirectAndIndirectClasses();
			int nCN = classNames.length;

			sv.schemaManager.doRenameClass("COM.odi.util.Collection", "java.util.Collection");
			sv.schemaManager.doRenameClass("COM.odi.util.Set", "java.util.Set");
			sv.schemaManager.doRenameClass("COM.odi.util.List", "java.util.List");
			sv.schemaManager.doRenameClass("COM.odi.util.Iterator", "java.util.Iterator");
			sv.schemaManager.doRenameClass("COM.odi.util.ListIterator", "java.util.ListIterator");
			sv.schemaManager.doRenameClass("COM.odi.util.Map", "java.util.Map");
			sv.schemaManager.doRenameClass("COM.odi.util.Map$Entry", "java.util.Map$Entry");

			for (int i=0; i<nCN; i++)
			{
				if (classNames[i].startsWith("COM.odi."))
				{
					String oldName = classNames[i];
					// For example, COM.odi.util.OSHashtable becomes com.zenvenix.util.OSHashtable;
					// substring(3) keeps ".odi.util.OSHashtable".
					String newName = "com" + oldName.substring(3, oldName.length());
					sv.schemaManager.doRenameClass(oldName, newName);
				}
			}
			
			// Commit the current Transaction
			com.zenvenix.imp.Transaction.current().commit();
			
			// In a new transaction, replace old-style lazy null references
			// in all com.zenvenix.util.BTreeNode objects with local lazy nulls
			// and store the objects again.
			com.zenvenix.imp.Transaction.begin(ObjectStore.UPDATE);
		
			// Find and fetch all BTreeNode objects
			Segment defaultSegment = (Segment)getDefaultSegment();
			// Walks every object in segment 0. Only objects whose AF type code is set in the
			// BTreeNode subclass bit set are rewritten.
			SegmentObjectReferenceEnumeration refs =
				new SegmentObjectReferenceEnumeration(defaultSegment);

			// The BTreeNode class is looked up by name on first use and cached in the static field
			// for later upgrades.
			BitSet types = sv.om.schemaManager.getAFTSubClasses(
				(Class)(btreeNodeClass != null ? btreeNodeClass : (btreeNodeClass = classForName("com.zenvenix.util.BTreeNode"))), this);

			while (refs.hasMoreElements())
			{
				ObjectReference ref = refs.nextElement();

				int refAFTypeCode = ref.getAFTypeCode();
				if (types.get(refAFTypeCode))
				{
					com.zenvenix.imp.GenericObject gOB =
						com.zenvenix.imp.GenericObject.allocate(sv.om, ref);
					// Objects for which the schema manager gives no reference enumeration are
					// skipped without being fetched or stored.
					ObjectReferencesEnumeration orEnum = sv.om.schemaManager.getObjectReferencesEnumeration(
                        ref.getAFTypeCode(), ref.getArrayElementCount());
					
					
					if (orEnum != null)
					{
						// Fetch each BTreeNode object
						gOB.fetch();
						while (orEnum.hasMoreElements())
						{
							int idx = orEnum.nextElement();
							// Only local lazy reference slots are examined. In each one, an
							// old-style lazy null at position idx is re-encoded in place in the
							// fetched bytes, and the whole object is then stored.
							if (orEnum.isLocalLazyRef())
							{
								byte[] data = gOB.getData();
								if (sv.om.objectAccess.isOldLazyNull(data, idx))
									sv.om.objectAccess.encodeLocalLazyNull(data, idx);
							}
						}
						// Store the BTreeNode objects
						gOB.store(null);
					}
				}
			}
			// Setting this property to any value makes RELEASE_6 fail after the rewrite and before
			// upgradeComplete.
			String ErrorTestForUpgradePatch = sv.om.getProperty("com.zenvenix.imp.Database.abortUpgradeTxn", null);
			if (ErrorTestForUpgradePatch != null)
				throw new FatalApplicationException("Aborting upgrade transaction, for testing.");
			
		}
		
		try
		{
			sv.objectTable.upgradeComplete();
		}
		catch (IOException e)
		{
			sv.IOFailure(e);
		}
	}

	public void serverUpgradeSchema(String[] schemaStrings)
	{
		sv.schemaManager.upgradeSchema(schemaStrings);
	}

	/**
	 * Dirties the header before replacing slot 1, so the new count is written at commit.
	 */
	void setSchemaClassCount(int classCount)
	{
		ObjectStore.dirty(header);

        header[SCHEMA_CLASS_COUNT_INDEX] = new Integer(classCount);
	}

    /**
     * Destroys the previous persistent schema string, then stores the new one in the String[1].
     * Only that small array is dirtied, not the header.
     */
    void setSchemaString(String schemaString)
    {
		ObjectStore.fetch(header);

		String array[] = (String[])header[SCHEMA_STRING_INDEX];

		ObjectStore.dirty(array);

		ObjectStore.destroy(array[0]);

		array[0] = schemaString;
    }
}
