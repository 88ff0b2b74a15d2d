package com.melmelix.flashback.sets.war;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * One cell of a 1945 set wall panel (a sign, poster, shelf, map...): a thin plate against the
 * wall behind it, facing {@link #FACING}, showing the surface {@link #PANEL} (see
 * {@link WarPanels}).
 */
public class WarPanelBlock extends Block {

  public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;
  /** The surface index, 0 to {@link WarPanels#COUNT} - 1. */
  public static final IntegerProperty PANEL = IntegerProperty.create("panel", 0, WarPanels.COUNT - 1);

  /** The plate against the wall, one pixel deep, by facing: south, west, north, east. */
  private static final VoxelShape[] SHAPES = {
      Block.box(0, 0, 0, 16, 16, 1),
      Block.box(15, 0, 0, 16, 16, 16),
      Block.box(0, 0, 15, 16, 16, 16),
      Block.box(0, 0, 0, 1, 16, 16)
  };

  public WarPanelBlock(BlockBehaviour.Properties properties) {
    super(properties);
    registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(PANEL, 0));
  }

  @Override
  protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
    builder.add(FACING, PANEL);
  }

  @Override
  protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
    // The plate sits on the side opposite the facing, against the wall.
    return SHAPES[state.getValue(FACING).get2DDataValue()];
  }
}
