/*
 * Presents the crash area's layout as a stateless singleton that forwards its height range to
 * CrashPlan.INSTANCE and each block lookup to HydraBlocks.at.
 */
package com.melmelix.flashback.sets.hydra;

import com.melmelix.flashback.sets.FlashbackSet;
import com.melmelix.flashback.sets.hydra.plan.CrashPlan;

import net.minecraft.world.level.block.state.BlockState;

/** Crash Set, built from {@link CrashPlan}. */
public final class CrashSet implements FlashbackSet {

    public static final CrashSet INSTANCE = new CrashSet();

    private CrashSet() {}

    @Override
    public int minY() {
        return CrashPlan.INSTANCE.minY();
    }

    @Override
    public int maxY() {
        return CrashPlan.INSTANCE.maxY();
    }

    @Override
    public BlockState at(int lx, int y, int lz) {
        // No inPlay override, so the default square around the centre applies.
        return HydraBlocks.at(CrashPlan.INSTANCE, lx, y, lz);
    }
}
