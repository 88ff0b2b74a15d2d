package com.melmelix.chambers;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/**
 * A rune stone of the Chambers' dais. Dark until the chamber's trial runs, when the
 * {@link ChamberEntity} lights every rune ({@link #LIT}) and puts them out again after.
 */
public class RuneBlock extends Block {
    public static final MapCodec<RuneBlock> CODEC = simpleCodec(RuneBlock::new);
    public static final BooleanProperty LIT = BlockStateProperties.LIT;

    public RuneBlock(Properties props) {
        super(props);
        registerDefaultState(stateDefinition.any().setValue(LIT, false));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(LIT);
    }
}
