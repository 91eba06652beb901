package com.zenvenix.imp;

import com.zenvenix.StaleEnumeratorException;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * DatabaseRootEnumeration is an enumerator for all the database
 * roots in a database.  Use the hasMoreNames() and nextName()
 * methods inherited from superclass DatabaseRootEnumeration, or
 * alternatively, use the hasMoreElements() and nextElement()
 * methods defined in superclass Enumeration to obtain the database
 * roots.  The enumerator executes in the context of the transaction
 * in existence at the thread it was created.
 *
 */

public class DatabaseRootEnumeration extends com.zenvenix.DatabaseRootEnumeration {

    /**
     * Creates a DatabaseRootEnumeration.
     * @param rootNames an enumeration (java.util.Enumeration)
     */
    public DatabaseRootEnumeration(Enumeration rootNames) {
        serverEnumeration = rootNames;
        // hasMore is computed ahead, so hasMoreElements never touches the server enumeration; a
        // null enumeration counts as empty.
        setMore();
    }

    ////////////////////////////////////////////////////////////////////////
    // private/protected variables
    ////////////////////////////////////////////////////////////////////////

    private Enumeration serverEnumeration;
    /**
     * Field initializers run before the constructor body, so this records the transaction current
     * on the creating thread.
     */
    private com.zenvenix.Transaction txn = Transaction.current();
    private boolean hasMore;

    ////////////////////////////////////////////////////////////////////////
    // public methods
    ////////////////////////////////////////////////////////////////////////

    /**
     * Query whether there are more elements in the database roots enumeration
     */
    public synchronized boolean hasMoreElements() {
        return hasMore;
    }

    /**
      * When this method is first called, it returns the first database root
      * in the enumeration.
      * Successive call to nextElement return successive elements
      * of the enumeration, until there are no more roots.
      * <P>
      * This operation may throw the following run-time exceptions:
      * <UL>
      * <LI>StaleEnumeratorException when the transaction associated with the enumerator has terminated.
      * <LI>NoSuchElementException when there are no more roots in the enumerator.
      * </UL>
      * @see com.zenvenix.DatabaseRootEnumeration#nextName()
      */
    public Object nextElement() {
        // Delegates so both interfaces share one position and the same checks.
        return nextName();
    }

    /**
      * When this method is first called, it returns the first database root
      * in the enumeration.
      * Successive call to nextName return successive elements
      * of the enumeration.
      * When there are no more roots, if the nextName is called again,
      * a NoSuchElementException is thrown.
      * <br> Neither an object nor a reference to the object associated with
      * the database root is loaded into the calling transaction thread.
      * <br> This operation may throw RunTimeExceptions.
      *
      * @exception com.zenvenix.StaleEnumeratorException
      *         if the transaction associated with the enumerator has terminated.
      * @exception java.util.NoSuchElementException
      *         if there is no more database roots in the enumerator.
      *
      * @return the next name in the DatabaseRootEnumeration.
      * @see #hasMoreElements
      */
    public synchronized String nextName() {
        // Identity check: any other transaction on the calling thread makes the enumeration stale.
        // hasMoreElements does not make this check.
        if (Transaction.current() != txn) {
            throw new StaleEnumeratorException("DatabaseRootEnumeration");
        }
        // Staleness is checked first, so an enumeration that is both stale and exhausted throws
        // StaleEnumeratorException.
        if (! hasMore) {
            throw new NoSuchElementException(
                "The DatabaseRootEnumeration has no more database roots to yield."
            );
        }
        String rootName =
            (String) serverEnumeration.nextElement();
        // Look ahead after each fetch so hasMore reflects what the next call will find.
        setMore();
        return rootName;
    }

    ////////////////////////////////////////////////////////////////////////
    // private/protected methods
    ////////////////////////////////////////////////////////////////////////

    private void setMore() {
        hasMore = (serverEnumeration != null && serverEnumeration.hasMoreElements());
    }
}
