/*
 * Gives ship interiors a console block with a single horizontal facing and no interaction. It
 * faces north by default, and at placement it turns toward the player who placed it, so its front
 * looks at them.
 */
package com.melmelix.space.ship.interior;

import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

/** A lit instrument console along the interior's bridge walls; it only faces its crew. */
public class ConsoleBlock extends Block {
    /**
     * The same four-direction property that vanilla horizontal blocks use.
     */
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;

    public ConsoleBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The facing is the reverse of the placer's look direction.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }
}
