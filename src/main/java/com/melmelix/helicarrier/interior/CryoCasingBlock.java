/*
 * Declares a glass casing block whose state holds a horizontal facing and a part number, and whose
 * codec rebuilds it from its block properties alone. Its default state faces south at part 1.
 */
package com.melmelix.helicarrier.interior;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/**
 * The glass casing stacked above a {@link CryoChamberBlock}. {@link #PART} counts from 1 at the
 * block directly above the chamber up to {@link CryoChamberBlock#HEIGHT}.
 */
public class CryoCasingBlock extends HorizontalDirectionalBlock {
    public static final MapCodec<CryoCasingBlock> CODEC = simpleCodec(CryoCasingBlock::new);

    /**
     * The upper bound comes from CryoChamberBlock.HEIGHT, so changing that height changes how many
     * casing states exist and which part values are valid.
     */
    public static final IntegerProperty PART = IntegerProperty.create("part", 1, CryoChamberBlock.HEIGHT);

    public CryoCasingBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // FACING and PART are already registered here, because the superclass constructor calls
        // createBlockStateDefinition before this line runs.
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.SOUTH).setValue(PART, 1));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, PART);
    }
}
