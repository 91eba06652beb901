package com.zenvenix.imp;

import com.zenvenix.ObjectStore;
import com.zenvenix.TransactionInProgressException;

/** 
    <i>(Internal Use Class)</i>
    Provides a method for upgrading to a new version database.
 */
public
abstract class Upgrade {
    
    /** 
        Indicates no upgrade.
        @hidden
     */
    public static final int NO_UPGRADE = 0;

    /** 
        Indicates string hash.
        @hidden
     */
    public static final int STRING_HASH = 1;

    /** 
        Indicates Release 6.
        @hidden
     */
    public static final int RELEASE_6 = 2;

    private static
    void checkEnvironment
	(
	 String operation,
	 String dbName
	 )
    {
        // The transaction check runs first, so a null dbName during a transaction reports
        // TransactionInProgressException rather than the null-argument error.
        if (Transaction.inTransaction()) {
            throw new TransactionInProgressException
                (
                 "Upgrade." +
                 operation +
                 " requires " +
                 "that there be no transaction in progress.");
        }
        if (dbName == null) {
            Utilities.throwNullArgumentException
                (
                 "Upgrade",
                 operation,
                 "dbName");
        }
    }

    private static
    void upgrade
	(
	 String dbName,
	 boolean hadLongStrings,
	 boolean editOldFile,
	 int upgradeKind
	 )
    {
        // Holds the current ObjectManager's lock across the whole begin, open, upgrade, commit and
        // close sequence, so another thread using that manager cannot interleave with it.
        synchronized (ObjectManager.assureCurrent()) {
            Transaction
                .begin
		(
		 ObjectStore.UPDATE
		 );
            // The database is opened only after the transaction has begun. It is closed only after
            // the commit or abort.
            Database database = null;
            try {
                database =
                    Database.openUpgrade(dbName, hadLongStrings, upgradeKind);
                database.serverUpgrade(hadLongStrings, editOldFile, upgradeKind);
                Transaction
                    .current()
                    .commit();
            } finally {
                if (Transaction.inTransaction()) {
                    Transaction
                        .current()
                        .abort();
                }
                if (database != null) {
                    database.close();
                }
            }
        }

    }

    /**
        Upgrades the specified database to Release 6.

        @param dbName
            The name of the database that needs to be upgraded.
	@throws TransactionInProgressException
	    If a Transaction is in progress.
     */
    public static
    void upgradeDatabaseR6
	(
	 String dbName
	 )
    {
        // Validation happens before any lock is taken or transaction begun.
        checkEnvironment("upgradeDatabaseR6", dbName);
        // A Release 6 upgrade always treats the database as having long strings and never edits
        // the old file.
        upgrade(dbName, true, false, RELEASE_6);
    }

    /**
        Upgrades the specified database to contain 
        updated String-valued hash values.

        @param dbName
            The name of the database that needs to be upgraded.  
	    Cannot be null.
        @param hadLongStrings
            Passed on to the database upgrade.
        @param editOldFile
            Passed on to the server upgrade.
	@throws TransactionInProgressException
	    If a Transaction is in progress.
	@throws NullArgumentException
	    dbName is <code>null</code>.
     */
    public static
    void upgradeDatabaseStringHash
	(
	 String dbName,
	 boolean hadLongStrings,
	 boolean editOldFile
	 )
    {
        checkEnvironment("upgradeDatabaseStringHash", dbName);
        upgrade(dbName, hadLongStrings, editOldFile, STRING_HASH);
    }

}
