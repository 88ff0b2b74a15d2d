// Stand-in for the host's StandingAndWallBlockItem: only the members this mod calls.
package net.minecraft.world.item;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;

public class StandingAndWallBlockItem extends BlockItem {
    protected final Block wallBlock;

    protected final Direction attachmentDirection;

    public StandingAndWallBlockItem(Block block, Block wallBlock, Item.Properties properties, Direction attachmentDirection) {
        super(block, properties);
        this.wallBlock = wallBlock;
        BY_BLOCK.putIfAbsent(wallBlock, this);
        this.attachmentDirection = attachmentDirection;
    }
}
