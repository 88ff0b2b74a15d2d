package com.melmelix.world.asgard.gen;

import java.util.Arrays;

/**
 * Procedural, deterministic heightfield, a function of (x, z) and the active
 * grading, so every region can be generated independently and in parallel.
 *
 * Coordinate convention: +X is EAST, -Z is NORTH (Minecraft default facing).
 * The Himinbjorg island sits off the southern shore, at the end of the sound.
 *
 * Layout (distance r from origin, angle theta = atan2(z, x)):
 *   r < 316            the Crown (upper cream terrace)
 *   r < 384            the lower cream terrace
 *   r < coast          the commons, with mountains toward the north
 *   r <= edgeRadius    shore and shallow sea
 *   beyond the edge    void, with falls hanging off the rim
 */
public final class Terrain {

    public static final int VOID  = Integer.MIN_VALUE; // sentinel height
    public static final int SEA   = 100;
    public static final int GROUND = 104;
    public static final int TERRACE_LOW  = 108; // Grimilnisvellir, cream stone
    public static final int TERRACE_HIGH = 114; // the Crown
    public static final double TERRACE_LOW_R    = 384;
    public static final double TERRACE_HIGH_R   = 316;
    public static final double SCALE = 3.0;

    public static final double RIM = 3120;
    /**
     * Reads coastRadius, hence Noise, during static init; the island centre sits 470 blocks past
     * the coast straight south (theta = pi/2 is +Z).
     */
    public static final int HZ = (int) Math.round(coastRadius(Math.PI / 2)) + 470; // island z
    public static final double COMMONS_R = 930.0;

    private Terrain() {}

    /** Outer rim of the world at angle theta; south of it the sound reaches out to the island. */
    public static double edgeRadius(double theta) {
        double full = 3054.0 + 54.0 * Noise.angular(theta, 11, 3.0);
        double south = Noise.smoothstep(0.15, 0.55, Math.sin(theta));
        double nearShore = coastRadius(theta) + 62.0 + 10.0 * Noise.angular(theta, 23, 6.0);
        double edge = full + (nearShore - full) * south;
        double u = Math.abs(Math.cos(theta));
        // u is |cos theta|, near zero straight south; 0.135 is the wedge half-width, matching the
        // literal used in onSound and generateFalls.
        if (south > 0.0 && u < SOUND_HALF) {
            // Inside the sound's wedge the rim is pushed out past the island, with coves along its sides.
            double t = Noise.smoothstep(SOUND_TIP, SOUND_HALF, u);
            double coves = 22.0 * Noise.angular(theta, 41, 40.0) + 10.0 * Noise.angular(theta, 42, 120.0);
            // t*(1-t)*4 peaks at 1 when t = 0.5 and is 0 at both ends, so coves only bend the
            // wedge sides, not its tip or its meeting with the shore.
            double tip = SOUND_END + coves * t * (1.0 - t) * 4.0;
            // Max keeps the sound from ever pulling the rim inward.
            edge = Math.max(edge, tip + (nearShore - tip) * t);
        }
        return edge;
    }

    /**
     * Depends on HZ, declared above, so static init order gives it a real value; edgeRadius reads
     * it, and HZ itself only calls coastRadius, not edgeRadius.
     */
    static final double SOUND_END = Terrain.HZ + 50;
    static final double SOUND_TIP = 0.03;
    static final double SOUND_HALF = 0.135;
    static final double ISLAND_TOP_R = 40.0;
    static final double RELIEF_IN = 930.0;
    static final double RELIEF_FULL = 1100.0;

    static boolean onSound(int x, int z) {
        if (z <= 0) return false;
        double r = Math.sqrt((double) x * x + (double) z * z);
        double theta = Math.atan2(z, x);
        return Math.abs(Math.cos(theta)) < 0.135
                && r > coastRadius(theta) && r <= edgeRadius(theta);
    }

    /**
     * Rough rock stacks rising out of the sound, kept clear of the middle
     * channel and of the island. Deterministic, VOID off the stacks.
     */
    static int seaStack(int x, int z) {
        // Returns before any noise for the channel (|x| < 22), the island ring (< 52) and
        // everything off the sound; the smoothsteps below then fade stacks in over the next 20
        // blocks.
        if (Math.abs(x) < 22 || Math.hypot(x, z - HZ) < 52.0 || !onSound(x, z)) return VOID;
        double patch = Noise.smoothstep(22, 42, Math.abs(x))
                     * Noise.smoothstep(52, 72, Math.hypot(x, z - HZ));
        double u = Noise.fbm(x / 30.0, z / 30.0, 31, 3) * patch;
        if (u < 0.62) return VOID;
        // Maps u in [0.62, 1] to t in [0, 1]; at t = 1 the stack rises to about 96 + 24 = 120
        // before crag.
        double t = (u - 0.62) / 0.38;
        // Small fbm joggles the profile, ridged notches so it reads as steep rock.
        double crag = 4.0 * Noise.fbm(x / 8.0, z / 8.0, 36, 2)
                    + 6.0 * t * Noise.ridged(x / 14.0, z / 14.0, 39, 2);
        return 96 + (int) (t * 24.0 + crag);
    }

    static boolean soundRock(int x, int z, int top) {
        // Needs top above SEA - 2 and, on the island, below GROUND, so the flat island top
        // (exactly GROUND) is never styled as rock.
        return top > SEA - 2 && top != VOID
                && (seaStack(x, z) != VOID
                    || (Math.hypot(x, z - HZ) < islandRadius(x, z) && top < GROUND));
    }

    static boolean onHiminbjorgIsland(int x, int z) {
        return Math.hypot(x, z - HZ) < islandRadius(x, z);
    }

    public static double coastRadius(double theta) {
        return (470.0 + 24.0 * Noise.angular(theta, 12, 2.5) + 10.0 * Noise.angular(theta, 13, 7.0)) * SCALE;
    }

    static double islandRadius(int x, int z) {
        return 44.0 + 4.0 * Noise.angular(Math.atan2(z - HZ, x), 18, 3.0);
    }

    /** Dry land outside the terraces and back from the coast. */
    public static boolean isCityGround(int x, int z) {
        double r = Math.hypot(x, z);
        return r >= TERRACE_LOW_R && r < coastRadius(Math.atan2(z, x)) - 5.0 && heightAt(x, z) >= GROUND;
    }

    public static int standY(int x, int z) {
        return heightAt(x, z) + 1;
    }

    /** Rolling hills beyond the commons, fading out before the shore. */
    static double relief(int x, int z, double r, double shore, boolean crags) {
        // Zero inside RELIEF_IN and within 25 blocks of the shore, so hills never touch the
        // terraces or the water's edge.
        double env = Noise.smoothstep(RELIEF_IN, RELIEF_FULL, r)
                   * (1.0 - Noise.smoothstep(shore - 140.0, shore - 25.0, r));
        if (env <= 0.0) return 0.0;
        double rolling = Noise.fbm(x / 230.0, z / 230.0, 31, 4);
        double swell = Noise.fbm(x / 720.0, z / 720.0, 32, 2);
        double h = 2.0 + 20.0 * Noise.smoothstep(0.28, 0.82, rolling) * (0.5 + swell);
        double outer = Noise.smoothstep(1040.0, 1180.0, r);
        if (outer > 0.0) {
            h += outer * 30.0 * Noise.smoothstep(0.5, 0.92, Noise.ridged(x / 280.0, z / 280.0, 33, 3));
            if (crags) {
                h += outer * 9.0 * Noise.smoothstep(0.72, 0.88, Noise.fbm(x / 48.0, z / 48.0, 34, 2));
            }
        }
        return env * h;
    }

    /** Shoreline radius; toward the north it is pushed out toward the rim. */
    static double shoreRadius(double theta) {
        // Same shore line as m in naturalHeight, but by sin theta rather than -z/r; these agree
        // for r > 0, so roadBed follows the terrain's shore.
        double north = Noise.smoothstep(0.05, 0.45, -Math.sin(theta));
        double coast = coastRadius(theta);
        return coast + (edgeRadius(theta) - 135.0 - coast) * north
                + 120.0 * north * Noise.angular(theta, 22, 5.0);
    }

    /** Ground height under a road: the relief without crags. */
    static double roadBed(double x, double z) {
        double r = Math.hypot(x, z);
        double theta = Math.atan2(z, x);
        // Rounded to whole columns so noise matches naturalHeight at the same column; crags off
        // keeps the road bed smooth.
        return GROUND + relief((int) Math.round(x), (int) Math.round(z), r, shoreRadius(theta), false);
    }

    private static final class Cache {
        final long[] keys = new long[64 * 64];
        final int[]  tops = new int[64 * 64];
        Cache() { Arrays.fill(keys, Long.MIN_VALUE); }
    }
    private static final ThreadLocal<Cache> CACHE = ThreadLocal.withInitial(Cache::new);

    // Surface ore: one chance per 32-block cell, a few tries at finding rock.
    static final int URU_CELL = 32;
    static final double URU_CHANCE = 0.75;
    static final int URU_TRIES = 5;

    /**
     * Surface height, read through the active grading if there is one.
     * Once the grading is done, results are cached per thread in a 64x64
     * table keyed by column.
     */
    public static int heightAt(int x, int z) {
        Grading g = Grading.active();
        if (g == null) return naturalHeight(x, z);
        // A grading still in progress can change heights, so only a finished one is cached; the
        // cache is never cleared, so it must not outlive a change of active grading.
        if (!g.done()) return graded(g, x, z);
        Cache c = CACHE.get();
        // Table slot from the low 6 bits of x and z, so columns 64 apart share a slot; the full
        // key below tells them apart. Example: (65, 3) and (1, 3) both land in slot 67.
        int i = (x & 63) << 6 | (z & 63);
        // Packs x into the high 32 bits and z, masked to unsigned, into the low 32 so a negative z
        // cannot smear sign bits over x. No packed key can equal Long.MIN_VALUE with z = 0 and x =
        // Integer.MIN_VALUE aside, so the filled sentinel reads as empty.
        long k = (long) x << 32 ^ (z & 0xFFFFFFFFL);
        if (c.keys[i] == k) return c.tops[i];
        int top = graded(g, x, z);
        c.keys[i] = k;
        c.tops[i] = top;
        return top;
    }

    private static int graded(Grading g, int x, int z) {
        int natural = naturalHeight(x, z);
        // Water, shore and void are never graded.
        if (natural == VOID || natural < GROUND) return natural;
        double r = Math.hypot(x, z);
        // The inner city and the island keep the noise.
        if (r < 924.0 || onHiminbjorgIsland(x, z)) return natural;
        return g.height(x, z, natural);
    }

    /** The terrain with no road under it. Also what the grader re-grades from. */
    static int naturalHeight(int x, int z) {
        double r = Math.sqrt((double) x * x + (double) z * z);
        double theta = Math.atan2(z, x);

        // Checked before the rim test, so the island exists even where it lies past edgeRadius.
        if (onHiminbjorgIsland(x, z)) {
            double d = Math.hypot(x, z - HZ);
            if (d < ISLAND_TOP_R + 1.5 * Noise.angular(Math.atan2(z - HZ, x), 19, 5.0)) {
                // The flat island top.
                return GROUND;
            }
            return SEA + 1 + (int) (2.5 * Noise.value(x / 4.0, z / 4.0, 14));
        }

        double edge = edgeRadius(theta);
        if (r > edge) {
            return VOID;
        }
        // The last 7 blocks inside the rim are a raised lip at SEA + 2 or so, above the water.
        if (r > edge - 7) {
            return SEA + 2 + (int) (2.0 * Noise.value(x / 5.0, z / 5.0, 14));
        }

        int sound = seaStack(x, z);
        if (sound != VOID) return sound;

        // The Crown and the Grimilnisvellir ledge below it, both at absolute radii.
        if (r < TERRACE_HIGH_R) return TERRACE_HIGH;
        if (r < TERRACE_LOW_R)  return TERRACE_LOW;

        // Commons: rolling noise elevation plus a mountain range on the
        // continent's northern reach, where the shore is pushed out toward the rim.
        double toN = r < 1 ? 0 : -z / r;
        double ft = Noise.smoothstep(0.05, 0.45, toN);
        double ca = edge - 135;
        double base = coastRadius(theta);
        double m = base + (ca - base) * ft
                        + 120.0 * ft * Noise.angular(theta, 22, 5.0);
        // The 5-block band up to m is tideline, the rest out to the rim is sea floor.
        if (r < m - 5) {
            double rise = relief(x, z, r, m, true);
            // Inside the coast only relief applies; hills and mountains start beyond it.
            if (r < base) return GROUND + (int) rise;
            double hill = Noise.smoothstep(base, base + 120, r) * 10
                        * Noise.fbm(x / 140.0, z / 140.0, 15, 4);
            // The range ramps in beyond the coast line and fades out before the rim.
            double mountainMask = ft * Noise.smoothstep(base + 120, base + 510, r)
                        * (1 - Noise.smoothstep(ca - 330, ca - 30, r));
            double massif = Noise.fbm(x / 960.0, z / 960.0, 21, 4);
            double ridge = Noise.ridged(x / 420.0, z / 420.0, 16, 5);
            // Clamped at zero before the 1.5 power so a negative sum cannot give NaN; 600 sets the
            // mountain scale, e.g. a sum of 1 gives 600 blocks.
            double mass = Math.pow(Math.max(0.0, 0.5 * massif + 0.65 * ridge), 1.5) * 600.0;
            return GROUND + (int) (rise + hill + mountainMask * mass);
        }
        // Tideline.
        if (r < m) {
            return Math.min(GROUND - 1,
                SEA + 1 + (int) ((m - r) * 0.5));
        }
        // Sea floor.
        return SEA - 12 + (int) (4 * Noise.fbm(x / 40.0, z / 40.0, 17, 3));
    }

    static int bottomAt(int x, int z, int top) {
        if (onHiminbjorgIsland(x, z)) {
            double d = Math.hypot(x, z - HZ) / islandRadius(x, z);
            double t = Math.min(1.0, d);
            // Deepest under the middle of the island, shallow toward its shore.
            double depth = 52.0 * Math.sqrt(Math.max(0, 1 - t * t))
                         + 10.0 * Noise.fbm(x / 20.0, z / 20.0, 24, 3);
            // A few ridged spikes hanging lower.
            double plunge = Noise.ridged(x / 12.0, z / 12.0, 25, 2);
            if (plunge > 0.7) depth += (plunge - 0.7) / 0.3 * 30.0 * (1 - t);
            // Bottom stays at least 3 and at least 3 below top, so the loop in generateColumn
            // always runs; the inner min wins over 3 when top is under 6.
            return Math.max(3, Math.min(top - 3, (int) (top - 4 - depth)));
        }

        double r = Math.sqrt((double) x * x + (double) z * z);
        double theta = Math.atan2(z, x);
        double edge = edgeRadius(theta);

        // The underside: a dome, deepest at the centre and thinning toward the edge.
        double t = Math.min(1.0, r / edge);
        double dome = Math.sqrt(Math.max(0, 1 - t * t));
        double depth = 84 * dome + 14 * Noise.fbm(x / 50.0, z / 50.0, 19, 3);

        // Ridged spikes hanging below the dome.
        double tr = Noise.ridged(x / 26.0, z / 26.0, 20, 2);
        // Spikes grow up to 60 more blocks, scaled by dome + 0.3 so they still hang near the rim.
        if (tr > 0.72) depth += (tr - 0.72) / 0.28 * 60 * (0.3 + dome);

        int bottom = (int) (SEA - 8 - depth);
        return Math.max(3, Math.min(bottom, top - 3));
    }

    /** Falls hanging off the rim, in the thin band just beyond the edge. */
    static void generateFalls(Voxels out, int x, int z) {
        double r = Math.sqrt((double) x * x + (double) z * z);
        double theta = Math.atan2(z, x);
        double edge = edgeRadius(theta);
        // Falls only in the 1.6-block band just outside the rim; columns further out stay empty.
        if (r <= edge || r > edge + 1.6) return;

        double streak = (Noise.angular(theta, 71, 24) + 1) / 2;
        double detail = (Noise.angular(theta, 72, 260) + 1) / 2;
        double hit = streak * (0.55 + 0.45 * detail);
        // At the end of the sound the falls run thick.
        if (z > HZ - 120 && Math.abs(Math.cos(theta)) < 0.135) {
            hit = Math.max(hit, 0.62 + 0.30 * detail);
        }
        if (hit < 0.28) return;
        int lip = Terrain.GROUND - 2;
        // Length runs from 18 at hit = 0.28 to 168 at hit = 1.
        int length = (int) (18 + 150 * Math.pow((hit - 0.28) / 0.72, 1.3));
        int mistLength = 8 + (int) (10 * detail);
        // Stops above y = 1 and fills only the top of the fall; the last mistLength blocks at the
        // bottom are mist.
        for (int y = lip; y > lip - length && y > 1; --y) {
            out.set(x, y, z, y > lip - length + mistLength ? Mat.FALLS : Mat.MIST);
        }
    }

    private static final int[][] URU_DIRS = {{1,0},{0,1},{-1,0},{0,-1}};
    // Only columns topping out this high carry deep veins.
    static final int URU_DEEP_MIN_TOP = 300;
    // Stone kept between the surface and any deep vein.
    static final int URU_COVER = 5;
    static final int URU_VEIN_CELL = 9;
    static final double URU_VEIN_CHANCE = 0.16;

    /**
     * Deep veins: at most one small ellipsoid per 9-block cell, squashed
     * vertically and slightly ragged.
     */
    static boolean uruVein(int x, int y, int z) {
        int cx = Math.floorDiv(x, URU_VEIN_CELL), cy = Math.floorDiv(y, URU_VEIN_CELL), cz = Math.floorDiv(z, URU_VEIN_CELL);
        // h0 mixes cell x and y; cz is passed separately to each hash.
        long h0 = cx * 73856093L ^ cy * 19349663L;
        if (Noise.hash(h0, cz, 241) >= URU_VEIN_CHANCE) return false;
        double ox = cx * URU_VEIN_CELL + 2.5 + Noise.hash(h0, cz, 242) * 4;
        double oy = cy * URU_VEIN_CELL + 2.5 + Noise.hash(h0, cz, 243) * 4;
        double oz = cz * URU_VEIN_CELL + 2.5 + Noise.hash(h0, cz, 244) * 4;
        double a = 1.15 + Noise.hash(h0, cz, 245) * 0.6;
        // Scaling dy by 1.3 squashes the vein vertically; the final hash drops about 15% of blocks
        // for a ragged edge.
        double dx = x + 0.5 - ox, dy = (y + 0.5 - oy) * 1.3, dz = z + 0.5 - oz;
        return dx * dx + dy * dy + dz * dz < a * a
            && Noise.hash3(x, y, z, 246) < 0.85;
    }

    private static int slopeAt(int x, int z, int top) {
        int s = 0;
        for (int[] d : URU_DIRS) {
            int h = heightAt(x + d[0], z + d[1]);
            if (h != VOID) s = Math.max(s, Math.abs(h - top));
        }
        return s;
    }

    private static boolean uruRock(int x, int z, int top) {
        // Only the north half, at least 30 blocks above ground, and either a snow peak or a face
        // steeper than 2 blocks.
        return z < 0 && top != VOID && top > GROUND + 30
            && (top > GROUND + 226 || slopeAt(x, z, top) >= 3);
    }

    /**
     * Surface ore deposit of two or three blocks per lucky cell, on the first
     * candidate spot that is bare rock. Returns a mask for this column:
     * bit 0 = the top block, bit 1 = the block below it.
     */
    static int uruOre(int x, int z) {
        if (z >= 0) return 0;
        int cx = Math.floorDiv(x, URU_CELL), cz = Math.floorDiv(z, URU_CELL);
        if (Noise.hash(cx, cz, 81) >= URU_CHANCE) return 0;
        boolean near = false;
        // Cheap test first: skip all height lookups unless this column is within one block of some
        // candidate spot.
        for (int j = 0; j < URU_TRIES && !near; j++) {
            int tx = cx * URU_CELL + 2 + (int) (Noise.hash(cx, cz, 82 + 2 * j) * (URU_CELL - 4));
            int tz = cz * URU_CELL + 2 + (int) (Noise.hash(cx, cz, 83 + 2 * j) * (URU_CELL - 4));
            near = Math.abs(x - tx) <= 1 && Math.abs(z - tz) <= 1;
        }
        if (!near) return 0;
        int selCx = 0, selCz = 0, selTop = VOID;
        // Picks the first candidate on bare rock; every column of the cell repeats this, so all
        // agree on the same spot.
        for (int j = 0; j < URU_TRIES; j++) {
            int tx = cx * URU_CELL + 2 + (int) (Noise.hash(cx, cz, 82 + 2 * j) * (URU_CELL - 4));
            int tz = cz * URU_CELL + 2 + (int) (Noise.hash(cx, cz, 83 + 2 * j) * (URU_CELL - 4));
            int h = heightAt(tx, tz);
            if (uruRock(tx, tz, h)) { selCx = tx; selCz = tz; selTop = h; break; }
        }
        if (selTop == VOID || Math.abs(x - selCx) > 1 || Math.abs(z - selCz) > 1) return 0;
        int size = Noise.hash(cx, cz, 91) < 0.5 ? 2 : 3;
        // Lowest neighbour of the chosen spot: a drop of two or more exposes
        // the block below the top.
        int lowTop = Integer.MAX_VALUE;
        for (int[] d : URU_DIRS) {
            int h = heightAt(selCx + d[0], selCz + d[1]);
            if (h != VOID) lowTop = Math.min(lowTop, h);
        }
        int placed = 1, mask = (x == selCx && z == selCz) ? 1 : 0;
        // A third block goes below the top only if a neighbour drops 2 or more, so it stays
        // exposed.
        if (size == 3 && lowTop <= selTop - 2) {
            placed++;
            if (x == selCx && z == selCz) mask |= 2;
        }
        int dir0 = (int) (Noise.hash(cx, cz, 92) * 4);
        for (int t = 0; t < 4 && placed < size; t++) {
            int[] d = URU_DIRS[(dir0 + t) % 4];
            int tx = selCx + d[0], tz = selCz + d[1];
            if (uruRock(tx, tz, heightAt(tx, tz))) {
                placed++;
                if (x == tx && z == tz) mask |= 1;
            }
        }
        // If no neighbour was rock, the second block goes under the top when exposed.
        if (placed < 2 && lowTop <= selTop - 2
                && x == selCx && z == selCz) mask |= 2;
        return mask;
    }

    /** Author one column: underside, terrace, grass, stone, shore and water. */
    public static void generateColumn(Voxels out, int x, int z) {
        int top = heightAt(x, z);
        if (top == VOID) {
            generateFalls(out, x, z);
            return;
        }
        int bottom = bottomAt(x, z, top);

        double r = Math.sqrt((double) x * x + (double) z * z);
        boolean court = r < TERRACE_LOW_R;
        // The outermost 1.5 blocks of each terrace step get a gold edge.
        boolean cornice = r >= TERRACE_LOW_R - 1.5 && top == TERRACE_LOW
                       || r >= TERRACE_HIGH_R - 1.5 && top == TERRACE_HIGH;

        // Slope of the surface, used to make steep faces bare, and the drop
        // to the lowest square neighbour.
        int slope = 0, dropTo = top;
        for (int[] d : new int[][]{{1,0},{-1,0},{0,1},{0,-1}}) {
            int n = heightAt(x + d[0], z + d[1]);
            if (n != VOID) { slope = Math.max(slope, Math.abs(n - top)); dropTo = Math.min(dropTo, n); }
        }

        int cover = uruOre(x, z);
        boolean deep = z < 0 && top > URU_DEEP_MIN_TOP;
        // Where a grading touches a column standing above a neighbour, its
        // face becomes a retaining wall.
        int wallFrom = Integer.MAX_VALUE;
        // Walls only in graded country outside the inner city and inside the coast, where a
        // neighbour is 2 or more lower.
        if (top - dropTo >= 2 && top > GROUND && r > 924.0
                && r < coastRadius(Math.atan2(z, x))) {
            Grading g = Grading.active();
            if (g != null && g.touches(x, z)) wallFrom = dropTo + 1;
        }

        for (int y = bottom; y <= top; y++) {
            Mat m;
            if (court) {
                m = y == top ? (cornice ? Mat.GOLD : Mat.PAVING) : Mat.CREAM;
            } else if (top < SEA) {
                // The bed under open water: gravel at the deep end, sand toward shore.
                m = y == top ? (top < SEA - 10 ? Mat.GRAVEL : Mat.SAND)
                    : (y > top - 3 ? Mat.SAND : Mat.STONE);
            } else if (soundRock(x, z, top)) {
                // Sea stacks and the island's shore: stone with moss and cobble.
                m = y == top && Noise.hash3(x, y, z, 37) < 0.25 ? Mat.MOSSY_COBBLE
                    : y > top - 2 && Noise.hash3(x, y, z, 38) < 0.35 ? Mat.COBBLE : Mat.STONE;
            } else if (top <= GROUND - 1) {
                // Shore: sand over stone, bare stone right at the rim.
                m = y > top - 3 ? (r > edgeRadius(Math.atan2(z, x)) - 8
                    ? Mat.STONE : Mat.SAND) : Mat.STONE;
            } else if (top > GROUND + 226) {
                // The peaks earn their snow.
                m = y == top ? Mat.SNOW : Mat.STONE;
            } else if (slope >= 3 && top > GROUND) {
                m = Mat.STONE;
            } else {
                m = y == top ? Mat.GRASS : y > top - 4 ? Mat.DIRT : Mat.STONE;
            }
            if (y >= wallFrom && !court)
                m = Noise.hash3(x, y, z, 35) < 0.3 ? Mat.MOSSY_COBBLE : Mat.STONE_BRICKS;
            // Ore overrides every material, walls included.
            if (cover != 0 && ((y == top && (cover & 1) != 0) || (y == top - 1 && (cover & 2) != 0))) m = Mat.URU_ORE;
            if (m == Mat.STONE && deep && y < top - URU_COVER
                    && y > bottom + 2 && uruVein(x, y, z)) m = Mat.URU_ORE;
            // Runs after the vein test, so ore below y 55 stays ore.
            if (m == Mat.STONE && y < 55) m = Mat.DEEPSLATE;
            out.set(x, y, z, m);
        }
        // Fills water up to SEA over any column lower than it.
        for (int y = top + 1; y <= SEA; y++) out.set(x, y, z, Mat.WATER);
    }

}
