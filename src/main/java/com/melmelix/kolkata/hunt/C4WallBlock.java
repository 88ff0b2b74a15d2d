package com.melmelix.kolkata.hunt;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/**
 * Kolkata Hunt — a charge wall. Facing points to the side a charge is set on; ARMED is set by
 * {@link C4#arm} and read by {@link C4} to know which walls a beast can set off. The wall itself
 * is removed by the plan once caved.
 */
public class C4WallBlock extends HorizontalDirectionalBlock {

    public static final MapCodec<C4WallBlock> CODEC = simpleCodec(C4WallBlock::new);

    /** A charge is set on the wall. */
    public static final BooleanProperty ARMED = BooleanProperty.create("armed");

    public C4WallBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH).setValue(ARMED, false));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, ARMED);
    }
}
