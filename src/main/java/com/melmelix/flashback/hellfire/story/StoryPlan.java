/*
 * Maps any world position to a block code for the story levels. at first hands positions in the
 * Ch6Plan and FinalePlan areas to their own plans. It then limits everything else to a vertical
 * band and tries five fixed rectangles, each given coordinates relative to its centre, before
 * falling back to the backdrop. zone classifies a column by the same areas. The hash and noise
 * helpers depend only on their inputs, so a position gives the same result on every query; course,
 * tree and deadTree are package-private shape builders.
 */
package com.melmelix.flashback.hellfire.story;

import com.melmelix.flashback.hellfire.Course;
import com.melmelix.flashback.hellfire.finale.FinalePlan;
import com.melmelix.flashback.hellfire.story.ch6.Ch6Plan;

public final class StoryPlan {

    /**
     * Ground level: tree and deadTree measure trunks and canopies up from here.
     */
    public static final int FLOOR = 63;

    /**
     * Inclusive vertical band for the five story rectangles and the backdrop in at; the Ch6Plan
     * and FinalePlan areas are checked before this limit and are not bounded by it.
     */
    public static final int MIN_Y = 58;
    public static final int MAX_Y = 132;

    private StoryPlan() {}

    /**
     * Area centres as {x, z}; at subtracts these so each area plan sees coordinates around its own
     * origin.
     */
    public static final int[] FAIR    = {     0,    0 };
    public static final int[] GARAGE  = {  -640,    0 };
    public static final int[] ROAD    = {     0, -640 };
    public static final int[] MODERN  = {     0,  720 };
    public static final int[] APT     = {  -700,  720 };

    /**
     * Half-extents as {x, z}, inclusive, so FAIR spans x -150..150 and z -120..120. As given, the
     * five rectangles do not overlap, so their test order cannot change which of them answers.
     */
    static final int[] FAIR_R    = {  150, 120 };
    static final int[] GARAGE_R  = {   70,  60 };
    static final int[] ROAD_R    = {  460,  60 };
    static final int[] MODERN_R  = {  300, 276 };
    static final int[] APT_R     = {   80,  60 };

    /**
     * NONE is kept apart from AIR (0) and marks positions the plans leave unfilled; when Ch6Plan
     * answers NONE, at may pass the position to the backdrop.
     */
    public static final int NONE = -1;

    /**
     * Block codes shared by the area plans; this class holds them only as plain numbers.
     */
    public static final int AIR = 0;
    public static final int GRAVEL = 140;
    public static final int COARSE = 141;
    public static final int DEAD_BUSH = 142;
    public static final int FENCE_POST = 143;
    public static final int WIRE_X = 144;
    public static final int WIRE_Z = 145;
    public static final int POLE_LOG = 146;
    public static final int POLE_ARM_Z = 147;
    public static final int DEAD_LOG = 148;
    public static final int BOULDER = 149;
    public static final int TERRA = 150;

    public static final int SHORT_GRASS = 151;

    public static final int G_FLOOR = 152;
    public static final int G_BRICK = 153;
    public static final int G_SIDING = 154;
    public static final int G_ROOF = 155;
    public static final int G_SHUTTER = 156;
    public static final int BENCH_TOP = 157;
    public static final int ANVIL = 158;
    public static final int GRINDSTONE = 159;
    public static final int PEGBOARD = 160;
    public static final int TOOL_S = 161;
    public static final int SHELF = 162;
    public static final int DRUM = 163;
    public static final int TIRES = 164;
    public static final int TUBE_LIGHT = 165;
    public static final int HANG_CHAIN = 166;
    public static final int OIL_STAIN = 167;
    public static final int G_WINDOW = 168;

    public static final int TARP = 169;
    public static final int PLANK_W = 170;

    public static final int BLEACH_N = 171, BLEACH_E = 172, BLEACH_S = 173, BLEACH_W = 174;
    public static final int BUNT_R = 175, BUNT_Y = 176, BUNT_B = 177, BUNT_W = 178;
    public static final int WOOD_POLE = 179;
    public static final int FAIR_LAMP = 180;

    public static final int M_STEEL = 181;
    public static final int M_WHITE = 182;
    public static final int M_GLASS = 183;
    public static final int M_DARK = 184;
    public static final int M_LED_W = 185;
    public static final int M_LED_B = 186;
    public static final int M_LED_O = 187;
    public static final int M_SEAT_N = 188;
    public static final int M_SEAT_E = 189;
    public static final int M_SEAT_S = 190;
    public static final int M_SEAT_W = 191;
    public static final int M_AISLE_N = 192, M_AISLE_E = 193, M_AISLE_S = 194, M_AISLE_W = 195;
    public static final int M_WALK = 196;
    public static final int TRUSS_Z = 197;
    public static final int SPOT = 198;
    public static final int SCREEN_M = 199;
    public static final int SCREEN_RIM = 200;
    public static final int ROOF_M = 201;
    public static final int ROOF_UNDER = 202;
    public static final int BRICK_IN = 203;
    public static final int CONC_F = 204;
    public static final int CONC_F2 = 205;
    public static final int BED_FRAME = 206;
    public static final int BED_SHEET = 207;
    public static final int PILLOW = 208;
    public static final int CHAIR_S = 209;
    public static final int ARMREST_E = 210;
    public static final int ARMREST_W = 211;
    public static final int TV_CRT = 212;
    public static final int CRATE = 213;
    public static final int PIPE_X = 214;
    public static final int WINDOW = 215;
    public static final int FRIDGE = 216;
    public static final int COUNTER = 217;
    public static final int SINK = 218;
    public static final int RUG_B = 219;
    public static final int POSTER_Y = 220;
    public static final int CEIL = 221;
    public static final int DOOR_LOW_S = 222;
    public static final int DOOR_HIGH_S = 223;
    public static final int DIRT_PATH = 224;

    public static final int RING_POST = 225;
    public static final int CANOPY_R = 226;
    public static final int CANOPY_W = 227;
    public static final int AMBU = 228;
    public static final int AMBU_STRIPE = 229;
    public static final int AMBU_LIGHT = 230;
    public static final int LIGHT_DIM = 231;
    public static final int LIGHT_MID = 232;
    public static final int TREE_LOG2 = 233;
    public static final int TREE_LEAF2 = 234;
    public static final int LOT_FENCE = 235;
    public static final int DOOR_LOW_N = 236;
    public static final int DOOR_HIGH_N = 237;
    public static final int M_FASCIA = 238;

    public static final int CUSHION = 239;
    public static final int STOOL = 240;
    public static final int LAMP_DESK = 241;
    public static final int BOOKS = 242;
    public static final int HANG_BULB = 243;

    public static final int WIRE_Z_HI = 244;
    public static final int ROADLINE = 245;
    public static final int IRON_BEAM = 246;
    public static final int PANE_B = 247;
    public static final int CHEST_R = 248, CHEST_K = 249;
    public static final int COMPRESSOR = 250;
    public static final int DRUM_R = 251;
    public static final int EXTING = 252;
    public static final int FLOOR_LINE = 253;
    public static final int GLASS_T = 254, GLASS_K = 255, GLASS_B = 256;
    public static final int SIGN_M = 257, SIGN_B = 258, SIGN_O = 259, SIGN_K = 260;

    public static final int CONC_W2 = 261;
    public static final int STEEL_W = 262;
    public static final int PLANT = 263;
    public static final int BOLLARD = 264;
    public static final int BENCH_P = 265;
    public static final int CURB = 266;

    public static final int CROSS_W = 267;
    public static final int TOWER_LAMP_R = 268;
    public static final int SHUTTER_W = 269;
    public static final int CHAIN_RAIL = 270;
    public static final int BRICK_DK = 271;
    public static final int CRATE_W = 272;

    public static final int LOFT_SLAB = 273;
    public static final int STAIR_W = 274;
    public static final int PANE_BZ = 275;

    public static final int RAIL_X = 276;
    public static final int RAIL_Z = 277;

    /**
     * Codes returned by zone.
     */
    public static final int Z_NONE = 0, Z_FAIR = 1, Z_GARAGE = 2, Z_ROAD = 3;
    public static final int Z_MODERN = 4, Z_APT = 5, Z_CITY = 6, Z_FINALE = 20;

    /**
     * Tests run in a fixed order and the first match returns, so the Ch6Plan and FinalePlan areas
     * win over any rectangle they overlap.
     */
    public static int at(int x, int y, int z) {
        if (Ch6Plan.in(x, z))
        {
            // Ch6Plan works relative to its CENTRE; a NONE from it is filled from the backdrop
            // only where BackdropPlan.ring is non-negative, and otherwise NONE is returned as is.
            int c = Ch6Plan.at(x - Ch6Plan.CENTRE[0], y,
                               z - Ch6Plan.CENTRE[1]);

            return c == NONE && BackdropPlan.ring(x, z) >= 0
                 ? BackdropPlan.at(x, y, z)
                 : c;
        }
        if (FinalePlan.in(x, z)) return FinalePlan.atArea(x, y, z);

        if (y < MIN_Y || y > MAX_Y) return NONE;

        if (in(x, z, FAIR, FAIR_R)) return FairPlan.at(
                x - FAIR[0], y, z - FAIR[1]);

        if (in(x, z, GARAGE, GARAGE_R)) return GaragePlan.at(
                x - GARAGE[0], y, z - GARAGE[1]);
        if (in(x, z, ROAD, ROAD_R)) return RoadPlan.at(
                x - ROAD[0], y, z - ROAD[1]);
        if (in(x, z, MODERN, MODERN_R)) return ModernPlan.at(
                x - MODERN[0], y, z - MODERN[1]);
        if (in(x, z, APT, APT_R)) return AptPlan.at(
                x - APT[0], y, z - APT[1]);

        // Anything inside the band but outside every area comes from the backdrop, in world
        // coordinates.
        return BackdropPlan.at(x, y, z);
    }

    /**
     * Inclusive box test, so a half-extent r covers 2r+1 columns on that axis.
     */
    static boolean in(int x, int z, int[] c, int[] r)
    {
        return Math.abs(x - c[0]) <= r[0] && Math.abs(z - c[1]) <= r[1];
    }

    /**
     * FAIR, GARAGE, ROAD and MODERN are tested before the Ch6Plan and FinalePlan areas and APT
     * after them, the reverse of at's priority for the first four; there is no Y test, so the
     * result depends on the column alone.
     */
    public static int zone(int x, int z)
    {
        if (in(x, z, FAIR, FAIR_R)) return Z_FAIR;
        if (in(x, z, GARAGE, GARAGE_R)) return Z_GARAGE;
        if (in(x, z, ROAD, ROAD_R)) return Z_ROAD;
        if (in(x, z, MODERN, MODERN_R)) return Z_MODERN;

        if (Ch6Plan.in(x, z)) return Z_CITY;
        if (FinalePlan.in(x, z)) return Z_FINALE;
        return in(x, z, APT, APT_R) ? Z_APT : Z_NONE;
    }

    /**
     * Products wrap on int overflow, and the xor-shifts and multiply spread the bits so
     * neighbouring columns give unrelated values.
     */
    static int hash(int x, int z)
    {
        int h = x * 73856093 ^ z * 19349663;
        h ^= (h >>> 13);
        h *= 1540483477;
        return h ^ (h >>> 15);
    }

    static int hash3(int x, int y, int z)
    {
        // Folds y into both arguments with different primes, so cells stacked in one column hash
        // differently.
        return hash(x * 31 + y * 7919, z ^ (y * 104729));
    }

    /**
     * Value noise in [0,1]: values at the corners of a grid of cell-sized squares are blended
     * bilinearly with smoothstep weights. With x=10 and cell=4, gx=2.5, ix=2 and fx=0.5, which
     * smoothing leaves at 0.5; Math.floor handles negatives, so x=-1 gives ix=-1 and fx=0.75. seed
     * shifts the lattice, giving a separate field for each seed.
     */
    static double noise(double x, double z, int cell, int seed)
    {
        double gx = x / cell, gz = z / cell;
        int ix = (int) Math.floor(gx), iz = (int) Math.floor(gz);
        double fx = gx - ix, fz = gz - iz;
        fx = fx * fx * (3 - 2 * fx);
        fz = fz * fz * (3 - 2 * fz);

        double a = rnd(ix, iz, seed), b = rnd(ix + 1, iz, seed);
        double c = rnd(ix, iz + 1, seed), d = rnd(ix + 1, iz + 1, seed);

        return (a + (b - a) * fx) * (1 - fz) + (c + (d - c) * fx) * fz;
    }

    private static double rnd(int x, int z, int seed)
    {
        // The low 16 bits of the hash, scaled to [0,1].
        return (hash(x + seed * 9176, z - seed * 5021) & 0xFFFF) / 65535.0;
    }


    /**
     * Course shapes owned by FairPlan and ModernPlan, exposed under shared names.
     */
    public static final Course RING = FairPlan.COURSE;

    public static final Course BIG = ModernPlan.COURSE;

    /**
     * Returns the block at a position on a course running along z. The track is 2*rw+1 columns
     * centred on floor(startX), with a one-column side wall on each side, and nothing at or below
     * c.floor. style is indexed by role: 0 deck surface, 1 legs, braces and posts, 2 rail, 3 ramp
     * top, 4 half step above it, 5 fill below, 6 and 7 side wall alternating by z.
     */
    static int course(Course c, int x, int y, int z, int[] style)
    {
        int rw = c.rw;
        int ax = x - (int) Math.floor(c.startX);
        boolean run = Math.abs(ax) <= rw;
        boolean side = Math.abs(ax) == rw + 1;
        if (!(run || side) || y <= c.floor) return NONE;

        // Height is sampled at the block centre and rounded down to half blocks: h=3.7 gives
        // hq=3.5, top=floor+3 and half true, so fill below top, style[3] at top and style[4] at
        // top+1.
        double h = c.height(z + 0.5);
        double hq = Math.floor(h * 2) / 2;
        int top = c.floor + (int) Math.floor(hq);
        boolean half = hq - Math.floor(hq) > 0.25;

        // The deck spans deckZ0..deckZ1 inclusive at floor+deckH. The row just past deckZ1 also
        // enters so its side posts can be placed, and the rest of that row falls through to the
        // ramp.
        boolean deck = z >= c.deckZ0 && z <= c.deckZ1;
        if (deck || z == c.deckZ1 + 1)
        {
            int deckY = c.floor + c.deckH;

            if (deck && run && y == deckY) return style[0];
            if (deck && run && y < deckY)
            {
                boolean leg = Math.abs(ax) == rw
                        && (z == c.deckZ0 || z == c.deckZ1);
                // Braces sit on the edge columns every fourth block above floor; floor 63 gives
                // braces at 67, 71 and so on, below the deck.
                boolean brace = Math.abs(ax) == rw
                        && (y - c.floor) % 4 == 0;
                return leg || brace ? style[1] : NONE;
            }
            // Rail one block above the deck, on the side columns and across the track at the
            // deckZ0 end.
            if (y == deckY + 1 && (side && deck || run
                    && z == c.deckZ0)) return style[2];
            if (side && y <= deckY && (deck && (z == c.deckZ0
                    || z == c.deckZ1) || z == c.deckZ1 + 1)) return style[1];
            // The ramp is suppressed under the deck, so that space stays open.
            if (deck) return NONE;
        }

        if (h > 0 && !deck)
        {
            if (side)
            {
                // (z & 1) also works for negative z, so the wall keeps alternating across z=0.
                return y <= top + (half ? 1 : 0)
                        ? (z & 1) == 0 ? style[6] : style[7] : NONE;
            }
            if (y < top) return style[5];
            if (y == top) return style[3];
            if (y == top + 1 && half) return style[4];
        }
        return NONE;
    }


    /**
     * The trunk runs from FLOOR+1 to FLOOR+h-1 at (tx, tz). The canopy centres on (tx, FLOOR+h,
     * tz), with vertical distance weighted by 1.6 so it is flatter than a sphere. Every cell with
     * r<2.1 is leaf; up to 2.6, cells whose hash3 has its low two bits zero are left out, so dx=2,
     * dz=1, dy=0 (r≈2.24) depends on the hash. Elsewhere the result is -1, the same as NONE.
     */
    static int tree(int x, int y, int z, int tx, int tz, int h, int log, int leaf)
    {
        int dx = x - tx, dz = z - tz, dy = y - (FLOOR + h);

        if (dx == 0 && dz == 0 && y > FLOOR && y < FLOOR + h) return log;

        double r = Math.sqrt(dx * dx + dz * dz + dy * dy * 1.6);
        if (r <= 2.6 && (r < 2.1 || (hash3(x, y, z) & 3) != 0)) return leaf;
        return -1;
    }

    /**
     * The trunk fills ly 1..h. Two 2-bit fields of seed pick axis directions: branch A steps out
     * 1, 2 and 3 blocks at ly h-1, h and h+1. Branch B steps 1 and 2 at ly h and h+1 and is
     * skipped when both fields pick the same direction. seed=6 gives dirA=2 (-x) and dirB=1 (+z).
     */
    static int deadTree(int x, int y, int z, int tx, int tz, int h, int seed)
    {
        int dx = x - tx, dz = z - tz, ly = y - FLOOR;

        if (dx == 0 && dz == 0 && ly >= 1 && ly <= h) return DEAD_LOG;

        for (int a = 0; a <= 3; a++)
        {
            if (ly != h - 2 + a) continue;

            int dirA = seed & 3, dirB = seed >> 2 & 3;
            int[][] d = {{1,0},{0,1},{-1,0},{0,-1}};

            if (dx == d[dirA][0] * a && dz == d[dirA][1] * a && a > 0)
                return DEAD_LOG;
            if (dirB != dirA && dx == d[dirB][0] * (a - 1)
                    && dz == d[dirB][1] * (a - 1) && a > 1) return DEAD_LOG;
        }
        return NONE;
    }
}
