// Stand-in for the host's ChunkEvent: only the members this mod calls.
package net.neoforged.neoforge.event.level;

public class ChunkEvent {
    public static class Load {
    }
}
