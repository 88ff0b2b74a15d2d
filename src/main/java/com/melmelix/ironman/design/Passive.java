/*
 * Enumerates the passive fittings. Each constant carries a cost table and a research list with one
 * entry per tier; the constructor checks that both have the same length and multiplies the costs
 * by Fitting's COST_SCALE. The Fitting methods index both lists with the clamped tier minus one,
 * so maxTier is the number of cost rows. Static helpers derive slot counts from a suitcase tier,
 * and byId finds a constant by its lower-case name.
 */
package com.melmelix.ironman.design;

import java.util.List;
import java.util.Locale;

public enum Passive implements Fitting {

    /**
     * Each inner list is one tier's cost before scaling, so HALO_HUD tier 1 actually costs 6
     * chips, 6 glass panes and 3 gold.
     */
    HALO_HUD(List.of(
            List.of(ItemCost.of(ItemCost.CHIP, 2), ItemCost.of(ItemCost.GLASS_PANE, 2), ItemCost.of(ItemCost.GOLD, 1)),
            List.of(ItemCost.of(ItemCost.CHIP, 4), ItemCost.of(ItemCost.GLASS_PANE, 2), ItemCost.of(ItemCost.GOLD, 2)),
            List.of(ItemCost.of(ItemCost.CHIP, 6), ItemCost.of(ItemCost.GLASS_PANE, 2), ItemCost.of(ItemCost.GOLD, 2),
                    ItemCost.of(ItemCost.DIAMOND, 2))
    ), List.of(Research.of(1, 0), Research.of(2, 2), Research.of(3, 5))),

    LIFE_SUPPORT(List.of(
            List.of(ItemCost.of(ItemCost.CHIP, 2), ItemCost.of(ItemCost.OXYGEN_TANK, 1), ItemCost.of(ItemCost.IRON, 2)),
            List.of(ItemCost.of(ItemCost.CHIP, 4), ItemCost.of(ItemCost.OXYGEN_TANK, 3), ItemCost.of(ItemCost.IRON, 2),
                    ItemCost.of(ItemCost.TITANIUM, 2))
    ), List.of(Research.of(1, 2), Research.of(2, 6))),

    /**
     * Each SUITCASE tier keeps the same iron, wiring and redstone, raises the chip count, and adds
     * titanium at tier 2 and diamond at tier 3.
     */
    SUITCASE(List.of(
            List.of(ItemCost.of(ItemCost.IRON, 8), ItemCost.of(ItemCost.CHIP, 4),
                    ItemCost.of(ItemCost.WIRING, 2), ItemCost.of(ItemCost.REDSTONE, 1)),
            List.of(ItemCost.of(ItemCost.IRON, 8), ItemCost.of(ItemCost.CHIP, 6),
                    ItemCost.of(ItemCost.WIRING, 2), ItemCost.of(ItemCost.REDSTONE, 1),
                    ItemCost.of(ItemCost.TITANIUM, 4)),
            List.of(ItemCost.of(ItemCost.IRON, 8), ItemCost.of(ItemCost.CHIP, 10),
                    ItemCost.of(ItemCost.WIRING, 2), ItemCost.of(ItemCost.REDSTONE, 1),
                    ItemCost.of(ItemCost.TITANIUM, 4), ItemCost.of(ItemCost.DIAMOND, 2))
    ), List.of(Research.of(1, 4), Research.of(2, 4), Research.of(3, 4))),

    POD_DEPLOY(List.of(
            List.of(ItemCost.of(ItemCost.TITANIUM, 6), ItemCost.of(ItemCost.CHIP, 4),
                    ItemCost.of(ItemCost.WIRING, 4), ItemCost.of(ItemCost.GAS, 2)),
            List.of(ItemCost.of(ItemCost.TITANIUM, 10), ItemCost.of(ItemCost.CHIP, 6),
                    ItemCost.of(ItemCost.WIRING, 4), ItemCost.of(ItemCost.GAS, 2)),
            List.of(ItemCost.of(ItemCost.TITANIUM, 10), ItemCost.of(ItemCost.CHIP, 6),
                    ItemCost.of(ItemCost.WIRING, 4), ItemCost.of(ItemCost.GAS, 4),
                    ItemCost.of(ItemCost.DIAMOND, 2))
    ), List.of(Research.advanced(1, 5), Research.advanced(2, 5), Research.advanced(3, 5))),

    AIR_BRAKES(List.of(
            List.of(ItemCost.of(ItemCost.TITANIUM, 4), ItemCost.of(ItemCost.CHIP, 2))
    ), List.of(Research.advanced(1, 5))),

    SYSTEM_DIAGNOSTICS(List.of(
            List.of(ItemCost.of(ItemCost.CHIP, 3), ItemCost.of(ItemCost.GLASS_PANE, 2),
                    ItemCost.of(ItemCost.REDSTONE, 2))
    ), List.of(Research.of(1, 3))),

    FLAPS(List.of(
            List.of(ItemCost.of(ItemCost.TITANIUM, 3), ItemCost.of(ItemCost.IRON, 2),
                    ItemCost.of(ItemCost.CHIP, 2), ItemCost.of(ItemCost.WIRING, 1)),
            List.of(ItemCost.of(ItemCost.TITANIUM, 5), ItemCost.of(ItemCost.IRON, 2),
                    ItemCost.of(ItemCost.CHIP, 3), ItemCost.of(ItemCost.WIRING, 2)),
            List.of(ItemCost.of(ItemCost.TITANIUM, 6), ItemCost.of(ItemCost.CHIP, 4),
                    ItemCost.of(ItemCost.WIRING, 3), ItemCost.of(ItemCost.DIAMOND, 1)),
            List.of(ItemCost.of(ItemCost.TITANIUM, 8), ItemCost.of(ItemCost.CHIP, 5),
                    ItemCost.of(ItemCost.WIRING, 4), ItemCost.of(ItemCost.DIAMOND, 2))
    ), List.of(Research.of(1, 0), Research.of(2, 3), Research.of(3, 5), Research.of(4, 6)));

    /**
     * This is the upper bound for suitcaseSlots and passiveSlots, and also their result when the
     * suitcase tier is zero or less.
     */
    public static final int SLOTS = 6;

    private final List<List<ItemCost>> costs;
    private final List<Research> research;

    Passive(List<List<ItemCost>> costs, List<Research> research) {
        // The size check runs before scaling, so a missing research entry fails when the enum is
        // first initialised rather than at a later lookup.
        if (costs.size() != research.size())
            throw new IllegalArgumentException(name() + ": a research entry per tier");
        this.costs = Fitting.scaledTable(costs);
        this.research = research;
    }

    public static int suitcaseSlots(int suitcaseTier) {
        // Tier 0 or less gives the full 6. Otherwise the result is 1 + tier capped at 6, so tier 1
        // gives 2, tier 3 gives 4, and tier 5 or more gives 6.
        return suitcaseTier <= 0 ? SLOTS : Math.min(SLOTS, 1 + suitcaseTier);
    }

    public static int activeSlots(int suitcaseTier) {
        // Follows the same shape with a cap of 10, so tier 2 gives 3, tier 9 or more gives 10, and
        // tier 0 or less also gives 10.
        return suitcaseTier <= 0 ? 10 : Math.min(10, 1 + suitcaseTier);
    }

    public static int passiveSlots(int suitcaseTier) {
        // Offsets by 2 instead of 1, so tier 1 gives 3 and tier 4 or more reaches the cap of 6.
        return suitcaseTier <= 0 ? SLOTS : Math.min(SLOTS, 2 + suitcaseTier);
    }

    @Override
    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    @Override
    public int maxTier() {
        return costs.size();
    }

    @Override
    public List<ItemCost> cost(int tier) {
        // Out-of-range tiers are clamped, so cost(0) returns tier 1's row and cost(99) returns the
        // highest row. The row is the unmodifiable list built by scaledTable.
        return costs.get(clamp(tier) - 1);
    }

    @Override
    public Research research(int tier) {
        // Uses the same clamping as cost, and the constructor's size check keeps this index in
        // range whenever cost's is.
        return research.get(clamp(tier) - 1);
    }

    @Override
    public String nameKey() {
        return "suit.melmelix.passive." + id();
    }

    @Override
    public boolean active() {
        return false;
    }

    /**
     * Returns null for an unknown id, and Fitting.byId passes that null on when Attachment also
     * has no match.
     */
    public static Passive byId(String id) {
        for (Passive p : values())
            if (p.id().equals(id)) return p;
        return null;
    }
}
