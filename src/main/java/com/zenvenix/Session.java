package com.zenvenix;

import com.zenvenix.imp.ObjRefUtils;
import com.zenvenix.imp.ObjectManager;
import com.zenvenix.imp.ObjectReference;
import com.zenvenix.imp.Utilities;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * Represents a database session.
 * A session keeps track of the threads associated with it.
 * A terminated session is one on which the Session.terminate() or
 * Session.terminate(boolean) method has been invoked.
 */
public abstract class Session {
    private String         name;
    private boolean        isActive = true, beingTerminated = false, isTerminatedFatal = false;
    private boolean        makeGlobal;
    private int            nThreads = 0;
    private static ObjectManager globalSession = null;
    /**
     * Maps each Thread to its Session. The same object is also the lock for all static session
     * state: activeSessions, globalSession and this table.
     */
    private static Hashtable  table = new Hashtable(3); 
    private static Vector     activeSessions = new Vector();
    protected static int      numExpectedSessions = 1;
    protected static boolean  sessionCreated = false;
    private static int        nameCounter = 0;

    /**
     * Creates and initializes the instance of this class.
     * @param  name Name of the session.
     * @param makeGlobal Whether this session is to be the global session.
     */
    protected Session(String name, boolean makeGlobal) {
        // The checks read globalSession and activeSessions under the same lock that
        // registerSession and terminate hold when they change them.
        synchronized (table) {
            this.name = name;
            this.makeGlobal = makeGlobal;
            // No session can be created while a global session is active.
            if (globalSession != null && globalSession.isActive())
                throw new ObjectStoreException("Attempt to create a " +
                               "session while there is an existing global session.");
            
            // A global session may be created only when no other session is active. The message
            // lists each active session's name, one per line.
            int numActive = activeSessions.size();
            if (makeGlobal && (numActive != 0)) {
                StringBuffer sb = new StringBuffer();
                for (int i =0; i < numActive; i++) {
                    Session session = (Session)activeSessions.elementAt(i);
                    sb.append(session.getName());
                    sb.append("\n");
                }
                throw new ObjectStoreException(
                                "Attempt to create a global session while the following active sessions exist: \n" +
                                    sb.toString());
            }
        }
    }

   /**
    * Aborts the current transaction.
    */
    protected abstract void abortTransactionInTerminate();

    /**
     * Returns an enumeration of the active sessions.
     * @return Enumeration of the active sessions.
     * @see #terminate()
     */
    public static Enumeration activeSessions() {
        synchronized (table) {
            // Returns a snapshot, so sessions created or terminated later do not change the
            // enumeration the caller holds.
            return ((Vector)activeSessions.clone()).elements();
        }
    }
    
   /**
    * Returns null if no session is active, the session itself if exactly one is
    * active, and otherwise an array of the active sessions.
    */
    private static Object activeSessionsInternal() {
        synchronized (table) {
            int numActiveSessions = activeSessions.size();
            // The result type depends on the count, so callers must test whether they got a
            // Session or a Session[].
            switch (numActiveSessions) {
              case 0:
                return null;
              case 1:
                return activeSessions.elementAt(0);
              default:
                // The array's runtime element type is ObjectManager, so copyInto throws
                // ArrayStoreException if any active session is not an ObjectManager.
                Session[] sessions = new ObjectManager[activeSessions.size()];
                activeSessions.copyInto(sessions);
                return sessions;
            }
        }
    }

    /**
     * Throws an exception if this session is not active.
     */
    protected void assureActive(String action) {
        if (!isActive)
            throw new NoSessionException("Attempt to " + action + " session " + name + ", which was terminated"
                    + (isTerminatedFatal ? " by a fatal exception." : "."));
    }

    /**
     * Returns current session.
     * If current session is not available, the global session is returned.
     * If none are available, throws {@link NoSessionException NoSessionException}.
     * @return Current session.
     */
    public static ObjectManager assureCurrent() {
        // A thread's own session takes precedence over the global one. A thread still mapped to a
        // terminated session gets NoSessionException here instead of falling back to the global
        // session.
        ObjectManager session = ofThreadInternal(Thread.currentThread());
        if (session != null) {
            session.assureActive("perform an operation in");
            return session;
        }
        // lookupGlobal also joins the calling thread to the global session.
        session = (ObjectManager)lookupGlobal();
        if (session != null) {
            return session;
        }
        throw new NoSessionException("Attempt to perform an operation from a thread (" + Thread.currentThread()
                + ") that is not associated with a session.");
    }

    /**
     * Creates a session.
     * @param  sessionName Name of the session.
     * @param  requiredAttributes Properties of the session.
     * @return The new session.
     */
    public static Session create(String sessionName, Properties requiredAttributes) {
        synchronized (table) {
            // The table lock is held for the whole construction, so no other session can be
            // created, registered or terminated meanwhile.
            return new com.zenvenix.imp.ObjectManager(sessionName, requiredAttributes, null, false);  
        }
    }

    /**
     * Creates a session.
     * @param  sessionName Name of the session.
     * @param  requiredAttributes Properties of the session.
     * @param  factoryClass Passed on to the session implementation.
     * @return The new session.
     */
    public static Session create(String sessionName, Properties requiredAttributes, String factoryClass) {
        synchronized (table) {
            return new com.zenvenix.imp.ObjectManager(sessionName, requiredAttributes, factoryClass, false);
        }
    }

    /**
     * Create the global session.
     */
    public static Session createGlobal(String sessionName, Properties requiredAttributes) {
        synchronized (table) {
            return new com.zenvenix.imp.ObjectManager(sessionName, requiredAttributes, "GlobalSession", true);
        }
    }

    /**
     * Returns the current transaction.
     * @return Current transaction.
     */
    public abstract Transaction currentTransaction();

    /**
     * Returns the counters of this session.
     * @param reset Whether the counters are reset.
     */
    public abstract Properties getCounters(boolean reset);

    /**
     * Returns the current session.
     * @return Current session.
     */
    public static Session getCurrent() {
        // Unlike assureCurrent, this never falls back to the global session. It returns null for a
        // thread whose session is terminated.
        return ofThread(Thread.currentThread());
    }

    /**
     * Returns the global session.
     * @return Global session.
     */
    public static Session getGlobal() {
        synchronized (table) {
            // Only an active global session is returned; otherwise the result is null.
            if (globalSession != null && globalSession.isActive())
                return globalSession;
            else
                return null;
        }
    }

    /**
     * Returns name of this session.
     * @return Name of this session.
     */
    public final String getName() {
        return name;
    }

    /**
     * Returns true if this session is inside a transaction.
     * @return True if this session is inside a transaction.
     */
    public abstract boolean inTransaction();

    /**
     * Returns true if this session is active.
     * @return True if this session is active.
     */
    public final boolean isActive() {
        return isActive;
    }

    /**
     * Allows the current thread to use this session if this association is not
     * already in place.
     */
    public void join() {
        joinInternal();
    }

    /*
     * Allows the current thread to use this session if this association is not
     * already in place.
     * Returns false if the current thread was already associated with this session.
     */
    protected synchronized boolean joinInternal() {
        // Lock order here is the session's monitor first, then the table lock, as in lookupGlobal,
        // removeThreadInternal and terminate.
        assureActive("join");
        Thread thread = Thread.currentThread();
        // ofThread ignores a mapping to a terminated session, so such a thread may join this one;
        // put below replaces its old entry.
        Session session = ofThread(thread);
        // Rejoining the same session changes nothing, so nThreads counts each thread once.
        if (session == this) 
            return false;
        if (session != null) 
            throw new WrongSessionException("Attempt to join session " + name +
                                            ", but the calling thread (" + thread + 
                                                ") is already associated with session " + 
                                            session.getName() + ".");
        ((ObjectManager)this).sv.join();
        // Hashtable methods synchronize on the table themselves, so this put needs no explicit
        // table block.
        table.put(thread, this);
        nThreads++;
        return true;
    }

    /**
     * Removes the current thread association.
     */
    public static void leave() {
        Thread thread = Thread.currentThread();
        Session session;
        session = ofThreadInternal(thread);
        // Does nothing when the thread has no session mapping.
        if (session != null)
            session.removeThreadInternal(thread);
    }

    /**
     * Removes the current thread association and terminates the session if there are no
     * associated threads.
     * If the parameter is true, then the termination is done even if other threads exist.
     */
    protected synchronized void leaveAndMaybeTerminate(boolean fatalTermination) {
        removeThreadInternal(Thread.currentThread());
        // The session ends when its last thread leaves, or at once when the termination is fatal.
        if (fatalTermination || nThreads == 0) 
            terminate();
    }

    /**
     * Returns the global session, joined by the calling thread, if there is an
     * active global session.
     * Otherwise return null.
     * @return Global session.
     */
    public static ObjectManager lookupGlobal() {
        // First read without the session lock. It is checked again below, because the global
        // session can be terminated or replaced in between.
        Session globalSession = getGlobal();
        if (globalSession != null)
            // Synchronize so that the global does not disappear while
            // we are trying to join it.
            synchronized (globalSession) {
                synchronized (table) {
                    if (globalSession != getGlobal())
                        return null;
                    globalSession.join();
                    return (ObjectManager)globalSession;
                }
            }
        return null;
    }

    /**
     * Allows the current thread to use the same session as the passed thread if
     * this association is not already in place.
     * Returns true if the current thread was newly associated with the session.
     * @param thread The thread whose session is joined.
     */
    protected static boolean maybeJoinInternal(Thread thread) {
        if (thread == null)
            Utilities.throwNullArgumentException("ObjectManager", "initialize", "targetThread");
        // Joins the current thread, not the given one, to the given thread's session. This returns
        // false if the current thread is already in it, and throws WrongSessionException if it is
        // in another.
        Session session = ofThreadInternal(thread);
        if (session != null)
            return session.joinInternal();
        if (Thread.currentThread() == thread)
            throw new NoSessionException("Attempt to join the session associated with " + 
                                            "the current thread (" + thread + 
                                            ") but the current thread is not associated with a session.");
        else
            throw new NoSessionException("Attempt to join the session of a thread (" + thread + 
                                         ") that is not associated with a session.");
    }

    /**
     * Returns the session in which the persistent object passed as the argument is stored.
     * @return If the object has no session, returns null.
     */
    public static Session of(Object o) {
        if (o == null)
            return null;
        // For IPersistent objects only the reference decides. A destroyed or stale reference, or
        // none at all, yields null without searching the sessions.
        if (o instanceof IPersistent) {
            ObjectReference ref = ((IPersistent)o).ODIgetRef();
            if (ref != null) {
                if (ObjRefUtils.isDestroyed(ref) || ObjRefUtils.isStale(ref))
                    return null;
                else
                    return ref.getPlacement().getSession();
            }
            return null;
        }

        Session[] sessions = null;
        // The snapshot is taken under the lock, but the search below runs without it, so a session
        // may terminate during the search.
        Object instance = Session.activeSessionsInternal();
        if (instance != null) {
            if (instance instanceof Session) {
                ObjectManager session = (ObjectManager)instance;
                // The first session that claims the object wins. If the object is destroyed there,
                // the result is null and no other session is tried.
                if (session.isPersistentThisSession(o)) { 
                    return session.isObjectDestroyed(o) ? null : session;
                }
            }
            else {
                // must be a Session[]
                sessions = (Session[])instance;
                for (int i = 0; i < sessions.length; i++) {
                    ObjectManager session = (ObjectManager)sessions[i];
                    if (session.isPersistentThisSession(o)) { 
                        return session.isObjectDestroyed(o) ? null : session;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Returns the active session currently associated with a thread.
     * Returns null if there is none.
     * @param thread Thread to use.
     * @return Session currently associated with the thread.
     */
    public static Session ofThread(Thread thread) {
        Session session;
        if (thread == null) 
            Utilities.throwNullArgumentException("Session", "ofThread", "thread");
        session = ofThreadInternal(thread);
        return (session != null && session.isActive()) ? session : null;
    }

    /**
     * Returns the session currently associated with a thread.
     * Returns null if the thread is not alive and the session association has been removed.
     * @param thread Thread to use.
     * @return Session currently associated with the thread.
     */
    private static ObjectManager ofThreadInternal(Thread thread) {
        // Entries of dead threads are removed lazily on lookup. The current thread always counts
        // as alive, even while it is being set up.
        Session session = (Session)table.get(thread);
        if (thread.isAlive() || thread == Thread.currentThread())
            return (ObjectManager)session;
        else {
            if (session != null) 
                session.removeThreadInternal(thread);
            return null;
        }
    }

    /**
     * Registers the session.
     */
    protected void registerSession() {
        // The counter is never reset: unnamed sessions get "Session1", then "Session2", and so on.
        if (name == null)
            name = "Session" + (++nameCounter);
        synchronized (table) {
            activeSessions.addElement(this);

            // Registering a global session drops every thread association; registering any other
            // session clears globalSession.
            if (makeGlobal) {
                globalSession = (ObjectManager)this;
                // Clear the thread-session association table.
                table.clear();
            }
            else
                globalSession = null;
        }

        // Stays true even after every session has terminated.
        sessionCreated = true;
    }
    
    /**
     * Returns the copy of the given persistent object in this session.
     * @param obj Persistent object to remap.
     * @return Remapped object.
     */

    public IPersistent remapObject(IPersistent obj) {
        return ((ObjectManager)this).remapObjectInternal(obj);
    }

    /**
     * Removes the thread association, if it matches the one passed, without error checking.
     */
    private synchronized void removeThreadInternal(Thread thread) {
        synchronized (table) {
            ((ObjectManager)this).sv.leave();
            if (table.get(thread) == this) {
                table.remove(thread);
                // After termination nThreads stays at the 0 that terminate set.
                if (isActive)
                    nThreads--;
            }
        }
    }

    /**
     * Returns the segment of the pre-flush contents object.
     */
    public abstract Segment segmentOfpreFlushContentsObject();

    /**
     * Terminates this session.
     * Terminating a session aborts the current transaction.
     * After terminating a session, further attempts to use it result
     * in the NoSessionException exception.
     */
    public void terminate() {
        terminate(false);
    }

    /**
     * Terminates this session.
     * If the argument is true, the session is recorded as terminated by a fatal exception.
     */
    protected synchronized void terminate(boolean fatalTermination) {
        // Ensures that Session.terminate() is not reentrant.
        if (beingTerminated)
            return;

        beingTerminated = true;

        /* Dump profiling counters if requested. */
        if (Boolean.valueOf(((ObjectManager)this).getProperty("com.zenvenix.printCounters", "false")).booleanValue())
            getCounters(false).list(System.err);
        Exception abortException = null;
        
        if (((ObjectManager)this).product != ObjectStore.OBJECTSTORE) {
            try {
                // An abort failure is held until the session is deregistered and terminateInternal
                // has run, so termination always completes first.
                abortTransactionInTerminate();
            }
            catch (Exception ex) {
                abortException = ex;
            }
        }

        // The session becomes inactive and leaves activeSessions and globalSession in one step
        // under the table lock, so no lookup sees a half-terminated session.
        synchronized (table) {  
            isActive = false;
            isTerminatedFatal = fatalTermination;
            nThreads = 0;
            activeSessions.removeElement(this);
            if (this == globalSession)
                globalSession = null;
        }

        terminateInternal();
        
        if (abortException != null) {
            // An exception of that exact class name is rethrown unchanged; any other is wrapped in
            // FatalInternalException.
            if (abortException.getClass().getName().equals("com.zenvenix.test.ObjectStore.DebugException"))
                throw (RuntimeException)abortException;
            else
                throw new FatalInternalException("Exception occurred while aborting transaction " + abortException);
        }
    }

    /**
     * Terminates this session regardless of how many threads are using it.
     */
    protected abstract void terminateInternal();

    /**
     * Returns the string representation of this session.
     * @return String representation of this session.
     */
    public String toString() {
        // Gives the runtime class, the session name and the hash code in hex, e.g.
        // "com.zenvenix.imp.ObjectManager(Session1)@" followed by hex digits.
        return getClass().getName() + "(" + name + ")@" + Integer.toHexString(hashCode());
    }

}
