/*
 * Drives an actor system through its public calls and watches what actors do through one shared
 * blocking queue of events. Actors append to that queue from pool threads, and the test thread
 * reads it through next(). next() waits up to five seconds per event, so each assertion checks the
 * order in which events arrived. Some tests replace the system field with a system built on
 * another threading strategy, and the @After method stops whichever system the field holds last.
 */
package net.evberio.drama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.Test;

/**
 * An actor system through its public API, as a caller uses it.
 */
public class ActorSystemTest {
    /**
     * LinkedBlockingQueue is thread-safe, so actors can add from pool threads while the test
     * thread polls.
     */
    private final BlockingQueue<Object> events = new LinkedBlockingQueue<Object>();
    /**
     * Reassigned by some tests, so stopSystem stops the last instance stored here.
     */
    private ActorSystem system = new ActorSystemFactory().create();

    /**
     * Records what it is sent: by exact type, by supertype, or as unhandled.
     */
    public static class Recorder extends Actor {
        private final BlockingQueue<Object> events;
        /**
         * Detects two onText calls running at once: if a call enters before the previous one
         * resets the flag, compareAndSet fails and "overlap" is recorded, which breaks the ordered
         * assertions.
         */
        private final AtomicBoolean busy = new AtomicBoolean();

        public Recorder(BlockingQueue<Object> events) {
            this.events = events;
        }

        @Override
        protected void onStartup() {
            events.add("start " + getName());
        }

        @Override
        protected void onShutdown() {
            events.add("shutdown " + getName());
        }

        /**
         * 1 is boxed to Integer and reaches this method, not onNumber, because the exact type
         * wins.
         */
        @Receiver
        public void onInteger(ActorRef sender, Integer message) {
            events.add("integer " + message);
        }

        /**
         * 2L is a Long, which is a Number but not an Integer, so it lands here.
         */
        @Receiver
        public void onNumber(ActorRef sender, Number message) {
            events.add("number " + message);
        }

        @Receiver
        public void onText(ActorRef sender, String text) {
            if (!busy.compareAndSet(false, true)) {
                events.add("overlap");
            }
            events.add(text + " from " + sender.getName());
            busy.set(false);
        }

        /**
         * The thrown exception is expected to be logged as SEVERE by the BaseActor logger with a
         * message naming this method, not passed to unhandled.
         */
        @Receiver
        public void onBoolean(ActorRef sender, Boolean message) {
            throw new IllegalArgumentException("refused " + message);
        }

        /**
         * Gets 'c', a Character, because no receiver takes Character or one of its supertypes.
         */
        @Override
        protected void unhandled(ActorRef sender, Object message) {
            events.add("unhandled " + message);
        }
    }

    /**
     * Replies to a text with the same text, as itself.
     */
    public static class Echo extends Actor {
        @Receiver
        public void onText(ActorRef sender, String text) {
            sender.tell(text, getSelf());
        }
    }

    /**
     * Creates a child from inside, and records its reply.
     */
    public static class Parent extends Actor {
        private final BlockingQueue<Object> events;

        public Parent(BlockingQueue<Object> events) {
            this.events = events;
        }

        @Override
        protected void onStartup() {
            // Records whether find by its own name already returns the same reference as getSelf
            // during startup.
            events.add(getActorSystem().find(getName()).get() == getSelf());
        }

        @Receiver
        public void onText(ActorRef sender, String text) {
            // A null sender means the text came from outside through tell(message). The child Echo
            // replies with itself as sender, so that reply takes the else branch.
            if (sender == null) {
                getActorSystem().createActor(Echo.class, "child").tell(text, getSelf());
            } else {
                events.add(getName() + " got " + text + " from " + sender.getName());
            }
        }
    }

    /**
     * Takes a primitive constructor parameter.
     */
    public static class Numbered extends Actor {
        /**
         * A primitive int parameter: a boxed Integer argument matches it, but a Long does not.
         */
        private final int number;
        private final BlockingQueue<Object> events;

        public Numbered(int number, BlockingQueue<Object> events) {
            this.number = number;
            this.events = events;
        }

        @Override
        protected void onStartup() {
            events.add(getName() + " is " + number);
        }
    }

    /**
     * Its constructor throws, which createActor must report as IllegalStateException.
     */
    public static class Failing extends Actor {
        public Failing() {
            throw new IllegalArgumentException("cannot start");
        }
    }

    /**
     * Its receiver lacks the leading ActorRef parameter, so creation is expected to fail.
     */
    public static class Malformed extends Actor {
        @Receiver
        public void onText(String text) {
        }
    }

    /**
     * Two receivers take String, so creation is expected to fail.
     */
    public static class Duplicate extends Actor {
        @Receiver
        public void onText(ActorRef sender, String text) {
        }

        @Receiver
        public void onOtherText(ActorRef sender, String text) {
        }
    }

    /**
     * A caller's own strategy, keeping the pool it hands out.
     */
    private static final class SingleThreadStrategy implements ThreadingStrategy {
        /**
         * Holds the last pool it handed out, so tests can check isShutdown or awaitTermination
         * after stopping. Each call replaces it.
         */
        private ExecutorService executor;

        public ExecutorService getExecutorService() {
            executor = Executors.newSingleThreadExecutor();
            return executor;
        }
    }

    @After
    public void stopSystem() {
        system.stop();
    }

    @Test
    public void systemRunsOnEachThreadingStrategy() throws Exception {
        SingleThreadStrategy own = new SingleThreadStrategy();
        // The caller's own strategy comes last, so own.executor is the pool of the last system
        // built in the loop.
        List<ThreadingStrategy> strategies = Arrays.asList(new FixedThreadPoolStrategy(), new CachedThreadPoolStrategy(), own);
        for (ThreadingStrategy strategy : strategies) {
            // Stops the previous system first; on the first pass this is the field's default
            // system.
            system.stop();
            system = new ActorSystemFactory().setThreadingStrategy(strategy).create();
            system.createActor(Recorder.class, "recorder", events).tell(1);
            assertEquals("start recorder", next());
            assertEquals("integer 1", next());
            system.stop();
            assertEquals("shutdown recorder", next());
        }
        // Checks that stopping the system also shut down the pool supplied by the caller.
        assertTrue(own.executor.awaitTermination(5, TimeUnit.SECONDS));
    }

    @Test
    public void createdActorsHaveOwnNamesAndConstructorArguments() throws Exception {
        Set<String> names = new HashSet<String>();
        for (int i = 0; i < 5; i++) {
            // Without a name, the created actor gets a generated name starting with "Echo-"; the
            // set checks that five calls give five distinct names.
            String name = system.createActor(Echo.class).getName();
            assertTrue(name, name.startsWith("Echo-") && system.find(name).isPresent());
            names.add(name);
        }
        assertEquals(5, names.size());
        assertEquals("echo", system.createActor(Echo.class, "echo").getName());
        // 7 is boxed to Integer and matches the int parameter of Numbered.
        system.createActor(Numbered.class, "seven", 7, events);
        assertEquals("seven is 7", next());
    }

    @Test
    public void unbuildableActorsGiveIllegalStateException() {
        List<Class<? extends Actor>> broken = Arrays.<Class<? extends Actor>>asList(Failing.class, Malformed.class, Duplicate.class);
        for (Class<? extends Actor> type : broken) {
            try {
                system.createActor(type);
                fail(type.getSimpleName() + " was created");
            } catch (IllegalStateException expected) {
                // each of them is refused
            }
        }
        try {
            // 7L is a Long, and the int parameter is not widened to accept it. The failed creation
            // must leave nothing registered under "widened".
            system.createActor(Numbered.class, "widened", 7L, events);
            fail("a long argument matched an int parameter");
        } catch (IllegalStateException expected) {
            assertFalse(system.find("widened").isPresent());
        }
    }

    @Test
    public void messageGoesToExactTypeElseSupertypeElseUnhandledAfterStartup() throws Exception {
        // The handler watches BaseActor's logger for SEVERE records that carry a throwable. It is
        // removed in finally because loggers are shared across tests.
        Logger log = Logger.getLogger(BaseActor.class.getName());
        Handler failures = new Handler() {
            public void publish(LogRecord record) {
                if (record.getLevel() == Level.SEVERE && record.getThrown() != null) {
                    events.add("logged " + record.getMessage());
                }
            }

            public void flush() {
            }

            public void close() {
            }
        };
        log.addHandler(failures);
        try {
            ActorRef recorder = system.createActor(Recorder.class, "recorder", events);
            recorder.tell(1);
            recorder.tell(2L);
            recorder.tell(true);
            recorder.tell('c');
            assertEquals("start recorder", next());
            assertEquals("integer 1", next());
            assertEquals("number 2", next());
            // Only the Boolean message throws, so this event is the logged failure, and its
            // message names the receiver method.
            assertTrue(next().toString().contains("onBoolean"));
            assertEquals("unhandled c", next());
        } finally {
            log.removeHandler(failures);
        }
    }

    @Test
    public void receiverRepliesThroughSenderOneMessageAtATimeInOrder() throws Exception {
        // With a cached pool, work can run on many threads, so ordering here depends on the system
        // handling one message at a time per actor.
        system.stop();
        system = new ActorSystemFactory().setThreadingStrategy(new CachedThreadPoolStrategy()).create();
        ActorRef recorder = system.createActor(Recorder.class, "recorder", events);
        ActorRef echo = system.createActor(Echo.class, "echo");
        for (int i = 0; i < 100; i++) {
            // Each echo reply reaches the recorder with echo as sender, so onText should log "mN
            // from echo" in send order with no "overlap".
            echo.tell("m" + i, recorder);
        }
        // Startup is expected before any message is handled.
        assertEquals("start recorder", next());
        for (int i = 0; i < 100; i++) {
            assertEquals("m" + i + " from echo", next());
        }
    }

    @Test
    public void findGivesActorByNameOrAbsent() {
        ActorRef echo = system.createActor(Echo.class, "echo");
        // find must return the same reference instance that createActor returned.
        assertSame(echo, system.find("echo").get());
        assertFalse(system.find("nobody").isPresent());
    }

    @Test
    public void stoppedActorShutsDownAndDropsLaterMessages() throws Exception {
        ActorRef recorder = system.createActor(Recorder.class, "recorder", events);
        assertEquals("start recorder", next());
        recorder.stop();
        assertEquals("shutdown recorder", next());
        assertFalse(system.find("recorder").isPresent());
        // A message to a stopped actor is dropped, so no event should arrive within 200 ms.
        recorder.tell(1);
        assertNull(events.poll(200, TimeUnit.MILLISECONDS));
    }

    @Test
    public void stopShutsDownEveryActorThenCallsBackOnceAfterThePool() throws Exception {
        // Fifty runs to bring out timing races. On even runs one actor is stopped before the
        // system stops, and the test still expects five distinct shutdown events.
        for (int run = 0; run < 50; run++) {
            final SingleThreadStrategy strategy = new SingleThreadStrategy();
            ActorSystem stopping = new ActorSystemFactory().setThreadingStrategy(strategy).create();
            ActorRef last = null;
            for (int i = 0; i < 5; i++) {
                last = stopping.createActor(Recorder.class, null, events);
            }
            if (run % 2 == 0) {
                last.stop();
            }
            stopping.stopWithCallback(new ActorSystemStopCallback() {
                public void onStopped() {
                    // Records whether the pool was already shut down when the callback ran.
                    events.add("stopped, pool shut down: " + strategy.executor.isShutdown());
                }
            });
            Set<Object> shutdowns = new HashSet<Object>();
            // Skips start events and gathers shutdown events until the callback's "stopped" event
            // arrives.
            for (Object event = next(); !event.toString().startsWith("stopped"); event = next()) {
                if (event.toString().startsWith("shutdown Recorder-")) {
                    shutdowns.add(event);
                }
            }
            assertEquals(5, shutdowns.size());
            assertTrue(strategy.executor.awaitTermination(5, TimeUnit.SECONDS));
            // After the callback, no further event should be left, such as a late shutdown or a
            // second callback.
            assertTrue(events.isEmpty());
        }
        SingleThreadStrategy strategy = new SingleThreadStrategy();
        ActorSystem stopping = new ActorSystemFactory().setThreadingStrategy(strategy).create();
        ActorRef twice = stopping.createActor(Recorder.class, "twice", events);
        twice.stop();
        assertEquals("start twice", next());
        assertEquals("shutdown twice", next());
        // Waits for an empty task on the same single thread, so work queued there before it has
        // finished before stop is called again.
        strategy.executor.submit(new Runnable() {
            public void run() {
            }
        }).get();
        // A second stop on an already removed actor should add no second shutdown event; the next
        // event expected is the callback.
        twice.stop();
        stopping.stopWithCallback(new ActorSystemStopCallback() {
            public void onStopped() {
                events.add("stopped after a second stop");
            }
        });
        assertEquals("stopped after a second stop", next());
        system.stopWithCallback(new ActorSystemStopCallback() {
            public void onStopped() {
                events.add("stopped without actors");
            }
        });
        // poll has no timeout here, so with no actors the callback must already have run when
        // stopWithCallback returns.
        assertEquals("stopped without actors", events.poll());
    }

    private Object next() throws InterruptedException {
        // Waits at most five seconds and fails the test on timeout instead of blocking forever.
        Object event = events.poll(5, TimeUnit.SECONDS);
        assertNotNull("no event within 5 seconds", event);
        return event;
    }
}
