// Stand-in for the host's BlockEvent: only the members this mod calls.
package net.neoforged.neoforge.event.level;

public class BlockEvent {
    public static class BreakEvent {
    }
}
