package com.melmelix.space.station;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * Block entity of the Station Computer; it holds no state beyond its position.
 */
public class StationComputerBlockEntity extends BlockEntity {

    public StationComputerBlockEntity(BlockPos pos, BlockState state) {
        super(StationRegistry.COMPUTER_BE.get(), pos, state);
    }

    /** Render bounds covering the computer's surrounding display. */
    public AABB renderBox() {
        BlockPos p = getBlockPos();
        // Box spans x −4..+5, y 0..+5 and z −3..+4 around the block, so it is not centred on x or
        // z.
        return new AABB(p.getX() - 4, p.getY(), p.getZ() - 3, p.getX() + 5, p.getY() + 5, p.getZ() + 4);
    }
}
