/*
 * Packs each interior cell into an int code and keeps a palette of block name, colour and light
 * level for every kind. Each call to k appends one palette row and returns its index, and Java
 * runs static fields and static blocks top to bottom, so each constant equals its own row. The two
 * static loops reserve contiguous kind ranges right after EMBLEM and PROP, and isEmblem and isProp
 * test exactly those ranges. Accessors unpack a code, of and prop pack one, and solid decides
 * whether a kind blocks movement.
 */
package com.melmelix.bureau.interior;

import java.util.ArrayList;
import java.util.List;

/**
 * Cell codes for an HQ interior grid. A code packs the kind in bits 0-8, the
 * facing in bits 9-10 (0=N 1=E 2=S 3=W), the UP flag in bit 11 and a 4-bit
 * value in bits 12-15.
 *
 * <p>Each kind has a block name, a colour and a light level, looked up by
 * {@link #name(int)}, {@link #rgb(int)} and {@link #glow(int)}.
 */
public final class HqCodes {

    private HqCodes() {}

    // ---- facings --------------------------------------------------------
    public static final int N = 0;
    public static final int E = 1;
    public static final int S = 2;
    public static final int W = 3;
    /**
     * Two bits are enough for the four facings, so masking with 3 both extracts the field and
     * wraps facing arithmetic in turn and opposite.
     */
    private static final int FACING_MASK = 3;
    private static final int FACING_SHIFT = 9;

    /**
     * of never sets this bit, so a caller that needs it ORs UP into the packed code.
     */
    public static final int UP = 1 << 11;

    /**
     * Four bits hold values 0-15; of masks larger values down, so 17 is stored as 1.
     */
    private static final int VALUE_MASK = 0xF;
    private static final int VALUE_SHIFT = 12;

    // ---- the palette ----------------------------------------------------
    // The kind number is the row's position in registration order, so the
    // rows must stay in this order.

    private static final List<String> NAMES = new ArrayList<>();
    /**
     * NAMES, RGB and GLOW are parallel lists indexed by kind, and k keeps all three the same
     * length.
     */
    private static final List<Integer> RGB = new ArrayList<>();
    private static final List<Integer> GLOW = new ArrayList<>();

    /**
     * Rows registered without a light level get glow 0.
     */
    private static int k(String name, int rgb) {
        return k(name, rgb, 0);
    }

    /**
     * Returns the new row's index, so NONE gets 0 and AIR gets 1. By the time all rows are added,
     * EMBLEM is 17, PROP is 42 and GLASS is 78.
     */
    private static int k(String name, int rgb, int glow) {
        NAMES.add(name);
        RGB.add(rgb);
        GLOW.add(glow);
        return NAMES.size() - 1;
    }

    /**
     * Kind 0 pairs an empty name with magenta, the same colour rgb falls back to for kinds with no
     * row.
     */
    public static final int NONE = k("", 0xFF00FF);
    public static final int AIR = k("air", 0x14100C);
    public static final int TZ_CREAM = k("hq_terrazzo_cream", 0xDCCDAE);
    public static final int TZ_BROWN = k("hq_terrazzo_brown", 0x6A4A33);
    public static final int TZ_RUST = k("hq_terrazzo_rust", 0x9A5532);
    public static final int WALL = k("hq_wall", 0xE2D6BC);
    public static final int WALL_PANEL = k("hq_wall_panel", 0xE0D3B7);
    public static final int VENEER = k("hq_veneer", 0x6B4529);
    public static final int VENEER_LIGHT = k("hq_veneer_light", 0xA6754A);
    public static final int VENEER_DARK = k("hq_veneer_dark", 0x3E2A1E);
    public static final int CEIL_LIGHT = k("hq_ceiling_light", 0xF6EFDC, 15);
    public static final int DOME_LIGHT = k("hq_dome_light", 0xC08A4A, 15);
    public static final int SHELL = k("hq_shell", 0xE2681F);
    public static final int BRASS = k("hq_brass", 0xC9A253);
    public static final int RECORDS = k("hq_records", 0xCDB98F);
    public static final int LIFT = k("hq_lift", 0x8A6A3A);
    public static final int LIFT_PANEL = k("hq_lift_panel", 0xD8C49A);
    public static final int EMBLEM = k("hq_emblem", 0x4A3324);
    static {
        // Adds 24 rows, so together with EMBLEM's own row the 25 cells of the 5x5 emblem get kinds
        // 17 to 41, matching isEmblem.
        for (int i = 1; i < 25; i++) k("hq_emblem", 0x4A3324);
    }

    public static final int PROP = k("hq_prop", 0x9A7A5A);
    static {
        // Adds 35 rows coloured from HqProps.RGB[1..35], so PROP + i takes colour RGB[i], and the
        // PROP row keeps its fixed colour. Props span kinds 42 to 77.
        for (int i = 1; i < 36; i++) k("hq_prop", HqProps.RGB[i]);
    }

    public static final int GLASS = k("glass", 0xB8D0D8);
    public static final int PANE = k("glass_pane", 0xA8C8D4);
    public static final int AMBER_PANE = k("orange_stained_glass_pane", 0xD08A3A);
    public static final int BROWN_PANE = k("brown_stained_glass_pane", 0x6A4A2A);
    public static final int TINTED = k("tinted_glass", 0x2A2630);
    public static final int BARS = k("iron_bars", 0x8A8A8A);
    public static final int FENCE = k("dark_oak_fence", 0x432B14);
    public static final int BOOKSHELF = k("bookshelf", 0x8A5A30);
    public static final int CHISELED = k("chiseled_bookshelf", 0x7A5030);
    public static final int LADDER = k("ladder", 0xA07A48);
    public static final int CARPET_BROWN = k("brown_carpet", 0x724728);
    public static final int CARPET_ORANGE = k("orange_carpet", 0xF07613);
    public static final int CARPET_GREEN = k("green_carpet", 0x546D1B);
    public static final int CARPET_RED = k("red_carpet", 0xA02722);
    public static final int CARPET_YELLOW = k("yellow_carpet", 0xF8C527);
    public static final int OAK_STAIRS = k("dark_oak_stairs", 0x432B14);
    public static final int SPRUCE_STAIRS = k("spruce_stairs", 0x735531);
    public static final int CREAM_STAIRS = k("smooth_sandstone_stairs", 0xD9C89A);
    public static final int OAK_SLAB = k("dark_oak_slab", 0x432B14);
    public static final int CREAM_SLAB = k("smooth_sandstone_slab", 0xD9C89A);
    public static final int SPRUCE_SLAB = k("spruce_slab", 0x735531);
    public static final int CREAM = k("smooth_sandstone", 0xD9C89A);
    public static final int CREAM_CUT = k("cut_sandstone", 0xCBB98A);
    public static final int DARK_OAK = k("dark_oak_planks", 0x432B14);
    public static final int SPRUCE = k("spruce_planks", 0x735531);
    public static final int STRIPPED_LOG = k("stripped_dark_oak_log", 0x4A3420);
    public static final int QUARTZ_PILLAR = k("quartz_pillar", 0xE6E0D4);
    public static final int WHITE = k("white_concrete", 0xD6D2C8);
    public static final int GRAY = k("gray_concrete", 0x37393E);
    public static final int BLACK = k("black_concrete", 0x0D0D12);
    public static final int BROWN_CONCRETE = k("brown_concrete", 0x603C20);
    public static final int DEEPSLATE = k("polished_deepslate", 0x4A4A4D);
    public static final int DEEP_TILE = k("deepslate_tiles", 0x363639);
    public static final int IRON = k("iron_block", 0xD8D8D8);
    public static final int IRON_DOOR = k("iron_door", 0xC8C8C8);
    public static final int OAK_DOOR = k("dark_oak_door", 0x4A3420);
    public static final int COPPER = k("waxed_cut_copper", 0xBF6B48);
    public static final int COPPER_GRATE = k("waxed_copper_grate", 0xB86A48);
    public static final int COPPER_BULB = k("waxed_copper_bulb", 0xF0A050, 15);
    public static final int LANTERN = k("lantern", 0xF0B050, 15);
    public static final int CHAIN = k("chain", 0x3C3C44);
    public static final int LIGHT = k("light", 0x14100C, 15);
    public static final int POTTED_FERN = k("potted_fern", 0x4A7A3A);
    public static final int BARREL = k("barrel", 0x8A6A40);
    public static final int SMITHING = k("smithing_table", 0x3A3A48);
    public static final int GRINDSTONE = k("grindstone", 0x8A8A8A);
    public static final int ANVIL = k("anvil", 0x4A4A4A);
    public static final int CAULDRON = k("cauldron", 0x4A4A4A);
    public static final int BREWING = k("brewing_stand", 0x7A6A50);
    public static final int LECTERN = k("lectern", 0x9A6A3A);
    public static final int LIGHTNING_ROD = k("lightning_rod", 0xC06A46);
    public static final int CRAFTER = k("crafter", 0x6A6A6A);
    public static final int SCAFFOLD = k("scaffolding", 0xC0A060);
    public static final int REDSTONE_LAMP = k("redstone_lamp", 0xF0B060, 15);
    public static final int AMETHYST = k("amethyst_block", 0x8A62C2);
    public static final int CANDLE = k("white_candle", 0xF0E8D8, 6);
    public static final int SHROOM = k("shroomlight", 0xF0A050, 15);
    public static final int TRAPDOOR = k("dark_oak_trapdoor", 0x4A3420);
    public static final int SPRUCE_TRAPDOOR = k("spruce_trapdoor", 0x735531);
    public static final int CAKE = k("cake", 0xF0E0D0);
    public static final int SMOKER = k("smoker", 0x5A5A5A);
    public static final int DECOR_POT = k("decorated_pot", 0x9A5A3A);
    public static final int BELL = k("bell", 0xD8B040);
    public static final int TARGET = k("target", 0xE0B0A0);
    public static final int OBSERVER = k("observer", 0x6A6A6A);
    public static final int PISTON = k("piston", 0x9A8A6A);
    public static final int BLAST = k("blast_furnace", 0x5A5A5A);
    public static final int END_ROD = k("end_rod", 0xF4ECE0, 14);
    public static final int SEA_LANTERN = k("sea_lantern", 0xD8EEF0, 15);
    public static final int CRYING = k("crying_obsidian", 0x3A1A5A, 10);

    // ---- accessors ------------------------------------------------------

    public static int kinds() {
        return NAMES.size();
    }

    public static String name(int kind) {
        // Takes a bare kind, unlike rgb and glow, which mask a full code first. A code carrying
        // facing or value bits is out of range here and yields the empty string.
        return kind >= 0 && kind < NAMES.size() ? NAMES.get(kind) : "";
    }

    public static int rgb(int code) {
        // Any 9-bit kind past the last row, such as 200, falls back to magenta.
        int id = kind(code);
        return id >= 0 && id < RGB.size() ? RGB.get(id) : 0xFF00FF;
    }

    /** Emitted light level of the cell's kind — 0 for plain surfaces. */
    public static int glow(int code) {
        int id = kind(code);
        return id >= 0 && id < GLOW.size() ? GLOW.get(id) : 0;
    }

    public static int kind(int code) {
        // The low 9 bits allow kinds 0-511.
        return code & 0x1FF;
    }

    public static int facing(int code) {
        // For code 0x2405, 0x2405 >> 9 is 18 and 18 & 3 is 2, so the facing is S.
        return (code >> FACING_SHIFT) & FACING_MASK;
    }

    public static boolean up(int code) {
        return (code & UP) != 0;
    }

    public static int value(int code) {
        return (code >> VALUE_SHIFT) & VALUE_MASK;
    }

    public static int of(int kind, int facing) {
        // The kind is not masked, so it must stay below 512 to keep clear of the facing bits.
        return kind | ((facing & FACING_MASK) << FACING_SHIFT);
    }

    /**
     * Example: of(WALL, S, 2) is 5 | (2 << 9) | (2 << 12), which is 0x2405. Unpacking gives back
     * kind 5, facing 2 and value 2, with UP clear.
     */
    public static int of(int kind, int facing, int value) {
        return kind | ((facing & FACING_MASK) << FACING_SHIFT) | ((value & VALUE_MASK) << VALUE_SHIFT);
    }

    public static int prop(int propKind, int facing) {
        // propKind is 0-based, and only 0-35 land inside the range isProp accepts.
        return of(PROP + propKind, facing);
    }

    public static boolean isProp(int code) {
        int k = kind(code);
        // The upper bound 36 matches the PROP row plus the 35 rows from the static loop.
        return k >= PROP && k < PROP + 36;
    }

    public static boolean isEmblem(int code) {
        int k = kind(code);
        return k >= EMBLEM && k < EMBLEM + 25;
    }

    /** Whether the cell blocks movement. */
    public static boolean solid(int code) {
        int k = kind(code);
        // Air, the light marker, thin hanging pieces and small lights let figures pass.
        if (k == NONE || k == AIR || k == LIGHT || k == CHAIN || k == LADDER
                || k == LANTERN || k == CANDLE || k == END_ROD) return false;
        // This range test depends on the five carpets being registered consecutively from brown to
        // yellow.
        if (k >= CARPET_BROWN && k <= CARPET_YELLOW) return false;
        // Prop solidity comes from HqProps, indexed by the prop's 0-based offset from PROP.
        if (isProp(code)) return HqProps.blocks(k - PROP);
        // Both door kinds count as passable.
        if (k == IRON_DOOR || k == OAK_DOOR) return false;
        return true;
    }

    // ---- rotation -------------------------------------------------------

    /** Turn a facing clockwise by n quarter steps. */
    public static int turn(int facing, int n) {
        // The mask wraps in both directions: turn(W, 1) is 4 & 3, giving N, and turn(N, -1) is -1
        // & 3, giving W.
        return (facing + n) & FACING_MASK;
    }

    /** The reverse facing. */
    public static int opposite(int facing) {
        // Adding two quarter steps swaps N with S and E with W.
        return (facing + 2) & FACING_MASK;
    }
}
