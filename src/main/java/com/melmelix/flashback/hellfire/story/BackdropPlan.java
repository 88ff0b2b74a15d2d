package com.melmelix.flashback.hellfire.story;

import com.melmelix.flashback.hellfire.finale.FinalePlan;
import com.melmelix.flashback.hellfire.story.ch6.Ch6Plan;

/**
 * Scenery in a band around each story footprint.
 *
 * <p>Everything here is a function of world coordinates only.
 *
 * <p>Returns -1 for any position that is not in a ring band.
 */
public final class BackdropPlan {

    public static final int AREA_R = 1000;

    static final int FLOOR = 63;

    static final int     NONE   = -1;
    static final int     RURAL  = 0;
    static final int     BARREN = 1;
    static final int     URBAN  = 2;
    static final int     TOWN   = 3;
    static final int     CITY   = 4;
    static final int     FINALE = 5;

    /** Width of the band around each footprint. */
    public static final int W = 44;

    /*
     * Footprints: centre x, centre z, half-extent x, half-extent z, style.
     */

    static final int[][] V = {
            { StoryPlan.FAIR[0],    StoryPlan.FAIR[1],    StoryPlan.FAIR_R[0],  StoryPlan.FAIR_R[1], RURAL },
            { StoryPlan.GARAGE[0],  StoryPlan.GARAGE[1],  StoryPlan.GARAGE_R[0], StoryPlan.GARAGE_R[1], RURAL },
            { StoryPlan.ROAD[0],    StoryPlan.ROAD[1],    StoryPlan.ROAD_R[0],  StoryPlan.ROAD_R[1], BARREN },
            { StoryPlan.MODERN[0],  StoryPlan.MODERN[1],  StoryPlan.MODERN_R[0], StoryPlan.MODERN_R[1], URBAN },
            { StoryPlan.APT[0],     StoryPlan.APT[1],     StoryPlan.APT_R[0],   StoryPlan.APT_R[1], TOWN },
            { Ch6Plan.CENTRE[0], Ch6Plan.CENTRE[1], Ch6Plan.REACH[0] - 1, Ch6Plan.REACH[1] - 1, CITY },
            { -390, -150, 130, 370, FINALE },
    };

    private BackdropPlan() {}

    /**
     * How far a point is past a footprint on its worse axis:
     * {@code <= 0} means inside.
     */
    static int outside(int[] v, int x, int z) {
        // Chebyshev-style distance past a rectangle: a point 5 past in x and 2 past in z gives 5,
        // so the band is a square-cornered frame.
        return Math.max(Math.abs(x - v[0]) - v[2],
                Math.abs(z - v[1]) - v[3]);
    }

    /**
     * Index of the nearest footprint whose band holds (x,z), or NONE when
     * the point is inside any footprint, beyond AREA_R, or out of every band.
     */
    public static int ring(int x, int z) {
        if (Math.abs(x) > AREA_R || Math.abs(z) > AREA_R) return NONE;
        // the band reaches W past a footprint
        int best = NONE;
        // Starting at 45, one past W, keeps only points whose distance d is 1..W (1..44); anything
        // farther than W from every footprint yields NONE.
        int bd = 45;
        for (int i = 0; i < V.length; i++) {
            int d = outside(V[i], x, z);
            // Returning at once means a point inside one footprint is never drawn as another
            // footprint's band, even when it is nearer to that other footprint's edge.
            if (d <= 0) return NONE;  // inside any footprint is standing ground
            // Strict < keeps the earlier entry of V on a tie, so overlapping bands resolve by
            // array order.
            if (d < bd) { bd = d; best = i; }
        }
        return best;
    }

    /** Does the rect [x0..x1] x [z0..z1] touch some ring band without lying
     *  wholly inside that footprint? */
    public static boolean ringIn(int x0, int z0, int x1, int z1) {
        for (int[] v : V) {
            // The first four tests ask for overlap with the footprint grown by W; the last asks
            // that some edge of the rect pokes out past the bare footprint.
            if (x1 >= v[0] - v[2] - W && x0 <= v[0] + v[2] + W
                    && z1 >= v[1] - v[3] - W && z0 <= v[1] + v[3] + W
                    && (x0 < v[0] - v[2] || x1 > v[0] + v[2]
                        || z0 < v[1] - v[3] || z1 > v[1] + v[3])) return true;
        }
        return false;
    }

    /** Block id of the backdrop at (x,y,z), or NONE. */
    public static int at(int x, int y, int z) {
        // only FLOOR-5 .. FLOOR+69 is ever filled
        if (y < FLOOR - 5 || y > FLOOR + 69) return NONE;

        int i = ring(x, z); if (i < 0) return NONE;
        int[] v = V[i];
        int d = outside(v, x, z);

        // The style in v[4] picks the generator; URBAN takes the default, with taller lots (22
        // plus up to 15, then 15 more past the first row) than TOWN's 7 to 9 base.
        return switch (v[4]) {
            case RURAL  -> hills(x, y, z, d, false);
            case BARREN -> barren(v, x, y, z, d);
            case FINALE -> finale(v, x, y, z, d);
            case CITY   -> city(v, x, y, z, d);
            case TOWN   -> blocks(v, x, y, z, d, 7, 9, i);
            default     -> blocks(v, x, y, z, d, 22, 30, i);
        };
    }

    // -------------------------------------------------------------------
    // ramps: a smooth 0..1 step between a and b

    static double smooth(double a, double b, double v) {
        // Clamped to 0..1 before the cubic, so v outside a..b gives exactly 0 or 1. a must differ
        // from b or the division is by zero.
        double t = Math.max(0, Math.min(1, (v - a) / (b - a)));
        return t * t * (3 - 2 * t);
    }

    // ground height above FLOOR for ring outside-distance d
    static int rise(int x, int z, int d, double crest, double rough) {
        // k is 0 at d <= 1 and 1 from d = 22, so ground meets FLOOR at the footprint edge and
        // reaches full crest by d 22.
        double k = smooth(1, 22, d);
        double n = StoryPlan.noise(x, z, 29, 211) * 0.7
                + StoryPlan.noise(x, z, 11, 213) * 0.3;
        // crest plus up to +-rough of noise, faded in by k
        return (int) Math.round(k * (crest + rough * (n - 0.5) * 2)
                + StoryPlan.noise(x, z, 7, 215) * 1.6 * k);
    }

    static int hills(int x, int y, int z, int d, boolean dry) {
        int top = FLOOR + rise(x, z, d, 20, 6);
        if (y <= top) {
            // Layers: id 4 below three blocks down, id 1 for the next blocks, then the surface,
            // which is 141 on about one column in 32 and 5 otherwise.
            if (y < top - 3) return 4;
            return y < top ? 1
                    : ((StoryPlan.hash(x, z) & 31) == 0 ? 141 : 5);
        }
        if (y > top + 10) return NONE;
        int t = tree(x, y, z, 7, 5, false); if (t != NONE) return t;
        // the odd bush on the surface
        return (y == top + 1 && (StoryPlan.hash(x * 3, z * 5) & 7) == 0)
                ? 151 : NONE;
    }

    static int tree(int x, int y, int z, int cell, int of8, boolean dead) {
        // Scans every cell whose tree could reach within 3 blocks of x,z, so canopies spilling
        // over cell borders still draw.
        for (int cx = Math.floorDiv(x - 3, cell); cx <= Math.floorDiv(x + 3, cell); cx++)
            for (int cz = Math.floorDiv(z - 3, cell); cz <= Math.floorDiv(z + 3, cell); cz++) {
                int h = StoryPlan.hash(cx * 17 + 5, cz * 13 - 3);
                if ((h & 7) >= of8) continue;
                // The tree sits 1..cell-2 inside its cell, so with cell 7 the offset is 1..5 and
                // trunks of neighbouring cells stay apart.
                int tx = cx * cell + 1 + (h >>> 4) % (cell - 2);
                int tz = cz * cell + 1 + (h >>> 9) % (cell - 2);
                // The tree's base is worked out at the trunk column, not at x,z, so the whole tree
                // stands on one height even where the ground slopes.
                int ri = ring(tx, tz); if (ri < 0) continue;
                int td = outside(V[ri], tx, tz);
                if (td < 3) continue; // no trees right at the footprint edge
                int style = V[ri][4];
                int base = style == FINALE
                        ? finaleTop(V[ri], tx, tz, td)
                        : FLOOR + rise(tx, tz, td,
                                style == BARREN ? 15 : 20, style == BARREN ? 5 : 6)
                        + (style == BARREN && Math.abs(tz - V[ri][1]) > V[ri][3] ? 3 : 0);
                // Trunk height is 4..7 from two hash bits.
                int th = 4 + ((h >>> 14) & 3);
                int dx = x - tx, dz = z - tz, ly = y - base;
                if (dead) {
                    // bare trunk with a two-block diagonal fork at the top
                    if (dx == 0 && dz == 0 && ly >= 1 && ly <= th)
                        return style == FINALE ? 422 : 148;
                    // a is 1 at ly = th-1 and 2 at th, giving the fork blocks one and two steps
                    // out diagonally from the trunk top.
                    int a = ly - th + 2;
                    int dir = (h >>> 17) & 3;
                    int[][] dd = {{1,0},{0,1},{-1,0},{0,-1}};
                    if (a > 0 && a <= 2
                            && dx == dd[dir][0] * a && dz == dd[dir][1] * a)
                        return style == FINALE ? 422 : 148;
                } else {
                if (dx == 0 && dz == 0 && ly >= 1 && ly < th)
                    return 233;
                int dy = ly - th;
                // Stretching dy by 1.6 flattens the canopy sphere; cells between radius 2.1 and
                // 2.6 are kept on three hash values in four, so the edge looks ragged.
                double r = Math.sqrt(dx * dx + dz * dz + dy * dy * 1.6);
                if (r <= 2.6 && (r < 2.1 || (StoryPlan.hash3(x, y, z) & 3) != 0))
                    return 234;
                }
            }
        return NONE;
    }

    /**
     * Barren ring: bare slopes with dead trees, and a raised road strip
     * running out where z lies within the footprint's span.
     */
    static int barren(int[] v, int x, int y, int z, int d) {
        boolean end = Math.abs(z - v[1]) <= v[3];
        int lz = z - v[1];
        // Away from the road's z span the slopes sit 3 higher.
        int h = rise(x, z, d, 15, 5) + (end ? 0 : 3);
        // The road is 11 wide (lz -5..5), topped with 140 in its middle 7 columns and 141 on the
        // edges.
        if (end && Math.abs(lz) <= 5) {
            // the road strip, rising away from the footprint
            int rh = (int) Math.round(smooth(2, 40, d) * 9);
            int top = FLOOR + rh;
            if (y > top) return NONE;
            return y < top - 2 ? 4
                    : y < top ? 141
                    : Math.abs(lz) <= 3 ? 140 : 141;
        } else if (end) h = Math.max(h,
                (int) Math.round(smooth(2, 40, d) * 9)
                + Math.min(6, Math.abs(lz) - 5));
        int top = FLOOR + h;
        if (y <= top) {
            if (y < top - 3) return 4;
            int m = StoryPlan.hash(x, z) & 15;
            return y < top ? 141
                    : m < 3 ? 150 : m == 3 ? 140 : 141;
        }
        if (y > top + 10) return NONE;
        if (y == top + 1) {
            int m = StoryPlan.hash(x * 7, z * 3) & 63;
            if (m == 0) return 149;
            if (m < 4) return 142;
        }
        return tree(x, y, z, 11, 2, true);
    }

    /**
     * Surface height of the finale ring: blends from FinalePlan's lift at the
     * nearest footprint edge to a noisy plateau further out.
     */
    static int finaleTop(int[] v, int x, int z, int d) {
        // The nearest edge point is clamped onto the footprint, then shifted by the footprint
        // centre -390,-150 so FinalePlan.lift gets footprint-relative coordinates; these numbers
        // must match the FINALE row of V.
        int ex = Math.max(v[0] - v[2], Math.min(v[0] + v[2], x)) - (-390);
        int ez = Math.max(v[1] - v[3], Math.min(v[1] + v[3], z)) - (-150);
        int edge = Math.max(0, FinalePlan.lift(ex, ez));
        double k = smooth(1, 22, d);
        double n = StoryPlan.noise(x, z, 31, 221) * .7 + StoryPlan.noise(x, z, 12, 223) * .3;
        // The plateau is about 21 plus or minus 7, but never lower than the edge lift plus 2k, so
        // the ring never dips below the footprint's own rim.
        double want = Math.max(edge + 2 * k, 21 + 7 * (n - .5) * 2);
        return FLOOR + 2 + (int) Math.round(edge + (want - edge) * k
                + StoryPlan.noise(x, z, 6, 225) * 1.5 * k);
    }

    /** The finale ring's ground, surface litter and dead trees. */
    static int finale(int[] v, int x, int y, int z, int d) {
        int top = finaleTop(v, x, z, d);
        if (y <= top) {
            if (y < top - 3) return y < top - 7 ? 512 : 400;
            int m = StoryPlan.hash(x, z) & 15;
            if (y < top) return m < 8 ? 402 : 400;
            // The 78 split gives rows with z - (-150) below 78 one surface mix and the rest
            // another.
            return z - (-150) < 78 ? (m < 8 ? 402 : m < 12 ? 401
                    : m < 14 ? 406 : 533)
                    : (m < 6 ? 533 : m < 10 ? 534
                    : m < 13 ? 402 : 409);
        }
        if (y > top + 10) return NONE;
        if (y == top + 1) {
            int m = StoryPlan.hash(x * 5, z * 11) & 63;
            if (m < 3) return 413;
            if (m == 3) return 424;
            if (m < 10 && (z - (-150)) < 78) return 412;
        }
        return tree(x, y, z, 10, 3, true);
    }

    /**
     * Town and city ring: rows of box buildings on lots 26 long and 20 deep,
     * with streets between them. Lot height and wall style come from a hash
     * of the lot, so each lot is one building.
     */
    static int blocks(int[] v, int x, int y, int z, int d, int lo, int span, int seed) {
        int ly = y - FLOOR;
        if (ly <= 0) return ly < -2 ? NONE
                : ly < 0 ? 4 : d <= 4 ? 79 : 75;
        if (d <= 4) return NONE;               // the verge by the footprint stays open
        // lots run along whichever side of the footprint the point is on
        boolean ew = Math.abs(x - v[0]) - v[2] >= Math.abs(z - v[1]) - v[3];
        int along = ew ? z : x;
        int lot = Math.floorDiv(along, 26);
        // Each ring row is 20 deep, starting at d 5; u 24..25 and w 18..19 are the streets,
        // leaving 24-by-18 buildings.
        int u = Math.floorMod(along, 26), row = (d - 5) / 20;
        int w = (d - 5) % 20;
        if (u >= 24 || w >= 18) return NONE;        // the street
        // The hash mixes the lot, the ring, the side and the quadrant, so the same lot number on
        // opposite sides gives different buildings.
        int h = StoryPlan.hash(lot * 31 + seed * 7 + (ew ? 3 : 0)
                + (x > v[0] ? 11 : 0) + (z > v[1] ? 17 : 0), row * 57 + seed);
        int tall = lo + (h >>> 3) % (span / 2 + 1) + (row > 0 ? span / 2 : 0);
        // Capped at 67 so the roof (tall) and parapet (tall+1) stay within at()'s y limit of
        // FLOOR+69.
        tall = Math.min(tall, 67);
        if (ly > tall + 1) return NONE;
        boolean wallU = u == 0 || u == 23;
        boolean wallW = w == 0 || w == 17;
        if (ly == tall + 1) // a parapet on the outer walls of some buildings
            return (!wallU && !wallW) || (h & 4) != 0 ? NONE
                    : 120 + (h >>> 8) % 10;
        if (ly == tall) return 85;
        if (!wallU && !wallW) return NONE;
        int wall = 120 + (h >>> 8) % 10, a = wallU ? w : u;
        // windows: two rows in every four, skipping every third column
        boolean pane = ly >= 2 && (ly % 4) >= 2 && (a % 3) != 0;
        // Corners are always solid wall.
        if (wallU && wallW) return wall;
        if (!pane) return wall;
        int wh = StoryPlan.hash(lot * 131 + a / 3 + (wallU ? 500 : 0) + row * 77,
                ly / 4 + seed * 9 + (u != 0 && w != 0 ? 40 : 0));
        int lit = wh & 31;
        return lit < 3 ? 88
                : lit == 3 ? 90
                : lit == 4 ? 89
                : (h & 16) == 0 ? 86 : 87;
    }

    /**
     * City ring: in the corridor at lz 144..266 the track from Ch6Plan carries
     * on out of the footprint, ending in a plain deck further out; elsewhere
     * the block grid.
     */
    static int city(int[] v, int x, int y, int z, int d) {
        int lz = z - v[1];
        boolean ew = Math.abs(z - v[1]) <= v[3];

        // d 41..44 in this corridor gives a flat deck with rails that break every 8 blocks; nearer
        // in, the footprint's own track is copied outward.
        if (ew && lz >= 144 && lz <= 266) {
            if (d >= 41) {
                int ly = y - FLOOR;
                return ly <= 3 ? 4
                        : ly <= 5 && Math.floorMod(lz, 8) < 6 // gaps every 8 blocks
                        ? 120 : NONE;
            }
            // Every x in the band repeats the column one inside the footprint's edge, so the track
            // runs straight on.
            int ex = x > v[0] ? v[2] - 1 : -(v[2] - 1); // sample at the footprint's edge
            return Ch6Plan.at(ex, y, lz);
        }

        return blocks(v, x, y, z, d, 24, 40, 5);
    }
}
