package com.melmelix.quantum.story;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The mount block's block entity, giving the mount a render box larger than its block.
 */
public class ScepterMountBlockEntity extends BlockEntity {
    public ScepterMountBlockEntity(BlockPos pos, BlockState state) {
        super(StoryRegistry.SCEPTER_MOUNT_BE.get(), pos, state);
    }

    // Reaches 1.5 blocks past the block on every horizontal side and 2.5 blocks up
    public net.minecraft.world.phys.AABB renderBox() {
        BlockPos p = getBlockPos();
        // From pos-1.5 to pos+2.5, so 1.5 blocks past the block's 1-wide space on each side.
        // Vertically it covers pos to pos+2.5.
        return new net.minecraft.world.phys.AABB(
            p.getX() - 1.5, p.getY(), p.getZ() - 1.5,
            p.getX() + 2.5, p.getY() + 2.5, p.getZ() + 2.5);
    }
}
