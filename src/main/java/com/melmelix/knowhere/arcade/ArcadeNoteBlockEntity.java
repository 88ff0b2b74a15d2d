package com.melmelix.knowhere.arcade;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** Marker block entity for out-of-order arcade cabinets. Carries no state. */
public class ArcadeNoteBlockEntity extends BlockEntity {
    /**
     * Only valid for the blocks NOTE_BE was built with.
     */
    public ArcadeNoteBlockEntity(BlockPos pos, BlockState state) {
        super(ArcadeBlocks.NOTE_BE.get(), pos, state);
    }
}
