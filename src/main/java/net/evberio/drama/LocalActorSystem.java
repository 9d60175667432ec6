package net.evberio.drama;

import java.lang.reflect.Constructor;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

import net.evberio.drama.internal.ActorSystemInternal;
import net.evberio.drama.internal.SystemMessage;
import net.evberio.drama.reflect.MethodUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Local, non-distributed {@link net.evberio.drama.ActorSystem}
 */
class LocalActorSystem implements ActorSystemInternal {
    private static final Logger LOGGER = LoggerFactory.getLogger(LocalActorSystem.class);
    private static final Object[] EMPTY_PARAMS = new Object[0];

    private final ExecutorService executors;
    private final Map<String, LocalActorRef> actors;
    /**
     * Actors that have been sent TERMINATE but have not yet confirmed it. Messages posted to them
     * are dropped.
     */
    private final Set<Actor> terminatingActors;
    private volatile boolean shuttingDown;
    /**
     * Guarded by this object's monitor. It is written in stopWithCallback and read in
     * checkActorsAndNotifyStop.
     */
    private Option<ActorSystemStopCallback> stopCallback;

    LocalActorSystem() {
        this(new FixedThreadPoolStrategy());
    }

    LocalActorSystem(ThreadingStrategy threadingStrategy) {
        this.executors = threadingStrategy.getExecutorService();
        actors = new ConcurrentHashMap<String, LocalActorRef>();
        terminatingActors = Collections.synchronizedSet(new HashSet<Actor>());
        shuttingDown = false;
        stopCallback = Option.absent();
    }

    /**
     * Notifies ActorSystem that Actor is ready for more messages and actor is not busy
     *
     * @param actor Actor reference
     */
    public void notifyActorReady(Actor actor) {
        LOGGER.debug("Actor {} become ready, checking inbox", actor.getName());
        executors.submit(actor);
    }

    /**
     * Notifies ActorSystem that actor has finished shutting down and allows
     * manager to stop system once all actors are gone
     *
     * @param actor Terminated Actor reference
     */
    public synchronized void notifyActorTerminated(Actor actor) {
        terminatingActors.remove(actor);
        // During shutdown, the last actor to finish terminating shuts the executor down and fires
        // the callback.
        checkActorsAndNotifyStop();
    }

    /**
     * {@inheritDoc}
     */
    public Option<ActorRef> find(String name) {
        return Option.of(actors.get(name));
    }

    /**
     * {@inheritDoc}
     */
    public <T extends Actor> ActorRef createActor(Class<T> actorType) {
        return createActor(actorType, null);
    }

    /**
     * {@inheritDoc}
     */
    public <T extends Actor> ActorRef createActor(Class<T> actorType, String name) {
        return createActor(actorType, name, EMPTY_PARAMS);
    }

    /**
     * {@inheritDoc}
     */
    public <T extends Actor> ActorRef createActor(Class<T> actorType, String name, Object... parameters) {
        Option<Constructor<T>> constructor = getConstructor(actorType, parameters);
        if (constructor.isPresent()) {
            // An unnamed actor gets the type name plus a random UUID, unique within the system, for
            // example "Worker-3f1c2a9e-5b7d-4e08-9c41-2d6f8a0b7e13".
            String actorName = isEmpty(name) ? actorType.getSimpleName() + "-" + UUID.randomUUID() : name;
            Option<Actor> actor = createActorInstance(constructor.get(), parameters);
            if (actor.isPresent()) {
                return createAndRegisterActorRef(actor.get(), actorName);
            } else {
                LOGGER.error("Failed to create instance of actor {}", actorName);
                throw new IllegalStateException(String.format("Failed to create instance of actor of type %s", actorType));
            }
        } else {
            LOGGER.error("No valid constructor found for actor of type {}", actorType.getCanonicalName());
            throw new IllegalStateException(String.format("Cannot create actor of type %s", actorType));
        }
    }

    /**
     * {@inheritDoc}
     */
    public void stopWithCallback(ActorSystemStopCallback callback) {
        synchronized (this) {
            stopCallback = Option.of(callback);
        }
        stop();
    }

    /**
     * {@inheritDoc}
     */
    public void stop() {
        // Set before deleting, so the final notifyActorTerminated sees that the system is shutting
        // down.
        shuttingDown = true;
        deleteActors();
    }

    /**
     * Post a message to receiving Actor
     *
     * @param actor   Actor to receive a message
     * @param message Message itself
     * @param sender  Sender {@link net.evberio.drama.ActorRef}
     */
    protected void postMessageToActor(Actor actor, Object message, ActorRef sender) {
        if (terminatingActors.contains(actor)) {
            LOGGER.debug("Actor {} is in terminating state, ignoring message", actor.getName());
            return;
        }
        LOGGER.debug("Posting message to actor {}", actor.getName());
        actor.putMessageToInbox(sender, message);

        // If the actor is busy, the queued message is not lost. The running task resubmits the
        // actor after it releases the lock.
        if (actor.isReady()) {
            executors.submit(actor);
        } else {
            LOGGER.debug("Actor {} is busy, postponing message retrieval", actor.getName());
        }
    }

    /**
     * Performs an Actor delete procedure. Actor is sent TERMINATE message and expected to stop as
     * soon as possible, and then is moved to terminating state. Terminating actors are potentially
     * allowed to release their resources in graceful manner.
     *
     * @param actor Actor
     */
    protected synchronized void deleteActor(Actor actor) {
        // An actor that is no longer registered is stopping or has stopped already. Marking it as
        // terminating again would keep it there for good, and the system would never stop.
        if (!actors.containsKey(actor.getName())) {
            return;
        }
        // TERMINATE is posted before the actor is marked as terminating; otherwise
        // postMessageToActor would drop it. Both methods hold the monitor, so notifyActorTerminated
        // cannot remove the actor before it is added here.
        postMessageToActor(actor, SystemMessage.TERMINATE, null);
        terminatingActors.add(actor);
        actors.remove(actor.getName());
    }

    Option<Actor> createActorInstance(Constructor<?> constructor, Object... parameters) {
        try {
            // Any construction failure, including a receiver signature error thrown by BaseActor,
            // becomes absent and then an IllegalStateException in createActor.
            return Option.of(parameters.length == 0 ? (Actor) constructor.newInstance() : (Actor) constructor.newInstance(parameters));
        } catch (Exception ignored) {
            return Option.absent();
        }
    }

    private static boolean isEmpty(String name) {
        return name == null || name.length() == 0;
    }

    private static <T> Option<Constructor<T>> getConstructor(Class<T> actorType, Object... parameters) {
        return Option.of(MethodUtils.findMatchingConstructor(actorType, parameters));
    }

    /**
     * Synchronized so the stop callback is read under the same monitor it was written under.
     */
    private synchronized void checkActorsAndNotifyStop() {
        if (isNoActorsLeft() && shuttingDown) {
            executors.shutdown();
            if (stopCallback.isPresent()) {
                stopCallback.get().onStopped();
            }
        }
    }

    private boolean isNoActorsLeft() {
        return terminatingActors.isEmpty() && actors.isEmpty();
    }

    private void deleteActors() {
        // Checked first so a system with no actors stops at once. Otherwise the stop completes
        // when the last actor terminates.
        checkActorsAndNotifyStop();
        for (Map.Entry<String, LocalActorRef> actorEntry : actors.entrySet()) {
            deleteActor(actorEntry.getValue().getWrappedActor());
        }
        actors.clear();
    }

    private ActorRef createAndRegisterActorRef(Actor actor, String actorName) {
        LocalActorRef actorRef = wrapActor(actor);
        // Name, reference and system must be set before the actor is used as a map key or receives
        // START.
        actor.initActorSystem(actorName, actorRef, this);
        actors.put(actor.getName(), actorRef);
        // START is queued before the reference is returned, so onStartup runs before any message
        // sent through that reference.
        postMessageToActor(actor, SystemMessage.START, null);
        return actorRef;
    }

    private LocalActorRef wrapActor(Actor actor) {
        return new LocalActorRef(this, actor);
    }
}
