package com.melmelix.siege;

import com.melmelix.flashback.sets.FlashbackSet;
import com.melmelix.siege.plan.AncestralPlan;
import com.melmelix.siege.plan.MemoryPlan;

import net.minecraft.world.level.block.state.BlockState;

/**
 * The two flashback sets the sieges raise: the ancestral plane and the
 * memorial, each read block by block from its plan.
 */
public final class SiegeSets
{
    private SiegeSets() {}

    /** The ancestral plane. */
    public static final FlashbackSet PLANE = new FlashbackSet()
    {
        /** The base height the plane's vertical span is measured from. */
        private static final int GROUND = 64;

        // With GROUND 64 the plane spans heights 48 to 110.
        @Override
        public int minY()
        {
            return GROUND - 16;
        }

        @Override
        public int maxY()
        {
            return GROUND + 46;
        }

        @Override
        public BlockState at(int lx, int y, int lz)
        {
            // The plan is read in set-local coordinates, centred on the set's origin.
            return SiegeBlocks.state(AncestralPlan.at(lx, y, lz));
        }

        /** A disc of radius 120 around the set's centre. */
        @Override
        public boolean inPlay(int lx, int lz, int playRadius)
        {
            // Squared distance avoids a square root; a point at (72, 96) lies exactly on the edge,
            // since 72² + 96² = 120².
            return lx * lx + lz * lz <= 120 * 120;
        }
    };

    /** The memorial. */
    public static final FlashbackSet MEMORY = new FlashbackSet()
    {
        @Override
        public int minY()
        {
            return 30;
        }

        @Override
        public int maxY()
        {
            return 203;
        }

        @Override
        public BlockState at(int lx, int y, int lz)
        {
            return SiegeBlocks.state(MemoryPlan.at(lx, y, lz));
        }

        /** A box 126 blocks to either side, from 1040 behind to 194 ahead. */
        @Override
        public boolean inPlay(int lx, int lz, int playRadius)
        {
            return Math.abs(lx) <= 126 && lz <= 194
                    && lz >= -1040;
        }
    };
}
