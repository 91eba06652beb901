package com.zenvenix;

/**
 * IPersistentHooks is an interface that may be implemented by any
 * persistence-capable Java class.  It defines additional entry points
 * that the ODI runtime calls in conjunction with flushes and clears of the
 * data fields in the persistence-capable objects.
 */
public interface IPersistentHooks
{

    /**
     * The name of this interface.
     */
    public static final String className = "com.zenvenix.IPersistentHooks";

    /**
     * Notify a persistence-capable object before its attributes are
     * cleared.
     */
    public void preClearContents();

    /**
     * Notify a persistence-capable object before its attributes are
     * flushed.
     * @see #preClearContents
     */
    public void preFlushContents();

    /**
    * Notify a persistence-capable object after its attributes have been
    * initialized.
    */
    public void postInitializeContents();

    /**
    * Notify a persistence-capable object before it is destroyed.
    */
    public void preDestroyPersistent();
}
