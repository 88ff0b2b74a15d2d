/*
 * Defines the common shape of a suit fitting bought in tiers: each tier has a list of item costs
 * and a research entry, and any tier number is clamped into 1..maxTier before lookup. Cost tables
 * are multiplied by COST_SCALE once, through scaledTable. byId tries Attachment.byId first and
 * falls back to Passive.byId only when that returns null.
 */
package com.melmelix.ironman.design;

import java.util.ArrayList;
import java.util.List;

public interface Fitting {
    int COST_SCALE = 3;

    /**
     * Multiplies every count by COST_SCALE, so 2 chips become 6, and returns unmodifiable copies
     * of both the outer list and each tier list.
     */
    static List<List<ItemCost>> scaledTable(List<List<ItemCost>> table) {
        List<List<ItemCost>> out = new ArrayList<>(table.size());
        for (List<ItemCost> tier : table) {
            List<ItemCost> t = new ArrayList<>(tier.size());
            for (ItemCost c : tier) t.add(c.times(COST_SCALE));
            out.add(List.copyOf(t));
        }
        return List.copyOf(out);
    }

    String id();
    int maxTier();
    List<ItemCost> cost(int tier);
    Research research(int tier);
    String nameKey();
    boolean active();

    default boolean sided()   { return false; }
    default boolean limbed()  { return false; }
    default boolean advanced(int tier) { return research(tier).advancedReactor(); }

    static Fitting byId(String id) {
        Attachment a = Attachment.byId(id);
        return a != null ? a : Passive.byId(id);
    }

    /**
     * Zero or negative tiers become 1 and tiers above maxTier become maxTier; if maxTier were 0
     * the result would still be 1.
     */
    default int clamp(int tier) {
        return Math.max(1, Math.min(maxTier(), tier));
    }
}
