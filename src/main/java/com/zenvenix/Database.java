package com.zenvenix;

import com.zenvenix.imp.ObjectManager;
import com.zenvenix.imp.Utilities;
import com.zenvenix.util.query.Query;

import java.io.PrintStream;
import java.util.Iterator;
import java.util.Properties;

/**
 * A database, which holds roots and segments and is created, opened and closed by name.
 */
@SuppressWarnings("all")
public abstract class Database extends Placement implements ObjectStoreConstants {

    /******************************  Public Data Members ***********************************/

    /*     security bits (unix style parameterized in the creation mode)
     */
    public static final int ownerRead = 0400;
    /**
     * Octal values, as in Unix modes: 0400 is 256 in decimal.
     */
    public static final int ownerWrite = 0200;
    public static final int ownerExecute = 0100;
    public static final int groupRead = 0040;
    public static final int groupWrite = 0020;
    public static final int groupExecute = 0010;
    public static final int otherRead = 0004;
    public static final int otherWrite = 0002;
    public static final int otherExecute = 0001;
    // sum of various modes.
    public static final int allRead = otherRead | groupRead | ownerRead;
    public static final int allWrite = otherWrite | groupWrite | ownerWrite;
    public static final int allExecute = otherExecute | groupExecute | ownerExecute;

    /******************************  Open Modes ***********************************/

    protected static final int notOpen = 0x0;
    /**
     * notOpen (0) differs from every open mode, so 0 can mean closed.
     */
    public static final int openUpdate = 7;
    public static final int openReadOnly = 6;
    public static final int openMVCC = 3;

    protected Database() {
    }

    /******************************  Public Methods ***********************************/

    /**
     * Executes a garbage collection to free up unused space.
     *
     * @param optional a hook for additional information
     */
    public abstract Properties GC(Properties optional);

    /**
     * Executes a garbage collection with no extra properties.
     */
    public abstract Properties GC();

    /**
     * Acquires a lock on the whole database.
     *
     * @param mode the lock mode
     * @param nsec the time in whole seconds to wait for the lock
     */
    public abstract void acquireLock(int mode, int nsec);

    /**
     * Affiliates this database with another database.
     *
     * @param db        the database to affiliate
     * @param transTrue for transitive
     */
    public abstract void affiliate(Database db, boolean transTrue);

    /**
     * Tests the integrity of this database.
     *
     * @param out a PrintStream for comments in case this database cannot be
     *            reasoned to be well-formed
     */
    public abstract boolean check(PrintStream out);

    /**
     * Closes this database.
     */
    public abstract void close();

    /**
     * Closes this database, optionally keeping its objects as transient objects.
     *
     * @param retainAsTransient keep the objects of this database as transient objects
     */
    public abstract void close(boolean retainAsTransient);

    /**
     * Creates a database with a given name.
     *
     * @param fileMode the file permission mode
     */
    public static Database create(String name, int fileMode) {
        // Both create methods pass their arguments unchanged to the implementation class.
        return com.zenvenix.imp.Database.create(name, fileMode);
    }

    /**
     * Creates a database with a given name, with two mode values
     * (creation permissions and schema installation mode).
     */
    public static Database create(String name, int fileMode, int installAction) {
        return com.zenvenix.imp.Database.create(name, fileMode, installAction);
    }

    /**
     * Creates the given named root, and binds the given
     * object into it for this database.
     *
     * @param name   the object root name
     * @param object the persistent object
     */
    public abstract void createRoot(String name, Object object);

    /**
     * Creates a segment in this database.
     */
    public abstract Segment createSegment();

    /**
     * Destroys this database.
     */
    public abstract void destroy();

    /**
     * Deletes the named root in this database.
     *
     * @param rootname the object root name
     */
    public abstract void destroyRoot(String rootname);

    /**
     * Evolves a database to match the given schema.
     *
     * @param databaseName       database name
     * @param recompileClassPath class path, or null
     * @param changes            schema changes input
     */
    public static void evolveSchema(String databaseName, String recompileClassPath, PersistentTypeSummary changes) {
        // Static, so a schema can be evolved by database name without an open Database.
        com.zenvenix.imp.Database.evolveSchema(databaseName, recompileClassPath, changes);
    }

    /**
     * Gets an iterator over the databases which are affiliated with this Database.
     *
     * @return database iterator
     */
    public abstract Iterator getAffiliatedDatabases();

    /**
     * Gets the default segment of this database.
     *
     * @return the segment
     * @see Segment
     */
    public abstract Segment getDefaultSegment();

    /**
     * Gets the mode in which this database was opened.
     *
     * @return the open mode
     * @see #openReadOnly
     * @see #openUpdate
     * @see #openMVCC
     */
    public abstract int getOpenMode();

    /**
     * Gets the full path name to this database.
     *
     * @return the string
     */
    public abstract String getPath();

    /**
     * Gets an object value for a database root.
     *
     * @return the root object
     */
    public abstract Object getRoot(String rootname);

    /**
     * Gets an enumeration over all of the object roots in a database.
     *
     * @return object root enumeration
     */
    public abstract DatabaseRootEnumeration getRoots();

    /**
     * Gets the segment in this database with a given id.
     *
     * @param segmentNumber the number of the segment
     * @return a segment
     */
    public abstract Segment getSegment(int segmentNumber);

    /**
     * Gets an enumeration of the segments in this database.
     *
     * @return a segment enumeration
     */
    public abstract DatabaseSegmentEnumeration getSegments();

    /**
     * Gets the approximate size of the database, in bytes.
     *
     * @return the size of the database in bytes
     */
    public abstract long getSizeInBytes();

    /**
     * Installs the given types into the database.
     *
     * @param catalog the types to install
     */
    public abstract void installTypes(PersistentTypeSummary catalog);

    /**
     * Determines whether this Database has been opened.
     *
     * @return see above
     */
    public abstract boolean isOpen();

    /*************************** Public Static Methods ********************************/

    /**
     * Gets a reference to the database in which an object is placed.
     *
     * @return the database
     */
    public static Database of(Object object) {
        // A null object is rejected before the lookup is delegated.
        if (object == null)
            Utilities.throwNullArgumentException("Database", "of", "object");

        return ObjectManager.databaseOf(object);
    }

    /**
     * Opens this database in the given mode.
     */
    public abstract Database open(int mode);

    /**
     * Opens the database with a given path name.  See open(int)
     */
    public static Database open(String name, int mode) {
        // Static open works by path name; the instance method open(int) reopens this database.
        return com.zenvenix.imp.Database.open(name, mode);
    }

    /**
     * Resyncs this database.
     */
    public abstract void resync();

    /**
     * Sets the default segment of this database.
     *
     * @param segment the segment
     * @see Segment
     */
    public abstract void setDefaultSegment(Segment segment);

    /**
     * Updates a database root with a new object reference.
     *
     * @param name   the object root name
     * @param object the persistent object
     * @see #getRoot(String)
     */
    public abstract void setRoot(String name, Object object);

    /**
     * Shows the contents of the database to the indicated
     * output stream, without a filter.
     *
     * @param out a PrintStream instance
     */
    public void show(PrintStream out, final boolean showDetails, final boolean recurse) {
        // A null filter means no objects are filtered out.
        show(out, showDetails, recurse, null);
    }

    /**
     * Shows persistent objects of the database using a filter,
     * which can be null.  Otherwise, the boolean argument values are as in
     * {@link #show(PrintStream, boolean, boolean)}.
     */
    public abstract void show(PrintStream out, final boolean showDetails, final boolean recurse, final Query filter);

    /**
     * Same as {@link #show(PrintStream, boolean, boolean)}; the database name is not used.
     *
     * @param dbName the database name
     * @param out    the output stream
     */
    public void showDB(String dbName, PrintStream out, final boolean showDetails, final boolean recurse) {
        // dbName is not used; this database is always the one shown.
        show(out, showDetails, recurse);
    }

}
