/*
 * Builds local actor systems; an optional threading strategy, set through the chainable setter,
 * chooses the executor, otherwise the default fixed-size pool is used.
 */
package net.evberio.drama;

/**
 * Facade for Actor system creation.
 */
public class ActorSystemFactory {
    private ThreadingStrategy threadingStrategy;

    public ActorSystemFactory setThreadingStrategy(ThreadingStrategy threadingStrategy) {
        this.threadingStrategy = threadingStrategy;
        return this;
    }

    public ActorSystem create() {
        // Each call builds a new system, and setting the strategy back to null restores the
        // default.
        return threadingStrategy == null ? new LocalActorSystem() : new LocalActorSystem(threadingStrategy);
    }
}
