package com.melmelix.options;

/**
 * Where a {@link OptionScope#CLIENT} option's value actually lives.
 *
 * @param <T> the option's value type
 */
public interface ClientBackend<T> {
    /** The stored value, or {@code null} if absent or unreadable. */
    T read();

    /** Persist a new value. */
    void write(T value);
}
