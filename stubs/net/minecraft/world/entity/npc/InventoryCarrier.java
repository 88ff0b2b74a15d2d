// Stand-in for the host's InventoryCarrier: only the members this mod calls.
package net.minecraft.world.entity.npc;

import net.minecraft.world.SimpleContainer;

public interface InventoryCarrier {
    SimpleContainer getInventory();
}
