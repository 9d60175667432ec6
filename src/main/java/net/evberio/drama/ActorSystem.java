package net.evberio.drama;

/**
 * ActorSystem is responsible for actor creation and management. Each system has associated thread pool
 * allowing some sort of actor system separation on a JVM level.
 */
public interface ActorSystem {
    /**
     * Find an {@link net.evberio.drama.ActorRef} by name
     *
     * @param name Actor name
     * @return {@link net.evberio.drama.ActorRef} if actor exists, {@link net.evberio.drama.Option#absent()} otherwise.
     */
    Option<ActorRef> find(String name);

    /**
     * Create an Actor of given type.
     *
     * @param actorType Type of an actor
     * @param <T>       Actor class
     * @return Reference to newly created Actor
     */
    <T extends Actor> ActorRef createActor(Class<T> actorType);

    /**
     * Create an Actor of given type with a given name.
     *
     * @param actorType Type of an actor
     * @param name      Actor name
     * @param <T>       Actor class
     * @return Reference to newly created Actor
     */
    <T extends Actor> ActorRef createActor(Class<T> actorType, String name);

    /**
     * Create an Actor of given type with given name and constructor parameters.
     *
     * @param actorType            Type of an actor
     * @param name                 Actor name
     * @param constructorArguments Actor constructor arguments
     * @param <T>                  Actor class
     * @return Reference to newly created Actor
     * @throws java.lang.IllegalStateException if
     *                                         - constructor is not found for a given actor type and arguments, or
     *                                         - actor cannot be constructed
     */
    <T extends Actor> ActorRef createActor(Class<T> actorType, String name, Object... constructorArguments);

    /**
     * Initiate an ActorSystem stop using supplied callback upon system shutdown
     *
     * @param callback {@link net.evberio.drama.ActorSystemStopCallback} will be called upon shutdown
     */
    void stopWithCallback(ActorSystemStopCallback callback);

    /**
     * Initiate an ActorSystem stop
     */
    void stop();
}
