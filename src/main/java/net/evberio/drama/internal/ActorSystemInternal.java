package net.evberio.drama.internal;

import net.evberio.drama.Actor;
import net.evberio.drama.ActorSystem;

/**
 * An interface to be used by system actors.
 */
public interface ActorSystemInternal extends ActorSystem {
    /**
     * Notifies an actor system that an actor has been initialized and is ready to process messages.
     *
     * @param actor Actor that is ready
     */
    void notifyActorReady(Actor actor);

    /**
     * Notifies an actor system that an actor has been terminated and can be cleaned up.
     *
     * @param actor Actor to cleanup
     */
    void notifyActorTerminated(Actor actor);
}
