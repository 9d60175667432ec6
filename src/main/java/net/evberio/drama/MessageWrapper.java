package net.evberio.drama;

/**
 * An element of an Actor inbox: a message together with its sender.
 */
final class MessageWrapper {
    private final ActorRef sender;
    private final Object message;

    MessageWrapper(ActorRef sender, Object message) {
        this.sender = sender;
        this.message = message;
    }

    ActorRef getSender() {
        return sender;
    }

    Object getMessage() {
        return message;
    }
}
