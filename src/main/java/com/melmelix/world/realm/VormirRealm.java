package com.melmelix.world.realm;

import com.melmelix.hydra.SkullDragonFight;
import com.melmelix.npc.NpcEntity;
import com.melmelix.registry.ModEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Vormir: a dune field rising into a mountain with a flat plateau on top, a spiral path
 * winding up its flank, a chasm north of the plateau holding the altar platform, and two
 * arch pillars at the summit.
 */
public class VormirRealm extends Realm {

    public static final int BASE = 40;
    public static final int DUNES = 62;
    /** Plateau (summit) height. */
    public static final int S = 150;
    /** Top of the altar platform. */
    public static final int P = 66;
    public static final double PLATEAU_R = 19.0;
    public static final double SLOPE = 1.35;

    /** The chasm lies north of this z. */
    public static final int CHASM_Z = -10;

    /** Centre of the altar platform, one block above its top. */
    public static final Vec3 PLATFORM = new Vec3(0.5, P + 1, -15.5);
    public static final double PLATFORM_R = 6.5;

    /** X centres of the two arch pillars. */
    public static final int[] ARCH_X = {-12, 12};
    public static final int ARCH_Z = -12;

    private static final int MONO_HW = 4;
    private static final int MONO_HD = 2;
    private static final int MONO_H = 34;

    // ---- Red Skull -----------------------------------------------------------------------
    /** Where Red Skull is placed. */
    public static final Vec3 RED_SKULL = new Vec3(-3.5, 151, -4.5);

    private static final double TURNS = 2.5;
    private static final double PATH_R0 = 84.0;
    private static final double PATH_R1 = 19.0;

    @Override public int minY() { return 40; }
    @Override public int maxY() { return S + 38; }
    @Override public boolean touches(int chunkX, int chunkZ) { return true; }

    @Override
    public BlockPos landing() {
        // On the dunes east of the mountain.
        return new BlockPos(88, dunes(88, 0) + 1, 0);
    }

    /** Volume just above the altar platform. */
    public static AABB deathZone() {
        return new AABB(
                PLATFORM.x - PLATFORM_R, P + 0.5, PLATFORM.z - PLATFORM_R,
                PLATFORM.x + PLATFORM_R, P + 2.6, PLATFORM.z + PLATFORM_R);
    }

    /** Box around both arch pillars at the summit. */
    public static AABB arches() {
        return new AABB(-22.0, 149.0, -18.0, 22.0, 166.0, 19.0);
    }

    /** Height of the dune field from ridged and fractal noise. */
    private static int dunes(int x, int z) {
        double ridge = RealmNoise.ridge(x + z * 0.4, z - x * 0.2, 34, 41);
        return (int) Math.round(62 + ridge * ridge * 9.0 + RealmNoise.fbm(x, z, 60, 3, 42) * 6.0 - 3.0);
    }

    /** Whether the column lies in the chasm north of the plateau, which widens further out. */
    public static boolean inChasm(int x, int z) {
        return z < CHASM_Z && Math.abs(x + 0.5) < PLATFORM_R + Math.max(0, -z - 16) * 0.6;
    }

    /** Per-thread cache of the last column's height: {key, height}. */
    private static final ThreadLocal<long[]> COLUMN = ThreadLocal.withInitial(() -> new long[]{Long.MIN_VALUE, 0});

    // ---- terrain ----------------------------------------------------------

    public static int height(int x, int z) {
        // Packs x into the high half and z into the low 32 bits, so every (x, z) pair gets a
        // distinct key. The mask keeps a negative z from sign-extending over x.
        long key = ((long) x << 32) ^ (z & 0xffffffffL);
        long[] c = COLUMN.get();
        // Only the most recent column is cached per thread. A run of calls on one column, as at()
        // makes for each y, computes the height once.
        if (c[0] == key) return (int) c[1];

        // Radius is measured from the block centre, so column (0, 0) sits at r ≈ 0.71 and the
        // mountain is symmetric about the origin block.
        double r = Math.hypot(x + 0.5, z + 0.5);
        // Noise roughens the slope below the plateau.
        double jag = RealmNoise.fbm(x, z, 11, 2, 43) * 9 - 4;
        // The slope drops 1.35 blocks per block of radius past the plateau edge. At r = 49 that
        // gives 150 - 30 * 1.35 = 109.5 before noise.
        double mtn = r <= PLATEAU_R ? S : S - (r - PLATEAU_R) * SLOPE + jag;
        int h = (int) Math.round(Math.max(dunes(x, z), mtn));
        // The chasm cuts the terrain down to one below the platform top (65). Ground higher than
        // that is lowered; lower ground is left as it is.
        if (inChasm(x, z)) h = Math.min(h, P - 1);
        // Where the spiral path passes, its height replaces the terrain height (not over the chasm).
        int path = pathHeight(x, z, r);
        // A path column overrides the whole mountain height, filling in or cutting away. Chasm
        // columns keep the cut so the bridge in at() spans open air.
        if (path != Integer.MIN_VALUE && !inChasm(x, z)) h = path;

        // The cache is written only after the height is fully resolved, so an early return never
        // leaves a stale key.
        c[0] = key;
        c[1] = h;
        return h;
    }

    /**
     * Height of the spiral path at this column, or {@link Integer#MIN_VALUE} if the column is
     * off the path. The path winds {@link #TURNS} times inward from radius {@link #PATH_R0}
     * to {@link #PATH_R1}, rising from the dunes to the plateau.
     */
    private static int pathHeight(int x, int z, double r) {
        // Outside the band between one block inside the plateau and three past the outer radius,
        // the path cannot reach. Skip the trig.
        if (r < PLATEAU_R - 1 || r > PATH_R0 + 3) return Integer.MIN_VALUE;
        double phi = Math.atan2(z + 0.5, x + 0.5);
        // atan2 returns -π..π, and the spiral parameter must start at 0, so negative angles are
        // shifted up into 0..2π.
        if (phi < 0) phi += Math.PI * 2;
        double total = TURNS * Math.PI * 2;
        // With 2.5 turns, one angle meets the spiral at most three times (θ, θ+2π, θ+4π). The
        // first arm found within 2.2 blocks wins.
        for (int k = 0; k < 3; k++) { // the line re-crosses this angle once per wrap
            double theta = phi + k * Math.PI * 2;
            if (theta > total) break;
            // Radius falls linearly with θ. Halfway along (θ = 2.5π) it is 84 - 65 / 2 = 51.5.
            double rp = PATH_R0 - (PATH_R0 - PATH_R1) * theta / total;
            if (Math.abs(r - rp) <= 2.2) {
                // Rises steadily with the climb.
                return (int) Math.round(DUNES + (S - DUNES) * theta / total);
            }
        }
        return Integer.MIN_VALUE;
    }

    @Override
    public BlockState at(int x, int y, int z) {
        // Arch blocks take priority over everything else, including terrain and air.
        BlockState arch = arch(x, y, z);
        if (arch != null) return arch;

        int h = height(x, z);
        double r = Math.hypot(x + 0.5, z + 0.5);

        // Polished deepslate strip at plateau level between the arches.
        if (y == 150 && z >= -13 && z <= -12 && Math.abs(x + 0.5) <= 7) return Blocks.POLISHED_DEEPSLATE.defaultBlockState();

        // Altar platform: stone-brick disc with a chiseled ring in its smooth-stone top.
        double dp = Math.hypot(x + 0.5 - PLATFORM.x, z + 0.5 - PLATFORM.z);
        // The platform is six blocks thick, y 61..66, inside radius 6.5 of its centre.
        if (dp <= PLATFORM_R && y <= P && y > P - 6) {
            // The ring picks blocks whose distance from the centre is within 0.6 of 5.
            if (y == P) return Math.abs(dp - 5) < 0.6 ? Blocks.CHISELED_STONE_BRICKS.defaultBlockState() : Blocks.SMOOTH_STONE.defaultBlockState();
            return Blocks.STONE_BRICKS.defaultBlockState();
        }
        // Over the chasm the path becomes a two-block stone-brick bridge.
        int ph = pathHeight(x, z, r);
        // The bridge is the path height and one block below it, drawn only where the chasm removed
        // the path from the terrain height.
        if (ph != Integer.MIN_VALUE && inChasm(x, z) && (y == ph || y == ph - 1)) {
            return Blocks.STONE_BRICKS.defaultBlockState();
        }

        // Above the terrain: air in the chasm below y 152, otherwise left alone.
        if (y > h) return inChasm(x, z) && y < 152 ? Blocks.AIR.defaultBlockState() : null;

        // On the path: gravel/tuff surface, and air between the natural slope and the
        // bottom of the path's top three blocks.
        boolean onPath = pathHeight(x, z, r) != Integer.MIN_VALUE && !inChasm(x, z);
        if (onPath) {
            if (y == h) return RealmNoise.hash(x, z, 44) < 0.5 ? Blocks.GRAVEL.defaultBlockState() : Blocks.TUFF.defaultBlockState();
            // Below the top three path blocks, whatever rises above the natural ground is hollowed
            // out, so raised path segments hang as ledges over the slope. The natural ground is
            // recomputed without jag noise.
            if (y < h - 2) {
                int ground = Math.max(dunes(x, z), (int) Math.round(r <= PLATEAU_R ? S : S - (r - PLATEAU_R) * SLOPE));
                if (y > ground) return Blocks.AIR.defaultBlockState();
            }
        }

        return rock(x, y, z, h, r);
    }

    private static BlockState rock(int x, int y, int z, int h, double r) {
        double n = RealmNoise.hash(x * 3 + y, z, 45);

        // Sparse calcite/andesite flecks, then tuff.
        double vein = RealmNoise.hash(x * 5 - y * 7, z * 3 + y, 48);
        if (vein < 0.012) {
            return RealmNoise.hash(x, z + y, 49) < 0.5 ? Blocks.CALCITE.defaultBlockState() : Blocks.ANDESITE.defaultBlockState();
        }
        if (vein < 0.08) return Blocks.TUFF.defaultBlockState();

        // Surface of the outer ground.
        if (y == h && r > PLATEAU_R + 51) {
            return n < 0.4 ? Blocks.BLACKSTONE.defaultBlockState()
                    : n < 0.7 ? Blocks.SMOOTH_BASALT.defaultBlockState()
                    : n < 0.9 ? Blocks.COBBLED_DEEPSLATE.defaultBlockState() : Blocks.GRAVEL.defaultBlockState();
        }

        // Strata by height in the mountain, 3-D noise so the layers fold.
        double g = (y - BASE) / (double) (S - BASE) + (RealmNoise.fbm(x + y * 0.5, z - y * 0.3, 24, 2, 50) - 0.5) * 0.5;
        if (g < 0.30) {
            return n < 0.6 ? Blocks.DEEPSLATE.defaultBlockState()
                    : n < 0.85 ? Blocks.COBBLED_DEEPSLATE.defaultBlockState() : Blocks.BLACKSTONE.defaultBlockState();
        }
        if (g < 0.65) {
            return n < 0.4 ? Blocks.BASALT.defaultBlockState()
                    : n < 0.75 ? Blocks.DEEPSLATE.defaultBlockState() : Blocks.BLACKSTONE.defaultBlockState();
        }
        return n < 0.55 ? Blocks.BLACKSTONE.defaultBlockState()
                : n < 0.8 ? Blocks.SMOOTH_BASALT.defaultBlockState()
                : n < 0.93 ? Blocks.POLISHED_BLACKSTONE.defaultBlockState() : Blocks.DEEPSLATE.defaultBlockState();
    }

    /**
     * The two arch pillars: rough blackstone/deepslate blocks around {@link #ARCH_X} at
     * {@link #ARCH_Z}, rising from the plateau (or further down where open air allows).
     */
    private static BlockState arch(int x, int y, int z) {
        int h = y - S;
        // h is the height relative to the plateau. Only y 134..186 and z within 3 of the arch line
        // can hold pillar blocks.
        if (h < -16 || h > 36 || Math.abs(z - ARCH_Z) > 3) return null;

        // Below the plateau level, only where there is no terrain and no chasm.
        if (h < 1 && (y <= height(x, z) || inChasm(x, z))) return null;

        for (int ax : ARCH_X) {
            int dx = Math.abs(x - ax), dz = Math.abs(z - ARCH_Z);
            // Rows up to two above the plateau widen by one block each way.
            int foot = h <= 2 ? 1 : 0; // feet splay wider at the ground
            if (dx > 4 + foot || dz > 2 + foot) continue;

            // Pillar tops vary by up to two blocks from noise and drop one on each outer face. The
            // east pillar (ax = 12) is two lower overall.
            int top = 34 - (int) (RealmNoise.hash(x * 11, z * 13, 51) * 3) - (dx == 4 ? 1 : 0) - (dz == 2 ? 1 : 0) + (ax < 0 ? 0 : -2);
            if (h > top) continue;
            boolean corner = dx == 4 + foot && dz == 2 + foot;
            // Half of the outermost corner blocks are dropped, breaking up the box outline.
            if (corner && RealmNoise.hash(x * 7 + y, z, 46) < 0.5) continue; // knapped edges

            double n = RealmNoise.hash(x, y * 3 + z, 47);
            double t = h / 34.0; // 0 at the feet → 1 at the cap
            if (RealmNoise.hash(x * 3 + y * 5, z * 7, 52) < 0.04) return Blocks.TUFF.defaultBlockState();

            boolean face = dx == 4 || dz == 2;
            if (face && n < 0.35 + t * 0.25) return Blocks.POLISHED_BLACKSTONE.defaultBlockState();
            return n < 0.5 ? Blocks.BLACKSTONE.defaultBlockState()
                    : n < 0.5 + (1 - t) * 0.35 ? Blocks.DEEPSLATE.defaultBlockState() : Blocks.POLISHED_BLACKSTONE.defaultBlockState();
        }
        return null;
    }

    @Override
    public void populate(WorldGenLevel level, ChunkPos chunk) {
        // Red Skull is placed only while the fight reports him on Vormir.
        if (inChunk(chunk, RED_SKULL.x, RED_SKULL.z)
                && SkullDragonFight.onVormir(level.getLevel().getServer())) {
            // create may return null, which is why the spawn is guarded.
            NpcEntity skull = ModEntities.RED_SKULL.get().create(level.getLevel());
            if (skull != null) {
                skull.moveTo(RED_SKULL.x, RED_SKULL.y, RED_SKULL.z, 90, 0);
                skull.setYHeadRot(90);
                level.addFreshEntity(skull);
            }
        }
    }
}
