package com.melmelix.helicarrier.interior;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Data-less block entity used by hub fixtures such as the cryo chamber.
 */
public class HubFixtureBlockEntity extends BlockEntity {
    /**
     * The block entity holds no state; it only ties a position to its type.
     */
    public HubFixtureBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }
}
