package net.evberio.drama.internal;

/**
 * System messages that can be passed between actors.
 */
public enum SystemMessage {
    /**
     * Starts an actor, allowing it to enter running mode.
     */
    START,
    /**
     * Terminates an actor.
     */
    TERMINATE
}
