package com.melmelix.quantum.realm;

import com.melmelix.world.realm.RealmNoise;

/**
 * NANITE_REEF — hexagonal reefs of nanite stone. Most forms are built of hexagonal
 * cross-sections; the arches are swept spheres.
 *
 * Layers: (a) a TERRACED SHELF as the ground — hex cells raised in stepped pitches,
 * with uneven relief, so the seabed reads as interlocking honeycomb steps, and (b) DISCRETE
 * FORMATIONS on top — hex clusters, slanted spires, vaulted arches and shards, placed only
 * where the layout does not keep the ground clear.
 *
 * Code map: BED base plate, PLATE top plate, FORMATION formation plate, SPIRE spire crystal, 12 bottom fill.
 */
public final class QuantumNanites {
    public static final int BED = 160;
    public static final int PLATE = 161;
    public static final int FORMATION = 162;
    public static final int SPIRE = 163;

    private QuantumNanites() {}

    static final int NAN = QuantumRegion.NANITE_REEF.ordinal();
    public static final int BASE_Y = 63;

    // ── Hex geometry (flat-top cells) ──────────────────────────────────────────────
    private static final double HEX = 4.2;                  // cell circumradius (blocks)
    private static final double SQ3 = Math.sqrt(3);

    // ── Structure grid cells and how far a structure reaches past its cell ─────────
    private static final int SPIRE_CELL = 15, SPIRE_REACH = 10;
    private static final int HEXC_CELL = 17, HEXC_REACH = 6;
    private static final int ARCH_CELL = 40, ARCH_REACH = 22;
    private static final int SHARD_CELL = 12, SHARD_REACH = 4;

    /** Deterministic 2D cell hash. */
    private static double hashCell(long cx, long cz, long salt) {
        return RealmNoise.hash(cx, cz, salt);
    }

    /** Smooth fractal value-noise. */
    private static double fbm(double x, double z, double wavelength, int octaves, long salt) {
        return RealmNoise.fbm(x, z, wavelength, octaves, salt);
    }

    static boolean mine(int region) { return region == NAN; }

    /** Axial hex coordinates {q, r} of (x, z), plus the distance from the cell centre in cube space. */
    static double[] hex(double x, double z) {
        // Axial coordinates for flat-top hexes of circumradius HEX: q = (√3/3·x − z/3)/HEX and r =
        // (2/3)·z/HEX, with s = −q − r completing the cube triple.
        double q = (SQ3 / 3 * x - z / 3) / HEX;
        double r = (2.0 / 3) * z / HEX;
        double s = -q - r;
        double rq = Math.round(q), rr = Math.round(r), rs = Math.round(s);
        double dq = Math.abs(rq - q), dr = Math.abs(rr - r), ds = Math.abs(rs - s);
        // Rounding each cube axis separately can break q + r + s = 0; the axis with the largest
        // rounding error is recomputed from the other two so the triple stays a valid hex.
        if (dq > dr && dq > ds) rq = -rr - rs;
        else if (dr > ds) rr = -rq - rs;
        // Third value is the max cube offset from the rounded centre, 0 at the centre and about
        // 0.5 at an edge; the terrace rim test compares it against 0.44.
        double fq = q - rq, fr = r - rr, fs = -fq - fr;
        return new double[]{ rq, rr, Math.max(Math.abs(fq), Math.max(Math.abs(fr), Math.abs(fs))) };
    }

    /** Terrace step for a hex from smooth fractal noise — flat pitches with sharp risers. */
    static int steps(double q, double r) {
        // Cell centre back in world space, so every column of one hex samples the same noise and
        // the whole cell gets one flat step.
        double cx = HEX * SQ3 * (q + r / 2.0), cz = HEX * 1.5 * r;
        double t = fbm(cx, cz, 70, 2, 49001L);
        if (t < 0.56) return 0;
        // Each 0.06 of noise above 0.56 adds a step, and a per-cell hash adds one more 35% of the
        // time; e.g. t = 0.70 gives 1 + 2 = 3, or 4 with the bonus.
        int s = 1 + (int) ((t - 0.56) / 0.06) + (hashCell((long) q, (long) r, 49002L) < 0.35 ? 1 : 0);
        // Capped at 4 steps, so a terrace lifts the ground by at most 8 blocks in groundOf.
        return Math.min(4, s);
    }

    /**
     * Ground elevation — uneven fractal terrain under the hex terraces. A broad swell plus a
     * gentle directional ripple (smooth noise, no banding) gives rolling hill/valley relief.
     */
    static double groundOf(int x, int z) {
        double swell = (fbm(x, z, 120, 3, 49010L) * 10.0) - 4.0;
        double ripple = Math.sin((x * 0.6 + z * 0.8) / 4.6 + fbm(x, z, 50, 2, 49011L) * 8.0) * 1.1;
        double[] hx = hex(x, z); int st = steps(hx[0], hx[1]);
        // The ripple only shows on unstepped cells so terrace tops stay flat; each step adds 2
        // blocks on top of the swell, which itself ranges from −4 to +6 while fbm stays in 0..1.
        return BASE_Y + swell + ripple * (st > 0 ? 0.0 : 1.0) + (st * 2.0);
    }

    /**
     * Per-column carve: terraced hex shelf fill + surface. Stepped lands are stacked flat
     * plates with formation rims; unstepped hexes are plate ground with sparse formation crowns.
     */
    static boolean column(byte[] c, int lx, int lz, int x, int z, int g, QuantumRegion r, float[] w) {
        if (!mine(r.ordinal())) return false;
        double[] hx = hex(x, z);
        // Stepped cells also need region weight above 0.55, so a terrace never reaches the realm
        // border and borders fall back to the shallow fill.
        boolean terrace = steps(hx[0], hx[1]) > 0 && w[NAN] > 0.55f;
        // Terrace columns are filled 9 deep and plain ones 4, so the lowest block is written at g
        // − 9 or g − 4.
        int deep = terrace ? 9 : 4;                  /* shelves read as tall terraces from below */
        for (int depth = 0; depth <= deep; depth++) {
            int code;
            if (depth == 0) {
                if (terrace) {
                    code = hx[2] > 0.44 ? FORMATION : PLATE;   /* plate rim */
                } else {
                    double rough = fbm(x, z, 22, 2, 49020L);
                    if (rough > 0.79) code = FORMATION;
                    else code = (hashCell(x, z, 49021L) < 0.01) ? FORMATION : BED;
                }
            } else if (depth < deep) {
                // Plain columns keep plate only for depths 1 and 2, and fill code 12 fills the
                // rest down to the bottom layer.
                code = (terrace || depth < 3) ? PLATE : 12;     /* shelf core */
            } else {
                code = 12;
            }
            QuantumShape.set(c, lx, g - depth, lz, code);
        }
        return true;
    }

    private static float weightAt(double x, double z) {
        return QuantumRegions.weights(x, z)[NAN];
    }

    /** Ground from the chunk-local array where it covers, else the shared estimate. */
    private static int groundAt(int x, int z, int x0, int z0, int[] ground) {
        int lx = x - x0, lz = z - z0;
        // The ground array is indexed lx·16 + lz, so it is x-major; any point outside this 16×16
        // chunk falls back to the shared estimate.
        if (lx >= 0 && lx < 16 && lz >= 0 && lz < 16) return ground[lx * 16 + lz];
        return QuantumShape.groundEstimate(x, z);
    }

    /** True if (x,z) is deep in this realm and not kept clear by the layout. */
    private static boolean fertile(double x, double z, double margin) {
        // The layout check runs first, so the weight lookup is skipped wherever the layout keeps a
        // point clear.
        return !QuantumLayout.keptClear(x, z, margin) && weightAt(x, z) > 0.6f;
    }

    // ── Structures / dressing ──────────────────────────────────────────────────────
    // Hex clusters, leaning spires, arches and slim shards, each placed on its own grid
    // and kept deep inside the region.

    static void structures(byte[] c, int x0, int z0, int[] ground, float[][] ws) {
        float most = 0f;
        for (float[] w : ws) most = Math.max(most, w[NAN]);
        // Chunks whose highest sample weight is below 0.10 get no structures. Each placer still
        // checks fertility at its own site, so this is only an early exit.
        if (most < 0.10f) return;
        hexClusters(c, x0, z0, ground);
        spires(c, x0, z0, ground);
        arches(c, x0, z0, ground);
        shards(c, x0, z0, ground);
    }

    private static void put(byte[] c, int x0, int z0, int x, int y, int z, int code) {
        QuantumShape.set(c, x - x0, y, z - z0, code);
    }

    /** Distance from a rotated hex cross-section. */
    private static double hexDist(double dx, double dz, double a) {
        double ca = Math.cos(a), sa = Math.sin(a);
        // rotate into the hex frame
        double u = Math.abs(dx * ca + dz * sa);
        double v = Math.abs(-dx * sa + dz * ca);
        // Uses 0.866 ≈ √3/2; the result is the max of two projections, which gives a hex of
        // apothem r in the rotated frame.
        return Math.max(u * 0.866 + v * 0.5, v);   // pointy-top hex in {u,v} frame
    }

    /** Hex formation clusters — groups of hex columns crowned with formation plate. */
    private static void hexClusters(byte[] c, int x0, int z0, int[] ground) {
        // The cells scanned are those whose structure can reach into the chunk: the chunk span
        // x0..x0+15 widened by the reach on both sides, with floorDiv so negative coordinates
        // round down.
        int cMinX = Math.floorDiv(x0 - HEXC_REACH, HEXC_CELL), cMaxX = Math.floorDiv(x0 + 15 + HEXC_REACH, HEXC_CELL);
        int cMinZ = Math.floorDiv(z0 - HEXC_REACH, HEXC_CELL), cMaxZ = Math.floorDiv(z0 + 15 + HEXC_REACH, HEXC_CELL);
        for (int gx = cMinX; gx <= cMaxX; gx++)
        for (int gz = cMinZ; gz <= cMaxZ; gz++) {
            if (hashCell(gx, gz, 49200L) > 0.45) continue;
            // The site keeps 4 blocks from each cell edge: sx lies in cell·17 + 4 .. cell·17 + 12.
            int sx = gx * HEXC_CELL + 4 + (int) (hashCell(gx, gz, 49201L) * (HEXC_CELL - 8));
            int sz = gz * HEXC_CELL + 4 + (int) (hashCell(gx, gz, 49202L) * (HEXC_CELL - 8));
            if (!fertile(sx, sz, 8)) continue;
            int n = 4 + (int) (hashCell(gx, gz, 49203L) * 4);
            for (int k = 0; k < n; k++) {
                // 2.399 rad is about the golden angle, so the columns spiral out around the centre
                // column without lining up.
                double a = k * 2.399 + hashCell(gx, gz, 49204L) * 6.28;
                double d = k == 0 ? 0 : 1.6 + Math.sqrt(k) * 1.3;
                double cx = sx + 0.5 + Math.cos(a) * d, cz = sz + 0.5 + Math.sin(a) * d;
                double r = 1.1 + hashCell(gx + k, gz, 49205L) * 0.8;
                // Each column sits on the ground at its own centre, so columns in a cluster can
                // start at different heights.
                int gy = groundAt((int) Math.floor(cx), (int) Math.floor(cz), x0, z0, ground);
                // The centre column (k = 0) can reach 8 blocks tall; the others reach at most 6.
                int hgt = 2 + (int) (hashCell(gx, gz + k, 49206L) * (k == 0 ? 7 : 5));
                double rot = hashCell(gx, gz, 49207L) * Math.PI;
                // Starts one block below the ground so the column base has no gap over uneven
                // terrain.
                for (int y = gy - 1; y <= gy + hgt; y++)
                for (int x = (int) Math.floor(cx - r - 1); x <= (int) Math.ceil(cx + r + 1); x++)
                for (int z = (int) Math.floor(cz - r - 1); z <= (int) Math.ceil(cz + r + 1); z++) {
                    if (hexDist(x + 0.5 - cx, z + 0.5 - cz, rot) <= r) {
                        put(c, x0, z0, x, y, z, y == gy + hgt ? FORMATION : PLATE);
                    }
                }
            }
        }
    }

    /** Slanted spires — leaning hex columns that taper upward, the realm's tall landmarks. */
    private static void spires(byte[] c, int x0, int z0, int[] ground) {
        int cMinX = Math.floorDiv(x0 - SPIRE_REACH, SPIRE_CELL), cMaxX = Math.floorDiv(x0 + 15 + SPIRE_REACH, SPIRE_CELL);
        int cMinZ = Math.floorDiv(z0 - SPIRE_REACH, SPIRE_CELL), cMaxZ = Math.floorDiv(z0 + 15 + SPIRE_REACH, SPIRE_CELL);
        for (int gx = cMinX; gx <= cMaxX; gx++)
        for (int gz = cMinZ; gz <= cMaxZ; gz++) {
            if (hashCell(gx, gz, 49100L) > 0.42) continue;
            int sx = gx * SPIRE_CELL + 2 + (int) (hashCell(gx, gz, 49101L) * (SPIRE_CELL - 4));
            int sz = gz * SPIRE_CELL + 2 + (int) (hashCell(gx, gz, 49102L) * (SPIRE_CELL - 4));
            if (!fertile(sx, sz, 12)) continue;
            // Each site grows a cluster of leaning spires at varied heights/angles around the first.
            int n = 1 + (int) (hashCell(gx, gz, 49103L) * 3);          // 1..3 sprouts
            for (int k = 0; k < n; k++) {
                double a = hashCell(gx * 7 + k, gz, 49104L) * Math.PI * 2;
                double off = k == 0 ? 0 : 2.5 + hashCell(gx, gz * 5 + k, 49105L) * 2.0;
                int bx = (int) Math.round(sx + Math.cos(a) * off), bz = (int) Math.round(sz + Math.sin(a) * off);
                // The main spire stands 9 to 21 blocks tall and each offshoot 5 to 11.
                double hgt = (k == 0 ? 9 : 5) + hashCell(gx + k, gz - k, 49106L) * (k == 0 ? 12 : 6);
                double r0 = (k == 0 ? 1.8 : 1.1) + hashCell(gx - k, gz + k, 49107L) * 1.2;
                double lean = 0.10 + hashCell(gx, gz + k, 49108L) * 0.22;
                double la = hashCell(gx + k, gz, 49109L) * Math.PI * 2, twist = hashCell(gx, gz, 49110L) * Math.PI;
                // Each sprout reads ground at its own base, not at the site centre.
                spire(c, x0, z0, bx, bz, groundAt(bx, bz, x0, z0, ground), hgt, r0, lean, la, twist);
            }
        }
    }

    /** One leaning, tapering, twisted prism — body plate with a bright crystal tip. */
    private static void spire(byte[] c, int x0, int z0, int bx, int bz, int gy, double hgt, double r0,
                              double lean, double la, double twist) {
        int top = gy + (int) Math.ceil(hgt);
        // Starts two blocks below the ground so a leaning base stays buried instead of floating on
        // one side.
        for (int y = gy - 2; y <= top; y++) {
            double t = Math.max(0, (y - gy) / hgt);
            // The +0.35 keeps the tip at least a thin column, even where t reaches 1 and the taper
            // term drops to 0.
            double r = r0 * Math.pow(Math.max(0, 1.0 - t), 0.85) + 0.35;
            double cx = bx + 0.5 + Math.cos(la) * lean * (y - gy);
            double cz = bz + 0.5 + Math.sin(la) * lean * (y - gy);
            double a = twist + t * 0.9;
            int lo = (int) Math.floor(cx - r - 1), hi = (int) Math.ceil(cx + r + 1);
            int loz = (int) Math.floor(cz - r - 1), hiz = (int) Math.ceil(cz + r + 1);
            // Layers whose bounding box misses this chunk are skipped; the lean can move upper
            // layers into or out of the chunk.
            if (hi < x0 || lo > x0 + 15 || hiz < z0 || loz > z0 + 15) continue;
            for (int x = lo; x <= hi; x++)
            for (int z = loz; z <= hiz; z++) {
                if (hexDist(x + 0.5 - cx, z + 0.5 - cz, a) <= r) {
                    // The top two layers and anything above 86% of the height get spire crystal;
                    // the rest is formation plate.
                    put(c, x0, z0, x, y, z, (y < top - 1 && t <= 0.86) ? FORMATION : SPIRE);
                }
            }
        }
    }

    /**
     * The reef's vaulted arch — a smooth arc spanning between two feet on the ground. Swept
     * spheres follow an arch curve whose ends meet the ground and whose crown bulges up
     * mid-span; the apex keystone is crystal.
     */
    private static void arches(byte[] c, int x0, int z0, int[] ground) {
        int cMinX = Math.floorDiv(x0 - ARCH_REACH, ARCH_CELL), cMaxX = Math.floorDiv(x0 + 15 + ARCH_REACH, ARCH_CELL);
        int cMinZ = Math.floorDiv(z0 - ARCH_REACH, ARCH_CELL), cMaxZ = Math.floorDiv(z0 + 15 + ARCH_REACH, ARCH_CELL);
        for (int gx = cMinX; gx <= cMaxX; gx++)
        for (int gz = cMinZ; gz <= cMaxZ; gz++) {
            if (hashCell(gx, gz, 49300L) > 0.34) continue;
            // The midpoint keeps 12 blocks from each cell edge, and the half-span is at most 10,
            // so both feet fall inside this 40-block cell.
            double mx = gx * ARCH_CELL + 12 + hashCell(gx, gz, 49301L) * (ARCH_CELL - 24);
            double mz = gz * ARCH_CELL + 12 + hashCell(gx, gz, 49302L) * (ARCH_CELL - 24);
            if (!fertile(mx, mz, 22)) continue;
            double a = hashCell(gx, gz, 49303L) * Math.PI;
            double half = 5 + hashCell(gx, gz, 49304L) * 5;          // half-span (blocks)
            double ax = mx - Math.cos(a) * half, az = mz - Math.sin(a) * half;   // foot A
            double bx = mx + Math.cos(a) * half, bz = mz + Math.sin(a) * half;   // foot B
            int ga = groundAt((int) Math.floor(ax), (int) Math.floor(az), x0, z0, ground);
            int gb = groundAt((int) Math.floor(bx), (int) Math.floor(bz), x0, z0, ground);
            double rise = 6 + hashCell(gx, gz, 49305L) * 7;          // crown height above feet
            double sway = (hashCell(gx, gz, 49306L) - 0.5) * 6;      // gentle lateral bow of the crown
            // About three samples per block of span plus 8, so the spheres overlap into a solid
            // tube; e.g. half = 5 gives 38 steps.
            int steps = (int) (half * 2 * 3) + 8;
            for (int i = 0; i <= steps; i++) {
                double t = (double) i / steps;
                // The sway offset runs along the perpendicular (−sin a, cos a) and is zero at both
                // feet, so only the crown bows sideways.
                double px = ax + (bx - ax) * t - Math.sin(a) * sway * Math.sin(Math.PI * t);
                double pz = az + (bz - az) * t + Math.cos(a) * sway * Math.sin(Math.PI * t);
                // The height runs linearly from one foot's ground to the other, plus the rise, so
                // the arch can join feet at different heights.
                double py = ga + (gb - ga) * t + rise * Math.sin(Math.PI * t);
                // The radius is 1.5 at the feet and 0.8 at the crown.
                double r = 1.5 - 0.7 * Math.sin(Math.PI * t);   // tapers toward the crown
                for (int x = (int) Math.floor(px - r); x <= (int) Math.ceil(px + r); x++)
                for (int z = (int) Math.floor(pz - r); z <= (int) Math.ceil(pz + r); z++)
                for (int y = (int) Math.floor(py - r); y <= (int) Math.ceil(py + r); y++) {
                    double dx = x + 0.5 - px, dy = y + 0.5 - py, dz = z + 0.5 - pz;
                    if (dx * dx + dy * dy + dz * dz <= r * r) {
                        // Only samples with t within 0.04 of the midpoint get crystal, giving the
                        // keystone at the apex.
                        put(c, x0, z0, x, y, z, Math.abs(t - 0.5) < 0.04 ? SPIRE : FORMATION);
                    }
                }
            }
        }
    }

    /** Slim crystal shards — narrow darts lofted above the ground. */
    private static void shards(byte[] c, int x0, int z0, int[] ground) {
        int cMinX = Math.floorDiv(x0 - SHARD_REACH, SHARD_CELL), cMaxX = Math.floorDiv(x0 + 15 + SHARD_REACH, SHARD_CELL);
        int cMinZ = Math.floorDiv(z0 - SHARD_REACH, SHARD_CELL), cMaxZ = Math.floorDiv(z0 + 15 + SHARD_REACH, SHARD_CELL);
        for (int gx = cMinX; gx <= cMaxX; gx++)
        for (int gz = cMinZ; gz <= cMaxZ; gz++) {
            if (hashCell(gx, gz, 49400L) > 0.28) continue;
            double sx = gx * SHARD_CELL + 2 + hashCell(gx, gz, 49401L) * (SHARD_CELL - 4);
            double sz = gz * SHARD_CELL + 2 + hashCell(gx, gz, 49402L) * (SHARD_CELL - 4);
            if (!fertile(sx, sz, 6)) continue;
            // A shard floats 4 to 10 blocks above the ground at its centre, touching nothing.
            double sy = groundAt((int) Math.floor(sx), (int) Math.floor(sz), x0, z0, ground) + 4
                    + hashCell(gx, gz, 49403L) * 6;
            double yaw = hashCell(gx, gz, 49404L) * Math.PI * 2, pitch = (hashCell(gx, gz, 49405L) - 0.5) * 1.2;
            double len = 1.5 + hashCell(gx, gz, 49406L) * 2.0;
            double dx = Math.cos(yaw) * Math.cos(pitch), dy = Math.sin(pitch), dz = Math.sin(yaw) * Math.cos(pitch);
            for (int x = (int) Math.floor(sx - len - 1); x <= (int) Math.ceil(sx + len + 1); x++)
            for (int z = (int) Math.floor(sz - len - 1); z <= (int) Math.ceil(sz + len + 1); z++)
            for (int y = (int) Math.floor(sy - len - 1); y <= (int) Math.ceil(sy + len + 1); y++) {
                double px = x + 0.5 - sx, py = y + 0.5 - sy, pz = z + 0.5 - sz;
                double along = px * dx + py * dy + pz * dz;
                if (along < -len || along > len) continue;
                double ox = px - dx * along, oy = py - dy * along, oz = pz - dz * along;
                // The radius falls from 1.05 at the middle to 0.10 at each end, so both ends come
                // to a point.
                double r = 0.95 * (1.0 - Math.abs(along) / len) + 0.10;   // tapers to a point
                if (ox * ox + oy * oy + oz * oz <= r * r)
                    put(c, x0, z0, x, y, z, Math.abs(along) < 0.6 ? SPIRE : FORMATION);
            }
        }
    }
}
