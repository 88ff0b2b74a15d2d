/*
 * Binds the suit gantry block to its registered block entity type; it only calls the parent
 * constructor and stores nothing.
 */
package com.melmelix.ironman.workshop;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Stateless block entity for the suit gantry.
 */
public class SuitGantryBlockEntity extends BlockEntity {
    public SuitGantryBlockEntity(BlockPos pos, BlockState state) {
        super(Workshop.GANTRY_BE.get(), pos, state);
    }
}
