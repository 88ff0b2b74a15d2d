/*
 * Exposes the church quarters as a flashback set with no state of its own: height bounds and block
 * lookups all forward to the shared Tonsberg plan instance, with block states resolved through
 * HydraBlocks.at.
 */
package com.melmelix.flashback.sets.hydra;

import com.melmelix.flashback.sets.FlashbackSet;
import com.melmelix.flashback.sets.hydra.plan.TonsbergPlan;

import net.minecraft.world.level.block.state.BlockState;

/** The church quarters set, built from the Tonsberg plan. */
public final class TonsbergSet implements FlashbackSet {
    public static final TonsbergSet INSTANCE = new TonsbergSet();

    private TonsbergSet() {}

    @Override public int minY() { return TonsbergPlan.INSTANCE.minY(); }
    @Override public int maxY() { return TonsbergPlan.INSTANCE.maxY(); }

    @Override
    public BlockState at(int lx, int y, int lz) { return HydraBlocks.at(TonsbergPlan.INSTANCE, lx, y, lz); }
}
