package com.melmelix.mischief.loki;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * The maths of Loki's storm of swords — the patterns are data.
 *
 * A grid (spacing 1.5) jittered by a per-cell hash, each cell kept or
 * left clear by the wave's pattern. Pure functions over a seed, so
 * every caller gets the same answer for the same wave.
 */
public final class LokiStorm {
    private LokiStorm() {}

    /** The patterns a wave can be cut in. */
    public static final int SPOKES = 0;
    public static final int RINGS = 1;
    public static final int CHECKER = 2;

    /**
     * STEP is the grid spacing in blocks; with JITTER a cell moves at most ±0.25 on x and z.
     */
    public static final double STEP = 1.5;
    public static final double HEIGHT = 6.0;
    public static final double HIT = 0.8;
    public static final double JITTER = 0.25;

    // Wave timing.
    public static final int TELEGRAPH = 28;
    public static final int FALL = 5;
    public static final int GAP = 34;

    /** Does grid cell (i,j) carry a blade this wave, within {@code reach}? */
    public static boolean blade(int pattern, int seed, double reach, int i, int j) {
        Vec3 at = offset(seed, i, j);
        double r = Math.sqrt(at.x * at.x + at.z * at.z);
        // reach is tested against the jittered position, so edge cells may fall either side of the
        // limit.
        if (r > reach) return false;
        switch (pattern) {
            case RINGS -> {
                // Concentric rings with gaps between them — the centre is a safe eye.
                if (r < 3.0) return false;
                // The first safe ring lies at a radius from 4.0 to 5.5, set by seed bits 4–11;
                // more follow every 5 blocks.
                double rho = 4.0 + ((seed >> 4) & 0xff) / 255.0 * 1.5;
                for (double k = rho; k < reach + 2.0; k += 5.0) {
                    // Each safe ring is a band about 3.1 blocks wide, at r within 1.55 of k.
                    if (Math.abs(r - k) < 1.55) return false;
                }
                return true;
            }
            // Any pattern that is not SPOKES or RINGS, CHECKER among them, falls to the checker.
            default -> {
                // Checker; a per-wave lattice shift walks the tiles wave to wave.
                int off = (seed >> 8) & 3;
                // The tiles are 3×3 cells; floorDiv keeps them even across negative i and j, and
                // seed bits 8–9 shift them by 0–3.
                return ((Math.floorDiv(i + off, 3) + Math.floorDiv(j + off, 3)) & 1) != 0;
            }
            case SPOKES -> {
                // Spokes — six safe lanes, seed-rotated.
                if (r < 3.0) return false;
                // The rotation comes from the low 10 bits of the seed, in steps of 1/1024 of a
                // full turn.
                double a0 = ((seed & 1023) / 1024.0) * Math.PI * 2.0;
                double a = Math.atan2(at.z, at.x) - a0;
                double sector = Math.PI / 3.0;
                // d is the angle to the nearest of six lane lines, 60° apart.
                double d = Math.abs(a - Math.round(a / sector) * sector);
                // d·r is about the sideways distance from the lane line, so each lane stays about
                // 4.2 blocks wide at any radius.
                return d * r > 2.1;
            }
        }
    }

    /** The jittered world offset of grid cell (i,j). */
    public static Vec3 offset(int seed, int i, int j) {
        int h = hash(seed, i, j);
        // Byte 0 of the hash sets x jitter and byte 1 sets z, each mapped onto [-JITTER, +JITTER].
        double jx = ((h & 0xff) / 255.0 - 0.5) * 2.0 * JITTER;
        double jz = (((h >> 8) & 0xff) / 255.0 - 0.5) * 2.0 * JITTER;
        return new Vec3(i * STEP + jx, 0, j * STEP + jz);
    }

    /** The 16-bit cell hash. */
    public static int hash(int seed, int i, int j) {
        // Java int multiplication wraps, and that wrapping is part of the hash.
        int h = seed * -1640531535 + i * -2048144789 + j * -1028477387;
        // Unsigned shifts mix the high bits down and avoid sign smear.
        h ^= h >>> 15;
        h *= 0x2c1b3c6d;
        h ^= h >>> 13;
        return h & 0xffff;
    }

    /** The grid radius for a reach. */
    public static int cells(double reach) {
        // The +1 makes room for the jitter at the edge, e.g. a reach of 9 gives ceil(6) + 1 = 7
        // cells.
        return (int) Math.ceil(reach / STEP) + 1;
    }

    /** Is column (x,z) open at {@code centre.y} and the block above, with
     *  solid footing within two blocks below? */
    public static boolean floored(Level level, Vec3 centre, Vec3 at) {
        int y = Mth.floor(centre.y);
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        int x = Mth.floor(at.x), z = Mth.floor(at.z);
        p.set(x, y, z);
        // Unloaded columns count as not floored, so nothing is placed there.
        if (!level.isLoaded(p)) return false;
        if (!level.getBlockState(p).getCollisionShape(level, p).isEmpty()) return false;
        p.set(x, y + 1, z);
        if (!level.getBlockState(p).getCollisionShape(level, p).isEmpty()) return false;
        // Solid ground must lie within two blocks below; a deeper drop returns false.
        for (int dy = 1; dy <= 2; dy++) {
            p.set(x, y - dy, z);
            if (!level.getBlockState(p).getCollisionShape(level, p).isEmpty()) return true;
        }
        return false;
    }

    /** Which pattern a given wave is cut in for this storm. */
    public static int pattern(int seed, int k) {
        // floorMod keeps the result in 0..2 even when the seed is negative; the patterns cycle
        // wave to wave.
        return Math.floorMod(k + (seed >> 3), 3);
    }

    /** The seed for wave k. */
    public static int waveSeed(int seed, int k) {
        // Each wave gets its own seed; adding k keeps neighbouring waves apart even if their
        // hashes match.
        return hash(seed, k, 77) * 31 + k;
    }
}
