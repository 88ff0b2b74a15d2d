// Stand-in for the host's PlayerTickEvent: only the members this mod calls.
package net.neoforged.neoforge.event.tick;

public class PlayerTickEvent {
    public static class Post<T, U> {
    }
}
