/*
 * Computes a museum building procedurally: at maps any world position to a block id. It returns 0
 * outside the plot and otherwise picks the floor, wall, dome, spire or interior-hall builder from
 * the height above y 124 and an octagonal distance from the hall centre. The interior builder
 * tries hanging cases, pillars, specimen cases, shelf stacks and floor furniture in a fixed order,
 * and the first match wins. Per-block variety comes from hash with a distinct fixed seed per
 * feature, keyed on position rather than drawn from a random source. The public helpers derive
 * case slots, plate anchors, specimen boxes and deep-case centres and facings from the same
 * tables, and all state is static.
 */
package com.melmelix.knowhere;

import com.melmelix.world.realm.RealmNoise;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Knowhere museum: block layout of the finned octagonal hall, its dome and
 * spire, the shelf stacks along the walls and the specimen cases set into them.
 *
 * Coordinates are world coordinates; the hall centre is x 0, z CZ and the
 * hall floor sits at y 124.
 */
public final class KnowhereMuseum {
    private KnowhereMuseum() {}

    // hall footprint
    public static final int X0 = -18, X1 = 18, Z0 = 18, Z1 = 56, CZ = 37, TOP = 46;
    /**
     * Also the reach of wall fins up to height 16, and the radius within which spire still fills
     * the h 24 course.
     */
    private static final double R = 18.0;    // polygon half-width
    /**
     * Octagonal distance beyond this, at heights 1 to 23, goes to wall and anything at or inside
     * it goes to hall; on the floor level it separates the rim from the patterned floor.
     */
    private static final double IN = 15.5;   // wall inner edge
    /**
     * The dome is an ellipsoid over octagonal distance, 16.5 wide and 11 tall from a base at h
     * 23.5; at the centre integer heights 24 to 34 fall inside, since h 35 gives (11.5/11)^2 > 1.
     */
    private static final double DOME_R = 16.5, DOME_BASE = 23.5, DOME_H = 11.0;

    // ---- tier geometry ----
    private static final int TIERS = 5, TIER = 4;

    /** hanging glass cases, {dx, dz} from the hall centre */
    private static final int[][] HANG = {
        {0, -9},
        {-6, 1}, {6, 1},
        {0, 8},
    };
    /**
     * The case cube is centred at h 15 (y 139), so its frame spans h 14 to 16 and the chain drawn
     * by hall starts at h 17.
     */
    private static final int HANG_H = 15; // height of the hanging cases above the floor
    /** hall pillars, {dx, dz} from the hall centre */
    private static final int[][] PILLARS =
        {{-10, -10}, {10, -10}, {-10, 10}, {10, 10}};

    /** a display case position and the way it faces (null for hanging cases) */
    public record Case(int x, int y, int z, String facing) {}

    /**
     * buildCases reads HANG, so this initialiser must stay below HANG's declaration; static fields
     * initialise in textual order and HANG would otherwise still be null.
     */
    private static final List<Case> CASES = buildCases();

    // ---- presentation plates ----
    public static final double PLATE_OUT = 0.15, PLATE_UP = 0.24, HANG_GLASS = 1.5;
    /**
     * Style codes stored in the third column of TALL; tallCase treats TANK as the tank variant and
     * any other value as the terrarium.
     */
    public static final int TERRARIUM = 0, TANK = 1;

    /**
     * Returns the same unmodifiable list on each call: 40 side-wall cases, then 20 north-wall
     * cases, then the 4 hanging ones.
     */
    public static List<Case> cases() { return CASES; }

    private static List<Case> buildCases() {
        List<Case> out = new ArrayList<>();
        // Tier t slab 126+4t; cases spaced 4 apart along each wall.
        for (int s : new int[]{1, -1}) {            // east wall faces west, west wall faces east
            for (int t = 0; t < TIERS; t++) {
                for (int m = 0; m < 4; m++) {
                    // s is +1 for the east wall and -1 for the west. Example: s 1, t 2, m 1 gives
                    // (12, 134, 35); dz -2 is slot a 2 of module 1, and h 10 is row 1 of tier 2 in
                    // stack.
                    out.add(new Case(s * 12, 126 + TIER * t, 31 + 4 * m, s > 0 ? "west" : "east"));
                }
            }
        }
        for (int t = 0; t < TIERS; t++) {           // north wall
            for (int m = 0; m < 4; m++) {
                // x -6, -2, 2, 6 are the centre slots of north modules 0 to 3 (dx+8 = 2, 6, 10,
                // 14); z 49 is dz 12.
                out.add(new Case(-6 + 4 * m, 126 + TIER * t, 49, "north"));
            }
        }
        // Hanging cases take no facing; y is the case cube's centre, 124 + 15.
        for (int[] hc : HANG) out.add(new Case(hc[0], 124 + HANG_H, CZ + hc[1], null));
        return Collections.unmodifiableList(out);
    }

    /**
     * Plate anchor {x, y, z, out-x, out-z} for a point at a hanging case or
     * in front of a wall case, or null when the point is at neither.
     */
    public static double[] plateSpot(double x, double y, double z) {
        // Hanging cases are tested first: a point within 1.2 blocks of a case's block centre
        // horizontally, and between 1 below and 1.5 above its y, gets a plate on top with a zero
        // outward vector.
        for (int[] hc : HANG) {
            double cx = hc[0] + 0.5;
            double cz = CZ + hc[1] + 0.5;
            double cy = 124 + HANG_H;
            if (Math.abs(x - cx) < 1.2 && Math.abs(z - cz) < 1.2 && y > cy - 1.0 && y < cy + 1.5) {
                return new double[]{cx, cy + PLATE_UP, cz, 0.0, 0.0};
            }
        }
        double dz = z - CZ;
        // h counts whole blocks above the hall floor, and only h 2 to 20 can get a wall plate;
        // floorDiv snaps to the tier below. Example: y 131.3 gives h 7, (7-2)/4 = 1, so the plate
        // height is 130.24.
        int h = (int) Math.floor(y) - 124;
        if (h >= 2 && h <= 20) {
            double floor = 126 + TIER * Math.floorDiv(h - 2, TIER) + PLATE_UP;
            // The plate sits PLATE_OUT in front of the depth-11 face and points back into the
            // hall. Block -11 spans x -11 to -10, so the west face is at -10 and the plate at
            // -9.85, while the east block 11 starts at x 11, giving 10.85.
            if (Math.abs(x) >= 10.5 && Math.abs(x) <= 16.0 && dz >= -8.5 && dz <= 8.5) {
                return x > 0.0 ? new double[]{10.85, floor, z, -1.0, 0.0} : new double[]{-9.85, floor, z, 1.0, 0.0};
            }
            // North wall: the depth-11 row begins at z 48, so the plate sits at 47.85 and points
            // toward -z.
            if (dz >= 10.5 && dz <= 16.0 && Math.abs(x) <= 8.5) {
                return new double[]{x, floor, 47.85, 0.0, -1.0};
            }
            return null;
        }
        return null;
    }

    /**
     * Inclusive box: x -18 to 18, z 18 to 56, y 124 to 170. at tests this first, so the other
     * builders can assume it.
     */
    public static boolean inPlot(int x, int y, int z) {
        return x >= X0 && x <= X1 && z >= Z0 && z <= Z1 && y >= 124 && y <= 124 + TOP;
    }

    // ---- finned octagon ----
    /** octagonal distance of (dx, dz) from the hall centre */
    private static double oct(int dx, int dz) {
        // Takes the larger of the square distance and the diagonal sum scaled by about 1/sqrt 2,
        // which gives octagonal level sets. Example: (10, 10) gives max(10, 20 * 0.70711) = 14.14;
        // (18, 0) gives 18.
        int ax = Math.abs(dx), az = Math.abs(dz);
        return Math.max(Math.max(ax, az), (ax + az) * 0.70711);
    }
    /** lateral distance from the nearest fin center-ray (0 = column line) */
    private static double finLateral(int dx, int dz) {
        // The centre has no angle, so it counts as lying on a fin.
        if (dx == 0 && dz == 0) return 0;
        // Sixteen rays 22.5 degrees apart, shifted half a step to 11.25 + k*22.5 degrees. off is
        // the signed angle to the nearest ray, and the result is the perpendicular distance r*|sin
        // off|. Example: (16, 0) is 11.25 degrees from a ray, giving 16*0.195 = 3.12, midway
        // between fins.
        double step = Math.PI / 8.0, a = Math.atan2(dz, dx) - step / 2.0;
        double off = a - Math.round(a / step) * step;
        return Math.hypot(dx, dz) * Math.abs(Math.sin(off));
    }
    /** outer wall radius at height h: gentle inward flare */
    private static double rOut(int h) { return R - h * 0.08; }

    // ---- domed roof: rib shafts + tinted panes ----
    private static boolean inDome(int dx, int h, int dz) {
        if (h < DOME_BASE) return false;
        double a = oct(dx, dz) / DOME_R, b = (h - DOME_BASE) / DOME_H;
        return a * a + b * b <= 1.0;
    }
    /**
     * A dome cell counts as shell when any of its four horizontal neighbours or the one above lies
     * outside; the cell below is never tested.
     */
    private static boolean domeShell(int dx, int h, int dz) {
        return inDome(dx, h, dz) && (!inDome(dx + 1, h, dz) || !inDome(dx - 1, h, dz)
            || !inDome(dx, h, dz + 1) || !inDome(dx, h, dz - 1) || !inDome(dx, h + 1, dz));
    }

    private static double hash(int a, int b, int c, long seed) {
        // Folds three coordinates into two longs, and the long constants keep the products from
        // overflowing int. Callers pick bands of the result with fractional thresholds and a
        // distinct seed per feature.
        long h = a * 73L + c * 19L, v = b * 131L - c * 7L;
        return RealmNoise.hash(h, v, seed);
    }
    /** per-block mix of wall materials that breaks the bands */
    private static byte grime(int x, int h, int z) {
        // The argument order here is (x, z, h). Bands of width 0.42, 0.18, 0.16, 0.14 and the
        // remainder pick the five materials.
        double r = hash(x, z, h, 4401);
        return r < 0.42 ? (byte) 30 : r < 0.60 ? (byte) 6
             : r < 0.76 ? (byte) 44 : r < 0.90 ? (byte) 3 : (byte) 29;
    }

    /** block id at a world position; 0 outside the museum */
    public static byte at(int x, int y, int z) {
        if (!inPlot(x, y, z)) return 0;
        // dx is x itself because the hall centre sits at x 0; dz is taken relative to CZ.
        int h = y - 124, dx = x, dz = z - CZ;
        double d = oct(dx, dz);
        // Outside the octagon, which reaches 18 only on the axes: the plot corners get id 1 at h 1
        // to 24 and 0 at floor level or above.
        if (d > 18.01) return h >= 1 && h <= 24 ? (byte) 1 : (byte) 0;
        if (h == 0) return floor(dx, dz, d);
        // Order matters: the floor level is decided first, then the wall ring up to h 23, and hall
        // receives everything inside IN.
        if (h <= 23 && d > IN) return wall(dx, h, dz, d);
        // From h 24 up, shell cells go to dome and cells outside the ellipsoid go to spire; cells
        // enclosed by the shell fall through to hall.
        if (h >= 24) {
            if (domeShell(dx, h, dz)) return dome(dx, h, dz, d);
            if (!inDome(dx, h, dz)) return spire(dx, h, dz, d);
        }
        return hall(dx, h, dz);
    }

    private static byte floor(int dx, int dz, double d) {
        // Beneath the wall ring the floor is a single material.
        if (d > IN) return 30;
        // md is the horizontal distance from this block's centre to the machine point taken from
        // KnowhereShape.MACHINE at indices 0 and 2.
        double mx = dx + 0.5 - KnowhereShape.MACHINE[0];
        double mz = dz + CZ + 0.5 - KnowhereShape.MACHINE[2];
        double md = Math.hypot(mx, mz);
        // alternating ring around the machine
        if (md > 2.6 && md <= 3.8) {
            // atan2 * 4/pi measures the angle in 45-degree steps; rounding it and taking it mod 2
            // alternates the two ids in eighths around the ring.
            return Math.floorMod((int) Math.round(Math.atan2(mz, mx) * 4.0 / Math.PI), 2) == 0 ? (byte) 51 : (byte) 48;
        }
        // entry runner from the south door
        if (Math.abs(dx) <= 2 && dz < 0) {
            // Covers blocks within 2 of the axis south of centre; the centre line gets an inset
            // every third block (dz -3, -6, ...).
            return dx == 0 && Math.floorMod(dz, 3) == 0 ? (byte) 14 : (byte) 29;
        }
        // + binds tighter than &, so this tests the parity of dx+dz and lays a checkerboard.
        return (dx + dz & 1) == 0 ? (byte) 44 : (byte) 36;
    }

    private static byte wall(int dx, int h, int dz, double d) {
        int ax = Math.abs(dx);
        // front is the south quarter of the ring, where -dz is at least |dx|. The door and its
        // frame are cut only there, and windows are skipped there.
        boolean front = dz < 0 && -dz >= ax;
        // door opening and its frame
        if (front && ax <= 2 && h <= 5) return 1;
        // The frame occupies the outer part of the wall: a lintel across h 6 and jambs at |dx| 3.
        if (front && ax <= 3 && h <= 6 && d > 16.0) {
            return h == 6 ? (byte) 32 : ax == 3 ? (byte) 45 : (byte) 1;
        }
        // A single row above the lintel, drawn only in the outermost layer.
        if (front && ax <= 1 && h == 7 && d > 17.0) return 12;
        double lat = finLateral(dx, dz);
        boolean fin = lat <= 0.9;
        // Fins keep the full radius up to h 16, then pull in 0.6 per level: 15.6 at h 20 and 15.0
        // at h 21, which is below IN, so no fin cells remain from h 21 up.
        double finR = h <= 16 ? R : R - (h - 16) * 0.6;
        // The top course h 23 is handled before fins, so it caps both fins and faces.
        if (h == 23) {
            if (d > 17.3) return 1;
            return fin && d > 16.6 ? (byte) 13 : (byte) 44;
        }
        if (fin && d <= finR) {
            if (h == 16 && d > 17.0) return 12;
            // The fin body has a band every fourth level; other cells get a sparse accent where
            // (dx+dz+h) & 3 is 0 (+ binds before &).
            return h % 4 == 0 ? (byte) 36 : (dx + dz + h & 3) == 0 ? (byte) 5 : (byte) 29;
        }
        // Between fins, cells beyond rOut(h) stay id 1, so the face steps inward as h rises (18 at
        // h 0, 16.4 at h 20) while fins keep R.
        if (d > rOut(h)) return 1;
        // faceMid selects cells at least 2.6 from any fin ray, the middle of each face.
        boolean faceMid = lat >= 2.6;
        if (h == 1 && faceMid && d > 17.0) return 13;
        // windows in the middle of each face
        if (faceMid && h >= 9 && h <= 13 && !front) {
            // The outer layer of each window differs from its inner reveal.
            return d > 16.5 ? (byte) 28 : (byte) 13;
        }
        // Courses h 6 and h 14 form bands; every other face cell uses the grime mix.
        if (h != 6 && h != 14) return grime(dx, h, dz);
        return 36;
    }

    private static byte dome(int dx, int h, int dz, double d) {
        // A central cap around the spire base; the core at h 34 and above takes a different id.
        if (d <= 2.5) {
            return h >= 34 && d <= 1.0 ? (byte) 14 : (byte) 30;
        }
        // Three horizontal rings cross the ribs, and ribs are thinner than wall fins (0.55 against
        // 0.9).
        boolean ring = h == 27 || h == 30 || h == 33;
        boolean rib = finLateral(dx, dz) <= 0.55;
        if (ring && rib) return h == 27 ? (byte) 13 : (byte) 14;
        // Panes fill the gaps between ribs and rings except on the base course h 24, which shares
        // the frame id 44 with ribs and rings.
        if (!ring && !rib && h != 24) {
            double r = hash(dx, dz, h, 4402L);
            return r < 0.5 ? (byte) 49 : r < 0.75 ? (byte) 34 : (byte) 48;
        }
        return 44;
    }

    private static byte spire(int dx, int h, int dz, double d) {
        // The centre column reaches h 45 with two distinct top blocks, and h 46 is left at 0.
        if (dx == 0 && dz == 0) {
            return h <= 43 ? (byte) 47 : h == 44 ? (byte) 54 : h == 45 ? (byte) 50 : (byte) 0;
        }
        // Short arms on both sides of the column at h 38 and 41.
        if (Math.abs(dx) == 1 && dz == 0 && (h == 38 || h == 41)) return 50;
        // Two offset posts of different heights on opposite sides of the column.
        if (dx == 2 && dz == -1 && h <= 39) return h == 39 ? (byte) 54 : (byte) 40;
        if (dx == -2 && dz == 1 && h <= 38) return h == 38 ? (byte) 50 : (byte) 47;
        // Everything else above the dome is 0, except the h 24 ring that lies outside the
        // ellipsoid but within R, which gets id 1.
        return h <= 24 && d <= R ? (byte) 1 : (byte) 0;
    }

    private static byte hall(int dx, int h, int dz) {
        int ax = Math.abs(dx);
        // Hanging cases are checked first and return on the first hit, so they and their chains
        // override pillars, cases and stacks.
        for (int[] hc : HANG) {
            int ox = dx - hc[0];
            int oz = dz - hc[1];
            int oh = h - HANG_H;
            if (Math.abs(ox) <= 1 && Math.abs(oz) <= 1 && Math.abs(oh) <= 1) {
                // edges counts how many coordinates lie on the cube boundary: 2 or 3 is an edge or
                // corner of the 3x3x3 cube, 0 is its centre, 1 a face.
                int edges = (Math.abs(ox) == 1 ? 1 : 0) + (Math.abs(oz) == 1 ? 1 : 0) + (Math.abs(oh) == 1 ? 1 : 0);
                if (edges >= 2) return 29;
                if (edges == 0) return 1;
                // Faces: bottom, top, then sides alternating by the parity of ox+oz+hc[0]; a
                // negative odd sum gives -1 under %, which also falls to 49.
                return oh == -1 ? (byte) 14 : oh == 1 ? (byte) 51 : (ox + oz + hc[0]) % 2 == 0 ? (byte) 34 : (byte) 49;
            }
            // hanging chain above the case
            if (ox == 0 && oz == 0 && oh >= 2) return 40;
        }
        // Pillars are 3x3 columns at (±10, ±10) that run the full interior height, into the dome.
        for (int[] p : PILLARS) {
            int px = dx - p[0];
            int pz = dz - p[1];
            if (Math.abs(px) <= 1 && Math.abs(pz) <= 1) {
                // Every sixth level is a ring; otherwise the corners differ, with a band at h%6 ==
                // 3.
                if (h % 6 == 0) return 44;
                if (Math.abs(px) == 1 && Math.abs(pz) == 1) return 29;
                return h % 6 == 3 ? (byte) 14 : (byte) 36;
            }
        }
        // Wall furniture reaches only to h 24, and specimen cases take precedence over the plain
        // stacks they sit in.
        if (h <= 24) {
            byte sp = specimenCase(dx, h, dz);
            if (sp != 0) return sp;
            if (ax >= 11 && dz >= -8 && dz <= 8) {
                // Side stacks use |dx| as depth and 4-wide modules starting at dz -8. Example: dz
                // 3 gives a = floorMod(11, 4) = 3 and m = 2. Side 1 is east, 2 west.
                return stack(ax, Math.floorMod(dz + 8, 4), Math.floorDiv(dz + 8, 4), h, dx > 0 ? 1 : 2);
            }
            if (dz >= 11 && ax <= 8) {
                // The north stack uses dz as depth and dx for modules, with side 3.
                return stack(dz, Math.floorMod(dx + 8, 4), Math.floorDiv(dx + 8, 4), h, 3);
            }
            // corners between the side and north stacks
            if (ax >= 11 && dz >= 9 || dz >= 11 && ax >= 9) {
                return h == 24 ? (byte) 1 : h == 22 ? (byte) 51 : grime(dx, h, dz);
            }
        }
        // Above h 2 the open hall is id 1; floor furniture follows only at h 1 and 2.
        if (h > 2) return 1;
        // mx and mz are block offsets from the block that holds the machine point.
        int mx = dx - (int) Math.floor(KnowhereShape.MACHINE[0]);
        int mz = dz + CZ - (int) Math.floor(KnowhereShape.MACHINE[2]);
        // Round base under the machine: block centres within 2.6, just inside the floor ring that
        // starts beyond 2.6.
        if (h == 1 && Math.hypot(dx + 0.5 - KnowhereShape.MACHINE[0], dz + CZ + 0.5 - KnowhereShape.MACHINE[2]) <= 2.6) {
            return 35;
        }
        // Five posts: one 3 blocks toward +z and four on the diagonals at 2.
        if (h == 1 && (mx == 0 && mz == 3 || Math.abs(mx) == 2 && Math.abs(mz) == 2)) return 50;
        // Three rectangular tables; && binds before ||.
        boolean table = dx >= -9 && dx <= -6 && dz >= -5 && dz <= 0 || dx >= 6 && dx <= 9 && dz >= -6 && dz <= -3
            || dx >= 7 && dx <= 8 && dz >= 1 && dz <= 4;
        if (table) {
            if (h == 1) return 53;
            // At h 2 on a table, a seeded mix places sparse items and mostly leaves id 1.
            double r = hash(dx, dz, 2, 4403L);
            return r < 0.16 ? (byte) 50 : r < 0.24 ? (byte) 41 : (byte) 1;
        }
        // Posts line both sides of the entry runner where floorMod(dz, 3) == 1: dz -14, -11, -8
        // and -5.
        if (h == 1 && ax == 3 && dz >= -14 && dz <= -4 && Math.floorMod(dz, 3) == 1) return 50;
        return 1;
    }

    /** tall cases in the bottom tier: {side, module, style (TERRARIUM or TANK)} */
    private static final int[][] TALL = {{1, 1, 0}, {1, 3, 1}};
    public static final double[] GIANT = {0.5, 126.0, 50.0};
    /**
     * SEA through BACKSTAGE equal the style codes 2 to 8 in DEEP's last column, which deepBlock
     * switches on.
     */
    public static final int SEA = 2;
    public static final int DEEP_DARK = 3;
    public static final int PADDOCK = 4;
    public static final int GLADE = 5;
    public static final int MEADOW = 6;
    public static final int EMBER = 7;
    public static final int BACKSTAGE = 8;
    /**
     * SEA_TANK through ANIMATRONIC_CASE run 0 to 6, the index range of DEEP's seven rows that
     * deepSpot and deepFacing accept.
     */
    public static final int SEA_TANK = 0;
    public static final int WARDEN_CASE = 1;
    public static final int HORSE_CASE = 2;
    public static final int PANDA_CASE = 3;
    public static final int MOOSHROOM_CASE = 4;
    public static final int DEMON_CASE = 5;
    public static final int ANIMATRONIC_CASE = 6;

    /** bounding boxes {x0, y0, z0, x1, y1, z1} of the tall, cooled and deep cases */
    public static List<int[]> specimenBoxes() {
        // Repeats the builders' module and tier arithmetic in world coordinates; order is the two
        // tall cases, the cooled case, then one box per DEEP row.
        List<int[]> out = new ArrayList<>();
        for (int[] c : TALL) {
            // Module m of a side wall starts at dz -8+4m, that is z 29+4m, and y 125 to 132 is h 1
            // to 8. Example: TALL row {1, 1, 0} gives x 11 to 14 and z 33 to 36.
            int z0 = 29 + 4 * c[1];
            // min and max keep x0 no greater than x1 for either side sign.
            out.add(new int[]{Math.min(c[0] * 11, c[0] * 14), 125, z0, Math.max(c[0] * 11, c[0] * 14), 132, z0 + 3});
        }
        // The cooled case on the north wall: |dx| up to 4, dz 11 to 14.
        out.add(new int[]{-4, 125, 48, 4, 132, 51});
        for (int[] c : DEEP) {
            // Example: row {-1, 2, 3, 0, 1, 3, 2} gives y 125 to 132, and modules 2 to 3 give a0 0
            // and a1 8, so x -15 to -11 and z 37 to 45.
            int y0 = 125 + 4 * c[3];
            int y1 = 124 + 4 * (c[4] + 1);
            int a0 = -8 + 4 * c[1];
            int a1 = -8 + 4 * c[2] + 4;
            // Side 0 runs along x on the north wall, at z 48 to 52 (dz 11 to 15).
            if (c[0] == 0) {
                out.add(new int[]{a0, y0, 48, a1, y1, 52});
            } else {
                out.add(new int[]{Math.min(c[0] * 11, c[0] * 15), y0, CZ + a0, Math.max(c[0] * 11, c[0] * 15), y1,
                    CZ + a1});
            }
        }
        return out;
    }

    /** deep cases: {side (0 = north wall), first module, last module, first tier, last tier, depth, style} */
    private static final int[][] DEEP = {{-1, 2, 3, 0, 1, 3, 2}, {0, 0, 0, 0, 1, 2, 3}, {0, 3, 3, 0, 1, 2, 4},
        {1, 0, 0, 1, 1, 2, 5}, {1, 2, 2, 1, 1, 2, 6}, {-1, 3, 3, 2, 3, 2, 7}, {1, 1, 1, 3, 3, 2, 8}};

    /** floor centre {x, y, z} of deep case i */
    public static double[] deepSpot(int i) {
        int[] c = DEEP[i];
        // along is the centre of the merged span plus 0.5 for block centre; y 126+4t is the top of
        // the case floor at h 1+4t. Example: row 0 gives along 4.5, so (-12.5, 126, 41.5).
        double along = -8 + 4 * c[1] + (4 * (c[2] - c[1]) + 4) / 2.0 + 0.5;
        double y = 126 + 4 * c[3];
        if (c[0] == 0) {
            // Depth is placed at the middle of the interior, which begins at z 49 on the north
            // wall, x 12 on the east and x -11 on the west.
            return new double[]{along, y, 49.0 + c[5] / 2.0};
        }
        return new double[]{c[0] > 0 ? 12.0 + c[5] / 2.0 : -11.0 - c[5] / 2.0, y, CZ + along};
    }

    /**
     * Matches buildCases: east cases face west, west cases face east, and the north wall faces
     * north.
     */
    public static String deepFacing(int i) {
        int s = DEEP[i][0];
        return s == 0 ? "north" : s > 0 ? "west" : "east";
    }

    /**
     * Scans DEEP in order and returns the first row that claims the cell; side rows claim only
     * their own sign of dx.
     */
    private static byte deepCase(int dx, int h, int dz) {
        for (int[] c : DEEP) {
            int depth;
            int along;
            if (c[0] == 0) {
                depth = dz;
                along = dx;
            } else {
                if (Integer.signum(dx) != c[0]) continue;
                depth = Math.abs(dx);
                along = dz;
            }
            // The case region spans depths 11 to 15 and the 17 columns from -8 to 8 along the
            // wall.
            if (depth >= 11 && depth <= 15 && along >= -8 && along <= 8) {
                // p is the offset from the start of the first module. p 0 and p len are the
                // divider columns, so only columns 1 to len-1 belong to the case. Example: modules
                // 2 to 3 give len 8 and along 1 to 7.
                int p = along + 8 - 4 * c[1];
                int len = 4 * (c[2] - c[1]) + 4;
                if (p > 0 && p < len) {
                    // lo is the first tier's shelf level 1+4t and hi the last tier's top 4(t+1);
                    // two tiers from 0 give k 0 to 7.
                    int lo = 1 + 4 * c[3];
                    int hi = 4 * (c[4] + 1);
                    if (h >= lo && h <= hi) {
                        return deepBlock(c, depth, p, Math.floorMod(along + 8, 4), h - lo, hi - lo);
                    }
                }
            }
        }
        return 0;
    }

    /**
     * A 0 result leaves the cell unclaimed, so specimenCase falls through and hall's shelf stack
     * fills it. That is how unmerged fronts, the top level and cells behind the back wall keep the
     * stack's blocks.
     */
    private static byte deepBlock(int[] c, int depth, int p, int a, int k, int top) {
        int d = c[5];
        int style = c[6];
        // merged is true when the case spans more than one module or more than one tier.
        boolean merged = c[2] > c[1] || c[4] > c[3];
        // inside excludes the floor level k 0 and the top level.
        boolean inside = k >= 1 && k < top;
        // front glass, only where several modules were merged
        if (depth == 11) {
            if (inside && merged) {
                if (style == 2) {
                    return hash(p, k, depth, 4411L) < 0.6 ? (byte) 34 : (byte) 49;
                }
                return 34;
            }
            return 0;
        }
        // Interior depths 12 to 11+d: floor at k 0, the top level unclaimed, and fill above the
        // floor.
        if (depth <= 11 + d) {
            if (k == 0) {
                byte b;
                switch (style) {
                    case 2:
                        b = hash(p, depth, 0, 4412L) < 0.5 ? (byte) 15 : (byte) 16;
                        break;
                    case 3:
                        b = hash(p, depth, 0, 4413L) < 0.5 ? (byte) 3 : (byte) 44;
                        break;
                    case 6:
                        b = 7;
                        break;
                    case 7:
                        b = hash(p, depth, 0, 4415L) < 0.5 ? (byte) 5 : (byte) 6;
                        break;
                    case 8:
                        b = 39;
                        break;
                    default:
                        b = 58;
                        break;
                }
                return b;
            }
            if (k == top) return 0;
            return style == 2 ? (byte) 63 : (byte) 1;
        }
        if (!inside) return 0;
        // back wall
        if (depth == 12 + d) {
            double r = hash(p, k, depth, 4414L);
            byte b;
            switch (style) {
                case 2:
                    b = r < 0.35 ? (byte) 14 : r < 0.7 ? (byte) 15 : (byte) 16;
                    break;
                case 3:
                    b = 17;
                    break;
                case 4:
                    b = a == 2 && (k == 2 || k == 5) ? (byte) 13 : (byte) 39;
                    break;
                case 5:
                    b = (p + k) % 3 == 0 ? (byte) 52 : r < 0.5 ? (byte) 59 : (byte) 58;
                    break;
                case 7:
                    b = a != 2 && k % 3 == 1 ? (byte) 13 : a == 2 ? (byte) 5 : r < 0.5 ? (byte) 30 : (byte) 6;
                    break;
                case 8:
                    b = a != 2 && k == 1 ? (byte) 13 : (byte) 31;
                    break;
                default:
                    b = (p + k) % 3 == 0 ? (byte) 12 : (byte) 7;
                    break;
            }
            return b;
        }
        // Only style 3 adds a layer behind its back wall; with d 2 that layer lands at depth 15,
        // the deepest the region allows.
        if (depth == 13 + d && style == 3) {
            return a == 2 && k % 3 == 1 ? (byte) 14 : (byte) 2;
        }
        return 0;
    }

    private static byte specimenCase(int dx, int h, int dz) {
        // Deep cases are tried at any height from 1 to 20; tall and cooled cases exist only at h 1
        // to 8.
        if (h >= 1 && h <= 20) {
            byte deep = deepCase(dx, h, dz);
            if (deep != 0) return deep;
            if (h > 8) return 0;
            int ax = Math.abs(dx);
            if (ax >= 11 && ax <= 14 && dz >= -8 && dz <= 8) {
                int a = Math.floorMod(dz + 8, 4);
                int m = Math.floorDiv(dz + 8, 4);
                // a 0 is the divider column between modules and is left to the stack.
                if (a == 0) return 0;
                for (int[] c : TALL) {
                    // Only the side and module listed in TALL get a tall case; other modules
                    // return 0 and keep the stack.
                    if (c[0] == Integer.signum(dx) && c[1] == m) {
                        return tallCase(c[2], ax, a, h, m);
                    }
                }
                return 0;
            }
            // North wall centre: dx -4 to 4 and dz 11 to 14 hold the cooled case.
            if (dz >= 11 && dz <= 14 && ax <= 4) {
                return cooledCase(dx, h, dz);
            }
            return 0;
        }
        return 0;
    }

    private static byte tallCase(int style, int depth, int a, int h, int m) {
        // depth runs from 11 at the front to 14 at the back; inside is h 2 to 7, between the base
        // at h 1 and the cap at h 8.
        boolean tank = style == TANK;
        boolean inside = h >= 2 && h <= 7;
        switch (depth) {
            case 11:
                // The front base level is left unclaimed, so the stack shows there.
                if (h == 1) return 0;
                if (h == 8) return 44;
                // Tank fronts mix two ids with a hash split at 0.7, while terrarium fronts use one
                // id.
                return tank ? hash(a, h, m, 4407L) < 0.7 ? (byte) 64 : (byte) 27 : (byte) 34;
            case 12:
                if (h == 1) return tank ? (byte) 16 : (byte) 58;
                // In the cap, the centre slot a 2 differs by style, and the other slots share 29.
                if (h == 8) return a == 2 ? tank ? (byte) 52 : (byte) 12 : (byte) 29;
                if (tank) return 63;
                // At depth 12 the terrarium gets distinct blocks at h 2 and h 7 on slots a 1 and a
                // 3, and id 1 elsewhere.
                if (h == 2 && a != 2) return a == 1 ? (byte) 61 : (byte) 62;
                return h == 7 && a != 2 ? a == 1 ? (byte) 60 : (byte) 59 : (byte) 1;
            case 13: {
                // Outside h 2 to 7, only the terrarium base at h 1 is claimed; the rest passes to
                // the stack.
                if (!inside) return h == 1 && !tank ? (byte) 58 : (byte) 0;
                if (tank) return 64;
                double r = hash(a * 7 + m, h, 13, 4408L);
                return r < 0.45 ? (byte) 59 : r < 0.8 ? (byte) 60 : (byte) 58;
            }
            case 14:
                if (!inside) return 0;
                // Back wall: the terrarium uses 52 only where (h+a) % 3 == 0, while the tank uses
                // 52 throughout.
                return !tank && (h + a) % 3 != 0 ? (byte) 58 : (byte) 52;
            default:
                return 0;
        }
    }

    private static byte cooledCase(int dx, int h, int depth) {
        int ax = Math.abs(dx);
        // depth is dz here, 11 to 14; the |dx| 4 side walls stop at depth 13, so depth 14 at those
        // columns passes to the stack.
        if (ax == 4) return depth <= 13 ? (byte) 55 : (byte) 0;
        boolean inside = h >= 2 && h <= 7;
        switch (depth) {
            case 11:
                // The base alternates by the parity of dx; & 1 yields the parity for negative dx
                // too.
                if (h == 1) return (dx & 1) == 0 ? (byte) 14 : (byte) 55;
                if (h == 8) return 55;
                // Pane cells take a hashed mix; the columns at |dx| 3 and the row at h 2 take 65.
                if (ax != 3 && h != 2) {
                    return hash(dx, h, 11, 4409L) < 0.3 ? (byte) 34 : (byte) 49;
                }
                return 65;
            case 12:
            case 13:
                if (inside) return 1;
                // Outside h 2 to 7: a base of 57 at h 1, otherwise 56, except the depth-12 cells
                // at |dx| 2.
                return h == 1 ? (byte) 57 : depth == 12 && ax == 2 ? (byte) 14 : (byte) 56;
            default:
                // Only depth 14 reaches here: the back wall, with hash speckle within h 2 to 7.
                return !inside ? (byte) 55 : hash(dx, h, 14, 4410L) < 0.35 ? (byte) 56 : (byte) 55;
        }
    }

    /** shelf stack block at a wall depth, module offset a, module m and height h */
    private static byte stack(int depth, int a, int m, int h, int side) {
        // On the top course h 24, front cells at the odd slots a 1 and a 3 differ from the rest.
        if (h == 24) return depth == 11 && (a & 1) == 1 ? (byte) 50 : (byte) 1;
        // Levels h 21 to 23 form a cornice above the five tiers.
        if (h > 20) {
            if (depth == 11) {
                return h == 22 ? a == 0 ? (byte) 44 : (byte) 48 : h == 23 ? (byte) 29 : (byte) 44;
            }
            return depth == 12 && h == 22 ? (byte) 51 : (byte) 30;
        }
        // Tier t covers h 1+4t to 4+4t, where r 0 is the shelf slab and r 1 and 2 the display
        // rows. Example: h 7 gives t 1, r 2, and buildCases puts its entries at h 2+4t, row 1.
        int t = (h - 1) / TIER;
        int r = (h - 1) % TIER;
        // Depth 15 and beyond is the backing behind every module.
        if (depth >= 15) return 30;
        // Divider columns: the front face has a shelf-level accent, and the cells behind are
        // solid.
        if (a == 0) {
            return depth == 11 ? r == 0 ? (byte) 44 : (byte) 29 : (byte) 30;
        }
        // One colour choice per module, tier and side, shared by depths 13 and 14.
        boolean purple = hash(m, t, side, 4404L) < 0.5;
        boolean slot = r == 1 || r == 2;
        switch (depth) {
            case 11:
                if (slot) return 34;
                // Shelf-level cells on the side slots a 1 and a 3 get a hashed accent; the rest of
                // the front is 44.
                if (r == 0 && a != 2) {
                    double c = hash(m * 4 + a, t, side, 4405L);
                    return c < 0.4 ? (byte) 14 : c < 0.75 ? (byte) 51 : (byte) 52;
                }
                return 44;
            case 12:
                // In slot rows depth 12 is id 1; on the row above, the centre slot a 2 carries a
                // hashed marker.
                if (slot) return 1;
                if (r == 3 && a == 2) {
                    return hash(m, t, side, 4406L) < 0.4 ? (byte) 12 : (byte) 14;
                }
                return r == 0 ? (byte) 36 : (byte) 29;
            case 13:
                // In slot rows, depths 13 and 14 show one of two colour pairs chosen by purple;
                // depth 14 is the only value that reaches the default branch.
                return slot ? purple ? (byte) 48 : (byte) 17 : (byte) 30;
            default:
                return slot ? purple ? (byte) 51 : (byte) 14 : (byte) 30;
        }
    }
}
