package com.melmelix.quantum.realm;

import com.melmelix.quantum.story.trail.TrailSites;
import com.melmelix.world.realm.RealmNoise;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class QuantumWilds {

    private QuantumWilds() {}

    public static final int SEA_Y = 58;
    // sea-weight band treated as shore
    static final float SHORE_LO = 0.06f;
    static final float SHORE_HI = 0.62f;
    private static final int SEA = QuantumRegion.PROBABILITY_SEA.ordinal();

    private static double noiseHash(long x, long z, long seed) { return RealmNoise.hash(x, z, seed); }
    private static double fbm(double x, double z, double scale, int oct, long seed) { return RealmNoise.fbm(x, z, scale, oct, seed); }

    static double groundOf(int idx, int x, int z) {
        return switch (idx) {
            case 5  -> groundSea(x, z);
            case 6  -> 68 + fbm(x, z, 90, 3, 16101) * 9 - 4;
            case 7  -> 64 + fbm(x, z, 140, 3, 16102) * 15 - 6;
            case 8  -> 14 + fbm(x, z, 60, 2, 16103) * 6;
            case 9  -> groundQuick(x, z);
            case 10 -> 42 + fbm(x, z, 100, 3, 16104) * 8 - 4 - 5 * Math.max(0, fbm(x, z, 260, 2, 16105) - 0.45);
            case 11 -> groundGale(x, z);
            case 12 -> groundScarlet(x, z);
            case 13 -> groundShattered(x, z);
            // Families are tried in this order, so an index claimed by an earlier family never
            // reaches a later one. Indices below QuantumOutskirts.ASH that no family claims get
            // flat ground at 66.
            default -> QuantumNanites.mine(idx)   ? QuantumNanites.groundOf(x, z)
                     : QuantumFlora.mine(idx)     ? QuantumFlora.groundOf(idx, x, z)
                     : QuantumBiomeLands.mine(idx)? QuantumBiomeLands.groundOf(idx, x, z)
                     : idx >= QuantumOutskirts.ASH? QuantumOutskirts.groundOf(idx, x, z)
                     : 66;
        };
    }

    /** probability sea's floor: rolling basins with occasional ridged islets. */
    static double groundSea(int x, int z) {
        double g = 36 + fbm(x, z, 80, 3, 16110) * 14 - 5;
        double islet = RealmNoise.ridge(x, z, 120, 16111);
        // Ridge values over 0.86 lift steeply. At 0.9 the islet adds (0.04)·190 ≈ 7.6 blocks, and
        // at ridge 1.0 it adds 26.6.
        return g + (islet > 0.86 ? (islet - 0.86) * 190 : 0);   // rare islets rise steeply
    }

    /** quickstep's floor: low flats rippled by a wobbled sine. */
    static double groundQuick(int x, int z) {
        // The sine's phase runs along direction (0.8, 0.6), a unit vector, so ripples stay
        // perpendicular to it at a wavelength of about 2π·11 ≈ 69 blocks before the fbm wobble.
        double a = x * 0.8 + z * 0.6;
        return 66 + 3.5 * Math.sin(a / 11 + fbm(x, z, 60, 2, 16112) * 6)
                  + fbm(x, z, 120, 2, 16113) * 6 - 3;
    }

    /** gale reach's floor: rolling ground with ridges stretched along {@code GALE_HEADING}. */
    public static final double GALE_HEADING = Math.toRadians(35);
    private static final int TREE_CELL = 10;
    private static final int CAP_CELL = 15;
    private static final int ISLE_CELL = 30;
    public static final int VENT_CELL = 64;

    static double groundGale(int x, int z) {
        double c = Math.cos(GALE_HEADING), s = Math.sin(GALE_HEADING);
        // along and across rotate (x, z) by GALE_HEADING. The ridge noise samples along at 0.22
        // scale, so ridges stretch about 4.5× further along the heading than across it.
        double along = x * c + z * s, across = -x * s + z * c;
        double ridge = RealmNoise.ridge(across, along * 0.22, 36, 16114);
        // Only ridge values above 0.62 add height: 45 blocks per unit, so 0.8 adds about 8.1.
        return 70 + fbm(x, z, 110, 3, 16115) * 8 - 3 + (ridge > 0.62 ? (ridge - 0.62) * 45 : 0);
    }

    /** scarlet wastes' floor: rough ground raised by up to 18 blocks where a coarse noise runs
     *  high, pitted by craters. */
    static double groundScarlet(int x, int z) {
        double m = fbm(x, z, 90, 3, 16116);
        return 62 + fbm(x, z, 70, 3, 16117) * 8 - 3
                + QuantumRegions.smooth(0.62, 0.69, m) * 18 + crater(x, z, 70, 16118);
    }

    /** shattered reach's floor: plain rough ground broken by impact craters. */
    static double groundShattered(int x, int z) {
        return 68 + fbm(x, z, 110, 3, 16119) * 6 - 3 + crater(x, z, 52, 16120);
    }

    /** a crater field: each {@code cell}² cell holds one jittered pit about half the time. the
     *  interior is a soft bowl {@code -r*0.45*(1-(d/r)²)}, ringed by a low raised rim; away from
     *  any pit the offset is 0. */
    static double crater(int x, int z, int cell, long seed) {
        // floorDiv keeps cell indices correct for negative coordinates, where plain division would
        // round toward zero and merge cells −1 and 0.
        int gx = Math.floorDiv(x, cell), gz = Math.floorDiv(z, cell);
        double best = 0, rim = 0;
        // Checks the 3×3 neighbourhood because a pit's centre is jittered into 20–80% of its cell.
        // With radius up to 16, or 21.6 for the rim, it can reach into adjacent cells.
        for (int i = -1; i <= 1; i++) for (int j = -1; j <= 1; j++) {
            int cx = gx + i, cz = gz + j;
            // The hash decides whether a cell has a pit at all, roughly half of them. inCrater
            // repeats this exact test and the same seed offsets, so both stay in step.
            if (noiseHash(cx, cz, seed) > 0.5) continue;
            double sx = cx * cell + cell * (0.2 + 0.6 * noiseHash(cx, cz, seed + 1));
            double sz = cz * cell + cell * (0.2 + 0.6 * noiseHash(cx, cz, seed + 2));
            // r ranges from 5 to 16 blocks.
            double r = 5 + noiseHash(cx, cz, seed + 3) * 11;
            double d = Math.hypot(x + 0.5 - sx, z + 0.5 - sz) / r;
            // Pits take the deepest value and rims the highest. Pits and rims are tracked apart, so a
            // pit overlapping a rim always wins. At d = 0.5 and r = 10 the offset is
            // −10·0.45·0.75 = −3.375.
            if (d < 1) best = Math.min(best, -r * 0.45 * (1 - d * d));
            else if (d < 1.35) rim = Math.max(rim, 1.6 * (1 - Math.abs(d - 1.15) / 0.2));   // raised rim ring
        }
        return best < 0 ? best : rim;
    }

    /** whether (x,z) lies within {@code frac * r} of a pit's centre in the same crater field
     *  that {@link #crater} shapes. */
    static boolean inCrater(int x, int z, int cell, long seed, double frac) {
        int gx = Math.floorDiv(x, cell), gz = Math.floorDiv(z, cell);
        for (int i = -1; i <= 1; i++) for (int j = -1; j <= 1; j++) {
            int cx = gx + i, cz = gz + j;
            if (noiseHash(cx, cz, seed) > 0.5) continue;
            double sx = cx * cell + cell * (0.2 + 0.6 * noiseHash(cx, cz, seed + 1));
            double sz = cz * cell + cell * (0.2 + 0.6 * noiseHash(cx, cz, seed + 2));
            double r = 5 + noiseHash(cx, cz, seed + 3) * 11;
            // Must mirror crater()'s centre and radius derivation exactly. Otherwise painted
            // crater floors drift off the shaped pits.
            if (Math.hypot(x + 0.5 - sx, z + 0.5 - sz) < r * frac) return true;
        }
        return false;
    }

    /** final ground height: shallow shore is lifted to a low shelf, then settlement pads, camps,
     *  trail sites and outskirts sites flatten what sits under them, and the chronograph site
     *  is levelled to a broad platform. */
    static double shape(double g, float[] w, int x, int z) {
        // Inside radius 340 (340² = 115 600) the ground is returned untouched. No shelf, pads or
        // chronograph levelling apply there, and clear() rejects structures in the same circle.
        if ((double) x * x + (double) z * z < 115_600) return g;   // the central area is left as is
        if (w[SEA] > SHORE_LO && w[SEA] < SHORE_HI)
            g = Math.max(g, 59 + fbm(x, z, 30, 2, 16121) * 2.5);
        g = QuantumSettlements.flatten(g, x, z);
        g = QuantumCamps.flatten(g, x, z);
        g = trailPads(g, x, z);
        g = QuantumOutskirts.flatten(g, x, z);
        // the chronograph ground-plane: one broad platform at y 68, fading out toward its edge.
        double dc = QuantumLayout.chronoDist(x, z);
        if (dc < 1160) {
            // t is 1 inside 1100 and fades to 0 at 1160. At dc = 1130 the height lies roughly
            // halfway between g and 68, depending on smooth()'s curve.
            double t = 1 - QuantumRegions.smooth(1100, 1160, dc);
            g += (68 - g) * t;
        }
        return g;
    }

    /** flattened pads under the first two built trail sites and around the wreck's mouth. site
     *  data comes from {@link TrailSites}. */
    static double trailPads(double g, int x, int z) {
        int[][] built = TrailSites.BUILT;
        // Reads only the first two entries, so TrailSites.BUILT must hold at least two rows.
        for (int i = 0; i < 2; i++) {
            int[] b = built[i];
            double d = Math.hypot(x + 0.5 - b[0], z + 0.5 - b[2]);
            // Indices as used here: [0] x, [1] pad height, [2] z, [3] inner radius, [4] outer
            // radius. Columns 14 or more blocks beyond the outer radius are untouched.
            if (d >= b[4] + 14) continue;
            // The pad is at full height out to b[3] + 2 and blends back to natural ground by b[4]
            // + 14.
            g += (b[1] - g) * (1 - QuantumRegions.smooth(b[3] + 2, b[4] + 14, d));
        }
        int[] y = TrailSites.WRECK_MOUTH;
        double d = Math.hypot(x + 0.5 - y[0], z + 0.5 - y[2]);
        // The wreck mouth is flat within 7 blocks and blends out by 26. Entries are read as [x, y,
        // z].
        if (d < 26) g += (y[1] - g) * (1 - QuantumRegions.smooth(7, 26, d));
        return g;
    }

    /** surface blocks for one column. */
    static void column(byte[] c, int lx, int lz, int x, int z, int g, QuantumRegion r, float[] w) {
        // Sea-touched columns at or below 62 are painted here and return early. Region-specific
        // skins below never reach them, even if the dominant region is land.
        if (w[SEA] > 0.06f && g <= 62) {
            // low sea-touched ground: a sea-floor skin, patches in the deep parts, water on top in open sea.
            for (int y = g - 3; y <= g; y++) QuantumShape.set(c, lx, y, lz, 18);
            if (g < SEA_Y - 2 && fbm(x, z, 14, 2, 16130) > 0.7)
                QuantumShape.set(c, lx, g, lz, 19);
            // Water fills only from g + 1 up to SEA_Y, and only in open sea (weight at or above
            // SHORE_HI). Shallow shore ground below sea level keeps no water.
            if (w[SEA] >= SHORE_HI && g < SEA_Y)
                for (int y = g + 1; y <= SEA_Y; y++) QuantumShape.set(c, lx, y, lz, 17);
            return;
        }
        // Relies on the enum order: every region up to STILL_HOUR gets no surface skin here.
        // Reordering QuantumRegion changes which regions are painted.
        if (r.ordinal() <= QuantumRegion.STILL_HOUR.ordinal()) return;
        // other region families paint their own columns
        if (QuantumNanites.column(c, lx, lz, x, z, g, r, w)) return;
        if (QuantumFlora.column(c, lx, lz, x, z, g, r, w)) return;
        if (QuantumBiomeLands.column(c, lx, lz, x, z, g, r, w)) return;
        if (QuantumOutskirts.column(c, lx, lz, x, z, g, r, w)) return;
        boolean chronoFlat = QuantumLayout.chronoDist(x, z) < 1106;  // near the chronograph the shattered ground stays plain
        // Depth 0 is the surface block, depths 1–3 are subsoil, and depth 4 is the base block 12
        // for most regions.
        for (int depth = 0; depth <= 4; depth++) {
            int y = g - depth, id;
            id = switch (r) {
                case PROBABILITY_SEA -> 18;
                case SHARDWOOD      -> depth == 0 ? 20 : depth < 4 ? 1 : 12;
                case SPORE_MEADOW   -> depth == 0 ? 23 : depth < 4 ? 28 : 12;
                case DRIFT_ISLES    -> depth == 0 && fbm(x, z, 20, 2, 16131) > 0.78 ? 3 : depth < 4 ? 28 : 12;
                case QUICKSTEP_FLATS-> depth < 4 ? 29 : 12;
                case GRAVEWELL      -> depth == 0 && noiseHash(x, z, 16132) < 0.004 ? 32 : 31;
                case GALE_REACH     -> depth < 4 ? 33 : 12;
                case SCARLET_WASTES -> depth == 0 ? (inCrater(x, z, 70, 16118, 0.35) ? 36 : 35) : depth < 4 ? 6 : 12;
                case SHATTERED_REACH-> depth == 0 ? (!chronoFlat && (noiseHash(x, z, 16133) < 0.025 || inCrater(x, z, 52, 16120, 0.3)) ? 38 : 37) : depth < 4 ? 6 : 12;
                default             -> 12;
            };
            QuantumShape.set(c, lx, y, lz, id);
        }
    }

    /** a structure may stand here: outside the central area, clear of the chronograph site, every
     *  city district, settlement pad, outskirts site and camp pad. */
    static boolean clear(double sx, double sz, double r) {
        // The central radius here matches the 340 used in shape(). The other margins widen the
        // structure radius r by a different amount for each kind of site.
        return sx * sx + sz * sz > 115_600
                && QuantumLayout.chronoDist(sx, sz) > 1100 + r + 8
                && QuantumLayout.cityAt(sx, sz, r + 6) == null
                && !QuantumSettlements.padNear(sx, sz, r + 4)
                && !QuantumOutskirts.siteNear(sx, sz, r + 6)
                && !QuantumCamps.padNear(sx, sz, r + 3);
    }

    static void structures(byte[] c, int x0, int z0, int[] ground, float[][] ws) {
        // Skips chunks whose centre lies within 300 blocks of the origin (300² = 90 000). This is
        // a smaller circle than clear()'s 340, which still rejects individual placements in
        // between.
        if ((double) (x0 + 8) * (x0 + 8) + (double) (z0 + 8) * (z0 + 8) < 90_000) return;
        float[] most = new float[QuantumRegion.ALL.length];
        // Takes the per-region maximum weight over the chunk's 256 columns, so a feature runs when
        // any column in the chunk reaches its threshold.
        for (var w : ws) for (int i = 0; i < w.length; i++) most[i] = Math.max(most[i], w[i]);

        if (most[SEA] > .3f)                             seaSpires(c, x0, z0, ground, ws);
        if (most[QuantumRegion.SHARDWOOD.ordinal()] > .12f) shardTrees(c, x0, z0);
        if (most[QuantumRegion.SPORE_MEADOW.ordinal()] > .08f) glowcaps(c, x0, z0, ground, ws);
        if (most[QuantumRegion.DRIFT_ISLES.ordinal()] > .01f) driftIsles(c, x0, z0);
        if (most[QuantumRegion.QUICKSTEP_FLATS.ordinal()] > .1f) quickstep(c, x0, z0);
        if (most[QuantumRegion.GRAVEWELL.ordinal()] > .1f) gravewell(c, x0, z0);
        // Gale also runs on strong drift isles, so vents and their rims appear there to match
        // vent()'s drift-isles rule.
        if (most[QuantumRegion.GALE_REACH.ordinal()] > .1f || most[QuantumRegion.DRIFT_ISLES.ordinal()] > .2f)
                                                         gale(c, x0, z0, ground, ws);
        if (most[QuantumRegion.SCARLET_WASTES.ordinal()] > .2f) scarlet(c, x0, z0);
        if (most[QuantumRegion.SHATTERED_REACH.ordinal()] > .05f) shattered(c, x0, z0, ground, ws);
        upfalls(c, x0, z0);   // global map points, not region-gated
    }

    private static float weight(double x, double z, QuantumRegion r) {
        return QuantumRegions.weights(x, z)[r.ordinal()];
    }

    private static int groundAt(int x, int z) {
        // This recomputes ground from scratch for points that can lie outside the current chunk,
        // where ground[] has no entry.
        return (int) Math.round(QuantumShape.ground(QuantumRegions.weights(x, z), x, z));
    }

    // ------------------------------------------------------------------ probability sea

    /** pillars rising from the floor of deep open sea, capped with a different block. */
    private static void seaSpires(byte[] c, int x0, int z0, int[] ground, float[][] ws) {
        for (int lx = 0; lx < 16; lx++) for (int lz = 0; lz < 16; lz++) {
            int x = x0 + lx, z = z0 + lz, i = lx * 16 + lz;
            // Needs open-sea weight and roughly a 1.2% hash chance per column.
            if (ws[i][SEA] < 0.62f || noiseHash(x, z, 16140) > 0.012) continue;
            int g = ground[i];
            if (g > SEA_Y - 5) continue;
            // Height is 2 plus up to min(12, depth−3). On a floor 10 below SEA_Y this is at most 2
            // + 6, so spires stay under the surface. The top two blocks take the cap id.
            int n = 2 + (int) (noiseHash(x, z, 16141) * Math.min(12, SEA_Y - g - 3));
            for (int y = 1; y <= n; y++)
                QuantumShape.set(c, lx, g + y, lz, y >= n - 1 ? 19 : 18);
        }
    }

    // ------------------------------------------------------------------ shardwood

    private static void shardTrees(byte[] c, int x0, int z0) {
        int reach = 8;
        // Scans every 10-block cell whose tree could reach into this chunk. A reach of 8 covers
        // crowns and limbs from neighbouring cells, and setIfAir leaves existing blocks in place.
        for (int gx = Math.floorDiv(x0 - reach, 10); gx <= Math.floorDiv(x0 + 15 + reach, 10); gx++)
        for (int gz = Math.floorDiv(z0 - reach, 10); gz <= Math.floorDiv(z0 + 15 + reach, 10); gz++) {
            if (noiseHash(gx, gz, 16150) > 0.62) continue;              // not every cell is a tree
            // Bases sit at offsets 1–8 inside each cell.
            int bx = gx * 10 + 1 + (int) (noiseHash(gx, gz, 16151) * 8);
            int bz = gz * 10 + 1 + (int) (noiseHash(gx, gz, 16152) * 8);
            if (weight(bx, bz, QuantumRegion.SHARDWOOD) < 0.55) continue;
            if (!clear(bx, bz, 6)) continue;
            shardTree(c, x0, z0, bx, groundAt(bx, bz), bz,
                    noiseHash(gx, gz, 16153), noiseHash(gx, gz, 16154) < 0.25);
        }
    }

    /** one shard tree: a trunk, a diamond crown and two side limbs with smaller crowns. height and
     *  crown size come off the per-tree value {@code r}; {@code big} trees get a 2x2 trunk, taller
     *  growth and root buds at the base. */
    static void shardTree(byte[] c, int x0, int z0, int bx, int gy, int bz, double r, boolean big) {
        // Height ranges from 8 to 14, plus 5 when big.
        int height = 8 + (int) (r * 7) + (big ? 5 : 0);
        // ground-to-crown trunk, double-thick when big.
        for (int y = 1; y <= height; y++) {
            QuantumShape.setIfAir(c, bx - x0, gy + y, bz - z0, 21);
            if (big && y <= height - 3) {
                QuantumShape.setIfAir(c, bx - x0 + 1, gy + y, bz - z0,     21);
                QuantumShape.setIfAir(c, bx - x0,     gy + y, bz - z0 + 1, 21);
                QuantumShape.setIfAir(c, bx - x0 + 1, gy + y, bz - z0 + 1, 21);
            }
        }

        // root buds around the base of a big trunk.
        if (big) {
            QuantumShape.setIfAir(c, bx - x0 - 1, gy + 1, bz - z0, 21);
            QuantumShape.setIfAir(c, bx - x0 + 2, gy + 1, bz - z0 + 1, 21);
            QuantumShape.setIfAir(c, bx - x0, gy + 1, bz - z0 + 2, 21);
            QuantumShape.setIfAir(c, bx - x0 + 1, gy + 1, bz - z0 - 1, 21);
        }

        // A big 2×2 trunk centres the crown half a block over so it sits on the thicker trunk.
        double off = big ? 0.5 : 0, a = 3.2 + r * 1.6 + (big ? 1.6 : 0);
        diamond(c, x0, z0, bx + off, gy + height, bz + off, a, r);
        // two limbs reaching out to nearly opposite sides, each capped by a smaller crown.
        for (int k = 0; k < 2; k++) {
            // Limbs are 0.95π apart, so they point nearly opposite. r·9 turns the pair to a
            // different heading for each tree.
            double ang = r * 9 + k * Math.PI * 0.95;
            double bxk = bx + off + Math.cos(ang) * (a * 0.7), bzk = bz + off + Math.sin(ang) * (a * 0.7);
            int yk = gy + height - 3 - k * 2;
            diamond(c, x0, z0, bxk, yk, bzk, a * 0.6, r + k);
            // a short branch from the trunk up to the limb's crown.
            for (double t = 0; t <= 1; t += 0.2)
                QuantumShape.setIfAir(c, (int) Math.floor(bx + off + (bxk - bx - off) * t) - x0,
                        yk - 1 - (int) (2 * (1 - t)),
                        (int) Math.floor(bz + off + (bzk - bz - off) * t) - z0, 21);
        }
    }

    /** a faceted diamond of taxicab radius {@code a}, with scattered tip blocks on its outer shell. */
    private static void diamond(byte[] c, int x0, int z0, double cx, int cy, double cz, double a, double r) {
        // Loops one block past a on each side, and two more upward, to cover the fractional centre
        // and the squashed vertical term.
        int ia = (int) Math.ceil(a) + 1;
        for (int dx = -ia; dx <= ia; dx++) for (int dz = -ia; dz <= ia; dz++) for (int dy = -ia; dy <= ia + 2; dy++) {
            int x = (int) Math.floor(cx) + dx, z = (int) Math.floor(cz) + dz, y = cy + dy;
            // The vertical distance is weighted 1.25, so the crown is flatter than it is wide. The
            // −0.5 centres it between cy and cy + 1.
            double m = Math.abs(x + 0.5 - cx) + Math.abs(z + 0.5 - cz) + Math.abs(dy - 0.5) * 1.25;
            if (m > a) continue;
            // Mixing y into the x seed gives each layer of the shell its own tip pattern.
            boolean tip = m > a - 1 && noiseHash(x * 31L + y, z, 16155) < 0.08;
            QuantumShape.setIfAir(c, x - x0, y, z - z0, tip ? 2 : 22);
        }
    }

    // ------------------------------------------------------------------ spore meadow

    /** glowcaps on a cell grid, plus small stems and cap clumps scattered on the ground. */
    private static void glowcaps(byte[] c, int x0, int z0, int[] ground, float[][] ws) {
        // glowcaps from a cell grid, ~58% of cells, some of them big.
        int stride = 15, reach = 12;
        for (int gx = Math.floorDiv(x0 - reach, stride); gx <= Math.floorDiv(x0 + 15 + reach, stride); gx++)
        for (int gz = Math.floorDiv(z0 - reach, stride); gz <= Math.floorDiv(z0 + 15 + reach, stride); gz++) {
            if (noiseHash(gx, gz, 16160) > 0.58) continue;
            // Bases sit at offsets 2–12 in each 15-block cell. With a reach of 12, caps up to
            // radius 9.5 from neighbouring cells are still drawn.
            int bx = gx * stride + 2 + (int) (noiseHash(gx, gz, 16161) * 11);
            int bz = gz * stride + 2 + (int) (noiseHash(gx, gz, 16162) * 11);
            if (weight(bx, bz, QuantumRegion.SPORE_MEADOW) < 0.55) continue;
            if (!clear(bx, bz, 10)) continue;
            boolean big = noiseHash(gx, gz, 16163) < 0.3;
            glowcap(c, x0, z0, bx, groundAt(bx, bz), bz, 6 + (int) (noiseHash(gx, gz, 16164) * 9) + (big ? 5 : 0), 4.0 + noiseHash(gx, gz, 16165) * 3 + (big ? 2.5 : 0), big, false);
        }
        // small ground stems and low cap clumps scattered through the meadow.
        for (int lx = 0; lx < 16; lx++) for (int lz = 0; lz < 16; lz++) {
            int x = x0 + lx, z = z0 + lz, i = lx * 16 + lz;
            if (ws[i][QuantumRegion.SPORE_MEADOW.ordinal()] < 0.6) continue;
            double k = noiseHash(x, z, 16166);
            int g = ground[i];
            if (k < 0.009 && clear(x, z, 2)) {
                int n = 1 + (int) (noiseHash(x, z, 16167) * 2);
                for (int y = 1; y <= n; y++) QuantumShape.setIfAir(c, lx, g + y, lz, 24);
                QuantumShape.setIfAir(c, lx, g + n + 1, lz, 25);
            } else if (k < 0.0115 && clear(x, z, 3)) {
                for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++) for (int dy = 0; dy <= 2; dy++)
                    if (dx * dx + dz * dz + dy * dy * 1.6 <= 5.2)
                        QuantumShape.setIfAir(c, lx + dx, g + 1 + dy, lz + dz, 25);
            }
        }
    }

    /** one glowcap: a stem and a domed cap with a drooping rim. {@code big} widens the stem to a
     *  plus shape. {@code hanging} grows the same mushroom downward from a ceiling. */
    static void glowcap(byte[] c, int x0, int z0, int bx, int gy, int bz, int height, double rad, boolean big, boolean hanging) {
        int dir = hanging ? -1 : 1;   // the mushroom grows toward open space
        for (int y = 1; y <= height; y++) {
            int yy = gy + y * dir;
            QuantumShape.setIfAir(c, bx - x0, yy, bz - z0, 24);
            if (big && y < height - 1) {
                QuantumShape.setIfAir(c, bx - x0 + 1, yy, bz - z0, 24);
                QuantumShape.setIfAir(c, bx - x0 - 1, yy, bz - z0, 24);
                QuantumShape.setIfAir(c, bx - x0, yy, bz - z0 + 1, 24);
                QuantumShape.setIfAir(c, bx - x0, yy, bz - z0 - 1, 24);
            }
        }
        int base = gy + height * dir, ir = (int) Math.ceil(rad);
        for (int dx = -ir; dx <= ir; dx++) for (int dz = -ir; dz <= ir; dz++) {
            double dd = Math.hypot(dx, dz);
            if (dd > rad) continue;
            // Dome height is (1 − (d/rad)²)·rad·0.55 + 1. For rad = 6 the centre stands 4 blocks
            // high and the edge 1.
            int top = (int) Math.round((1 - (dd / rad) * (dd / rad)) * rad * 0.55) + 1;
            int droop = dd > rad - 1.3 ? 1 : 0;   // one block of lip hanging below the rim
            for (int k = -droop; k <= top; k++) {
                // The underside layer (k ≤ 0) uses 26 only away from the edge. Rim and droop
                // blocks stay 25.
                int id = k <= 0 && dd < rad - 0.6 && droop == 0 ? 26 : 25;
                if (k == 0 && droop == 0) id = 26;
                // Uses set rather than setIfAir, so caps overwrite stems, terrain and other blocks
                // in their volume.
                QuantumShape.set(c, bx - x0 + dx, base + k * dir, bz - z0 + dz, id);
            }
        }
    }

    // ------------------------------------------------------------------ drift isles

    /** floating isles, one jittered candidate per 30-block cell, floating at y 70–140. {@code rx}
     *  is the horizontal radius: 6–17 for an ordinary isle, 18–26 for a rare large one. */
    private static void driftIsles(byte[] c, int x0, int z0) {
        int reach = 30;
        // A reach of 30 covers isles from neighbouring cells. rx can reach 26 and the rotated
        // ellipse may extend that far.
        for (int gx = Math.floorDiv(x0 - reach, 30); gx <= Math.floorDiv(x0 + 15 + reach, 30); gx++)
        for (int gz = Math.floorDiv(z0 - reach, 30); gz <= Math.floorDiv(z0 + 15 + reach, 30); gz++) {
            if (noiseHash(gx, gz, 16170) > 0.8) continue;
            // Centres lie 4–26 blocks into each 30-block cell.
            double sx = gx * 30 + 4 + noiseHash(gx, gz, 16171) * 22, sz = gz * 30 + 4 + noiseHash(gx, gz, 16172) * 22;
            if (weight(sx, sz, QuantumRegion.DRIFT_ISLES) < 0.5) continue;
            // The same hash 16174 scales both size ranges, so the large-isle roll and the size
            // draw stay independent of each other.
            double rx = noiseHash(gx, gz, 16173) < 0.12 ? 18 + noiseHash(gx, gz, 16174) * 8 : 6 + noiseHash(gx, gz, 16174) * 11;
            if (!clear(sx, sz, rx)) continue;
            double cy = 70 + noiseHash(gx, gz, 16175) * 70;
            isle(c, x0, z0, gx, gz, sx, cy, sz, rx);
        }
    }

    /** one isle: a rotated, noise-jittered ellipse with a domed top and a tapering underside,
     *  two marker blocks under its centre, and an optional plant on top. */
    private static void isle(byte[] c, int x0, int z0, int gx, int gz, double sx, double cy, double sz, double rx) {
        // rz is 0.65–1.15 × rx, so isles may be longer on either axis. depth is 1–1.7 × rx below
        // the centre.
        double rz = rx * (0.65 + noiseHash(gx, gz, 16176) * 0.5), depth = rx * (1.0 + noiseHash(gx, gz, 16177) * 0.7);
        double ca = noiseHash(gx, gz, 16178) * Math.PI, cs = Math.sin(ca), cc = Math.cos(ca);
        int kind = (int) (noiseHash(gx, gz, 16179) * 4);   // 0 bare, 1 shard tree, 2 glowcap, 3 scattered growth on top
        // The top of the dome at d = 0 is round(cy + 2), so centre plants stand on the isle
        // surface.
        int topC = (int) Math.round(cy + 2);   // ground height for the centre plant
        int bottomMin = Integer.MAX_VALUE, bxMin = 0, bzMin = 0;
        for (int lx = 0; lx < 16; lx++) for (int lz = 0; lz < 16; lz++) {
            int x = x0 + lx, z = z0 + lz;
            double dx = x + 0.5 - sx, dz = z + 0.5 - sz;
            double ux = dx * cc - dz * cs, uz = dx * cs + dz * cc;
            double d = Math.sqrt(ux / rx * (ux / rx) + uz / rz * (uz / rz));
            // Distance noise of ±12.5% roughens the outline.
            d *= 1 + 0.25 * (RealmNoise.value(x, z, 6, 16180 + gx * 31L + gz) - 0.5);
            if (d >= 1) continue;
            int top = (int) Math.round(cy + 2 * (1 - d * d));
            // The underside tapers as (1 − d)^0.7, with noise scaling its depth by 0.8–1.2.
            int bottom = (int) Math.round(cy - depth * Math.pow(1 - d, 0.7) * (0.8 + 0.4 * RealmNoise.value(x, z, 4, 16181)));
            for (int y = bottom; y <= top; y++)
                QuantumShape.set(c, lx, y, lz, y == top ? 27 : 28);
            // bxMin and bzMin are recorded here but nothing below reads them.
            if (bottom < bottomMin) { bottomMin = bottom; bxMin = lx; bzMin = lz; }
            if (kind == 3 && noiseHash(x, z, 16182) < 0.3)
                QuantumShape.setIfAir(c, lx, top + 1, lz, 34);
        }
        // two marker blocks just under the isle's centre.
        int icx = (int) Math.floor(sx), icz = (int) Math.floor(sz);
        // Markers are placed only when the isle's centre column lies inside this chunk. Other
        // chunks skip them, so each isle gets them exactly once.
        if (icx >= x0 && icx < x0 + 16 && icz >= z0 && icz < z0 + 16) {
            // b sits near the shallow end of the underside, above the deepest possible bottom, so
            // markers may end up inside or just under the stone.
            int b = (int) Math.round(cy - depth * 0.85);
            QuantumShape.set(c, icx - x0, b - 1, icz - z0, 3);
            QuantumShape.set(c, icx - x0, b - 2, icz - z0, 2);
        }

        // Plants are always attempted. They rely on setIfAir or set clipping to keep out-of-chunk
        // blocks away.
        if (kind == 1) shardTree(c, x0, z0, icx, topC, icz, noiseHash(gx, gz, 16183), false);
        else if (kind == 2 && rx > 7)
            glowcap(c, x0, z0, icx, topC, icz, 5 + (int) (noiseHash(gx, gz, 16184) * 4), 3.5 + noiseHash(gx, gz, 16185) * 2, false, false);
    }

    // ------------------------------------------------------------------ quickstep

    /** quickstep features: thin pillars on a 44-block grid, and stone rings with a central
     *  platform and pylon on a 130-block grid. */
    private static void quickstep(byte[] c, int x0, int z0) {
        // pillars: 2x2 columns narrowing to one block at the top.
        int stride = 44;
        int reach = 4;
        for (int gx = Math.floorDiv(x0 - reach, stride); gx <= Math.floorDiv(x0 + 15 + reach, stride); gx++)
        for (int gz = Math.floorDiv(z0 - reach, stride); gz <= Math.floorDiv(z0 + 15 + reach, stride); gz++) {
            if (noiseHash(gx, gz, 16190) > 0.5) continue;
            // Pillars sit 4–39 blocks into each 44-block cell.
            int sx = gx * stride + 4 + (int) (noiseHash(gx, gz, 16191) * (stride - 8));
            int sz = gz * stride + 4 + (int) (noiseHash(gx, gz, 16192) * (stride - 8));
            if (weight(sx, sz, QuantumRegion.QUICKSTEP_FLATS) < 0.6) continue;
            if (!clear(sx, sz, 3)) continue;
            int gy = groundAt(sx, sz);
            int n = 6 + (int) (noiseHash(gx, gz, 16193) * 8);
            for (int y = 1; y <= n; y++) for (int dx = 0; dx <= 1; dx++) for (int dz = 0; dz <= 1; dz++)
                if (y < n - 1 || (dx == 0 && dz == 0))   // the top two layers are a single column
                QuantumShape.setIfAir(c, sx - x0 + dx, gy + y, sz - z0 + dz, 30);
            QuantumShape.setIfAir(c, sx - x0, gy + n + 1, sz - z0, 3);
        }
        // rings: twelve posts around a small central platform.
        int cell = 130;
        reach = 14;
        for (int gx = Math.floorDiv(x0 - reach, cell); gx <= Math.floorDiv(x0 + 15 + reach, cell); gx++)
        for (int gz = Math.floorDiv(z0 - reach, cell); gz <= Math.floorDiv(z0 + 15 + reach, cell); gz++) {
            if (noiseHash(gx, gz, 16194) > 0.55) continue;
            // Rings are centred 20–109 into each 130-block cell. A reach of 14 covers the
            // radius-10 posts.
            int sx = gx * cell + 20 + (int) (noiseHash(gx, gz, 16195) * (cell - 40));
            int sz = gz * cell + 20 + (int) (noiseHash(gx, gz, 16196) * (cell - 40));
            if (weight(sx, sz, QuantumRegion.QUICKSTEP_FLATS) < 0.7) continue;
            if (!clear(sx, sz, 12)) continue;
            int gy = groundAt(sx, sz);
            for (int i = 0; i < 12; i++) {   // posts on a radius-10 ring, every third one taller
                double a = 2 * Math.PI * i / 12;
                int px = (int) Math.round(sx + Math.cos(a) * 10), pz = (int) Math.round(sz + Math.sin(a) * 10);
                int n = i % 3 == 0 ? 5 : 3;
                // Posts start at gy itself and use set, so they replace the surface block.
                for (int y = 0; y <= n; y++) QuantumShape.set(c, px - x0, gy + y, pz - z0, 30);
            }
            for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++)   // the central platform
                if (Math.abs(dx) + Math.abs(dz) <= 3)
                    QuantumShape.set(c, sx - x0 + dx, gy, sz - z0 + dz, 30);
            for (int y = 1; y <= 4; y++)   // a short pylon with a different tip
                QuantumShape.setIfAir(c, sx - x0, gy + y, sz - z0, y == 4 ? 3 : 2);
        }
    }

    // ------------------------------------------------------------------ gravewell

    /** gravewell features: flattened ellipsoid mounds, and long rounded ridges banded every fifth
     *  step. */
    private static void gravewell(byte[] c, int x0, int z0) {
        // mounds: about half the 36-block cells, radius 3-9.
        int cell = 36;
        int reach = 10;
        for (int gx = Math.floorDiv(x0 - reach, cell); gx <= Math.floorDiv(x0 + 15 + reach, cell); gx++)
        for (int gz = Math.floorDiv(z0 - reach, cell); gz <= Math.floorDiv(z0 + 15 + reach, cell); gz++) {
            if (noiseHash(gx, gz, 16200) > 0.55) continue;
            int sx = gx * cell + 6 + (int) (noiseHash(gx, gz, 16201) * (cell - 12));
            int sz = gz * cell + 6 + (int) (noiseHash(gx, gz, 16202) * (cell - 12));
            double r = 3 + noiseHash(gx, gz, 16203) * 6;
            if (weight(sx, sz, QuantumRegion.GRAVEWELL) < 0.6) continue;
            if (!clear(sx, sz, r)) continue;
            int gy = groundAt(sx, sz);
            int ir = (int) Math.ceil(r);
            for (int dx = -ir; dx <= ir; dx++) for (int dz = -ir; dz <= ir; dz++) for (int dy = -ir; dy <= ir; dy++) {
                // Vertical radius is 0.42·r, so mounds are flattened ellipsoids. The centre uses
                // dy ≥ 0, so the core sits at and above ground.
                double q = (dx * dx + dz * dz) / (r * r) + (dy / (r * 0.42)) * (dy / (r * 0.42));
                if (q > 1) continue;
                int id = q < 0.08 && dy >= 0 ? 32 : 31;   // a core block near the centre
                QuantumShape.set(c, sx - x0 + dx, gy + dy, sz - z0 + dz, id);
            }
        }
        // ridges: one per 70-block cell in under half the cells. blocks outside this chunk are
        // ignored by set(), and neighbouring chunks build the same ridge, so the pieces line up.
        cell = 70;
        reach = 12;
        for (int gx = Math.floorDiv(x0 - reach, cell); gx <= Math.floorDiv(x0 + 15 + reach, cell); gx++)
        for (int gz = Math.floorDiv(z0 - reach, cell); gz <= Math.floorDiv(z0 + 15 + reach, cell); gz++) {
            if (noiseHash(gx, gz, 16204) > 0.45) continue;
            int sx = gx * cell + 12 + (int) (noiseHash(gx, gz, 16205) * (cell - 24));
            int sz = gz * cell + 12 + (int) (noiseHash(gx, gz, 16206) * (cell - 24));
            if (weight(sx, sz, QuantumRegion.GRAVEWELL) < 0.6) continue;
            if (!clear(sx, sz, 11)) continue;
            // a straight ridge 10-19 blocks long at a random angle.
            double ang = noiseHash(gx, gz, 16207) * Math.PI;
            // len is 10–19. The loop runs −len/2..len/2 using integer division.
            int len = 10 + (int) (noiseHash(gx, gz, 16208) * 10);
            int gy = groundAt(sx, sz);
            for (int t = -len / 2; t <= len / 2; t++) {
                double px = sx + Math.cos(ang) * t, pz = sz + Math.sin(ang) * t;
                for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++) for (int dy = -1; dy <= 2; dy++) {
                    int x = (int) Math.floor(px) + dx, z = (int) Math.floor(pz) + dz;
                    // off is the perpendicular distance from the ridge axis. With the dy term
                    // bounded by 2.4, the ridge is a rounded tube about 3 wide and 3 tall.
                    double off = Math.abs((x + 0.5 - px) * Math.sin(ang) - (z + 0.5 - pz) * Math.cos(ang));
                    if (off * off + (dy - 0.5) * (dy - 0.5) <= 2.4)
                        QuantumShape.set(c, x - x0, gy + dy, z - z0, (t + len) % 5 == 0 ? 32 : 31);
                }
            }
        }
    }

    // ------------------------------------------------------------------ gale reach

    /** gale vents within a reach of (x, z), each as [x, groundY, z]. a vent cell holds one when it
     *  lies deep in the gale reach or drift isles, clear of structures and sheltered sites. */
    public static List<int[]> ventsNear(int x, int z, int reach) {
        List<int[]> out = new ArrayList<>();
        for (int gx = Math.floorDiv(x - reach, VENT_CELL); gx <= Math.floorDiv(x + reach, VENT_CELL); gx++)
        for (int gz = Math.floorDiv(z - reach, VENT_CELL); gz <= Math.floorDiv(z + reach, VENT_CELL); gz++) {
            int[] v = vent(gx, gz); if (v != null) out.add(v);
        }
        return out;
    }

    private static final Map<Long, int[]> VENTS = new ConcurrentHashMap<>();
    private static final Map<Long, int[]> UPFALLS = new ConcurrentHashMap<>();
    private static final int[] NONE = {};
    public static final int UPFALL_CELL = 230;

    /** one vent cell, memoized: landing column [x, groundY, z], or null. */
    private static int[] vent(int gx, int gz) {
        // Packs both cell indices into one key: gx fills the high 32 bits and gz, masked to its
        // unsigned low 32 bits, fills the low half. Without the mask a negative gz would
        // sign-extend and overwrite gx's bits.
        long key = ((long) gx << 32) ^ (gz & 0xFFFFFFFFL);
        int[] v = VENTS.get(key);
        if (v == null) {
            // An empty cell is stored as the shared empty array rather than null, so a miss is
            // cached too. A null from get() then always means the cell has not been computed yet.
            v = NONE;
            if (noiseHash(gx, gz, 16210) < 0.6) {
                // Vents sit 8–55 blocks into each 64-block cell.
                int sx = gx * VENT_CELL + 8 + (int) (noiseHash(gx, gz, 16211) * 48);
                int sz = gz * VENT_CELL + 8 + (int) (noiseHash(gx, gz, 16212) * 48);
                var w = QuantumRegions.weights(sx, sz);
                if ((w[QuantumRegion.GALE_REACH.ordinal()] > .65 || w[QuantumRegion.DRIFT_ISLES.ordinal()] > .75)
                        && clear(sx, sz, 5) && !sheltered(sx, sz, 50))
                    v = new int[] { sx, (int) Math.round(QuantumShape.ground(w, sx, sz)), sz };
            }
            // The cache is emptied wholesale once it passes 8192 entries, which bounds its memory.
            // Results come only from hashes and noise, so a cleared cell recomputes to the same
            // vent.
            if (VENTS.size() > 8192) VENTS.clear();
            VENTS.put(key, v);
        }
        // Callers see null for an empty cell, never the empty sentinel.
        return v.length == 0 ? null : v;
    }

    private static void gale(byte[] c, int x0, int z0, int[] ground, float[][] ws) {
        // scattered growth on the reach's ground.
        for (int lx = 0; lx < 16; lx++) for (int lz = 0; lz < 16; lz++) {
            int x = x0 + lx, z = z0 + lz;
            // Growth goes only onto the reach's own surface block 33, checked first, so it never
            // lands on other skins.
            if (ws[lx * 16 + lz][QuantumRegion.GALE_REACH.ordinal()] > .5 && noiseHash(x, z, 16213) < .24) {
                int g = ground[lx * 16 + lz];
                if (QuantumShape.get(c, lx, g, lz) == 33)
                    QuantumShape.setIfAir(c, lx, g + 1, lz, 34);
            }
        }
        // Vents in neighbouring cells whose rim overlaps this chunk are included through the reach
        // of 16 from the chunk centre.
        for (int[] v : ventsNear(x0 + 8, z0 + 8, 16)) for (int dx = -3; dx <= 3; dx++) for (int dz = -3; dz <= 3; dz++) {
            double d = Math.hypot(dx, dz);
            int lx = v[0] + dx - x0, lz = v[2] + dz - z0;
            if (d <= 1.5) {   // the vent block, with open air above it
                QuantumShape.set(c, lx, v[1], lz, 41);
                // Clears six blocks above the vent with air id 0, so nothing blocks the column
                // above it.
                for (int y = 1; y <= 6; y++) QuantumShape.set(c, lx, v[1] + y, lz, 0);
            } else if (d <= 3.2) {   // a raised rim around it
                QuantumShape.set(c, lx, v[1] + 1, lz, 33);
                QuantumShape.set(c, lx, v[1] + 2, lz, 0);
            }
        }
    }

    // ------------------------------------------------------------------ scarlet wastes

    /** short spiky columns on a 9-block grid, with occasional side spurs. */
    private static void scarlet(byte[] c, int x0, int z0) {
        int cell = 9;
        int reach = 2;
        for (int gx = Math.floorDiv(x0 - reach, cell); gx <= Math.floorDiv(x0 + 15 + reach, cell); gx++)
        for (int gz = Math.floorDiv(z0 - reach, cell); gz <= Math.floorDiv(z0 + 15 + reach, cell); gz++) {
            if (noiseHash(gx, gz, 16220) > 0.33) continue;
            int sx = gx * cell + 1 + (int) (noiseHash(gx, gz, 16221) * (cell - 2));
            int sz = gz * cell + 1 + (int) (noiseHash(gx, gz, 16222) * (cell - 2));
            // Drops cells whose base falls more than two blocks outside the chunk, since spurs
            // reach only one block sideways.
            if (sx < x0 - 2 || sx > x0 + 17 || sz < z0 - 2 || sz > z0 + 17) continue;
            if (weight(sx, sz, QuantumRegion.SCARLET_WASTES) < 0.6) continue;
            if (!clear(sx, sz, 2)) continue;
            int gy = groundAt(sx, sz);
            // Column heights range from 2 to 8.
            int n = 2 + (int) (noiseHash(gx, gz, 16223) * 7);
            for (int y = 1; y <= n; y++) {
                QuantumShape.setIfAir(c, sx - x0, gy + y, sz - z0, 36);
                if (y > 1 && y < n && noiseHash(gx * 7L + y, gz, 16224) < 0.3) {   // side spur
                    // d picks one of four sides: 0 +x, 1 −x, 2 +z, 3 −z.
                    int d = (int) (noiseHash(gx, gz * 7L + y, 16225) * 4);
                    QuantumShape.setIfAir(c, sx - x0 + (d == 0 ? 1 : d == 1 ? -1 : 0), gy + y,
                            sz - z0 + (d == 2 ? 1 : d == 3 ? -1 : 0), 36);
                }
            }
        }
    }

    // ------------------------------------------------------------------ shattered reach

    /** shattered reach features: small shards on the ground, leaning pillars, tilted framed
     *  panels and curved arcs. */
    private static void shattered(byte[] c, int x0, int z0, int[] ground, float[][] ws) {
        int sh = QuantumRegion.SHATTERED_REACH.ordinal();
        // scattered shards on the ground.
        for (int lx = 0; lx < 16; lx++) for (int lz = 0; lz < 16; lz++) {
            int x = x0 + lx, z = z0 + lz, i = lx * 16 + lz;
            if (ws[i][sh] <= .5 || noiseHash(x, z, 16230) >= .018) continue;
            if (!clear(x, z, 1)) continue;
            int n = 1 + (int) (noiseHash(x, z, 16231) * 2);
            for (int y = 1; y <= n; y++) QuantumShape.setIfAir(c, lx, ground[i] + y, lz, 38);
        }
        // leaning 2x2 pillars, banded every fifth layer, with a broken top.
        int cell = 46;
        int reach = 12;
        for (int gx = Math.floorDiv(x0 - reach, cell); gx <= Math.floorDiv(x0 + 15 + reach, cell); gx++)
        for (int gz = Math.floorDiv(z0 - reach, cell); gz <= Math.floorDiv(z0 + 15 + reach, cell); gz++) {
            if (noiseHash(gx, gz, 16232) > 0.5) continue;
            int sx = gx * cell + 8 + (int) (noiseHash(gx, gz, 16233) * (cell - 16));
            int sz = gz * cell + 8 + (int) (noiseHash(gx, gz, 16234) * (cell - 16));
            if (weight(sx, sz, QuantumRegion.SHATTERED_REACH) < 0.6) continue;
            if (!clear(sx, sz, 10)) continue;
            int gy = groundAt(sx, sz);
            int n = 6 + (int) (noiseHash(gx, gz, 16235) * 14);
            double la = noiseHash(gx, gz, 16236) * Math.PI * 2;   // lean direction
            double lean = 0.15 + noiseHash(gx, gz, 16237) * 0.35;
            for (int y = 0; y <= n; y++) {
                double px = sx + Math.cos(la) * lean * y, pz = sz + Math.sin(la) * lean * y;
                boolean broken = y == n;   // a ragged top
                for (int dx = 0; dx <= 1; dx++) for (int dz = 0; dz <= 1; dz++)
                    if (!broken || !(noiseHash(dx + gx * 3L, dz + gz * 3L, 16238) < .5))
                        QuantumShape.set(c, (int) Math.floor(px) + dx - x0, gy + y, (int) Math.floor(pz) + dz - z0, y % 5 == 4 ? 15 : 38);
            }
        }

        // tilted framed panels, half buried, their infill partly missing.
        cell = 90;
        reach = 10;
        for (int gx = Math.floorDiv(x0 - reach, cell); gx <= Math.floorDiv(x0 + 15 + reach, cell); gx++)
        for (int gz = Math.floorDiv(z0 - reach, cell); gz <= Math.floorDiv(z0 + 15 + reach, cell); gz++) {
            if (noiseHash(gx, gz, 16240) > 0.6) continue;
            int sx = gx * cell + 12 + (int) (noiseHash(gx, gz, 16241) * (cell - 24));
            int sz = gz * cell + 12 + (int) (noiseHash(gx, gz, 16242) * (cell - 24));
            if (weight(sx, sz, QuantumRegion.SHATTERED_REACH) < 0.6) continue;
            if (!clear(sx, sz, 8)) continue;
            int gy = groundAt(sx, sz) - 2;   // the lower edge is sunk two blocks into the ground
            double ang = noiseHash(gx, gz, 16243) * Math.PI, tilt = 0.5 + noiseHash(gx, gz, 16244) * 0.6;
            int wd = 4, ht = 7 + (int) (noiseHash(gx, gz, 16245) * 5);
            for (int u = -wd; u <= wd; u++) for (int v = 0; v <= ht; v++) {
                // u runs across the panel's width and v up its height, tilted by tilt radians
                // (about 29–63°) out of the ground plane.
                double px = sx + Math.cos(ang) * u + Math.sin(ang) * v * Math.cos(tilt);
                double pz = sz + Math.sin(ang) * u - Math.cos(ang) * v * Math.cos(tilt);
                int py = gy + (int) Math.round(v * Math.sin(tilt));
                // The frame includes the centre line u == 0. Infill cells are dropped at a 35%
                // hash chance.
                boolean frame = Math.abs(u) == wd || v == 0 || v == ht || u == 0;
                if (frame || !(noiseHash(u + gx * 11L, v + gz * 11L, 16246) < 0.35))
                    QuantumShape.set(c, (int) Math.floor(px) - x0, py, (int) Math.floor(pz) - z0,
                            frame ? 38 : 16);
            }
        }

        // curved arcs rising from the ground along a circular path.
        cell = 150;
        reach = 22;
        for (int gx = Math.floorDiv(x0 - reach, cell); gx <= Math.floorDiv(x0 + 15 + reach, cell); gx++)
        for (int gz = Math.floorDiv(z0 - reach, cell); gz <= Math.floorDiv(z0 + 15 + reach, cell); gz++) {
            if (noiseHash(gx, gz, 16250) > 0.45) continue;
            int sx = gx * cell + 25 + (int) (noiseHash(gx, gz, 16251) * (cell - 50));
            int sz = gz * cell + 25 + (int) (noiseHash(gx, gz, 16252) * (cell - 50));
            if (weight(sx, sz, QuantumRegion.SHATTERED_REACH) < 0.6) continue;
            if (!clear(sx, sz, 20)) continue;
            int gy = groundAt(sx, sz);
            double ang = noiseHash(gx, gz, 16253) * Math.PI * 2;
            double R = 14 + noiseHash(gx, gz, 16254) * 8;   // arc radius
            double end = Math.PI * (0.3 + noiseHash(gx, gz, 16255) * 0.15);
            for (double a = 0; a <= end; a += 0.02) {
                // Traces a quarter-circle of radius R: horizontal offset R(1 − cos a), height
                // R·sin a. At end = 0.45π and R = 20, the arc reaches about 16 out and 19.8 up.
                double out = R - R * Math.cos(a), up = R * Math.sin(a);
                double px = sx + Math.cos(ang) * out, pz = sz + Math.sin(ang) * out;
                for (int dx = 0; dx <= 1; dx++) for (int dz = 0; dz <= 1; dz++)
                    for (int dy = 0; dy <= 1; dy++)
                        QuantumShape.set(c, (int) Math.floor(px) + dx - x0, gy + (int) up + dy,
                                (int) Math.floor(pz) + dz - z0,
                                dy == 0 && dx == 0 ? 15 : 38);
            }
        }
    }

    // ------------------------------------------------------------------ world upfalls

    /** one upfall cell, memoized: [x, z, radius, groundY, capTop], or null. about 30% of cells hold
     *  a candidate; it is kept only deep inside one of the listed wild regions, far from the
     *  centre, with no sea weight, and clear of the chronograph, the construct, cities,
     *  settlements and sheltered sites. */
    private static int[] upfall(int gx, int gz) {
        // Uses the same packing as vent(), so negative gz cannot clobber the gx half of the key.
        long key = ((long) gx << 32) ^ (gz & 0xFFFFFFFFL);
        int[] u = UPFALLS.get(key);
        if (u == null) {
            u = NONE;
            // Candidates sit 30–199 blocks into each 230-block cell with radius 8–12.
            if (noiseHash(gx, gz, 16260) < .30) {
                int sx = gx * UPFALL_CELL + 30 + (int) (noiseHash(gx, gz, 16261) * (UPFALL_CELL - 60));
                int sz = gz * UPFALL_CELL + 30 + (int) (noiseHash(gx, gz, 16262) * (UPFALL_CELL - 60));
                int r = 8 + (int) (noiseHash(gx, gz, 16263) * 5);
                var w = QuantumRegions.weights(sx, sz);
                QuantumRegion reg = QuantumRegions.at(sx, sz);
                // only these wild regions host upfalls.
                boolean ok = switch (reg) {
                    case SHARDWOOD, SPORE_MEADOW, DRIFT_ISLES, QUICKSTEP_FLATS, GRAVEWELL,
                         GALE_REACH, SCARLET_WASTES, PRISMATIC_PLAIN -> true; default -> false; };
                if (ok
                        && (long) sx * sx + (long) sz * sz > 800L * 800L
                        && QuantumRegions.dominance(sx, sz) > .80
                        && w[SEA] < .01
                        && QuantumLayout.chronoDist(sx, sz) > 1198
                        && QuantumLayout.constructDist(sx, sz) > 400 + r
                        && QuantumLayout.cityAt(sx, sz, r + 80) == null
                        && !QuantumSettlements.padNear(sx, sz, r + 40)
                        && !sheltered(sx, sz, r + 70)) {
                    int gy = (int) Math.round(QuantumShape.ground(w, sx, sz));
                    // The cap floats 18–25 blocks above the ground at its centre.
                    u = new int[] { sx, sz, r, gy, gy + 18 + (int) (noiseHash(gx, gz, 16264) * 8) };
                }
            }
            // Same wholesale clear as VENTS. Upfalls recompute identically, so clearing only costs
            // time.
            if (UPFALLS.size() > 8192) UPFALLS.clear();
            UPFALLS.put(key, u);
        }
        return u.length == 0 ? null : u;
    }

    /** upfalls within a reach of (x, z). */
    public static List<int[]> upfallsNear(int x, int z, int reach) {
        List<int[]> out = new ArrayList<>();
        for (int gx = Math.floorDiv(x - reach, UPFALL_CELL); gx <= Math.floorDiv(x + reach, UPFALL_CELL); gx++)
        for (int gz = Math.floorDiv(z - reach, UPFALL_CELL); gz <= Math.floorDiv(z + reach, UPFALL_CELL); gz++) {
            int[] u = upfall(gx, gz); if (u != null) out.add(u);
        }
        return out;
    }

    /** whether (x, z) lies inside {@code margin} blocks of one of the listed trail sites, or within
     *  {@code 30 + margin} of a point offset 39 blocks from LANTERNREST along x. */
    static boolean sheltered(int x, int z, int margin) {
        // A circle of radius 30 + margin around a point 39 blocks west of LANTERNREST, tested
        // alongside the site list.
        int tx = TrailSites.LANTERNREST[0] - 39, tz = TrailSites.LANTERNREST[2];
        if (Math.hypot(x - tx, z - tz) < 30 + margin) return true;
        for (int[] site : new int[][] { TrailSites.LANTERNREST, TrailSites.GLOWMERE,
                TrailSites.FACETSPIRE, TrailSites.CINDERHOOK })
            if (TrailSites.near(site, x, z, margin)) return true;
        return false;
    }

    private static void upfalls(byte[] c, int x0, int z0) {
        for (int[] u : upfallsNear(x0 + 8, z0 + 8, 24)) {
            int sx = u[0], sz = u[1], r = u[2], gy = u[3], top = u[4], ir = r + 3;
            for (int dx = -ir; dx <= ir; dx++) for (int dz = -ir; dz <= ir; dz++) {
                int lx = sx + dx - x0, lz = sz + dz - z0;
                // Clips to the chunk by hand. set() alone is not relied on here.
                if (lx < 0 || lx > 15 || lz < 0 || lz > 15) continue;
                double d = Math.hypot(dx, dz);
                // a broken ring of short posts on the ground under the rim.
                if (Math.abs(d - r) < 0.6 && (dx + dz) % 2 == 0) {
                    QuantumShape.set(c, lx, gy, lz, 39);
                    QuantumShape.set(c, lx, gy + 1, lz, 39);
                }
                // The cap radius is r + 2.5, give or take 0.75 of noise.
                double rr = r + 2.5 + 1.5 * (RealmNoise.value(sx + dx, sz + dz, 5, 16265) - 0.5);
                if (d < rr) {
                    // the floating cap: a base layer with a mass piled on it, thicker toward the middle.
                    int thick = 1 + (int) Math.round((rr - d) * 0.8
                            + 2 * RealmNoise.value(sx + dx, sz + dz, 4, 16266));
                    QuantumShape.set(c, lx, top, lz, 27);
                    for (int y = 1; y <= thick; y++)
                        QuantumShape.set(c, lx, top + y, lz,
                                y == thick && noiseHash(sx + dx, sz + dz, 16267) < .15
                                        ? 39 : 28);
                    // scattered growth hanging under the cap.
                    if (noiseHash(sx + dx, sz + dz, 16268) < .18)
                        QuantumShape.setIfAir(c, lx, top - 1, lz, 34);
                }
            }
            // two glowcaps hang from the cap's underside.
            for (int k = 0; k < 2; k++) {
                double a = noiseHash(sx, sz + k, 16269) * Math.PI * 2;
                int px = (int) Math.round(sx + Math.cos(a) * r * 0.45), pz = (int) Math.round(sz + Math.sin(a) * r * 0.45);
                // Hanging caps grow downward from top, inside the cap's span at 0.45·r.
                glowcap(c, x0, z0, px, top, pz, 3 + k * 2, 2.5 + k, false, true);
            }
        }
    }
}
