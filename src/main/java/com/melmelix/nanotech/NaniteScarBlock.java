package com.melmelix.nanotech;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/**
 * What a broken {@link NaniteFormationBlock} leaves behind: spent grey matter, faintly lit. It
 * keeps the formation's {@link #SPIRE} flag, so a broken tip still reads as a tip.
 */
public class NaniteScarBlock extends Block {

    public static final MapCodec<NaniteScarBlock> CODEC = simpleCodec(NaniteScarBlock::new);

    /** Whether the formation block this scar replaced was a spire. */
    public static final BooleanProperty SPIRE = BooleanProperty.create("spire");

    public NaniteScarBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(SPIRE, false));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(SPIRE);
    }
}
