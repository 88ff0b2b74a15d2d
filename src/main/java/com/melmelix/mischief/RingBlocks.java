package com.melmelix.mischief;

import java.util.List;

/**
 * The block layer of the ring around the city.
 *
 * <p>The palette is a list of vanilla block names, {@link #NAMES}; every
 * block code used here is an index into it.
 */
public final class RingBlocks {
    private RingBlocks() {}

    /**
     * The palette. Each entry is a vanilla block's registry name; the index
     * of the entry is its code as returned by {@link #at}.
     */
    public static final String[] NAMES = {
            // 0-4: street surfaces, stone and water
            "gray_concrete", "smooth_stone", "polished_andesite",
            "stone", "water",
            // 5-7: bulkhead, wall and window glass
            "stone_bricks", "stone_brick_wall", "glass",
            // 8: mullions between panes
            "light_gray_concrete",
            // 9-15: the tower shell
            "gray_concrete",
            "light_blue_stained_glass",
            "cyan_terracotta",
            "gray_stained_glass",
            "black_concrete",
            "cyan_stained_glass",
            "white_concrete",
            // 16-17: sandstone walls
            "smooth_sandstone", "cut_sandstone",
            // 18-21: brick, red brick, mud, brown
            "bricks", "red_terracotta", "packed_mud", "brown_terracotta",
            // 22-24: marble, light glass, andesite
            "smooth_quartz", "light_gray_stained_glass", "andesite",
            // 25-27: water towers; 28: lantern panels among the screens
            "spruce_planks", "spruce_fence", "spruce_slab", "sea_lantern",
            // 29-34: screen colours
            "red_concrete", "yellow_concrete", "light_blue_concrete",
            "magenta_concrete", "lime_concrete", "orange_concrete",
            // 35-40
            "white_terracotta",
            "iron_bars",
            "sandstone_wall",
            "chiseled_sandstone",
            "polished_andesite_slab",
            "gravel",
    };

    // -- codes: indexes into NAMES ------

    private static final int ASPHALT = 0, WALK = 1, CURB = 2, STONE = 3,
            WATER_B = 4, BULKHEAD = 5, RAIL = 6, GLASS = 7, CONCRETE_L = 8,
            CONCRETE = 9, GLASS_BLUE = 10, SPANDREL_BLUE = 11,
            GLASS_GREY = 12, BLACK = 13, GLASS_CYAN = 14, WHITE = 15,
            LIME_SMOOTH = 16, LIME_CUT = 17;
    /**
     * Codes must match positions in NAMES; reordering the palette breaks every code here.
     */
    private static final int BRICK = 18, BRICK_RED = 19, BROWN_MUD = 20,
            BROWN = 21, MARBLE = 22, GLASS_LIGHT = 23, ANDESITE = 24,
            PLANKS = 25, FENCE = 26, SLAB = 27, LANTERN = 28,
            SCREEN0 = 29;   // ...through 34: the six screen colours
    private static final int BUFF = 35, BARS = 36, LIME_WALL = 37,
            LIME_CARVED = 38, CURB_SLAB = 39, GRAVEL = 40;

    /** Identity; marks a value as a block code. */
    private static int blockCode(int i) {
        return i;
    }

    // -- THE FIELD AS WORLDGEN WILL EVALUATE IT ---------------------------------

    /** Does the ring touch this 16x16 area (checked at its corners and centre)? */
    public static boolean touches(int x0, int z0) {
        // Five sample points only, so a ring sliver that misses all corners and the centre of an
        // area is not detected.
        for (int[] c : new int[][] {{x0, z0}, {x0 + 15, z0}, {x0, z0 + 15},
                {x0 + 15, z0 + 15}, {x0 + 8, z0 + 8}}) {
            if (Backdrop.inRing(c[0], c[1])) return true;
        }
        return false;
    }

    /**
     * Everything {@link #at} needs for one column, computed once per column.
     */
    private static final class Column {
        int x = Integer.MIN_VALUE, z = Integer.MIN_VALUE;
        boolean ring;
        int ground;                 // 1 on land, otherwise water
        int surface;                // the street surface code
        boolean bulkhead, rail;
        List<Backdrop.Box> boxes = List.of();
    }

    /** Per-thread cache of the last column asked for. */
    private static final ThreadLocal<Column> COLUMN =
            ThreadLocal.withInitial(Column::new);

    /**
     * Worldgen asks for many y values in one column in a row; this cache reuses the column's work
     * until x or z changes.
     */
    private static Column column(int lx, int lz) {
        Column c = COLUMN.get();
        if (c.x == lx && c.z == lz) return c;
        c.x = lx;
        c.z = lz;
        c.ring = Backdrop.inRing(lx, lz);
        // Off the ring the rest of the column is left stale; at returns before reading it.
        if (!c.ring) return c;
        c.ground = Backdrop.ground(lx + 0.5, lz + 0.5);
        c.boxes = c.ground == 1 ? Backdrop.boxesAt(lx, lz) : List.of();
        c.bulkhead = false;
        c.rail = false;
        if (c.ground == 1) {
            double shore = Backdrop.eastShore(lz + 0.5);
            double west = Backdrop.westShore(lz + 0.5);
            // Within 2 blocks of either shore is bulkhead; the outer 1 block of that also gets the
            // railing.
            c.bulkhead = lx + 0.5 > shore - 2 || lx + 0.5 < west + 2;
            c.rail = c.bulkhead && (lx + 0.5 > shore - 1 || lx + 0.5 < west + 1);
        }
        c.surface = surface(lx, lz);
        return c;
    }

    private static int surface(int x, int z) {
        double bw = Backdrop.broadway(x + 0.5, z + 0.5);
        // A non-negative broadway value is the distance from its centre: asphalt up to 6, curb to
        // 6.5, walk beyond.
        if (bw >= 0) return bw <= 6.0 ? ASPHALT
                : (bw <= 6.5 ? CURB : WALK);
        for (int i = 0; i < Backdrop.avenues(); i++) {
            double d = Math.abs((x + 0.5) - (Backdrop.avenueX(i) + 0.5));
            int half = avenueHalf(i);
            if (d <= half + 0.5) {
                return d <= half - 4 ? ASPHALT : (d <= half - 3 ? CURB : WALK);
            }
        }
        // Outside every avenue: check the nearest street, found from z
        double n = Backdrop.streetAt(z + 0.5);
        // Only the nearest street is checked, so streets must be farther apart than their widths.
        int nearest = (int) Math.rint(n);
        double d = Math.abs((z + 0.5) - Backdrop.street(nearest));
        int half = Backdrop.streetHalf(nearest);
        if (d <= half + 0.5) {
            return d <= half - 3 ? ASPHALT : (d <= half - 2 ? CURB : WALK);
        }
        // Neither street nor avenue: walkway
        return WALK;
    }
    private static int avenueHalf(int i) {
        return Backdrop.avenueHalf(i);
    }

    /** The block code at a position, or -1 if the ring puts no block there.
     * Thread safe: the column cache is per thread. */
    public static int at(int lx, int y, int lz) {
        Column c = column(lx, lz);
        if (!c.ring) return -1;
        int g = 64;
        // Any ground value other than 1 is water: a gravel bed at y 57 and water from 58 to 61.
        if (c.ground == 0 || c.ground != 1) {
            if (y == g - 7) return blockCode(GRAVEL);   // gravel bed under the water
            if (y >= g - 6 && y <= g - 3) return blockCode(WATER_B);
            return -1;
        }
        if (c.bulkhead) {
            if (y >= g - 7 && y <= g - 1) return blockCode(BULKHEAD);
            if (y == g) return c.rail ? blockCode(BARS) : -1;
            return y == g - 1 ? blockCode(WALK) : -1;
        }
        // Under a box the ground layer is stone instead of the street surface.
        if (y == g - 1) return blockCode(c.boxes.isEmpty() ? c.surface : STONE);
        if (y == g - 2) return blockCode(STONE);   // under the street
        if (y < g) return -1;

        // Above the ground: the boxes here, the last one listed winning.
        for (int i = c.boxes.size() - 1; i >= 0; i--) {
            int b = boxBlock(c.boxes.get(i), lx, y, lz);
            if (b >= 0) return b;
        }
        return -1;
    }

    /** The block a box puts at a cell, or -1 if it puts none there. */
    private static int boxBlock(Backdrop.Box b, int x, int y, int z) {
        // Box bounds are half-open: x1 and z1 are exclusive, so the faces are x0 and x1 - 1.
        boolean ex = x == b.x0() || x == b.x1() - 1, ez = z == b.z0() || z == b.z1() - 1;
        boolean edge = ex || ez;
        int top = b.y1() - 1, mat = b.mat();
        // Masonry wears a parapet above its roof
        boolean masonry = mat == 3 || mat == 4
                || mat == 5 || mat == 7
                || mat == 13 || mat == 6;
        if (y == top + 1) {
            // Only masonry boxes taller than 6 get a parapet one block above the roof.
            if (edge && masonry && b.y1() - b.y0() > 6) {
                return blockCode(mat == 3 || mat == 13
                        ? LIME_WALL : wall(mat));
            }
            return waterTower(b, x, y, z);
        }
        if (y > top + 1) return waterTower(b, x, y, z);
        if (y < b.y0() || y > top) return -1;

        // The roof layer.
        if (y == top) return blockCode(edge ? wall(mat) : CONCRETE);
        if (!edge) return -1;

        // Corners are solid wall
        if (ex && ez) return blockCode(wall(mat));

        // Position along the face
        int along = ex ? z : x;
        int fy = y - b.y0();
        if (Backdrop.screens(b) && fy >= 4 && fy < 22) {
            int panel = Math.floorDiv(along, 9);
            // The hash scaled by 7 gives 0 to 6; 6 is a lantern and 0 to 5 pick one of the six
            // screen colours.
            int k = (int) (Backdrop.hash(b.seed(), panel, ex ? 1 : 2) * 7);
            if (k == 6) return blockCode(LANTERN);   // lantern panels among the screens
            return blockCode(SCREEN0 + Math.min(5, k));
        }
        // Ground storeys: wall courses with windows between
        if (b.y0() == 64 && fy < 4) {
            // Ground storeys: a wall course at fy 0 and 3 and a pier every 6 blocks, glass in
            // between.
            if (fy == 0 || fy == 3 || Math.floorMod(along, 6) == 0) {
                return blockCode(masonry ? wall(mat) : CONCRETE);
            }
            return blockCode(GLASS);
        }
        // Upper storeys, four blocks each.
        int floor = Math.floorMod(fy, 4);
        if (masonry) {
            // Windows in the middle two rows of each storey, two of every three columns
            boolean window = (floor == 1 || floor == 2) && Math.floorMod(along, 3) != 0;
            return blockCode(window ? GLASS : wall(mat));
        }
        if (floor == 0) {
            return blockCode(mat == 0 ? SPANDREL_BLUE
                    : (mat == 2 ? WHITE : BLACK));
        }
        if (Math.floorMod(along, 4) == 0) {
            return blockCode(mat == 1 ? BLACK : CONCRETE_L);
        }
        return blockCode(mat == 0 ? GLASS_BLUE
                : (mat == 2 ? GLASS_CYAN
                : (mat == 1 ? GLASS_GREY : GLASS_LIGHT)));
    }

    /** The wall block of a material. */
    private static int wall(int mat) {
        return switch (mat) {
            case 2 -> blockCode(WHITE);
            case 3 -> blockCode(LIME_SMOOTH);
            case 4 -> blockCode(BRICK);
            case 5 -> blockCode(BROWN_MUD);
            case 6 -> blockCode(WHITE);
            case 7 -> blockCode(CONCRETE_L);
            case 11 -> blockCode(CONCRETE);
            case 13 -> blockCode(LIME_CUT);
            default -> blockCode(CONCRETE);
        };
    }

    /** A water tank on legs on the roof of some masonry boxes. */
    private static int waterTower(Backdrop.Box b, int x, int y, int z) {
        int mat = b.mat();
        if ((mat != 4 && mat != 5 && mat != 3)
                || b.y1() - b.y0() > 70
                || b.x1() - b.x0() < 9 || b.z1() - b.z0() < 9) return -1;
        // Roughly a third of eligible boxes get a tower, chosen by seed so the result repeats.
        if (Backdrop.hash(b.seed(), 77, 3) > 0.34) return -1;
        // Placed at least 2 in from the west and north faces; the spread of size - 6 keeps the
        // 3-wide tank inside the roof.
        int tx = b.x0() + 2 + (int) (Backdrop.hash(b.seed(), 78, 3) * (b.x1() - b.x0() - 6));
        int tz = b.z0() + 2 + (int) (Backdrop.hash(b.seed(), 79, 3) * (b.z1() - b.z0() - 6));
        int dx = x - tx, dz = z - tz, dy = y - b.y1();
        if (dx < 0 || dx > 2 || dz < 0 || dz > 2 || dy < 0 || dy > 7) return -1;
        // Legs are the four corners of the 3x3 footprint, 3 blocks high; tank from dy 3 to 6, slab
        // lid at the centre.
        if (dy <= 2) return (dx == 1 || dz == 1) ? -1 : blockCode(FENCE); // legs: four corners
        if (dy <= 6) return blockCode(PLANKS);
        return (dx == 1 && dz == 1) ? blockCode(SLAB) : -1;               // the lid
    }
}
