package net.evberio.drama;

/**
 * Actor reference serves as proxy to {@link net.evberio.drama.Actor}. It can be potentially serialized to
 * be used in remote environments.
 */
public interface ActorRef {
    /**
     * Send a message to target Actor
     *
     * @param message Message to send
     * @param sender  Message sender {@link net.evberio.drama.ActorRef}
     */
    void tell(Object message, ActorRef sender);

    /**
     * Send a message to a target Actor
     *
     * @param message Message to send
     */
    void tell(Object message);

    /**
     * Terminate underlying Actor
     */
    void stop();

    /**
     * Get Actor name
     *
     * @return Actor name
     */
    String getName();
}
