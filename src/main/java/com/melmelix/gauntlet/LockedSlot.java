package com.melmelix.gauntlet;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * An inventory slot shown but shut: nothing can be put in or taken out. Holds the item whose
 * panel is open, so it can't be moved while its menu is up.
 */
public class LockedSlot extends Slot {

    public LockedSlot(Container container, int index, int x, int y) {
        super(container, index, x, y);
    }

    @Override
    public boolean mayPlace(ItemStack stack) {
        return false;
    }

    @Override
    public boolean mayPickup(Player player) {
        return false;
    }
}
