/*
 * Forwards each operation on an actor reference to the owning LocalActorSystem, passing the
 * wrapped actor along. The reference holds nothing but those two fields.
 */
package net.evberio.drama;

/**
 * {@link net.evberio.drama.ActorRef} of an Actor living in a {@link net.evberio.drama.LocalActorSystem}.
 */
final class LocalActorRef implements ActorRef {
    private final LocalActorSystem system;
    private final Actor actor;

    LocalActorRef(LocalActorSystem system, Actor actor) {
        this.system = system;
        this.actor = actor;
    }

    /**
     * {@inheritDoc}
     */
    public void tell(Object message, ActorRef sender) {
        system.postMessageToActor(actor, message, sender);
    }

    /**
     * {@inheritDoc}
     */
    public void tell(Object message) {
        // Sends with a null sender. A receiver that reads its sender argument gets null for
        // messages sent this way.
        tell(message, null);
    }

    /**
     * {@inheritDoc}
     */
    public void stop() {
        system.deleteActor(actor);
    }

    /**
     * {@inheritDoc}
     */
    public String getName() {
        return actor.getName();
    }

    Actor getWrappedActor() {
        return actor;
    }
}
