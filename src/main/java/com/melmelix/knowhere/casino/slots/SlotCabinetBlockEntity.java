/*
 * Block entity for each slot cabinet block; it holds no fields of its own and only binds itself to
 * the registered type.
 */
package com.melmelix.knowhere.casino.slots;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/** Stateless block entity of the slot cabinet. */
public class SlotCabinetBlockEntity extends BlockEntity {

    public SlotCabinetBlockEntity(BlockPos pos, BlockState state) {
        // The type comes from SlotRegistry's deferred holder, so instances can only be made once
        // registration has run.
        super(SlotRegistry.MACHINE_BE.get(), pos, state);
    }
}
