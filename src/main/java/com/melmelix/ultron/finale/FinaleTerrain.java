package com.melmelix.ultron.finale;

import com.melmelix.ultron.ascended.AscendedRegistry;
import com.melmelix.ultron.ascended.AscendedUltronEntity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * The arena as the finale knows it: every edit reversible, rising blocks
 * paced through a single queue drained a little each tick.
 *
 * <p>Anything standing on a rising block is lifted rather than buried.
 * {@link #restore} puts every changed position back.
 */
public final class FinaleTerrain {

    private final AscendedUltronEntity boss;
    private final FinaleArena arena;

    /** Every position this fight has changed, first-seen state kept. */
    private final Map<BlockPos, BlockState> original = new LinkedHashMap<>();

    /** Pending placements. */
    private final List<long[]> queue = new ArrayList<>(); // x,y,z,atTick,type
    private final List<BlockState> states = new ArrayList<>();

    /** Raised pillars. Cell = {x, z, groundY, height, radius}. */
    private final List<int[]> pillars = new ArrayList<>();

    /** Live hazards, ticked for player damage. kind: 0 circle, 1 line. */
    private final List<double[]> hazards = new ArrayList<>(); // kind,x,z,ex,ez,w,until,dmg

    FinaleTerrain(AscendedUltronEntity boss, FinaleArena arena) {
        this.boss = boss;
        this.arena = arena;
    }

    /** Edits stay within the ring plus a margin, and within a band around the floor. */
    private boolean allowed(BlockPos p) {
        Vec3 c = arena.centre();
        double floor = arena.floorY();
        // The margin is 6 blocks past the ring. The height band runs from 6 below to 16 above the
        // floor, so on a floor of 64 edits fall within 58 to 80.
        return Math.hypot(p.getX() + 0.5 - c.x, p.getZ() + 0.5 - c.z) <= arena.radius() + 6
                && p.getY() >= floor - 6 && p.getY() <= floor + 16;
    }

    private void set(ServerLevel level, BlockPos pos, BlockState state) {
        if (!allowed(pos)) {
            return;
        }
        BlockPos key = pos.immutable();
        // Only the first state seen is kept, so a position changed many times still restores to
        // what it was before the fight.
        original.putIfAbsent(key, level.getBlockState(key));
        level.setBlock(key, state, 3);
    }

    /** Floor material for a column, read from the ring it stands on. */
    private BlockState material(ServerLevel level, double x, double z) {
        BlockState under = boss.floorState(new Vec3(x, arena.floorY(), z));
        // Air, non-solid blocks or blocks with a block entity are not copied; blackstone is used
        // instead.
        if (under.isAir() || !under.isSolid() || under.hasBlockEntity()) {
            return Blocks.BLACKSTONE.defaultBlockState();
        }
        return under;
    }

    private int state(BlockState state) {
        // Each distinct state is stored once, and queue entries refer to it by index. A linear
        // search is used.
        int i = states.indexOf(state);
        if (i < 0) {
            states.add(state);
            i = states.size() - 1;
        }
        return i;
    }

    /**
     * Raise a pillar at a spot, one layer every {@code every} ticks. The
     * build order is queued; anyone standing where a block rises is lifted
     * onto it.
     */
    public void pillar(ServerLevel level, Vec3 at, int radius, int height, int every) {
        int cx = Mth.floor(at.x);
        int cz = Mth.floor(at.z);
        int base = (int) Math.floor(arena.floorY());
        BlockState fill = material(level, at.x, at.z);
        BlockState crown = Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState();
        long at0 = level.getGameTime();
        for (int h = 0; h < height; h++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    // At radius 0 the lone column is kept. Otherwise the four corner columns are
                    // skipped.
                    if (radius > 0 && Math.abs(dx) == radius && Math.abs(dz) == radius) {
                        continue; // corners left out
                    }
                    // The top layer is always the crown. Below it, a cracked brick appears where
                    // (h + 3dx + 5dz) is divisible by 4, so the wall looks varied.
                    BlockState b = h == height - 1 ? crown
                            : (h + dx * 3 + dz * 5) % 4 == 0
                            ? Blocks.CRACKED_POLISHED_BLACKSTONE_BRICKS.defaultBlockState() : fill;
                    queue.add(new long[] {cx + dx, base + h, cz + dz,
                            at0 + (long) h * every, state(b)});
                }
            }
        }
        pillars.add(new int[] {cx, cz, base, height, radius});
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, fill),
                cx + 0.5, base + 0.2, cz + 0.5, 30, radius + 0.6, 0.2, radius + 0.6, 0.2);
        level.playSound(null, cx + 0.5, base, cz + 0.5, AscendedRegistry.PILLAR_RISE,
                SoundSource.HOSTILE, 2.0f, 0.8f + level.random.nextFloat() * 0.3f);
    }

    /** Raised pillars, as {@code x,z,groundY,height,radius}, oldest first. */
    public List<int[]> pillars() {
        return pillars;
    }

    /** Topple a pillar: its blocks go back, and it damages anyone near when {@code dmg} is positive. */
    public void topple(ServerLevel level, int index, float dmg) {
        if (index < 0 || index >= pillars.size()) {
            return;
        }
        int[] p = pillars.remove(index);
        BlockState fill = material(level, p[0] + 0.5, p[1] + 0.5);
        // Drop the queue orders it had not reached yet.
        queue.removeIf(q -> Math.abs(q[0] - p[0]) <= p[4] && Math.abs(q[2] - p[1]) <= p[4]);
        for (int h = 0; h < p[3]; h++) {
            for (int dx = -p[4]; dx <= p[4]; dx++) {
                for (int dz = -p[4]; dz <= p[4]; dz++) {
                    BlockPos bp = new BlockPos(p[0] + dx, p[2] + h, p[1] + dz);
                    // Only positions this fight has changed are put back; anything else is left
                    // untouched.
                    if (original.containsKey(bp)) {
                        set(level, bp, original.get(bp)); // the floor remembers what it lost
                    }
                }
            }
        }
        Vec3 mid = new Vec3(p[0] + 0.5, p[2] + p[3] * 0.5, p[1] + 0.5);
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, fill),
                mid.x, mid.y, mid.z, 120, p[4] + 0.8, p[3] * 0.4, p[4] + 0.8, 0.3);
        level.sendParticles(ParticleTypes.EXPLOSION,
                mid.x, mid.y, mid.z, 3, 0.8, p[3] * 0.3, 0.8, 0.0);
        level.playSound(null, mid.x, mid.y, mid.z, AscendedRegistry.MASS_IMPACT,
                SoundSource.HOSTILE, 2.6f, 0.6f);
        if (dmg > 0) {
            boss.area(new Vec3(mid.x, arena.floorY(), mid.z), 3.5 + p[4], p[3], dmg, 1.0, 0.4);
        }
    }

    // ----- cover --------------------------------------------------------

    /** Whether any colliding block stands between the two points. */
    public boolean covered(Vec3 from, Vec3 to) {
        return boss.level().clip(new ClipContext(from, to,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, boss)).getType()
                    != HitResult.Type.MISS;
    }

    // ----- fissures -------------------------------------------------------

    /**
     * Tear a fissure from one point to another: a trench with magma at its
     * bottom, hurting players on the floor along it for {@code ticks} ticks.
     */
    public void fissure(ServerLevel level, Vec3 a, Vec3 b, double width, int depth, int ticks, float dmg) {
        // The division by len means a and b must differ horizontally. Samples are taken every half
        // block along the line and across its width.
        double len = Math.hypot(b.x - a.x, b.z - a.z);
        int base = (int) Math.floor(arena.floorY()) - 1;
        for (double t = 0; t <= len; t += 0.5) {
            double x = a.x + (b.x - a.x) * t / len;
            double z = a.z + (b.z - a.z) * t / len;
            for (double w = -width; w <= width; w += 0.5) {
                // This is the unit perpendicular to a-b, scaled by w, which spreads the trench
                // sideways.
                double wx = x + -(b.z - a.z) / len * w;
                double wz = z + (b.x - a.x) / len * w;
                for (int d = 0; d < depth; d++) {
                    BlockState s = d == depth - 1
                            ? Blocks.MAGMA_BLOCK.defaultBlockState()
                            : Blocks.AIR.defaultBlockState();
                    set(level, BlockPos.containing(wx, base - d, wz), s);
                }
            }
            // Particles appear on about every third sample.
            if ((int) (t * 2) % 3 == 0) {
                level.sendParticles(ParticleTypes.LAVA,
                        x, base + 1, z, 2, 0.3, 0.1, 0.3, 0.0);
                level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, material(level, x, z)),
                        x, base + 1.2, z, 6, width, 0.2, width, 0.2);
            }
        }
        // A live line for player damage, plus its effect.
        hazards.add(new double[] {1, a.x, a.z, b.x, b.z, width + 0.3,
                level.getGameTime() + ticks, dmg});
        boss.fx(14, new Vec3(a.x, arena.floorY() - 0.9, a.z), new Vec3(b.x, arena.floorY() - 0.9, b.z), (float) width, ticks, 0);
        level.playSound(null, a.x, arena.floorY(), a.z, AscendedRegistry.EARTH_SPLIT,
                SoundSource.HOSTILE, 3.0f, 0.8f);
    }

    // ----- craters ---------------------------------------------------------

    /** Scoop a crater: a bowl at the impact point, magma at its heart. */
    public void crater(ServerLevel level, Vec3 at, int radius, int ticks, float dmg) {
        int base = (int) Math.floor(arena.floorY()) - 1;
        int cx = Mth.floor(at.x);
        int cz = Mth.floor(at.z);
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                double dist = Math.hypot(dx, dz);
                if (dist > radius) {
                    continue;
                }
                // Depth falls from the centre to the rim. At radius 4: the centre is 3 deep,
                // distance 2 is 2 deep, and the rim is 1 deep.
                int depth = (int) Math.round((1 - dist / radius) * Math.max(1, radius / 2.0)) + 1;
                for (int d = 0; d < depth; d++) {
                    set(level, new BlockPos(cx + dx, base - d, cz + dz),
                            Blocks.AIR.defaultBlockState());
                }
                // The bowl settles onto a charred floor, not an open hole.
                BlockState charred = dist < radius * 0.45
                        ? Blocks.MAGMA_BLOCK.defaultBlockState()
                        : Blocks.BLACKSTONE.defaultBlockState();
                set(level, new BlockPos(cx + dx, base - depth, cz + dz), charred);
            }
        }
        // The damage circle covers half the crater's radius.
        hazards.add(new double[] {0, at.x, at.z, 0, 0, radius * 0.5, level.getGameTime() + ticks, dmg});
        boss.fx(13, new Vec3(at.x, arena.floorY() - 1, at.z), Vec3.ZERO, radius * 0.5f, ticks, 0);
    }

    // ----- terrain that rises ------------------------------------------------

    /**
     * Raise a disc of floor material under a spot, one layer every six
     * ticks. Unlike {@link #pillar} it is not recorded as a pillar, but
     * {@link #restore} still covers it.
     */
    public void raise(ServerLevel level, Vec3 at, int radius, int height) {
        int base = (int) Math.floor(arena.floorY());
        int cx = Mth.floor(at.x);
        int cz = Mth.floor(at.z);
        long t0 = level.getGameTime();
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                // The extra 0.3 rounds out the edge of the disc so it is not cut off at the axis
                // points.
                if (Math.hypot(dx, dz) > radius + 0.3) {
                    continue; // a disc, not a square
                }
                BlockState fill = material(level, cx + dx + 0.5, cz + dz + 0.5);
                int type = state(fill);
                for (int h = 0; h < height; h++) {
                    queue.add(new long[] {cx + dx, base + h, cz + dz, t0 + h * 6L, type});
                }
            }
        }
        level.playSound(null, at.x, base, at.z, AscendedRegistry.PILLAR_RISE,
                SoundSource.HOSTILE, 2.4f, 0.5f);
    }

    // ----- the tick --------------------------------------------------------

    /** Drain the queue a little, lift anyone on a rising block, hurt anyone in a live hazard. */
    public void tick(ServerLevel level) {
        long now = level.getGameTime();
        // Cap the placements this tick.
        if (!queue.isEmpty()) {
            int placed = 0;
            // At most 160 blocks are placed per tick. Entries not yet due are skipped but kept in
            // the queue.
            for (int i = 0; i < queue.size() && placed < 160; i++) {
                long[] q = queue.get(i);
                if (q[3] > now) {
                    continue;
                }
                BlockPos bp = new BlockPos((int) q[0], (int) q[1], (int) q[2]);
                for (LivingEntity e
                        : level.getEntitiesOfClass(LivingEntity.class,
                        new AABB(bp))) {
                    // Entities inside the block's cell are lifted on top of it before the block is
                    // placed, so they are not trapped inside.
                    e.teleportTo(e.getX(), bp.getY() + 1.05, e.getZ());
                }
                set(level, bp, states.get((int) q[4]));
                // The index steps back after removal so the next entry is not skipped.
                queue.remove(i--);
                placed++;
            }
        }
        // Live hazards hurt players on the floor once a second.
        if (now % 20 == 0) {
            // Iterating in reverse lets expired hazards be removed in place.
            for (int i = hazards.size() - 1; i >= 0; i--) {
                double[] h = hazards.get(i);
                if (now > h[6]) {
                    hazards.remove(i);
                    continue;
                }
                for (ServerPlayer p : boss.fighters()) {
                    // Only valid players standing within 1.2 blocks of the floor are hurt, so
                    // anyone higher up is spared.
                    if (!AscendedUltronEntity.valid(p) || p.getY() > arena.floorY() + 1.2) {
                        continue;
                    }
                    double dist = h[0] == 0
                            ? Math.hypot(p.getX() - h[1], p.getZ() - h[2])
                            : segment(p.getX(), p.getZ(), h);
                    // A hazard with zero or negative damage never hurts anyone.
                    if (dist <= h[5] && h[7] > 0) {
                        p.hurt(boss.damageSources().hotFloor(), boss.weigh(p, (float) h[7]));
                    }
                }
            }
        }
    }

    private static double segment(double x, double z, double[] h) {
        double ax = h[1];
        double az = h[2];
        double bx = h[3];
        double bz = h[4];
        double dx = bx - ax;
        double dz = bz - az;
        double len2 = dx * dx + dz * dz;
        // The player's position is projected onto the segment and clamped to it. A zero-length
        // segment counts as a point at a.
        double t = len2 < 1e-6 ? 0 : Mth.clamp(((x - ax) * dx + (z - az) * dz) / len2, 0, 1);
        return Math.hypot(x - (ax + dx * t), z - (az + dz * t));
    }

    /** Put everything back, and stop every hazard. */
    public void restore(ServerLevel level) {
        queue.clear();
        hazards.clear();
        pillars.clear();
        // Restore in reverse order of first change.
        List<Map.Entry<BlockPos, BlockState>> all = new ArrayList<>(original.entrySet());
        // Reverse order means positions changed later are undone first.
        for (int i = all.size() - 1; i >= 0; i--) {
            var e = all.get(i);
            // Flags 2|16 send the change to clients without neighbour updates, so restored blocks
            // do not set off physics.
            level.setBlock(e.getKey(), e.getValue(), 2 | 16);
        }
        original.clear();
    }

    /** How many positions this fight has changed. */
    public int changed() {
        return original.size();
    }
}
