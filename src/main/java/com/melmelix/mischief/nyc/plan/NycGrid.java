package com.melmelix.mischief.nyc.plan;

import com.melmelix.world.realm.RealmNoise;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

// The street grid as data: avenues, cross streets and the Broadway diagonal, with every
// block cut into lots on demand. Blocks crossing a special lot are cut around it.
public final class NycGrid {
    private NycGrid() {}

    // Bounds of the generated grid.
    public static final int SET_X0 = -676, SET_X1 = 319, SET_Z0 = -490, SET_Z1 = 546;
    // Spawn point.
    public static final double SPAWN_X = -11.5, SPAWN_Z = 73.5;

    static final long SEED = 22053193323131186L;

    // Reserved tower site rectangle: {x0, z0, x1, z1}.
    public static final int[] RESERVED = {14, 11, 48, 54};
    // Corridor flags.
    public static final int TWO_WAY = 1, MALL = 2, SERVICE = 4, NORTHBOUND = 8;

    // Avenue corridors: {centerX, halfWidth, sidewalk, zMin, zMax, flags}.
    public static final int[][] AVENUES = {
        {-382, 11, 4, -490, 546, NORTHBOUND},
        {-180, 11, 4, -490, 546, 0},
        {-88, 9, 3, -490, 546, NORTHBOUND},
        {-39, 5, 2, -295, 0, SERVICE},
        {0, 13, 4, -10, 546, TWO_WAY},
        {0, 15, 4, -490, -226, TWO_WAY | MALL},
        {37, 3, 0, -168, -11, SERVICE},
        {89, 8, 3, -490, 546, 0},
        {181, 11, 4, -490, 546, NORTHBOUND},
        {-578, 11, 4, -490, 546, 0},
        {273, 11, 4, -490, 546, 0},
        {-246, 4, 1, -466, -341, SERVICE}
    };
    public static final int AV_6TH = 0, AV_5TH = 1, AV_MADISON = 2, AV_VANDERBILT = 3,
        AV_PARK_S = 4, AV_PARK_N = 5, AV_DEPEW = 6, AV_LEX = 7, AV_3RD = 8, AV_7TH = 9,
        AV_2ND = 10, AV_ROCK = 11;

    // Z of a numbered street's centerline; uptown is -Z.
    public static int streetZ(int n) {
        // 42nd sits at z=0. Each street further away adds 57, plus 4 for 42nd's wider corridor.
        // For example, streetZ(43) = -61 and streetZ(41) = 61, matching the literal rows in
        // STREETS.
        return n == 42 ? 0 : n > 42 ? -(57 * (n - 42) + 4) : 57 * (42 - n) + 4;
    }
    // Cross streets: {centerZ, halfWidth, sidewalk, xMin, xMax, flags, streetNumber}.
    public static final int[][] STREETS = {
        {streetZ(50), 6, 3, -676, 319, 0, 50},
        {streetZ(49), 6, 3, -676, 319, 0, 49},
        {streetZ(48), 6, 3, -676, 319, 0, 48},
        {-289, 6, 3, -676, 319, 0, 47},
        {-232, 6, 3, -676, 319, 0, 46},
        {-175, 6, 3, -676, 319, 0, 45},
        {-118, 6, 3, -676, -39, 0, 44},
        {-118, 6, 3, 89, 319, 0, 44},
        {-61, 6, 3, -676, -39, 0, 43},
        {-61, 6, 3, 89, 319, 0, 43},
        {0, 10, 4, -676, 319, TWO_WAY, 42},
        {61, 6, 3, -676, -382, 0, 41},
        {61, 6, 3, -180, 319, 0, 41},
        {118, 6, 3, -676, 319, 0, 40},
        {175, 6, 3, -676, 319, 0, 39},
        {232, 6, 3, -676, 319, 0, 38},
        {289, 6, 3, -676, 319, 0, 37},
        {streetZ(36), 6, 3, -676, 319, 0, 36},
        {streetZ(35), 6, 3, -676, 319, 0, 35},
        {streetZ(34), 10, 4, -676, 319, TWO_WAY, 34},
        {streetZ(33), 6, 3, -676, 319, 0, 33},
    };

    public static final int BW_HALF = 9; // corridor half-width
    public static final int BW_ROAD = 6; // pavement half-width
    static final int FE_SIDE = 1;
    static final int FW_SIDE = 3;

    // Building styles.
    public static final int GLASS = 0, SLAB = 1, PREWAR = 2, LOFT = 3, TENEMENT = 4,
        BROWNSTONE = 5, LANDMARK = 6, PLAZA = 7;
    // Street-front bits.
    public static final int FN = 1, FE = 2, FS = 4, FW = 8;
    // Ground-floor uses.
    public static final int SHOPS = 0, LOBBY = 1, DELI = 2, BANK = 3, DINER = 4, HOME = 5, CAFE = 6;

    // Broadway's centerline X at z, interpolated linearly between fixed street points and
    // held constant beyond the ends.
    public static double broadwayX(double z) {
        double[][] pts = {
            {streetZf(110.0), -1048.4}, {streetZf(59.0), -774.0}, {streetZf(44.5), -578.0},
            {streetZf(34.5), -382.0}, {streetZf(14.0), -40.0}, {streetZf(8.0), -120.0}
        };
        // Points are in ascending z, uptown first, so the first point is the clamp for anything
        // further uptown.
        if (z <= pts[0][0]) return pts[0][1];
        for (int i = 1; i < pts.length; i++) {
            if (z <= pts[i][0]) {
                // t runs from 0 to 1 across the segment between the previous point and point i.
                double t = (z - pts[i - 1][0]) / (pts[i][0] - pts[i - 1][0]);
                return pts[i - 1][1] + (pts[i][1] - pts[i - 1][1]) * t;
            }
        }
        return pts[pts.length - 1][1];
    }

    // Continuous form of streetZ for fractional street numbers.
    public static double streetZf(double n) {
        // The clamp applies 42nd's extra 4 only within one street of it, so integer n agrees with
        // streetZ. For example, streetZf(43) = -61 and streetZf(44.5) = -146.5.
        return -(57.0 * (n - 42.0) + 4.0 * Math.max(-1.0, Math.min(1.0, n - 42.0)));
    }

    // Distance from Broadway's axis, or -1 outside the grid's z range or beyond 12.
    public static double broadwayDist(int x, int z) {
        // Allows 2 beyond the grid bounds SET_Z0/SET_Z1 so edge columns still resolve.
        if (z < -492 || z > 548) return -1;
        // Measures from block centers (+0.5) so the distance is symmetric about the axis.
        double d = Math.abs((x + 0.5) - broadwayX(z + 0.5));
        return d <= 12 ? d : -1;
    }

    public static boolean onBroadway(int x, int z) {
        double d = broadwayDist(x, z);
        return d >= 0 && d <= BW_HALF;
    }

    // Stretches where Broadway is plaza rather than road: 47th-42nd and 35th-33rd.
    public static boolean broadwayPlaza(int z) {
        // Bounds go from 6 past the uptown street's north side to the downtown street's curb,
        // using the half-widths listed in STREETS.
        return (z >= streetZ(47) - 6 && z <= streetZ(42) - 10) || (z >= streetZ(35) - 6 && z <= streetZ(33) + 6);
    }

    // Facade side for a column just outside the corridor: FW_SIDE east of the axis,
    // FE_SIDE west of it, -1 anywhere else.
    public static int broadwayFace(int x, int z) {
        double d = broadwayDist(x, z);
        // Only a band of width 1.6 just outside the corridor counts as facade.
        if (d < 0 || d <= BW_HALF || d > BW_HALF + 1.6) return -1;
        return (x + 0.5 > broadwayX(z + 0.5)) ? FW_SIDE : FE_SIDE;
    }

    // Width of the lot piece on x's side of the Broadway corridor, or the lot's full width
    // when the corridor misses the lot.
    public static int broadwayPiece(Lot l, int x, int z) {
        double bx = broadwayX(z + 0.5);
        // The corridor edge within 1 of the lot counts as touching, so a lot whose edge sits on
        // the corridor line is still split.
        if (bx + BW_HALF < l.x0 - 1 || bx - BW_HALF > l.x1 + 1) return l.width();
        // East of the axis, the piece runs from the corridor's rounded-up east edge to x1. West of
        // it, it runs from x0 to the rounded-down west edge, exclusive.
        return (x + 0.5 > bx) ? l.x1 - (int) Math.ceil(bx + BW_HALF) + 1 : (int) Math.floor(bx - BW_HALF) - l.x0;
    }

    // Times Square area: 47th to 42nd, within 60 of Broadway or Seventh Avenue.
    public static boolean timesSquare(int x, int z) {
        if (z < streetZ(47) - 8 || z > streetZ(42) + 10) return false;
        double bx = broadwayX(z + 0.5);
        // Spans 60 beyond whichever of Broadway and Seventh Avenue (x=-578) is further out on each
        // side.
        return x > Math.min(bx, -578) - 60 && x < Math.max(bx, -578) + 60;
    }

    public static boolean crosses(int[] av, int[] st) {
        // True when the street's center z is within the avenue's z range and the avenue's center x
        // is within the street's x range.
        return st[0] >= av[3] && st[0] <= av[4] && av[0] >= st[3] && av[0] <= st[4];
    }

    public static int avenueAt(int x, int z) {
        for (int i = 0; i < AVENUES.length; i++) {
            int[] a = AVENUES[i];
            // The first match in AVENUES order wins where corridors overlap, so the table order
            // matters for isRoad.
            if (z >= a[3] && z <= a[4] && Math.abs(x - a[0]) <= a[1]) return i;
        }
        return -1;
    }

    public static int streetAt(int x, int z) {
        for (int i = 0; i < STREETS.length; i++) {
            int[] s = STREETS[i];
            if (x >= s[3] && x <= s[4] && Math.abs(z - s[0]) <= s[1]) return i;
        }
        return -1;
    }

    // Curb-to-curb including sidewalks.
    public static boolean isStreet(int x, int z) {
        return avenueAt(x, z) >= 0 || streetAt(x, z) >= 0 || onBroadway(x, z);
    }

    // Pavement only: the corridor's half-width minus its sidewalk.
    public static boolean isRoad(int x, int z) {
        int a = avenueAt(x, z);
        // The road test only uses the corridor avenueAt picked. A point on a sidewalk there but on
        // another corridor's pavement falls through to the street and Broadway checks.
        if (a >= 0 && Math.abs(x - AVENUES[a][0]) <= AVENUES[a][1] - AVENUES[a][2]) return true;
        int s = streetAt(x, z);
        if (s >= 0 && Math.abs(z - STREETS[s][0]) <= STREETS[s][1] - STREETS[s][2]) return true;
        return broadwayRoad(x, z);
    }

    public static boolean broadwayRoad(int x, int z) {
        if (broadwayPlaza(z)) return false; // plaza stretches are not road
        double d = broadwayDist(x, z);
        return d >= 0 && d <= BW_ROAD;
    }

    public static int[] blockOf(int x, int z) {
        int x0 = SET_X0, x1 = SET_X1, z0 = SET_Z0, z1 = SET_Z1;
        for (int[] a : AVENUES) {
            if (z >= a[3] && z <= a[4]) {
                // Corridors that don't span this z are ignored, so a block can extend past a short
                // avenue's ends. An x inside a corridor narrows neither bound.
                if (a[0] + a[1] < x) x0 = Math.max(x0, a[0] + a[1] + 1);
                else if (a[0] - a[1] > x) x1 = Math.min(x1, a[0] - a[1] - 1);
            }
        }
        for (int[] s : STREETS) {
            if (x >= s[3] && x <= s[4]) {
                if (s[0] + s[1] < z) z0 = Math.max(z0, s[0] + s[1] + 1);
                else if (s[0] - s[1] > z) z1 = Math.min(z1, s[0] - s[1] - 1);
            }
        }
        return new int[]{x0, z0, x1, z1};
    }

    public static final class Lot {
        public final int x0, z0, x1, z1;
        public int wallMat = -1, trimMat = -1, glassMat = -1;
        public int fronts;   // FN | FE | FS | FW
        public int style;    // GLASS .. PLAZA
        public int use;      // SHOPS .. CAFE
        public int variant;
        public int floors;
        public long seed;
        public boolean waterTower;
        public boolean scaffold;
        public boolean crown;
        public int[][] tiers;
        /**
         * Assumes tiers is non-empty. cut gives special lots a placeholder row for that reason.
         */
        public int roofY() { return NycPlan.floorY(tiers[tiers.length - 1][1] + 1); }
        public int landmark = -1; // SPECIAL id (style LANDMARK)
        Lot(int x0, int z0, int x1, int z1) {
            this.x0 = x0; this.z0 = z0; this.x1 = x1; this.z1 = z1;
        }
        public boolean has(int x, int z) { return x >= x0 && x <= x1 && z >= z0 && z <= z1; }
        public int width() { return x1 - x0 + 1; }
        public int depth() { return z1 - z0 + 1; }
    }

    // Special lots: {x0, z0, x1, z1, id}.
    public static final int[][] SPECIAL = {
        {-33, -168, 33, -11, 0},
        {-33, -226, 33, -182, 1},
        {98, -54, 134, -11, 2},
        {41, -60, 80, -11, 3},
        {41, -118, 80, -61, 4},
        {41, -168, 80, -119, 5},
        {RESERVED[0], RESERVED[1], RESERVED[2], RESERVED[3], 6}, // reserved tower site
        {49, 11, 80, 54, 7},
        {98, 11, 150, 54, 8},
        {-78, -54, -45, -11, 9},
        {-370, 11, -192, 111, 10},
        {-370, -54, -326, -11, 11},
        {-300, 125, -286, 146, 12},
        {-437, -54, -394, -11, 13},
        {193, 68, 206, 89, 14},
        {-284, 471, -192, 510, 15},
        {-540, 410, -403, 449, 16},
        {-370, -453, -251, -410, 17},
        {-241, -453, -192, -410, 18},
    };

    private static final Map<Long, List<Lot>> BLOCKS = new ConcurrentHashMap<>();

    // The lot containing (x,z), or null on a street or where no lot covers it.
    public static Lot lotAt(int x, int z) {
        if (isStreet(x, z)) return null;
        int[] b = blockOf(x, z);
        // Key packs the block's x0 into the high 32 bits and z0 into the low 32; z0 is masked so a
        // negative z0 can't sign-extend over x0. Blocks are keyed by their top-left corner only,
        // so two blocks must never share one.
        List<Lot> lots = BLOCKS.computeIfAbsent(((long) b[0] << 32) ^ (b[1] & 0xffffffffL), k -> cut(b));
        for (Lot l : lots) if (l.has(x, z)) return l;
        return null;
    }

    private static int blockFronts(int[] b) {
        int f = 0;
        // A block edge on the grid boundary faces no street, so it gets no front bit.
        if (b[1] > SET_Z0) f |= FN;
        if (b[3] < SET_Z1) f |= FS;
        if (b[0] > SET_X0) f |= FW;
        if (b[2] < SET_X1) f |= FE;
        return f;
    }

    private static int frontsOf(Lot l, int[] b, int bf) {
        int f = 0;
        // A lot fronts a side only where it touches that block edge and the block edge itself
        // faces a street.
        if (l.z0 == b[1]) f |= (bf & FN);
        if (l.z1 == b[3]) f |= (bf & FS);
        if (l.x0 == b[0]) f |= (bf & FW);
        if (l.x1 == b[2]) f |= (bf & FE);
        return f;
    }

    // Cut a block into final lots: special lots first, then the remaining x spans in rows.
    static List<Lot> cut(int[] b) {
        List<Lot> out = new ArrayList<>();
        int bf = blockFronts(b);
        List<int[]> free = new ArrayList<>(); // {x0,x1}
        free.add(new int[]{b[0], b[2]});
        for (int[] s : SPECIAL) {
            int x0 = Math.max(s[0], b[0]), x1 = Math.min(s[2], b[2]),
                z0 = Math.max(s[1], b[1]), z1 = Math.min(s[3], b[3]);
            if (x0 > x1 || z0 > z1) continue;
            Lot l = new Lot(x0, z0, x1, z1);
            l.fronts = frontsOf(l, b, bf);
            // 6 is LANDMARK.
            l.style = 6; l.landmark = s[4];
            l.tiers = new int[][]{{0, 0, 0, 0, 0, 0}}; // placeholder so code expecting tiers won't NPE
            // Salt 77 keeps special lot seeds apart from ordinary lots (salt 5) at the same
            // corner.
            l.seed = hashL(x0, z0, 77);
            NycLandmarks.configure(l);
            out.add(l);
            boolean first = true; // only the first special in this column and block fills the rest of it
            List<int[]> covered = new ArrayList<>();
            for (int[] o : SPECIAL) {
                // Another special counts as an earlier sibling only if it has the same x span and
                // overlaps this block in z. Seeing one before reaching s means s is not first.
                if (o[0] != s[0] || o[2] != s[2] || o[3] < b[1] || o[1] > b[3]) continue;
                // Stops at s itself (identity comparison), so only specials listed before s in
                // SPECIAL can clear the first flag.
                if (o == s) break;
                first = false;
            }
            // Only the first special of a column collects the column's covered z ranges. Later
            // ones leave covered empty and skip the gap filling, so the column's ordinary rows are
            // cut exactly once.
            for (int[] o : SPECIAL) if (first && o[0] == s[0] && o[2] == s[2])
                covered.add(new int[]{Math.max(o[1], b[1]), Math.min(o[3], b[3])});
            // Fill the column's gaps between special lots with ordinary rows.
            covered.sort((p, q) -> Integer.compare(p[0], q[0]));
            int zc = b[1];
            for (int[] c : covered) {
                // A special that overlaps the block only in x clamps to an empty z range, so it is
                // skipped here.
                if (c[0] > c[1]) continue;
                if (c[0] > zc) rows(out, x0, zc, x1, c[0] - 1, b, bf, false, false);
                // max keeps zc monotonic when covered ranges overlap or nest.
                zc = Math.max(zc, c[1] + 1);
            }
            if (first && zc <= b[3]) rows(out, x0, zc, x1, b[3], b, bf, false, false);
            List<int[]> next = new ArrayList<>();
            for (int[] r : free) {
                // Removes this special's x span from the free spans, splitting a span in two when
                // the special sits inside it. Whatever is left becomes ordinary rows with the
                // block's full depth.
                if (r[1] < x0 || r[0] > x1) { next.add(r); continue; }
                if (r[0] < x0) next.add(new int[]{r[0], x0 - 1});
                if (r[1] > x1) next.add(new int[]{x1 + 1, r[1]});
            }
            free = next;
        }
        for (int[] r : free) {
            // Only block edges that face a street get corner lots.
            boolean west = r[0] == b[0] && (bf & FW) != 0;
            boolean east = r[1] == b[2] && (bf & FE) != 0;
            rows(out, r[0], b[1], r[1], b[3], b, bf, west, east);
        }
        return out;
    }

    // Cut a strip into corner lots at street-facing ends and rows of lots in between.
    private static void rows(List<Lot> out, int x0, int z0, int x1, int z1, int[] b, int bf, boolean west, boolean east) {
        int depth = z1 - z0 + 1, w = x1 - x0 + 1;
        if (w <= 0 || depth <= 0) return;
        // Narrow, shallow strips become a single lot, since they are too small to cut further.
        if (w < 12 && depth < 30) { add(out, new Lot(x0, z0, x1, z1), b, bf); return; }
        // Murray Hill (below 42nd, east of Fifth) gets narrower corner lots.
        boolean murray = z0 > 60 && x0 > -180;
        int cmin = murray ? 12 : 16, cvar = murray ? 12 : 26;
        if (west && w >= 30) {
            // Corner width is cmin plus up to cvar from the hash, capped so at least 12 columns
            // remain. For example, w=40 outside Murray Hill gives 16..41, capped to 28.
            int cw = Math.min(w - 12, cmin + (int) (hash(x0, z0, 11) * cvar));
            corner(out, x0, z0, x0 + cw - 1, z1, b, bf);
            x0 += cw;
        }
        // Uses the width remaining after any west corner, so the two corners together can't
        // consume the strip.
        if (east && x1 - x0 + 1 >= 30) {
            int cw = Math.min(x1 - x0 + 1 - 12, cmin + (int) (hash(x1, z0, 12) * cvar));
            corner(out, x1 - cw + 1, z0, x1, z1, b, bf);
            x1 -= cw;
        }
        if (x1 < x0) return;
        if (depth >= 30) {
            // Deep strips split into a north and a south row, except full-depth spans.
            int mid = z0 + depth / 2 - 1;
            for (int[] s : spans(x0, x1, z0, 3)) {
                if (s[2] == 1) add(out, new Lot(s[0], z0, s[1], z1), b, bf);
                else { row(out, s[0], z0, s[1], mid, b, bf); row(out, s[0], mid + 1, s[1], z1, b, bf); }
            }
        } else row(out, x0, z0, x1, z1, b, bf);
    }

    // Split a wide strip into plain spans {x0, x1, 0} and sometimes one full-depth span
    // {x0, x1, 1}; rarer in Murray Hill.
    private static List<int[]> spans(int x0, int x1, int z0, long salt) {
        List<int[]> out = new ArrayList<>();
        int w = x1 - x0 + 1;
        // Murray Hill uses the same test as in rows: z0 > 60 and x0 > -180.
        if (w >= 34 && hash(x0, z0, salt) < (z0 > 60 && x0 > -180 ? 0.15 : 0.45)) {
            // The full-depth span is 22..36 wide but leaves at least 8 columns. It starts 4 or
            // more columns past x0, with a hash offset drawn from the leftover width. Math.max(1,
            // …) keeps the range non-empty.
            int tw = Math.min(w - 8, 22 + (int) (hash(x0, z0, salt + 1) * 15));
            int at = x0 + 4 + (int) (hash(x1, z0, salt + 2) * Math.max(1, w - tw - 8));
            if (at > x0) out.add(new int[]{x0, at - 1, 0});
            out.add(new int[]{at, at + tw - 1, 1});
            if (at + tw <= x1) out.add(new int[]{at + tw, x1, 0});
        } else out.add(new int[]{x0, x1, 0});
        return out;
    }

    // Cut a corner portion: one lot, or sometimes two when it's deep enough.
    private static void corner(List<Lot> out, int x0, int z0, int x1, int z1, int[] b, int bf) {
        int depth = z1 - z0 + 1;
        if (depth >= 30 && hash(x0, z0, 13) < 0.45) {
            int mid = z0 + depth / 2 - 1;
            add(out, new Lot(x0, z0, x1, mid), b, bf);
            add(out, new Lot(x0, mid + 1, x1, z1), b, bf);
        } else add(out, new Lot(x0, z0, x1, z1), b, bf);
    }

    private static void row(List<Lot> out, int x0, int z0, int x1, int z1, int[] b, int bf) {
        int x = x0;
        boolean murray = z0 > 60 && x0 > -180;
        for (int n = 0; x <= x1; n++) {
            // Salting with n varies widths along a row even where x repeats the same pattern.
            double h = hash(x, z0, 21 + n);
            int w = murray
                ? (h < 0.45 ? 6 : h < 0.7 ? 8 : h < 0.85 ? 12 : 18)
                : (h < 0.18 ? 7 : h < 0.4 ? 10 : h < 0.65 ? 14 : h < 0.85 ? 20 : 26);
            int end = Math.min(x1, x + w - 1);
            // A remainder under 5 columns is merged into the current lot, so a row never ends in a
            // sliver.
            if (x1 - end < 5) end = x1;
            add(out, new Lot(x, z0, end, z1), b, bf);
            x = end + 1;
        }
    }

    private static void add(List<Lot> out, Lot l, int[] b, int bf) {
        l.fronts = frontsOf(l, b, bf);
        l.seed = hashL(l.x0, l.z0, 5);
        NycBuildings.configure(l);
        out.add(l);
    }

    // Landmark locations: key -> {x, feetY, z}.
    public static Map<String, double[]> landmarks() {
        Map<String, double[]> m = new LinkedHashMap<>();
        m.put("grand_central", new double[]{0.5, 64, 6.5});
        m.put("grand_central_concourse", new double[]{0.5, 65, -46.5});
        m.put("grand_central_clock", new double[]{0.5, 65, -47.5});
        m.put("park_avenue_viaduct", new double[]{0.5, 71, -14.5});
        m.put("pershing_square", new double[]{-10.5, 64.5, 40.5});
        m.put("metlife_building", new double[]{0.5, 64, -172.5});
        m.put("metlife_roof", new double[]{0.5, 245, -140.5});
        m.put("helmsley_building", new double[]{7.5, 64, -240.5});
        m.put("chrysler_building", new double[]{116.5, 64.5, -7.5});
        m.put("chrysler_terrace", new double[]{116.5, NycPlan.floorY(31) + 1, -20.5});
        m.put("chrysler_crown", new double[]{116.5, 251, -19.5});
        m.put("grand_hyatt", new double[]{60.5, 64.5, -7.5});
        m.put("bryant_park", new double[]{-300.5, 65, 61.5});
        m.put("public_library", new double[]{-186.5, 64, 61.5});
        m.put("bank_of_america_tower", new double[]{-387.5, 64, -32.5});
        // Center of RESERVED, shifted by 0.5 to the block center.
        m.put("reserved_tower_site", new double[]{(RESERVED[0] + RESERVED[2]) / 2.0 + 0.5, 64, (RESERVED[1] + RESERVED[3]) / 2.0 + 0.5});
        m.put("subway_42nd_street", new double[]{-40.5, 56, 7.5});
        m.put("diner", new double[]{196.5, 65, 74.5});
        m.put("times_square_side", new double[]{-430.5, 64, 0.5});
        m.put("third_avenue_42nd", new double[]{181.5, 64, 0.5});
        double ts = streetZ(45) + 14;
        m.put("times_square", new double[]{broadwayX(ts + 0.5), 64.5, ts + 0.5});
        double dq = streetZ(47) + 16;
        m.put("duffy_square_steps", new double[]{broadwayX(dq + 0.5) - 3, 64.5, dq + 0.5});
        double hs = streetZ(35) + 30;
        m.put("herald_square", new double[]{broadwayX(hs + 0.5), 64.5, hs + 0.5});
        m.put("macys", new double[]{-470.5, 64.5, 452.5});
        m.put("empire_state_building", new double[]{-238.5, 64.5, 467.5});
        m.put("empire_state_observatory", new double[]{-238.5, 264, 482.5});
        m.put("empire_state_mast", new double[]{-234.5, 289, 490.5});
        m.put("rockefeller_center", new double[]{-196.5, 64.5, -431.5});
        m.put("rockefeller_rink", new double[]{-232.5, 60, -431.5});
        m.put("rockefeller_roof", new double[]{-300.5, 269, -431.5});
        m.put("seventh_avenue_42nd", new double[]{-577.5, 64, 0.5});
        m.put("second_avenue_42nd", new double[]{273.5, 64, 0.5});
        NycTower.landmarks(m);
        return m;
    }

    // Stable per-coordinate hashing (seed mixed).
    public static double hash(long a, long b, long salt) {
        // Multiplying the salt by the 64-bit golden-ratio constant spreads small salts across the
        // seed bits, so salts 11 and 12 yield unrelated streams.
        return RealmNoise.hash(a, b, SEED ^ (salt * 0x9E3779B97F4A7C15L));
    }
    static long hashL(long a, long b, long salt) {
        // Combines two hashes into a long: one scaled by 2^40, the other with arguments swapped
        // scaled by 2^20.
        return (long) (hash(a, b, salt) * 1_099_511_627_776.0) ^ (long) (hash(b, a, salt + 99) * 1_048_576.0);
    }
}
