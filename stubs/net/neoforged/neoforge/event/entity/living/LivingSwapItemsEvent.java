// Stand-in for the host's LivingSwapItemsEvent: only the members this mod calls.
package net.neoforged.neoforge.event.entity.living;

public class LivingSwapItemsEvent {
}
