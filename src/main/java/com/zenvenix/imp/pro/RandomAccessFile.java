/*
 * Extends java.io.RandomAccessFile with an in-process lock shared among sessions, a
 * directory-based exclusive lock, and a seek that grows the file. lock and unlock go through
 * LockingOMsInfo, which grants either concurrent readers or one writer, serving queued requests in
 * order. Blocked callers wait on its monitor until removeOM hands them the lock. close(Session)
 * releases the session's lock only once, and seeking past the end writes zeros up to the target.
 */
package com.zenvenix.imp.pro;

import com.zenvenix.DatabaseLockedException;
import com.zenvenix.FatalInternalException;
import com.zenvenix.Session;
import com.zenvenix.imp.ObjectManager;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public class RandomAccessFile extends java.io.RandomAccessFile {

    private RandomAccessFile.LockingOMsInfo lockingOMs = null;
    private String canonicalPath;
    private boolean closed = true;
    private static final int sectorLength = 1000;
    /**
     * Source of zero bytes for extending the file; it is only ever read.
     */
    private static byte oneSector[] = new byte[sectorLength];
    /**
     * Cached lower bound on the file length, so seeks at or below it skip the length() call.
     */
    private long lastKnownLength = 0;

    RandomAccessFile(String path, String mode, boolean forDatabase)
            throws IOException {
        super(path, mode);
        canonicalPath = new File(path).getCanonicalPath();
        lockingOMs = new RandomAccessFile.LockingOMsInfo();
        closed = false;
    }

    static void clearExclusiveLock(File file) {
        file.delete();
    }

    public void close(Session session) throws IOException {
        // The closed flag keeps unlock from running twice, while super.close runs on every call.
        if (!closed) {
            closed = true;
            unlock(session);
        }
        super.close();
    }

    protected void finalize() throws Throwable, IOException {
        close();
        super.finalize();
    }

    public void forceOutput() throws IOException {
        getFD().sync();
    }

    static File getExclusiveLock(String path) {
        File f = null;
        String basePath = path.trim();
        basePath = basePath.substring(0, path.lastIndexOf("."));
        String lockPath = basePath + ".odx";
        File directory = new File(lockPath);
        // mkdir fails if the .odx directory already exists, so creating it acts as the exclusive
        // lock; clearExclusiveLock deletes it.
        if (!(directory.mkdir())) {
            throw new DatabaseLockedException(basePath, true);
        } else {
            f = directory;
        }

        return f;
    }

    boolean hasLock(Session session) {
        return lockingOMs.hasLock(session);
    }

    void lock(boolean exclusive, boolean readOnly) {
        if (!lockingOMs.addOM(exclusive, readOnly)) {
            String path = canonicalPath.trim();
            // For example, a canonical path "/d/x.abc" is reported as "/d/x.odb".
            path = path.substring(0, path.length() - 4); // strip the four-character extension
            throw new DatabaseLockedException(path + ".odb");
        }
    }

    public void seek(long pos) throws IOException {
        if (pos > lastKnownLength) {
            long currentLength = length();
            if (pos > currentLength) {
                // Example: with length 2500 and pos 4700, extend is 2200, so two 1000-byte sectors
                // and then 200 bytes are written. That leaves the pointer at 4700 without a
                // further seek.
                long extend = pos - currentLength;
                super.seek(currentLength);
                for (int i = 0; i < (extend / sectorLength); i++) {
                    super.write(oneSector);
                }
                super.write(oneSector, 0, ((int) extend) % sectorLength);
                lastKnownLength = pos;
                return;
            } else {
                lastKnownLength = currentLength;
            }
        }
        super.seek(pos);
    }

    void unlock(Session session) {
        lockingOMs.removeOM(session);
    }

    class LockingOMsInfo {
        private boolean forWrite = false;
        private Hashtable lockers = new Hashtable(1);
        private Vector waiters = new Vector(1);

        synchronized boolean addOM(boolean exclusive, boolean readOnly) {
            // Queued waiters block newcomers, so earlier requests go first; a held write lock or
            // an exclusive request also forces a wait. Read-only callers fail instead of blocking.
            if ((waiters.size() > 0)
                    || ((lockers.size() > 0) && (forWrite || exclusive))) {
                if (readOnly) {
                    return false;
                }
                waitForLock(exclusive);
            }
            // Reached once the lock is granted, either at once or because removeOM put this
            // session into lockers.
            forWrite = exclusive;
            ObjectManager om = (ObjectManager) Session.getCurrent();
            if (om == null) {
                throw new FatalInternalException("om is null when locking");
            }
            if (lockers.get(om) == null) {
                lockers.put(om, new Boolean(true));
            }
            return true;
        }

        boolean hasLock(Session session) {
            return lockers.get(session) != null;
        }

        synchronized void removeOM(Session session) {
            lockers.remove(session);
            if (lockers.size() > 0) {
                return; // Not ready to give lock to a waiter yet
            }
            forWrite = false;
            boolean wakeUpReader = false;
            try {
                // Grants from the head of the queue: either a run of readers together, or a single
                // writer, which sets forWrite and ends the loop. For example, a queue R, R, W
                // grants both readers and leaves W waiting.
                while ((waiters.size() > 0) && (!forWrite)) {
                    RandomAccessFile.LockingOMsInfo.Waiter waiter = (RandomAccessFile.LockingOMsInfo.Waiter) waiters
                            .elementAt(0);
                    boolean wantWrite = waiter.forWrite;
                    if (wantWrite && wakeUpReader) {
                        return; // We cannot wake up any more threads.
                    }
                    waiters.removeElementAt(0);
                    lockers.put(waiter.who, new Boolean(true));
                    wakeUpReader = true;
                    if (wantWrite) {
                        forWrite = true;
                    }
                }
            } finally {
                // Wakes every waiter; each one rechecks whether it was put into lockers.
                notifyAll();
            }
        }

        private void waitForLock(boolean exclusive) {
            RandomAccessFile.LockingOMsInfo.Waiter wait = new Waiter();
            wait.forWrite = exclusive;
            ObjectManager om = (ObjectManager) Session.getCurrent();
            wait.who = om;
            waiters.addElement(wait);
            // Runs inside addOM's monitor, so wait() releases it; interrupts are ignored and the
            // loop continues until the session is granted.
            while (lockers.get(om) == null) {
                try {
                    wait();
                } catch (InterruptedException wakeup) {
                }
            }
            waiters.removeElement(wait);
        }

        private class Waiter {

            boolean forWrite;
            ObjectManager who;

            Waiter() {
            }

            public String toString() {
                return who.toString() + "("
                        + (forWrite ? "write" : "read") + ")";
            }
        }
    }
}
