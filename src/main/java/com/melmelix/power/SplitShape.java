package com.melmelix.power;

import net.minecraft.util.Mth;

/**
 * Deterministic shape of a ground split: a wedge that widens away from an origin
 * along a direction, with jagged walls, a wandering seam and forked crack
 * branches. Everything is a pure function of the seed.
 *
 * <p>{@link #bounds()} gives a box around the whole shape so callers only test
 * columns inside it.
 */
public final class SplitShape {

    /**
     * Along-axis distances in blocks; the split covers START to roughly LENGTH, and the
     * constructor keeps branch endpoints inside that range.
     */
    public static final double START = 2;
    public static final double LENGTH = 110;
    /** Half-width at the start of the split. */
    public static final double NEAR_HALF = 3;
    /** Half-width at the far end. */
    public static final double FAR_HALF = 32;
    /**
     * Not read anywhere inside this class.
     */
    public static final int CRACK_TICKS = 44;

    /** Blade travel speed, in blocks per tick. */
    public static final double SPEED = 0.75;
    /** Ticks for the blade to travel from {@link #START} to {@link #LENGTH}. */
    public static final int SPLIT_TICKS = (int) Math.ceil((LENGTH - START) / SPEED);

    /**
     * Origin of the split in world x/z; along() and across() measure from here.
     */
    public final double ox, oz;
    /** Unit direction (dx, dz). */
    public final double dx, dz;
    public final long seed;

    /** Flattened crack branches: [t0, a0, tm, am, t1, a1] — one middle bend each. */
    private final double[] branches;

    /**
     * A zero-length direction falls back to +z, so dx/dz is always a unit vector and along/across
     * stay true distances.
     */
    public SplitShape(double ox, double oz, double dirX, double dirZ, long seed) {
        double len = Math.sqrt(dirX * dirX + dirZ * dirZ);
        if (len < 1.0e-6) { dirX = 0; dirZ = 1; len = 1; }
        this.ox = ox;
        this.oz = oz;
        this.dx = dirX / len;
        this.dz = dirZ / len;
        this.seed = seed;

        // Eight to twelve branches: hash is in [0,1), so hash*5 floors to 0..4.
        int n = 8 + (int) (hash(1, 900) * 5);
        this.branches = new double[n * 6];
        for (int k = 0; k < n; k++) {
            // Branch starts fall in [7, 106), past the jag fade-in and short of the far end.
            double t0 = 7 + hash(k, 901) * 99;
            int side = hash(k, 902) < 0.5 ? -1 : 1;
            // The end drifts about -3 to +6 blocks from the start, biased forward, and is clamped
            // to [5, LENGTH-1].
            double t1 = Mth.clamp(t0 + (hash(k, 903) - 0.35) * 9, 5, LENGTH - 1);
            // The branch starts on the seam and ends near the wall on the chosen side.
            double a1 = side * halfWidth(t1, side) * (0.65 + 0.4 * hash(k, 904));
            // Computed after a1 because it doesn't depend on it; both only use the seed, so order
            // changes nothing.
            double a0 = seamAt(t0);
            // One jittered midpoint gives each branch an elbow.
            double tm = (t0 + t1) * 0.5 + (hash(k, 905) - 0.5) * 3.0;
            double am = (a0 + a1) * 0.5 + (hash(k, 906) - 0.5) * 2.5;
            branches[k * 6] = t0;
            branches[k * 6 + 1] = a0;
            branches[k * 6 + 2] = tm;
            branches[k * 6 + 3] = am;
            branches[k * 6 + 4] = t1;
            branches[k * 6 + 5] = a1;
        }
    }

    /** Distance along the axis from the origin. */
    public double along(double x, double z) {
        return (x - ox) * dx + (z - oz) * dz;
    }

    /**
     * Signed sideways distance: positive to the left of the direction (dx, dz rotated by +90
     * degrees), negative to the right.
     */
    public double across(double x, double z) {
        return (x - ox) * -dz + (z - oz) * dx;
    }

    /** Half-width before jagging, widening from {@link #NEAR_HALF} to {@link #FAR_HALF}. */
    public static double baseHalf(double t) {
        // u runs 0..1 over START..LENGTH; an exponent under 1 widens faster near the start. At
        // t=56 (u=0.5) the half-width is 3+29*0.555, about 19.1.
        double u = Mth.clamp((t - START) / (LENGTH - START), 0, 1);
        return NEAR_HALF + (FAR_HALF - NEAR_HALF) * Math.pow(u, 0.85);
    }

    /** Ramp 0..1 from the origin outward, so the jagging fades in. */
    private static double jagIn(double t) {
        // Zero at START, full by START+6, so the narrow mouth stays smooth.
        return Mth.clamp((t - START) / 6.0, 0, 1);
    }

    /**
     * Jagged half-width on one side: the base width plus noise and occasional
     * bites in or out, never under half a block.
     */
    public double halfWidth(double t, int side) {
        double b = baseHalf(t);
        double g = jagIn(t);
        // Each side uses its own hash channels so the two walls jag independently.
        int ch = side < 0 ? 10 : 20;
        double n = (vnoise(t / 5.0, ch + 1) - 0.5) * 0.45 + (vnoise(t / 1.7, ch + 2) - 0.5) * 0.3;
        // Bites are decided per 1.5-block stretch: about 20% of stretches cut in by 20-55% of the
        // width, 10% bulge out by 12-27%.
        int cell = Mth.floor(t / 1.5);
        double h = hash(cell, ch + 3);
        double bite = 0;
        if (h < 0.2) {
            bite = (0.2 + 0.35 * hash(cell, ch + 4)) * b;
        } else if (h > 0.9) {
            bite = -(0.12 + 0.15 * hash(cell, ch + 4)) * b;
        }
        // The 0.5 floor keeps a deep bite from closing the split or giving a negative width.
        return Math.max(0.5, b * (1.0 + n * g) - bite * g);
    }

    /** Far end of the split at across-distance {@code a}: {@link #LENGTH} pulled back by a little noise. */
    public double end(double a) {
        // Pulls the end back by up to 6 blocks (4.5 noise + 1.5 per-column hash), so the far edge
        // is ragged and never past LENGTH.
        return LENGTH - vnoise(a / 2.5 + 40, 30) * 4.5 - hash((int) Math.floor(a), 31) * 1.5;
    }

    /**
     * Is block column (x, z) part of the split? Between {@link #START} and the
     * noisy end, within the jagged half-width plus a little per-column jitter.
     */
    public boolean inside(int x, int z) {
        // Tests the column centre so shape and bounds agree at block scale.
        double fx = x + 0.5, fz = z + 0.5;
        double t = along(fx, fz);
        if (t < START) return false;
        double a = across(fx, fz);
        if (t > end(a)) return false;
        int side = a < 0 ? -1 : 1;
        // Per-column jitter of about ±0.55 blocks roughens the wall; it also fades in with jagIn.
        double jitter = (hash3(x, z, 40) - 0.5) * 1.1 * jagIn(t);
        return Math.abs(a) <= halfWidth(t, side) + jitter;
    }

    /** Bounding box {minX, minZ, maxX, maxZ} around the whole split. */
    public int[] bounds() {
        // Narrow corners at the start, wide ones just past the far end.
        double far = 56.4;
        // The margins cover the widest possible shape: jag noise plus a 27% bulge on FAR_HALF,
        // plus jitter, stays under 56.4. The LENGTH+1 corners cover end(a), which never exceeds
        // LENGTH. If any shape constant changes, these margins must be recomputed.
        double[][] pts = {{START, 5}, {START, -5},
                {LENGTH + 1, far}, {LENGTH + 1, -far}};
        double x0 = Double.MAX_VALUE, z0 = Double.MAX_VALUE;
        double x1 = -Double.MAX_VALUE, z1 = -Double.MAX_VALUE;
        for (double[] p : pts) {
            double x = ox + dx * p[0] - dz * p[1];
            double z = oz + dz * p[0] + dx * p[1];
            x0 = Math.min(x0, x);
            z0 = Math.min(z0, z);
            x1 = Math.max(x1, x);
            z1 = Math.max(z1, z);
        }
        // One extra block on each side absorbs floor rounding and the neighbour lookups in kind().
        return new int[]{Mth.floor(x0) - 1, Mth.floor(z0) - 1, Mth.floor(x1) + 1, Mth.floor(z1) + 1};
    }

    /**
     * Where (in {@code across} units) the seam sits at along-distance {@code t}.
     * Deterministic in {@code t}.
     */
    public double seamAt(double t) {
        // Pinched where the split is still narrow.
        return (vnoise(t / 3.5, 50) - 0.5) * 2.2 * Mth.clamp((baseHalf(t) - NEAR_HALF) / NEAR_HALF, 0.2, 1);
    }

    /** What a column is: {@code NONE}, {@code OUTLINE}, its own {@code SEAM}, a {@code BRANCH}, or a {@code FRACTURE}. */
    public static final int NONE = 0, OUTLINE = 1, SEAM = 2, BRANCH = 3, FRACTURE = 4;

    /**
     * Classify a column: outside is {@code NONE}; the seam wins over everything
     * inside; columns on the edge are {@code OUTLINE}; interior columns on a
     * crack branch are {@code BRANCH}, a sparse few are {@code FRACTURE}, the
     * rest {@code NONE}.
     */
    public int kind(int x, int z) {
        if (!inside(x, z)) return NONE;
        double fx = x + 0.5, fz = z + 0.5;
        double t = along(fx, fz);
        double a = across(fx, fz);
        // Tested before the edge check, so the seam cuts through the outline where it reaches the
        // wall.
        if (Math.abs(a - seamAt(t)) <= 0.72) return SEAM;
        // Four extra inside() calls per column; a neighbour outside the split makes this column
        // the wall.
        boolean edge = !inside(x + 1, z) || !inside(x - 1, z)
                || !inside(x, z + 1) || !inside(x, z - 1);
        if (edge) return OUTLINE;
        // Each branch is two segments, start to elbow and elbow to end; the test runs in (along,
        // across) space.
        for (int k = 0; k < branches.length; k += 6) {
            if (segment(t, a, branches[k], branches[k + 1], branches[k + 2], branches[k + 3]) <= 0.6
                    || segment(t, a, branches[k + 2], branches[k + 3], branches[k + 4], branches[k + 5]) <= 0.6) {
                return BRANCH;
            }
        }
        return hash3(x, z, 60) < 0.05 ? FRACTURE : NONE;
    }

    /**
     * Distance from point p to segment a-b, clamped to its endpoints; a segment with zero length
     * counts as its start point.
     */
    private static double segment(double px, double py, double ax, double ay, double bx, double by) {
        double vx = bx - ax, vy = by - ay;
        double l2 = vx * vx + vy * vy;
        double s = l2 < 1.0e-9 ? 0 : Mth.clamp(((px - ax) * vx + (py - ay) * vy) / l2, 0, 1);
        double qx = ax + vx * s - px, qy = ay + vy * s - py;
        return Math.sqrt(qx * qx + qy * qy);
    }

    /**
     * The surface at a column: scanning down from {@code ref + 21}, the first
     * full solid block (not fluid, leaves or logs) with open space above it, no
     * higher than {@code ref + 20}. {@link Integer#MIN_VALUE} = no answer.
     */
    public static int ground(net.minecraft.world.level.BlockGetter level, int x, int z, int ref) {
        var p = new net.minecraft.core.BlockPos.MutableBlockPos();
        boolean aboveOpen = false;
        // Starts one block above the highest allowed answer so the top candidate has a known block
        // above it.
        for (int y = ref + 21; y >= ref - 20; y--) {
            p.set(x, y, z);
            var s = level.getBlockState(p);
            boolean solid = !s.isAir() && s.getFluidState().isEmpty()
                    && !s.is(net.minecraft.tags.BlockTags.LEAVES)
                    && !s.is(net.minecraft.tags.BlockTags.LOGS)
                    && s.isCollisionShapeFullBlock(level, p);
            // aboveOpen still holds the previous, higher y, so this asks for open space directly
            // above.
            if (solid && aboveOpen && y <= ref + 20) return y;
            aboveOpen = !solid;
        }
        return Integer.MIN_VALUE;
    }

    /** Deterministic 0..1 hash — the whole shape is a pure function of the seed. */
    public double hash(long a, long b) {
        // A SplitMix64-style finaliser mixed with two multiplied inputs; the same (seed, a, b)
        // always gives the same value.
        long h = seed ^ (a * 0x9E3779B97F4A7C15L) ^ (b * 0xC2B2AE3D27D4EB4FL);
        h = (h ^ (h >>> 30)) * 0xBF58476D1CE4E5B9L;
        h = (h ^ (h >>> 27)) * 0x94D049BB133111EBL;
        h = h ^ (h >>> 31);
        // The top 53 bits scaled into [0,1), so hash never returns 1.
        return (h >>> 11) * (1.0 / (1L << 53));
    }

    public double hash3(int x, int z, int ch) {
        // Packs x into the high half and z into the low half; masking z stops a negative z from
        // overwriting x's bits.
        return hash(((long) x << 32) ^ (z & 0xFFFFFFFFL), ch);
    }

    private double vnoise(double x, int ch) {
        int i = Mth.floor(x);
        double f = x - i;
        // Smoothstep weight, so value noise has no slope jumps at whole-number points.
        f = f * f * (3 - 2 * f);
        return Mth.lerp(f, hash(i, ch), hash(i + 1L, ch));
    }
}
