package com.melmelix.accessory;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentEffectComponents;
import net.minecraft.world.item.enchantment.EnchantmentHelper;

/**
 * Menu slot for the player's {@link CapeContainer}; holds a single cape or elytra that
 * {@link CapeSlot#accepts} allows.
 */
public class CapeMenuSlot extends Slot {

    public CapeMenuSlot(CapeContainer cape, int x, int y) {
        // Slot index 0 is the only index CapeContainer reads or writes.
        super(cape, 0, x, y);
    }

    @Override
    public boolean mayPlace(ItemStack stack) {
        return CapeSlot.accepts(stack);
    }

    @Override
    public int getMaxStackSize() {
        return 1;
    }

    @Override
    public int getMaxStackSize(ItemStack stack) {
        // One item at most, whatever the stack's own maximum.
        return 1;
    }

    @Override
    public boolean mayPickup(Player player) {
        // Honor Curse of Binding outside creative, like vanilla armor slots do.
        ItemStack stack = getItem();
        if (!stack.isEmpty() && !player.isCreative()
                && EnchantmentHelper.has(stack, EnchantmentEffectComponents.PREVENT_ARMOR_CHANGE)) {
            return false;
        }
        return super.mayPickup(player);
    }
}
