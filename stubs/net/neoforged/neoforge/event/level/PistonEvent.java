// Stand-in for the host's PistonEvent: only the members this mod calls.
package net.neoforged.neoforge.event.level;

public class PistonEvent {
    public static class Pre<T, U> {
    }
}
