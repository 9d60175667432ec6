package net.evberio.drama;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Semaphore;

import net.evberio.drama.internal.ActorSystemInternal;
import net.evberio.drama.internal.SystemMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Actor, an active message receiver.
 */
public class Actor extends BaseActor implements Runnable {
    private static final Logger LOGGER = LoggerFactory.getLogger(Actor.class);

    private final Queue<MessageWrapper> inbox;
    /**
     * One permit ensures that only one thread dispatches this actor's messages at a time; isReady
     * reads the free permit as "not busy".
     */
    private final Semaphore executionLock;

    private LocalActorRef self;
    private String name;
    private ActorSystemInternal system;
    /**
     * Volatile because it is set by the dispatching thread and read by posting threads in
     * putMessageToInbox.
     */
    private volatile boolean terminated = false;

    public Actor() {
        inbox = new ConcurrentLinkedQueue<MessageWrapper>();
        executionLock = new Semaphore(1);
    }

    /**
     * Get actor name
     *
     * @return Actor name
     */
    public String getName() {
        return name;
    }

    /**
     * Get self reference ActorRef
     *
     * @return Self reference {@link net.evberio.drama.ActorRef}
     */
    public ActorRef getSelf() {
        return self;
    }

    /**
     * Get {@link net.evberio.drama.ActorSystem} common to all Actors
     *
     * @return {@link net.evberio.drama.ActorSystem}
     */
    public ActorSystem getActorSystem() {
        return system;
    }

    /**
     * Each submission dispatches at most one message, then resubmits this actor if more are
     * waiting, so a busy actor does not hold a pool thread for its whole inbox.
     */
    public final void run() {
        lockAndDispatchMessage();
        notifyReadiness();
    }

    /**
     * Handles {@link net.evberio.drama.internal.SystemMessage}, that are messages generated inside
     * Actors framework and contain some control information and/or commands.
     *
     * @param sender  Sender {@link net.evberio.drama.ActorRef}
     * @param message System message
     */
    @Receiver
    public final void onSystemMessage(ActorRef sender, SystemMessage message) {
        switch (message) {
        case START:
            LOGGER.debug("Received START message");
            onStartup();
            break;
        case TERMINATE:
            LOGGER.debug("Received TERMINATE message");
            performActorShutdown();
            break;
        default:
            break;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Actor actor = (Actor) o;
        // Identity is the name plus the owning system, so both must be set by initActorSystem
        // before the actor goes into a hash-based set such as terminatingActors.
        if (!name.equals(actor.name)) {
            return false;
        }
        return system.equals(actor.system);
    }

    @Override
    public int hashCode() {
        int result = name.hashCode();
        result = 31 * result + system.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "Actor{" +
                "name='" + name + '\'' +
                '}';
    }

    /**
     * Retrieve *EXECUTION* lock, allowing Actor to perform operations under lock,
     * locked by the same lock.
     *
     * @return {@link java.util.concurrent.Semaphore} ensuring Actor message processing
     */
    protected Semaphore getExecutionLock() {
        return executionLock;
    }

    /**
     * Called when Actor system is fully initialized Actor started, and it is safe
     * to start processing messages.
     */
    protected void onStartup() {
    }

    /**
     * Called when Actor system is initiated shutdown (Actors are being deleted)
     */
    protected void onShutdown() {
    }

    /**
     * This is only a snapshot. If the actor is busy, the running task picks up queued messages
     * through notifyReadiness after it releases the lock.
     */
    boolean isReady() {
        return getExecutionLock().availablePermits() == 1;
    }

    void initActorSystem(String actorName, LocalActorRef actorRef, ActorSystemInternal systemRef) {
        name = actorName;
        self = actorRef;
        system = systemRef;
    }

    ActorSystemInternal getSystemRef() {
        return system;
    }

    MessageWrapper retrieveMessage() {
        return inbox.poll();
    }

    void putMessageToInbox(ActorRef sender, Object message) {
        // Messages arriving after TERMINATE has been processed are dropped silently.
        if (!terminated) {
            inbox.add(new MessageWrapper(sender, message));
        }
    }

    boolean tryAquireLock() {
        return executionLock.tryAcquire();
    }

    boolean isThereMoreMessages() {
        return !inbox.isEmpty();
    }

    void releaseLock() {
        executionLock.release();
    }

    void notifyReadiness() {
        if (isThereMoreMessages()) {
            getSystemRef().notifyActorReady(this);
        }
    }

    private void performActorShutdown() {
        // The flag is set before clearing. A message queued in a race with the clear is not
        // dispatched by lockAndDispatchMessage. The system is notified last, after onShutdown has
        // finished.
        terminated = true;
        inbox.clear();
        onShutdown();
        getSystemRef().notifyActorTerminated(this);
    }

    private void lockAndDispatchMessage() {
        // If another thread holds the lock, this run does nothing. notifyReadiness still resubmits
        // the actor while the inbox is non-empty.
        if (tryAquireLock()) {
            MessageWrapper message = retrieveMessage();
            if (message != null && !terminated) {
                dispatchMessage(message);
            }
            releaseLock();
        }
    }

}
