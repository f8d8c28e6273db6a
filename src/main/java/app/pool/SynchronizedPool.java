/*
 * Wraps the androidx SimplePool so that acquire and release each run under one private lock.
 * Threads can then share a pool holding at most maxPoolSize spare instances.
 */
package app.pool;

import androidx.core.util.Pools;

public class SynchronizedPool extends Pools.SimplePool {

    /**
     * The lock is a private object rather than the pool itself, so outside code that synchronizes
     * on the pool does not block these calls.
     */
    private final Object lock = new Object();

    public SynchronizedPool(int maxPoolSize) {
        super(maxPoolSize);
    }

    @Override
    public boolean release(Object instance) {
        boolean isAdded;

        synchronized (lock) {
            isAdded = super.release(instance);
        }
        return isAdded;
    }

    @Override
    public Object acquire() {
        Object removed;

        synchronized (lock) {
            removed = super.acquire();
        }
        return removed;
    }
}
