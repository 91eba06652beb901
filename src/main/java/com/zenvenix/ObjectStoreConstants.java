package com.zenvenix;

/**
 * The ObjectStore constants.
 * 
 */
public interface ObjectStoreConstants {

    /**
     * Edition of ObjectStore underlying the Java API. One of the public final
     * int fields of the class ObjectStore.
     */

    static final int PSE         = 1;
    /**
     * These edition codes are what ObjectStore.whichProduct() and edition() compare against.
     */
    static final int PSE_PRO     = 2;
    static final int OBJECTSTORE = 3;
    static final int OBJECTSTORE_NET = 4;

    /**
     * Retention states.
     */

    static final int RETAIN_STALE        = 1;
    /**
     * RETAIN_* values reuse the numbers 1 to 5, which the editions and open modes also use.
     * Nothing in the type system stops one set from being passed where another is expected.
     */
    static final int RETAIN_HOLLOW       = 2;
    static final int RETAIN_READONLY     = 3;
    static final int RETAIN_UPDATE       = 4;
    static final int RETAIN_TRANSIENT    = 5;

    /**
     * Mask values for read/execute/write protection. OWNER_* specifies
     * permissions for the owner, GROUP_* for the group and OTHER_* for
     * any other user.
     */

	public static final int OWNER_READ = 0400;
	/**
	 * These masks are octal literals because of the leading zero. OWNER_READ | OWNER_WRITE is
	 * 0600, which is 384.
	 */
	public static final int OWNER_WRITE = 0200;
	public static final int OWNER_EXECUTE = 0100;
	public static final int GROUP_READ = 0040;
	public static final int GROUP_WRITE = 0020;
	public static final int GROUP_EXECUTE = 0010;
	public static final int OTHER_READ = 0004;
	public static final int OTHER_WRITE = 0002;
	public static final int OTHER_EXECUTE = 0001;
	/**
	 * ALL_READ equals OWNER_READ | GROUP_READ | OTHER_READ (0400 + 0040 + 0004). ALL_WRITE and
	 * ALL_EXECUTE follow the same pattern.
	 */
	public static final int ALL_READ = 0444;
	public static final int ALL_WRITE = 0222;
	public static final int ALL_EXECUTE = 0111;

    /**
     * Open modes.
     */

    static final int READONLY                  = 6;
    static final int UPDATE                    = 7;
    /**
     * MVCC is 3, and the non-blocking modes are 4 and 5, so all open modes 3 to 8 are distinct.
     */
    static final int MVCC                      = 3;
    static final int DEFAULT                   = 8;
    /**
     * 99 lies outside the open-mode range 3 to 8, so it cannot be confused with a real open mode.
     */
    static final int DISABLE_AUTO_OPEN         = 99;

    /**
     * Open modes and constants pertaining to non-blocking locking.
     */

    static final int UPDATE_NON_BLOCKING   = 4;
    static final int READONLY_NON_BLOCKING = 5;
    /**
     * This is a timeout value, for example for acquireLock, not an open mode.
     */
    static final int WAIT_FOREVER   = -1;

    /**
     * Schema installation modes.
     */

    static final int INSTALL_SCHEMA_BATCH        = 1;
    static final int INSTALL_SCHEMA_INCREMENTAL  = 2;

}
