/*
 * All lock state lives behind this object's own monitor. The two Sync objects only forward to
 * synchronized start and end methods. Waiters loop on wait() and recheck their condition on every
 * wake-up, so spurious or unrelated notifications are harmless. Each release that frees a lock
 * completely calls notifyAll, so waiting readers and writers both recheck. Every acquire must be
 * matched by a release of the same Sync on the same thread; releasing a lock the thread does not
 * hold throws IllegalStateException.
 */
package com.zenvenix.util.concurrent;

import java.util.HashMap;

/**
 * A read-write lock in which both locks are reentrant and writers are preferred: a thread
 * that holds neither lock waits for the read lock while a writer is active or waiting. A thread
 * that already reads may read again at once, the writer may also read, and a thread that is
 * the only reader may take the write lock.
 *
 * <p>acquire() waits without being interruptible; an interrupt that arrives while waiting is
 * kept and set again on the thread once the lock is held.</p>
 */
public class ReentrantWriterPreferenceReadWriteLock {

    /** One of the two locks. */
    public interface Sync {
        void acquire();
        void release();
    }

    /**
     * Null when no thread holds the write lock.
     */
    private Thread activeWriter;
    /** How often activeWriter holds the write lock. */
    private int writeHolds;
    /**
     * Counts threads blocked in startWrite; startRead checks it so that new readers step aside for
     * them.
     */
    private int waitingWriters;
    /** Maps each reading thread to an int[1] holding its count of read holds. */
    private final HashMap readers = new HashMap();

    private final Sync readLock = new Sync() {
        public void acquire() { startRead(); }
        public void release() { endRead(); }
    };

    private final Sync writeLock = new Sync() {
        public void acquire() { startWrite(); }
        public void release() { endWrite(); }
    };

    public ReentrantWriterPreferenceReadWriteLock() {
    }

    public Sync readLock() {
        return readLock;
    }

    public Sync writeLock() {
        return writeLock;
    }

    private synchronized void startRead() {
        Thread me = Thread.currentThread();
        int[] holds = (int[]) readers.get(me);
        if (holds == null) {
            boolean interrupted = false;
            // A thread that already reads skips this loop entirely. The active writer may always
            // read. Every other thread waits for no writer to be active or waiting.
            while (activeWriter != me && (activeWriter != null || waitingWriters > 0))
                interrupted |= waitForChange();
            holds = new int[1];
            readers.put(me, holds);
            // The interrupt is restored only after the hold is recorded, so the caller owns the
            // lock and can still see the interrupt.
            if (interrupted)
                me.interrupt();
        }
        holds[0]++;
    }

    private synchronized void endRead() {
        Thread me = Thread.currentThread();
        int[] holds = (int[]) readers.get(me);
        if (holds == null)
            throw new IllegalStateException("read lock not held");
        // Only the last release removes the thread and wakes waiters, since a writer waits for the
        // readers map to empty.
        if (--holds[0] == 0) {
            readers.remove(me);
            notifyAll();
        }
    }

    private synchronized void startWrite() {
        Thread me = Thread.currentThread();
        if (activeWriter == me) {
            writeHolds++;
            return;
        }
        // Counted before waiting so that readers arriving meanwhile already block in startRead.
        waitingWriters++;
        boolean interrupted = false;
        // A sole reader is let in, so that it can upgrade to writing.
        while (activeWriter != null
               || !(readers.isEmpty() || (readers.size() == 1 && readers.containsKey(me))))
            interrupted |= waitForChange();
        // Updated under the monitor, so no reader sees the writer both waiting and active.
        waitingWriters--;
        activeWriter = me;
        writeHolds = 1;
        if (interrupted)
            me.interrupt();
    }

    private synchronized void endWrite() {
        if (activeWriter != Thread.currentThread())
            throw new IllegalStateException("write lock not held");
        // Read holds the writer took while writing stay in readers, so it still reads after
        // releasing write.
        if (--writeHolds == 0) {
            activeWriter = null;
            notifyAll();
        }
    }

    /** Waits for a notify; returns true if the thread was interrupted meanwhile. */
    private boolean waitForChange() {
        try {
            // wait() gives up the monitor, which is why it is called only from the synchronized
            // start methods.
            wait();
            return false;
        } catch (InterruptedException e) {
            return true;
        }
    }
}
