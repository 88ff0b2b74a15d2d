/*
 * Defines the Chronopolis block palette as short ids, each resolved once through ChronoBuf.id from
 * a block-state string when the class loads. It also holds helpers that write multi-block props,
 * build ids with parameters, and derive per-position values from RealmNoise. Every noise helper
 * adds its own salt offset, so the 2D hash, 3D hash, damage field, scorch patches and weathering
 * each read a separate noise stream. Their results depend only on the coordinates and the salt.
 */
package com.melmelix.quantum.realm.chronopolis;

import com.melmelix.world.realm.RealmNoise;

/** Block palettes and shared helpers for Chronopolis generation. */
public final class CM {

    /**
     * Namespace prefix joined onto the mod's own block names below.
     */
    static final String NS = "melmelix:";

    private CM() {}

    public static final short AIR = ChronoBuf.AIR;
    public static final short PLATE = ChronoBuf.id(NS + "chrono_plate");
    public static final short DARK = ChronoBuf.id(NS + "chrono_plate_dark");
    public static final short TRIM = ChronoBuf.id(NS + "chrono_seam");
    public static final short VIOLET = ChronoBuf.id(NS + "chrono_trim");
    /**
     * The lit and unlit states of the same block are separate constants because each full state
     * string resolves to its own id.
     */
    public static final short LIGHT = ChronoBuf.id(NS + "chrono_light[lit=true]");
    public static final short LIGHT_OFF = ChronoBuf.id(NS + "chrono_light[lit=false]");
    public static final short GLASS = ChronoBuf.id(NS + "chrono_glass");
    public static final short SCORCH = ChronoBuf.id(NS + "chrono_scorched");

    public static final short GOLD = ChronoBuf.id(NS + "chrono_gold");
    public static final short AZURE = ChronoBuf.id(NS + "chrono_azure");
    public static final short GLYPH = ChronoBuf.id(NS + "chrono_glyph");
    public static final short AMBER = ChronoBuf.id(NS + "chrono_lamp");
    /**
     * Standing lantern; SOUL_LANTERN further down is the hanging state of the same block.
     */
    public static final short SOUL = ChronoBuf.id("minecraft:soul_lantern[hanging=false]");
    public static final short BWALL = ChronoBuf.id("minecraft:polished_blackstone_wall");
    public static final short DEEP_GLASS = ChronoBuf.id("minecraft:blue_stained_glass");

    public static final short SENTINEL = ChronoBuf.id(NS + "chrono_sentinel");

    // Faction body palettes.
    public static final short HULL = ChronoBuf.id(NS + "chrono_hull");
    public static final short STEEL = ChronoBuf.id(NS + "chrono_steel");
    public static final short GRILLE = ChronoBuf.id(NS + "chrono_grille");
    public static final short WINDOW = ChronoBuf.id(NS + "chrono_window");
    public static final short WINDOW_DARK = ChronoBuf.id(NS + "chrono_window_dark");
    public static final short RIM = ChronoBuf.id(NS + "chrono_rim");
    public static final short CHANNEL = ChronoBuf.id(NS + "chrono_channel");
    public static final short BRONZE = ChronoBuf.id(NS + "chrono_bronze");

    /** A sentinel: three stacked blocks (legs, body, head) facing the given direction. */
    public static void soldier(ChronoBuf b, int x, int y, int z, String dir) {
        // dir goes unchecked into the facing property, so it must already be a valid facing name
        // such as "north"; the three parts are written bottom-up from y to y+2.
        String h = NS + "chrono_sentinel[facing=" + dir + ",part=";
        b.set(x, y, z, h + "legs]");
        b.set(x, y + 1, z, h + "body]");
        b.set(x, y + 2, z, h + "head]");
    }

    /** Body block for each faction style. */
    public static short body(int style) {
        // Style 1 gives STEEL and style 2 gives DARK; every other value, including 0 and
        // negatives, falls back to HULL.
        return style == 1 ? STEEL : style == 2 ? DARK : HULL;
    }

    // Terrain, paving and prop blocks.
    public static final short FILL = ChronoBuf.id("minecraft:deepslate");
    public static final short SLATE = ChronoBuf.id("melmelix:void_slate");
    public static final short ROAD = ChronoBuf.id(NS + "chrono_deck");
    public static final short ROAD2 = ChronoBuf.id(NS + "chrono_deck_tread");
    public static final short PAVE = ChronoBuf.id("minecraft:smooth_stone");
    public static final short PAVE2 = ChronoBuf.id("minecraft:light_gray_concrete");
    public static final short CALCITE = ChronoBuf.id("minecraft:calcite");
    public static final short QUARTZ = ChronoBuf.id("minecraft:smooth_quartz");
    public static final short WHITE = ChronoBuf.id("minecraft:white_concrete");
    public static final short GRAY = ChronoBuf.id("minecraft:gray_concrete");
    public static final short BLACKSTONE = ChronoBuf.id(NS + "chrono_deck");
    public static final short BASALT = ChronoBuf.id("minecraft:smooth_basalt");
    public static final short COAL = ChronoBuf.id("minecraft:coal_block");
    public static final short RUBBLE = ChronoBuf.id("minecraft:cobbled_deepslate");
    public static final short GRAVEL = ChronoBuf.id("minecraft:gravel");
    public static final short TUFF = ChronoBuf.id("minecraft:tuff");
    public static final short ANDESITE = ChronoBuf.id("minecraft:polished_andesite");
    public static final short IRON = ChronoBuf.id("minecraft:iron_block");
    public static final short BARS = ChronoBuf.id("minecraft:iron_bars");
    public static final short CHAIN = ChronoBuf.id("minecraft:chain");
    public static final short LANTERN = ChronoBuf.id("minecraft:sea_lantern");
    public static final short ROD = ChronoBuf.id("minecraft:end_rod");
    public static final short LROD = ChronoBuf.id("minecraft:lightning_rod");
    public static final short TINTED = ChronoBuf.id("minecraft:tinted_glass");
    public static final short BLUE_GLASS = ChronoBuf.id("minecraft:light_blue_stained_glass");
    public static final short GLASS_PANE = ChronoBuf.id("minecraft:light_blue_stained_glass_pane");
    public static final short PURPLE = ChronoBuf.id("minecraft:purple_concrete");
    public static final short AMETHYST = ChronoBuf.id("minecraft:amethyst_block");
    public static final short DEEP_BRICK = ChronoBuf.id(NS + "chrono_deck");
    public static final short CRACKED = ChronoBuf.id("minecraft:cracked_deepslate_tiles");
    public static final short SLAB_TOP = ChronoBuf.id("minecraft:polished_deepslate_slab[type=top]");
    public static final short SLAB_BOT = ChronoBuf.id("minecraft:polished_deepslate_slab[type=bottom]");
    public static final short QSLAB = ChronoBuf.id("minecraft:smooth_quartz_slab[type=bottom]");
    public static final short SSLAB = ChronoBuf.id("minecraft:smooth_stone_slab[type=bottom]");
    public static final short COBWEB = ChronoBuf.id("minecraft:cobweb");
    public static final short CRYING = ChronoBuf.id("minecraft:crying_obsidian");
    public static final short LODESTONE = ChronoBuf.id("minecraft:lodestone");
    public static final short DAYLIGHT = ChronoBuf.id("minecraft:daylight_detector");
    public static final short GRINDSTONE = ChronoBuf.id("minecraft:polished_deepslate_wall");
    public static final short REDSTONE_LAMP = ChronoBuf.id("minecraft:redstone_lamp");

public static final short OBSIDIAN = ChronoBuf.id("minecraft:obsidian");
    public static final short SOUL_LANTERN = ChronoBuf.id("minecraft:soul_lantern[hanging=true]");
    public static final short CAULDRON = ChronoBuf.id("minecraft:cauldron");
    public static final short WALL = ChronoBuf.id("minecraft:polished_deepslate_wall");
    public static final short SCULK = ChronoBuf.id("minecraft:sculk");

    // Prop block specs.
    public static final String HELMET_SPEC = NS + "ruined_helmet[facing=north]";
    public static final String COAT_SPEC = NS + "pym_lab_coat[facing=north]";
    public static final String DEVICE_SPEC = NS + "pym_signal_device[facing=south]";

    public static short blood(int variant) {
        // Masking with 3 keeps the variant in 0..3 for any int, so 5 gives 1 and -1 gives 3.
        return ChronoBuf.id(NS + "blood_stain[variant=" + (variant & 3) + "]");
    }

    public static short stairs(String material, String facing, boolean top) {
        // Resolves a new id on every call; for example stairs("stone_brick", "east", true) looks
        // up "minecraft:stone_brick_stairs[facing=east,half=top]".
        return ChronoBuf.id("minecraft:" + material + "_stairs[facing=" + facing + ",half=" + (top ? "top" : "bottom") + "]");
    }

    /** Salted 2D hash. */
    public static double h(long x, long z, long salt) {
        // Adding 16,000 to the salt keeps these hashes apart from other RealmNoise users that pass
        // small salts.
        return RealmNoise.hash(x, z, 16_000 + salt);
    }

    /** Salted 3D hash. */
    public static double h3(long x, long y, long z, long salt) {
        // Multiplies x and z by two large constants and XORs them into one long key, letting the
        // 2D hash take all three coordinates; overflow in the products just wraps, which is
        // harmless because the key is only hashed.
        return RealmNoise.hash(x * 73_856_093L ^ z * 19_349_663L, y, 16_100 + salt);
    }

    // Combat damage field in [0,1]: broad scars plus fine detail.
    public static double damage(double x, double z) {
        double broad = RealmNoise.fbm(x, z, 140.0, 3, 16_201);
        double fine = RealmNoise.fbm(x, z, 26.0, 2, 16_202);
        // Broad noise is shifted so values near 0.31 read as undamaged, then doubled; the fine
        // term adds at most about plus or minus 0.175. For example, broad 0.6 and fine 0.5 give
        // (0.29 * 2) + 0 = 0.58, and the clamp keeps any sum inside [0,1].
        return Math.min(1.0, Math.max(0.0, (broad - 0.31) * 2.0 + (fine - 0.5) * 0.35));
    }

    /** Scorch marks: patchy burns where damage exceeds 0.5, with some blocks spared. */
    public static boolean scorched(int x, int y, int z) {
        double d = damage(x, z);
        if (d <= 0.50) return false;
        // Offsetting the sample by y gives vertical faces their own patches instead of copying one
        // pattern up the wall.
        double patch = RealmNoise.fbm(x + y * 0.7, z - y * 0.45, 9.0, 2, 16_211);
        // The threshold grows with damage: at d = 0.58 a block burns when patch is below 0.08 *
        // 1.1 + 0.08 = 0.168, and the hash test spares some blocks even inside a patch.
        return patch < (d - 0.50) * 1.1 + 0.08 && h3(x, y, z, 7) < 0.85;
    }

    // Normalizes an angle to the range [-pi, pi].
    public static double wrap(double a) {
        // Taking atan2 of the angle's sine and cosine folds any number of turns; for example 3π/2
        // comes back as -π/2.
        return Math.atan2(Math.sin(a), Math.cos(a));
    }

    // Weathering: a few plate blocks become andesite, chosen by hash only.
    public static short worn(short id, int x, int y, int z) {
        double r = h3(x, y, z, 3);
        // Only PLATE can change, and only where the salt-3 hash falls below 0.05; the same
        // position always gives the same result, and every other id passes through unchanged.
        if (id == PLATE && r < 0.05) return ANDESITE;
        return id;
    }
}
