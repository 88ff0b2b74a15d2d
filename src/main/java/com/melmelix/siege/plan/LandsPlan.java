package com.melmelix.siege.plan;

/**
 * The lands between Z -200 and Z -840: four sectors, each with its own
 * ground recipe, blended across seam bands, plus the valley village, the
 * pass fort and the chasm bridge.
 *
 * Sectors:
 * - 0 shore     Z -200..-330, a river crosses it
 * - 1 terraces  Z -330..-470, walled paddies climbing the slope
 * - 2 ridge     Z -470..-640, rolling hills
 * - 3 pass      Z -640..-840, winding road over a chasm
 *
 * Terrain is a height per column (ground), blocks come from at(...);
 * everything is deterministic so rebuilds match.
 */
public final class LandsPlan {

    private LandsPlan() {}

    static final int G = 63;
    public static final int Z_SOUTH = -200;
    public static final int Z_NORTH = -840;
    private static final long SEED = 0x1A4D5L;

    /** River, fort wall and chasm positions. */
    static final int RIVER_Z = -262, RIVER_HW = 13, WATER_Y = 65;
    static final int FORT_Z0 = -580, FORT_Z1 = -572;
    static final int CHASM_Z = -726, CHASM_HW = 6;

    /** Centre of the village square. */
    public static final double[] VILLAGE = { 0.5, G + 5, -238.5 };
    /** Where the road leaves the village. */
    public static final double[] VILLAGE_EXIT = { 0.5, G + 5, -312.5 };
    /** The road at the pass fort. */
    public static final double[] PASS = { 0.5, 0, -560.5 };
    public static final double[] BRAZIER = { 7.5, 0, -565.5 };
    /** The road on the high ridge. */
    public static final double[] RIDGE = { 0.5, 0, -660.5 };
    static { PASS[1] = pathY(PASS[2]) + 1; BRAZIER[1] = pathY(-565) + 3; RIDGE[1] = pathY(RIDGE[2]) + 1; }

    /** Guard positions on top of the fort wall. */
    public static double[][] wallGuards() {
        // Same height the fort uses for the walkway: base + 10 is one above the wall top at base +
        // 9.
        int top = (int) Math.floor(pathY(FORT_Z0 + 4)) + 10;
        return new double[][] { { -5.5, top, FORT_Z0 + 4.5 },
                { -1.5, top, FORT_Z0 + 4.5 }, { 5.5, top, FORT_Z0 + 4.5 } };
    }

    /** Fishing-folk on the village pier. */
    public static double[][] pierFolk() {
        return new double[][] { { -14.5, G + 4, -252.5 }, { -12.5, G + 4, -253.5 },
                { -15.5, G + 4, -254.5 }, { -13.5, G + 4, -251.5 } };
    }

    // ---- seam Z's: where sector sizes/features change ---------------------
    private static final int[] SEAMS = { -330, -470, -640 };
    private static final int[] SEAM_B  = { 14, 24, 36 };

    /** Winding road X by sector progress, so its tempo matches each
     *  sector: straight on the shore, a bend on the terraces, a snake
     *  on the ridge, switchbacks on the pass. */
    public static double pathX(double z) {
        if (z > -330) return 0;
        // t runs 0..1 over the 140-block terrace sector; one half sine gives a single bend peaking
        // 10 blocks out at Z -400.
        if (z > -470) { double t = (-330 - z) / 140; return 10 * Math.sin(t * Math.PI); } // bend
        // The second sine envelope pulls the snake back to X 0 at both ends, so it joins the
        // straight run at Z -555.
        if (z > -555) { double t = (-470 - z) / 85;  return 20 * Math.sin(t * 2 * Math.PI) * Math.sin(t * Math.PI); } // snake
        if (z > -605) return 0;                                     // north gate: straight run
        if (z > -640) return 0;                                     // shelf
        // Same envelope trick keeps X 0 at Z -640 and again at Z -840.
        double t = (-640 - z) / 200; return 6 * Math.sin(t * 2 * Math.PI) * Math.sin(t * Math.PI); // switchbacks
    }

    /** Road height by sector: flat on the shore, then steady climbs. */
    public static double pathY(double z) {
        if (z > -330) return G + 4;
        // Climbs 18 blocks over 140, reaching G + 22 at Z -470 to meet the ridge start.
        if (z > -470) return G + 4 + 18 * (-330 - z) / 140;              // rice terraces
        if (z > -640) { double t = (-470 - z) / 170; return G + 22 + 22 * t; } // the ridge
        // Clamped at t 1 so the road levels at G + 60 north of Z -840.
        double t = Math.min(1, (-640 - z) / 200); return G + 44 + 16 * t;     // switchbacks
    }

    /**
     * The land's surface at a column: the sector's own ground, or, on a
     * seam band, a smoothstep blend between the two sectors either side.
     */
    public static int ground(int x, int z) {
        // Inside a seam band, blend the two neighbouring sectors.
        for (int i = 0; i < SEAMS.length; i++) {
            int s = SEAMS[i], b = SEAM_B[i];
            if (z <= s + b && z >= s - b) {
                // South side samples the south sector one block past the seam (s + 1) and the
                // north side samples at or beyond s, so each sector's recipe is only ever
                // evaluated on its own side of the seam.
                double south = stretch(i,     x, Math.max(z, s + 1));
                double north = stretch(i + 1, x, Math.min(z, s));
                // u runs 0 at the south edge (z = s + b) to 1 at the north edge (z = s - b); at z
                // = s it is 0.5. For seam -330 with b 14: z -316 gives 0, z -344 gives 1.
                double u = (s + b - z) / (2.0 * b);
                // Smoothstep keeps the slope zero at both band edges, so the blend meets each
                // sector without a kink; u 0.25 becomes 0.156.
                u = u * u * (3 - 2 * u);
                return (int) Math.round(south + (north - south) * u);
            }
        }
        // Sector index must use the same seam Z's as SEAMS; changing one without the other shifts
        // blends away from the recipe boundaries.
        return stretch(z > -330 ? 0 : z > -470 ? 1 : z > -640 ? 2 : 3, x, z);
    }

    // ---- the four quilt sectors -------------------------------------------
    /** Smooth clamp: ~v below the cap, asymptotic approach above. */
    static double soft(double v, double cap, double k) {
        // Equals min(v, cap) when k is 0; k widens the rounded corner. At v = cap the result is
        // cap - k/2, so with k 9 the ridge tops sit 4.5 below the cap.
        return 0.5 * (v + cap - Math.sqrt((v - cap) * (v - cap) + k * k));
    }

    private static int stretch(int sec, int x, int z) {
        double px = pathX(z), dx = Math.abs(x - px);
        double fy = pathY(z);                 // grade surface; path + doodads
        // Centred on zero, assuming the noise is in 0..1, so n adds or removes height about
        // evenly.
        double n = SB.noise(x / 17.0, z / 17.0, SEED) - 0.5;

        if (sec == 0) { // SHORE — a river mid-sector
            double g = G + 4 + 1.2 * n + Math.max(0, Math.abs(x) - 70) * 0.55; // lawn
            // The river crosses the whole sector with a noisy width.
            double dr = Math.abs(z - RIVER_Z) - RIVER_HW - 2.5 *
                    (SB.noise(x / 11.0, 3.0, SEED + 1) - 0.5);
            if (dr < 0.0) {
                // River bed: up to three blocks deeper toward the middle
                return WATER_Y - 3 - (int) Math.round(Math.min(3, -dr * 0.5));
            } else if (dr < 4.0) {
                g = Math.min(g, G + 2 + dr * 0.6); // sloping bank
            }
            return (int) Math.floor(g);
        }

        if (sec == 1) { // TERRACES — paddies climbing the slope
            if (dx <= 2.5) return (int) Math.floor(fy); // road cut = the grade
            double t = (-330 - z) / 140;              // 0 (bottom) .. 1 (top)
            // Six steps of 3 blocks: G + 4 at the bottom up to G + 19 on the top tread, short of
            // the road's G + 22 at the seam, which the seam band blends.
            int terrace = G + 4 + 3 * (int) Math.floor(t * 6); // terraces of 3 blocks each
            double g = terrace + Math.max(0, Math.abs(x) - 58) * 0.7
                     + (Math.abs(x) > 58 ? 3 * n : 0);
            return (int) Math.floor(g);
        }

        if (sec == 2) { // THE RIDGE — hills beside the road, a wide yard at the fort
            // The wide flat yard at 46 spans Z -560 to -592 so the fort wall, which ends at |x|
            // 46, sits on level ground.
            double w = (z < -560 && z > -592) ? 46 : 9 + 4 * n;
            double g = fy - 0.5 + Math.max(0, dx - w) * 1.7
                     + Math.max(0, dx - w - 4) * 1.2 * (0.6 + n);
            // Soft cap on the hill height.
            double cap = fy + 46 + 16 * (SB.noise(x / 23.0, z / 23.0, SEED + 3) - 0.5)
                                 +  8 * (SB.noise(x / 9.0, z / 9.0, SEED + 12) - 0.5);
            g = soft(g, cap, 9.0) - Math.max(0, dx - 44) * 0.55; // dome smoothed, flanks settle
            return (int) Math.floor(g);
        }

        // THE PASS — ground falling away from the road, and a chasm across it.
        if (Math.abs(z - CHASM_Z) <= CHASM_HW + 2 * n) return G - 22; // chasm floor
        double g = fy - Math.max(0, dx - 4.5) * 1.05
                     - Math.max(0, dx - 12) * 0.6;        // slopes down from the road
        double floor = 45 + 12 * (SB.noise(x / 29.0, z / 29.0, SEED + 11) - 0.5)
                     + Math.max(0, dx - 70) * 0.2;        // the wild tilts up so it meets a ridge
        // Negating both sides turns the soft minimum into a soft maximum, so the ground never
        // drops much below floor while staying smooth.
        g = -soft(-(g + 1.5 * n), -floor, 8.0);           // smooth floor under the whole surface
        // m ramps from 0 at Z -800 to 1 at Z -840, so the road walls fade in over the last 40
        // blocks.
        double m = Math.max(0, Math.min(1, (-800 - z) / 40.0));   // toward the north end
        if (m > 0) {
            double w0 = Math.max(0, dx - 3.2) * 1.35;
            // Walls rise 1.35 per block from the road edge up to 12 above it, then sink 0.42 per
            // block past 30 out, but never more than 40 below the road.
            double wall = fy + Math.max(Math.min(12, w0) - Math.max(0, dx - 30) * 0.42, -40);
            g += (wall - g) * m;                          // walls rise along the road
        }
        return (int) Math.floor(g);
    }

    public static int at(int x, int y, int z) { return at(x, y, z, ground(x, z)); }

    /** The block at a position on the given height field: ground, road,
     *  village, fort, chasm bridge, water and surface decor. */
    public static int at(int x, int y, int z, int g) {
        double px = pathX(z), dx = Math.abs(x - px);
        double fy = pathY(z);
        // Outside the river crossing the road applies everywhere north of the shore; over the
        // river and the chasm the bridges replace it.
        boolean road = dx <= 2.5 && (z <= -330 || Math.abs(z - RIVER_Z) > RIVER_HW + 3) // the river has its bridge
                && Math.abs(z - CHASM_Z) > CHASM_HW + 3; // so does the chasm

        // Structures come first.
        int v = structures(x, y, z, g);
        // Structures win over road and ground, so the fort gate and the bridges carve their own
        // openings.
        if (v != SB.NONE) return v;

        // The road: graded bed with slabbed half-steps and cleared headroom.
        if (road) {
            int fl = (int) Math.floor(fy);
            // A fractional height of 0.5 or more gets a slab on top so the climb reads as
            // half-steps.
            boolean half = fy - fl >= 0.5;
            if (y <= fl) return y < fl - 2 ? SB.STONE : roadBlock(x, z, y == fl);
            if (y == fl + 1 && half) return z > -330 ? SB.MUD_SLAB
                    : (z > -470 ? SB.BRICK_SLAB : SB.COBBLE_SLAB);
            if (y <= fl + 4 && y > fl) return SB.AIR;
            // Returning NONE here stops terrain from refilling the road's own cut.
            if (z <= -640 && y <= g) return SB.NONE; // pass: leave the ground under the road alone
        }

        if (y <= g) return terrain(x, y, z, g);

        // River channel flooded to the brim.
        if (z > -330 && y <= WATER_Y && Math.abs(z - RIVER_Z) < RIVER_HW + 6)
            return SB.WATER;

        // Surface decor above the ground.
        int k = y - g;
        return decor(x, y, z, g, k);
    }

    private static int roadBlock(int x, int z, boolean top) {
        if (!top) return z > -470 ? SB.DIRT : SB.STONE;
        double h = SB.hash(x, z, SEED + 3);
        if (z > -330) return h < 0.65 ? SB.PACKED_MUD : SB.COARSE;
        if (z > -470) return h < 0.7 ? SB.STONE_BRICKS
                : (h < 0.85 ? SB.MOSSY_BRICKS : SB.CRACKED_BRICKS);
        if (z > -640) return h < 0.5 ? SB.COBBLE
                : (h < 0.75 ? SB.GRAVEL : SB.MOSSY_COBBLE);
        return h < 0.6 ? SB.STONE : (h < 0.8 ? SB.ANDESITE : SB.SNOW);
    }

    private static int terrain(int x, int y, int z, int g) {
        if (y < g - 3) {
            // Deep strata; tuff mixed in north of the terraces.
            return (z < -470 && SB.hash3(x, y, z, SEED + 4) < 0.3)
                    ? SB.TUFF : SB.STONE;
        }
        if (z > -330) { // SHORE: bank, beach at the river
            boolean wet = Math.abs(z - RIVER_Z) < RIVER_HW + 2;
            if (y == g) return wet ? (SB.hash(x, z, SEED + 5) < 0.5
                    ? SB.GRAVEL : SB.SAND) : SB.GRASS;
            return wet ? SB.SAND : SB.DIRT;
        }
        if (z > -470) { // TERRACES: mud-brick walls around hydrated paddies
            double t = (-330.0 - z) / 140.0;
            double fr = t * 6 - Math.floor(t * 6);
            // The last 7% of each terrace step is its retaining wall; the same 0.93 cutoff keeps
            // crops off it in decor.
            boolean wallRow = fr > 0.93 && Math.abs(x) <= 58;
            if (wallRow) return SB.MUD_BRICKS;
            if (y == g) {
                if (Math.abs(x) > 56 || Math.abs(x) < 5) return SB.GRASS;
                // Every ninth column is a water channel, which keeps the farmland beside it
                // hydrated.
                return Math.floorMod(x, 9) == 0 ? SB.WATER : SB.FARMLAND;
            }
            return SB.DIRT;
        }
        if (z > -640) { // RIDGE: grassy near the road, exposed stone up high
            if (y == g) {
                double relief = g - pathY(z);
                return relief > 4
                        ? (SB.hash(x, z, SEED + 6) < 0.3 ? SB.MOSS : SB.STONE)
                        : (SB.hash(x, z, SEED + 7) < 0.4 ? SB.COARSE : SB.GRASS);
            }
            return (y > g - 2 && g - pathY(z) <= 4) ? SB.DIRT
                    : (SB.hash3(x, y, z, SEED + 8) < 0.25
                        ? SB.ANDESITE : SB.STONE);
        }
        // PASS: snow up top, broken stone below
        if (y == g) return g > G + 46 ? SB.SNOW
                : (SB.hash(x, z, SEED + 9) < 0.5 ? SB.STONE : SB.TUFF);
        return SB.hash3(x, y, z, SEED + 10) < 0.2 ? SB.TUFF : SB.STONE;
    }

    private static int decor(int x, int y, int z, int g, int k) {
        // Crops on each hydrated paddy tread.
        if (z <= -330 && z > -470 && k == 1 && Math.abs(x) <= 56
                && Math.abs(x) >= 5 && Math.floorMod(x, 9) != 0
                && MemoryPlan.ground(x, z) == g) {
            double t = (-330.0 - z) / 140.0;
            double fr = t * 6 - Math.floor(t * 6);
            if (fr <= 0.93) {
                // Wheat and carrots alternate from terrace to terrace.
                return (int) Math.floor(t * 6) % 2 == 0 ? SB.WHEAT : SB.CARROTS;
            }
        }
        // Canopy: jungle trees on shore and terraces; spruce on the ridge.
        if (z > -640 && k >= 1 && k <= 16) {
            // One possible tree per 11x11 cell; trunks land 2..8 into the cell, so crowns of
            // radius under 3.8 stay mostly within it.
            int cell = 11, gx = Math.floorDiv(x, cell), gz = Math.floorDiv(z, cell);
            if (SB.hash(gx, gz, SEED + 20) < 0.6) {
                int tx = gx * cell + 2 + (int) (SB.hash(gx, gz, SEED + 21) * 7);
                int tz = gz * cell + 2 + (int) (SB.hash(gx, gz, SEED + 22) * 7);
                // Keep the road, river, and cleared sites bare.
                double tdx = Math.abs(tx - pathX(tz));
                boolean ok = tdx > 8;
                // On the shore, trees clear the river, the road, the huts and the square near Z
                // -240 unless far out past |x| 66.
                if (z > -330) ok = ok && (Math.abs(tx) > 66 || Math.abs(tz - RIVER_Z) > RIVER_HW + 8
                        && Math.abs(tx) > 18 && !nearHut(tx, tz) && Math.abs(tz + 240) > 10);
                else if (z > -470) ok = ok && Math.abs(tx) > 60;
                else ok = ok && tdx < 40 && (MemoryPlan.ground(tx, tz) - pathY(tz)) < 20;
                if (ok) {
                    int tg = MemoryPlan.ground(tx, tz);
                    int top = 6 + (int) (SB.hash(gx, gz, SEED + 23) * 5);
                    int kk = y - tg;
                    boolean spruce = z <= -470;
                    if (x == tx && z == tz && kk >= 1 && kk <= top)
                        return spruce ? SB.SPRUCE_LOG : SB.JUNGLE_LOG;
                    double r = Math.hypot(x - tx, z - tz);
                    if (spruce) {
                        double rr = (top + 1 - kk) * 0.45;
                        if (kk > 2 && kk <= top + 1 && r <= rr && r > 0.1)
                            return SB.SPRUCE_LEAVES;
                    } else if (kk >= top - 1 && kk <= top + 1 && r < (kk == top + 1 ? 2.6 : 3.8))
                        return SB.JUNGLE_LEAVES;
                }
            }
        }
        if (k == 1 && z > -640) {
            double h = SB.hash(x, z, SEED + 30);
            if (z > -330 && Math.abs(z - RIVER_Z) < RIVER_HW + 3 && Math.abs(z - RIVER_Z) > RIVER_HW - 1 && h < 0.2)
                return SB.CANE;               // riverbank cane
            return h < 0.22 ? SB.SHORT_GRASS
                    : (h < 0.25 ? SB.FERN : SB.NONE);
        }
        if (k == 1 && z <= -640) { // pass: snow layer up top
            if (g > G + 46) return SB.SNOW_LAYER;
            return SB.NONE;
        }
        // Lily pads on the river
        if (z > -330 && y == WATER_Y + 1 && Math.abs(z - RIVER_Z) < RIVER_HW
                && SB.hash(x, z, SEED + 31) < 0.04) return SB.LILY;
        return SB.NONE;
    }

    // ---- the valley village (Z > -330) ------------------------------------
    static final int[][] HUTS = {
            { -22, -236, 0 }, { -40, -230, 1 }, { 24, -238, 0 },
            { 44, -232, 0 }, { -60, -242, 1 }, { 62, -244, 0 },
            { -24, -290, 1 }, { -46, -298, 0 }, { 26, -292, 0 },
            { 50, -300, 1 }, { -8, -306, 0 }, { 70, -288, 0 } };

    static boolean nearHut(int x, int z) {
        for (int[] h : HUTS) if (Math.abs(x - h[0]) <= 6 && Math.abs(z - h[1]) <= 6) return true;
        return false;
    }

    private static int structures(int x, int y, int z, int g) {
        // Route to the builder for this stretch.
        if (z > -330) return village(x, y, z, g);
        // Covers Z -544 to -556 as well as the wall, so the brazier and its stair fall inside
        // fort.
        if (z <= -556 && z >= FORT_Z1 - 28) return fort(x, y, z, g);
        if (Math.abs(z - CHASM_Z) <= CHASM_HW + 3 && Math.abs(x - pathX(z)) <= 2) {
            return bridge(x, y, z); // the spruce footbridge spanning the chasm
        }
        return SB.NONE;
    }

    private static int village(int x, int y, int z, int g) {
        int floorY = G + 6;
        // Footbridge across the river, on stilts
        if (Math.abs(x) <= 2 && Math.abs(z - RIVER_Z) <= RIVER_HW + 3) {
            int deck = WATER_Y + 2;
            if (y == deck) return Math.abs(x) == 2 ? SB.STRIPPED_JUNGLE
                    : SB.JUNGLE_PLANKS;
            if (y == deck + 1 && Math.abs(x) == 2) return SB.JUNGLE_FENCE;
            if (y < deck && y > G - 4 && Math.abs(x) == 2 && Math.floorMod(z, 5) == 0)
                return SB.JUNGLE_LOG;
            if (y > deck && y <= deck + 4) return SB.AIR;
        }
        // Village square (packed earth) with a central cooking fire + drums
        double pr = Math.hypot(x - VILLAGE[0], z - VILLAGE[2]);
        if (pr < 8.5 && y == g) {
            return pr < 1.5 ? SB.PACKED_MUD
                    : (pr < 7.5 ? (SB.hash(x, z, SEED + 40) < 0.7 ? SB.PACKED_MUD : SB.COARSE)
                               : SB.MUD_BRICKS);
        }
        if (pr < 1.0 && y == g + 1) return SB.CAMPFIRE;
        // Drums sit on the ring at radius 5.5 in eight spots, where the bearing in degrees falls
        // within the first 8 of each 45.
        if (y == g + 1 && Math.abs(pr - 5.5) < 0.5 &&
                Math.floorMod((int) Math.round(Math.toDegrees(Math.atan2(
                        z - VILLAGE[2], x - VILLAGE[0]))), 45) < 8) return SB.DRUM;

        // Fishing pier: plank deck on log stilts
        if (x >= -17 && x <= -11 && z <= -248 && z >= -258 && y == floorY - 3)
            return SB.JUNGLE_PLANKS;
        if (x >= -17 && x <= -11 && z <= -248 && z >= -258
                && y < floorY - 3 && y > G - 3
                && (x == -17 || x == -11) && Math.floorMod(z, 4) == 0)
            return SB.JUNGLE_LOG;

        // Huts: round mud-brick shells on posts, plank floor, domed hay roof.
        // Burnt ones half-collapsed.
        for (int[] h : HUTS) {
            int dx = x - h[0], dz = z - h[1];
            if (Math.abs(dx) > 5 || Math.abs(dz) > 5) continue;
            boolean burnt = h[2] == 1;
            double r = Math.hypot(dx, dz);
            int k = y - floorY;
            // corner posts
            if (Math.abs(dx) == 3 && Math.abs(dz) == 3 && y > g - 1 && y < floorY)
                return SB.JUNGLE_LOG;
            // floor
            if (k == 0 && r <= 4.2) return r > 3.6 ? SB.STRIPPED_JUNGLE
                    : (burnt && SB.hash(x, z, SEED + 41) < 0.3
                        ? SB.COAL : SB.JUNGLE_PLANKS);
            // walls (door opening on the side facing away from the river)
            boolean doorSide = h[1] > RIVER_Z ? dz < 0 : dz > 0;
            if (k >= 1 && k <= 3 && r > 2.5 && r <= 3.5) {
                if (doorSide && Math.abs(dx) <= 0 && k <= 2) return SB.AIR;
                if (burnt && SB.hash3(x, y, z, SEED + 42) < 0.45)
                    return k == 1 ? SB.BLACKSTONE_RAW : SB.AIR;
                // stripped logs at the corners, fence windows mid-wall
                return (Math.abs(dx) == 3 || Math.abs(dz) == 3)
                        && Math.abs(dx) + Math.abs(dz) > 3 ? SB.STRIPPED_JUNGLE
                        : (k == 2 && (dx == 0 || dz == 0)) ? SB.JUNGLE_FENCE
                        : SB.MUD_BRICKS;
            }
            // interior
            if (k >= 1 && k <= 3 && r <= 2.5) {
                if (k == 1 && dx == 1 && dz == 1) return burnt ? SB.CAMPFIRE
                        : SB.BARREL;
                return SB.AIR;
            }
            // roof dome
            if (k >= 4 && k <= 8) {
                // The dome shrinks 1.05 per layer, radius 4.6 at k 4 down to 0.4 at k 8, with a
                // shell 1.4 thick.
                double rr = 4.6 - (k - 4) * 1.05;
                if (r <= rr && r > rr - 1.4) {
                    // Burnt roofs: mostly gone, charcoal at the rim
                    if (burnt && (SB.hash3(x, y, z, SEED + 43) < 0.6 || k > 6))
                        return k == 4 && SB.hash(x, z, SEED + 44) < 0.4
                                ? SB.COAL : SB.AIR;
                    return k == 8 ? SB.DARK_LOG : SB.HAY;
                }
                if (r <= rr - 1.4) return SB.AIR;
            }
            // ladder up to the door
            if (dx == 0 && (h[1] > RIVER_Z ? dz == -4 : dz == 4) &&
                    y > g && y <= floorY && doorSide)
                return h[1] > RIVER_Z ? SB.LADDER_N : SB.LADDER_S;
        }

        // Fence rows with orange banners along both banks of the river.
        if (y >= g + 1 && y <= g + 2 && Math.abs(Math.abs(z - RIVER_Z) - 19) < 0.5
                && Math.abs(x) > 6 && Math.abs(x) < 64 && Math.floorMod(x, 13) < 4) {
            return y == g + 2
                    ? (Math.floorMod(x, 13) == 0 || Math.floorMod(x, 13) == 3 ? SB.JUNGLE_FENCE
                        : SB.WOOL_ORANGE)
                    : (Math.floorMod(x, 13) == 0 || Math.floorMod(x, 13) == 3 ? SB.JUNGLE_FENCE
                        : SB.NONE);
        }
        return SB.NONE;
    }

    private static int fort(int x, int y, int z, int g) {
        int fy = (int) Math.floor(pathY(z));
        // Wall heights follow the road grade at the wall's middle.
        int base = (int) Math.floor(pathY(FORT_Z0 + 4));
        int ax = Math.abs(x);
        // Trail brazier
        int bx = (int) Math.floor(BRAZIER[0]), bz = (int) Math.floor(BRAZIER[2]);
        if (Math.abs(x - bx) <= 1 && Math.abs(z - bz) <= 1) {
            int top = (int) Math.floor(BRAZIER[1]) - 1;
            if (y > g && y < top) return SB.STONE_BRICKS;
            if (y == top) return x == bx && z == bz ? SB.CAMPFIRE_OUT
                    : SB.CHISELED_DEEP;
        }
        if (x == bx - 2 && Math.abs(z - bz) <= 1 && y == g + 1) return SB.STAIR_STONE_N;
        // Everything south of the wall rows past the brazier is left to terrain.
        if (z > FORT_Z1 || z < FORT_Z0) return SB.NONE; // the wall itself
        if (ax > 46) return SB.NONE;      // walls end at |x| 46
        int top = base + 9;
        // Towers are 5 wide, |x| 7 to 11 on each side.
        boolean tower = Math.abs(ax - 9) <= 2;       // tower blocks at X±9
        int towerTop = base + 14;
        boolean gate = ax <= 3;
        if (gate) {
            // Gatehouse arch over the road
            if (y > fy && y <= fy + 5) return SB.AIR;
            if (y > fy + 5 && y <= top) return y == fy + 6 ? SB.CHISELED_BLACK
                    : SB.STONE_BRICKS;
            if (y == top + 1 && (z == FORT_Z0 || z == FORT_Z1) && Math.floorMod(x, 2) == 0)
                return SB.STONE_BRICKS;
            return SB.NONE;
        }
        if (tower) {
            if (y > g && y <= towerTop) {
                boolean edge = Math.abs(ax - 9) == 2 || z == FORT_Z0 || z == FORT_Z1;
                // Tower interiors are hollow with a plank floor at the wall-walk height base + 9.
                if (!edge && y > base && y < towerTop) return y == base + 9
                        ? SB.JUNGLE_PLANKS : SB.AIR;
                if (y == towerTop - 4 && edge && z == FORT_Z1 && ax == 9) return SB.AIR; // arrow slit
                return SB.hash3(x, y, z, SEED + 50) < 0.12
                        ? SB.CRACKED_BRICKS : SB.STONE_BRICKS;
            }
            if (y == towerTop + 1 && Math.floorMod(x + z, 2) == 0
                    && (Math.abs(ax - 9) == 2 || z == FORT_Z0 || z == FORT_Z1))
                return SB.STONE_BRICKS; // crenellations
            if (y == towerTop + 1 && ax == 9 && z == (FORT_Z0 + FORT_Z1) / 2)
                return SB.CAMPFIRE_OUT;  // unlit beacon on the tower top
            return SB.NONE;
        }
        // Curtain wall with a walkway on top and crenellations
        if (y > g - 2 && y <= top) {
            if (y == top && z > FORT_Z0 && z < FORT_Z1) return SB.JUNGLE_PLANKS;
            if (y > top - 4 && SB.hash3(x, y, z, SEED + 51) < 0.06 && ax > 14)
                return SB.AIR; // crumbled gaps
            return SB.hash3(x, y, z, SEED + 52) < 0.15
                    ? SB.MOSSY_BRICKS : SB.STONE_BRICKS;
        }
        if (y == top + 1 && (z == FORT_Z0 || z == FORT_Z1) && Math.floorMod(x, 2) == 0)
            return SB.STONE_BRICKS;
        if (y == top + 1 && z == FORT_Z1 && Math.floorMod(x, 8) == 4)
            return SB.LANTERN;
        return SB.NONE;
    }

    private static int bridge(int x, int y, int z) {
        // 5 wide, log edges with fence railings, sagging toward midspan.
        double px = pathX(z);
        int dx = (int) Math.round(Math.abs(x - px));
        int deck = (int) Math.floor(pathY(CHASM_Z));
        // Sag: parabola across the span, ~1.5 at midspan.
        double t = Math.abs(z - CHASM_Z) / (CHASM_HW + 3.0);
        int sag = (int) Math.round(1.5 * (1 - t * t));
        int d = deck - sag;
        if (y == d) return dx == 2 ? SB.SPRUCE_LOG : SB.SPRUCE_PLANKS;
        if (y == d + 1 && dx == 2) return SB.SPRUCE_FENCE;
        if (y == d + 2 && dx == 2 && Math.floorMod(z, 3) == 0) return SB.SPRUCE_FENCE;
        if (y > d && y <= d + 4 && dx < 2) return SB.AIR;   // clear headroom
        return SB.NONE;
    }
}
