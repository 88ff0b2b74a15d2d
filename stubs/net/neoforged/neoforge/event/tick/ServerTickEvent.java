// Stand-in for the host's ServerTickEvent: only the members this mod calls.
package net.neoforged.neoforge.event.tick;

public class ServerTickEvent {
    public static class Post<T, U> {
    }
}
