/*
 * Presents the bomber area's authored layout as a stateless singleton, taking its height range
 * from BomberPlan.INSTANCE and each block from HydraBlocks.at applied to that plan; only the
 * gameplay zone differs from the interface default.
 */
package com.melmelix.flashback.sets.hydra;

import com.melmelix.flashback.sets.FlashbackSet;
import com.melmelix.flashback.sets.hydra.plan.BomberPlan;

import net.minecraft.world.level.block.state.BlockState;

/** Bomber Set, built from {@link BomberPlan}. */
public final class BomberSet implements FlashbackSet {

    public static final BomberSet INSTANCE = new BomberSet();

    private BomberSet() {}

    @Override
    public int minY() {
        return BomberPlan.INSTANCE.minY();
    }

    @Override
    public int maxY() {
        return BomberPlan.INSTANCE.maxY();
    }

    @Override
    public BlockState at(int lx, int y, int lz) {
        return HydraBlocks.at(BomberPlan.INSTANCE, lx, y, lz);
    }

    /**
     * The x limit and the forward z limit still follow playRadius; with a radius of 40, lz = -45
     * counts as in play.
     */
    @Override
    public boolean inPlay(int lx, int lz, int playRadius) {
        // Behind the centre only z down to -52 is in play.
        return Math.abs(lx) <= playRadius && lz >= -52 && lz <= playRadius;
    }
}
