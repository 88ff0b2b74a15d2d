package com.melmelix.space.chitauri;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/** A glass gestation vat of the Chitauri hive, three blocks tall; {@link #PART} is 0 to 2 from bottom to top. */
public class GestationVatBlock extends Block {
    public static final IntegerProperty PART = IntegerProperty.create("part", 0, 2);

    public GestationVatBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(PART, 0));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(PART);
    }
}
