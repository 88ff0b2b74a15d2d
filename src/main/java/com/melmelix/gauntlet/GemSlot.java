/*
 * Inventory slot that holds at most one gem, and only a GemItem whose type matches the slot's own.
 */
package com.melmelix.gauntlet;

import net.minecraft.world.Container;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/** A gauntlet socket that only accepts the gem of its own type. */
public class GemSlot extends Slot {

    private final GemType type;

    public GemSlot(Container container, int index, int x, int y, GemType type) {
        super(container, index, x, y);
        this.type = type;
    }

    public GemType type() {
        return type;
    }

    @Override
    public boolean mayPlace(ItemStack stack) {
        // Non-gem items and gems of any other type are refused.
        return stack.getItem() instanceof GemItem gem && gem.type() == type;
    }

    @Override
    public int getMaxStackSize() {
        // Caps the socket at one gem, whatever the stack's own limit.
        return 1;
    }
}
