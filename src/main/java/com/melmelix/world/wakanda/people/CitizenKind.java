package com.melmelix.world.wakanda.people;

/** Citizen kinds and their per-variant looks. */
public enum CitizenKind {
    /**
     * Arguments: id, slim mask, garment per variant, glow mask. Both masks need one character per
     * variant, matching the garb array length.
     */
    ROYAL_GUARD("royal_guard", "111111",
            new String[]{ "guard_silver", "guard_silver", "guard_gold", "guard_silver", "guard_silver", "guard_gold" }, "000000"),
    RIVER("river", "100100",
            new String[]{ null, "collar_green", null, "collar_shell", null, null }, "000000"),
    BORDER("border", "010100",
            new String[]{ "cloak_red", "cloak_blue", "cloak_grey", "cloak_red2", "cloak_blue2", "cloak_grey2" }, "010110"),
    /**
     * JABARI has five variants, so a child variant of 4 is the last one.
     */
    JABARI("jabari", "00100",
            new String[]{ "mantle_white", "mantle_brown", "mantle_white", "mantle_brown", "mantle_white" }, "00000"),
    /**
     * An empty String[] means every variant has no garment.
     */
    MINER("miner", "0010", new String[4], "1111"),
    ENGINEER("engineer", "0101", new String[4], "1111"),
    CITIZEN("citizen", "1010101001", new String[10], "0000000000"),
    MERCHANT("merchant", "010101",
            new String[]{ null, "collar_market", null, null, "collar_market", null }, "000000"),
    CHILD("child", "010010", new String[6], "000000"),

    // The warriors. The last argument is the glow mask.
    RIVER_WARRIOR("river_warrior", "010", new String[]{ "soldier_river", "soldier_river2", "soldier_river" }, "000"),
    BORDER_WARRIOR("border_warrior", "001", new String[]{ "soldier_border", "soldier_border2", "soldier_border" }, "011"),
    JABARI_WARRIOR("jabari_warrior", "000", new String[]{ "soldier_jabari", "soldier_jabari2", "soldier_jabari" }, "000"),
    MOUND_WARRIOR("mound_warrior", "010", new String[]{ "soldier_mound", "soldier_mound", "soldier_mound" }, "111");

    public final String id;
    private final String slim, glow;
    private final String[] garb;

    CitizenKind(String id, String slim, String[] garb, String glow) {
        this.id = id; this.slim = slim; this.garb = garb; this.glow = glow;
    }

    /**
     * The slim mask's length sets the variant count; garb and glow are indexed with the same
     * modulus.
     */
    public int variants() { return slim.length(); }

    /**
     * floorMod wraps any variant index, including a negative one, into range; -1 selects the last
     * variant.
     */
    public boolean slim(int v) { return slim.charAt(Math.floorMod(v, variants())) == '1'; }

    /** Whether the variant has a glowing accent. */
    public boolean glows(int v) { return glow.charAt(Math.floorMod(v, variants())) == '1'; }

    /** The variant's garment id, or null. */
    public String garb(int v) {
        // A null entry means no garment, and garbParts then returns 0.
        return garb[Math.floorMod(v, variants())];
    }

    /** Garment part bitmask (RINGS 1, FLARE 2, PAULDRONS 4, COLLAR 8,
     *  CLOAK 16, MANTLE 32, DRAPE 64), derived from the variant's garment
     *  id; null = none. */
    public int garbParts(int v) {
        String g = garb(v);
        if (g == null)                        return 0;
        // Prefix order matters. Each id falls through to the first prefix it matches, and an
        // unknown prefix yields 0.
        if (g.startsWith("guard"))            return RINGS | FLARE | PAULDRONS;
        if (g.startsWith("collar"))           return COLLAR;
        if (g.startsWith("cloak"))            return CLOAK;
        if (g.startsWith("mantle"))           return MANTLE | DRAPE;
        if (g.startsWith("soldier_river")
         || g.startsWith("soldier_mound"))    return PAULDRONS | COLLAR;
        if (g.startsWith("soldier_border"))   return MANTLE | DRAPE;
        if (g.startsWith("soldier_jabari"))   return PAULDRONS | MANTLE | DRAPE;
        return 0;
    }

    public static final int RINGS = 1, FLARE = 2, PAULDRONS = 4,
            COLLAR = 8, CLOAK = 16, MANTLE = 32, DRAPE = 64;

    /** True for the four warrior kinds. */
    public boolean warrior() {
        return this == RIVER_WARRIOR || this == BORDER_WARRIOR
            || this == JABARI_WARRIOR || this == MOUND_WARRIOR;
    }

    /** Whether the variant's garment includes a cloak. */
    public boolean cloaked(int v) { return (garbParts(v) & CLOAK) != 0; }

    public static CitizenKind of(int ordinal) {
        CitizenKind[] all = values();
        // Any int maps to a kind; out-of-range or negative ordinals wrap around.
        return all[Math.floorMod(ordinal, all.length)];
    }

    /** Looks a kind up by id or enum name (case-insensitive); "guard" maps to
     *  ROYAL_GUARD. Null for an unknown id. */
    public static CitizenKind byId(String id) {
        // Ids are matched exactly; enum names are matched ignoring case.
        for (CitizenKind k : values()) if (k.id.equals(id) || k.name().equalsIgnoreCase(id)) return k;
        if ("guard".equals(id)) return ROYAL_GUARD;
        return null;
    }

    /** The variant a child of the given home kind should wear. */
    public static int childVariantFor(CitizenKind parent, int parentVariant) {
        return switch (parent) {
            case RIVER        -> 2;
            case BORDER       -> 3;
            case JABARI       -> 4;
            case MINER, ENGINEER -> 5;
            // Kinds without a fixed child look get variant 0 or 1 from the parent's variant,
            // wrapped by floorMod.
            default           -> Math.floorMod(parentVariant, 2);
        };
    }
}
