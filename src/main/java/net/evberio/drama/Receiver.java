package net.evberio.drama;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks method as receiver for Drama Actor.
 * <p/>
 * Method should have signature of (ActorRef, MessageType), MessageType being any desired
 * type of message this method should receive.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Receiver {
}
