/*
 * Block whose one integer property picks among four looks; the builder registers that property and
 * the default state starts at look 0.
 */
package com.melmelix.flashback.sets.war;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/**
 * A dial wall block with one of {@link #KINDS} looks, chosen by the {@link #KIND} property.
 */
public class DialWallBlock extends Block {

  public static final int KINDS = 4;
  /**
   * Inclusive bounds, so KINDS = 4 yields values 0 to 3.
   */
  public static final IntegerProperty KIND = IntegerProperty.create("kind", 0, KINDS - 1);

  public DialWallBlock(BlockBehaviour.Properties properties) {
    super(properties);
    // Relies on KIND being registered by the builder below.
    registerDefaultState(stateDefinition.any().setValue(KIND, 0));
  }

  @Override
  protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
    builder.add(KIND);
  }
}
