package com.melmelix.helicarrier.world;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/** Block entity of {@link HubRotorBlock}; it holds no state of its own. */
public class HubRotorBlockEntity extends BlockEntity {
    public HubRotorBlockEntity(BlockPos pos, BlockState state) {
        // ROTOR_BE must already be registered when any rotor block entity is created.
        super(HubWorldRegistry.ROTOR_BE.get(), pos, state);
    }
}
