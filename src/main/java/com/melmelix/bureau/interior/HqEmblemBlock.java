package com.melmelix.bureau.interior;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/**
 * The emblem as a block: {@link #PART} selects the cell, so one block type
 * serves every cell of the 5x5 emblem.
 */
public class HqEmblemBlock extends Block {

    /**
     * Values 0..24 cover the 5x5 emblem, matching the emblem kinds EMBLEM + 0 .. EMBLEM + 24.
     */
    public static final IntegerProperty PART = IntegerProperty.create("part", 0, 24);

    public HqEmblemBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Part 12 is the centre cell, row 2, column 2.
        registerDefaultState(stateDefinition.any().setValue(PART, 12));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(PART);
    }
}
