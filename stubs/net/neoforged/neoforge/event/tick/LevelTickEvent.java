// Stand-in for the host's LevelTickEvent: only the members this mod calls.
package net.neoforged.neoforge.event.tick;

public class LevelTickEvent {
    public static class Post<T, U> {
    }
}
