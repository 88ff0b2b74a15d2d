// Stand-in for the host's ItemCost: only the members this mod calls.
package net.minecraft.world.item.trading;

public class ItemCost {
}
