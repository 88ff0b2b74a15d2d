/*
 * Defines each buildable ship class as an ordered list of assembly stages, where each stage has a
 * build time in ticks, its item costs and any ship modules it fits. A blueprint is tied to a
 * ShipTier by ordinal in both directions, so the order of the constants must match the tier order.
 * Callers use a stage index that counts into the stage list. From that index they derive the
 * materials still owed (bill), the modules fitted over a range of stages (modules) and the full
 * cycle length (totalTicks). The stage(int) lookup clamps its index, while bill and modules clamp
 * their own bounds.
 */
package com.melmelix.space.factory;

import com.melmelix.ironman.design.ItemCost;
import com.melmelix.space.ship.ShipTier;
import com.melmelix.space.shipyard.ModuleType;
import com.melmelix.space.shipyard.ShipModule;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Constant order is significant: tier() maps a constant to the ShipTier with the same ordinal, and
 * of(ShipTier) indexes values() with a tier ordinal, so inserting or reordering constants changes
 * which tier each blueprint builds.
 */
public enum ShipBlueprint {

    /**
     * Four stages whose ticks sum to 200 + 240 + 200 + 240 = 880, which is what totalTicks()
     * returns for this ship.
     */
    STARFIGHTER(List.of(
        new Stage("spaceframe", 200,
            List.of(ItemCost.of("melmelix:titanium_ingot", 40), ItemCost.of("minecraft:iron_ingot", 32))),
        new Stage("propulsion", 240,
            List.of(ItemCost.of("minecraft:iron_ingot", 16), ItemCost.of("minecraft:copper_ingot", 24),
                ItemCost.of("melmelix:copper_wiring", 16), ItemCost.of(Ids.CONVERTER, 1))),
        new Stage("wings", 200,
            List.of(ItemCost.of("melmelix:titanium_ingot", 24), ItemCost.of("minecraft:iron_ingot", 16),
                ItemCost.of("minecraft:redstone", 8))),
        new Stage("cockpit", 240,
            List.of(ItemCost.of("melmelix:copper_wiring", 8), ItemCost.of("melmelix:electronic_chip", 8),
                ItemCost.of("minecraft:glass", 12)))
    )),

    /**
     * Five stages, adding shields, and totalling 300 + 320 + 280 + 240 + 300 = 1440 ticks.
     */
    SHUTTLE(List.of(
        new Stage("spaceframe", 300,
            List.of(ItemCost.of("melmelix:titanium_ingot", 96), ItemCost.of("minecraft:iron_ingot", 96))),
        new Stage("propulsion", 320,
            List.of(ItemCost.of("minecraft:iron_ingot", 32), ItemCost.of("minecraft:copper_ingot", 48),
                ItemCost.of("melmelix:copper_wiring", 32), ItemCost.of(Ids.CONVERTER, 2))),
        new Stage("wings", 280,
            List.of(ItemCost.of("melmelix:titanium_ingot", 48), ItemCost.of("minecraft:iron_ingot", 32),
                ItemCost.of("minecraft:redstone", 16))),
        new Stage("shields", 240,
            List.of(ItemCost.of("melmelix:electronic_chip", 8), ItemCost.of("minecraft:quartz", 32),
                ItemCost.of("minecraft:glowstone_dust", 16))),
        new Stage("cabin", 300,
            List.of(ItemCost.of("melmelix:copper_wiring", 16), ItemCost.of("melmelix:electronic_chip", 12),
                ItemCost.of("minecraft:glass", 32), ItemCost.of("minecraft:chest", 3)))
    )),

    /**
     * Six stages, adding weapons, and totalling 360 + 360 + 320 + 360 + 300 + 320 = 2020 ticks.
     */
    GUNSHIP(List.of(
        new Stage("spaceframe", 360,
            List.of(ItemCost.of("melmelix:titanium_ingot", 128), ItemCost.of("minecraft:iron_ingot", 128))),
        new Stage("propulsion", 360,
            List.of(ItemCost.of("minecraft:iron_ingot", 48), ItemCost.of("minecraft:copper_ingot", 64),
                ItemCost.of("melmelix:copper_wiring", 48), ItemCost.of(Ids.CONVERTER, 3))),
        new Stage("wings", 320,
            List.of(ItemCost.of("melmelix:titanium_ingot", 64), ItemCost.of("minecraft:iron_ingot", 48),
                ItemCost.of("minecraft:redstone", 32))),
        new Stage("weapons", 360,
            List.of(ItemCost.of("minecraft:diamond", 8), ItemCost.of("minecraft:gold_ingot", 16),
                ItemCost.of("minecraft:tnt", 16), ItemCost.of("melmelix:electronic_chip", 16))),
        new Stage("shields", 300,
            List.of(ItemCost.of("melmelix:electronic_chip", 16), ItemCost.of("minecraft:quartz", 48),
                ItemCost.of("minecraft:glowstone_dust", 32))),
        new Stage("cabin", 320,
            List.of(ItemCost.of("melmelix:copper_wiring", 24), ItemCost.of("melmelix:electronic_chip", 16),
                ItemCost.of("minecraft:glass", 32), ItemCost.of("minecraft:chest", 6)))
    )),

    /**
     * Seven stages, adding the vibranium hull and battery, and totalling 480 + 480 + 420 + 420 +
     * 420 + 360 + 420 = 3000 ticks.
     */
    VANGUARD(List.of(
        new Stage("spaceframe", 480,
            List.of(ItemCost.of("melmelix:titanium_ingot", 192), ItemCost.of("minecraft:iron_ingot", 192))),
        new Stage("vibranium_hull", 480,
            List.of(ItemCost.of(Ids.VIBRANIUM, 48), ItemCost.of("melmelix:titanium_ingot", 64))),
        new Stage("battery", 420,
            List.of(ItemCost.of(Ids.VIBRANIUM, 16), ItemCost.of("melmelix:copper_wiring", 96),
                ItemCost.of(Ids.CONVERTER, 4), ItemCost.of("minecraft:copper_ingot", 96))),
        new Stage("propulsion", 420,
            List.of(ItemCost.of("minecraft:iron_ingot", 64), ItemCost.of("minecraft:gold_ingot", 32),
                ItemCost.of("melmelix:copper_wiring", 32), ItemCost.of("melmelix:advanced_arc_reactor", 1))),
        new Stage("weapons", 420,
            List.of(ItemCost.of("minecraft:diamond", 24), ItemCost.of("minecraft:tnt", 24),
                ItemCost.of("melmelix:electronic_chip", 32), ItemCost.of("minecraft:redstone", 48))),
        new Stage("shields", 360,
            List.of(ItemCost.of("melmelix:electronic_chip", 24), ItemCost.of("minecraft:quartz", 64),
                ItemCost.of("minecraft:glowstone_dust", 48), ItemCost.of(Ids.VIBRANIUM, 8))),
        new Stage("cabin", 420,
            List.of(ItemCost.of("melmelix:copper_wiring", 32), ItemCost.of("melmelix:electronic_chip", 24),
                ItemCost.of("minecraft:glass", 64), ItemCost.of("minecraft:chest", 8)))
    )),

    /**
     * Seven stages, with an uru core in place of the battery, and totalling 560 + 520 + 600 + 480
     * + 480 + 420 + 480 = 3540 ticks.
     */
    ZENITH(List.of(
        new Stage("spaceframe", 560,
            List.of(ItemCost.of("melmelix:titanium_ingot", 256), ItemCost.of("minecraft:iron_ingot", 192))),
        new Stage("vibranium_hull", 520,
            List.of(ItemCost.of(Ids.VIBRANIUM, 48), ItemCost.of("melmelix:titanium_ingot", 64))),
        new Stage("uru_core", 600,
            List.of(ItemCost.of(Ids.URU, 64), ItemCost.of("minecraft:nether_star", 1),
                ItemCost.of(Ids.CONVERTER, 6), ItemCost.of("melmelix:copper_wiring", 128))),
        new Stage("propulsion", 480,
            List.of(ItemCost.of(Ids.URU, 16), ItemCost.of("minecraft:gold_ingot", 48),
                ItemCost.of("minecraft:netherite_ingot", 4), ItemCost.of("melmelix:advanced_arc_reactor", 1))),
        new Stage("weapons", 480,
            List.of(ItemCost.of("minecraft:diamond", 32), ItemCost.of("minecraft:tnt", 32),
                ItemCost.of("melmelix:electronic_chip", 48), ItemCost.of(Ids.URU, 8))),
        new Stage("shields", 420,
            List.of(ItemCost.of("melmelix:electronic_chip", 32), ItemCost.of("minecraft:quartz", 96),
                ItemCost.of("minecraft:glowstone_dust", 64), ItemCost.of(Ids.VIBRANIUM, 16))),
        new Stage("cabin", 480,
            List.of(ItemCost.of("melmelix:copper_wiring", 48), ItemCost.of("melmelix:electronic_chip", 32),
                ItemCost.of("minecraft:glass", 96), ItemCost.of("minecraft:chest", 12)))
    )),

    // Several stages of this hull also fit ship modules.
    MILANO(List.of(
        new Stage("spaceframe", 520,
            List.of(ItemCost.of("melmelix:titanium_ingot", 160), ItemCost.of(Ids.VIBRANIUM, 32),
                ItemCost.of("minecraft:netherite_ingot", 2))),
        new Stage("hull_plating", 480,
            List.of(ItemCost.of(Ids.URU, 16)),
            List.of(ShipModule.of(ModuleType.PLATING, 6))),
        new Stage("reactor", 520,
            List.of(ItemCost.of("melmelix:copper_wiring", 64), ItemCost.of(Ids.CONVERTER, 4)),
            List.of(ShipModule.of(ModuleType.REACTOR, 6))),
        new Stage("propulsion", 480,
            List.of(ItemCost.of("minecraft:gold_ingot", 32), ItemCost.of("melmelix:copper_wiring", 32)),
            List.of(ShipModule.of(ModuleType.ENGINE, 6),
                ShipModule.of(ModuleType.ENGINE, 6))),
        new Stage("shields", 420,
            List.of(ItemCost.of("melmelix:electronic_chip", 24), ItemCost.of("minecraft:quartz", 48)),
            List.of(ShipModule.of(ModuleType.SHIELD, 6))),
        new Stage("jump_drive", 420,
            List.of(ItemCost.of("melmelix:electronic_chip", 16)),
            List.of(ShipModule.of(ModuleType.JUMP_DRIVE, 6))),
        new Stage("weapons", 420,
            List.of(ItemCost.of("minecraft:diamond", 24), ItemCost.of("minecraft:tnt", 24),
                ItemCost.of("melmelix:electronic_chip", 32), ItemCost.of(Ids.URU, 4))),
        new Stage("cabin", 480,
            List.of(ItemCost.of("melmelix:copper_wiring", 48), ItemCost.of("melmelix:electronic_chip", 32),
                ItemCost.of("minecraft:glass", 64), ItemCost.of("minecraft:chest", 8),
                ItemCost.of("minecraft:orange_wool", 16)))
    ));

    /**
     * Holds the item ids that recur across many stages, so each such cost refers to one shared
     * string instead of repeating the literal.
     */
    private static final class Ids {
        static final String CONVERTER = "melmelix:advanced_energy_converter";
        static final String VIBRANIUM = "melmelix:vibranium_ingot";
        static final String URU = "melmelix:uru_ingot";
    }

    /** The tier of ship this blueprint builds. */
    public ShipTier tier() { return ShipTier.byOrdinal(ordinal()); }
    /** The blueprint that builds {@code tier}. */
    public static ShipBlueprint of(ShipTier tier) { return values()[tier.ordinal()]; }

    /** One assembly stage: what it's called, how long it takes, what it costs and which modules it fits. */
    public record Stage(String name, int ticks, List<ItemCost> cost, List<ShipModule> modules) {
        /**
         * Stages that fit no modules get an empty list rather than null, so modules(from, to) can
         * addAll every stage in range without a null check.
         */
        public Stage(String name, int ticks, List<ItemCost> cost) { this(name, ticks, cost, List.of()); }
        /** The lang key naming this stage. */
        public String langKey() { return "gui.melmelix.factory.stage." + name; }
    }

    /**
     * Stages are stored in build order, and every stage index accepted by stage, bill and modules
     * counts into this list.
     */
    private final List<Stage> stages;

    ShipBlueprint(List<Stage> stages) { this.stages = stages; }

    /**
     * The constants build this list with List.of, so the list handed out cannot be modified by
     * callers.
     */
    public List<Stage> stages() { return stages; }
    /** Clamped stage lookup. */
    public Stage stage(int i) { return stages.get(Math.max(0, Math.min(stages.size() - 1, i))); }
    /**
     * Stage indices run from 0 to this count minus one; stage(int) clamps anything outside that
     * range to the first or last stage.
     */
    public int stageCount() { return stages.size(); }

    /** The ship's display name (lang key). */
    public String langKey() { return "gui.melmelix.factory.ship." + name().toLowerCase(Locale.ROOT); }

    /** The materials still to fetch when assembly stands at stage {@code from}. */
    public List<ItemCost> bill(int from) {
        // Starts from an empty list and folds in, via ItemCost.merge, the cost of every stage from
        // the clamped start to the last stage. A negative from therefore bills the whole build,
        // and a from at or past stageCount returns the empty list. For example, STARFIGHTER
        // bill(2) merges only the wings and cockpit costs.
        List<ItemCost> all = List.of();
        for (int i = Math.max(0, from); i < stages.size(); i++) all = ItemCost.merge(all, stages.get(i).cost());
        return all;
    }

    /** The modules fitted by stages {@code [from, to)}. */
    public List<ShipModule> modules(int from, int to) {
        List<ShipModule> out = new ArrayList<>();
        // The range is clamped below to 0 and above to the stage count, and from >= to yields an
        // empty list. For example, MILANO modules(0, 4) collects nothing from the spaceframe, then
        // plating, then reactor, then two engines from propulsion, giving four modules.
        for (int i = Math.max(0, from); i < Math.min(to, stages.size()); i++) out.addAll(stages.get(i).modules());
        return out;
    }

    /** The full build cycle, in ticks. */
    public int totalTicks() {
        // Plain sum of every stage's ticks, with no clamping or overflow check.
        int t = 0;
        for (Stage s : stages) t += s.ticks();
        return t;
    }

    /** Lookup by ordinal, or null when out of range. */
    public static ShipBlueprint byOrdinal(int i) {
        // Returns null for an out-of-range index instead of throwing, unlike of(ShipTier), which
        // indexes values() directly.
        var all = values();
        return i >= 0 && i < all.length ? all[i] : null;
    }
}
