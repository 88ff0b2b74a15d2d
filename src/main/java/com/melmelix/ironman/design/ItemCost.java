/*
 * Pairs an item registry id with a count to form one line of a cost, and rejects bad values at
 * construction. times and scaled return new instances rather than changing one. merge sums several
 * cost lists by item id. The string constants are the item ids that the cost tables are built
 * from.
 */
package com.melmelix.ironman.design;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public record ItemCost(String itemId, int count) {

    public static final String IRON = "minecraft:iron_ingot";
    public static final String GOLD = "minecraft:gold_ingot";
    public static final String COPPER = "minecraft:copper_ingot";
    public static final String DIAMOND = "minecraft:diamond";
    public static final String REDSTONE = "minecraft:redstone";
    public static final String QUARTZ = "minecraft:quartz";
    public static final String TNT = "minecraft:tnt";
    public static final String GLOWSTONE = "minecraft:glowstone_dust";
    public static final String FIRE_CHARGE = "minecraft:fire_charge";
    public static final String GLASS_PANE = "minecraft:glass_pane";
    public static final String TITANIUM = "melmelix:titanium_ingot";
    public static final String CHIP = "melmelix:electronic_chip";
    public static final String WIRING = "melmelix:copper_wiring";
    public static final String GAS = "melmelix:deuterium_canister";
    public static final String OXYGEN_TANK = "melmelix:oxygen_tank";

    /**
     * A null or empty id and a negative count are rejected, but a count of zero is allowed; merge
     * later drops zero counts.
     */
    public ItemCost {
        if (itemId == null || itemId.isEmpty()) throw new IllegalArgumentException("an item cost needs an item id");
        if (count < 0) throw new IllegalArgumentException("negative count for " + itemId);
    }

    public static ItemCost of(String itemId, int count) {
        return new ItemCost(itemId, count);
    }

    public Item item() {
        // Resolves the id through the game's item registry on every call rather than caching the
        // item.
        return BuiltInRegistries.ITEM.get(ResourceLocation.parse(itemId));
    }

    public ItemCost times(int times) {
        // A negative factor, or a product that overflows int into a negative value, makes the
        // constructor throw.
        return new ItemCost(itemId, count * times);
    }

    public ItemCost scaled(double k) {
        // Rounds up, but first subtracts a small epsilon so that floating error just above a whole
        // number is not pushed up. For example, 3 × 1.2 = 3.6 gives 4, while 6.0000001 stays 6.
        return new ItemCost(itemId, (int) Math.ceil(count * k - 1.0e-6));
    }

    @SafeVarargs
    public static List<ItemCost> merge(List<ItemCost>... lists) {
        // The LinkedHashMap keeps ids in first-seen order and sums duplicates, so [2 iron, 1 gold]
        // and [3 iron] give [5 iron, 1 gold]. Zero counts are skipped entirely.
        Map<String, Integer> sum = new LinkedHashMap<>();
        for (List<ItemCost> list : lists)
            for (ItemCost c : list)
                if (c.count > 0) sum.merge(c.itemId, c.count, Integer::sum);
        List<ItemCost> out = new ArrayList<>(sum.size());
        sum.forEach((id, n) -> out.add(new ItemCost(id, n)));
        return out;
    }

    /**
     * Scales and rounds up each entry on its own, and does not combine entries that share an id.
     */
    public static List<ItemCost> scaled(List<ItemCost> list, double k) {
        List<ItemCost> out = new ArrayList<>(list.size());
        for (ItemCost c : list) out.add(c.scaled(k));
        return out;
    }

    @Override
    public String toString() {
        return count + " " + itemId;
    }
}
