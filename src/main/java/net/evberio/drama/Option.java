package net.evberio.drama;

import java.util.NoSuchElementException;

/**
 * A value that may be absent, returned instead of null.
 *
 * @param <T> Type of the value
 */
public final class Option<T> {
    private static final Option<?> ABSENT = new Option<Object>(null);

    private final T value;

    private Option(T value) {
        this.value = value;
    }

    /**
     * Wrap a value that may be null.
     *
     * @param value Value to wrap, or null
     * @param <T>   Type of the value
     * @return An option holding the value, or {@link #absent()} if it is null
     */
    public static <T> Option<T> of(T value) {
        return value == null ? Option.<T>absent() : new Option<T>(value);
    }

    /**
     * Get an option holding no value.
     *
     * @param <T> Type of the value
     * @return An absent option
     */
    @SuppressWarnings("unchecked")
    public static <T> Option<T> absent() {
        return (Option<T>) ABSENT;
    }

    /**
     * Check if a value is present.
     *
     * @return true if this option holds a value, false otherwise
     */
    public boolean isPresent() {
        return value != null;
    }

    /**
     * Get the value.
     *
     * @return The value held by this option
     * @throws java.util.NoSuchElementException if the option is absent
     */
    public T get() {
        if (value == null) {
            throw new NoSuchElementException("Option is absent");
        }
        return value;
    }
}
