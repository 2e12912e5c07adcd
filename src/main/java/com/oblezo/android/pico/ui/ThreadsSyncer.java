package com.oblezo.android.pico.ui;

import com.oblezo.mvutil.Log;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;

/**
 * A helper class for sync between threads.
 */
public class ThreadsSyncer {

    public final static String TAG = "ThreadsSyncer";
    /**
     * A per-thread reentry count keyed by thread id. The map is concurrent, so several threads
     * may update their own entries at once.
     */
    private Map<Long, Integer> threads = new ConcurrentHashMap<Long, Integer>();
    private Semaphore semaphor;

    public ThreadsSyncer(int amountOfThreads) {

        // A fair semaphore, so waiting threads acquire permits in arrival order. amountOfThreads
        // threads may hold it at once.
        semaphor = new Semaphore(amountOfThreads, true);
    }

    /**
     * Locks the Semaphore. if the current thread already holds it, the counter raises, else the current thread gets
     * the Semaphore
     */
    public void lock() {

        long id = getcurrentId();
        Set<Long> ids = threads.keySet();

        if (!ids.contains(id)) {
            try {
                semaphor.acquire();
            } catch (InterruptedException e) {
                Log.e(TAG, "Error", e);
                semaphor.acquireUninterruptibly();
                Thread.currentThread().interrupt();
            }
            threads.put(id, 1);
        } else {
            int value = threads.get(id);
            threads.put(id, ++value);
        }
    }

    /**
     * Releases the thread.
     */

    public void release() {

        long id = getcurrentId();
        // A thread that never called lock gets null here, and unboxing throws
        // NullPointerException.
        int value = threads.get(id);
        // Only the last matching release returns the permit. For example, lock, lock, release
        // leaves the count at 1 with the permit still held.
        if (value == 1) {
            threads.remove(id);
            semaphor.release();
        } else {
            threads.put(id, --value);
        }
    }

    /**
     * Returns the thread Id.
     */
    public long getcurrentId() {

        long id;
        Thread currentThread = Thread.currentThread();
        id = currentThread.getId();
        return id;
    }

}
