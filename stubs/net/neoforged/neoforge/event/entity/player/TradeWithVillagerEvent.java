// Stand-in for the host's TradeWithVillagerEvent: only the members this mod calls.
package net.neoforged.neoforge.event.entity.player;

public class TradeWithVillagerEvent {
}
