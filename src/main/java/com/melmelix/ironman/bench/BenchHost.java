package com.melmelix.ironman.bench;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;

/**
 * What a bench block entity supplies to the crafting core: its live session, its frame
 * in the world and its kind.
 */
public interface BenchHost {
    CraftSession craft();
    /** The bench's frame in the world. */
    BenchFrame benchFrame();

    /** The session changed: save and sync. */
    void benchChanged();
    /** Bit flags for the kind of bench this is. */
    int benchKind();

    /** The bench host at a position, or null. */
    static BenchHost at(BlockGetter level, BlockPos pos) {
        // Null when the level or position is null or the block entity there is not a bench.
        return level != null && pos != null && level.getBlockEntity(pos) instanceof BenchHost h ? h : null;
    }
}
