package net.evberio.drama.example;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.evberio.drama.Actor;
import net.evberio.drama.ActorRef;
import net.evberio.drama.ActorSystem;
import net.evberio.drama.ActorSystemFactory;
import net.evberio.drama.ActorSystemStopCallback;
import net.evberio.drama.Receiver;

/**
 * Example: each word given on the command line goes to an echo actor, which replies in capitals to
 * a printer actor; then the system stops.
 */
public final class EchoExample {
    private EchoExample() {
    }

    /**
     * Replies to each word with the word in capitals, as itself.
     */
    public static class Echo extends Actor {
        /**
         * Reply to the sender of a word.
         *
         * @param sender Sender {@link net.evberio.drama.ActorRef}
         * @param word   Word to echo
         */
        @Receiver
        public void onWord(ActorRef sender, String word) {
            sender.tell(word.toUpperCase(), getSelf());
        }
    }

    /**
     * Prints each reply it gets and counts it down.
     */
    public static class Printer extends Actor {
        private final CountDownLatch replies;

        public Printer(CountDownLatch replies) {
            this.replies = replies;
        }

        /**
         * Print a reply.
         *
         * @param sender Actor that replied
         * @param reply  The reply
         */
        @Receiver
        public void onReply(ActorRef sender, String reply) {
            System.out.println(getName() + " got " + reply + " from " + sender.getName());
            replies.countDown();
        }
    }

    /**
     * Run the example.
     *
     * @param args Words to send
     * @throws InterruptedException if interrupted while waiting for the replies
     */
    public static void main(String[] args) throws InterruptedException {
        ActorSystem system = new ActorSystemFactory().create();
        CountDownLatch replies = new CountDownLatch(args.length);
        ActorRef printer = system.createActor(Printer.class, "printer", replies);
        ActorRef echo = system.createActor(Echo.class);
        for (String word : args) {
            echo.tell(word, printer);
        }
        if (!replies.await(10, TimeUnit.SECONDS)) {
            System.out.println("Missing " + replies.getCount() + " replies");
        }
        system.stopWithCallback(new ActorSystemStopCallback() {
            public void onStopped() {
                System.out.println("Actor system stopped");
            }
        });
    }
}
