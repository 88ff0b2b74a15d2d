/*
 * Holds fixed lookup tables keyed by people id: a two-number sheet size, the number of bark lines
 * per mood, and a pair of egg colours. A static block fills all three maps once when the class
 * loads, and lines() reads BARKS through a people.mood key, treating an absent key as zero. The
 * first five peoples share one full mood set, four more use a smaller set with a bar mood, and
 * sky_manta has only a sheet size.
 */
package com.melmelix.quantum.realm.peoples;

import java.util.HashMap;
import java.util.Map;

/**
 * Per-people data tables: sheet size, bark line counts per mood, and
 * egg colours.
 */
public final class PeopleData {
    private PeopleData() {}

    /** Sheet size per people. */
    public static final Map<String, int[]> SHEET = new HashMap<>();

    /**
     * Keyed by people id, a dot and the mood, e.g. duskveil.greet maps to 2, the number of lines
     * for that mood.
     */
    public static final Map<String, Integer> BARKS = new HashMap<>();

    /** Bark lines available per people × mood; absent → no lines. */
    public static int lines(String people, String mood) {
        // Builds the same dotted key; an unknown people or mood finds no entry and gives 0.
        Integer n = BARKS.get(people + "." + mood);
        return n == null ? 0 : n;
    }

    /** Egg colours (base, spots) per people. */
    public static final Map<String, int[]> EGG = new HashMap<>();

    static {
        // Each of the first five peoples gets thirteen moods: idle, greet, warn, hostile, trade,
        // hurt, rest, ally, rival, fauna, friend, gift and lore, with idle and lore at four lines
        // and the rest at one to three.
        SHEET.put("facetborn", new int[]{128, 128});
        BARKS.put("facetborn.idle", 4);
        BARKS.put("facetborn.greet", 3);
        BARKS.put("facetborn.warn", 1);
        BARKS.put("facetborn.hostile", 2);
        BARKS.put("facetborn.trade", 2);
        BARKS.put("facetborn.hurt", 2);
        BARKS.put("facetborn.rest", 2);
        BARKS.put("facetborn.ally", 2);
        BARKS.put("facetborn.rival", 2);
        BARKS.put("facetborn.fauna", 2);
        BARKS.put("facetborn.friend", 2);
        BARKS.put("facetborn.gift", 2);
        BARKS.put("facetborn.lore", 4);
        // Colours are 24-bit hex values, base first and spots second.
        EGG.put("facetborn", new int[]{0xC8BFA6, 0x3AA0F0});
        SHEET.put("wickwright", new int[]{128, 64});
        BARKS.put("wickwright.idle", 4);
        BARKS.put("wickwright.greet", 3);
        BARKS.put("wickwright.warn", 2);
        BARKS.put("wickwright.hostile", 2);
        BARKS.put("wickwright.trade", 2);
        BARKS.put("wickwright.hurt", 2);
        BARKS.put("wickwright.rest", 2);
        BARKS.put("wickwright.ally", 2);
        BARKS.put("wickwright.rival", 2);
        BARKS.put("wickwright.fauna", 2);
        BARKS.put("wickwright.friend", 2);
        BARKS.put("wickwright.gift", 2);
        BARKS.put("wickwright.lore", 4);
        EGG.put("wickwright", new int[]{0x3A3836, 0xFFB030});
        SHEET.put("brothling", new int[]{128, 64});
        BARKS.put("brothling.idle", 4);
        BARKS.put("brothling.greet", 3);
        BARKS.put("brothling.warn", 1);
        BARKS.put("brothling.hostile", 2);
        BARKS.put("brothling.trade", 2);
        BARKS.put("brothling.hurt", 2);
        BARKS.put("brothling.rest", 2);
        BARKS.put("brothling.ally", 2);
        BARKS.put("brothling.rival", 2);
        BARKS.put("brothling.fauna", 2);
        BARKS.put("brothling.friend", 2);
        BARKS.put("brothling.gift", 2);
        BARKS.put("brothling.lore", 4);
        EGG.put("brothling", new int[]{0xE0A030, 0xD0583A});
        SHEET.put("duskveil", new int[]{128, 128});
        BARKS.put("duskveil.idle", 4);
        BARKS.put("duskveil.greet", 2);
        BARKS.put("duskveil.warn", 2);
        BARKS.put("duskveil.hostile", 2);
        BARKS.put("duskveil.trade", 2);
        BARKS.put("duskveil.hurt", 2);
        BARKS.put("duskveil.rest", 2);
        BARKS.put("duskveil.ally", 1);
        BARKS.put("duskveil.rival", 2);
        BARKS.put("duskveil.fauna", 2);
        BARKS.put("duskveil.friend", 2);
        BARKS.put("duskveil.gift", 2);
        BARKS.put("duskveil.lore", 4);
        EGG.put("duskveil", new int[]{0x8A1C24, 0xFFE9A0});
        SHEET.put("mycel_seer", new int[]{128, 128});
        BARKS.put("mycel_seer.idle", 4);
        BARKS.put("mycel_seer.greet", 3);
        BARKS.put("mycel_seer.warn", 1);
        BARKS.put("mycel_seer.hostile", 2);
        BARKS.put("mycel_seer.trade", 2);
        BARKS.put("mycel_seer.hurt", 2);
        BARKS.put("mycel_seer.rest", 2);
        BARKS.put("mycel_seer.ally", 1);
        BARKS.put("mycel_seer.rival", 2);
        BARKS.put("mycel_seer.fauna", 2);
        BARKS.put("mycel_seer.friend", 2);
        BARKS.put("mycel_seer.gift", 2);
        BARKS.put("mycel_seer.lore", 4);
        EGG.put("mycel_seer", new int[]{0xB0482C, 0x5A7A3A});
        // From here on the peoples carry only eight moods: idle, greet, trade, hurt, hostile,
        // friend, gift and bar, so lines() returns 0 for their warn, rest, ally, rival, fauna and
        // lore.
        SHEET.put("gelfolk", new int[]{128, 64});
        BARKS.put("gelfolk.idle", 3);
        BARKS.put("gelfolk.greet", 2);
        BARKS.put("gelfolk.trade", 2);
        BARKS.put("gelfolk.hurt", 2);
        BARKS.put("gelfolk.hostile", 1);
        BARKS.put("gelfolk.friend", 1);
        BARKS.put("gelfolk.gift", 1);
        // bar is found only on these four later peoples, with three or four lines each.
        BARKS.put("gelfolk.bar", 4);
        EGG.put("gelfolk", new int[]{0x2A6AE0, 0xB040C0});
        SHEET.put("quillorb", new int[]{128, 64});
        BARKS.put("quillorb.idle", 3);
        BARKS.put("quillorb.greet", 2);
        BARKS.put("quillorb.trade", 2);
        BARKS.put("quillorb.hurt", 2);
        BARKS.put("quillorb.hostile", 1);
        BARKS.put("quillorb.friend", 1);
        BARKS.put("quillorb.gift", 1);
        BARKS.put("quillorb.bar", 3);
        EGG.put("quillorb", new int[]{0x8A3A9A, 0xE8D8B0});
        SHEET.put("hornveil", new int[]{128, 64});
        BARKS.put("hornveil.idle", 3);
        BARKS.put("hornveil.greet", 2);
        BARKS.put("hornveil.trade", 2);
        BARKS.put("hornveil.hurt", 2);
        BARKS.put("hornveil.hostile", 1);
        BARKS.put("hornveil.friend", 1);
        BARKS.put("hornveil.gift", 1);
        BARKS.put("hornveil.bar", 4);
        EGG.put("hornveil", new int[]{0x7A1C28, 0xB08A60});
        SHEET.put("thatchling", new int[]{128, 64});
        BARKS.put("thatchling.idle", 3);
        BARKS.put("thatchling.greet", 2);
        BARKS.put("thatchling.trade", 2);
        BARKS.put("thatchling.hurt", 2);
        BARKS.put("thatchling.hostile", 1);
        BARKS.put("thatchling.friend", 1);
        BARKS.put("thatchling.gift", 1);
        BARKS.put("thatchling.bar", 3);
        EGG.put("thatchling", new int[]{0xC0A058, 0x6A5030});
        // sky_manta has a sheet size but no bark or egg entries, so lines() gives 0 for every mood
        // and EGG.get returns null for it.
        SHEET.put("sky_manta", new int[]{128, 128});
    }
}
