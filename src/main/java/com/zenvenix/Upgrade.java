package com.zenvenix;

/**
 * Contains utilities for upgrading databases.
 */
public abstract class Upgrade {

    /**
     * Upgrades a database to release 6.
     *
     * @param dbPath Path to the database to be upgraded.
     *
     */
    public static void upgradeDatabaseR6(String dbPath) {
        // Thin wrapper: all the work is in com.zenvenix.imp.Upgrade, and dbPath is passed through
        // unchanged.
        com.zenvenix.imp.Upgrade.upgradeDatabaseR6(dbPath);
    }
    
    /**
     * Upgrades the string hashing of a database.
     *
     * @param dbPath Path to the database to be upgraded.
     * @param calculateOldHash First option passed to the upgrade.
     * @param enableNewVersion Second option passed to the upgrade.
     */
    public static void upgradeDatabaseStringHash(String dbPath, boolean calculateOldHash, boolean enableNewVersion) {
        // Both flags go to the implementation unchanged, in the same order.
        com.zenvenix.imp.Upgrade.upgradeDatabaseStringHash(dbPath, calculateOldHash, enableNewVersion);
    }
}
