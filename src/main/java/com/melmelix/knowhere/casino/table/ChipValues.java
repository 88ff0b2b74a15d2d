package com.melmelix.knowhere.casino.table;

import com.melmelix.ironman.lab.computer.LabComputerRegistry;
import com.melmelix.registry.ModItems;

import java.util.Arrays;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * The casino's chip ladder: six chip tiers, each backed by an item, from
 * Iron (cheapest by default) up to Uru. Holds the default face values, the
 * chip colours, and the helpers that turn items into chips and back.
 */
public final class ChipValues {
    private ChipValues() {}

    /** The six denominations — positions in every array below. */
    public static final int COUNT = 6;
    public static final int IRON = 0, EMERALD = 1, DIAMOND = 2,
            NETHERITE = 3, VIBRANIUM = 4, URU = 5;

    /** Highest face value a single chip may have. */
    public static final int MAX_VALUE = 10_000;

    /** Default face values, Iron 1 up to Uru 250. */
    public static final int[] DEFAULTS = {1, 5, 10, 50, 100, 250};

    /** FACE — the chip body colour per tier; STRIPE — the accent colour per
     *  tier. Both as ARGB ints. */
    public static final int[] FACE = {-2564896, -13651878, -11544352, -14014928, -8761392, -3563456};
    public static final int[] STRIPE = {-9801608, -1509144, -1, -5207984, -2043649, -10864104};

    /** Chip ids in ladder order. */
    public static final String[] IDS = {"iron", "emerald", "diamond", "netherite", "vibranium", "uru"};

    /**
     * Maps a tier index to its backing item. Any index outside 0..5, including negatives, falls
     * through to iron ingots.
     */
    public static Item item(int chip) {
        return switch (chip) {
            case NETHERITE -> Items.NETHERITE_INGOT;
            case VIBRANIUM -> LabComputerRegistry.VIBRANIUM_INGOT.get();
            case URU -> ModItems.URU_INGOT.get();
            case DIAMOND -> Items.DIAMOND;
            case EMERALD -> Items.EMERALD;
            default -> Items.IRON_INGOT;
        };
    }

    /** Defaults as a fresh array (callers may mutate the returned copy). */
    public static int[] defaults() { return DEFAULTS.clone(); }

    /** A usable {@value #COUNT}-entry ladder: every value in 1..{@link #MAX_VALUE},
     *  and Uru strictly above Vibranium. */
    public static boolean valid(int[] values) {
        if (values == null || values.length != COUNT) return false;
        for (int v : values) if (v <= 0 || v > MAX_VALUE) return false;
        return values[URU] > values[VIBRANIUM];
    }

    /** The smallest chip value, or 1 if there are none. */
    public static int smallest(int[] values) {
        // An empty array yields 1. A null array is not handled and fails.
        return Arrays.stream(values).min().orElse(1);
    }

    /** Total chip value of a set, summed as a long. Negative counts count as
     *  zero; a short {@code counts} array is tolerated. */
    public static long worth(int[] counts, int[] values) {
        long total = 0;
        // Iterating stops at the shorter of counts and COUNT, so a short counts array never reads
        // out of bounds. The values array must still hold COUNT entries.
        for (int i = 0; i < COUNT && i < counts.length; i++)
            total += (long) Math.max(0, counts[i]) * values[i];
        return total;
    }

    public static boolean has(ServerPlayer player, int[] counts) {
        // Creative-mode players always pass, whatever the counts.
        if (player.getAbilities().instabuild) return true;
        for (int i = 0; i < COUNT && i < counts.length; i++)
            if (counts[i] > 0 && player.getInventory().countItem(item(i)) < counts[i]) return false;
        return true;
    }

    /** Pull the chips out of inventory. Returns the buy-in value in chips,
     *  or {@code -1} when the player can't cover it. */
    public static long buyIn(ServerPlayer player, int[] counts, int[] values) {
        if (!has(player, counts)) return -1;
        // Creative players pay nothing but still get the full worth returned.
        if (!player.getAbilities().instabuild) {
            for (int i = 0; i < COUNT && i < counts.length; i++) {
                if (counts[i] <= 0) continue;
                Item it = item(i);
                // Removes up to counts[i] matching items. Crafting slots are passed along, so
                // chips in the 2x2 grid can be taken too.
                player.getInventory().clearOrCountMatchingItems(
                        s -> s.is(it), counts[i], player.inventoryMenu.getCraftSlots());
            }
            // Pushes the changed inventory to the client once, after all tiers are removed.
            player.inventoryMenu.broadcastChanges();
        }
        return worth(counts, values);
    }

    /** Represent a chip value as a pile of chips: the biggest denomination
     *  that fits, then the next on the remainder, and so on. */
    public static int[] split(long chips, int[] values) {
        int[] out = new int[COUNT];
        if (chips <= 0) return out;
        Integer[] order = {0, 1, 2, 3, 4, 5};
        // Sorts tiers by value, highest first, so the greedy split does not depend on ladder
        // order. With equal values the sort is stable, so the lower index is taken first.
        Arrays.sort(order, (a, b) -> Integer.compare(values[b], values[a]));
        long left = chips;
        for (int i : order) {
            long n = left / values[i];
            // Caps each count at half of Integer.MAX_VALUE, leaving headroom for the later
            // round-up increment. When capped, left is still reduced by the full n, so the excess
            // is silently lost.
            out[i] = (int) Math.min((long) Integer.MAX_VALUE / 2, n);
            left -= n * values[i];
        }
        // A leftover under the smallest chip is rounded up to one more of
        // that chip when it is at least half its value, otherwise dropped.
        if (left > 0) {
            // This is the tier with the smallest value after sorting. For example, with Iron = 4 a
            // leftover of 2 adds one Iron and a leftover of 1 is dropped.
            int floor = order[COUNT - 1];
            if (left * 2 >= values[floor]) out[floor]++;
        }
        return out;
    }

    /** Convert a remaining chip value back into counted item stacks and give
     *  them to the player, dropping what doesn't fit. Returns the chip
     *  breakdown that was paid out. */
    public static int[] cashOut(ServerPlayer player, long chips, int[] values) {
        // The round-up in split can pay out slightly more than chips.
        int[] counts = split(chips, values);
        for (int t = 0; t < COUNT; t++) {
            int n = counts[t];
            while (n > 0) {
                // Stacks are built in slices of at most 64, so no stack is made beyond the usual
                // item limit.
                int slice = Math.min(n, 64);
                n -= slice;
                ItemStack s = new ItemStack(item(t), slice);
                player.getInventory().add(s);
                // add() shrinks the stack by whatever fits. Any remainder is dropped at the player
                // instead of being lost.
                if (!s.isEmpty()) player.drop(s, false);
            }
        }
        player.inventoryMenu.broadcastChanges();
        return counts;
    }

    /** A bankroll shown as piles per denomination, filled from the most
     *  valuable down and capped at 999 per pile. Unlike {@link #split}, a
     *  leftover below the smallest chip is never rounded up. */
    public static int[] stackOf(long chips, int[] values) {
        int[] out = new int[COUNT];
        Integer[] order = {0, 1, 2, 3, 4, 5};
        Arrays.sort(order, (a, b) -> Integer.compare(values[b], values[a]));
        long left = Math.max(0, chips);
        for (int i : order) {
            long n = left / values[i];
            // Only the displayed pile is capped at 999. left is reduced by the full n, so value
            // beyond the cap is not passed down to smaller tiers.
            out[i] = (int) Math.min(999, n);
            left -= n * values[i];
        }
        return out;
    }
}
