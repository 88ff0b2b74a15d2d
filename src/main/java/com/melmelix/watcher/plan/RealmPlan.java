/*
 * Computes a fixed block layout around the origin: a crystal stage island with a sigil and faceted
 * top, a bridge, a plinth, rim spikes, seven outlying islands and floating glass shards, all from
 * a coordinate hash with a fixed seed so the same input always gives the same block. at is the
 * entry point: it rejects far coordinates, fetches per-column values from a thread-local cache
 * that col refills only when x or z changes, then tests stage body, bridge, plinth, spikes,
 * islands and shards in that order and returns the first hit as a WB code. Shards are built once
 * in a static block and bucketed into 32-block grid cells so a column scans only nearby ones.
 */
package com.melmelix.watcher.plan;

import static com.melmelix.watcher.plan.WB.*;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class RealmPlan {
    /**
     * Same half-width of 250 that at tests literally; TOP and R likewise match the literal surface
     * height 63 and the base radius 22 of rim.
     */
    public static final int REACH = 250;
    public static final int TOP = 63;
    public static final int R = 22;

    private RealmPlan() {}

    public static final double[] ENTRY      = {0.5, 64.0, 17.5};
    public static final double[] WATCHER    = {0.5, 64.0, 1.5};
    public static final double[] ULTRON_LAND= {-2.5, 64.0, -12.5};
    public static final double[] WALL       = {0.5, 73.5, -27.5};
    public static final float    WALL_HALF  = 6.5f;
    /**
     * Each feature adds its own small offset to this seed, so every feature draws from a separate
     * hash stream.
     */
    private static final long SEED = 2054966802L;

    /** Deterministic hash of (a, b, s) to a value in [0, 1). */
    static double hash(long a, long b, long s) {
        // Multiply-xor mixing of the three inputs; the shifts and second multiply spread high bits
        // into the low bits that are kept below.
        long h = a * -7046029254386353131L ^ b * -4417276706812531889L ^ s * 1609587929392839161L;
        h ^= h >>> 29;
        h *= -4658895280553007687L;
        h ^= h >>> 32;
        // Keeps the low 24 bits and divides by 2^24, so the result lies in [0, 1).
        return (h & 0xffffffL) / 1.6777216E07;
    }

    /** Stage rim radius at bearing ang: a base radius of 22 with a few sine wobbles. */
    public static double rim(double ang) {
        // The wobble amplitudes sum to 5.0, so the rim radius stays within 17 to 27.
        return 22.0 + 2.6 * Math.sin(3 * ang + 0.4) + 1.6 * Math.sin(5 * ang + 1.3)
                + 0.8 * Math.sin(11 * ang + 2.0);
    }

    /** Is this column part of the stage at all (the bridge counts)? */
    public static boolean onStage(double x, double z) {
        double r = Math.hypot(x, z);
        return r <= rim(Math.atan2(z, x)) || onBridge(x, z);
    }

    static boolean onBridge(double x, double z) {
        // With block centres passed in, this is the strip x in -2..2, z from -27 to -14, running
        // from the stage toward WALL.
        return Math.abs(x - 0.5) <= 2.5 && z <= -14 && z >= -27;
    }

    /** How deep the island goes at a column (0 = not island). */
    static int depth(int x, int z) {
        // Measured from the block centre so the island is symmetric about the origin.
        double r = Math.hypot(x + 0.5, z + 0.5);
        double rr = rim(Math.atan2(z + 0.5, x + 0.5));
        if (r > rr) return 0;
        double k = 1.0 - r / rr;                        // 1 at centre, 0 at rim
        // At the centre k is 1, giving 2 + (int)(26 + 3h) = 28..30; at the rim k is 0, giving
        // 2..4. The noise is keyed on x>>2 and z>>2 so each 4x4 patch shares one offset.
        return 2 + (int) (26 * Math.pow(k, 1.3) + 3 * hash(x >> 2, z >> 2, SEED + 3));
    }

    /** Crystal facets: two nearest jittered Voronoi cells -> {d1, d2, facetId}. */
    static double[] facet(int x, int z) {
        // One jittered point per 6-block cell; scanning the 3x3 neighbouring cells finds the
        // nearest and second-nearest points.
        final int cs = 6;
        int gx = Math.floorDiv(x, cs), gz = Math.floorDiv(z, cs);
        // 1e9 is a sentinel larger than any real distance in a 3x3 cell scan.
        double d1 = 1e9, d2 = 1e9, h = 0;
        for (int i = -1; i <= 1; i++) for (int j = -1; j <= 1; j++) {
            int cx = gx + i, cz = gz + j;
            double px = cx * cs + hash(cx, cz, SEED) * cs;
            double pz = cz * cs + hash(cx, cz, SEED + 1) * cs;
            double d = Math.hypot(x + 0.5 - px, z + 0.5 - pz);
            // A new nearest point pushes the old nearest down to second; h is the hash of the
            // nearest cell and serves as the facet id.
            if (d < d1) { d2 = d1; d1 = d; h = hash(cx, cz, SEED + 2); }
            else if (d < d2) d2 = d;
        }
        return new double[] {d1, d2, h};
    }

    /** A ring and six spokes centred on the Watcher's column. */
    static boolean sigil(int x, int z) {
        // Centred on (0.5, 1.5), the WATCHER x and z.
        double r = Math.hypot(x + 0.5 - 0.5, z + 0.5 - 1.5);
        if (r >= 8.3 && r <= 9.3) return true;                       // the ring
        // Inside radius 3 stays blank so the centre of the sigil is open.
        if (r < 3.0 || r > 8.3) return false;
        double a = Math.atan2(z + 0.5 - 1.5, x + 0.5 - 0.5);
        double sector = Math.PI / 3;
        // Folds the angle into a 60-degree sector, adding the sector again to fix Java's negative
        // remainders; off is the angular distance from the nearest spoke, and spokes fall at
        // multiples of 60 degrees starting on the +x axis.
        double off = Math.abs(((a + Math.PI / 2) % sector + sector) % sector - sector / 2);
        // off * r approximates the perpendicular distance to the spoke, so spokes keep about 1.1
        // blocks width instead of widening outward.
        return off * r < 0.55;                                       // the spokes
    }

    // ---- floating shards
    record Shard(double cx, double cy, double cz,
                 double ux, double uy, double uz,
                 double vx, double vy, double vz,
                 double nx, double ny, double nz,
                 double a, double b, double skew, int mat) {}

    private static final List<Shard> SHARDS = new ArrayList<>();
    private static final int CELL = 32;
    /**
     * Key from key(gx, gz) to every shard whose bounding square overlaps that 32-block cell; one
     * shard can sit in several cells.
     */
    private static final Map<Long, List<Shard>> GRID = new HashMap<>();

    static {
        // Purple and blue appear twice, so i % 7 picks them twice as often as the others.
        int[] mats = {GLASS_PURPLE, GLASS_BLUE, GLASS_LBLUE, GLASS_MAGENTA,
                GLASS_PURPLE, GLASS_BLUE, GLASS_WHITE};
        for (int i = 0; i < 260; i++) {
            double ang = hash(i, 1, SEED + 10) * Math.PI * 2;
            // Radius 30 to 230; the 0.8 power nudges values outward.
            double rad = 30 + Math.pow(hash(i, 2, SEED + 10), 0.8) * 200;
            double cx = Math.cos(ang) * rad, cz = Math.sin(ang) * rad;
            // Height 40 to 140, lifted 12 more within radius 60 to keep near shards above the
            // stage.
            double cy = 40 + hash(i, 3, SEED + 10) * 100 + (rad < 60 ? 12 : 0);
            // face normal from a random bearing and tilt
            double th = hash(i, 4, SEED + 10) * Math.PI * 2;
            double tilt = (hash(i, 5, SEED + 10) - 0.5) * 1.6;
            // Unit normal from a bearing and a tilt of up to 0.8 radians either side of
            // horizontal.
            double nx = Math.cos(th) * Math.cos(tilt), ny = Math.sin(tilt), nz = Math.sin(th) * Math.cos(tilt);
            // orthonormal face axes (u, v)
            double[] up = Math.abs(ny) > 0.9 ? new double[] {1, 0, 0} : new double[] {0, 1, 0};
            // u = up x n; up switches to the x axis when the normal is nearly vertical, since
            // crossing with y would then give a near-zero vector.
            double ux = up[1] * nz - up[2] * ny, uy = up[2] * nx - up[0] * nz, uz = up[0] * ny - up[1] * nx;
            double ul = Math.sqrt(ux * ux + uy * uy + uz * uz);
            ux /= ul; uy /= ul; uz /= ul;
            // v = n x u, already unit length because n and u are orthonormal.
            double vx = ny * uz - nz * uy, vy = nz * ux - nx * uz, vz = nx * uy - ny * ux;
            double size = rad < 70 ? 1.0 : 1.6;              // shards farther out are larger
            // Half-extents: a is 2 to 8 and b is 4 to 16, both scaled by 1.6 beyond radius 70.
            double a = (2 + hash(i, 6, SEED + 10) * 6) * size;
            double b = (4 + hash(i, 7, SEED + 10) * 12) * size;
            Shard s = new Shard(cx, cy, cz, ux, uy, uz, vx, vy, vz, nx, ny, nz, a, b,
                    (hash(i, 8, SEED + 10) - 0.5) * 0.8, mats[i % mats.length]);
            SHARDS.add(s);
            // ext is the half-width of the square used by both this registration and the filter in
            // col.
            double ext = Math.max(a, b) + 1.0;
            for (int gx = (int) Math.floor((cx - ext) / CELL); gx <= (int) Math.floor((cx + ext) / CELL); gx++)
                for (int gz = (int) Math.floor((cz - ext) / CELL); gz <= (int) Math.floor((cz + ext) / CELL); gz++)
                    GRID.computeIfAbsent(key(gx, gz), k -> new ArrayList<>()).add(s);
        }
    }

    /**
     * gx fills the high 32 bits; masking gz stops sign extension of a negative gz from overwriting
     * them.
     */
    private static long key(int gx, int gz) { return ((long) gx << 32) ^ (gz & 0xffffffffL); }

    /**
     * Returns the material of the first shard in list order containing the block centre, or NONE.
     */
    private static int shardIn(List<Shard> cell, int x, int y, int z) {
        double px = x + 0.5, py = y + 0.5, pz = z + 0.5;
        for (Shard s : cell) {
            double dx = px - s.cx, dy = py - s.cy, dz = pz - s.cz;
            double dn = dx * s.nx + dy * s.ny + dz * s.nz;
            // The face is a slab 1.24 blocks thick around the shard plane.
            if (Math.abs(dn) > 0.62) continue;   // face half-thickness
            double u = dx * s.ux + dy * s.uy + dz * s.uz;
            double v = dx * s.vx + dy * s.vy + dz * s.vz;
            u += v * s.skew;                     // skew makes it a parallelogram, not a rectangle
            double k = Math.abs(u) / s.a + Math.abs(v) / s.b;   // L1: a diamond face
            // The outer band, k between 0.82 and 1, gets an amethyst border.
            if (k <= 1.0) return k > 0.82 ? AMETHYST : s.mat;
        }
        return NONE;
    }

    // ---- islands and spikes
    static final int[][] ISLANDS = {    // cx, cz, radius, top
            {-44, -30, 6, 70}, {46, -22, 5, 58}, {-38, 34, 4, 60},
            {52, 30, 6, 74}, {0, -70, 7, 82}, {-80, 6, 5, 66}, {84, -8, 6, 61}};

    /**
     * Returns the first island hit, or NONE; callers reach this only when col found at least one
     * island within range.
     */
    static int island(int x, int y, int z) {
        for (int[] is : ISLANDS) {
            double d = Math.hypot(x + 0.5 - is[0], z + 0.5 - is[1]);
            if (d > is[2] + 0.5) continue;
            int top = is[3];
            // Depth tapers from the centre: for radius 6 it is (int)(6 * 2.2) + 1 = 14 at d = 0,
            // falling to 1 at the edge.
            int dep = (int) ((1.0 - d / (is[2] + 0.5)) * is[2] * 2.2) + 1;
            if (y <= top && y > top - dep) {
                if (y == top) return hash(x, z, SEED + 20) < 0.5 ? GLASS_BLACK : GLASS_TINTED;
                return hash(x, y * 7 + z, SEED + 21) < 0.25 ? AMETHYST : CALCITE;
            }
            // About 12% of inner columns get a budding block one above the surface.
            if (y == top + 1 && d < is[2] - 1 && hash(x, z, SEED + 22) < 0.12) return BUDDING;
        }
        return NONE;
    }

    /**
     * 14 slots around the stage.
     */
    static final double[][] SPIKES;   // bearing, height (null = no spike at this slot)
    static {
        SPIKES = new double[14][];
        for (int i = 0; i < SPIKES.length; i++) {
            // Each slot bearing is jittered by up to 0.4 of a slot width.
            double ang = (i + 0.4 * hash(i, 0, SEED + 30)) / SPIKES.length * Math.PI * 2;
            // sin near -1 is the -z bearing of the bridge, given a wide 0.35 window; sin near +1
            // is the +z bearing of ENTRY, given 0.12.
            if (Math.abs(Math.sin(ang) + 1) < 0.35 || Math.abs(Math.sin(ang) - 1) < 0.12)
                continue;   // the bridge and entry bearings stay open
            // Height 5 to 13 blocks above the surface.
            SPIKES[i] = new double[] {ang, 5 + hash(i, 1, SEED + 30) * 8};
        }
    }

    static int spike(int x, int y, int z) {
        // Spikes occupy y 64 to 77, so h is at least 1.
        if (y <= 63 || y > 77) return NONE;
        double h = y - 63;
        for (double[] s : SPIKES) {
            if (s == null || h > s[1]) continue;
            // the spike leans outward from the rim and narrows with height
            double rr = rim(s[0]) - 1.5 + h * 0.45;
            double sx = Math.cos(s[0]) * rr, sz = Math.sin(s[0]) * rr;
            // Radius 1.95 at h = 0, narrowing to 0.25 at the tip.
            double w = 1.7 * (1 - h / s[1]) + 0.25;
            if (Math.hypot(x + 0.5 - sx, z + 0.5 - sz) <= w)
                return h > s[1] - 2 ? GLASS_WHITE : (h < 2 ? CALCITE : AMETHYST);
        }
        return NONE;
    }

    // ---- per-column values that do not depend on y, cached per thread
    private static final class Col {
        /**
         * MIN_VALUE makes the first lookup always recompute, since at never passes a coordinate
         * that large.
         */
        int x = Integer.MIN_VALUE, z = Integer.MIN_VALUE;
        int dep, top, under;
        boolean rimSkin, nearRim, bridge, plinth;
        double rimR, r;
        final List<Shard> shards = new ArrayList<>();   // shards from the grid cell near this column
        int spikeLo = Integer.MAX_VALUE;                // lowest y a spike can occupy here
        int island = -1;                                // index into ISLANDS, or -1
    }

    /**
     * Each thread owns one Col without locking; the cache only pays off when a caller walks y
     * within one column before moving on.
     */
    private static final ThreadLocal<Col> COL = ThreadLocal.withInitial(Col::new);

    /**
     * Refills every field when the column changes and returns the same object, so results from the
     * previous column are overwritten.
     */
    private static Col col(int x, int z) {
        Col c = COL.get();
        if (c.x == x && c.z == z) return c;
        c.x = x; c.z = z;
        c.r = Math.hypot(x + 0.5, z + 0.5);
        c.rimR = rim(Math.atan2(z + 0.5, x + 0.5));
        c.dep = depth(x, z);
        // True within 1.2 blocks of the rim, where at uses the glass shell instead of the crystal
        // interior.
        c.nearRim = c.r > c.rimR - 1.2;
        if (c.dep > 0) {
            // The sigil overrides facet colours.
            if (sigil(x, z)) {
                c.top = GLASS_LBLUE;
                c.under = LANTERN;
            } else {
                double[] f = facet(x, z);
                // A seam lies within 0.55 of equidistance between two cells; it becomes a
                // light-blue line lit by a lantern below.
                boolean seam = f[1] - f[0] < 0.55;
                // Facet id thresholds give roughly 55% black, 20% tinted, 15% purple and 10% blue.
                c.top = seam ? GLASS_LBLUE
                        : f[2] < 0.55 ? GLASS_BLACK : f[2] < 0.75 ? GLASS_TINTED : f[2] < 0.9 ? GLASS_PURPLE : GLASS_BLUE;
                c.under = seam ? LANTERN : OBSIDIAN;
            }
        }
        // The bridge counts only outside the island body.
        c.bridge = c.dep == 0 && onBridge(x + 0.5, z + 0.5);
        // The plinth covers z -30 to -26 and x -8 to 8.
        c.plinth = z >= -30 && z <= -26 && Math.abs(x + 0.5 - 0.5) <= 8;
        c.island = -1;
        for (int k = 0; k < ISLANDS.length; k++) {
            int[] is = ISLANDS[k];
            if (Math.hypot(x + 0.5 - is[0], z + 0.5 - is[1]) <= is[2] + 0.5) { c.island = k; break; }
        }
        // Spikes are searched only for 12 < r < 36; 64 is the lowest y a spike occupies.
        c.spikeLo = c.r > 12 && c.r < 36 ? 64 : Integer.MAX_VALUE;
        // keep only the shards whose bounding square covers this column
        c.shards.clear();
        // Looking up only this column's own cell is enough, because each shard was registered in
        // every cell its square overlaps.
        List<Shard> l = GRID.get(key(Math.floorDiv(x, CELL), Math.floorDiv(z, CELL)));
        if (l != null) {
            double px = x + 0.5, pz = z + 0.5;
            for (Shard sh : l) {
                double ext = Math.max(sh.a, sh.b) + 1.0;
                if (Math.abs(px - sh.cx) <= ext && Math.abs(pz - sh.cz) <= ext) c.shards.add(sh);
            }
        }
        return c;
    }

    /**
     * Test order sets precedence: stage body, bridge, plinth, spike, island, shard.
     */
    public static int at(int x, int y, int z) {
        if (Math.abs(x) > 250 || Math.abs(z) > 250) return NONE;
        Col c = col(x, z);
        int dep = c.dep;
        // The body fills y 63 - dep + 1 to 63; for dep = 5 that is 59 to 63.
        if (dep > 0 && y <= 63 && y > 63 - dep) {
            if (y == 63) return c.top;
            if (y == 62) return c.under;
            int below = 63 - y;
            // Interior layers at least two above the bottom and away from the rim get crystal; the
            // shell gets purple glass with magenta flecks.
            if (below < dep - 2 && !c.nearRim) {
                // Halving the coordinates makes crying obsidian form 2x2x2 patches at about 18%
                // density.
                return hash(x >> 1, (y >> 1) * 31 + (z >> 1), SEED + 40) < 0.18 ? CRYING
                        : ((y + (x >> 2) + (z >> 2)) & 3) == 0 ? CALCITE : AMETHYST;
            }
            return ((x * 3 + y * 5 + z * 7) & 7) == 0 ? GLASS_MAGENTA : GLASS_PURPLE;
        }
        if (c.bridge) {
            // The outer columns x = -2 and 2 are light blue over lanterns; the middle is black
            // over obsidian.
            if (y == 63) return Math.abs(x + 0.5 - 0.5) >= 2 ? GLASS_LBLUE : GLASS_BLACK;
            if (y == 62) return Math.abs(x + 0.5 - 0.5) >= 2 ? LANTERN : OBSIDIAN;
        }
        if (c.plinth && y <= 63 && y >= 60) {
            // The outermost rows and columns are quartz.
            boolean edge = z == -30 || z == -26 || Math.abs(x + 0.5 - 0.5) > 7;
            if (y == 63) return edge ? QUARTZ : GLASS_BLACK;
            return y == 62 && !edge ? LANTERN : CALCITE;
        }
        // spikes and islands are only tested in columns where they can occur
        if (y >= c.spikeLo) {
            int s = spike(x, y, z);
            if (s != NONE) return s;
        }
        if (c.island >= 0) {
            int is = island(x, y, z);
            if (is != NONE) return is;
        }
        // Shards are tested last and only when col found any near this column.
        return c.shards.isEmpty() ? NONE : shardIn(c.shards, x, y, z);
    }

    // Each row starts with x, y, z.
    public static final float[][] PANELS;
    static { PANELS = new float[][] {
            {-17, 74, -18,  45, 6,    4.5f, 6.5f, 0},
            {18, 72, -17,  -45, -4,   4.0f, 6.0f, 1},
            {-27, 70, -3,   82, 3,    4.0f, 5.5f, 2},
            {28, 76, -2,  -85, -6,    5.0f, 7.0f, 3},
            {-24, 82, 14,  120, 8,    3.5f, 5.0f, 4},
            {25, 68, 15,  -120, 2,    3.5f, 5.0f, 5},
            {-8, 88, -36,  15, 14,    5.5f, 4.0f, 6},
            {12, 62, -38, -18, -10,   4.0f, 3.0f, 7},
            {-40, 90, -24,  58, 12,   6.0f, 8.0f, 3},
            {42, 86, -26,  -60, 10,   6.0f, 8.0f, 0},
            {-46, 66, 20,  112, -4,   4.5f, 6.0f, 6},
            {44, 92, 18,  -110, 16,   5.0f, 6.5f, 2},
    }; }
}
