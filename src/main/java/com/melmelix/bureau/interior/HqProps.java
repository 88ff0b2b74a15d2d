/*
 * Defines the prop kinds as int ids 0..35, which HqPropBlock stores in its kind state, along with
 * per-kind data looked up by id. NAMES and RGB are arrays indexed directly by id. Switch methods
 * give the light level, whether the kind is solid enough to path around, and the seat height.
 * Because the arrays are read by position, the constants, KINDS, the order of NAMES and the RGB
 * entries must stay in step. A new kind needs a constant, a larger KINDS, a name at the matching
 * position and a colour.
 */
package com.melmelix.bureau.interior;

/**
 * The prop kinds used by {@link HqPropBlock}'s {@code kind} state, with a name, colour, light,
 * solidity and seat height per kind.
 */
public final class HqProps {
    private HqProps() {}

    public static final int
        DESK = 0,
        CRT = 1,
        CRT_ORANGE = 2,
        TYPEWRITER = 3,
        LAMP_GREEN = 4,
        LAMP_ARM = 5,
        CHAIR = 6,
        FILES = 7,
        PHONE = 8,
        TUBE = 9,
        TUBE_PIPE = 10,
        FILING = 11,
        CATALOG = 12,
        WATER_COOLER = 13,
        COFFEE = 14,
        COUNTER = 15,
        PASTRY = 16,
        CAFE_TABLE = 17,
        CAFE_CHAIR = 18,
        SOFA = 19,
        WORKBENCH = 20,
        MACHINE = 21,
        COIL = 22,
        PROTOTYPE = 23,
        CHALKBOARD = 24,
        CONSOLE = 25,
        BENCH = 26,
        TICKET = 27,
        CABLES = 28,
        PLANT = 29,
        BOOK_CART = 30,
        COT = 31,
        CLOCK = 32,
        MONITORS = 33,
        READING_TABLE = 34,
        JUDGE_BENCH = 35;

    /**
     * This is one past the highest id (JUDGE_BENCH = 35). It sets RGB's length and the top of
     * HqPropBlock.KIND's range.
     */
    public static final int KINDS = 36;

    /** Stable name per id. */
    public static final String[] NAMES = {
        "desk", "crt", "crt_orange", "typewriter", "lamp_green", "lamp_arm", "chair", "files",
        "phone", "tube", "tube_pipe", "filing", "catalog", "water_cooler", "coffee", "counter",
        "pastry", "cafe_table", "cafe_chair", "sofa", "workbench", "machine", "coil", "prototype",
        "chalkboard", "console", "bench", "ticket", "cables", "plant", "book_cart", "cot",
        "clock", "monitors", "reading_table", "judge_bench"
    };

    /** The colour of each kind, as 0xRRGGBB. */
    public static final int[] RGB = new int[KINDS];

    static {
        // Each id from 0 to 35 is assigned once here. A kind left out would keep 0x000000, since a
        // new int array starts at zero. Some kinds share a colour; for example CRT_ORANGE,
        // LAMP_ARM, CAFE_CHAIR and TICKET are all 0xE2681F.
        RGB[DESK] = 0x7A5232;
        RGB[CRT] = 0xD8CCAE;
        RGB[CRT_ORANGE] = 0xE2681F;
        RGB[TYPEWRITER] = 0x6E6A3A;
        RGB[LAMP_GREEN] = 0x2E7A44;
        RGB[LAMP_ARM] = 0xE2681F;
        RGB[CHAIR] = 0xB07A48;
        RGB[FILES] = 0xD9B878;
        RGB[PHONE] = 0xD6A23A;
        RGB[TUBE] = 0xC9A253;
        RGB[TUBE_PIPE] = 0xA8C8D4;
        RGB[FILING] = 0xC2B391;
        RGB[CATALOG] = 0x6B4529;
        RGB[WATER_COOLER] = 0x9AC8F0;
        RGB[COFFEE] = 0xB8BCC0;
        RGB[COUNTER] = 0x6B4529;
        RGB[PASTRY] = 0xE8E0D0;
        RGB[CAFE_TABLE] = 0xF0ECE4;
        RGB[CAFE_CHAIR] = 0xE2681F;
        RGB[SOFA] = 0x7A4A2A;
        RGB[WORKBENCH] = 0xA6754A;
        RGB[MACHINE] = 0x6E6A3A;
        RGB[COIL] = 0xB8693A;
        RGB[PROTOTYPE] = 0xC9A253;
        RGB[CHALKBOARD] = 0x2E4A3A;
        RGB[CONSOLE] = 0xD8CCAE;
        RGB[BENCH] = 0x6B4529;
        RGB[TICKET] = 0xE2681F;
        RGB[CABLES] = 0x2A2622;
        RGB[PLANT] = 0x3E7A3A;
        RGB[BOOK_CART] = 0x6B4529;
        RGB[COT] = 0x8A8A7A;
        RGB[CLOCK] = 0xC9A253;
        RGB[MONITORS] = 0x4A4A48;
        RGB[READING_TABLE] = 0x5E3C24;
        RGB[JUDGE_BENCH] = 0x6B4529;
    }

    /** The block light a kind gives off (0 = none). */
    public static int light(int kind) {
        // The case order is not by brightness, and that does not matter because each kind appears
        // in one case only. Any kind not listed, DESK for example, gives off no light.
        return switch (kind) {
            case LAMP_GREEN, LAMP_ARM -> 11;
            case COIL, PROTOTYPE -> 10;
            case CRT, CRT_ORANGE, MONITORS -> 6;
            case TUBE, COFFEE -> 3;
            case CONSOLE, WORKBENCH, MACHINE, TICKET -> 4;
            default -> 0;
        };
    }

    /** Solid enough to path around. */
    public static boolean blocks(int kind) {
        return switch (kind) {
            // Only these three kinds count as passable. By their shapes in HqPropBlock, CABLES is
            // a one-pixel floor layer, while CLOCK and CHALKBOARD sit against a single wall.
            case CHALKBOARD, CABLES, CLOCK -> false;
            default -> true;
        };
    }

    /** The seat height on this prop, or 0 if it can't be sat on. */
    public static double seat(int kind) {
        // Only these five kinds return a non-zero height. Since 0 means "can't be sat on", a seat
        // of height 0 cannot be expressed.
        return switch (kind) {
            case BENCH -> 0.53;
            case CAFE_CHAIR -> 0.6;
            case CHAIR -> 0.55;
            case COT -> 0.55;
            case SOFA -> 0.5;
            default -> 0;
        };
    }
}
