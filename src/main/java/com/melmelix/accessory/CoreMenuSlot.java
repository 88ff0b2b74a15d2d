package com.melmelix.accessory;

import com.melmelix.MelmeLixMod;
import com.mojang.datafixers.util.Pair;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentEffectComponents;
import net.minecraft.world.item.enchantment.EnchantmentHelper;

/**
 * The core slot as shown in a menu. Its empty icon switches to a locked
 * variant while a bond keeps the slot closed.
 */
public class CoreMenuSlot extends Slot {
    /**
     * Position of the slot in the survival inventory menu.
     */
    public static final int X = 77;
    public static final int Y = 8;
    /** Position in the creative inventory. */
    public static final int CREATIVE_X = 127;
    public static final int CREATIVE_Y = 20;

    public static final ResourceLocation EMPTY_ICON =
            MelmeLixMod.id("item/empty_slot_core");
    public static final ResourceLocation LOCKED_ICON =
            MelmeLixMod.id("item/empty_slot_core_locked");

    private final Player owner;

    public CoreMenuSlot(CoreContainer container, int x, int y) {
        // Slot index 0 is the only index CoreContainer reads or writes.
        super(container, 0, x, y);
        this.owner = container.player();
    }

    public Player owner() {
        return owner;
    }

    @Override
    public boolean mayPlace(ItemStack stack) {
        // Checks CoreSlot's rules directly, so placing is refused while a bond keeps the slot
        // closed.
        return CoreSlot.accepts(owner, stack);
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

    /**
     * Mirrors vanilla's armour rule: an item that prevents armour changes
     * can't be taken out, except in creative.
     */
    @Override
    public boolean mayPickup(Player player) {
        ItemStack stack = getItem();
        // An empty slot never blocks pickup, even with the enchantment check skipped.
        if (!stack.isEmpty()
                && !player.isCreative()
                && EnchantmentHelper.has(stack, EnchantmentEffectComponents.PREVENT_ARMOR_CHANGE)) {
            return false;
        }
        return super.mayPickup(player);
    }

    /** The empty-slot icon: locked while the slot is closed, plain otherwise. */
    @Override
    public Pair<ResourceLocation, ResourceLocation> getNoItemIcon() {
        // The icon is chosen on every call, so it changes as soon as a bond opens or closes the
        // slot.
        return Pair.of(InventoryMenu.BLOCK_ATLAS,
                CoreSlot.closed(owner) ? LOCKED_ICON : EMPTY_ICON);
    }
}
