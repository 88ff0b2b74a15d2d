// Stand-in for the host's ItemTooltipEvent: only the members this mod calls.
package net.neoforged.neoforge.event.entity.player;

public class ItemTooltipEvent {
}
