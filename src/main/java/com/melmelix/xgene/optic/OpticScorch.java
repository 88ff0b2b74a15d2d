package com.melmelix.xgene.optic;

import com.melmelix.ability.stone.time.RestoreLog;
import com.melmelix.world.StoryProtection;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Scorches blocks around an optic beam's path or impact: solid blocks turn into charred
 * nether blocks, and air over a sturdy face may catch fire. Every change is recorded in
 * {@link RestoreLog} and respects {@link StoryProtection}.
 */
final class OpticScorch {

    /** Charred skin for the walls: blackstone, magma, basalt, netherrack. */
    private static final BlockState[] WALL = {
            Blocks.BLACKSTONE.defaultBlockState(),
            Blocks.MAGMA_BLOCK.defaultBlockState(),
            Blocks.BASALT.defaultBlockState(),
            Blocks.NETHERRACK.defaultBlockState(),
    };
    /** Underfoot, weighted to netherrack. */
    private static final BlockState[] FLOOR = {
            Blocks.NETHERRACK.defaultBlockState(),
            Blocks.MAGMA_BLOCK.defaultBlockState(),
            Blocks.NETHERRACK.defaultBlockState(),
            Blocks.BLACKSTONE.defaultBlockState(),
    };

    private OpticScorch() {}

    /**
     * Scorch {@code samples} random cells on a ring just outside an {@code r}-radius cylinder
     * along {@code from → to}.
     */
    static void channel(ServerPlayer player, ServerLevel level, Vec3 from, Vec3 to, double r,
                        int samples, float fire) {
        Vec3 d = to.subtract(from);
        double len = d.length();
        // A zero-length path would give no direction to normalize.
        if (len < 1.0e-3) return;
        Vec3 dir = d.scale(1.0 / len);
        // The helper axis is switched for steep beams, so the cross product never comes out near
        // zero.
        Vec3 u = dir.cross(Math.abs(dir.y) > 0.9 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0)).normalize();
        Vec3 v = dir.cross(u).normalize();
        RandomSource rnd = level.random;
        for (int i = 0; i < samples; i++) {
            double t = rnd.nextDouble() * len;
            // Cells are spread over the whole length and all the way round the ring.
            double a = rnd.nextDouble() * (float) (Math.PI * 2.0);
            // Just past the beam's radius.
            double rad = r + 0.3 + rnd.nextDouble() * 1.1;
            Vec3 off = u.scale(Math.cos(a) * rad).add(v.scale(Math.sin(a) * rad));
            // Cells clearly below the beam's axis count as floor and use the floor palette.
            at(player, level, from.add(dir.scale(t)).add(off), off.y < -0.35 * rad, fire);
        }
    }

    /** Scorch {@code samples} random cells on a shell just outside an {@code r}-radius sphere around {@code c}. */
    static void ball(ServerPlayer player, ServerLevel level, Vec3 c, double r, int samples,
                     float fire) {
        RandomSource rnd = level.random;
        for (int i = 0; i < samples; i++) {
            double th = rnd.nextDouble() * (float) (Math.PI * 2.0);
            // Taking z uniformly in [-1, 1] spreads points evenly over the sphere's surface.
            double z = rnd.nextDouble() * 2.0 - 1.0;
            double s = Math.sqrt(1.0 - z * z);
            double rad = r + 0.2 + rnd.nextDouble();
            Vec3 off = new Vec3(Math.cos(th) * s * rad, z * rad, Math.sin(th) * s * rad);
            at(player, level, c.add(off), z < -0.3, fire);
        }
    }

    /**
     * Scorch one cell. Air over a sturdy face may become fire (chance {@code fire}); a solid,
     * breakable block without fluid or block entity is charred about half the time.
     */
    private static void at(ServerPlayer player, ServerLevel level, Vec3 at, boolean floor, float fire) {
        BlockPos p = BlockPos.containing(at);
        RandomSource r = level.random;
        // Unloaded or out-of-height cells are skipped, so scorching never loads chunks or writes
        // outside the world.
        if (!level.isLoaded(p)) return;
        if (p.getY() < level.getMinBuildHeight() || p.getY() >= level.getMaxBuildHeight()) return;
        if (!StoryProtection.canBreakByEffect(level, p, player)) return;
        BlockState state = level.getBlockState(p);
        if (state.isAir()) {
            BlockPos below = p.below();
            // Fire needs a sturdy face below, and permission on that block too.
            if (r.nextFloat() < fire
                    && level.getBlockState(below).isFaceSturdy(level, below, Direction.UP)
                    && StoryProtection.canBreakByEffect(level, below, player)) {
                BlockState flame = BaseFireBlock.getState(level, p);
                // Each change is logged before the block is set, so it can be restored.
                RestoreLog.raised(level, p, state, flame);
                level.setBlock(p, flame, 3);
            }
            return;
        }
        // Unbreakable blocks, fluid-holding blocks and block entities are never replaced.
        if (!state.isSolid() || state.getDestroySpeed(level, p) < 0.0F
                || !state.getFluidState().isEmpty() || state.hasBlockEntity()) return;
        // Only about 55% of eligible blocks are charred.
        if (r.nextFloat() > 0.55F) return;
        BlockState[] pick = floor ? FLOOR : WALL;
        BlockState to = pick[r.nextInt(pick.length)];
        // Already the picked block: nothing to change.
        if (state.is(to.getBlock())) return;
        RestoreLog.raised(level, p, state, to);
        // Flag 2 sends the change to clients without a neighbour update, unlike the fire
        // placements, which use 3.
        level.setBlock(p, to, 2);
        // Fresh netherrack floor may catch fire above.
        BlockPos above = p.above();
        if (floor && to.is(Blocks.NETHERRACK) && level.getBlockState(above).isAir()
                && r.nextFloat() < fire + 0.10F
                && StoryProtection.canBreakByEffect(level, above, player)) {
            BlockState flame = BaseFireBlock.getState(level, above);
            // The space above is known to be air, so air is what gets logged as the prior state.
            RestoreLog.raised(level, above, Blocks.AIR.defaultBlockState(), flame);
            level.setBlock(above, flame, 3);
        }
    }
}
