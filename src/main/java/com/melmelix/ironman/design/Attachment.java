/*
 * Lists the mountable gadgets. For each one, it holds a list of item costs per tier, a matching
 * list of `Research` entries and two flags: whether it is paid per side (`sided`) and whether it
 * is paid per limb (`limbed`). The constructor requires the two lists to be the same length, so
 * the number of tiers is the number of cost lists. Every per-tier lookup passes the tier through
 * `clamp` and then reads index tier − 1. The two-argument `cost` overloads multiply the base cost
 * by a side or limb count. `byId` maps a lower-cased constant name back to its constant.
 */
package com.melmelix.ironman.design;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A gadget mounted on the suit: its item cost and the research needed at each tier.
 *
 * <p>A {@link #sided} attachment is paid for once per side; a {@link #limbed} one once per limb.
 */
public enum Attachment implements Fitting {

    /**
     * Limbed, not sided. It has six tiers, and the last two need `Research.advanced`. The first
     * argument of each `Research` entry here, as in every constant, equals its tier.
     */
    ARC_THRUSTERS(false, true,
            List.of(
                    List.of(c("melmelix:deuterium_canister", 1), c("melmelix:copper_wiring", 1),
                            c("melmelix:electronic_chip", 1), c("minecraft:fire_charge", 1)),
                    List.of(c("melmelix:deuterium_canister", 1), c("melmelix:copper_wiring", 2),
                            c("melmelix:electronic_chip", 2), c("minecraft:fire_charge", 2),
                            c("melmelix:titanium_ingot", 1)),
                    List.of(c("melmelix:deuterium_canister", 2), c("melmelix:copper_wiring", 4),
                            c("melmelix:electronic_chip", 4), c("minecraft:fire_charge", 4),
                            c("melmelix:titanium_ingot", 2), c("minecraft:diamond", 1)),
                    List.of(c("melmelix:deuterium_canister", 2), c("melmelix:copper_wiring", 4),
                            c("melmelix:electronic_chip", 5), c("minecraft:fire_charge", 4),
                            c("melmelix:titanium_ingot", 3), c("minecraft:diamond", 1)),
                    List.of(c("melmelix:deuterium_canister", 3), c("melmelix:copper_wiring", 5),
                            c("melmelix:electronic_chip", 6), c("minecraft:fire_charge", 5),
                            c("melmelix:titanium_ingot", 3), c("minecraft:diamond", 2)),
                    List.of(c("melmelix:deuterium_canister", 3), c("melmelix:copper_wiring", 6),
                            c("melmelix:electronic_chip", 6), c("minecraft:fire_charge", 6),
                            c("melmelix:titanium_ingot", 4), c("minecraft:diamond", 2))),
            List.of(Research.of(1, 0), Research.of(2, 2), Research.of(3, 3), Research.of(4, 4),
                    Research.advanced(5, 5), Research.advanced(6, 6))),

    /**
     * Sided, with three tiers; only tier 3 needs advanced research.
     */
    REPULSORS(true, false,
            List.of(
                    List.of(c("melmelix:deuterium_canister", 1), c("melmelix:copper_wiring", 1),
                            c("melmelix:electronic_chip", 1), c("minecraft:fire_charge", 1)),
                    List.of(c("melmelix:deuterium_canister", 1), c("melmelix:copper_wiring", 2),
                            c("melmelix:electronic_chip", 2), c("minecraft:fire_charge", 2)),
                    List.of(c("melmelix:deuterium_canister", 2), c("melmelix:copper_wiring", 4),
                            c("melmelix:electronic_chip", 4), c("minecraft:fire_charge", 4),
                            c("minecraft:diamond", 1))),
            List.of(Research.of(1, 0), Research.of(2, 2), Research.advanced(3, 5))),

    /**
     * Neither sided nor limbed, so any side or limb mask leaves its cost unchanged.
     */
    UNIBEAM(false, false,
            List.of(
                    List.of(c("melmelix:deuterium_canister", 2), c("melmelix:electronic_chip", 4),
                            c("melmelix:copper_wiring", 4), c("minecraft:glowstone_dust", 2)),
                    List.of(c("melmelix:deuterium_canister", 2), c("melmelix:electronic_chip", 4),
                            c("melmelix:copper_wiring", 4), c("minecraft:glowstone_dust", 2),
                            c("minecraft:diamond", 2))),
            List.of(Research.of(1, 2), Research.of(2, 3))),

    MINI_JERICHO(true, false,
            List.of(
                    List.of(c("minecraft:tnt", 2), c("melmelix:electronic_chip", 1),
                            c("minecraft:iron_ingot", 1), c("melmelix:deuterium_canister", 1)),
                    List.of(c("minecraft:tnt", 3), c("melmelix:electronic_chip", 1),
                            c("minecraft:iron_ingot", 1), c("melmelix:deuterium_canister", 1),
                            c("melmelix:titanium_ingot", 1))),
            List.of(Research.of(1, 2), Research.of(2, 3))),

    SHOULDER_LASERS(true, false,
            List.of(
                    List.of(c("melmelix:electronic_chip", 1), c("minecraft:redstone", 1),
                            c("minecraft:quartz", 1), c("melmelix:deuterium_canister", 1)),
                    List.of(c("melmelix:electronic_chip", 2), c("minecraft:redstone", 2),
                            c("minecraft:quartz", 2), c("melmelix:deuterium_canister", 1))),
            List.of(Research.of(1, 2), Research.of(2, 3))),

    WRIST_LASERS(true, false,
            List.of(
                    List.of(c("melmelix:electronic_chip", 2), c("minecraft:redstone", 2),
                            c("minecraft:quartz", 2), c("melmelix:deuterium_canister", 1)),
                    List.of(c("melmelix:electronic_chip", 3), c("minecraft:redstone", 3),
                            c("minecraft:quartz", 3), c("melmelix:deuterium_canister", 2),
                            c("minecraft:diamond", 1))),
            List.of(Research.of(1, 5), Research.of(2, 5))),

    /**
     * A single tier, and that tier already needs advanced research.
     */
    BACK_THRUSTERS(false, false,
            List.of(List.of(c("melmelix:deuterium_canister", 2), c("melmelix:electronic_chip", 4),
                    c("melmelix:copper_wiring", 4), c("melmelix:titanium_ingot", 2))),
            List.of(Research.advanced(1, 5))),

    /**
     * Sided, with three tiers; tier 3 is advanced.
     */
    MINI_TURRETS(true, false,
            List.of(
                    List.of(c("minecraft:iron_ingot", 2), c("melmelix:electronic_chip", 1),
                            c("minecraft:redstone", 1), c("melmelix:deuterium_canister", 1)),
                    List.of(c("minecraft:iron_ingot", 3), c("melmelix:electronic_chip", 2),
                            c("minecraft:redstone", 2), c("melmelix:deuterium_canister", 1),
                            c("melmelix:titanium_ingot", 1)),
                    List.of(c("minecraft:iron_ingot", 4), c("melmelix:electronic_chip", 3),
                            c("minecraft:redstone", 2), c("melmelix:deuterium_canister", 2),
                            c("melmelix:titanium_ingot", 2), c("minecraft:diamond", 1))),
            List.of(Research.of(1, 2), Research.of(2, 3), Research.advanced(3, 5))),

    HIP_FLARES(false, false,
            List.of(
                    List.of(c("minecraft:fire_charge", 2), c("minecraft:redstone", 2),
                            c("melmelix:electronic_chip", 1), c("melmelix:deuterium_canister", 1)),
                    List.of(c("minecraft:fire_charge", 3), c("minecraft:redstone", 3),
                            c("minecraft:glowstone_dust", 1), c("melmelix:electronic_chip", 2),
                            c("melmelix:deuterium_canister", 1))),
            List.of(Research.of(1, 2), Research.of(2, 3))),

    /**
     * Sided, with three tiers; tier 3 is advanced.
     */
    SHOULDER_MISSILES(true, false,
            List.of(
                    List.of(c("minecraft:tnt", 2), c("melmelix:electronic_chip", 2),
                            c("minecraft:iron_ingot", 2), c("melmelix:deuterium_canister", 1)),
                    List.of(c("minecraft:tnt", 3), c("melmelix:electronic_chip", 2),
                            c("minecraft:iron_ingot", 2), c("melmelix:deuterium_canister", 1),
                            c("melmelix:titanium_ingot", 1)),
                    List.of(c("minecraft:tnt", 4), c("melmelix:electronic_chip", 3),
                            c("minecraft:iron_ingot", 3), c("melmelix:deuterium_canister", 2),
                            c("melmelix:titanium_ingot", 2), c("minecraft:diamond", 1))),
            List.of(Research.of(1, 5), Research.of(2, 5), Research.advanced(3, 6))),

    /**
     * Sided, with two tiers and no advanced entry.
     */
    WRIST_FLECHETTES(true, false,
            List.of(
                    List.of(c("minecraft:iron_ingot", 2), c("melmelix:electronic_chip", 2),
                            c("minecraft:redstone", 2), c("melmelix:deuterium_canister", 1)),
                    List.of(c("minecraft:iron_ingot", 3), c("melmelix:electronic_chip", 3),
                            c("minecraft:redstone", 2), c("melmelix:deuterium_canister", 1),
                            c("melmelix:titanium_ingot", 1), c("minecraft:diamond", 1))),
            List.of(Research.of(1, 5), Research.of(2, 6)));

    public static final int SLOTS = 10;

    /** Cooldown multiplier per tier; higher tiers use the last entry. */
    private static final float[] COOLDOWN = {1.0f, 0.8f, 0.65f};

    private final boolean sided;
    private final boolean limbed;
    /**
     * Index i holds tier i + 1 and lines up with `research` at the same index.
     */
    private final List<List<ItemCost>> costs;
    private final List<Research> research;

    Attachment(boolean sided, boolean limbed, List<List<ItemCost>> costs, List<Research> research) {
        // Keeps `cost(tier)` and `research(tier)` aligned. Throwing here fails the enum's class
        // initialisation, so a mismatch shows up as soon as the enum is first used.
        if (costs.size() != research.size()) {
            throw new IllegalArgumentException(name() + ": a research entry per tier");
        }
        this.sided = sided;
        this.limbed = limbed;
        // `cost` returns the table as `Fitting.scaledTable` returns it, so the literal counts
        // above are only its input.
        this.costs = Fitting.scaledTable(costs);
        this.research = research;
    }

    private static ItemCost c(String item, int count) {
        return new ItemCost(item, count);
    }

    @Override
    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    @Override
    public int maxTier() {
        // For example, 6 for `ARC_THRUSTERS` and 1 for `BACK_THRUSTERS`.
        return costs.size();
    }

    @Override
    public List<ItemCost> cost(int tier) {
        // `clamp` runs first, so that subtracting one gives a list index; tier 1 reads index 0.
        return costs.get(clamp(tier) - 1);
    }

    /** Cost at a tier, multiplied by the side count for a sided attachment. */
    public List<ItemCost> cost(int tier, Side side) {
        // A non-sided fitting ignores `side`. For `REPULSORS` with a side whose `count()` is 2,
        // every item count in the tier's list is doubled.
        return times(cost(tier), sided ? side.count() : 1);
    }

    /** Cost at a tier, multiplied by the limb count (at least one) for a limbed attachment. */
    public List<ItemCost> cost(int tier, int limbs) {
        // The count is floored at one, so an empty limb mask still costs a single set. With three
        // limbs counted, each `ARC_THRUSTERS` item is tripled.
        return times(cost(tier), limbed ? Math.max(1, Limb.count(limbs)) : 1);
    }

    private static List<ItemCost> times(List<ItemCost> base, int count) {
        // With a count of one, the stored list itself is returned rather than a new list.
        if (count == 1) {
            return base;
        }
        List<ItemCost> out = new ArrayList<>(base.size());
        for (ItemCost item : base) {
            out.add(item.times(count));
        }
        return out;
    }

    @Override
    public Research research(int tier) {
        return research.get(clamp(tier) - 1);
    }

    @Override
    public String nameKey() {
        return "suit.melmelix.attachment." + id();
    }

    /** Attachments are always active. */
    @Override
    public boolean active() {
        return true;
    }

    @Override
    public boolean sided() {
        return sided;
    }

    @Override
    public boolean limbed() {
        return limbed;
    }

    /** Cooldown multiplier for a tier, clamped to the table. */
    public static float cooldownScale(int tier) {
        // Tier 1 gives 1.0, tier 2 gives 0.8, and tier 3 or higher gives 0.65. A tier of 0 or
        // below clamps to index 0 and gives 1.0.
        return COOLDOWN[Math.max(0, Math.min(COOLDOWN.length - 1, tier - 1))];
    }

    /** Find an attachment by its serialised id, or {@code null}. */
    public static Attachment byId(String id) {
        // Linear scan over all constants. A null or unknown id matches nothing and returns null.
        for (Attachment attachment : values()) {
            if (attachment.id().equals(id)) {
                return attachment;
            }
        }
        return null;
    }
}
