package com.melmelix.latveria;

import com.melmelix.world.realm.RealmNoise;

import java.util.Arrays;

/**
 * Doomstadt's ground, water, trees and stone as pure functions. Every input is
 * a column (x, z) or a (x, y, z) position; every output is derived from those,
 * nothing else.
 */
public final class DoomstadtTerrain {
    private static final long SEED = 2_190_278_746L;

    public static final int VALLEY_Y = -49; // valley floor
    public static final int WATER_Y  = -50; // water surface level
    public static final int BED_Y    = -53; // river bed floor
    public static final int REACH    = 2700;

    private DoomstadtTerrain() {}

    private static double smooth(double t) {
        // Clamped to 0..1 before the cubic, so callers can pass unbounded ramps.
        t = Math.max(0, Math.min(1, t));
        return t * t * (3 - 2 * t);
    }

    // --- Signed-distance shapes -------------------------------------------------

    static double sdBox(double x, double z, double cx, double cz, double hx, double hz, double r) {
        // hx and hz include the corner radius r, so the rounded box still spans exactly ±hx and
        // ±hz.
        double qx = Math.abs(x - cx) - (hx - r);
        double qz = Math.abs(z - cz) - (hz - r);
        double ox = Math.max(qx, 0), oz = Math.max(qz, 0);
        return Math.sqrt(ox * ox + oz * oz) + Math.min(Math.max(qx, qz), 0) - r;
    }

    /** Signed distance to the Doom's Crag mesa, negative inside. */
    public static double crag(int x, int z) {
        return sdBox(x, z, 38, -6, 110, 78, 24);
    }

    /** Stepped mesa wall: noise varies the steepness and ledge height so faces differ. */
    private static double mesa(double sd, double top, double x, double z) {
        // Inside the outline the mesa is flat at top.
        if (sd <= 0) return top;
        double steep = 2.3 + 1.5 * RealmNoise.value(x, z, 23, SEED + 5);
        double drop = sd * steep;
        double ledge = 9 + 5 * RealmNoise.value(x, z, 41, SEED + 6);
        // The drop splits into ledge-high terraces. For drop 25 and ledge 10, n = 2 and f = 0.5,
        // giving top - (2 + smooth(0.7)) * 10.
        double n = Math.floor(drop / ledge);
        double f = drop / ledge - n;
        // The scale and offset put the riser in the middle of each terrace: f < 0.13 stays on the
        // ledge, and f > 0.66 is already at the next step down.
        return top - (n + smooth((f * 1.9) - 0.25)) * ledge;
    }

    // Outline of the valley's rim wall as an x, z vertex list; every consumer
    // shares this polygon and its signed distance.
    private static final double[] BORDER = {
         -825, -1400,  -475, -1625,   575, -1625,   825, -1725,  1275, -1700, 1725, -1525, 1825,  -975, 1725,  -325,
         1800,  275,  1525,  675,  1275, 1050,   575, 1050,   225,  675,  -225,  775,  -775,  975, -975,  525, -825,
         75, -925, -325, -775, -775
    };
    private static final double[][] RIVERS = {
        // vertexes are x, z; left or right of the line is irrelevant
        { -1000, -420,  -700, -330,  -420, -250,  -200, -300,     0, -330,   168, -300,  420, -360,  700, -470,
           950, -640,  1250, -800,  1600, -1050,  1950, -1280 },
        {   168, -300,   171, -150,   166,  -60,   168,   40,   182,  140,   260,  260,  420,  330,  620, 420,
           760,  560,   770,  800,   700, 1100 },
        {  -680,  560,  -420,  440,  -160,  390,    60,  340,   260,  260 }
    };
    private static final double[] RIVER_W = { 15, 11, 10 };
    private static final double[][] MOUNTAINS = { // cx, cz, rx, rz, peak, noise scale
        { 950, -1250, 650, 420, 108, 150 },
        { -560,  170, 360, 250,  80, 110 },
        { -170,   60, 260, 260, -30,  90 }
    };
    // The "doomwood" grove as an ellipse: cx, cz, rx, rz.
    private static final double[] DOOMWOOD = { -100, -850, 480, 560 };
    // Flat mesa setpieces: centre, half extents and corner radius.
    private static final double CRAG_CX = 38, CRAG_CZ = -6, CRAG_HX = 110, CRAG_HZ = 78, CRAG_R = 24;
    private static final double SHELF_CX = 238, SHELF_CZ = -25, SHELF_HX = 30, SHELF_HZ = 45, SHELF_R = 14;

    static double border(double x, double z) {
        double best = Double.MAX_VALUE;
        boolean in = false;
        int n = BORDER.length / 2;
        for (int i = 0, j = n - 1; i < n; j = i++) {
            double ax = BORDER[j * 2], az = BORDER[j * 2 + 1];
            double bx = BORDER[i * 2], bz = BORDER[i * 2 + 1];
            // Even-odd ray cast: each edge crossing the horizontal line through z to the right of
            // x flips the inside flag.
            if ((bz > z) != (az > z) && x < (ax - bx) * (z - bz) / (az - bz) + bx) in = !in;
            best = Math.min(best, segment(x, z, ax, az, bx, bz));
        }
        // Negative inside the polygon, positive outside, and the magnitude is the distance to the
        // nearest edge.
        return in ? -best : best;
    }

    private static double segment(double x, double z, double ax, double az, double bx, double bz) {
        double dx = bx - ax, dz = bz - az;
        double t = Math.max(0, Math.min(1,
                ((x - ax) * dx + (z - az) * dz) / (dx * dx + dz * dz)));
        double px = ax + dx * t - x, pz = az + dz * t - z;
        return Math.sqrt(px * px + pz * pz);
    }

    /** Distance to the nearest river centreline, normalised so the channel is 0..1. */
    public static double river(int x, int z) {
        // The sample point is shifted by up to ±13 blocks in x and ±7.8 in z, so the banks meander
        // instead of following straight segments.
        double wob = (RealmNoise.fbm(x, z, 70, 2, SEED + 50) - 0.5) * 26;
        double best = Double.MAX_VALUE;
        for (int r = 0; r < RIVERS.length; r++) {
            double[] p = RIVERS[r];
            for (int i = 0; i + 3 < p.length; i += 2) {
                // fast reject of segments far from the column
                double minx = Math.min(p[i], p[i + 2]) - 80, maxx = Math.max(p[i], p[i + 2]) + 80;
                double minz = Math.min(p[i + 1], p[i + 3]) - 80, maxz = Math.max(p[i + 1], p[i + 3]) + 80;
                // The 80-block margin exceeds the widest carve: rv < 3.2 at half width 7.5 is 24
                // blocks, plus the wobble.
                if (x < minx || x > maxx || z < minz || z > maxz) continue;
                double d = Math.max(0, segment(x + wob, z - wob * 0.6, p[i], p[i + 1], p[i + 2], p[i + 3]));
                // Normalised by half width, so 1 is the channel edge. With RIVER_W 15, a column 15
                // blocks off the line gives 2.
                best = Math.min(best, d / (RIVER_W[r] * 0.5));
            }
        }
        // Stays Double.MAX_VALUE when no segment passes the reject test.
        return best;
    }

    private static double ellipse(double x, double z, double[] m) {
        double dx = (x - m[0]) / m[2], dz = (z - m[1]) / m[3];
        return Math.sqrt(dx * dx + dz * dz);
    }

    /** Grove membership: 0 far from the grove, 1 centred inside it. */
    public static double forest(int x, int z) {
        double e = ellipse(x + (RealmNoise.fbm(x, z, 120, 2, SEED + 60) - 0.5) * 220, z, DOOMWOOD);
        // Full membership once the warped ellipse distance drops to 2/3. It falls to 0 at the rim,
        // where e is 1.
        return smooth((1 - e) * 3);
    }

    /** Weight of the greener lowland, rising toward +x and +z. */
    public static double lowland(int x, int z) {
        // Each factor is a clamped ramp. x = 350 gives smooth(0.5) = 0.5, and z = -120 gives 1, so
        // the weight is 0.5.
        return smooth((x - 220) / 260.0) * smooth((z + 420) / 300.0);
    }

    // --- The ground itself --------------------------------------------------------

    /** The ground surface y of a column, independent of anything else in the world. */
    public static int ground(int x, int z) {
        // Columns more than 6 blocks inside the crag are flat at -24; the noisy mesa wall below
        // only applies near and outside its edge.
        double sd = crag(x, z);
        if (sd < -6) return -24; // flat crag top
        // Noise that roughens the mesa outlines.
        double edge = (RealmNoise.fbm(x, z, 37, 3, SEED + 1) - 0.5) * 12.0;
        double low = lowland(x, z);
        double hills = 15 - low * 8;
        double h = -48 + hills * RealmNoise.fbm(x, z, 90, 3, SEED + 2)
                * (0.6 + 0.4 * RealmNoise.fbm(x, z, 260, 2, SEED + 7));
        for (double[] m : MOUNTAINS) {
            double e = ellipse(x + (RealmNoise.fbm(x, z, 140, 2, SEED + 8) - 0.5) * m[2] * 0.5, z, m);
            if (e >= 1.25) continue;
            // The mask reaches 1 at e = 0.35 and fades to 0 at e = 1.25, which matches the skip
            // above.
            double mask = smooth((1.25 - e) / 0.9);
            double ridge = RealmNoise.ridge(x, z, m[5], SEED + 3) * 0.65
                    + RealmNoise.fbm(x, z, 60, 4, SEED + 4) * 0.35;
            double peak = m[4] - VALLEY_Y;
            h = Math.max(h, VALLEY_Y + peak * Math.pow(mask, 0.8) * (0.35 + 0.65 * ridge));
        }
        double b = border(x, z);
        if (b > -160) { // ridges rising toward the rim wall
            double ridge = RealmNoise.ridge(x, z, 130, SEED + 9) * 0.7
                    + RealmNoise.fbm(x, z, 50, 3, SEED + 10) * 0.3;
            // The rise starts 160 blocks inside the rim and is full 100 blocks outside it.
            double rise = smooth((b + 160) / 260.0);
            h = Math.max(h, VALLEY_Y + rise * (40 + 120 * ridge * ridge));
        }
        h = Math.max(h, mesa(sd + edge, -24, x, z));
        double shelf = sdBox(x, z, SHELF_CX, SHELF_CZ, SHELF_HX, SHELF_HZ, SHELF_R);
        h = Math.max(h, mesa(shelf + edge * 0.7, -24, x, z));
        double rv = river(x, z);
        // The sd > 2 test keeps river carving off the crag top and its rim; a river passing under
        // the mesa leaves it whole.
        if (rv < 3.2 && sd > 2) { // rivers never cut into the crag
            double bank = VALLEY_Y + (rv - 1) * 1.6; // merge far away, never climb into the valley
            if (rv < 1) {
                // Inside the channel (rv < 1) the bed rises smoothly from BED_Y to BED_Y + 2. rv
                // below 0.29 stays at -53, and rv = 1 reaches -51.
                h = BED_Y + 2 * smooth(rv * 1.4 - 0.4);
            } else {
                // On the banks (1 to 3.2) the terrain is only ever lowered, easing toward the
                // valley floor. At rv = 3.2 the smooth factor is 1, so the height is unchanged
                // there.
                h = Math.min(h, Math.max(bank, VALLEY_Y) + (h - VALLEY_Y) * smooth((rv - 1) / 2.2));
            }
        }
        // Clamped to BED_Y..126, then floored, so negative fractions round down.
        return (int) Math.floor(Math.max(BED_Y, Math.min(126, h)));
    }

    public static boolean water(int x, int z, int top) {
        // A top below -50 is at most -51, under WATER_Y. Only columns close to a centreline count,
        // so low ground elsewhere stays dry.
        return top < -50 && river(x, z) < 1.25;
    }

    public static int slope(int x, int z, int top) {
        // Four calls to ground, one for each neighbour; slope is the largest absolute step.
        int a = Math.abs(ground(x + 1, z) - top), b = Math.abs(ground(x - 1, z) - top);
        int c = Math.abs(ground(x, z + 1) - top), d = Math.abs(ground(x, z - 1) - top);
        return Math.max(Math.max(a, b), Math.max(c, d));
    }

    /** Block code at a position below a column's surface; slope is the column's
     *  largest height difference to its neighbours. */
    public static int groundCode(int x, int y, int z, int top, int slope) {
        int depth = top - y;
        // y * 31 mixes the level into the hash, so each depth of a column draws a different value.
        double h = RealmNoise.hash(x, z + y * 31L, SEED + 9);
        // Anything deeper than 16 below the surface ignores surface rules.
        if (depth > 16) return y < -30 ? 98 : 90;
        double patch = RealmNoise.fbm(x, z, 19, 2, SEED + 10);

        if (top < -50) { // submerged river bed
            return depth == 0 ? (patch < 0.5 ? 97 : 94) : 90;
        }

        if (slope >= 3 || depth > 3) { // steep or deep: banded subsoil
            double band = RealmNoise.value(x * 0.35, y * 3.1 + z * 0.35, 9, SEED + 11);
            return band < 0.30 ? 91 : band < 0.52 ? 98
                    : band < 0.66 ? 11 : h < 0.10 ? 93
                    : band > 0.90 ? 10 : 91;
        }
        if (top > 58) {
            // Above 58 the threshold drops by 0.01 per block, so the 101 cover spreads with
            // height.
            return depth == 0 && patch > 0.42 - (top - 58) * 0.01 ? 101 : 90;
        }
        if (depth == 0) {
            if (top == -24 && crag(x, z) < 0) {
                return patch < 0.40 ? 94
                    : h < 0.08 ? 97
                    : patch < 0.60 ? 98 : 91;
            }
            if (slope >= 2) return h < 0.20 ? 93 : 91;
            double green = lowland(x, z);
            if (top > 30) return patch < 0.5 ? 94 : 91;
            double grass = 0.74 + green * 0.20 - forest(x, z) * 0.20;
            return patch < 0.26 - green * 0.20 ? 95 : patch < grass ? 96
                    : patch < grass + 0.08 ? 94 : 91;
        }
        return slope >= 2 ? 98 : 94;
    }

    /** Same as above, with the slope computed from the neighbouring columns. */
    public static int groundCode(int x, int y, int z, int top) {
        return groundCode(x, y, z, top, slope(x, z, top));
    }

    // --- Trees --------------------------------------------------------------------

    /** Fir trunk height for a root column, or 0: deterministic, density varies with
     *  both forest membership and a local clearing field. */
    public static int fir(int x, int z) {
        double h = RealmNoise.hash(x, z, SEED + 20);
        // The maximum density is 0.046, so this test only rejects columns the density test would
        // also reject, and it avoids the forest() noise for them.
        if (h > 0.05) return 0;
        double wood = forest(x, z);
        double density = 0.006 + 0.04 * wood;
        if (h > density) return 0;
        if (crag(x, z) < 6 || sdBox(x, z, SHELF_CX, SHELF_CZ, SHELF_HX, SHELF_HZ, SHELF_R) < 4) return 0;
        if (x > 125 && x < 222 && Math.abs(z + 25) < 10) return 0; // a strip kept free of trees
        int top = ground(x, z);
        if (top > 50 || top < -50 || slope(x, z, top) >= 2) return 0;
        // Outside the grove core, a low-frequency field opens clearings.
        if (wood < 0.20 && RealmNoise.fbm(x, z, 70, 2, SEED + 21) < 0.42) return 0;
        int c = groundCode(x, top, z, top);
        if (c != 96 && c != 95 && c != 94) return 0;
        // Trunks are 6 to 13 blocks in the grove core and 6 to 11 elsewhere.
        return 6 + (int) (RealmNoise.hash(x, z, SEED + 22) * (wood > 0.5 ? 8 : 6));
    }

    /** Fills out with trunk (99) and leaf (100) codes for the column from y = base
     *  upward; returns whether anything was placed. */
    public static boolean firColumn(int x, int z, int base, byte[] out) {
        boolean any = false;
        // out is indexed from base: slot i is y = base + i, and heights outside the array are
        // dropped.
        Arrays.fill(out, (byte) 0);
        // A radius of 3 covers the widest leaf ring, so every tree that can reach this column is
        // visited.
        for (int dx = -3; dx <= 3; dx++) for (int dz = -3; dz <= 3; dz++) {
            int rx = x + dx, rz = z + dz;
            // fir() returns 0 for most columns on noise alone, far cheaper than ground()
            if (RealmNoise.hash(rx, rz, SEED + 20) > 0.05) continue;
            int h = fir(rx, rz);
            if (h == 0) continue;
            int top = ground(rx, rz);
            int ox = -dx, oz = -dz;
            for (int k = 1; k <= h + 2; k++) {
                int y = top + k - base;
                if (y < 0 || y >= out.length) continue;
                if (ox == 0 && oz == 0 && k <= h) { out[y] = 99; any = true; }
                else if (k >= 2) {
                    // Rings narrow upward, and even k gets one extra. Above the trunk the radius
                    // is 0, so only the two top leaves sit over the trunk.
                    int rad = k > h ? 0 : Math.min(3, (h + 2 - k) / 2 + ((k & 1) == 0 ? 1 : 0));
                    if ((ox != 0 || oz != 0 || k > h) && Math.abs(ox) <= rad && Math.abs(oz) <= rad
                            && Math.abs(ox) + Math.abs(oz) <= rad + (rad > 1 ? 1 : 0)) {
                        // Leaves never replace a code already written, but a trunk written later
                        // overwrites leaves.
                        if (out[y] == 0) { out[y] = 100; any = true; }
                    }
                }
            }
        }
        return any;
    }
}
