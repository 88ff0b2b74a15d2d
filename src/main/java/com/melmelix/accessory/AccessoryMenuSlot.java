package com.melmelix.accessory;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentEffectComponents;
import net.minecraft.world.item.enchantment.EnchantmentHelper;

/**
 * Menu slot for the player's {@link AccessoryContainer}; holds a single item that
 * {@link AccessorySlot#accepts} allows.
 */
public class AccessoryMenuSlot extends Slot {

    /** Slot position in the regular inventory menu. */
    public static final int X = 77;
    /**
     * Position in the regular inventory menu.
     */
    public static final int Y = 44;

    /** Slot position in the creative inventory. */
    public static final int CREATIVE_X = 16;
    /**
     * Position in the creative inventory.
     */
    public static final int CREATIVE_Y = 24;

    private final Player owner;  // passed to AccessorySlot.accepts

    public AccessoryMenuSlot(AccessoryContainer accessory, int x, int y) {
        super(accessory, 0, x, y);
        // The container's player is kept so placement checks judge the slot's owner, not whoever
        // is clicking.
        this.owner = accessory.player();
    }

    @Override
    public boolean mayPlace(ItemStack stack) {
        return AccessorySlot.accepts(owner, stack);
    }

    @Override
    public int getMaxStackSize() {
        return 1;
    }

    @Override
    public int getMaxStackSize(ItemStack stack) {
        // Capped at one whatever the stack's own maximum.
        return 1;
    }

    @Override
    public boolean mayPickup(Player player) {
        // Honor Curse of Binding outside creative, like vanilla armor slots do.
        ItemStack stack = getItem();
        // PREVENT_ARMOR_CHANGE is the Curse of Binding effect.
        if (!stack.isEmpty() && !player.isCreative() && EnchantmentHelper.has(stack, EnchantmentEffectComponents.PREVENT_ARMOR_CHANGE)) {
            return false;
        }
        return super.mayPickup(player);
    }
}
