/*
 * Binds marker blocks to their registered block entity type; only the constructor is defined here,
 * with no fields or saved data.
 */
package com.melmelix.ironman.workshop;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Stateless block entity for workshop marker blocks.
 */
public class MarkerBlockEntity extends BlockEntity {
    public MarkerBlockEntity(BlockPos pos, BlockState state) {
        super(Workshop.MARKER_BE.get(), pos, state);
    }
}
