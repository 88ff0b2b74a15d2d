package com.melmelix.item;

import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.ItemStack;

/**
 * Saving stacks that may not fit the item codec: an empty stack cannot be saved at all, and a
 * stack counts 1..99 at most. Stacks kept in lists (refunds, kept items, reserves) can be merged
 * past that, so they are split into pieces that save.
 */
public final class SafeStacks {

    /** The most items one saved stack may hold. */
    private static final int CODEC_MAX = 99;

    private SafeStacks() {}

    /** The largest count a single stack of this kind is handed out or saved with. */
    public static int cap(ItemStack kind) {
        return Math.max(1, Math.min(CODEC_MAX, kind.getMaxStackSize()));
    }

    /** Saves {@code stack} into {@code list}, split into pieces of at most {@link #cap}; empty stacks are skipped. */
    public static void saveInto(ListTag list, ItemStack stack, HolderLookup.Provider registries) {
        if (stack == null || stack.isEmpty()) return;
        int cap = cap(stack);
        for (int n = stack.getCount(); n > 0; n -= cap) {
            list.add(stack.copyWithCount(Math.min(n, cap)).save(registries));
        }
    }

    /** Adds {@code stack} to a like stack in {@code into}, past the stack limit if need be, else as a new copy. */
    public static void mergeInto(List<ItemStack> into, ItemStack stack) {
        if (stack == null || stack.isEmpty()) return;
        for (ItemStack s : into) {
            if (ItemStack.isSameItemSameComponents(s, stack)) {
                s.grow(stack.getCount());
                return;
            }
        }
        into.add(stack.copy());
    }
}
