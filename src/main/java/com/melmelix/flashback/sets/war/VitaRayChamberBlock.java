package com.melmelix.flashback.sets.war;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

/**
 * The Vita-Ray Chamber's anchor block. It carries the chamber's block entity, which holds the
 * stage (set through {@link VitaRayChamber}); the whole cabinet is drawn by its block entity
 * renderer, so the block itself shows nothing.
 */
public class VitaRayChamberBlock extends BaseEntityBlock {

  public static final MapCodec<VitaRayChamberBlock> CODEC = simpleCodec(VitaRayChamberBlock::new);
  /** The side the chamber's doors open toward. */
  public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;

  public VitaRayChamberBlock(BlockBehaviour.Properties properties) {
    super(properties);
    registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
  }

  @Override
  protected MapCodec<? extends BaseEntityBlock> codec() {
    return CODEC;
  }

  @Override
  protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
    builder.add(FACING);
  }

  @Override
  protected RenderShape getRenderShape(BlockState state) {
    // drawn entirely by the block entity renderer
    return RenderShape.INVISIBLE;
  }

  @Override
  public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
    return new VitaRayChamberBlockEntity(pos, state);
  }

  @Override
  public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
    // Only the client ticks, for the chamber's effects; the server just stores the stage.
    return level.isClientSide
        ? createTickerHelper(type, WarSetsRegistry.CHAMBER_BE.get(), VitaRayChamberBlockEntity::clientTick)
        : null;
  }
}
