package com.melmelix.flashback.sets.war.client;

import com.melmelix.client.LowPerf;
import com.melmelix.flashback.sets.war.VitaRayChamberBlock;
import com.melmelix.flashback.sets.war.VitaRayChamberBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Client particles for the VitaRay chamber, chosen by the block entity's
 * current stage: sparks while charging, a cloud while powering down and
 * vapour streaming out of the front while opening.
 */
public final class ChamberFx {
    private ChamberFx() {
    }

    /** Spark spots, as offsets from the chamber block's origin. */
    private static final double[][] SPARKS = {
            {5.5, 5.3, 5.5}, {-4.5, 5.3, 5.5},
            {5.5, 5.3, -4.5}, {-4.5, 5.3, -4.5},
            {8.0, 7.1, -10.0}, {-7.0, 7.1, -10.0},
    };

    /**
     * Reading FACING from another block's state would throw, so any other block at this position
     * gets no particles.
     */
    public static void tick(Level level, BlockPos pos, BlockState state, VitaRayChamberBlockEntity be) {
        if (!(state.getBlock() instanceof VitaRayChamberBlock)) {
            return;
        }
        RandomSource r = level.random;
        boolean low = LowPerf.on();
        float age = be.age(0.0f);
        // Centre of the chamber block; the drizzle, cloud and vapour are placed around it.
        double cx = pos.getX() + 0.5;
        double cy = pos.getY() + 0.5;
        double cz = pos.getZ() + 0.5;
        Direction front = state.getValue(VitaRayChamberBlock.FACING);
        // Any other stage falls to the empty default and spawns nothing.
        switch (be.stage()) {
            case CHARGING -> {
                // Low performance mode skips every other tick. The spark
                // spots only fire while there is glass at (5, 1, 5); a
                // light drizzle of sparks above the centre always runs.
                if (low && (level.getGameTime() & 1) == 0) {
                    return;
                }
                // The glass check runs every tick. When it passes, two ticks in three pick one
                // random spark spot and fire two sparks there.
                if (level.getBlockState(pos.offset(5, 1, 5)).is(Blocks.GLASS)
                        && r.nextInt(3) != 0) {
                    double[] s = SPARKS[r.nextInt(SPARKS.length)];
                    for (int i = 0; i < 2; i++) {
                        level.addParticle(ParticleTypes.ELECTRIC_SPARK,
                                pos.getX() + s[0] + (r.nextDouble() - 0.5) * 0.4,
                                pos.getY() + s[1] + r.nextDouble() * 0.3,
                                pos.getZ() + s[2] + (r.nextDouble() - 0.5) * 0.4,
                                (r.nextDouble() - 0.5) * 0.3,
                                r.nextDouble() * 0.2,
                                (r.nextDouble() - 0.5) * 0.3);
                    }
                }
                // Half of the ticks drop one spark rising straight up from 3.1 to 3.4 above the
                // centre.
                if (r.nextInt(2) == 0) {
                    level.addParticle(ParticleTypes.ELECTRIC_SPARK,
                            cx + (r.nextDouble() - 0.5) * 2.0,
                            cy + 3.1 + r.nextDouble() * 0.3,
                            cz + (r.nextDouble() - 0.5) * 2.0,
                            0.0, 0.1, 0.0);
                }
            }
            case POWER_DOWN -> {
                // A slowly rising cloud around the chamber for the first 70 ticks.
                if (age < 70.0f) {
                    // One particle per tick in low performance mode, three otherwise.
                    int n = low ? 1 : 3;
                    for (int i = 0; i < n; i++) {
                        level.addParticle(ParticleTypes.CLOUD,
                                cx + (r.nextDouble() - 0.5) * 1.4,
                                cy + 0.3 + r.nextDouble() * 2.6,
                                cz + (r.nextDouble() - 0.5) * 1.4,
                                (r.nextDouble() - 0.5) * 0.02,
                                0.02,
                                (r.nextDouble() - 0.5) * 0.02);
                    }
                }
            }
            case OPENING -> {
                // Vapour drifting out of the front face for the first 80 ticks.
                if (age < 80.0f) {
                    int n = low ? 1 : 3;
                    // For a horizontal facing one step is ±1 and the other 0. The spread uses the
                    // other axis, so vapour fans across the face's width. Facing east (1, 0): x =
                    // cx + 0.8, z = cz ± 0.8, with drift 0.07 along +x.
                    double fx = front.getStepX();
                    double fz = front.getStepZ();
                    for (int i = 0; i < n; i++) {
                        double across = (r.nextDouble() - 0.5) * 1.6;
                        level.addParticle(ParticleTypes.CLOUD,
                                cx + fx * 0.8 + fz * across,
                                cy + 0.3 + r.nextDouble() * 2.6,
                                cz + fz * 0.8 + fx * across,
                                fx * 0.07, 0.01, fz * 0.07);
                    }
                }
            }
            default -> {
            }
        }
    }
}
