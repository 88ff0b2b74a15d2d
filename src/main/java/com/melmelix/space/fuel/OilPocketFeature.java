/*
 * Carves a lumpy, vertically flattened ellipsoid of crude oil into rock around the feature origin,
 * and wraps it in a partly open shell of oil shale. place() rolls three radii and two wobble
 * phases, then scans a box around the origin and tests each block against an inner and an outer
 * ellipsoid. Only stone, dirt or gravel is replaced, so air, caves and ores keep their blocks. The
 * result is true only when at least one oil block was set.
 */
package com.melmelix.space.fuel;

import com.mojang.serialization.Codec;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * A pocket of oil in the rock: a flattened blob of crude oil with a shell of
 * oil shale around it.
 */
public class OilPocketFeature extends Feature<NoneFeatureConfiguration> {

    public OilPocketFeature(Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }

    /**
     * This test gates both the origin and every block the pocket writes.
     */
    private static boolean rock(BlockState s) {
        return s.is(BlockTags.BASE_STONE_OVERWORLD) || s.is(BlockTags.DIRT)
                || s.is(Blocks.GRAVEL);
    }

    @Override
    public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        WorldGenLevel level = ctx.level();
        RandomSource rnd = ctx.random();
        BlockPos o = ctx.origin();
        // An origin that is not rock aborts the feature before anything is rolled or placed.
        if (!rock(level.getBlockState(o))) {
            return false;
        }

        // The horizontal radii fall in 2.5 to 4.5 and the vertical radius in 1.5 to 3.0, which
        // flattens the pocket.
        double rx = 2.5 + rnd.nextDouble() * 2.0;
        double ry = 1.5 + rnd.nextDouble() * 1.5;
        double rz = 2.5 + rnd.nextDouble() * 2.0;
        double sh = 1.3; // shale shell thickness
        BlockState oil = Oil.CRUDE_OIL.get().defaultBlockState();
        BlockState shale = Oil.OIL_SHALE.get().defaultBlockState();

        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        // The half-extents of the scan box are the radius plus the shell thickness, rounded up;
        // for example, rx 4.5 gives ceil(5.8) = 6, so dx runs from -6 to 6.
        int ex = (int) Math.ceil(rx + sh);
        int ey = (int) Math.ceil(ry + sh);
        int ez = (int) Math.ceil(rz + sh);
        double wx = rnd.nextDouble() * 6.3, wz = rnd.nextDouble() * 6.3;
        int placed = 0;

        for (int dx = -ex; dx <= ex; dx++) {
            for (int dy = -ey; dy <= ey; dy++) {
                for (int dz = -ez; dz <= ez; dz++) {
                    // The wobble scales the horizontal radii by a factor between 0.78 and 1.22
                    // that changes with dx and dz, giving a lumpy outline. The vertical radius is
                    // left unscaled.
                    double wob = 1.0 + 0.12 * Math.sin(dx * 0.9 + wx) + 0.10 * Math.sin(dz * 1.1 + wz);
                    double a = dx / (rx * wob);
                    double b = dy / ry;
                    double c = dz / (rz * wob);
                    double ao = dx / (rx * wob + sh);
                    double bo = dy / (ry + sh);
                    double co = dz / (rz * wob + sh);
                    // The outer ellipsoid is the inner one grown by sh on every axis, so each core
                    // block is also inside the shell. Blocks in the shell but outside the core
                    // become shale.
                    boolean core = a * a + b * b + c * c < 1;
                    boolean shell = ao * ao + bo * bo + co * co < 1;
                    if (!shell) {
                        continue;
                    }
                    p.set(o.getX() + dx, o.getY() + dy, o.getZ() + dz);
                    BlockState s = level.getBlockState(p);
                    if (!rock(s)) {
                        continue;
                    }
                    if (core) {
                        setBlock(level, p, oil);
                        placed++;
                    } else if (dy < 0 || rnd.nextFloat() < 0.85f) {
                        setBlock(level, p, shale);
                    }
                }
            }
        }
        // A run that places only shale, because no core block hit rock, still counts as a failure.
        return placed > 0;
    }
}
