package net.evberio.drama;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A threading strategy using fixed number of threads. Number of threads is based of available
 * number of cores.
 */
public final class FixedThreadPoolStrategy implements ThreadingStrategy {
    public ExecutorService getExecutorService() {
        // Pool size is the core count at call time, for example 8 threads on an 8-core machine.
        return Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
    }
}
