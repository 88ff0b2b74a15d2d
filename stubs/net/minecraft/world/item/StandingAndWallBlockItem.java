// Stand-in for the host's StandingAndWallBlockItem: only the members this mod calls.
package net.minecraft.world.item;

import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class StandingAndWallBlockItem extends BlockItem {
    protected final Block wallBlock;

    protected final Direction attachmentDirection;

    public StandingAndWallBlockItem(Block block, Block wallBlock, Item.Properties properties, Direction attachmentDirection) {
        super(block, properties);
        this.wallBlock = wallBlock;
        BY_BLOCK.putIfAbsent(wallBlock, this);
        this.attachmentDirection = attachmentDirection;
    }

    /** A click on the face away from the attachment places the standing block, any other the wall block (where it has a state). */
    @Override
    protected BlockState getPlacementState(BlockPlaceContext context) {
        return context.getClickedFace() == attachmentDirection.getOpposite() ? super.getPlacementState(context)
                : wallBlock.getStateForPlacement(context);
    }
}
