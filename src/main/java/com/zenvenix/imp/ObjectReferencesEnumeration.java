package com.zenvenix.imp;

/**
 * A coupon is the identifier that is used to locate objects
 * in a segment.  Besides plain object reference coupons, this
 * enumeration may return lazy coupons, which cannot yet be mapped
 * into references.  What exactly you will get back cannot be assumed
 * without checking the value returned by nextElement with
 * isLocalLazyRef and isFullLazyRef.
 */
public interface ObjectReferencesEnumeration
{

    /**
     * Reset this enumeration.
     */
    void reset ();

    /**
     * Initializes the enumeration to cover the given segment range.
     * @param start the beginning of the segment range.
     * @param oneAfterEnd one after the last slot position to include in
     *                    the enumeration.  If the same as start,
     *                    this enumeration will be empty.
     */
    void initialize (int start, int oneAfterEnd);

    /**
     * Returns true if there is another element in the enumeration,
     * or false if not.  The next call to nextElement will return
     * the next element in the sequence IFF this returns true.
     */
    boolean hasMoreElements ();

    /**
     * Returns the value of the next element in this enumeration
     * if this enumeration object has at least one more element to provide.
     * This may be an actual object reference or a lazy reference.
     *
     * The returned value should be used in conjunction with
     * isLocalLazyRef or isFullLazyRef to find out which form it has.
     */
    int nextElement ();

    /**
     * Returns true if the value returned by nextElement identifies
     * a lazy reference in the same cluster as the one represented
     * by this enumeration.
     *
     * @see #nextElement()
     */
    boolean isLocalLazyRef ();

    /**
     * Like #isLocalLazyRef, but if this returns true, the identifier
     * returned from nextElement identifies a cluster AND an object
     * in that cluster.
     *
     * @see #nextElement()
     */
    boolean isFullLazyRef ();
}
