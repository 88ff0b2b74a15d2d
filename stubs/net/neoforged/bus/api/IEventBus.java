// Stand-in for the host's IEventBus: only the members this mod calls.
package net.neoforged.bus.api;

import java.util.function.Consumer;

public interface IEventBus {
    <T extends Event> void addListener(Consumer<T> listener);

    <T extends Event> void addListener(EventPriority priority, Consumer<T> listener);

    <T extends Event> void addListener(Class<T> eventType, Consumer<T> listener);

    /** An instance: its non-static @SubscribeEvent methods; a Class: its static ones. */
    void register(Object target);

    <T extends Event> T post(T event);
}
