// Stand-in for the host's EntityTickEvent: only the members this mod calls.
package net.neoforged.neoforge.event.tick;

public class EntityTickEvent {
    public static class Post<T, U> {
    }
    public static class Pre<T, U> {
    }
}
