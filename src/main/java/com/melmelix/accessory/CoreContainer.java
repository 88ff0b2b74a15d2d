package com.melmelix.accessory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * A one-slot {@link Container} that reads and writes directly through
 * {@link CoreSlot}, so the core slot can be shown in a menu. Nothing is stored
 * here; the player's attachment holds the item.
 */
public final class CoreContainer implements Container {
    /**
     * The player whose attachment backs the single slot; every read and write goes through
     * CoreSlot for this player.
     */
    private final Player player;

    public CoreContainer(Player player) {
        this.player = player;
    }

    public Player player() {
        return player;
    }

    @Override
    public int getContainerSize() {
        return 1;
    }

    @Override
    public boolean isEmpty() {
        return CoreSlot.get(player).isEmpty();
    }

    @Override
    public ItemStack getItem(int index) {
        return index == 0 ? CoreSlot.get(player) : ItemStack.EMPTY;
    }

    @Override
    public ItemStack removeItem(int index, int amount) {
        ItemStack stack = getItem(index);
        // Refusing a non-positive amount keeps split from being called with zero or less.
        if (stack.isEmpty() || amount <= 0) return ItemStack.EMPTY;
        ItemStack taken = stack.split(amount);
        // split shrinks the worn stack in place, so once it is used up the attachment is set to
        // EMPTY explicitly.
        if (stack.isEmpty()) CoreSlot.set(player, ItemStack.EMPTY);
        return taken;
    }

    @Override
    public ItemStack removeItemNoUpdate(int index) {
        ItemStack stack = getItem(index);
        // Any index other than 0 returns EMPTY and leaves the slot untouched.
        if (index == 0) CoreSlot.set(player, ItemStack.EMPTY);
        return stack;
    }

    @Override
    public void setItem(int index, ItemStack stack) {
        if (index == 0) CoreSlot.set(player, stack);
    }

    @Override
    public int getMaxStackSize() {
        return 1;
    }

    @Override
    public boolean canPlaceItem(int index, ItemStack stack) {
        return index == 0 && CoreSlot.accepts(player, stack);
    }

    @Override
    public void setChanged() {
        // The attachment holds the item; nothing to mark dirty here.
    }

    @Override
    public boolean stillValid(Player other) {
        // Always valid, since the container lives on the player rather than on a block that could
        // go away.
        return true;
    }

    @Override
    public void clearContent() {
        CoreSlot.set(player, ItemStack.EMPTY);
    }
}
