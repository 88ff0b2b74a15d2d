/*
 * Builds a fixed, seeded block layout around a skull-shaped signed distance field and answers
 * per-block queries against it. A static initializer probes the field for surfaces, then places
 * parts (boxes with a block function) and per-column byte overrides, drawing every random choice
 * from one Random in textual order, so adding or reordering a draw shifts everything after it. The
 * muted and homes flags are toggled around single placements during that pass. index() then
 * buckets parts by chunk and widens the bounds before the per-thread column cache exists. at()
 * fills whole columns through code(), whose checking order sets precedence, then decorate().
 */
package com.melmelix.knowhere;

import com.melmelix.knowhere.casino.CasinoInterior;
import com.melmelix.knowhere.casino.CasinoSpots;
import com.melmelix.knowhere.restaurant.JemiahInterior;
import com.melmelix.knowhere.restaurant.JemiahSpots;
import com.melmelix.world.realm.RealmNoise;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * The city inside Knowhere's skull. The skull is a signed distance field
 * (negative = solid); the vault, sockets, quarries and holes are carved out of
 * it. Buildings, rigs, ships, cables and pipes are precomputed once as parts
 * and per-column overrides, and {@link #at} resolves a block code per column.
 */
public final class KnowhereCity {

    // ---- block codes ----
    public static final byte PEARL = 51, VERDANT = 52, ROD = 54;
    /**
     * Codes are raw bytes handed out by at(); 0 means empty throughout this class, and many
     * methods return numeric literals from the same code space instead of these names.
     */
    public static final byte GLASS_P = 48, CRYING = 66;
    public static final byte CAMPFIRE = 68, GRATE = 69, CHAIN_X = 70, CHAIN_Z = 71;
    public static final byte COPPER = 72, COPPER_T = 73, COPPER_W = 74, IRON = 75;
    public static final byte T_ORANGE = 76, T_CYAN = 77, T_RED = 78, T_BLUE = 79,
            T_GREEN = 80, T_LGRAY = 81, T_BROWN = 82, T_BLACK = 83;
    public static final byte GLASS_R = 84, GLASS_B = 86, GLASS_Y = 87;
    public static final byte PURPLE = 88, BLUE = 89, PINK = 90, ANDESITE = 91,
            BARREL = 93, CAULDRON = 94, SMOKER = 95, BEACON = 96,
            DS_BRICKS = 97, CRACKED = 98, SMOOTH_BASALT = 99, SCAFFOLD = 100,
            T_GRAY = 101, ARCADE = 102, STOOL = 103, FELT = 104, WOOD = 105,
            WART = 106, CURTAIN = 107;
    /**
     * CODES is one greater than the largest named code, CURTAIN at 107.
     */
    public static final int CODES = 108;

    /**
     * Static-only holder; all state lives in static fields filled by the static initializer.
     */
    private KnowhereCity() {}

    // ---- tier deck heights inside the vault ----
    public static final int T1 = 138, T2 = 154, T3 = 170;
    /**
     * tierIndex maps a deck height back to its position here, so only these exact heights are
     * recognised.
     */
    private static final int[] TIERS = {T1, T2, T3};
    /**
     * Used as a depth into the vault: a cell on a tier deck is shelf when its cavity value is
     * above -w, so tier 1 is shelf for cavity between -8 and 0.
     */
    private static final int[] TIER_W = {8, 9, 10};                          // shelf depth per tier

    // ---- skull anatomy ----
    private static final double CCY = 166, CCZ = 22, CRX = 58, CRY = 82, CRY_LOW = 88, CRZ = 86;   // cranium
    /**
     * Both ellipsoids switch to a second y radius below their centre: the vault's lower half is
     * much flatter (46 against 84) and the cranium's slightly deeper (88 against 82).
     */
    private static final double VCY = 150, VCZ = 22, VRX = 50, VRY = 84, VRY_LOW = 46, VRZ = 74;   // vault
    // eye sockets, mirrored by side
    private static final double SX = 24, SY = 131, SZ = -78, SRX = 17, SRY = 15, SRZ = 28;
    // jaw hinge and its rotation
    private static final double HY = 96, HZ = -22, JAW = Math.toRadians(26), JC = Math.cos(JAW), JS = Math.sin(JAW);
    // the neck tube
    private static final double N0Y = 104, N0Z = 60, N1Y = 36, N1Z = 78, NR = 30;
    // landing pad / drop shaft
    private static final double PADX = 24.5, PADZ = -103.5, PADR = 12.5, HUBX = 24.5, HUBZ = -71.5, HUBR = 6.5;
    // tunnel and plot bounds
    private static final int TX0 = 21, TX1 = 27, TZ0 = -64, TZ1 = -20;
    /**
     * inPlot tests the same rectangle with literal numbers: x -19..19, z 16..58, reaching up to y
     * 172.
     */
    private static final int PX0 = -19, PX1 = 19, PZ0 = 16, PZ1 = 58, PY1 = 172;

    // ---- palettes ----
    private static final byte[] NEONC = {21, 22, 23, 24, 31, 88};
    /**
     * NEONC, GLASSC and LIGHTC each have six entries and are indexed with the same col mod 6, so
     * one building's neon, glass and light codes go together.
     */
    private static final byte[] GLASSC = {25, 26, 27, 28, 84, 48};
    private static final byte[] LIGHTC = {51, 14, 52, 12, 51, 66};
    /**
     * Pairs of {main, accent} codes for container-style buildings, indexed by col mod 7; the main
     * code fills roof centres and alternate ribs, the accent roof edges and the other ribs.
     */
    private static final byte[][] CONT = {{76, 24}, {77, 22}, {78, 31}, {79, 89}, {80, 20}, {81, 19}, {82, 72}};

    // ============== the field ==============

    static double h3(int x, int y, int z, long seed) {
        // Packs x and y into one long with two large odd multipliers before hashing, giving one
        // lattice value per integer cell; callers treat the result as lying between 0 and 1,
        // subtracting 0.5 to centre it or comparing it to fractions.
        return RealmNoise.hash(x * 2654435761L + y * 2246822507L, z, seed);
    }

    /** Cheap 3D value noise, scale in blocks. */
    static double noise3(double x, double y, double z, double scale, long seed) {
        // Dividing by scale spaces the lattice scale blocks apart, so a larger scale gives
        // broader, slower variation.
        double fx = x / scale, fy = y / scale, fz = z / scale;
        int ix = (int) Math.floor(fx), iy = (int) Math.floor(fy), iz = (int) Math.floor(fz);
        double tx = fx - ix, ty = fy - iy, tz = fz - iz;
        // Smoothstep fade 3t² - 2t³ has zero slope at both ends, so the blend has no visible
        // creases at lattice faces.
        tx = tx * tx * (3 - 2 * tx); ty = ty * ty * (3 - 2 * ty); tz = tz * tz * (3 - 2 * tz);
        double c000 = h3(ix, iy, iz, seed), c100 = h3(ix + 1, iy, iz, seed);
        double c010 = h3(ix, iy + 1, iz, seed), c110 = h3(ix + 1, iy + 1, iz, seed);
        double c001 = h3(ix, iy, iz + 1, seed), c101 = h3(ix + 1, iy, iz + 1, seed);
        double c011 = h3(ix, iy + 1, iz + 1, seed), c111 = h3(ix + 1, iy + 1, iz + 1, seed);
        // Trilinear interpolation, x first, then y, then z; at an exact lattice point all t are 0
        // and the result is c000.
        double a = c000 + (c100 - c000) * tx, b = c010 + (c110 - c010) * tx;
        double c = c001 + (c101 - c001) * tx, d = c011 + (c111 - c011) * tx;
        double e = a + (b - a) * ty, f = c + (d - c) * ty;
        return e + (f - e) * tz;
    }

    private static double clamp(double v, double lo, double hi) { return v < lo ? lo : v > hi ? hi : v; }
    private static double sq(double v) { return v * v; }

    /**
     * Approximate distance: normalised radius minus one, scaled by the smallest radius so it never
     * overstates closeness along a short axis; negative inside.
     */
    private static double ellipsoid(double x, double y, double z, double cx, double cy, double cz, double rx, double ry, double rz) {
        double dx = (x - cx) / rx, dy = (y - cy) / ry, dz = (z - cz) / rz;
        // Exact for spheres: radius 10, point 15 from the centre gives (1.5 - 1) * 10 = 5.
        return (Math.sqrt(dx * dx + dy * dy + dz * dz) - 1) * Math.min(rx, Math.min(ry, rz));
    }

    /** Quadratic smooth-min, k = blend radius. */
    private static double smin(double a, double b, double k) {
        // When a and b differ by at least k, h is 0 and this is a plain min; when equal it
        // subtracts k/4, so with k = 12 two touching surfaces at 0 give -3 and merge with a
        // fillet.
        double h = Math.max(k - Math.abs(a - b), 0) / k;
        return Math.min(a, b) - h * h * k * 0.25;
    }

    private static double capsule(double x, double y, double z, double ax, double ay, double az,
                                  double bx, double by, double bz, double r) {
        double vx = bx - ax, vy = by - ay, vz = bz - az;
        // t is the projection of the point onto segment a-b, clamped to 0..1 so the ends become
        // hemispheres.
        double t = clamp(((x - ax) * vx + (y - ay) * vy + (z - az) * vz) / (vx * vx + vy * vy + vz * vz), 0, 1);
        double dx = x - ax - vx * t, dy = y - ay - vy * t, dz = z - az - vz * t;
        // Distance to the nearest point on the segment minus the radius, negative inside the
        // capsule.
        return Math.sqrt(dx * dx + dy * dy + dz * dz) - r;
    }

    // ---- vault: the hollow inside the cranium ----

    static double cavity(double x, double y, double z) {
        // Negative inside the hollow, the opposite sense of field(); field carves with max(v,
        // -cavity). The noise shifts the wall by up to about 3 blocks either way.
        return ellipsoid(x, y, z, 0, VCY, VCZ, VRX, y < VCY ? VRY_LOW : VRY, VRZ)
                + (noise3(x, y, z, 11, 31) - 0.5) * 6;
    }

    // ---- eye sockets, side = +1 / -1 ----

    static double socket(double x, double y, double z, int side) {
        // Side -1 and +1 get noise seeds 31 and 33, so the two sockets are not mirror images; the
        // noise term moves the wall by up to about 2 blocks.
        return ellipsoid(x, y, z, side * SX, SY, SZ, SRX, SRY, SRZ)
                + (noise3(x, y, z, 7, 32 + side) - 0.5) * 4;
    }

    /**
     * Skull mass: a cranium ellipsoid joined by smooth-min to a rear mass, the face and smaller
     * mirrored blobs and capsules, then a ragged neck stump, then surface noise.
     */
    private static double body(double x, double y, double z) {
        double v = ellipsoid(x, y, z, 0, CCY, CCZ, CRX, y < CCY ? CRY_LOW : CRY, CRZ);
        v = smin(v, ellipsoid(x, y, z, 0, 150, 70, 52, 62, 46), 12);
        // Below y 112 the face half-width ramps from 68% of 50 at y 72 up to full width at y 112,
        // for example 50 * (0.68 + 0.32 * 0.5) = 42 at y 92.
        double fw = 50 * (y < 112 ? 0.68 + 0.32 * clamp((y - 72) / 40, 0, 1) : 1);   // face narrows toward the bottom
        v = smin(v, ellipsoid(x, y, z, 0, 118, -44, fw, 50, 46), 10);
        v = smin(v, ellipsoid(x, y, z, 0, 90, -58, 36, 12, 36), 6);
        v = smin(v, ellipsoid(x, y, z, 0, 146, -66, 50, 10, 18), 6);
        v = smin(v, ellipsoid(x, y, z, 0, 124, -84, 9, 22, 8), 4);
        // s takes -1 then +1, placing each shape on both sides of x = 0.
        for (int s = -1; s <= 1; s += 2) {
            v = smin(v, ellipsoid(x, y, z, s * 25, 149, -72, 21, 8, 14), 4);
            v = smin(v, ellipsoid(x, y, z, s * 38, 113, -68, 12, 8, 20), 4);
            v = smin(v, capsule(x, y, z, s * 42, 113, -58, s * 50, 120, 4, 4.5), 4);
        }
        // neck stump, its end torn off along the tube axis
        double vx = 0, vy = N1Y - N0Y, vz = N1Z - N0Z;
        // Length of the neck axis in the y-z plane, about 70.3 for these end points.
        double len = Math.sqrt(vy * vy + vz * vz);
        // Distance of the point along the neck axis from its upper end; x is ignored because the
        // axis has no x component.
        double t = ((y - N0Y) * vy + (z - N0Z) * vz) / len;
        // The tube radius of 30 varies by up to about 5 with noise.
        double neck = capsule(x, y, z, 0, N0Y, N0Z, vx, N1Y, N1Z,
                NR + (noise3(x, y, z, 9, 33) - 0.5) * 10);
        // rag moves the cut by up to about 15 blocks either way.
        double rag = (noise3(x, y, z, 6, 34) - 0.5) * 22 + (noise3(x, y, z, 2.5, 35) - 0.5) * 8;
        // Intersecting with a plane roughly 6 blocks short of the axis end cuts the capsule off
        // raggedly instead of leaving a rounded cap.
        neck = Math.max(neck, t - (len - 6 + rag));
        v = smin(v, neck, 12);
        // Final two-scale roughness of up to about 4.5 blocks applied to the whole union.
        v += (noise3(x, y, z, 15, 36) - 0.5) * 6 + (noise3(x, y, z, 5, 37) - 0.5) * 3;
        return v;
    }

    // jaw frame: rotation about the hinge
    private static double jawY(double y, double z) { return HY + (y - HY) * JC - (z - HZ) * JS; }
    private static double jawZ(double y, double z) { return HZ + (y - HY) * JS + (z - HZ) * JC; }

    /**
     * Jaw shapes evaluated in the rotated frame, with noise still sampled at world coordinates.
     */
    private static double jaw(double x, double y, double z) {
        double qy = jawY(y, z), qz = jawZ(y, z);
        // Points outside the jaw's rotated bounding box return 99, far outside, so field() skips
        // them cheaply.
        if (qy < 34 || qy > 112 || qz < -104 || qz > 4 || Math.abs(x) > 46) return 99;
        double v = 99;
        if (qz < -20) {
            // t is a normalised horizontal radius of a horseshoe around the hinge; a measures
            // distance from the 0.9 ring in blocks and b height from qy 58, giving a flattened
            // tube of about 6 by 9 blocks.
            double t = Math.sqrt(sq(x / 36) + sq((qz - HZ) / 70));
            double a = (t - 0.9) * 70 / 6, b = (qy - 58) / 9;
            v = (Math.sqrt(a * a + b * b) - 1) * 6;
        }
        // Two mirrored hinge blobs joined with a hard min instead of a blend.
        for (int s = -1; s <= 1; s += 2) v = Math.min(v, ellipsoid(x, qy, qz, s * 33, 82, -24, 6, 22, 10));
        v = smin(v, ellipsoid(x, qy, qz, 0, 50, -90, 16, 9, 8), 5);
        v += (noise3(x, y, z, 9, 38) - 0.5) * 6 + (noise3(x, y, z, 4, 39) - 0.5) * 2;
        // Forcing at least 1 makes this slab of the right side (x > 18) empty however solid it
        // was, leaving a break in the jaw.
        if (x > 18 && qz > -52 + (noise3(x, y, z, 5, 40) - 0.5) * 8 && qz < -42) return Math.max(v, 1);   // broken gap
        return v;
    }

    /**
     * Teeth are placed only in empty cells, after field() has said the point is outside the skull.
     */
    private static boolean tooth(double x, double y, double z) {
        // upper row
        if (y > 64 && y < 80 && z < -50) {
            // Upper teeth stand where the normalised radius about (0, z -60) is between 0.8 and 1,
            // a band about 6 blocks deep.
            double t = Math.sqrt(sq(x / 32) + sq((z + 60) / 32));
            if (t > 0.8 && t < 1) {
                // Angle around the arch in slices of 0.1 radian; each slice index gets its own
                // length and presence from hashes.
                double ang = Math.atan2(x, -(z + 60)) / 0.1;
                int idx = (int) Math.floor(ang);
                double frac = ang - idx;
                // Tooth length ranges over 5..14 blocks, hanging down from y 79.
                double len = 5 + RealmNoise.hash(idx, 3L, 41L) * 9;
                // frac > 0.2 leaves a gap between neighbours, and about 14% of slices have no
                // tooth.
                if (frac > 0.2 && RealmNoise.hash(idx, 4L, 42L) > 0.14 && y > 79 - len)
                    return Math.abs(frac - 0.6) < 0.4 - 0.25 * (79 - y) / len;
            }
        }
        // lower row, in the jaw frame
        double qy = jawY(y, z), qz = jawZ(y, z);
        if (qy > 64 && qy < 76 && qz < -36) {
            // Lower teeth use the jaw's own horseshoe ring, 0.84..0.95 of its radius.
            double t = Math.sqrt(sq(x / 36) + sq((qz - HZ) / 70));
            if (t > 0.84 && t < 0.95) {
                // Finer slices of 0.08 radian, with lengths 3..9 growing upward from qy 65.
                double ang = Math.atan2(x, -(qz - HZ)) / 0.08;
                int idx = (int) Math.floor(ang);
                double frac = ang - idx;
                double len = 3 + RealmNoise.hash(idx, 5L, 43L) * 6;
                return frac > 0.25 && RealmNoise.hash(idx, 6L, 44L) > 0.2 && qy < 65 + len;
            }
        }
        return false;
    }

    /**
     * Round openings near the top of the cranium, their edges roughened by up to 4 blocks of
     * noise.
     */
    private static final double[][] HOLES = {{-22, 236, 34, 9}, {26, 232, -8, 7}};   // {x, y, z, radius}
    /**
     * Filled first thing in the static initializer; field() skips null entries, so calls made
     * before that still work.
     */
    private static final double[][] QUARRIES = new double[2][];

    /** Signed distance to the skull; negative is solid. */
    static double field(double x, double y, double z) {
        // Carving only ever raises v through max, so a point already more than 3 outside stays
        // outside and can return at once.
        double v = Math.min(body(x, y, z), jaw(x, y, z));
        if (v > 3) return v;
        // The +1 socket is carved only above y 124, leaving it solid at and below that level; the
        // -1 socket is carved at every height.
        if (y > 124) v = Math.max(v, -socket(x, y, z, 1));
        v = Math.max(v, -socket(x, y, z, -1));
        // A vertical slot centred on x = 0 whose half-width grows 0.28 per block downward: 1.5 at
        // y 122, about 7.7 at y 100.
        if (y > 96 && y < 122 && z < -70) {             // nasal opening
            double hw = 1.5 + (122 - y) * 0.28 + (noise3(x, y, z, 4, 45) - 0.5) * 3;
            v = Math.max(v, -(Math.abs(x) - hw));
        }
        // Two mirrored ellipsoid pairs carved out of the sides.
        for (int s = -1; s <= 1; s += 2) {
            v = Math.max(v, -ellipsoid(x, y, z, s * 46, 92, -50, 12, 15, 22));
            v = Math.max(v, -ellipsoid(x, y, z, s * 66, 136, -26, 10, 14, 20));
        }
        // A single central ellipsoid carved out low at the front.
        v = Math.max(v, -ellipsoid(x, y, z, 0, 80, -52, 26, 8, 30));
        // Carving the vault only above y 124 leaves the town floor level as the vault's bottom.
        if (y > 124) v = Math.max(v, -cavity(x, y, z));
        for (double[] h : HOLES) {
            double d = Math.sqrt(sq(x - h[0]) + sq(y - h[1]) + sq(z - h[2]));
            v = Math.max(v, -(d - h[3] - (noise3(x, y, z, 5, 46) - 0.5) * 8));
        }
        // quarries: stepped pits widening by 3.2 every 3 blocks up
        for (double[] q : QUARRIES) {
            if (q == null) continue;
            double k = y - (q[1] - 15);
            if (k >= 0 && y < q[1] + 14)
                v = Math.max(v, -(Math.hypot(x - q[0], z - q[2]) - (7 + Math.floor(k / 3) * 3.2)));
        }
        return v;
    }

    /**
     * Unit vector of (x, y, z); callers pass non-zero directions.
     */
    private static double[] norm3(double x, double y, double z) {
        double l = Math.sqrt(x * x + y * y + z * z);
        return new double[]{x / l, y / l, z / l};
    }

    /** Steps from the origin along d until the field turns empty (toEmpty) or solid; null if never. */
    private static double[] march(double ox, double oy, double oz, double[] d, boolean toEmpty, int max) {
        // Samples at whole multiples of d, so a unit d steps one block at a time; the first sample
        // is the origin itself.
        for (int i = 0; i < max; i++) {
            double x = ox + d[0] * i, y = oy + d[1] * i, z = oz + d[2] * i;
            double f = field(x, y, z);
            // Returns the first sample past the surface, not an interpolated crossing, so results
            // are accurate to about one step.
            if (toEmpty ? f > 0 : f < 0) return new double[]{x, y, z};
        }
        return null;
    }

    private static int topOfField(int x, int z) {
        // Scans cell centres from 254 down to 8 and returns the highest solid y, or -1 when the
        // column never touches the skull.
        for (int y = 254; y >= 8; y--) if (field(x + 0.5, y + 0.5, z + 0.5) < 0) return y;
        return -1;
    }

    private static int bottomOfField(int x, int z) {
        // Same scan upward, giving the lowest solid y, which the neck code uses as the underside.
        for (int y = 8; y <= 254; y++) if (field(x + 0.5, y + 0.5, z + 0.5) < 0) return y;
        return -1;
    }

    // =====================================================================
    //  Precomputed parts. Each exposes bounds and a block function.
    // =====================================================================

    private interface Shape { byte at(int x, int y, int z); }

    /**
     * Axis-aligned inclusive box with a block function; the constructor sorts each pair of
     * corners, so callers may pass them in either order.
     */
    private static final class Part {
        final int x0, y0, z0, x1, y1, z1;
        final Shape s;
        Part(int x0, int y0, int z0, int x1, int y1, int z1, Shape s) {
            this.x0 = Math.min(x0, x1); this.y0 = Math.min(y0, y1); this.z0 = Math.min(z0, z1);
            this.x1 = Math.max(x0, x1); this.y1 = Math.max(y0, y1); this.z1 = Math.max(z0, z1);
            this.s = s;
        }
        /**
         * Inclusive box intersection: boxes sharing a single face cell count as overlapping.
         */
        boolean overlaps(int ax0, int ay0, int az0, int ax1, int ay1, int az1) {
            return ax0 <= x1 && ax1 >= x0 && ay0 <= y1 && ay1 >= y0 && az0 <= z1 && az1 >= z0;
        }
    }

    /**
     * Kept in insertion order, which survives into the index, so where parts overlap the one added
     * earlier wins in code().
     */
    private static final List<Part> PARTS = new ArrayList<>();
    /**
     * Keyed by chunk column (x >> 4, z >> 4) packed with colKey; each array holds every part whose
     * box reaches into that chunk.
     */
    private static final Map<Long, Part[]> INDEX = new HashMap<>();
    /**
     * Keyed by block column; entry y - 8 holds the code for y 8..254, and 0 means no override.
     */
    private static final Map<Long, byte[]> VOX = new HashMap<>();   // per-column override, 247 y
    private static final List<int[]> DERRICKS = new ArrayList<>();  // {x, z, top}
    private static final List<double[]> DRILLS = new ArrayList<>();  // {x, y, z, dx, dy, dz} unit axis
    private static final List<int[]> CLIMBS = new ArrayList<>();     // {x, z, bottomY, tier}
    private static final List<int[]> HOMES = new ArrayList<>();      // {doorX, doorY, doorZ, outsideX, outsideZ, centreX, centreZ, tier}
    private static boolean homes;                       // current placement should register homes
    /**
     * These start values are a minimum area; index() only widens them.
     */
    private static int bx0 = -96, bx1 = 96, bz0 = -140, bz1 = 150; // placed-part bounds
    private static boolean muted;                       // placements are computed but not recorded
    /**
     * Lowest z reached by the eye rim samples; it starts at 0 and sizes the ring part's box.
     */
    private static double eyeRingZ;
    /**
     * z of the first solid cell behind the +1 socket, where the iris disc is centred.
     */
    private static int irisZ;
    /** Cable points skipped because their run crossed a keep-out: {x, y, z}. */
    private static final List<int[]> DROPPED_CABLES = new ArrayList<>();
    /**
     * Assigned at the very end of the static initializer, after index(), so columns are only ever
     * built from the finished layout.
     */
    private static final ThreadLocal<Col> COL;

    /**
     * x fills the upper 32 bits and z's unsigned bits the lower 32; the shifted x has zero low
     * bits, so XOR acts as OR. x = -1, z = 5 gives 0xFFFFFFFF00000005; index() decodes with >> 32
     * and an int cast.
     */
    private static long colKey(int x, int z) { return ((long) x << 32) ^ (z & 0xffffffffL); }

    /**
     * The Part is returned even when muted, so a muted placement runs the same code path but
     * leaves nothing behind.
     */
    private static Part add(int x0, int y0, int z0, int x1, int y1, int z1, Shape s) {
        Part p = new Part(x0, y0, z0, x1, y1, z1, s);
        if (!muted) PARTS.add(p);
        return p;
    }

    /**
     * First write wins: a later override never replaces an earlier one in the same cell, and
     * heights outside 8..254 are dropped.
     */
    private static void vox(int x, int y, int z, byte b) {
        if (y < 8 || y > 254 || muted) return;
        // A column's array is created on its first write, so VOX only holds columns that received
        // some override.
        byte[] col = VOX.computeIfAbsent(colKey(x, z), k -> new byte[247]);
        if (col[y - 8] == 0) col[y - 8] = b;
    }

    /** Whether a footprint overlaps the reserved plot rectangle. */
    private static boolean inPlot(int x0, int z0, int x1, int z1, int y0) {
        // Same rectangle as PX0..PZ1, with y0 <= 172 meaning the footprint starts at or below the
        // plot's top.
        return x0 <= 19 && x1 >= -19 && z0 <= 58 && z1 >= 16 && y0 <= 172;
    }

    /**
     * Linear scan over every part placed so far; column overrides such as signs and masts are not
     * checked.
     */
    private static boolean overlapsAny(int x0, int y0, int z0, int x1, int y1, int z1) {
        for (Part p : PARTS) if (p.overlaps(x0, y0, z0, x1, y1, z1)) return true;
        return false;
    }

    // ---- building vocabulary ----

    /** A box building; style picks the facade, door the side (0 -x, 1 +x, 2 -z, 3 +z, -1 none). */
    private static Part shack(int x0, int y0, int z0, int w, int h, int d, int style, int col, int door, long seed) {
        // w, h and d are sizes, so the inclusive far corners are start + size - 1.
        int x1 = x0 + w - 1, y1 = y0 + h - 1, z1 = z0 + d - 1;
        Part p = add(x0, y0, z0, x1, y1, z1, (x, y, z) -> shackAt(x, y, z, x0, y0, z0, x1, y1, z1, style, col, door, seed));
        // The awning sits one block outside the door wall, one layer below the roof, and only
        // style 3 gets one.
        if (style == 3 && door >= 0) {              // striped awning on the door side
            int ay = y1 - 1;
            // Doors 0 and 1 face along x, so their awning runs along z, alternating two codes per
            // block.
            if (door <= 1) {
                int ax = door == 0 ? x0 - 1 : x1 + 1;
                add(ax, ay, z0, ax, ay, z1, (x, y, z) -> Math.floorMod(z, 2) == 0 ? (byte) 31 : (byte) 43);
            } else {
                int az = door == 2 ? z0 - 1 : z1 + 1;
                add(x0, ay, az, x1, ay, az, (x, y, z) -> Math.floorMod(x, 2) == 0 ? (byte) 31 : (byte) 43);
            }
        }
        return p;
    }

    private static byte shackAt(int x, int y, int z, int x0, int y0, int z0, int x1, int y1, int z1,
                                int style, int col, int door, long seed) {
        // k is the layer above the building's floor and h its top layer, so k == 0 is the floor
        // and k == h the roof.
        int k = y - y0, h = y1 - y0;
        int c = Math.floorMod(col, CONT.length), n = Math.floorMod(col, NEONC.length);
        boolean wx = x == x0 || x == x1, wz = z == z0 || z == z1;
        boolean wall = wx || wz, corner = wx && wz;
        // Style 3 gets a uniform floor; the others a two-code checkerboard.
        if (k == 0) return style == 3 ? (byte) 39 : (Math.floorMod(x + z, 2) == 0 ? (byte) 18 : (byte) 19);
        if (k == h) {
            // Roof corners get the light colour, the roof's edge cells trim, and its inside a
            // fill.
            if (wall) return corner ? LIGHTC[n] : (style == 1 ? CONT[c][1] : NEONC[n]);
            return style == 1 ? CONT[c][0] : (byte) 20;
        }
        // Picks the wall on the door side; with door -1 every test is false, so the building has
        // no front.
        boolean front = door == 0 ? x == x0 : door == 1 ? x == x1 : door == 2 ? z == z0 : door == 3 && z == z1;
        if (!wall) {
            // One lamp in the centre, one layer below the roof.
            if (k == h - 1 && x == (x0 + x1) / 2 && z == (z0 + z1) / 2) return 42;
            // The interior row next to the wall opposite the door.
            boolean back = door == 0 ? x == x1 - 1 : door == 1 ? x == x0 + 1 : door == 2 ? z == z1 - 1 : z == z0 + 1;
            if (style == 3 && k == 1 && back) {     // shop equipment along the back wall
                double g = h3(x, y, z, seed);
                return g < 0.3 ? (byte) 95 : g < 0.55 ? (byte) 94 : g < 0.75 ? (byte) 93 : (byte) 1;
            }
            // Interior cells all return code 1 except the lamp and shop equipment.
            return 1;
        }
        // Style 3 fronts are open: counter code at k 1, neon at k h-1, code 1 between them.
        if (style == 3 && front && !corner) {       // open shop front
            if (k == 1) return 39;
            return k == h - 1 ? NEONC[n] : (byte) 1;
        }
        // along is the offset from the middle of the door wall and span that wall's length minus
        // one.
        int along = door <= 1 ? z - (z0 + z1) / 2 : x - (x0 + x1) / 2;
        int span = door <= 1 ? z1 - z0 : x1 - x0;
        // Door height is at most 3 and lower for short buildings: h = 5 gives 2.
        int dh = Math.min(3, h - 3);
        // Example: a door wall from z 0 to 6 has middle 3 and span 6, so the doorway is z 3 and 4;
        // a span of 4 gives only z 2.
        if (front && !corner && (along == 0 || (along == 1 && span >= 6))) {   // doorway, two wide on long walls
            if (k <= dh) return 1;
            if (k == dh + 1) return LIGHTC[n];    // lintel
        }
        if (corner) return style == 1 ? (byte) 20 : (byte) 29;
        switch (style) {
            case 1: {      // container ribs
                // On walls facing z ribs alternate with x, on walls facing x with z, so ribs
                // always run vertically.
                int rib = wz && !wx ? x : z;
                return Math.floorMod(rib, 2) == 0 ? CONT[c][0] : CONT[c][1];
            }
            case 2: {      // patchwork metal with scattered windows
                // Every fourth layer starting at k 2 may hold windows, decided per pair of cells
                // along x + z.
                if (k % 4 == 2 && h3(Math.floorDiv(x + z, 2), y, 0, seed + 1) < 0.5) return GLASSC[n];
                double g = h3(Math.floorDiv(x + z, 2), Math.floorDiv(y, 2), 7, seed);
                return g < 0.2 ? COPPER : g < 0.4 ? COPPER_W : g < 0.6 ? T_BROWN
                        : g < 0.75 ? T_GRAY : g < 0.9 ? (byte) 20 : CRACKED;
            }
            default: {     // window bands
                if (k % 3 == 2) return GLASSC[n];
                return Math.floorMod(x + y + z, 7) == 0 ? ANDESITE : (byte) 20;
            }
        }
    }

    /** Flat neon sign written into the column overrides. */
    private static void sign(int x0, int y0, int z0, boolean alongX, int len, int hgt, int col, long seed) {
        // Writes a vertical panel in the plane x = x0 or z = z0 through vox(), so it never
        // replaces an earlier override and writes nothing while muted.
        int n = Math.floorMod(col, NEONC.length);
        for (int i = 0; i < len; i++) for (int j = 0; j < hgt; j++) {
            int x = alongX ? x0 + i : x0, z = alongX ? z0 : z0 + i, y = y0 + j;
            boolean edge = i == 0 || j == 0 || i == len - 1 || j == hgt - 1;
            // Edges take the neon colour; inside, the hash picks light or code 20 per cell, giving
            // a pattern fixed by seed.
            byte b = edge ? NEONC[n] : (h3(i, j, 0, seed) < 0.5 ? LIGHTC[n] : (byte) 20);
            vox(x, y, z, b);
        }
    }

    /** Roof clutter: a rod mast, a campfire, a sign. */
    private static void roof(int x0, int z0, int x1, int z1, int top, int col, Random r) {
        // The mast appears on two thirds of roofs, in a random corner set in one cell from the
        // edge, 2..5 blocks tall with a cap block above.
        if (r.nextInt(3) > 0) {
            int ax = r.nextBoolean() ? x0 + 1 : x1 - 1, az = r.nextBoolean() ? z0 + 1 : z1 - 1;
            int hgt = 2 + r.nextInt(4);
            for (int i = 1; i <= hgt; i++) vox(ax, top + i, az, ROD);
            vox(ax, top + hgt + 1, az, (byte) 50);
        }
        if (r.nextInt(3) == 0) vox((x0 + x1) / 2, top + 1, (z0 + z1) / 2, CAMPFIRE);
        // A sign only on roofs whose longer side spans at least 5, running along that side and at
        // most 6 long.
        if (r.nextInt(2) == 0 && Math.max(x1 - x0, z1 - z0) >= 5) {
            boolean ax = x1 - x0 >= z1 - z0;
            int len = Math.min(6, (ax ? x1 - x0 : z1 - z0) - 1);
            // Passes col + 1, so the roof sign's colour differs from the building below.
            sign(ax ? x0 + 1 : (x0 + x1) / 2, top + 1, ax ? (z0 + z1) / 2 : z0 + 1,
                    ax, len, 3, col + 1, r.nextLong());
        }
    }

    /** Stacks levels of shacks; upper levels shift by up to a block. */
    private static void stack(int x0, int y0, int z0, int w, int d, int levels, int door, Random r) {
        // Draws per level come in a fixed order: style, height, colour, then offsets from the
        // second level on, then the shack's seed, then the blade-sign coin on the ground level.
        int y = y0;
        for (int l = 0; l < levels; l++) {
            // Ground floors use style 0..2; upper floors 1 or 2, minus 1 on a one-in-three chance,
            // so also 0..2.
            int style = l == 0 ? r.nextInt(3) : 1 + r.nextInt(2) - (r.nextInt(3) == 0 ? 1 : 0);
            int h = l == 0 ? 6 + r.nextInt(2) : 5;
            int col = r.nextInt(7);
            int ox = l == 0 ? 0 : r.nextInt(3) - 1, oz = l == 0 ? 0 : r.nextInt(3) - 1;
            shack(x0 + ox, y, z0 + oz, w, h, d, style, col, l == 0 ? door : -1, r.nextLong());
            // Only ground floors with a door register a home, and only while homes is set.
            if (l == 0 && door >= 0 && homes && !muted) home(x0, y, z0, x0 + w - 1, z0 + d - 1, door);
            if (l == 0 && door >= 0 && r.nextBoolean()) bladeSign(x0, y, z0, x0 + w - 1, z0 + d - 1, door, col, r);
            y += h - 1;                       // next floor's foot shares this layer
            // After the increment y is the top level's roof layer, so roof clutter starts one
            // above it.
            if (l == levels - 1) roof(x0 + ox, z0 + oz, x0 + ox + w - 1, z0 + oz + d - 1, y, col, r);
        }
    }

    // ---- residences ----

    private static void home(int x0, int y0, int z0, int x1, int z1, int door) {
        // Unknown heights give tier 0, so homes registered off a tier deck report tier 0.
        int t = tierIndex(y0);
        int mx = (x0 + x1) / 2, mz = (z0 + z1) / 2;
        // mx, mz are floor midpoints for the door cell; cx, cz round up for the centre. For x0 =
        // 10, x1 = 15, mx = 12 and cx = 13.
        int cx = (x0 + x1 + 1) / 2, cz = (z0 + z1 + 1) / 2;
        int[] spot;
        switch (door) {
            // The door cell sits in the wall one layer above the floor, with the outside cell one
            // step beyond it.
            case 0: spot = new int[]{x0, y0 + 1, mz, x0 - 1, mz, cx, cz, t}; break;
            case 1: spot = new int[]{x1, y0 + 1, mz, x1 + 1, mz, cx, cz, t}; break;
            case 2: spot = new int[]{mx, y0 + 1, z0, mx, z0 - 1, cx, cz, t}; break;
            default: spot = new int[]{mx, y0 + 1, z1, mx, z1 + 1, cx, cz, t}; break;
        }
        HOMES.add(spot);
    }

    /** Registered homes: {doorX, doorY, doorZ, outsideX, outsideZ, centreX, centreZ, tier}. */
    public static List<int[]> homes() { return Collections.unmodifiableList(HOMES); }

    /** Small sign beside the door side. */
    private static void bladeSign(int x0, int y0, int z0, int x1, int z1, int door, int col, Random r) {
        // A 3 wide, 4 tall panel starting four layers above the floor, just outside the building:
        // for door 0 it spans x0-3..x0-1, for door 1 x1+1..x1+3, and for doors 2 and 3 it runs
        // along z.
        int y = y0 + 4;
        switch (door) {
            case 0: sign(x0 - 3, y, z0 + 1, true, 3, 4, col, r.nextLong()); break;
            case 1: sign(x1 + 1, y, z0 + 1, true, 3, 4, col, r.nextLong()); break;
            case 2: sign(x0 + 1, y, z0 - 3, false, 3, 4, col, r.nextLong()); break;
            default: sign(x0 + 1, y, z1 + 1, false, 3, 4, col, r.nextLong()); break;
        }
    }

    /**
     * Casino shell: the east doorway, the sign panel above it and the step
     * outside; everything else comes from CasinoInterior.
     * @param top height of the sign panel above the floor
     */
    private static byte casino(int x, int y, int z, int x0, int z0, int x1, int z1, int top) {
        // k is the height above the town floor at 124 and mid the door's z; this method only
        // decides the two columns east of x1 and hands everything else to CasinoInterior.
        int k = y - 124, mid = 22;
        if (x == x1 + 1) {                                // east wall: the door
            // The doorway is 5 wide (z 20..24) and 5 high; cells inside it return 0, the posts at
            // |z - mid| == 2 and the lintel at k 5 return 32.
            boolean door = z >= mid - 2 && z <= mid + 2;
            if (door && k <= 5) {
                if (k == 0) return 31;
                return Math.abs(z - mid) != 2 && k != 5 ? (byte) 0 : (byte) 32;
            }
            // sign panel over the door
            if (k >= 9 && k <= top - 2 && z >= mid - 13 && z <= mid + 13) {
                boolean edge = k == 9 || k == top - 2 || z == mid - 13 || z == mid + 13;
                return edge ? (byte) 32 : (byte) 20;
            }
            return 0;
        }
        // One column further east: a 3-wide step at floor level, everything else empty.
        if (x == x1 + 2) return k == 0 && Math.abs(z - mid) <= 1 ? (byte) 31 : (byte) 0;
        return CasinoInterior.at(x, y, z);
    }

    // ---- the rig above the vault ----

    private static byte rig(int x, int y, int z) {
        // Centred on the vault axis x = 0, z = 22.
        int dx = x, dz = z - 22;
        double r = Math.hypot(dx, dz);
        if (y >= 184 && y <= 206) {
            // The tower shell lies between radius 5.3 and 6.5, striped by y mod 4, with neon and
            // glass colours stepping every 4 layers.
            if (r <= 6.5 && r > 5.3) {
                int b = Math.floorMod(y, 4);
                return b == 0 ? NEONC[Math.floorMod(y / 4, 6)]
                        : b == 2 ? GLASSC[Math.floorMod(y / 4 + 1, 6)] : (byte) 20;
            }
            if (r <= 5.3 && (y == 184 || y == 206)) return 20;
            if (y == 196 && r > 6.5 && r < 8.6) // ring at mid height
                return Math.floorMod(Math.round(Math.atan2(dz, dx) * 8), 2) == 0 ? (byte) 12 : (byte) 20;
            return 0;
        }
        if (y >= 172 && y < 184) {              // cone widening upward
            // The cone's radius grows 0.5 per block, 5 blocks at y 182.
            double rr = (y - 172) * 0.5;
            if (r <= rr) return y <= 174 ? (byte) 14 : (y % 3 == 0 ? (byte) 13 : (byte) 20);
            return 0;
        }
        if (y > 206 && (Math.abs(dx) == 4 && dz == 0 || dx == 0 && Math.abs(dz) == 4)) {   // hangers up to the roof
            // Four hangers at distance 4 on the axes rise above the tower only while inside the
            // vault, so each stops at the roof.
            return cavity(x + 0.5, y + 0.5, z + 0.5) < 0 ? (byte) 40 : (byte) 0;
        }
        return 0;
    }

    // ---- landing pad: deck, rim lights, inner ring ----

    private static byte pad(int x, int y, int z, double r) {
        // The pad has two layers: y 123 is the underside, y 124 the deck.
        if (y < 124) return r > 11 ? (byte) 30 : (byte) 29;
        if (r > 11.5) {
            double a = Math.atan2(z + 0.5 - PADZ, x + 0.5 - PADX);
            // The rim beyond radius 11.5 is cut into 32 angular cells, lit on even ones.
            int seg = (int) Math.floor((a + Math.PI) / (2 * Math.PI) * 32);
            return seg % 2 == 0 ? (byte) 14 : (byte) 20;                // rim light on alternate cells
        }
        if (r > 6 && r < 7) return 37;                        // inner ring
        if (r < 1.6) return 14;
        return Math.floorMod(x + z, 2) == 0 ? (byte) 36 : GRATE;
    }

    // ---- drop shaft hub ----

    private static byte hub(int x, int y, int z, double r) {
        // k counts up from the town floor; the part's box starts at y 125, so k runs 1..13.
        int k = y - 124;
        if (k == 13) return r < 3.5 ? (byte) 17 : (byte) 0;
        // k 12 is the roof disc out to radius 7, with a lit ring between 3.5 and 4.5; k 13 is a
        // small cap.
        if (k == 12) return r <= 7 ? (r > 6 ? (byte) 24 : (r > 3.5 && r < 4.5 ? (byte) 14 : (byte) 19)) : (byte) 0;
        if (r < 5.5 || r > 7) return 0;                     // only the ring wall
        // A 5-wide doorway (x 22..26) through the ring wall, with code 14 at its top layer k 5.
        if (Math.abs(x - 24) <= 2 && k <= 5) // doorway
            return k == 5 ? (byte) 14 : (byte) 1;
        // The wall repeats a three-code band every four layers.
        if (k % 4 == 3) return 17;
        if (k % 4 == 0) return 19; return 20;
    }

    // =====================================================================
    //  The spec of the place, built once.
    // =====================================================================

    static {
        // Every random choice below comes from this one generator in source order.
        Random r = new Random(1406);

        // quarry centres on the cranium surface
        double[][] qd = {{0.62, 0.62, 0.32}, {-0.55, 0.55, 0.6}};
        for (int i = 0; i < 2; i++) {
            // Quarry centres lie on the cranium ellipsoid's surface along two upward directions,
            // then 4 blocks lower.
            double[] d = norm3(qd[i][0], qd[i][1], qd[i][2]);
            QUARRIES[i] = new double[]{d[0] * CRX, CCY + d[1] * CRY - 4, CCZ + d[2] * CRZ};
        }

        // ---- landing pad and hub ----
        add((int) Math.floor(PADX - PADR), 123, (int) Math.floor(PADZ - PADR),
                (int) Math.ceil(PADX + PADR), 124, (int) Math.ceil(PADZ + PADR),
                (x, y, z) -> {
                    // The box is square; cells outside the disc return 0 so parts behind the pad
                    // can still show.
                    double pr = Math.hypot(x + 0.5 - PADX, z + 0.5 - PADZ);
                    return pr <= PADR ? pad(x, y, z, pr) : (byte) 0;   // outside the disc is empty
                });
        // The hub box spans the ring's radius 7 around (24.5, -71.5) and the 13 layers above the
        // floor.
        add(17, 125, -79, 32, 137, -64,
                (x, y, z) -> hub(x, y, z, Math.hypot(x + 0.5 - HUBX, z + 0.5 - HUBZ)));

        // struts under the pad
        double[][] struts = {{15, 123, -110, 17, 96, -88}, {34, 123, -110, 32, 96, -88},
                {24.5, 123, -115, 24.5, 90, -92}, {24.5, 123, -92, 24.5, 108, -84}};
        // Each strut is a 1.3-radius capsule from the pad underside down to its lower end, boxed
        // with a 2-block margin and banded every 6 layers.
        for (double[] st : struts)
            add((int) Math.min(st[0], st[3]) - 2, (int) st[4] - 2, (int) Math.min(st[2], st[5]) - 2,
                    (int) Math.max(st[0], st[3]) + 2, (int) st[1], (int) Math.max(st[2], st[5]) + 2,
                    (x, y, z) -> {
                        double d = capsule(x + 0.5, y + 0.5, z + 0.5, st[0], st[1], st[2], st[3], st[4], st[5], 1.3);
                        return d < 0 ? (Math.floorMod(y, 6) == 0 ? (byte) 12 : (byte) 29) : (byte) 0;
                    });

        // A ship parked behind the pad, heading along -x.
        ship(24, 128, -129, 1, -1);
        // ---- the eye: a ring following the socket rim, and the iris behind it ----
        double[] ringZ = new double[64];
        // Starts at 0 so the minimum over the rim samples is never above 0.
        eyeRingZ = 0;
        for (int i = 0; i < 64; i++) {
            double a = (i + 0.5) / 64 * Math.PI * 2;
            // 64 sample points on a circle of radius 20.5 around the +1 socket centre (x 24, y
            // SY).
            double px = 24 + Math.cos(a) * 20.5;
            double py = SY + Math.sin(a) * 20.5;
            // Marches in +z from z -160 to the first solid cell; a miss gives -84, and hits are
            // clamped to no further forward than -104.
            double[] rim = march(px, py, -160, new double[]{0, 0, 1}, false, 130);
            ringZ[i] = rim == null ? -84 : Math.max(rim[2], -104);
            eyeRingZ = Math.min(eyeRingZ, ringZ[i]);
        }
        // From inside the socket forward to its back wall; a miss gives -52.
        double[] back = march(24, 140, -78, new double[]{0, 0, 1}, false, 60);
        irisZ = back == null ? -52 : (int) Math.floor(back[2]);      // back wall of the socket
        add(-1, 106, (int) eyeRingZ - 4, 49, 156, -40, (x, y, z) -> {
            double px = x + 0.5 - 24, py = y + 0.5 - SY, rr = Math.hypot(px, py);
            double a = Math.atan2(py, px);
            // Maps the point's angle to the rim sample covering it; sample i sits in the middle of
            // its 1/64 turn, so the ring follows the socket edge in depth.
            double pz = z + 0.5 - ringZ[Math.floorMod((int) Math.floor((a + Math.PI * 2) / (Math.PI * 2) * 64), 64)];
            // striped ring on the rim
            if (Math.hypot(rr - 19, pz) < 2.2) return Math.floorMod((int) Math.floor((a + Math.PI) / (Math.PI * 2) * 40), 2) == 0 ? (byte) 14 : (byte) 22;
            // dotted outer ring
            if (Math.hypot(rr - 22.5, pz + 1) < 0.9) return Math.floorMod((int) Math.floor((a + Math.PI) / (Math.PI * 2) * 56), 2) == 0 ? (byte) 14 : (byte) 0;
            return 0;
        });
        // the iris disc on the socket's back wall
        int iz = irisZ;
        add(15, 132, iz - 1, 33, 150, iz + 1, (x, y, z) -> {
            // The disc is centred at (24.5, 141.5) with radius 8.5, in layers iz-1..iz+1, where iz
            // is the first solid cell and larger z is deeper.
            double rr = Math.hypot(x + 0.5 - 24.5, y + 0.5 - 141.5);
            double a = Math.atan2(y + 0.5 - 141.5, x + 0.5 - 24.5);
            if (rr > 8.5) return 0;
            // The deepest layer is solid backing; the surface layer carries the rings; the front
            // layer holds only the lit centre below radius 1.8.
            if (z == iz + 1) return rr < 4.5 ? (byte) 14 : (byte) 20;
            if (rr < 1.8) return 14;
            if (rr < 4.5) return z == iz ? (byte) 17 : (byte) 0;
            if (rr < 5.5) return z == iz ? (byte) 20 : (byte) 0;
            if (rr < 7.2) return z == iz ? (Math.floorMod((int) Math.floor((a + Math.PI) / (Math.PI * 2) * 24), 2) == 0 ? (byte) 14 : (byte) 22) : (byte) 0;
            return z == iz ? (byte) 20 : (byte) 0;
        });
        // Three more parked ships; the last faces +x.
        ship(0, 56, -112, 0, -1);
        ship(-118, 176, -60, 0, -1);
        ship(104, 92, -150, 1, 1);
        // scaffold climbs from the town floor up to each tier
        climb(-40, -26, 125, T1, TIER_W[0]);
        climb(40, -26, 125, T1, TIER_W[0]);
        climb(-28, 40, 125, T1, TIER_W[0]);
        climb(28, 40, 125, T1, TIER_W[0]);
        climb(-0.3, -1, 139, T2, TIER_W[1]);
        climb(0.3, 1, 139, T2, TIER_W[1]);
        climb(-1, 0.5, 155, T3, TIER_W[2]);
        climb(1, -0.5, 155, T3, TIER_W[2]);
        // Three shops east of the tunnel, doors facing +x, each with a 3 by 3 sign at z offset 2.
        for (int i = 0; i < 3; i++) {
            shack(14, 124, -26 + i * 6, 7, 6, 5, 3, i * 2 + 1, 1, r.nextLong());
            sign(13, 130, -26 + i * 6 + 2, true, 3, 3, i + 3, r.nextLong());
        }
        for (int i = 0; i < 2; i++)
            shack(28, 124, -18 + i * 6, 6, 6, 5, 3, i * 3, 0, r.nextLong());
        // A large ground building with a container storey; the campfires at y 135 and the sign sit
        // just above that storey's roof at 134.
        shack(-6, 124, -37, 16, 7, 10, 0, 3, 3, r.nextLong());
        shack(-5, 130, -36, 14, 5, 8, 1, 1, -1, r.nextLong());
        vox(-1, 135, -33, CAMPFIRE);
        vox(4, 135, -31, CAMPFIRE);
        sign(-4, 135, -32, true, 10, 4, 0, r.nextLong());
        for (int i = 0; i < 3; i++)
            shack(-6 + i * 6, 124, -21, 5, 6, 5, 3, i + 2, 3, r.nextLong());
        // JemiahInterior decides every cell of this box.
        add(-37, 124, -46, -6, 138, -4, JemiahInterior::at);     // Jemiah's
        // The casino box reaches x -25 so the door wall (x -26) and the step (x -25) east of x1 =
        // -27 fall inside it.
        add(-49, 124, 0, -25, 146, 44, (x, y, z) -> casino(x, y, z, -49, 0, -27, 44, 22));
        // muted: consumes the same random draws without placing anything
        muted = true;
        stack(-40, 124, 37, 12, 10, 2, 1, r);
        muted = false;
        stack(-40, 124, 49, 12, 9, 2, 1, r);
        // Lots every 6 blocks from z 2 while z + 4 <= 56, giving nine lots in two rows; both rows
        // open west onto the streets at x 20..24 and 30..33.
        int z = 2, i = 0;
        while (z + 4 <= 56) {
            shack(25, 124, z, 5, 6, 5, 3, i, 0, r.nextLong());
            shack(34, 124, z, 5, 6, 5, 3, i + 3, 0, r.nextLong());
            if (i % 2 == 0) {                                     // second floors on every other lot
                // Second floors on the even lots start at y 129, sharing the ground floor's roof
                // layer; their roof layer is 133.
                shack(34, 129, z, 5, 5, 5, 1, r.nextInt(7), -1, r.nextLong());
                roof(34, z, 38, z + 4, 133, i, r);
            }
            z += 6;
            i++;
        }
        // two three-level container towers
        for (int[] c : new int[][]{{-17, 66, 1}, {11, 66, 0}}) {
            for (int l = 0; l < 3; l++) shack(c[0], 124 + l * 5, c[1], 6, 5, 10, 1, r.nextInt(7),
                    l == 0 ? c[2] : -1, r.nextLong());
            roof(c[0], c[1], c[0] + 5, c[1] + 9, 138, 2, r);
        }
        // Fixed seed 77 instead of a draw; the sign spans x -12..12, y 140..146.
        sign(-12, 140, 1, true, 25, 7, 1, 77);

        // Two lines rising from just above the sign's top edge (146) to 153.
        for (int x : new int[]{-11, 11})
            for (int y = 147; y < 154; y++)
                vox(x, y, 1, (byte) 40);
        // Only the tier rings register homes.
        homes = true;
        // each tier gets a ring of buildings against its wall
        for (int tier = 0; tier < 3; tier++) {
            int t = TIERS[tier], w = TIER_W[tier];
            // 34 placements per tier, each tier's ring turned 4 degrees from the one below.
            for (double a = 0; a < 360; a += 360 / 34.0) {
                double ca = Math.cos(Math.toRadians(a + tier * 4)), sa = Math.sin(Math.toRadians(a + tier * 4));
                // A wall point at deck height + 1.5 less than 2 blocks from the vault wall.
                double[] p = wallPoint(ca, sa, t + 1.5, 2.0);
                if (p == null) continue;
                int sw = 5 + r.nextInt(2), sd = 5 + r.nextInt(2);
                // A 5 or 6 block footprint centred on the wall point.
                int xx0 = (int) Math.floor(p[0]) - sw / 2, zz0 = (int) Math.floor(p[2]) - sd / 2;
                int xx1 = xx0 + sw - 1, zz1 = zz0 + sd - 1;
                boolean ok = true;
                for (int[] c : new int[][]{{xx0, zz0}, {xx1, zz0}, {xx0, zz1}, {xx1, zz1}})
                    if (cavity(c[0] + 0.5, t + 1.5, c[1] + 0.5) < -(w - 2.5)) ok = false;
                // Keeps 4 blocks clear of any climb whose column reaches this tier.
                for (int[] c : CLIMBS)
                    if (c[0] >= xx0 - 4 && c[0] <= xx1 + 4 && c[1] >= zz0 - 4 && c[1] <= zz1 + 4
                            && c[3] >= t - 1 && c[2] <= t + 2) ok = false;
                if (tier == 1 && zz0 <= 6 && zz1 >= -4) ok = false;           // keep the tier bridge ends clear
                if (tier == 2 && zz0 <= -12 && zz1 >= -20) ok = false;
                // Checks the first storey's 6 layers against all parts so far.
                if (!ok || overlapsAny(xx0, t + 1, zz0, xx1, t + 6, zz1)) continue;
                double dx = -p[0], dz = 22 - p[2];
                // The door faces the vault axis on the dominant axis: a wall point at (30, z 22)
                // has dx -30, giving door 0 on the -x side.
                int door = Math.abs(dx) > Math.abs(dz) ? (dx > 0 ? 1 : 0) : (dz > 0 ? 3 : 2);
                // 1..3 storeys on tiers 1 and 2, 1..2 on the top tier.
                stack(xx0, t, zz0, sw, sd, 1 + r.nextInt(tier == 2 ? 2 : 3), door, r);
            }
        }

        homes = false;
        // The rig's box covers its cone from y 172 and its hangers up to 236.
        add(-9, 170, 13, 9, 236, 31, KnowhereCity::rig);
        // cables strung across the vault between wall points
        for (int n = 0; n < 22; n++) {
            // The second end is 0.6π to 1.4π around from the first, so cables cross the vault;
            // heights 144..204, the other end differing by a Gaussian of spread 8.
            double a1 = r.nextDouble() * Math.PI * 2, a2 = a1 + Math.PI * (0.6 + r.nextDouble() * 0.8);
            double y1 = 144 + r.nextDouble() * 60, y2 = y1 + r.nextGaussian() * 8;
            double[] p1 = wallPoint(Math.cos(a1), Math.sin(a1), y1, 0.5);
            double[] p2 = wallPoint(Math.cos(a2), Math.sin(a2), y2, 0.5);
            // Draws happen even when a wall point is missing, so a skipped cable keeps later
            // placements unchanged.
            if (p1 != null && p2 != null)
                cable(p1[0], p1[1], p1[2], p2[0], p2[1], p2[2], 4 + r.nextDouble() * 9);
        }

        // ---- outside: outposts on the skull's flanks and the neck ----
        outpost(-1, 0.1, 150, 8, 4, false, r);
        outpost(-1, -0.35, 112, 7, 2, true, r);
        outpost(0.1, 1, 136, 9, 4, true, r);
        outpost(0.8, 0.6, 186, 7, 3, false, r);
        outpost(1, 0.15, 168, 6, 3, false, r);
        outpost(-0.6, 0.8, 204, 6, 3, false, r);
        outpost(-0.7, 0.7, 120, 6, 2, false, r);
        // Neck clutter draws from the same generator, after every outpost.
        neck(r);

        // ---- derricks, beacon posts and drills on the outer surface ----
        for (int[] c : new int[][]{{-40, 40}, {36, 70}, {44, 0}, {-46, -6}, {12, 98}, {-30, 96}}) {
            // Derricks stand on the highest solid cell; one is only kept if its 17 added layers
            // plus margin stay below 254.
            int top = topOfField(c[0], c[1]);
            if (top > 0 && top + 18 < 254) DERRICKS.add(new int[]{c[0], c[1], top});
        }
        for (int[] c : new int[][]{{30, 20}, {-30, 70}, {4, -30}}) {
            int top = topOfField(c[0], c[1]);
            if (top <= 0 || top + 3 > 254) continue;
            // A 3 by 3 base one above the surface with a beacon and one more block stacked on its
            // centre.
            for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++)
                vox(c[0] + dx, top + 1, c[1] + dz, IRON);   // beacon base
            vox(c[0], top + 2, c[1], BEACON);
            vox(c[0], top + 3, c[1], (byte) 26);
        }
        for (double[] d0 : new double[][]{{1, 0.15, 0.25}, {-1, 0.3, -0.05}, {0.35, -0.1, 1},
                {-0.75, 0.05, 0.7}, {0.9, -0.35, 0.5}, {-0.4, 0.8, 0.3}}) {
            double[] d = norm3(d0[0], d0[1], d0[2]);
            // Starts 160 blocks out from the cranium centre and marches inward to the first solid
            // cell; the stored axis is the outward unit direction.
            double[] s = march(d[0] * 160, CCY + d[1] * 160, CCZ + d[2] * 160,
                    new double[]{-d[0], -d[1], -d[2]}, false, 160);
            if (s != null) DRILLS.add(new double[]{s[0], s[1], s[2], d[0], d[1], d[2]});
        }
        for (double[] dr : DRILLS) {
            int m = 18;
            // A ±18 box covers the drill's reach along its axis (-3..16) and its radius up to 8
            // from any direction.
            add((int) dr[0] - m, (int) dr[1] - m, (int) dr[2] - m,
                    (int) dr[0] + m, (int) dr[1] + m, (int) dr[2] + m,
                    (ux, uy, uz) -> drill(ux + 0.5, uy + 0.5, uz + 0.5, dr));
        }

        // ---- pipes hugging the skin between two surface points ----
        for (double[] pp : new double[][]{{-1, 0.4, 0.2, 0.1}, {1, 0.5, 0.6, 0}, {-0.3, 0.6, 1, 0.4}}) {
            double[] d1 = norm3(pp[0], pp[1], pp[2]);
            // The second end is the first direction shifted downward and scaled, so each pipe runs
            // down the skin.
            double[] d2 = norm3(pp[0] * 0.6 + pp[3], pp[1] - 0.7, pp[2] * 0.8);
            double[] a = march(d1[0] * 160, CCY + d1[1] * 160, CCZ + d1[2] * 160,
                    new double[]{-d1[0], -d1[1], -d1[2]}, false, 160);
            double[] b = march(d2[0] * 160, CCY + d2[1] * 160, CCZ + d2[2] * 160,
                    new double[]{-d2[0], -d2[1], -d2[2]}, false, 160);
            if (a == null || b == null) continue;
            int steps = 24;
            for (int seg = 0; seg < steps; seg++) {
                double t0 = (double) seg / steps, t1 = (double) (seg + 1) / steps;
                // Each of 24 segment ends is pushed onto the surface plus 1.2, so a pipe follows
                // the skull's curve instead of cutting through.
                double[] p0 = surfaceOut(a, b, t0), p1 = surfaceOut(a, b, t1);
                if (p0 == null || p1 == null) continue;
                // Effectively final copies for the lambda below.
                final double[] q0 = p0;
                final double[] q1 = p1;
                // Every fourth segment gets a flange: a 2.2-radius ball at its start, limited to
                // within 0.7 of the pipe.
                boolean flange = seg % 4 == 0;
                // One part per segment, boxed with a 3-block margin around both ends.
                add((int) Math.min(q0[0], q1[0]) - 3, (int) Math.min(q0[1], q1[1]) - 3,
                        (int) Math.min(q0[2], q1[2]) - 3, (int) Math.max(q0[0], q1[0]) + 3,
                        (int) Math.max(q0[1], q1[1]) + 3, (int) Math.max(q0[2], q1[2]) + 3,
                        (ux, uy, uz) -> {
                            double dd = capsule(ux + 0.5, uy + 0.5, uz + 0.5, q0[0], q0[1], q0[2], q1[0], q1[1], q1[2], 1.4);
                            if (dd < 0) return COPPER_T;
                            if (flange && dd < 0.7 && ellipsoid(ux + 0.5, uy + 0.5, uz + 0.5, q0[0], q0[1], q0[2],
                                    2.2, 2.2, 2.2) < 0) return (byte) 20;
                            return (byte) 0;
                        });
            }
        }

        // Must run after every add() and vox() so the chunk index and bounds include them.
        index();
        COL = ThreadLocal.withInitial(Col::new);
    }

    // ---- exterior constructions ----

    private static void outpost(double dx, double dz, int y, int half, int stacks, boolean dock, Random r) {
        // A horizontal unit direction; the march runs at the deck's height from 160 out back
        // toward the axis (x 0, z CCZ), and no hit means no outpost.
        double l = Math.hypot(dx, dz);
        double[] d = {dx / l, 0, dz / l};
        double[] s = march(d[0] * 160, y + 0.5, CCZ + d[2] * 160, new double[]{-d[0], 0, -d[2]}, false, 170);
        if (s == null) return;
        // The centre sits half - 2 outward from the surface point, so the square deck's inner edge
        // reaches about 2 blocks into the skull.
        int cx = (int) Math.floor(s[0] + d[0] * (half - 2)), cz = (int) Math.floor(s[2] + d[2] * (half - 2));
        int x0 = cx - half, x1 = cx + half, z0 = cz - half, z1 = cz + half;
        add(x0, y, z0, x1, y, z1, (x, yy, z) -> {
            boolean rim = x == x0 || x == x1 || z == z0 || z == z1;
            // A rail around the edge, with grid lines every 5 blocks over the rest of the deck.
            if (rim) return Math.floorMod(x + z, 3) == 0 ? (byte) 14 : (byte) 20;   // rail
            return Math.floorMod(x, 5) == 0 || Math.floorMod(z, 5) == 0 ? (byte) 18 : GRATE;
        });
        // The layer below is open except beams under the grid lines and posts at their crossings.
        add(x0, y - 1, z0, x1, y - 1, z1, (x, yy, z) ->
                Math.floorMod(x, 5) == 0 && Math.floorMod(z, 5) == 0 ? (byte) 13
                        : (Math.floorMod(x, 5) == 0 || Math.floorMod(z, 5) == 0 ? (byte) 20 : (byte) 0));
        // slanted stilts from the outer corners back into the skull
        for (int[] c : new int[][]{{x0, z0}, {x1, z0}, {x0, z1}, {x1, z1}}) {
            // Only corners at least half a width outward of the surface point get stilts; the
            // inner corners rest against the skull.
            double out = (c[0] - s[0]) * d[0] + (c[1] - s[2]) * d[2];
            if (out < half) continue;
            // Stilts slope 18 blocks down to a point 3 blocks inside the surface, splayed by 0.4
            // of the corner's offset from the centre.
            double ex = s[0] - d[0] * 3 + (c[0] - cx) * 0.4, ey = y - 18, ez = s[2] - d[2] * 3 + (c[1] - cz) * 0.4;
            double ax = c[0] + 0.5, az = c[1] + 0.5;
            add((int) Math.floor(Math.min(ax, ex)) - 2, y - 20, (int) Math.floor(Math.min(az, ez)) - 2,
                    (int) Math.ceil(Math.max(ax, ex)) + 2, y - 2, (int) Math.ceil(Math.max(az, ez)) + 2,
                    (x, yy, z) -> capsule(x + 0.5, yy + 0.5, z + 0.5, ax, y - 1.5, az, ex, ey, ez, 1.1) < 0
                            ? (Math.floorMod(yy, 5) == 0 ? (byte) 13 : (byte) 20) : (byte) 0);
        }
        // corner masts
        for (int[] c : new int[][]{{x0, z0}, {x1, z0}, {x0, z1}, {x1, z1}}) {
            for (int i = 1; i <= 3; i++) vox(c[0], y + i, c[1], ROD);
            vox(c[0], y + 4, c[1], (byte) 50);
        }
        // buildings on the deck, doors facing outward
        int door = Math.abs(d[0]) > Math.abs(d[2]) ? (d[0] > 0 ? 1 : 0) : (d[2] > 0 ? 3 : 2);
        for (int i = 0; i < stacks; i++) {
            int w = 5 + r.nextInt(3), dd = 5 + r.nextInt(3);
            // Math.max keeps the bound positive when a building is as wide as the deck.
            int sx = x0 + 1 + r.nextInt(Math.max(1, 2 * half - w - 1));
            int sz = z0 + 1 + r.nextInt(Math.max(1, 2 * half - dd - 1));
            double out = (sx + w / 2.0 - s[0]) * d[0] + (sz + dd / 2.0 - s[2]) * d[2];
            // Skips buildings whose centre lies more than half + 1 outward or that overlap an
            // earlier part; the draws for that attempt are still spent.
            if (out > half + 1 || overlapsAny(sx, y + 1, sz, sx + w - 1, y + 6, sz + dd - 1)) continue;
            stack(sx, y, sz, w, dd, 1 + r.nextInt(3), door, r);
        }
        if (dock) {
            // The ship is parked half + 14 outward and three above the deck, its heading across
            // the outward direction so it lies broadside.
            int sx = (int) Math.round(cx + d[0] * (half + 14)), sz = (int) Math.round(cz + d[2] * (half + 14));
            ship(sx, y + 3, sz, Math.abs(d[0]) > Math.abs(d[2]) ? 0 : 1, r.nextBoolean() ? 1 : -1);
        }
    }

    private static void neck(Random r) {
        // tapering growths hanging from the neck's underside
        for (int i = 0; i < 9; i++) {
            // Nine growths around the neck axis at (x 0, z 78), 4..22 blocks out, each skipped
            // when the column misses the neck or its underside is above y 80.
            double a = r.nextDouble() * Math.PI * 2, rad = 4 + r.nextDouble() * 18;
            int x = (int) Math.round(Math.cos(a) * rad), z = (int) Math.round(78 + Math.sin(a) * rad);
            int yb = bottomOfField(x, z);
            if (yb < 0 || yb > 80) continue;
            double len = 12 + r.nextDouble() * 22, rr = 2.5 + r.nextDouble() * 2.5;
            double ax = x + 0.5, ay = yb + 3, az = z + 0.5;
            double ex = ax + r.nextGaussian() * 3, ey = Math.max(10, yb - len), ez = az + r.nextGaussian() * 3;
            int m = (int) Math.ceil(rr) + 4;
            add((int) Math.min(ax, ex) - m, (int) ey - 1, (int) Math.min(az, ez) - m,
                    (int) Math.max(ax, ex) + m, (int) ay, (int) Math.max(az, ez) + m,
                    (xx, yy, zz) -> {
                        double px = xx + 0.5, py = yy + 0.5, pz = zz + 0.5;
                        // t runs 0 at the attachment to 1 at the tip, shrinking the radius from rr
                        // to 0.6, plus noise of up to about 0.75.
                        double t = clamp((ay - py) / (ay - ey), 0, 1);
                        double rrr = rr * (1 - t) + 0.6 + (noise3(px, py, pz, 3, 130) - 0.5) * 1.5;
                        double d = capsule(px, py, pz, ax, ay, az, ex, ey, ez, rrr);
                        if (d >= 0) return 0;
                        double n = noise3(px, py, pz, 4, 131);
                        return n < 0.3 ? (byte) 46 : (n < 0.5 ? (byte) 6 : (n < 0.8 ? (byte) 2 : (byte) 5));
                    });
        }
        // pipes
        for (int i = 0; i < 5; i++) {
            // Five pipes of radius 0.9 hanging 14..33 blocks from the underside, never below y 9,
            // banded every 4 layers.
            int x = r.nextInt(40) - 20, z = 78 + r.nextInt(30) - 15;
            int yb = bottomOfField(x, z);
            if (yb < 0 || yb > 90) continue;
            double ax = x + 0.5, ay = yb + 1, az = z + 0.5;
            double ex = ax + r.nextGaussian() * 6, ey = Math.max(9, yb - 14 - r.nextInt(20)), ez = az + r.nextGaussian() * 6;
            add((int) Math.min(ax, ex) - 2, (int) ey - 1, (int) Math.min(az, ez) - 2,
                    (int) Math.max(ax, ex) + 2, (int) ay + 1, (int) Math.max(az, ez) + 2,
                    (xx, yy, zz) -> capsule(xx + 0.5, yy + 0.5, zz + 0.5, ax, ay, az, ex, ey, ez, 0.9) < 0
                            ? (Math.floorMod(yy, 4) == 0 ? IRON : (byte) 20) : (byte) 0);
        }
        // hanging lines with a lamp at the end
        for (int i = 0; i < 14; i++) {
            int x = r.nextInt(50) - 25, z = 78 + r.nextInt(40) - 20;
            int yb = bottomOfField(x, z);
            if (yb < 0 || yb > 100) continue;
            int len = 8 + r.nextInt(22);
            // A line from just below the underside for len - 1 blocks, stopping above y 9, with a
            // lamp block at its end.
            for (int y = yb - 1; y > yb - len && y > 9; y--) vox(x, y, z, (byte) 40);
            vox(x, Math.max(9, yb - len), z, r.nextBoolean() ? (byte) 42 : (byte) 12);
        }
        // shacks hung from the underside on lines
        for (int[] h : new int[][]{{-16, 66}, {6, 84}, {-4, 98}}) {
            int yb = bottomOfField(h[0] + 3, h[1] + 3);
            if (yb < 0) continue;
            // The shack's roof is 10..17 below the underside, at least at y 16.
            int top = Math.max(16, yb - 10 - r.nextInt(8));
            int hgt = 5, w = 6, d = 6;
            int col = r.nextInt(7);
            shack(h[0], top - hgt + 1, h[1], w, hgt, d, 2, col, -1, r.nextLong());
            for (int[] c : new int[][]{{h[0], h[1]}, {h[0] + w - 1, h[1]}, {h[0], h[1] + d - 1}, {h[0] + w - 1, h[1] + d - 1}})
                for (int y = top + 1; y < 254 && field(c[0] + 0.5, y + 0.5, c[1] + 0.5) >= 0 && y < top + 40; y++)
                    vox(c[0], y, c[1], (byte) 40);
            vox(h[0] + 2, top + 1, h[1] + 2, CAMPFIRE);
        }
        // floating rocks below
        for (int i = 0; i < 12; i++) {
            // Twelve rocks scattered around the neck axis at y 14..40, radius 1.5..5 with noisy
            // edges.
            double cx = r.nextGaussian() * 30, cy = 14 + r.nextDouble() * 26, cz = 78 + r.nextGaussian() * 30;
            double rr = 1.5 + r.nextDouble() * 3.5;
            int m = (int) Math.ceil(rr) + 2;
            add((int) cx - m, (int) cy - m, (int) cz - m, (int) cx + m, (int) cy + m, (int) cz + m, (x, y, z) -> {
                double px = x + 0.5, py = y + 0.5, pz = z + 0.5;
                double d = Math.sqrt(sq(px - cx) + sq(py - cy) + sq(pz - cz));
                return d < rr + (noise3(px, py, pz, 2, 132) - 0.5) * 2
                        ? (noise3(px, py, pz, 3, 133) < 0.35 ? (byte) 46 : (byte) 6) : (byte) 0;
            });
        }
    }

    // ---- sagging cables ----

    private static void cable(double ax, double ay, double az, double bx, double by, double bz, double sag) {
        // Three samples per block of straight-line distance.
        int steps = (int) (Math.hypot(Math.hypot(bx - ax, bz - az), by - ay) * 3);
        boolean alongX = Math.abs(bx - ax) >= Math.abs(bz - az);          // chain axis follows the span
        int lastX = Integer.MIN_VALUE, lastZ = Integer.MIN_VALUE;
        List<int[]> pts = new ArrayList<>();
        boolean blocked = false;
        for (int i = 0; i <= steps; i++) {
            double t = (double) i / steps;
            int x = (int) Math.floor(ax + (bx - ax) * t), z = (int) Math.floor(az + (bz - az) * t);
            int y = (int) Math.floor(ay + (by - ay) * t - sag * 4 * t * (1 - t));
            // Samples inside the skull are skipped, so a cable crossing rock leaves a gap there.
            if (field(x + 0.5, y + 0.5, z + 0.5) < 0) continue;
            // Only the first sample in each x-z column is kept, since a run of samples can share a
            // column.
            if (x == lastX && z == lastZ) continue;
            lastX = x; lastZ = z;
            pts.add(new int[]{x, y, z});
            // One kept point, or the cell two below it where lamps hang, inside a keep-out blocks
            // the whole cable.
            blocked |= signKeepOut(x, y, z) || signKeepOut(x, y - 2, z);
        }
        for (int i = 0; i < pts.size(); i++) {
            int[] p = pts.get(i);
            boolean lamp = (i + 1) % 7 == 0;
            if (blocked) {
                // A blocked cable writes nothing and records every point, plus the lamp cell on
                // every seventh point.
                if (!muted) { DROPPED_CABLES.add(new int[]{p[0], p[1], p[2]});
                    if (lamp) DROPPED_CABLES.add(new int[]{p[0], p[1] - 1, p[2]}); }
                continue;
            }
            vox(p[0], p[1], p[2], alongX ? CHAIN_X : CHAIN_Z);
            // Every seventh kept point hangs a lamp two cells below the chain.
            if (lamp) {
                byte[] col = VOX.get(colKey(p[0], p[2]));      // lamp only where both cells below are free
                // The lamp is only placed when both cells below are still free in this column's
                // overrides and stay above y 8.
                if (col != null && p[1] - 2 > 8 && col[(p[1] - 1) - 8] == 0 && col[(p[1] - 2) - 8] == 0) {
                    vox(p[0], p[1] - 1, p[2], (byte) 40);
                    vox(p[0], p[1] - 2, p[2], (byte) 42);
                }
            }
        }
    }

    /**
     * Read-only view of the points recorded for blocked cables.
     */
    public static List<int[]> droppedCables() { return Collections.unmodifiableList(DROPPED_CABLES); }

    /** Areas cables may not cross: near casino spots and the block x -31..-20, z 42..60, y 124..141. */
    static boolean signKeepOut(int x, int y, int z) {
        // Within 3 blocks of any casino spot.
        if (CasinoSpots.near(x + 0.5, y + 0.5, z + 0.5, 3)) return true;
        return x >= -31 && x <= -20 && z >= 42 && z <= 60 && y >= 124 && y <= 141;
    }

    // ---- helpers ----

    private static double[] wallPoint(double dx, double dz, double y, double inset) {
        // Walks outward from the vault axis at a fixed height in half-block steps from radius 4 to
        // 90, returning the first point within inset of the wall or outside it; above or below the
        // vault this is already the radius-4 point, and null only comes when every sample is
        // deeper.
        double l = Math.hypot(dx, dz); dx /= l; dz /= l;
        for (double t = 4; t < 90; t += 0.5)
            if (cavity(dx * t, y, CCZ + dz * t) > -inset)
                return new double[]{dx * t, y, CCZ + dz * t};
        return null;
    }

    /** Point between a and b, pushed out onto the skull surface plus 1.2 blocks. */
    private static double[] surfaceOut(double[] a, double[] b, double t) {
        double x = a[0] + (b[0] - a[0]) * t, y = a[1] + (b[1] - a[1]) * t, z = a[2] + (b[2] - a[2]) * t;
        // The push-out direction runs from the cranium centre (0, CCY, CCZ) through the
        // interpolated point.
        double[] d = norm3(x, y - CCY, z - CCZ);
        // Starts 40 blocks outside and marches inward up to 80 steps to the first solid cell; null
        // when none.
        double[] s = march(x + d[0] * 40, y + d[1] * 40, z + d[2] * 40, new double[]{-d[0], -d[1], -d[2]}, false, 80);
        return s == null ? null : new double[]{s[0] + d[0] * 1.2, s[1] + d[1] * 1.2, s[2] + d[2] * 1.2};
    }

    // ---- column pipeline: parts per column, decorator ----

    private static void index() {
        // Widens the placed bounds to cover every part.
        for (Part p : PARTS) {
            bx0 = Math.min(bx0, p.x0); bx1 = Math.max(bx1, p.x1);
            bz0 = Math.min(bz0, p.z0); bz1 = Math.max(bz1, p.z1);
        }
        Map<Long, List<Part>> tmp = new HashMap<>();
        // A part goes into every chunk column its box touches: x 10..20 lands in chunks 0 and 1;
        // >> 4 rounds negatives down, so x -1 is chunk -1.
        for (Part p : PARTS)
            for (int cx = p.x0 >> 4; cx <= p.x1 >> 4; cx++)
                for (int cz = p.z0 >> 4; cz <= p.z1 >> 4; cz++)
                    tmp.computeIfAbsent(colKey(cx, cz), k -> new ArrayList<>()).add(p);
        for (Map.Entry<Long, List<Part>> e : tmp.entrySet())
            INDEX.put(e.getKey(), e.getValue().toArray(new Part[0]));
        // Override columns widen the bounds too, decoding keys the way colKey packed them.
        for (Long l : VOX.keySet()) {
            long k = l;
            int x = (int) (k >> 32), z = (int) k;
            bx0 = Math.min(bx0, x); bx1 = Math.max(bx1, x);
            bz0 = Math.min(bz0, z); bz1 = Math.max(bz1, z);
        }
    }

    public static int[] counts() {
        // Part count, override-column count, derricks, drills, the eye ring's lowest z and the
        // iris z.
        return new int[]{PARTS.size(), VOX.size(), DERRICKS.size(), DRILLS.size(), (int) eyeRingZ, irisZ};
    }

    // ---- per-thread column cache so each column builds once, not per y ----

    private static final class Col {
        /**
         * Long.MIN_VALUE marks a column not yet built.
         */
        long key = Long.MIN_VALUE;
        /**
         * Finished codes for y 8..254, indexed y - 8.
         */
        final byte[] codes = new byte[247];
        final List<Part> parts = new ArrayList<>();
        byte[] vox;
        int[] derrick;
    }

    public static byte at(int x, int y, int z) {
        if (y < 8 || y > 254) return 0;
        long key = colKey(x, z);
        Col c = COL.get();
        // The key is cleared before building, so if build throws the next call rebuilds instead of
        // reading a half-filled column; each thread has its own Col, so no locking is needed.
        if (c.key != key) { c.key = Long.MIN_VALUE; build(c, x, z); c.key = key; }
        return c.codes[y - 8];
    }

    /** Does this chunk touch the bounds of anything KnowhereCity places? */
    public static boolean touches(int chunkX, int chunkZ) {
        int x0 = chunkX * 16, z0 = chunkZ * 16;
        // Inclusive on the upper bound, so a chunk starting exactly at bx1 still counts.
        return x0 + 16 > bx0 && x0 <= bx1 && z0 + 16 > bz0 && z0 <= bz1;
    }

    /** Quick reject: columns far outside the skull never evaluate skull shapes. */
    private static boolean nearSkull(double px, double pz) {
        // An ellipse in x-z, 90 blocks across x and 138 along z around z 8; columns outside it
        // never sample the field.
        double dx = px / 90, dz = (pz - 8) / 138;
        return dx * dx + dz * dz < 1.0;
    }

    private static void build(Col c, int x, int z) {
        Arrays.fill(c.codes, (byte) 0);
        c.parts.clear();
        // Finds candidates through the column's chunk, then keeps only parts whose box contains
        // this column, in their original order.
        Part[] ps = INDEX.get(colKey(x >> 4, z >> 4));
        if (ps != null) for (Part p : ps)
            if (x >= p.x0 && x <= p.x1 && z >= p.z0 && z <= p.z1) c.parts.add(p);
        c.vox = VOX.get(colKey(x, z));
        c.derrick = null;
        // If several derricks reach this column the last in the list wins.
        for (int[] d : DERRICKS)
            if (Math.abs(x - d[0]) <= 2 && Math.abs(z - d[1]) <= 2) c.derrick = d;

        boolean skull = nearSkull(x + 0.5, z + 0.5);
        boolean museum = x >= -24 && x <= 24 && z >= 10 && z <= 64;
        // Columns with nothing to show stay all zero.
        if (!skull && c.parts.isEmpty() && c.vox == null && !museum) return;

        // Every height is resolved before decorate(), which reads and rewrites neighbouring cells
        // in the column.
        for (int y = 8; y <= 254; y++) c.codes[y - 8] = code(c, x, y, z, skull, museum);
        decorate(c, x, z);
    }

    private static byte code(Col c, int x, int y, int z, boolean skull, boolean museumCols) {
        // Arcade and museum come first, but a 0 from either falls through to the rest.
        if (KnowhereArcade.contains(x, y, z)) {
            byte a = KnowhereArcade.at(x, y, z);
            if (a != 0) return a;
        }
        if (museumCols && KnowhereMuseum.inPlot(x, y, z)) {
            byte m = KnowhereMuseum.at(x, y, z);
            if (m != 0) return m;
        }
        // column overrides, except where casino or Jemiah's spots are
        if (c.vox != null && c.vox[y - 8] != 0
                && !CasinoSpots.near(x + 0.5, y + 0.5, z + 0.5, -0.5)
                && !JemiahSpots.near(x + 0.5, y + 0.5, z + 0.5, -0.5))
            return c.vox[y - 8];
        // parts: first hit wins
        for (Part p : c.parts) {
            // Skips shapes outside their vertical range; the first non-zero code wins.
            if (y < p.y0 || y > p.y1) continue;
            byte b = p.s.at(x, y, z);
            if (b != 0) return b;
        }
        // Far from the skull nothing but parts and overrides can appear.
        if (!skull) return 0;

        double px = x + 0.5, py = y + 0.5, pz = z + 0.5;
        double f = field(px, py, pz);
        // Inside rock, the tunnel box gets its own cross-section; cells it leaves at 0 become
        // ordinary rock.
        if (f < 0) {
            // tunnel from the hub toward the town
            if (x >= 21 && x <= 27 && z >= -64 && z <= -20 && y >= 124 && y <= 130) {
                byte t = tunnel(x, y, z);
                if (t != 0) return t;
            }
            return material(x, y, z, f, px, py, pz);
        }
        // Teeth only fill empty space.
        if (tooth(px, py, pz)) {
            double n = noise3(px, py, pz, 4, 53);
            return n < 0.45 ? (byte) 46 : (n < 0.75 ? (byte) 10 : (byte) 8);
        }
        // town and socket floors
        if (y == 124) {
            double cv = cavity(px, py + 1, pz);
            if (cv < 0) return townDeck(x, z, cv);
            double s = socket(px, py + 1, pz, 1);
            if (s < 0) return socketDeck(x, z, s);
        }
        if (y > 124) {
            double cv = cavity(px, py, pz);
            if (cv < 0) return vault(x, y, z, cv);
        }
        // Surface scaffolds within 3 blocks of the skin, mine scaffolding inside the -1 socket
        // deeper than 1.5.
        double ff = f;
        if (ff < 3) { byte s = KnowhereCity.scaffold(x, y, z, ff); if (s != 0) return s; }
        if (px < 0 && socket(px, py, pz, -1) < -1.5) return mineScaffold(x, y, z);
        return 0;
    }

    // ---- the street plan ----

    private static boolean street(int x, int z) {
        // A union of rectangles: a north-south street at x 22..26 up from z -34, cross streets at
        // z -6..-2 and 60..64, and north-south streets at x 0, ±22 and 30..33.
        return (x >= 22 && x <= 26 && z >= -34 && z <= -2)
                || (z >= -6 && z <= -2)
                || (x >= -2 && x <= 2 && z >= -2 && z <= 18)
                || (x >= 20 && x <= 24 && z >= -2 && z <= 64)
                || (x >= -24 && x <= -20 && z >= -2 && z <= 64)
                || (z >= 60 && z <= 64)
                || (x >= 30 && x <= 33 && z >= -2 && z <= 58);
    }

    private static byte townDeck(int x, int z, double cv) {
        // The outer 1.6 blocks of the floor, next to the vault wall, are neon in diagonal bands 7
        // wide, choosing one of six codes.
        if (cv > -1.6) return NEONC[(int) (RealmNoise.hash(Math.floorDiv(x + z, 7), 0, 94) * 6)]; // neon edge
        if (street(x, z)) {
            // centre lines of the streets
            boolean centre = (x == 24 && z <= -2) || z == -4 ||
                    (x == 0 && z >= -2) ||
                    (x == 22 && z > -2) || (x == -22 && z > -2) || z == 62;
            if (centre) return Math.floorMod(x + z, 3) == 0 ? (byte) 14 : (byte) 20;
            return Math.floorMod(x * 7 + z * 3, 11) == 0 ? GRATE : (byte) 19;
        }
        // Off the streets, each 3 by 3 patch picks one of five floor codes.
        double g = h3(Math.floorDiv(x, 3), 0, Math.floorDiv(z, 3), 98);
        return g < 0.3 ? (byte) 18 : g < 0.55 ? (byte) 44 : g < 0.75 ? GRATE
                : g < 0.85 ? COPPER_W : (byte) 19;
    }

    private static byte socketDeck(int x, int z, double s) {
        // A line of lamps along x 24 every 4 blocks.
        if (x == 24 && Math.floorMod(z, 4) == 0) return 14;
        // Within 1.8 of the socket wall the floor is an edge band; inside, a checkerboard.
        if (s > -1.8) return 22;
        return Math.floorMod(x + z, 2) == 0 ? (byte) 36 : GRATE;
    }

    // ---- vault interior: tier shelves, bridges, ribs ----

    private static byte vault(int x, int y, int z, double cv) {
        int k = y - 124;
        // bridge decks across tiers 2 and 3 and their rails
        if (y == T2 && Math.abs(z - 1) <= 1) return GRATE;
        if (y == T2 + 1 && (z == -1 || z == 3) && cv < -TIER_W[1] - 0.5)
            return CHAIN_X;
        // The tier 3 bridge spans z -17..-15, with rails at z -18 and -14.
        if (y == T3 && Math.abs(z + 16) <= 1) return GRATE;
        if (y == T3 + 1 && (z == -18 || z == -14) && cv < -TIER_W[2] - 0.5)
            return CHAIN_X;
        for (int i = 0; i < 3; i++) {
            int t = TIERS[i], w = TIER_W[i];
            // The bridge checks come first, so bridge decks replace shelf cells where they cross.
            if (y == t && cv > -w) {
                // neon edge of the shelf
                if (cv < -w + 1) return NEONC[(int) (RealmNoise.hash(Math.floorDiv(x * 3 + z, 9), i, 95) * 6)];
                return Math.floorMod(x, 4) == 0 || Math.floorMod(z, 4) == 0 ? (byte) 18 : GRATE;
            }
            // Railing one layer above the neon edge, left open where a bridge meets the shelf.
            if (y == t + 1 && cv > -w && cv < -w + 1)     // railing along the shelf edge, open at the bridge ends
                return ((i == 1 && Math.abs(z - 1) <= 1) || (i == 2 && Math.abs(z + 16) <= 1))
                        ? (byte) 0 : (byte) 47;
            // Lights hung under each shelf on every sixth diagonal cell.
            if (y == t - 1 && cv > -w + 0.5 && Math.floorMod(x + z, 6) == 0) return 13;
        }
        // ribs along the wall
        if (k == 9 || k == 10)
            if (cv > -2.2) return Math.floorMod(x + z, 12) == 0 ? COPPER : COPPER_W;
        if (k == 11 && cv > -2.2 && cv < -1.2 && h3(x, y, z, 96) < 0.05) return CAMPFIRE;
        // About 3% of wall cells above k 12 near the wall become one of four light codes.
        if (cv > -1.4 && k > 12 && h3(x, y, z, 97) < 0.03) {            // scattered wall lights
            double g = h3(x, y, z, 99);
            return g < 0.3 ? (byte) 11 : g < 0.5 ? PEARL : g < 0.7 ? (byte) 14 : (byte) 12;
        }
        return 0;
    }

    // ---- materials ----

    /** Sparse lights in the outer shell, denser around the sockets, low down and near the vault. */
    private static boolean surfaceLight(int x, int y, int z, double f, double px, double py, double pz) {
        // Only cells within 1.3 of the surface can light.
        if (f < -1.3) return false;
        double density;
        // Density near the +1 socket is 2.5%, near the -1 socket 1.6%, below y 80 1.2%, close to
        // the vault 1.8%, else 0.4%.
        if (Math.hypot(Math.hypot(px - 24, py - 131), pz - -78) < 50) density = 0.025;
        else if (Math.hypot(Math.hypot(px + 24, py - 131), pz - -78) < 46) density = 0.016;
        else if (py < 80) density = 0.012;
        else if (py > 124 && cavity(px, py, pz) < 2.5) density = 0.018;
        else density = 0.004;
        return h3(x, y, z, 51) < density;
    }

    /** Bias toward bone: higher up, along the brow, the cheekbones, the nose ridge and the lower face. */
    private static double boneBias(double x, double y, double z) {
        // Rises with height, 0 at y 215 and -0.5 at y 115, plus fixed boosts for the listed
        // regions.
        double b = (y - 215) / 200;
        if (ellipsoid(x, y, z, 0, 146, -66, 62, 14, 22) < 0) b += 0.22;
        if (Math.abs(x) > 26 && ellipsoid(Math.abs(x), y, z, 38, 113, -68, 16, 12, 24) < 0) b += 0.25;
        if (Math.abs(x) < 10 && y > 100 && y < 146 && z < -70) b += 0.18;
        if (y < 100 && z < -40) b += 0.12;
        return b;
    }

    private static byte material(int x, int y, int z, double f, double px, double py, double pz) {
        // Rock deeper than 4 blocks is uniform code 2, skipping all noise below.
        if (f < -4) return 2;
        if (surfaceLight(x, y, z, f, px, py, pz)) {
            double k = h3(x, y, z, 52);
            return k < 0.4 ? (byte) 11 : (k < 0.75 ? (byte) 12 : (byte) 13);
        }
        // In the outer 2 blocks, about 4.5% of 5-block cells become one of three patch codes.
        if (f > -2) {                                                   // occasional 5-block patches in the shell
            double cell = h3(Math.floorDiv(x, 5), Math.floorDiv(y, 5), Math.floorDiv(z, 5), 58);
            if (cell < 0.045)
                return cell < 0.018 ? (byte) 20 : (cell < 0.03 ? ANDESITE : COPPER_W);
        }
        double n = noise3(px, py, pz, 6, 54);
        double m = noise3(px, py, pz, 17, 55);
        // The bone test adds the bias to broad noise: at y 215 the bias is 0, so m must exceed
        // 0.70.
        double bone = m + boneBias(px, py, pz);
        if (bone > 0.70) return n < 0.38 ? (byte) 10 : (byte) 46;
        if (bone > 0.62) return n < 0.5 ? (byte) 4 : (byte) 8;
        // Two-dimensional veins on skewed x-z coordinates, so they run through every height.
        if (RealmNoise.value(px * 1.3, pz * 1.3 + px * 0.4, 4, 56) > 0.82) return 5;
        if (n < 0.22) return 6;
        if (m < 0.28) return SMOOTH_BASALT;
        if (n > 0.76) return 3;
        // About 2.5% of the remaining cells are cracked.
        if (h3(x, y, z, 57) > 0.975) return CRACKED;
        return 2;
    }

    // ---- per-column decoration ----

    private static void decorate(Col c, int x, int z) {
        byte[] k = c.codes;
        // sparse growth under exposed rock overhangs, outside the town band
        for (int y = 254; y > 9; y--) {
            byte b = k[y - 8];
            // Growth goes under the listed rock codes only above y 174 or below 122, on 5% of
            // candidates; code 9 is not in the list, so growth never chains downward.
            if (k[y - 1 - 8] == 0 && (b == 2 || b == 3 || b == 6 || b == 4 || b == 5 || b == 99)
                    && (y - 1 > 174 || y - 1 < 122)
                    && h3(x, y, z, 61) < 0.05) k[y - 1 - 8] = 9;
        }
        double px = x + 0.5, pz = z + 0.5;
        // lamp chains hanging from the vault roof on an 11-block grid
        if (Math.floorMod(x, 11) == 5 && Math.floorMod(z, 11) == 5
                && cavity(px, 125.5, pz) < -4 && Math.hypot(x, z - CCZ) > 11) {
            // Scans up from y 182 to the first filled cell, the roof.
            for (int y = 182; y < 254; y++) {
                if (k[y - 8] == 0) continue;
                // Length is 4 plus the column's hash scaled by 22.
                int len = 4 + (int) (RealmNoise.hash(x, z, 62) * 22);
                int end = y - 1 - len;
                // Chains that would end at or below y 174 are not placed; either way the scan
                // stops at the first roof cell.
                if (end > 174) {
                    for (int j = y - 1; j > end; j--) k[j - 8] = 40;
                    k[end - 8] = h3(x, end, z, 63) < 0.5 ? (byte) 42 : (byte) 14;
                }
                break;
            }
        }
        // Derricks run last, so they add to every code laid down before.
        if (c.derrick != null) derrick(c, x, z);
    }

    private static byte scaffold(int x, int y, int z, double f) {
        // scaffolding only on three patches of the outer surface
        boolean patch = (x >= 44 && y >= 150 && y <= 192 && z >= -40 && z <= 30)
                || (y >= 96 && y <= 140 && z >= 92 && Math.abs(x) <= 36)
                || (x <= -44 && y >= 176 && y <= 215 && z >= 30 && z <= 80);
        if (!patch) return 0;
        // Decks every 10 layers within 1.5 of the surface, posts on an 8-block grid with a lamp on
        // some posts one above a deck.
        if (Math.floorMod(y, 10) == 0 && f < 1.5) return 39;      // deck every 10 blocks
        if (Math.floorMod(x, 8) == 0 && Math.floorMod(z, 8) == 0)
            return Math.floorMod(y, 10) == 1 && h3(x, y, z, 71) < 0.4 ? (byte) 41 : (byte) 38;
        return 0;
    }

    /** Tunnel cross-section: floor, bracing every 5 blocks, rails along the sides. */
    private static byte tunnel(int x, int y, int z) {
        int k = y - 124;
        // The floor has lights along x 24 every 3 blocks, and its side cells return 0 so they stay
        // rock.
        if (k == 0) return x == 24 && Math.floorMod(z, 3) == 0 ? (byte) 14
                : x == 21 || x == 27 ? (byte) 0 : (byte) 44;
        // Walls at x 21 and 27 and the roof at k 6 return 0, leaving the surrounding rock in
        // place.
        if (x == 21 || x == 27 || k == 6) return 0;
        // A brace every 5 blocks: side posts, a top beam and a lamp in its middle.
        if (Math.floorMod(z, 5) == 0) {
            if (x == 22 || x == 26) return k <= 5 ? IRON : (byte) 0;
            if (k == 5) return 20;
            if (k == 4 && x == 24) return 42;
        }
        if (k == 5 && (x == 22 || x == 26)) return COPPER_W;
        // The open interior is code 1.
        return 1;
    }

    /** Scaffold column from y0 up to a tier, placed as far out as the floor allows, then a walkway outward. */
    private static void climb(double dx, double dz, int y0, int tier, int w) {
        double l = Math.hypot(dx, dz); dx /= l; dz /= l;
        // The walk below stops at the first sample too close to the wall (town) or too far onto
        // the shelf below (tiers), and the column stands on the last sample before it: on the town
        // floor at least 3 from the wall, on a shelf within its innermost 3 blocks.
        int cx = 0, cz = 22;                                    // fallback: the vault centre
        for (double t = 10; t < 90; t += 0.5) {
            int x = (int) Math.floor(dx * t), z = (int) Math.floor(CCZ + dz * t);
            // Tier climbs test the layer under y0, which is the deck of the tier below.
            double lower = y0 == 125 ? cavity(x + 0.5, 125.5, z + 0.5) : cavity(x + 0.5, y0 - 0.5, z + 0.5);
            if (lower > (y0 == 125 ? -3 : -TIER_W[tierIndex(y0 - 1)] + 3)) break;
            cx = x; cz = z;
        }
        int fx = cx, fz = cz;
        // One-column parts: scaffold from y0 up to the deck, then two code-1 cells above; added
        // before the buildings, they win where they overlap.
        add(fx, y0, fz, fx, tier, fz, (x, y, z) -> SCAFFOLD);
        add(fx, tier + 1, fz, fx, tier + 2, fz, (x, y, z) -> (byte) 1);
        // Recorded so the tier rings keep their buildings clear of it.
        CLIMBS.add(new int[]{fx, fz, y0, tier});
        // A walkway outward at deck height until reaching a point more than 1.5 blocks onto the
        // shelf.
        for (double t = 1; t < 30; t += 0.5) {
            int x = (int) Math.floor(fx + 0.5 + dx * t), z = (int) Math.floor(fz + 0.5 + dz * t);
            if (cavity(x + 0.5, tier + 0.5, z + 0.5) > -w + 1.5) break;
            add(x, tier, z, x, tier, z, (px, py, pz) -> GRATE);
            add(x, tier + 1, z, x, tier + 2, z, (px, py, pz) -> (byte) 1);
        }
    }

    /**
     * Heights that are not a tier deck give 0.
     */
    private static int tierIndex(int y) { for (int i = 0; i < TIERS.length; i++) if (TIERS[i] == y) return i; return 0; }

    private static byte mineScaffold(int x, int y, int z) {
        // Confined to z -102..-54 and below y 136.
        if (z > -54 || z < -102 || y > 135) return 0;
        boolean px = Math.floorMod(x, 6) == 0, pz = Math.floorMod(z, 6) == 0;
        // Decks every 8 layers from y 116 along a 6-block grid, posts where grid lines cross, and
        // occasional lamps one below a deck.
        if (Math.floorMod(y - 116, 8) == 0 && (px || pz)) return 39;
        if (px && pz) return Math.floorMod(y - 116, 8) == 1 && h3(x, y, z, 72) < 0.5 ? (byte) 41 : (byte) 38;
        if (Math.floorMod(y - 116, 8) == 7 && px && Math.floorMod(z, 5) == 2 && h3(x, y, z, 73) < 0.3)
            return 42;
        return 0;
    }

    // ---- derrick: corner posts, platforms, centre column and cap ----

    private static void derrick(Col c, int x, int z) {
        int[] d = c.derrick;
        // A 5 by 5 footprint centred on the derrick, 16 blocks tall above the stored surface
        // height.
        int lx = x - d[0], lz = z - d[1], base = d[2], top = base + 16;
        byte[] k = c.codes;
        // Highest filled cell at or below base + 4, ignoring growth code 9, so the derrick starts
        // on the rock and not on anything higher.
        int colTop = 8;                                         // highest solid block near the base
        for (int y = 254; y >= 8; y--) {
            byte b = k[y - 8];
            if (b != 0 && b != 9 && y <= base + 4) { colTop = y; break; }
        }
        boolean corner = Math.abs(lx) == 2 && Math.abs(lz) == 2;
        for (int y = colTop + 1; y <= top + 1 && y <= 254; y++) {
            byte want = 0;
            int h = y - base;
            // Corner posts up to top, platforms at 6, 12 and 16 above the base except in the
            // centre, a centre line from base + 3, and a centre footing from the stand up to base
            // + 2.
            if (corner && y <= top) want = 47;
            else if ((h == 6 || h == 12 || h == 16) && !(lx == 0 && lz == 0)) want = GRATE;     // platforms
            else if (lx == 0 && lz == 0 && y > base + 2 && y < top) want = 40;
            else if (lx == 0 && lz == 0 && y <= base + 2) want = 29;
            if (y == top + 1) want = lx == 0 && lz == 0 ? (byte) 12 : (corner ? (byte) 50 : (byte) 0);
            // want 0 leaves the existing code, so the derrick only adds blocks.
            if (want != 0) k[y - 8] = want;
        }
    }

    /** Drill head along its axis: base ring, banded housing, tip. */
    private static byte drill(double x, double y, double z, double[] d) {
        // t is the distance along the drill's axis from its surface point, r the distance from
        // that axis.
        double rx = x - d[0], ry = y - d[1], rz = z - d[2];
        double t = rx * d[3] + ry * d[4] + rz * d[5];
        if (t < -3 || t > 16) return 0;
        double qx = rx - d[3] * t, qy = ry - d[4] * t, qz = rz - d[5] * t;
        double r = Math.sqrt(qx * qx + qy * qy + qz * qz);
        if (t < 1.5) {                                 // base ring
            // The base ring lies between t -0.5 and 1.5, with an outer band beyond 6.5 and an
            // inner one between 5.5 and 6.5; a core below radius 3 reaches down to t -3.
            if (r < 8 && t > -0.5) return r > 6.5 ? (byte) 45 : (r > 5.5 ? (byte) 13 : (byte) 0);
            return r < 3 ? (byte) 29 : (byte) 0;
        }
        if (r > 4.6) return 0;
        if (t > 14.5) return r < 1.5 ? (byte) 12 : (byte) 20;
        // Housing shell between radius 3.4 and 4.6, banded every 2.5 along the axis: t 3 gives
        // floor(1.2) = 1, an odd band, so COPPER.
        if (r > 3.4) return (int) Math.floor(t / 2.5) % 2 == 0 ? (byte) 20 : COPPER;
        // A single disc inside the housing around t 8.
        if (Math.abs(t - 8) < 0.6) return 12;
        return 0;
    }

    /** A ship in its local frame {cx, cy, cz, alongX, facing}. */
    private static void ship(int cx, int cy, int cz, int alongX, int facing) {
        int[] s = {cx, cy, cz, alongX, facing};
        // The box is ±14 in x and z whatever the heading, wide enough for the 12-block wings
        // either way.
        add(cx - 14, cy - 4, cz - 14, cx + 14, cy + 4, cz + 14,
                (x, y, z) -> shipAt(x, y, z, s));
    }

    private static byte shipAt(int x, int y, int z, int[] s) {
        int cx = s[0], cy = s[1], cz = s[2], alongX = s[3], facing = s[4];
        // u is along the heading and flipped by facing so the nose is always +u; w is lateral and
        // v vertical.
        double u = (alongX == 1 ? x - cx : z - cz) * facing;      // along the heading
        double w = alongX == 1 ? z - cz : x - cx;                 // lateral
        double v = y - cy;
        double aw = Math.abs(w);
        // Cells beyond the hull, wings and exhaust envelope are empty.
        if (u > 12.5 || u < -13.5 || aw > 12 || Math.abs(v) > 4) return 0;
        double cu = (u - 6) / 3.5, cv = (v - 1.5) / 2.2, cw = w / 2.2;     // canopy
        // The canopy is the upper part of a small ellipsoid forward of centre at u 6.
        if (cu * cu + cv * cv + cw * cw <= 1 && v >= 1) return 17;
        double hu = u / 11.5, hv = v / 3.2, hw = w / 4.2;               // hull body
        if (hu * hu + hv * hv + hw * hw <= 1) {
            // Engine cells at the back of the hull, either side of the keel.
            if (u < -9.5 && aw >= 1 && aw <= 3 && Math.abs(v) <= 1) return 12;    // engines
            if (v >= 2 && aw <= 0.5) return 24;              // dorsal stripe
            return v <= -2 ? (byte) 18 : (byte) 43;
        }
        // Wings lie in the v 0 plane and sweep back: the rear edge is u -7, and the front edge 2 -
        // 0.45 * |w|, so 0.65 at |w| 3 and -2.95 at |w| 11.
        if (v == 0 && aw >= 3 && aw <= 11 && u >= -7 && u <= 2 - aw * 0.45) // wings
            return aw >= 10 ? (byte) 24 : (byte) 19;
        // Exhaust cells continue the engines behind the hull down to u -13.5.
        if (u >= -13.5 && u < -10 && aw >= 1 && aw <= 3 && Math.abs(v) <= 1) return 12; // exhaust
        return 0;
    }
}
