// Stand-in for the host's ItemFishedEvent: only the members this mod calls.
package net.neoforged.neoforge.event.entity.player;

public class ItemFishedEvent {
}
