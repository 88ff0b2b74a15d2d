/*
 * Sinks a pool of crude oil into the surface at the origin's column, using the surface height and
 * not the origin's own y, and rings it with coarse dirt and gravel. place() first checks that the
 * surface block is ground. It then rolls an outline and makes a read-only pass over a 19 by 19
 * square, which aborts on uneven or wet terrain. Only after that does a second pass write blocks.
 * Both passes use edge(), so they agree on which columns are inside (below 1), fringe (1 up to
 * 1.6) or untouched.
 */
package com.melmelix.space.fuel;

import com.mojang.serialization.Codec;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * Surface oil: an irregular patch of crude oil sunk into the ground, with a
 * fringe of coarse dirt and gravel around it. It is only placed on fairly
 * level ground with no fluid anywhere under it.
 */
public class OilSeepFeature extends Feature<NoneFeatureConfiguration> {

    public OilSeepFeature(Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }

    /**
     * These are the surfaces accepted at the origin and at each fringe column's top.
     */
    static boolean ground(BlockState s) {
        return s.is(BlockTags.DIRT) || s.is(BlockTags.SAND) || s.is(BlockTags.TERRACOTTA)
                || s.is(BlockTags.BASE_STONE_OVERWORLD) || s.is(Blocks.GRAVEL)
                || s.is(Blocks.COARSE_DIRT);
    }

    /** Normalised distance from the centre of the wobbly outline; above 1 is past the rim. */
    static double edge(double dx, double dz, double rx, double rz, double rot, double[] wob) {
        // The offset is rotated by rot and divided by the two radii, which gives coordinates u and
        // v on which the plain ellipse is the unit circle.
        double c = Math.cos(rot), s = Math.sin(rot);
        double u = (dx * c - dz * s) / rx;
        double v = (dx * s + dz * c) / rz;
        double a = Math.atan2(v, u);
        // Three harmonics of the angle move the rim by a factor between 0.66 and 1.34. For
        // example, dx 3, dz 0, rot 0, rx 3 gives u 1, v 0 and angle 0; when every sine is 0, w is
        // 1 and the result is exactly 1, on the rim.
        double w = 1.0 + 0.16 * Math.sin(2.0 * a + wob[0])
                + 0.11 * Math.sin(3.0 * a + wob[1])
                + 0.07 * Math.sin(5.0 * a + wob[2]);
        return Math.sqrt(u * u + v * v) / w;
    }

    @Override
    public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        WorldGenLevel level = ctx.level();
        RandomSource rnd = ctx.random();
        BlockPos o = ctx.origin();
        // The heightmap gives the first free y above the top non-air block, so subtracting 1 makes
        // y0 that top block. The patch surface sits at y0.
        int y0 = level.getHeight(Heightmap.Types.WORLD_SURFACE_WG, o.getX(), o.getZ()) - 1;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        if (!ground(level.getBlockState(p.set(o.getX(), y0, o.getZ())))) {
            return false;
        }

        // The radii fall in 2.4 to 5.0. A rotation in 0 to π covers every orientation, because an
        // ellipse looks the same after a half turn.
        double rx = 2.4 + rnd.nextDouble() * 2.6, rz = 2.4 + rnd.nextDouble() * 2.6;
        double rot = rnd.nextDouble() * Math.PI;
        double[] wob = {rnd.nextDouble() * 6.3, rnd.nextDouble() * 6.3, rnd.nextDouble() * 6.3};
        // Only columns within 9 blocks on each axis are ever checked or changed, whatever edge()
        // returns for positions further out.
        int r = 9;

        // Only on dry ground whose height stays within two blocks of the centre.
        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
                double f = edge(dx, dz, rx, rz, rot, wob);
                // Columns past 1.6 are neither inside nor fringe, so their height and fluids are
                // not checked.
                if (f > 1.6) {
                    continue;
                }
                int x = o.getX() + dx, z = o.getZ() + dz;
                int h = level.getHeight(Heightmap.Types.WORLD_SURFACE_WG, x, z) - 1;
                // Any column more than 2 blocks above or below y0 aborts the whole feature. This
                // pass has written nothing yet, so an abort leaves the world unchanged.
                if (Math.abs(h - y0) > 2) {
                    return false;
                }
                // The scan runs from the column top down to y0 - 3. That covers the deepest oil
                // (y0 to y0 - 2) and the block under it, so a checked column never gets oil next
                // to water or lava.
                for (int y = h; y >= y0 - 3; y--) {
                    if (!level.getFluidState(p.set(x, y, z)).isEmpty()) {
                        return false;
                    }
                }
            }
        }

        BlockState oil = Oil.CRUDE_OIL.get().defaultBlockState();
        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
                double f = edge(dx, dz, rx, rz, rot, wob);
                int x = o.getX() + dx, z = o.getZ() + dz;
                int h = level.getHeight(Heightmap.Types.WORLD_SURFACE_WG, x, z) - 1;

                // Depth follows f: below 0.40 it is 3, below 0.72 it is 2, otherwise 1. For
                // example, f 0.5 puts oil at y0 and y0 - 1.
                if (f < 1.0) {
                    // Inside: clear above, fill with oil deeper towards the centre,
                    // and put coarse dirt under it where the floor is not solid.
                    int depth = f < 0.40 ? 3 : f < 0.72 ? 2 : 1;
                    // Everything from three blocks above the higher of h and y0 down to y0 + 1
                    // becomes air. This cuts raised columns down, so every inside column ends with
                    // its oil surface at y0.
                    for (int y = Math.max(h, y0) + 3; y > y0; y--) {
                        setBlock(level, p.set(x, y, z), Blocks.AIR.defaultBlockState());
                    }
                    for (int k = 0; k < depth; k++) {
                        // The oil overwrites whatever was at those heights, including the ground
                        // block checked earlier.
                        setBlock(level, p.set(x, y0 - k, z), oil);
                    }
                    // p is left pointing at the block under the oil, so the next setBlock fills
                    // that block. A non-solid floor, such as air in a cave, becomes coarse dirt so
                    // the oil has something beneath it.
                    BlockState under = level.getBlockState(p.set(x, y0 - depth, z));
                    if (!under.isSolid()) {
                        setBlock(level, p, Blocks.COARSE_DIRT.defaultBlockState());
                    }
                } else if (f < 1.6) {
                    // Fringe: raise low columns to the patch level with coarse dirt,
                    // then scatter coarse dirt and gravel, thinning outwards.
                    for (int y = h + 1; y <= y0; y++) {
                        setBlock(level, p.set(x, y, z), Blocks.COARSE_DIRT.defaultBlockState());
                    }
                    int top = Math.max(h, y0);
                    BlockState t = level.getBlockState(p.set(x, top, z));
                    if (ground(t)) {
                        // The chance of decorating falls as f grows: f 1.0 gives 0.7, f 1.5 gives
                        // 0.2, and anything from f 1.55 outward is held at the 0.15 floor.
                        float keep = Mth.clamp((float) (1.7 - f), 0.15f, 0.80f);
                        if (rnd.nextFloat() < keep) {
                            // One time in four the block is gravel, otherwise coarse dirt.
                            setBlock(level, p, rnd.nextInt(4) == 0
                                    ? Blocks.GRAVEL.defaultBlockState()
                                    : Blocks.COARSE_DIRT.defaultBlockState());
                            BlockState above = level.getBlockState(p.set(x, top + 1, z));
                            // If the block above is replaceable, it becomes a dead bush one time
                            // in nine. Otherwise a replaceable block that is not air, such as
                            // grass, is cleared so nothing stands on the fresh fringe.
                            if (above.canBeReplaced() && rnd.nextInt(9) == 0) {
                                setBlock(level, p, Blocks.DEAD_BUSH.defaultBlockState());
                            } else if (!above.isAir() && above.canBeReplaced()) {
                                setBlock(level, p, Blocks.AIR.defaultBlockState());
                            }
                        }
                    }
                }
            }
        }
        // Once both checks pass, success is reported no matter how many blocks were changed.
        return true;
    }
}
