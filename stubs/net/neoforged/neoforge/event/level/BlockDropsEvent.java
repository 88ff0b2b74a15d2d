// Stand-in for the host's BlockDropsEvent: only the members this mod calls.
package net.neoforged.neoforge.event.level;

public class BlockDropsEvent {
}
