/*
 * Exposes the clinic ward and terrace as a flashback set: height bounds and block lookups forward
 * to the wake plan through HydraBlocks.at, and the in-play test ignores playRadius.
 */
package com.melmelix.flashback.sets.hydra;

import com.melmelix.flashback.sets.FlashbackSet;
import com.melmelix.flashback.sets.hydra.plan.WakePlan;

import net.minecraft.world.level.block.state.BlockState;

/** Mling Clinic: the ward and terrace set. In play is a fixed rectangle around them. */
public final class WakeSet implements FlashbackSet {
    public static final WakeSet INSTANCE = new WakeSet();

    private WakeSet() {}

    @Override public int minY() { return WakePlan.INSTANCE.minY(); }
    @Override public int maxY() { return WakePlan.INSTANCE.maxY(); }

    @Override
    public BlockState at(int lx, int y, int lz) { return HydraBlocks.at(WakePlan.INSTANCE, lx, y, lz); }

    @Override
    public boolean inPlay(int lx, int lz, int playRadius) {
        // The lower z bound works out as min(-5, -4) - 1 = -6, so play covers z -6 to 20 and x -8
        // to 38, both inclusive.
        return lx >= -8 && lx <= 38 && lz >= Math.min(-5, -4) - 1 && lz <= 20;
    }
}
