/*
 * Exposes the player's accessory attachment to vanilla menus as a one-slot Container. Every read
 * goes through AccessorySlot.get and every write through AccessorySlot.set, so the container keeps
 * no copy of the stack and setChanged has nothing to flush. Index 0 is the only live slot: other
 * indices read as empty and writes to them are ignored.
 */
package com.melmelix.accessory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * A 1-slot {@link Container} backed by the player's persistent {@code ACCESSORY}
 * attachment.
 */
public final class AccessoryContainer implements Container {
    private final Player player;

    public AccessoryContainer(Player player) {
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
        return AccessorySlot.get(player).isEmpty();
    }

    @Override
    public ItemStack getItem(int slot) {
        return slot == 0 ? AccessorySlot.get(player) : ItemStack.EMPTY;
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        ItemStack stack = getItem(slot);
        if (stack.isEmpty() || amount <= 0) return ItemStack.EMPTY;
        // split shrinks the stack held by the attachment in place. For example, with one item
        // stored, removeItem(0, 1) returns it and leaves a zero-count stack, which is then
        // replaced by ItemStack.EMPTY. removeItem(0, 0) returns EMPTY and leaves the slot
        // untouched.
        ItemStack removed = stack.split(amount);
        if (stack.isEmpty()) AccessorySlot.set(player, ItemStack.EMPTY);
        return removed;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        // The stack is read before the slot is cleared, so the caller receives the item that was
        // removed.
        ItemStack stack = getItem(slot);
        if (slot == 0) AccessorySlot.set(player, ItemStack.EMPTY);
        return stack;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        if (slot == 0) AccessorySlot.set(player, stack);
    }

    @Override
    public int getMaxStackSize() {
        return 1;
    }

    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        return slot == 0 && AccessorySlot.accepts(player, stack);
    }

    @Override
    public void setChanged() {
        // The attachment is the state itself — nothing to flush.
    }

    @Override
    public boolean stillValid(Player player) {
        return true;
    }

    @Override
    public void clearContent() {
        AccessorySlot.set(player, ItemStack.EMPTY);
    }
}
