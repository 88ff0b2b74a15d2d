/*
 * Registers the block palette and defines how a block code packs into an int. Each material
 * constant calls id() during static initialization, which appends its block name, map color and
 * light level to three parallel lists and returns the new index, so declaration order fixes every
 * id. A packed code holds the base id in the low 10 bits, facing in bits 10 to 11, flags in bits
 * 12 to 18 and a value field in bits 19 to 25. The accessors unpack these fields, and the lookups
 * mask off the base and fall back to defaults when it is out of range.
 */
package com.melmelix.bureau;

import java.util.ArrayList;
import java.util.List;

/** Bureau of Infinite Services — block setup. Codes pack:
 *  base id 0-1023, facing bits 10-11, TOP flag bit 12, value bits 19-25. */
public final class BureauCodes {
    private BureauCodes() {}

    /**
     * Facing values 0 to 3 fit the two facing bits.
     */
    public static final int N = 0, E = 1, S = 2, W = 3; // facing values
    public static final int TOP = 1 << 12, OPEN = 1 << 13;
    public static final int F6 = 1 << 14, CN = 1 << 15, CE = 1 << 16, CS = 1 << 17, CW = 1 << 18;
    /**
     * CALL sets all four connection flags; IRON_BARS | CALL packs to 0x7802A, whose base is 42,
     * IRON_BARS' index.
     */
    public static final int CNS = CN | CS, CEW = CE | CW, CALL = CNS | CEW;
    /**
     * The axes live in the value field, so value() returns 1, 2 or 3 for them.
     */
    public static final int AX_X = 1 << 19, AX_Y = 2 << 19, AX_Z = 3 << 19; // log/pillar axes
    /**
     * LIT uses the same bit as AX_X, so the value field's meaning depends on the block it is
     * packed with.
     */
    public static final int LIT = 1 << 19; // candle lit-state

    /**
     * These lists are indexed by base id. They are declared above the material constants because
     * static initializers run in textual order; declared below, id() would run before they exist.
     */
    private static final List<String> IDS = new ArrayList<>();
    private static final List<Integer> RGB = new ArrayList<>();
    private static final List<Integer> GLOW = new ArrayList<>();

    private static int id(String name, int rgb) { return id(name, rgb, 0); }
    /**
     * The two-argument form passes emission 0; light sources pass 15, and END_ROD passes 14.
     */
    private static int id(String name, int rgb, int emit) {
        IDS.add(name); RGB.add(rgb); GLOW.add(emit); return IDS.size() - 1;
    }

    // ---- Materials (order defines the ids) ----
    public static final int NONE = id("", 0xFF00FF);
    /**
     * NONE took index 0, so AIR is 1 and BARRIER 2; solid() excludes exactly these three, and
     * NONE's magenta matches rgb()'s fallback.
     */
    public static final int AIR = id("minecraft:air", 0x101014);
    public static final int BARRIER = id("minecraft:barrier", 0x202020);

    // Cream architecture.
    public static final int CREAM = id("minecraft:smooth_sandstone", 0xD9C89A);
    public static final int CREAM_CUT = id("minecraft:cut_sandstone", 0xCBB98A);
    public static final int CREAM_CHISEL = id("minecraft:chiseled_sandstone", 0xC9B687);
    public static final int CREAM_SLAB = id("minecraft:smooth_sandstone_slab", 0xD9C89A);
    public static final int CREAM_STAIR = id("minecraft:smooth_sandstone_stairs", 0xD9C89A);
    public static final int CREAM_WALL = id("minecraft:sandstone_wall", 0xCBB98A);

    // White marble.
    public static final int QUARTZ = id("minecraft:smooth_quartz", 0xE9E3D8);
    public static final int QUARTZ_PILLAR = id("minecraft:quartz_pillar", 0xE6E0D4);
    public static final int QUARTZ_SLAB = id("minecraft:smooth_quartz_slab", 0xE9E3D8);
    public static final int WHITE = id("minecraft:white_concrete", 0xD6D2C8);
    public static final int BONE = id("minecraft:bone_block", 0xD8D2B8);

    // Stone bands, terracotta, and warm structural wood.
    public static final int PALE = id("minecraft:light_gray_concrete", 0x8D8A82);
    public static final int PALE_TERRA = id("minecraft:light_gray_terracotta", 0x87695F);
    public static final int DIORITE = id("minecraft:polished_diorite", 0xC4C2C3);
    public static final int BROWN = id("minecraft:brown_terracotta", 0x4D3324);
    public static final int TERRA = id("minecraft:terracotta", 0x985E43);
    public static final int ORANGE_T = id("minecraft:orange_terracotta", 0xA25526);
    public static final int YELLOW_T = id("minecraft:yellow_terracotta", 0xBA8523);
    public static final int DARK_OAK = id("minecraft:dark_oak_planks", 0x432B14);
    public static final int SPRUCE = id("minecraft:spruce_planks", 0x735531);
    public static final int STRIPPED_SPRUCE = id("minecraft:stripped_spruce_log", 0x745A35);
    public static final int STRIPPED_OAK = id("minecraft:stripped_oak_log", 0xB3915A);
    public static final int MUD_BRICK = id("minecraft:mud_bricks", 0x8A6B4E);

    // Dark plinths & cores.
    public static final int DEEPSLATE = id("minecraft:polished_deepslate", 0x4A4A4D);
    public static final int DEEPSLATE_TILE = id("minecraft:deepslate_tiles", 0x363639);
    public static final int BLACK = id("minecraft:black_concrete", 0x0D0D12);
    public static final int DARK_STONE = id("minecraft:polished_blackstone", 0x2E2A2D);

    // Copper.
    public static final int COPPER = id("minecraft:waxed_copper_block", 0xC06A46);
    public static final int COPPER_EXP = id("minecraft:waxed_exposed_copper", 0xA27E68);
    public static final int COPPER_WEATHER = id("minecraft:waxed_weathered_copper", 0x6C9A73);
    public static final int COPPER_OXI = id("minecraft:waxed_oxidized_copper", 0x55A08A);
    public static final int COPPER_CUT = id("minecraft:waxed_cut_copper", 0xBF6B48);
    public static final int COPPER_SLAB = id("minecraft:waxed_cut_copper_slab", 0xBF6B48);
    public static final int COPPER_EXP_SLAB = id("minecraft:waxed_exposed_cut_copper_slab", 0xA27E68);
    public static final int COPPER_STAIR = id("minecraft:waxed_cut_copper_stairs", 0xBF6B48);
    public static final int COPPER_GRATE = id("minecraft:waxed_copper_grate", 0xB86A48);
    public static final int COPPER_EXP_GRATE = id("minecraft:waxed_exposed_copper_grate", 0xA27E68);

    // Metals and ironwork.
    public static final int GOLD = id("minecraft:gold_block", 0xF5D25A);
    public static final int IRON = id("minecraft:iron_block", 0xD8D8D8);
    public static final int IRON_BARS = id("minecraft:iron_bars", 0x8A8A8A);
    public static final int CHAIN = id("minecraft:chain", 0x3C3C44);
    public static final int LIGHTNING_ROD = id("minecraft:lightning_rod", 0xC06A46);
    public static final int ANVIL_GREY = id("minecraft:polished_andesite", 0x848786);
    public static final int ANDESITE_SLAB = id("minecraft:polished_andesite_slab", 0x848786);
    public static final int ANDESITE_WALL = id("minecraft:andesite_wall", 0x7F8180);

    // Glass.
    public static final int GLASS = id("minecraft:glass", 0xB8D0D8);
    public static final int GLASS_PANE = id("minecraft:glass_pane", 0xB8D0D8);
    public static final int TINTED = id("minecraft:tinted_glass", 0x2A2630);
    public static final int AMBER_GLASS = id("minecraft:orange_stained_glass", 0xC27A2A);
    public static final int AMBER_PANE = id("minecraft:orange_stained_glass_pane", 0xC27A2A);
    public static final int BROWN_GLASS = id("minecraft:brown_stained_glass", 0x5E3F2A);
    public static final int YELLOW_GLASS = id("minecraft:yellow_stained_glass", 0xD9C04A);
    public static final int WHITE_GLASS = id("minecraft:white_stained_glass", 0xE0E0E0);

    // Light.
    public static final int AMBER_LIGHT = id("minecraft:ochre_froglight", 0xF3D79A, 15);
    public static final int WHITE_LIGHT = id("minecraft:sea_lantern", 0xD8EEF0, 15);
    public static final int WARM_LIGHT = id("minecraft:shroomlight", 0xF0A050, 15);
    public static final int PEARL_LIGHT = id("minecraft:pearlescent_froglight", 0xF0E4EF, 15);
    public static final int VERDANT_LIGHT = id("minecraft:verdant_froglight", 0xCFE7C9, 15);
    public static final int GLOWSTONE = id("minecraft:glowstone", 0xF0C060, 15);
    public static final int END_ROD = id("minecraft:end_rod", 0xF4ECE0, 14);
    public static final int LANTERN = id("minecraft:lantern", 0xF0B050, 15);
    public static final int REDSTONE_LAMP = id("minecraft:redstone_lamp", 0x6A3E1C);
    public static final int BEACON_GLASS = id("minecraft:light_blue_stained_glass", 0x8AC8E8);
    public static final int CANDLE_HOLDER = id("minecraft:copper_bulb", 0xC07040, 15);

    /**
     * 67 ids are registered above; every base must stay below 1024 because base() keeps only 10
     * bits.
     */
    public static int count() { return IDS.size(); }

    /**
     * Takes a bare base id rather than a packed code, and returns an empty string when it is out
     * of range.
     */
    public static String name(int base) {
        return base >= 0 && base < IDS.size() ? IDS.get(base) : "";
    }

    /**
     * Masking to the base first keeps flags and facing from affecting the color; bases past the
     * last registered id give magenta.
     */
    public static int rgb(int code) {
        int b = base(code);
        return b >= 0 && b < RGB.size() ? RGB.get(b) : 0xFF00FF;
    }

    public static int glow(int code) {
        int b = base(code);
        return b >= 0 && b < GLOW.size() ? GLOW.get(b) : 0;
    }

    public static int base(int packed) { return packed & 0x3FF; }

    public static int facing(int packed) { return (packed >> 10) & 3; }

    /**
     * AX_Y shifts 2 into bit 19, so value(AX_Y) is 2.
     */
    public static int value(int packed) { return (packed >> 19) & 0x7F; }

    /**
     * ORs the facing bits into base without clearing any already there, so base should arrive with
     * facing 0; facing is masked to 0–3.
     */
    public static int facing(int base, int facing) { return base | ((facing & 3) << 10); }

    /**
     * Every other base counts as solid, including glass, panes and lights.
     */
    public static boolean solid(int code) {
        int b = base(code);
        return b != NONE && b != AIR && b != BARRIER;
    }

    /**
     * Decided by registered name: any name containing "glass" counts, including panes and
     * BEACON_GLASS, while tinted glass is excluded.
     */
    public static boolean glassy(int code) {
        String name = name(base(code));
        return name.contains("glass") && !name.contains("tinted");
    }
}
