// Stand-in for the host's ChunkWatchEvent: only the members this mod calls.
package net.neoforged.neoforge.event.level;

public class ChunkWatchEvent {
}
