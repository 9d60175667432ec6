package net.evberio.drama;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Internal base Actor. Implements message processing and dispatching to available
 * methods.
 */
class BaseActor {
    private static final Logger LOGGER = LoggerFactory.getLogger(BaseActor.class);
    private static final String SIGNATURE_MISMATCH = "Method %s is annotated with @Receiver, but its signature is wrong. Should be void method(ActorRef, MessageType)";
    private static final String DUPLICATE_RECEIVER = "Cannot register method %s for %s, method %s is already registered for this message type";
    /**
     * receivers maps a message class to its method. It includes subclasses resolved at dispatch
     * time. unsupportedMessageClasses remembers misses, so the scan is not repeated.
     */
    protected final Collection<Method> allReceiverMethods;
    protected final Map<Class<?>, Method> receivers;
    protected final Set<Class<?>> unsupportedMessageClasses = new HashSet<Class<?>>();

    BaseActor() {
        receivers = new HashMap<Class<?>, Method>();
        allReceiverMethods = new ArrayList<Method>();
        // Runs in the constructor against the runtime subclass, so a malformed or duplicate
        // @Receiver makes construction throw.
        gatherReceivers();
    }

    /**
     * Called when no matching receiver method is found for message type
     *
     * @param sender  Sender actor reference
     * @param message Message instance
     */
    protected void unhandled(ActorRef sender, Object message) {
    }


    /**
     * Find a method matching message type. First trying
     * exact match and then if nothing is found scanning available methods for subclasses
     *
     * @param messageClass Message class to find method for.
     * @return Receiver method, or null if nothing is found
     */
    Method findReceiverMethod(Class<?> messageClass) {
        // Lookup order: exact or cached type first, then a known miss, then a scan for a supertype
        // receiver.
        Method receiver = null;
        if (receivers.containsKey(messageClass)) {
            receiver = receivers.get(messageClass);
        } else if (!unsupportedMessageClasses.contains(messageClass)) {
            receiver = findMethodForDescendantMessageType(messageClass);
            if (receiver == null) {
                unsupportedMessageClasses.add(messageClass);
            }
        }
        return receiver;
    }

    /**
     * Dispatch given message for processing
     *
     * @param message {@link net.evberio.drama.MessageWrapper} containing message and sender
     */
    void dispatchMessage(MessageWrapper message) {
        Class<?> messageClass = message.getMessage().getClass();
        Method receiver = findReceiverMethod(messageClass);
        if (receiver == null) {
            callUnhandledIgnoringFailures(message);
        } else {
            callReceiverIgnoringFailures(message, receiver);
        }
    }

    /**
     * Get type declared in method signature
     *
     * @param method Method to retrieve type for
     * @return Type of message declared in method signature
     */
    private static Class<?> getDeclaredMessageType(Method method) {
        // Index 1 is only valid after isSignatureMatchesReceiver has accepted the method.
        return method.getParameterTypes()[1];
    }

    /**
     * Check method signature. Only two parameters are allowed, first should be
     * {@link net.evberio.drama.ActorRef}, and second would be a type of message
     *
     * @param method Method to check signature
     * @return true if matching, false otherwise
     */
    private static boolean isSignatureMatchesReceiver(Method method) {
        // Only the parameter count and the first parameter type are checked. The return type is
        // not.
        return method.getParameterTypes().length == 2 &&
                method.getParameterTypes()[0].equals(ActorRef.class);
    }

    /**
     * Finds all methods annotated using @Receiver
     */
    private void gatherReceivers() {
        // getMethods returns only public methods, including inherited ones. Non-public annotated
        // methods are ignored, and Actor.onSystemMessage is registered for SystemMessage.
        for (Method method : this.getClass().getMethods()) {
            if (method.isAnnotationPresent(Receiver.class)) {
                addMatchingMethod(method);
            }
        }
    }

    /**
     * Finds a method with parameter class being a supertype of given message class
     *
     * @param messageActualType Message type to find accepting method
     * @return {@link java.lang.reflect.Method} matching method or null of nothing is found
     */
    private Method findMethodForDescendantMessageType(Class<?> messageActualType) {
        // The first assignable receiver wins. getMethods gives no order, so when two supertypes
        // match, which one is chosen is not fixed.
        for (Method method : allReceiverMethods) {
            Class<?> messageDeclaredType = getDeclaredMessageType(method);
            if (messageDeclaredType.isAssignableFrom(messageActualType)) {
                // Caching under the actual type makes the next message of this class an exact hit.
                cacheMethodByMessageType(method, messageActualType);
                return method;
            }
        }
        return null;
    }

    /**
     * Adds method to map, referenced via message type, allowing fast future look ups
     *
     * @param method              Method to cache
     * @param messageDeclaredType Message type
     */
    private void cacheMethodByMessageType(Method method, Class<?> messageDeclaredType) {
        // Two receivers declaring the same message type make construction fail.
        if (receivers.containsKey(messageDeclaredType)) {
            throw new IllegalStateException(String.format(DUPLICATE_RECEIVER, method.getName(),
                    messageDeclaredType.getCanonicalName(), receivers.get(messageDeclaredType).getName()));
        }
        receivers.put(messageDeclaredType, method);
    }

    /**
     * Add method to both {@link net.evberio.drama.BaseActor#receivers} map (caching
     * methods for given message type) and {@link net.evberio.drama.BaseActor#allReceiverMethods} list, storing
     * all receiver methods
     *
     * @param method Method to add
     */
    private void addMatchingMethod(Method method) {
        if (isSignatureMatchesReceiver(method)) {
            cacheMethodByMessageType(method, getDeclaredMessageType(method));
            allReceiverMethods.add(method);
        } else {
            throw new IllegalStateException(String.format(SIGNATURE_MISMATCH, method.getName()));
        }
    }

    private void callReceiverIgnoringFailures(MessageWrapper message, Method receiver) {
        try {
            // Exceptions thrown by a receiver are logged, and the message counts as consumed.
            receiver.invoke(this, message.getSender(), message.getMessage());
        } catch (Exception e) {
            LOGGER.error("Receiver {} of {} failed", receiver.getName(), this, e);
        }
    }

    private void callUnhandledIgnoringFailures(MessageWrapper message) {
        try {
            unhandled(message.getSender(), message.getMessage());
        } catch (Exception e) {
            LOGGER.error("unhandled of {} failed", this, e);
        }
    }
}
