package com.zenvenix;

import com.zenvenix.imp.ObjectManager;
import com.zenvenix.imp.ObjectReference;
import com.zenvenix.imp.Utilities;

/**
 * This class supports basic persistence operations.
 * 
 * @see com.zenvenix.IPersistent
 */

public abstract class Persistent implements IPersistent, IPersistentHooks
{
    //
    // Instance Variables
    //

    private transient byte objectState   = objectStateInitialValue;
    /**
     * This name must match the package and class name of this file.
     */
    public static final String className = "com.zenvenix.Persistent";
    /**
     * A null ref means the instance has no ObjectReference attached, as in a fresh clone.
     */
    protected transient ObjectReference ref;

    //
    // Methods
    //
    
    public final ObjectReference       ODIgetRef( ) 
        { return ref; }

    public final byte ODIgetState( )
        {
            return objectState;
        }

    public final void ODIsetRef(ObjectReference ref )
        {
            this.ref = ref;
        }

    public final void ODIsetState( byte state )
        {
            objectState = state;
        }

    /**
     * Clear the internal contents of an instance.
     */
    public abstract void clearContents();

    /**
     * Create and return a copy of this instance. The copy is not persistent.
     * 
     * @return the new object
     * @exception CloneNotSupportedException
     *                if <code>this</code> does not implement <code>Cloneable</code>
     * @see java.lang.Cloneable
     **/
    protected Object clone()
        throws CloneNotSupportedException
    {
        // A negative state means the read barrier is still set and the fields may not be loaded.
        // Fetch or dirty must run before cloning.
        if ( objectState < 0 )
            throw new ObjectException( "The invocation of clone() must be "
                    + "preceded by a call to either com.zenvenix.Persistent.fetch() "
                    + "or com.zenvenix.Persistent.dirty()" );

        // super.clone() copies every field, including ref and objectState, so both are reset
        // below.
        Persistent copy = (Persistent) super.clone();

        // State barriersDown means no barriers and not lazy, so the copy is writable without a
        // fetch. With ref cleared it does not point at the source's stored object.
        copy.objectState = barriersDown;
        copy.ref = null;

        return copy;
    }

    /**
     * Fetch an object and the objects it references.
     **/
    public static void deepFetch( Object obj )
    {
        ObjectManager.deepFetch(obj);
    }

    /**
     * Does nothing; Strings need no fetching.
     **/
    public static void deepFetch( String s )
    {
    }

    /**
     * Deletes the object if it is persistent. This method is final and
     * cannot be overridden, but destroy() may be.
     * 
     */
    public final void destroyInternal()
    {
        // Transient objects are skipped. Unlike ObjectStore.destroy, this path does not call
        // preDestroyPersistent.
        if (ObjectStore.isPersistent(this) == true)
            ObjectManager.destroy(this);
    }

    /**
     * Destroy the persistent object. This method may be overridden.
     */
    public void destroy()
    {
        // Overrides of destroy() can still delete the object by calling the final
        // destroyInternal().
        destroyInternal();
    }

    /**
     * Dirty a persistent object if its write barrier is set.
     */
    public static void dirty( IPersistent obj )
    {
        // writeBarrierSet is the write barrier bit of the object state
        if ((obj.ODIgetState() & writeBarrierSet) != 0)
            ObjectManager.dirty(obj);
    }

    /**
     * Helper method to perform inline dirtying of a Persistent object.
     * 
     * @param obj
     *            a Persistent.
     */
    public static void dirty( Persistent obj )
    {
        // The cast selects the IPersistent overload. Without it this call would resolve to itself
        // and recurse forever.
        dirty( (IPersistent) obj );
    }

    /**
     * Dirty an object. If the object is neither an IPersistent nor an array,
     * no action is taken.
     *
     * @param obj an object to be dirtied
     */

    public static void dirty( Object obj )
    {
        if (obj instanceof IPersistent)
            dirty( (IPersistent) obj );

        else if (Utilities.isArray(obj))
            ObjectManager.dirty(obj);

        // Fall through if object was not Persistent and no arrays were
        // detected. No dirtying required here.
    }

    /**
     * Always throws com.zenvenix.ObjectException, since Strings cannot be
     * modified.
     */
    public static void dirty(String s)
    {
        throw new ObjectException("Attempt to call dirty() on a String, which cannot be modified.");
    }

    /**
     * Fetch a persistent object if its read barrier is set.
     */

    public static void fetch( IPersistent obj )
    {if (obj.ODIgetState() < 0)
            ObjectManager.fetch(obj);
    }

    /**
     * Fetch a Persistent object, ensuring that its contents are in memory.
     */
    public static void fetch( Persistent obj )
    {fetch( (IPersistent) obj );
    }

    /**
     * Fetch a variable whose type is Object. IPersistent objects and arrays
     * are fetched; anything else is ignored.
     * 
     * @param inst
     *            an Object value.
     */
    public static void fetch( Object inst )
    {
        // fetch can accept arrays!

        if (inst instanceof IPersistent)
            fetch( (IPersistent) inst );

        else if (Utilities.isArray( inst ))
            ObjectManager.fetch(inst);

        // Fall through if object was not Persistent and no arrays were
        // detected. No fetching required here, so it returns nicely.
    }

    /**
     * Does nothing; Strings need no fetching.
     **/
    public static void fetch( String s )
    {
    }

    public abstract void flushContents( GenericObject genericObject );

    /**
     * Simple internal canned test of whether read barriers have been set.
     * 
     * @param obj
     *            the object to be tested for a read barrier.
     * @return true if read barrier set.
     **/
    public static boolean hasReadBarrier( IPersistent obj )
    {
        // Any negative state, such as hollow (-126) or cached (-122), has the read barrier set.
        return obj.ODIgetState() < 0;
    }

    /**
     * Simple internal canned test of whether write barrier has been set.
     * 
     * @param obj
     *            the object to be tested for a write barrier.
     * @return true if write barrier set.
     **/
    public static boolean hasWriteBarrier( IPersistent obj )
    {
        // Value writeBarrierSet in the state byte is the write barrier, so states 2, 3, -122 and
        // -126 all have it set.
        return ((obj.ODIgetState() & writeBarrierSet) != 0);
    }

    public abstract void initializeContents( GenericObject genericObject );

    /**
     * Simple internal canned test of whether the object is cached.
     * 
     * @param obj
     *            the object to be tested.
     * @return true if the cached bit is set.
     **/
    public static boolean isCached( IPersistent obj )
    {
        // -122 has cachedBit set and -126 does not, so only makeCached objects count as cached.
        return ((obj.ODIgetState() & cachedBit) != 0);
    }

    public boolean isDestroyed()
    {
        return ObjectManager.isDestroyed(this);
    }

    // states barriersDownAndLazy (writable) and writeBarrierSetAndLazy (readable) are the lazy states
    public static boolean isLazyObject( IPersistent obj )
    {
        byte state = obj.ODIgetState();
        // Only the exact values barriersDownAndLazy and writeBarrierSetAndLazy are lazy, so a
        // negative state never counts as lazy.
        return state == barriersDownAndLazy
            || state == writeBarrierSetAndLazy;
    }

    public boolean isStale()
    {
        return ObjectManager.isStale(this);
    }

    /**
     * Make an IPersistent cached.
     * 
     * @param obj
     */

    public static void makeCached( IPersistent obj )
        {
            // readBarrierSetAndCached is 0x86: sign bit (read barrier), 4 (cached) and 2 (write
            // barrier).
            obj.ODIsetState( readBarrierSetAndCached );
        }

    /**
     * Make an IPersistent hollow.
     * 
     * @param obj
     */

    public static void makeHollow( IPersistent obj )
        {
            // readBarrierSet is 0x82: read and write barriers set, cached bit clear.
            obj.ODIsetState( readBarrierSet );
        }

    /**
     * Make an IPersistent readable (write barrier set), but retain
     * its lazyObject state.
     * 
     * @param obj An IPersistent whose state is to be changed.
     */

    public static void makeReadable( IPersistent obj )
        {
        	// writeBarrierSetAndLazy is 2 (write barrier) plus 1 (lazy). From a hollow or cached
        	// state the result is always writeBarrierSet, because isLazyObject is false there.
        	obj.ODIsetState( isLazyObject(obj) ? writeBarrierSetAndLazy
			                         : writeBarrierSet );
        }

    /**
     * Make an IPersistent writable (barriers down), but retain its
     * lazyObject state.
     * 
     * @param obj
     *            An IPersistent whose state is to be changed.
     */

    public static void makeWritable( IPersistent obj )
        {
        	// barriersDownAndLazy keeps the lazy mark with no barriers, and barriersDown is the plain
        	// writable state.
        	obj.ODIsetState(
        	        isLazyObject(obj) ? barriersDownAndLazy
                                      : barriersDown );
        }

    /**
     * Does nothing. Subclasses may override this hook.
     **/
    public void postInitializeContents()
    {
    }

    /**
     * Does nothing. Subclasses may override this hook.
     * 
     * @see #postInitializeContents()
     **/
    public void preFlushContents()
    {
    }

    /**
     * Does nothing. Subclasses may override this hook.
     */
    public void preClearContents()
    {
    }

    /**
     * Performs pre destroy processing. Does nothing by default.
     */
    public void preDestroyPersistent()
    {
    }

    /**
     * Set whether an IPersistent is lazy, keeping its readable or writable
     * state.
     * 
     * @param obj
     *            an object.
     */

    public static void setLazyObject( IPersistent obj, boolean lazy )
    {
        byte state = obj.ODIgetState();
        int newState;

        // With lazy true, states writeBarrierSet and writeBarrierSetAndLazy become
        // writeBarrierSetAndLazy. Every other state, including negative states, becomes
        // barriersDownAndLazy.
        if (lazy)
            newState = (state == writeBarrierSet || state == writeBarrierSetAndLazy)
                ? writeBarrierSetAndLazy
                : barriersDownAndLazy ;
        else if (state == barriersDownAndLazy)
            newState = barriersDown ;
        else if (state == writeBarrierSetAndLazy)
            newState = writeBarrierSet ;
        else
            throw new FatalInternalException( "Attempt to set lazyObject to " +
                                              "false, but present state is not " +
                                              "barriersDownAndLazy or " +
                                              "writeBarrierSetAndLazy. objectState=" +
                                              state );
        obj.ODIsetState( (byte)newState );
    }

    /**
     * Returns the hash code inherited from java.lang.Object.
     */
    public final int transientHashCode()
    {
        // This calls Object.hashCode() directly, so it ignores any hashCode override in a
        // subclass.
        return super.hashCode();
    }

}
