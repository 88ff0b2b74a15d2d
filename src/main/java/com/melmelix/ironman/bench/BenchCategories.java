package com.melmelix.ironman.bench;

import java.util.Map;

/**
 * The bench's category tree: where each craftable is filed and in what order.
 */
public final class BenchCategories {

    private BenchCategories() {}

    // The sub-categories of the suit catalogue.
    public static final String IRONMAN    = "ironman";
    public static final String REACTORS   = "ironman/reactors";
    public static final String SUITS      = "ironman/suits";
    public static final String ATTACHMENTS = "ironman/attachments";

    // The other root categories.
    public static final String QUANTUM  = "quantum";
    public static final String GAMMA    = "gamma";
    public static final String GEAR     = "gear";
    public static final String WORKSHOP = "workshop";

    /** A specific craftable, filed by set id. */
    private static final Map<String, String> BY_SET = Map.ofEntries(
            Map.entry("arc_reactor", REACTORS),
            Map.entry("advanced_arc_reactor", REACTORS),
            Map.entry("nano_reactor", REACTORS),
            Map.entry("cm:arc_reactor_makeshift", REACTORS),
            Map.entry("nanite_microscope", WORKSHOP),
            Map.entry("ra:workshop_arm", WORKSHOP),
            Map.entry("part.boot_thrusters", ATTACHMENTS),
            Map.entry("part.repulsor_module", ATTACHMENTS),
            Map.entry("part.mini_turret", ATTACHMENTS),
            Map.entry("part.laser", ATTACHMENTS),
            Map.entry("part.flare", ATTACHMENTS),
            Map.entry("part.unibeam", ATTACHMENTS),
            Map.entry("part.helmet_shell", SUITS),
            Map.entry("part.faceplate", SUITS),
            Map.entry("part.chest_plate", SUITS),
            Map.entry("part.gauntlets", SUITS),
            Map.entry("part.leg_plating", SUITS),
            Map.entry("exoskeleton", SUITS));

    /** A whole group, filed by its group name. */
    private static final Map<String, String> BY_GROUP = Map.ofEntries(
            Map.entry("reactors", REACTORS),
            Map.entry("ironman", REACTORS),
            Map.entry("nanotech", REACTORS),
            Map.entry("frame", SUITS),
            Map.entry("mark1", SUITS),
            Map.entry("mark44", SUITS),
            Map.entry("parts", SUITS),
            Map.entry("quantum", QUANTUM),
            Map.entry("gamma", GAMMA),
            Map.entry("gear", GEAR),
            Map.entry("workshop", WORKSHOP),
            Map.entry("story", WORKSHOP));

    /** Explicit order of specific sets. */
    private static final Map<String, Integer> SET_ORDER = Map.of(
            "cm:arc_reactor_makeshift", 0, "arc_reactor", 1, "advanced_arc_reactor", 2,
            "nano_reactor", 3,
            "ra:workshop_arm", 0, "nanite_microscope", 1);

    private static final Map<String, Integer> GROUP_ORDER = Map.of(
            "frame", -10,
            "mark1", 10,
            "mark44", 440);

    /**
     * Where a craftable is filed. A group of the form {@code design:&lt;id&gt;} files under
     * suits. Anything else not listed here files under its group name, or {@code misc} if
     * it has none.
     */
    public static String category(String setId, String group) {
        // A set-id match always wins over the group and over the design prefix.
        String c = BY_SET.get(setId);
        if (c != null) return c;
        if (group != null && group.startsWith("design:")) return SUITS;
        // A null group skips the lookup, since Map.ofEntries maps reject null keys.
        c = group == null ? null : BY_GROUP.get(group);
        if (c != null) return c;
        return (group == null || group.isEmpty()) ? "misc" : group;
    }

    /** File one entry and order it. */
    public static BenchCatalog.Entry place(BenchCatalog.Entry e) {
        if (e == null) return null;
        // An entry that already carries a category or order keeps it.
        String cat = e.category().isEmpty() ? category(e.setId(), e.group()) : e.category();
        // Zero counts as unset, so an explicit order of 0 is treated as no order and looked up
        // again.
        int order = e.order() != 0 ? e.order()
                : SET_ORDER.getOrDefault(e.setId(),
                        e.group() == null ? 0 : GROUP_ORDER.getOrDefault(e.group(), 0));
        return e.placed(cat, order);
    }

    /** Whether a category's entries are shown grouped: suits and attachments. */
    public static boolean grouped(String category) {
        return SUITS.equals(category) || ATTACHMENTS.equals(category);
    }

    /** The order of the root categories. */
    public static int rootOrder(String root) {
        return switch (root) {
            case "ironman"  -> 0;
            case "quantum"  -> 1;
            case "gamma"    -> 2;
            case "gear"     -> 3;
            case "workshop" -> 4;
            default         -> 10;
        };
    }

    /** The order of the sub-categories under {@code ironman}. */
    public static int subOrder(String category) {
        return switch (category) {
            case REACTORS    -> 0;
            case SUITS       -> 1;
            case ATTACHMENTS -> 2;
            default          -> 3;
        };
    }

    /** The lang key for naming a category to the player. */
    public static String titleKey(String category) {
        // Slashes become dots, so "ironman/suits" yields bench.melmelix.cat.ironman.suits.
        return "bench.melmelix.cat." + category.replace('/', '.');
    }
}
