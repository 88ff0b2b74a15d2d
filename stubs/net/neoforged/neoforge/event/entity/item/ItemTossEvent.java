// Stand-in for the host's ItemTossEvent: only the members this mod calls.
package net.neoforged.neoforge.event.entity.item;

public class ItemTossEvent {
}
