package net.evberio.drama;

import java.util.concurrent.ExecutorService;

/**
 * Allows specification of thread pool for {@link net.evberio.drama.internal.ActorSystemInternal}
 */
public interface ThreadingStrategy {
    /**
     * Get {@link java.util.concurrent.ExecutorService} thread pool to be used by ActorSystem
     *
     * @return An {@link java.util.concurrent.ExecutorService} instance
     */
    ExecutorService getExecutorService();
}
