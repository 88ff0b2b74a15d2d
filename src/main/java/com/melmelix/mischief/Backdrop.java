package com.melmelix.mischief;

import com.melmelix.mischief.nyc.plan.NycGrid;
import com.melmelix.mischief.nyc.plan.NycPlan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

/**
 * Coarse box model of the city around the authored set: Manhattan's street grid as lots,
 * the shores across both rivers, a few landmarks and a bridge.
 *
 * {@link #boxes()} yields everything outside the set; {@link #setBoxes()} yields the set itself,
 * derived from the plan's lots. {@link #boxAt} and {@link #boxesAt} look boxes up through an
 * index of 64-block cells.
 */
public final class Backdrop {

    public static final int G = 64, WATER = 62, RING = 448, FAR = 7200;

    private Backdrop() {}

    /** One rasterisable volume: horizontal bounds [x0,x1) x [z0,z1), from y0 up to y1. */
    public record Box(int x0, int z0, int x1, int z1, int y0, int y1, int mat, int seed) {
        public boolean contains(int x, int z) { return x >= x0 && x < x1 && z >= z0 && z < z1; }
        public double cx() { return (x0 + x1) * 0.5; }
        public double cz() { return (z0 + z1) * 0.5; }
    }

    /** Material ids for {@link Box#mat()}. */
    public static final int GLASS_BLUE = 0, GLASS_DARK = 1, GLASS_GREEN = 2, LIMESTONE = 3,
            BRICK = 4, BROWNSTONE = 5, WHITE = 6, GRAY = 7, TREES = 8, CLIFF = 9,
            SCREENS = 10, STEEL = 11, PIER = 12, ART_DECO = 13, MATERIALS = 14;

    // One RGB colour per material id.
    public static final float[][] COLOUR = {
        {0.50f, 0.62f, 0.74f}, {0.30f, 0.35f, 0.41f}, {0.36f, 0.56f, 0.56f}, {0.78f, 0.74f, 0.66f},
        {0.58f, 0.38f, 0.31f}, {0.46f, 0.34f, 0.28f}, {0.86f, 0.86f, 0.84f}, {0.60f, 0.60f, 0.60f},
        {0.27f, 0.42f, 0.22f}, {0.40f, 0.40f, 0.33f}, {0.85f, 0.55f, 0.45f}, {0.33f, 0.38f, 0.36f},
        {0.62f, 0.58f, 0.52f}, {0.72f, 0.70f, 0.66f}
    };

    // ---------------------------------------------------------------- avenue grid

    // Distinct x of every plan avenue without flag 4, sorted west to east.
    static int[] setAvenues() {
        List<Integer> xs = new ArrayList<>();
        for (int[] a : NycGrid.AVENUES) {
            if (a.length >= 6 && (a[5] & 4) == 0 && !xs.contains(a[0])) xs.add(a[0]);
        }
        // Fallback columns used when the plan yields fewer than two avenues.
        if (xs.size() < 2) return new int[] {-382, -180, -88, 0, 89, 181}; // fallback for a sparse plan
        Collections.sort(xs);
        return xs.stream().mapToInt(Integer::intValue).toArray();
    }

    // The 14 avenue columns: steps of 196 west of the plan's avenues, then the plan's avenues
    // in order, then steps of 92 to the east.
    static synchronized void grid() {
        // Must run before any avenue field is read; every public accessor calls it first, and its
        // synchronized lazy-once fill keeps racing first calls from seeing a half-built grid.
        if (avenueXs != null) return;
        int[] set = setAvenues();
        final int west = 196;
        final int east = 92;
        // Leaves exactly one plan avenue count short of 13 for the west side. With the six
        // fallback avenues, nWest is 7, so column 0 is -382 - 7*196 = -1754. With more than 13
        // plan avenues the count goes negative and no west columns are added.
        int nWest = 13 - set.length;
        int[] all = new int[14];
        int k = 0;
        for (int i = nWest; i >= 1; i--) all[k++] = set[0] - west * i;
        // At most 13 plan avenues are copied, so column 13 is always an east step.
        for (int x : set) if (k < 13) all[k++] = x;                    // then the map's, in order
        // With the fallback, columns 7..12 hold the plan's avenues and column 13 is 181 + 92 =
        // 273.
        while (k < 14) { all[k] = all[k - 1] + east; k++; }            // then extended by spacing
        avenueXs = all;
        // Fixed column indices used by the shores, the park and the landmark lot. They only track
        // the same streets when the plan yields the usual avenue count.
        avenueX4 = all[4]; avenueX6 = all[6]; avenueX7 = all[7];
        avenueX11 = all[11]; avenueX12 = all[12]; avenueX13 = all[13];
        // half-widths: the plan's own where it has the avenue, else 11
        avenueHalves = new int[all.length];
        Arrays.fill(avenueHalves, 11);
        // A plan avenue's half-width is taken only under the same flag-4 filter that chose it, so
        // synthetic columns keep 11.
        for (int i = 0; i < all.length; i++)
            for (int[] a : NycGrid.AVENUES)
                if (a[0] == all[i] && a.length >= 6 && (a[5] & 4) == 0) avenueHalves[i] = a[1];
    }
    private static int[] avenueXs;
    private static int avenueHalves[];
    private static int avenueX6, avenueX11, avenueX7, avenueX4, avenueX12, avenueX13;

    public static double street(double n) {
        return NycGrid.streetZf(n);
    }
    /** Approximate street ordinal at z, the inverse of {@link #street}. */
    public static double streetAt(double z) {
        // Near 42nd Street a street spans 61 units of z; beyond |z| 61 it is 57, and z grows
        // southward. For example, z = -122 gives 42 + 118/57, about 44.07.
        if (z < -61) return 42 + (-z - 4) / 57.0;
        if (z > 61) return 42 - (z - 4) / 57.0;
        return 42 - z / 61.0;
    }

    public static int   avenueX(int i)        { grid(); return avenueXs[i]; }
    /** half-width of avenue column i */
    public static int   avenueHalf(int i)     { grid(); return avenueHalves[i]; }
    public static int   avenues()             { grid(); return avenueXs.length; }

    // ---------------------------------------------------------------- analytic shores
    //
    // Piecewise-linear profiles {z, x}, offset by the avenue grid.
    private static double lerp(double[][] pts, double z) {
        // Clamps to the end values outside the profile; rows must be sorted by ascending z.
        if (z <= pts[0][0]) return pts[0][1];
        for (int i = 1; i < pts.length; i++)
            if (z <= pts[i][0]) {
                double t = (z - pts[i-1][0]) / (pts[i][0] - pts[i-1][0]);
                return pts[i-1][1] + (pts[i][1] - pts[i-1][1]) * t;
            }
        return pts[pts.length - 1][1];
    }
    private static final double[][] WEST_SHORE = {
        {-12000,-1500}, {-4000,-1560}, {-1000,-1575}, {1600,-1520},
        {2600,-1330}, {4400,-1080}, {5600,-700}, {6000,-450},
    };
    private static final double[][] EAST_SHORE = {
        {-12000, 700}, {-3000, 700}, {-1100, 690}, {0, 650}, {900, 640},
        {1500, 760}, {1800, 930}, {2700, 960}, {3300, 760}, {4400, 480}, {5600, 80},
        {6000, -450},
    };
    public static final int NORTH_END = -12000, SOUTH_TIP = 6000;
    public static double westShore(double z) { grid(); return lerp(WEST_SHORE, z) + (avenueX6 + 371); }
    static final int EAST_PULL = 120;
    public static double eastShore(double z) {
        grid(); return lerp(EAST_SHORE, z) + (avenueX11 - 175) - EAST_PULL;
    }
    public static double jerseyShore(double z) {
        // South of z 3800 the Jersey shore recedes west by 0.35 per unit of z instead of following
        // Manhattan.
        return westShore(Math.min(z, 3800)) - 840 - Math.max(0, z - 3800) * 0.35;
    }
    public static double queensShore(double z) {
        double x = eastShore(Math.min(z, 5600)) + (z < 3000 ? 480 : 520);
        // Past the south tip, the Queens shore swings east at 1.5 per unit of z.
        return z > 5600 ? x + (z - 5600) * 1.5 : x;
    }

    public static final double ROOSEVELT_N = -2552, ROOSEVELT_S = -232;
    /** West and east x of Roosevelt Island at z, or null off its length; it tapers toward
     *  both ends. */
    public static double[] roosevelt(double z) {
        if (z > ROOSEVELT_S || z < ROOSEVELT_N) return null;
        double g = eastShore(z);
        // The island is 140 wide in the middle and narrows linearly within 160 of either end, to
        // no less than 28. At 32 from the north end, taper is 0.2 and the half-width is 14.
        double taper = Math.min(1.0, Math.min(z - ROOSEVELT_N, ROOSEVELT_S - z) / 160.0);
        double mid = g + 220;
        double half = 70 * Math.max(0.2, taper);
        return new double[] { mid - half, mid + half };
    }

    public static final int WATER_C = 0, MANHATTAN = 1, JERSEY = 2, QUEENS = 3, ISLAND = 4;
    /** What sits at (x,z): one of WATER_C, MANHATTAN, JERSEY, QUEENS or ISLAND. */
    public static int ground(double x, double z) {
        // Order matters: Manhattan wins over the outer shores and the island, and Jersey over
        // Queens.
        if (z >= NORTH_END && z <= SOUTH_TIP && x >= westShore(z) && x <= eastShore(z))
            return MANHATTAN;
        if (x < jerseyShore(z)) return JERSEY;
        if (x > queensShore(z)) return QUEENS;
        double[] r = roosevelt(z);
        if (r != null && x >= r[0] && x <= r[1]) return ISLAND;
        return WATER_C;
    }
    public static boolean park(double x, double z) {
        grid(); return z <= street(59.4) && z >= street(110) && x > avenueX4 + 11 && x < avenueX7 - 11;
    }

    /** Half-width of a numbered street in blocks: 10 for the wide cross streets, else 6. */
    public static int streetHalf(int n) {
        return switch (n) {
            case 14, 23, 34, 42, 57, 59, 72, 79, 86, 96, 110, 125 -> 10;
            default -> 6;
        };
    }

    public static final int SET_NEAR = 240;
    public static double broadwayX(double z) { return NycGrid.broadwayX(z); }
    /** Distance from Broadway's centreline at z when within 9, else -1; Broadway only counts
     *  between 8th and 110th Street. */
    public static double broadway(double x, double z) {
        if (z < street(110) || z > street(8)) return -1;
        double d = Math.abs(x - broadwayX(z));
        return d <= 9 ? d : -1;
    }

    // ---------------------------------------------------------------- the field

    private static final int CELL = 64; // side of an index cell
    private static volatile List<Box> ALL; // everything outside the set, built lazily once
    private static volatile Box[][] CELLS; // spatial index over ALL
    private static int CELL_X0, CELL_Z0, CELLS_W, CELLS_H;
    private static volatile List<Box> SET; // the authored set, built lazily once

    public static List<Box> boxes() {
        List<Box> b = ALL;
        if (b == null) synchronized (Backdrop.class) {
            if (ALL == null) ALL = Collections.unmodifiableList(build());
            b = ALL;
        }
        return b;
    }

    /** The tallest box covering (x,z), or null. Builds the cell index on first use. */
    public static Box boxAt(int x, int z) {
        // The volatile read of CELLS is enough to publish CELL_X0, CELL_Z0, CELLS_W and CELLS_H,
        // because index() writes them before it writes CELLS.
        Box[][] cells = CELLS;
        if (cells == null) synchronized (Backdrop.class) {
            if (CELLS == null) index();
            cells = CELLS;
        }
        // floorDiv rather than / so points just west or north of the origin land in cell -1 and
        // are rejected, not folded into cell 0.
        int cx = Math.floorDiv(x - CELL_X0, CELL), cz = Math.floorDiv(z - CELL_Z0, CELL);
        if (cx < 0 || cz < 0 || cx >= CELLS_W || cz >= CELLS_H) return null;
        Box best = null;
        // A cell can hold boxes that merely touch it, so contains() still has to be checked for
        // each one.
        for (Box b : cells[cz * CELLS_W + cx]) {
            if (!b.contains(x, z)) continue;
            if (best == null || b.y1() > best.y1()) best = b;
        }
        return best;
    }

    /** Every box covering (x,z), ordered by base height. */
    public static java.util.List<Box> boxesAt(int x, int z) {
        Box[][] cells = CELLS;
        // Goes through boxAt only for its locked lazy build; its result is discarded.
        if (cells == null) { boxAt(x, z); cells = CELLS; } // force the index
        int cx = Math.floorDiv(x - CELL_X0, CELL), cz = Math.floorDiv(z - CELL_Z0, CELL);
        if (cx < 0 || cz < 0 || cx >= CELLS_W || cz >= CELLS_H) return java.util.List.of();
        java.util.List<Box> out = new java.util.ArrayList<>(2);
        for (Box b : cells[cz * CELLS_W + cx]) if (b.contains(x, z)) out.add(b);
        out.sort(java.util.Comparator.comparingInt(Box::y0));
        return out;
    }

    /** Inside the outer ring and outside the authored set. */
    public static boolean inRing(int x, int z) {
        boolean inSet = x >= -676 && x <= 319 && z >= -490 && z <= 546;
        if (inSet) return false;
        return x >= -1124 && x <= 767 && z >= -938 && z <= 994;
    }

    // ---------------------------------------------------------------- the spatial index

    // Buckets every box into the cells it overlaps.
    private static void index() {
        int x0 = -1188;
        int z0 = -1002, extX = 831, extZ = 1058;
        int w = (extX - x0) / CELL + 1, h = (extZ - z0) / CELL + 1;
        // count per cell, then fill one flat array
        int[] count = new int[w * h];
        for (Box b : boxes()) {
            // Boxes reaching outside the grid are clamped to the edge cells rather than dropped.
            if (b.x1() < x0 || b.z1() < z0 || b.x0() > x0 + w * CELL || b.z0() > z0 + h * CELL) continue;
            for (int cz = Math.max(0, (b.z0() - z0) / CELL); cz <= Math.min(h - 1, (b.z1() - 1 - z0) / CELL); cz++)
                for (int cx = Math.max(0, (b.x0() - x0) / CELL); cx <= Math.min(w - 1, (b.x1() - 1 - x0) / CELL); cx++)
                    count[cz * w + cx]++;
        }
        // Prefix sums: cell i's boxes occupy flat[at[i], at[i+1]).
        int[] at = new int[count.length + 1];
        for (int i = 0; i < count.length; i++) at[i + 1] = at[i] + count[i];
        Box[] flat = new Box[at[count.length]];
        // A per-cell write cursor, starting at each slice's beginning.
        int[] fill = java.util.Arrays.copyOf(at, count.length);
        for (Box b : boxes()) {
            if (b.x1() < x0 || b.z1() < z0 || b.x0() > x0 + w * CELL || b.z0() > z0 + h * CELL) continue;
            for (int cz = Math.max(0, (b.z0() - z0) / CELL); cz <= Math.min(h - 1, (b.z1() - 1 - z0) / CELL); cz++)
                for (int cx = Math.max(0, (b.x0() - x0) / CELL); cx <= Math.min(w - 1, (b.x1() - 1 - x0) / CELL); cx++)
                    flat[fill[cz * w + cx]++] = b;
        }
        Box[][] cells = new Box[count.length][];
        for (int i = 0; i < cells.length; i++) cells[i] = java.util.Arrays.copyOfRange(flat, at[i], at[i + 1]);
        // CELLS is written last, since readers treat a non-null CELLS as meaning the other four
        // fields are ready.
        CELL_X0 = x0; CELL_Z0 = z0; CELLS_W = w; CELLS_H = h; CELLS = cells;
    }

    /** Deterministic hash of three ints to [0,1). */
    static double hash(int a, int b, int c) {
        // The long constants widen a, b and c, so the products wrap in 64 bits. The inputs are
        // mixed asymmetrically, so swapping arguments changes the result.
        long h = a * -7046029254386353131L ^ b * -4417276706812531889L ^ c * 1609587929392839161L;
        h ^= h >>> 29; h *= -4658895280553007687L; h ^= h >>> 32;
        // The top 53 bits scaled by 2^-53 give a double in [0,1) that never reaches 1.
        return (h >>> 11) * (1.0 / (1L << 53));
    }

    // ---------------------------------------------------------------- the set edge

    // Does the rectangle overlap the authored set's area?
    private static boolean inSet(double x0, double z0, double x1, double z1) {
        return x1 > -676 && x0 < 320 && z1 > -490 && z0 < 547;
    }

    /** Everything outside the authored set: Manhattan's grid, landmarks, shores and the bridge. */
    private static List<Box> build() {
        grid();
        List<Box> out = new ArrayList<>(16000);
        manhattan(out);
        landmarks(out);
        shores(out);
        bridge(out);
        return out;
    }

    private static void manhattan(List<Box> out) {
        double north = Math.max(NORTH_END, street(42) - 7200);
        double south = SOUTH_TIP;
        int nNorth = (int) Math.ceil(streetAt(north));
        int nSouth = (int) Math.floor(streetAt(south));
        for (int n = nSouth; n < nNorth; n++) {
            // the block between street n and street n+1, inside both street widths
            double zs = street(n), zn = street(n + 1);
            // Street n+1 is north of street n, so it gives the smaller top z. Both street
            // half-widths are cut off the block.
            int zt = (int) Math.ceil(zn + streetHalf(n + 1));
            int zb = (int) Math.floor(zs - streetHalf(n));
            // Blocks under 6 deep after the street widths are skipped.
            if (zb - zt < 6) continue;
            double zc = (zt + zb) * 0.5;
            double ws = westShore(zc) + 6, es = eastShore(zc) - 6;

            // cut the span between the shores at every avenue it crosses
            List<double[]> spans = new ArrayList<>();
            double left = ws;
            for (int i = 0; i < avenueXs.length; i++) {
                double a0 = avenueXs[i] - avenueHalves[i], a1 = avenueXs[i] + avenueHalves[i];
                // Avenues wholly outside the shore span are ignored. Each avenue that is crossed
                // ends a span at its west edge and starts the next at its east edge.
                if (a1 <= left || a0 >= es) continue;
                if (a0 > left) spans.add(new double[] { left, a0 });
                left = a1;
            }
            if (left < es) spans.add(new double[] { left, es });

            for (double[] sp : spans) splitByBroadway(out, sp[0], sp[1], zt, zb, n);
        }
    }

    /** Splits a span around Broadway where it runs through the middle, or trims it off the
     *  side it overlaps; Broadway only counts between 8th and 110th Street. */
    private static void splitByBroadway(List<Box> out, double x0, double x1, int zt, int zb, int n) {
        double zc = (zt + zb) * 0.5;
        if (zc >= street(110) && zc <= street(8)) {
            double bx = broadwayX(zc);
            // Splits only when at least 4 units of lot remain on each side of Broadway's 18-wide
            // strip. Otherwise the strip is trimmed off whichever half it lies in.
            if (bx - 9 > x0 + 4 && bx + 9 < x1 - 4) {
                block(out, x0, bx - 9, zt, zb, n);
                block(out, bx + 9, x1, zt, zb, n);
                return;
            }
            if (bx + 9 > x0 && bx - 9 < x1) {
                if (bx < (x0 + x1) / 2) x0 = Math.max(x0, bx + 9);
                else x1 = Math.min(x1, bx - 9);
            }
            block(out, x0, x1, zt, zb, n);
            return;
        }
        block(out, x0, x1, zt, zb, n);
    }

    private static void block(List<Box> out, double fx0, double fx1, int zt, int zb, int n) {
        int x0 = (int) Math.ceil(fx0), x1 = (int) Math.floor(fx1);
        if (x1 - x0 < 6) return;

        // the authored set is not ours to fill: carve around it
        if (inSet(x0, zt, x1, zb)) {
            // The same rectangle as inSet(), with exclusive upper edges 320 and 547. Its pieces
            // lie outside it, so the recursion stops one level down.
            int sx0 = -676, sx1 = 320, sz0 = -490, sz1 = 547;
            // North strip, south strip, then west and east pieces of the overlapping middle band,
            // which are only kept when at least 6 deep.
            if (zt < sz0) block(out, x0, x1, zt, Math.min(zb, sz0), n);
            if (zb > sz1) block(out, x0, x1, Math.max(zt, sz1), zb, n);
            int mz0 = Math.max(zt, sz0), mz1 = Math.min(zb, sz1);
            if (mz1 - mz0 >= 6) {
                if (x0 < sx0) block(out, x0, Math.min(x1, sx0), mz0, mz1, n);
                if (x1 > sx1) block(out, Math.max(x0, sx1), x1, mz0, mz1, n);
            }
            return;
        }

        double cx = (x0 + x1) * 0.5, cz = (zt + zb) * 0.5;

        // a park block is one low box of trees
        if (park(cx, cz)) {
            out.add(new Box(x0, zt, x1, zb, 64, 73 + (int) (hash(x0, zt, 7) * 4), TREES, x0 * 31 + zt));
            return;
        }
        // the landmark lot is filled by landmarks()
        if (landmarkSite(x0, zt, x1, zb)) return;

        // far from the set a block is one coarse box
        double dist = Math.max(Math.max(-676 - cx, cx - 319), Math.max(-490 - cz, cz - 546));
        if (dist > 2600) {
            int h = height(cx, cz, x0, zt, true);
            out.add(new Box(x0, zt, x1, zb, 64, 64 + h, material(cx, cz, h, x0, zt), x0 * 131 + zt));
            return;
        }

        // otherwise lots of irregular width, in two rows when the block is deep enough
        int depth = zb - zt, rows = depth >= 34 ? 2 : 1;
        for (int r = 0; r < rows; r++) {
            int lz0 = rows == 1 ? zt : (r == 0 ? zt : zt + depth / 2);
            int lz1 = rows == 1 ? zb : (r == 0 ? zt + depth / 2 : zb);
            int x = x0;
            while (x < x1) {
                // Lot widths run from 14 to 39, rolled from position and street so a rebuild is
                // identical.
                int w = 14 + (int) (hash(x, lz0, n) * 26);
                // A lot under 10 wide is never left at the block's east end.
                int xe = x1 - (x + w) < 10 ? x1 : x + w; // a remainder under 10 joins this lot
                lot(out, x, lz0, xe, lz1, x == x0 || xe == x1);
                x = xe;
            }
        }
    }

    private static void lot(List<Box> out, int x0, int z0, int x1, int z1, boolean corner) {
        double cx = (x0 + x1) * 0.5, cz = (z0 + z1) * 0.5;
        int h = height(cx, cz, x0, z0, false);
        // Corner lots stand 15% taller before the material is picked, so they lean toward glass.
        if (corner) h = (int) (h * 1.15);
        int mat = material(cx, cz, h, x0, z0);
        int seed = x0 * 73856093 ^ z0 * 19349663;
        int in = 2 + (int) (hash(x0, z0, 4) * 4);
        if (h > 70 && x1 - x0 >= 18 && z1 - z0 >= 16) {
            // tall lots: a base, a set-back shaft above it, and sometimes a crown
            int base = 12 + (int) (hash(x0, z0, 3) * 18);
            // glass bases are drawn gray
            out.add(new Box(x0, z0, x1, z1, 64, 64 + base, mat == GLASS_BLUE || mat == GLASS_DARK ? GRAY : mat, seed));
            // Heights are capped at y 318, crowns included.
            int top = Math.min(318, 64 + h);
            out.add(new Box(x0 + in, z0 + in, x1 - in, z1 - in, 64 + base, top, mat, seed + 1));
            // Crowns appear on about 30% of tall lots, and only when the shaft is more than 12
            // wide.
            if (hash(x0, z0, 5) < 0.3 && x1 - x0 - 2 * in > 12) {
                int c = in + 4;
                out.add(new Box(x0 + c, z0 + c, x1 - c, z1 - c, top,
                        Math.min(318, top + 6 + (int) (hash(x0, z0, 6) * 10)), mat, seed + 2));
            }
        } else {
            out.add(new Box(x0, z0, x1, z1, 64, Math.min(318, 64 + h), mat, seed));
        }
    }

    /** Building height in blocks above ground, by district. coarse gives one typical height
     *  for a whole block instead of a per-lot roll. */
    static int height(double x, double z, int hx, int hz, boolean coarse) {
        double r = hash(hx, hz, 1), t = hash(hx, hz, 2);
        double n = streetAt(z);
        double base, spread, towerP, towerH;
        if (z > street(-10)) {
            base = 40; spread = 40; towerP = 0.35; towerH = 150;
        } else if (n < 14 && z > street(4)) {
            base = 14; spread = 18; towerP = 0.04; towerH = 60;
        } else if (n < 14) {
            base = 10; spread = 14; towerP = 0.02; towerH = 40;
        } else if (n < 34) {
            base = 20; spread = 25; towerP = 0.1; towerH = 75;
        } else if (n < 59.5) {
            if (x < avenueX4 - 30)          { base = 18; spread = 22; towerP = 0.08; towerH = 70; }
            else if (x > avenueX12 + 20)    { base = 28; spread = 30; towerP = 0.18; towerH = 90; }
            else                            { base = 45; spread = 50; towerP = 0.32; towerH = 130; }
        } else if (n < 110) {
            base = 24; spread = 24; towerP = 0.1; towerH = 75;
        } else {
            base = 12; spread = 14; towerP = 0.04; towerH = 40;
        }
        // Coarse blocks use the district's expected height plus a small roll, so far blocks do not
        // flicker between extremes.
        if (coarse) return (int) (base + spread * 0.5 + towerP * towerH * 0.6
                                + r * spread * 0.4);
        double h = base + spread * r * r;
        // A tower roll replaces the normal height with 75% to 135% of towerH.
        if (t < towerP) h = towerH * (0.75 + 0.6 * hash(hx, hz, 9));
        // Never lower than 6.
        return Math.max(6, (int) h);
    }

    static int material(double x, double z, int h, int hx, int hz) {
        double r = hash(hx, hz, 11);
        double n = streetAt(z);
        if (h > 90) return r < 0.45 ? GLASS_BLUE : r < 0.75 ? GLASS_DARK : r < 0.88 ? WHITE : LIMESTONE;
        if (h > 45) return r < 0.3 ? GLASS_BLUE : r < 0.5 ? LIMESTONE : r < 0.7 ? GRAY :
                          r < 0.85 ? BRICK : WHITE;
        // low blocks downtown, uptown and north of the park lean to brick and brownstone
        if (n < 14 || (n > 59.5 && n < 110 && r < 0.5) || n > 110)
            return r < 0.5 ? BRICK : r < 0.8 ? BROWNSTONE : LIMESTONE;
        return r < 0.35 ? BRICK : r < 0.6 ? LIMESTONE : r < 0.8 ? GRAY : BROWNSTONE;
    }

    // ---------------------------------------------------------------- landmarks

    /** The lot kept clear for {@link #landmarks}: {x0, z0, x1, z1}. */
    static int[] unLot() {
        grid();
        // {x0, z0, x1, z1} between avenue column 13 and the east shore, from just south of 48th
        // Street to north of 42nd Street.
        return new int[] {
            avenueX13 + 11,
            (int) street(48) + 9,
            (int) eastShore(street(45)) - 8,
            (int) street(42) - 11 };
    }

    private static boolean landmarkSite(int x0, int z0, int x1, int z1) {
        for (int[] l : new int[][] { unLot() })
            if (x1 > l[0] && x0 < l[2] && z1 > l[1] && z0 < l[3]) return true;
        return false;
    }

    // A slab tower with its caps and podium, and a low hall with a dome north of it.
    private static void landmarks(List<Box> out) {
        int s = 9000;
        int[] u = unLot();
        int sx = (u[0] + u[2]) / 2;
        int sz1 = (int) street(42) - 18;
        // The slab runs 62 units north from 18 units north of 42nd Street. The hall sits 40
        // further north and is 60 deep.
        int sz0 = sz1 - 62;
        out.add(new Box(sx - 8, sz0, sx + 8, sz1, 64, 172, GLASS_GREEN, s + 20));
        out.add(new Box(sx - 9, sz0 - 1, sx + 9, sz0 + 2, 64, 174, WHITE, s + 21));
        out.add(new Box(sx - 9, sz1 - 2, sx + 9, sz1 + 1, 64, 174, WHITE, s + 22));
        out.add(new Box(sx - 30, sz1 - 8, sx + 30, sz1, 64, 72, WHITE, s + 23));
        int az1 = sz0 - 40;
        int az0 = az1 - 60;
        out.add(new Box(sx - 26, az0, sx + 26, az1, 64, 82, WHITE, s + 24));
        out.add(new Box(sx - 8, (az0 + az1) / 2 - 8, sx + 8, (az0 + az1) / 2 + 8, 82, 88, WHITE, s + 25));
    }

    /** Near Broadway between 41.8 and 47.2 Street. */
    static boolean timesSquare(double x, double z) {
        grid();
        return z <= street(41.8) && z >= street(47.2) && Math.abs(x - broadwayX(z)) < 70;
    }

    // ---------------------------------------------------------------- the authored set

    /** The set's boxes: every plan lot's tiers plus hand-placed landmark towers. */
    public static List<Box> setBoxes() {
        List<Box> b = SET;
        if (b == null) synchronized (Backdrop.class) {
            if (SET == null) SET = Collections.unmodifiableList(buildSet());
            b = SET;
        }
        return b;
    }

    private static List<Box> buildSet() {
        List<Box> out = new ArrayList<>(4000);
        Set<NycGrid.Lot> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        // sample the set every 3 blocks, taking each lot once
        for (int x = -676; x <= 319; x += 3) {
            for (int z = -490; z <= 546; z += 3) {
                NycGrid.Lot l = NycGrid.lotAt(x, z);
                // Lots with a landmark index and style 6 are skipped; they are left to the
                // hand-placed boxes below.
                if (l == null || !seen.add(l) || (l.landmark >= 0 && l.style == 6)) continue;
                int mat = setMaterial(l);
                int seed = l.x0 * 73856093 ^ l.z0 * 19349663;
                for (int[] t : l.tiers) {
                    // The tier's floors map to y through NycPlan.floorY. A start of floor 0 means
                    // ground level, y 64.
                    int y1 = NycPlan.floorY(t[1] + 1) + 1;
                    // Insets t[5], t[2], t[3], t[4] trim the west, north, east and south sides.
                    // The +1 turns the lot's inclusive far edges into the box's exclusive ones.
                    out.add(new Box(l.x0 + t[5], l.z0 + t[2], l.x1 - t[3] + 1, l.z1 - t[4] + 1,
                            t[0] == 0 ? 64 : NycPlan.floorY(t[0]), y1, mat, seed++));
                }
            }
        }
        int s = 70000;
        // Fixed coordinates inside the set with seeds from 70000, apart from the backdrop's 9000
        // and 50000 ranges.
        out.add(new Box(-33, -112, 34, -19, 64, 96, LIMESTONE, s++));
        out.add(new Box(-33, -168, 34, -112, 64, 98, GRAY, s++));
        out.add(new Box(-33, -153, 34, -127, 98, 245, ART_DECO, s++));
        out.add(new Box(-33, -225, 34, -181, 64, 112, LIMESTONE, s++));
        out.add(new Box(-14, -215, 15, -192, 112, 175, LIMESTONE, s++));
        out.add(new Box(98, -54, 135, -11, 64, 115, WHITE, s++));
        out.add(new Box(105, -48, 128, -19, 115, 253, WHITE, s++));
        out.add(new Box(108, -41, 125, -25, 253, 282, STEEL, s++));
        out.add(new Box(114, -35, 119, -30, 282, 316, STEEL, s++));
        out.add(new Box(-284, 471, -191, 511, 64, 86, ART_DECO, s++));
        out.add(new Box(-276, 475, -199, 506, 86, 107, ART_DECO, s++));
        out.add(new Box(-264, 476, -211, 506, 107, 233, ART_DECO, s++));
        out.add(new Box(-259, 479, -216, 503, 233, 249, ART_DECO, s++));
        out.add(new Box(-253, 481, -222, 501, 249, 264, ART_DECO, s++));
        out.add(new Box(-247, 483, -228, 499, 264, 289, LIMESTONE, s++));
        out.add(new Box(-240, 488, -235, 493, 289, 316, STEEL, s++));
        out.add(new Box(-370, -453, -250, -409, 64, 107, LIMESTONE, s++));
        out.add(new Box(-308, -443, -252, -420, 107, 161, LIMESTONE, s++));
        out.add(new Box(-300, -441, -252, -422, 161, 239, LIMESTONE, s++));
        out.add(new Box(-284, -440, -252, -423, 239, 269, LIMESTONE, s++));
        out.add(new Box(-258, -54, -192, 112, 64, 85, WHITE, s++));
        out.add(new Box(-437, -54, -393, -10, 64, 300, GLASS_BLUE, s++));
        out.add(new Box(-370, -54, -325, -10, 64, 212, WHITE, s++));
        out.add(new Box(18, 17, 45, 50, 64, 254, GLASS_BLUE, s++));
        out.add(new Box(16, 11, 47, 50, 254, 279, GLASS_BLUE, s++));
        out.add(new Box(16, 15, 17, 46, 279, 300, WHITE, s++));
        out.add(new Box(46, 15, 47, 46, 279, 300, WHITE, s++));
        return out;
    }

    private static int setMaterial(NycGrid.Lot l) {
        double r = hash(l.x0, l.z0, 31);
        return switch (l.style) {
            case 0 -> r < 0.6 ? GLASS_BLUE : GLASS_DARK;
            case 1 -> WHITE;
            case 2 -> r < 0.45 ? LIMESTONE : r < 0.75 ? BRICK : GRAY;
            case 5 -> BROWNSTONE;
            case 7 -> TREES;
            default -> BRICK;
        };
    }

    /** Whether a ground-level, non-park box stands around Times Square. */
    public static boolean screens(Box b) {
        // Only ground-level boxes are counted, so tiers and crowns stacked higher are excluded.
        return b.mat() != TREES && b.y0() == 64 && timesSquare(b.cx(), b.cz());
    }

    // ---------------------------------------------------------------- shores and bridge

    private static void shores(List<Box> out) {
        double zN = street(42) - 7200;
        double zS = street(42) + 7200;
        // Jersey: a cliff along part of the shore, and scattered buildings inland
        for (double z = zN; z < zS; z += 120) {
            double shore = jerseyShore(z);
            int zi = (int) z;
            boolean cliff = z < street(20) && z > street(110);
            if (cliff) {
                int cx1 = (int) shore - 160;
                int cx0 = cx1 - 70;
                out.add(new Box(cx0, zi, cx1, zi + 120, 64, 98 + (int) (hash(zi, 1, 3) * 8), CLIFF, zi));
            }
            // Where the cliff stands, buildings start 260 inland so they sit behind it.
            for (double x = shore - (cliff ? 260 : 60); x > shore - 2200; x -= 150) {
                int xi = (int) x;
                double r = hash(xi, zi, 21);
                if (r < 0.25) continue;
                int h = 6 + (int) (r * 14) + (cliff ? 36 : 0);
                // Inside this stretch and within 900 of the shore, 45% of the buildings become
                // towers 50 to 159 high.
                boolean jc = z > street(14) && z < street(-20) && x > shore - 900;
                if (jc && hash(xi, zi, 22) < 0.45) h = 50 + (int) (hash(xi, zi, 23) * 110);
                int mat = h > 50 ? (hash(xi, zi, 24) < 0.6 ? GLASS_BLUE : GLASS_DARK) : (r < 0.6 ? BRICK : GRAY);
                out.add(new Box(xi - 110, zi + 10, xi - 20, zi + 100, 64, 64 + h, mat, xi ^ zi));
            }
        }
        // Queens: scattered buildings, taller in two stretches near the river
        for (double z = zN; z < zS; z += 110) {
            double shore = queensShore(z);
            int zi = (int) z;
            for (double x = shore + 40; x < shore + 2400; x += 130) {
                int xi = (int) x;
                double r = hash(xi, zi, 31);
                if (r < 0.2) continue;
                int h = 5 + (int) (r * 16);
                boolean lic = z > street(50) && z < street(36) && x < shore + 900;
                boolean bk = z > street(-14) && z < street(-40) && x < shore + 1200;
                // In either stretch near the river, a quarter of the buildings become 30 to 79
                // high.
                if ((lic || bk) && hash(xi, zi, 32) < 0.25) h = 30 + (int) (hash(xi, zi, 33) * 50);
                int mat = h > 40 ? (hash(xi, zi, 34) < 0.5 ? GLASS_BLUE : WHITE) : (r < 0.6 ? BRICK : GRAY);
                out.add(new Box(xi + 10, zi + 10, xi + 100, zi + 90, 64, 64 + h, mat, xi ^ zi));
            }
        }
        double lz = street(44.5);
        int lx = (int) queensShore(lz) + 520;
        out.add(new Box(lx, (int) lz - 22, lx + 40, (int) lz + 22, 64, 204, GLASS_GREEN, 777));
        // low brick buildings on Roosevelt Island
        for (double z = -2432; z < -292; z += 140) {
            double[] r = roosevelt(z);
            if (r == null || hash((int) z, 5, 41) >= 0.7) continue;
            int mid = (int) ((r[0] + r[1]) / 2);
            out.add(new Box(mid - 30, (int) z, mid + 30, (int) z + 90, 64, 74 + (int) (hash((int) z, 5, 42) * 18),
                    BRICK, (int) z));
        }
    }

    // A steel bridge along 59.5 Street: deck, stepped approaches, piers with towers, and a
    // sagging truss between each pair of piers.
    private static void bridge(List<Box> out) {
        int z = (int) street(59.5);
        int deck = 90;
        double x0 = eastShore(z) - 170;
        double x4 = queensShore(z) + 180;
        double[] r = roosevelt(z);
        double p1 = eastShore(z) + 10;
        double p4 = queensShore(z) - 10;
        // When the bridge street crosses Roosevelt Island, the middle piers stand 6 inside its
        // shores; otherwise the river is split into thirds.
        double p2 = r == null ? p1 + (p4 - p1) / 3 : r[0] + 6;
        double p3 = r == null ? p1 + 2 * (p4 - p1) / 3 : r[1] - 6;
        double[] piers = { p1, p2, p3, p4 };
        int s = 50000;
        out.add(new Box((int) x0 + 60, z - 7, (int) x4 - 60, z + 7, deck - 3, deck, STEEL, s++));
        for (int i = 0; i < 6; i++) {
            // Approach steps drop 4 per 10 units away from the deck ends, six steps each side.
            int y = deck - 3 - (i + 1) * 4;
            out.add(new Box((int) x0 + 60 - (i + 1) * 10, z - 7, (int) x0 + 60 - i * 10, z + 7, y, y + 3, STEEL, s++));
            out.add(new Box((int) x4 - 60 + i * 10, z - 7, (int) x4 - 60 + (i + 1) * 10, z + 7, y, y + 3, STEEL, s++));
        }
        for (double p : piers) {
            int px = (int) p;
            out.add(new Box(px - 6, z - 9, px + 6, z + 9, 60, deck - 3, PIER, s++));
            out.add(new Box(px - 3, z - 8, px + 3, z - 5, deck, deck + 46, STEEL, s++));
            out.add(new Box(px - 3, z + 5, px + 3, z + 8, deck, deck + 46, STEEL, s++));
            out.add(new Box(px - 1, z - 8, px + 1, z - 6, deck + 46, deck + 54, STEEL, s++));
            out.add(new Box(px - 1, z + 6, px + 1, z + 8, deck + 46, deck + 54, STEEL, s++));
        }
        for (int i = 0; i + 1 < piers.length; i++) {
            double a = piers[i];
            double b = piers[i + 1];
            // At least 8 segments per span, or one per 10 units.
            int steps = Math.max(8, (int) ((b - a) / 10));
            for (int k = 0; k < steps; k++) {
                double t0 = (double) k / steps;
                double t1 = (double) (k + 1) / steps;
                double tm = (t0 + t1) / 2;
                // dip is 0 at mid-span and 1 at the piers, so the chord sits at deck+6 in the
                // middle and rises to deck+42 at the towers.
                double dip = Math.abs(tm - 0.5) * 2;
                int y = deck + 6 + (int) (36 * dip * dip);
                int xa = (int) (a + (b - a) * t0);
                int xb = (int) Math.ceil(a + (b - a) * t1);
                out.add(new Box(xa, z - 8, xb, z - 6, y, y + 2, STEEL, s++));
                out.add(new Box(xa, z + 6, xb, z + 8, y, y + 2, STEEL, s++));
                // Vertical hangers go on every other segment, from the deck up to the chord.
                if (k % 2 == 0) {
                    out.add(new Box(xa, z - 8, xa + 1, z - 6, deck, y, STEEL, s++));
                    out.add(new Box(xa, z + 6, xa + 1, z + 8, deck, y, STEEL, s++));
                }
            }
        }
    }
}
