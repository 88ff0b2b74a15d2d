package com.melmelix.westview;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Block entity of the mind gate portal block; it holds no data.
 */
public class MindGatePortalBlockEntity extends BlockEntity {

    /**
     * PORTAL_BE must already be set by MindGateRegistry's register event before any instance is
     * created.
     */
    public MindGatePortalBlockEntity(BlockPos pos, BlockState state) {
        super(MindGateRegistry.PORTAL_BE, pos, state);
    }
}
