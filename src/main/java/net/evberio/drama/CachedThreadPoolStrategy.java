package net.evberio.drama;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A threading strategy using a cached thread pool. Threads are created as needed and unused
 * threads are freed after a period of inactivity.
 */
public final class CachedThreadPoolStrategy implements ThreadingStrategy {
    public ExecutorService getExecutorService() {
        // Each call creates a new pool. A system calls this once, in its constructor.
        return Executors.newCachedThreadPool();
    }
}
