/*
 * Exposes the Winterberg train as a flashback set: height bounds and block lookups forward to the
 * train plan through HydraBlocks.at, and the in-play area is a fixed rectangle.
 */
package com.melmelix.flashback.sets.hydra;

import com.melmelix.flashback.sets.FlashbackSet;
import com.melmelix.flashback.sets.hydra.plan.TrainPlan;

import net.minecraft.world.level.block.state.BlockState;

/** Winterberg: the train set. In play is a fixed rectangle around the rail. */
public final class TrainSet implements FlashbackSet {
    public static final TrainSet INSTANCE = new TrainSet();

    private TrainSet() {}

    @Override public int minY() { return TrainPlan.INSTANCE.minY(); }
    @Override public int maxY() { return TrainPlan.INSTANCE.maxY(); }

    @Override
    public BlockState at(int lx, int y, int lz) { return HydraBlocks.at(TrainPlan.INSTANCE, lx, y, lz); }

    @Override
    public boolean inPlay(int lx, int lz, int playRadius) {
        // Bounds are inclusive, so x spans 193 columns and z spans 97; playRadius is not read
        // here.
        return lx >= -96 && lx <= 96 && lz >= -56 && lz <= 40;
    }
}
