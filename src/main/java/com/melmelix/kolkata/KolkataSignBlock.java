package com.melmelix.kolkata;

import com.melmelix.kolkata.plan.Signs;
import com.mojang.serialization.MapCodec;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * One cell of a sign panel. FACING is the side it is read from; SIGN is the cell's code in
 * {@link Signs} (0..93), which picks its face and whether it glows.
 */
public class KolkataSignBlock extends HorizontalDirectionalBlock {

    public static final MapCodec<KolkataSignBlock> CODEC = simpleCodec(KolkataSignBlock::new);
    /** SIGN has 94 values, matching {@link Signs#COUNT}. */
    public static final IntegerProperty SIGN = IntegerProperty.create("sign", 0, Signs.COUNT - 1);

    /** A thin board against the back of the cell, per facing. */
    private static final Map<Direction, VoxelShape> SHAPES = new EnumMap<>(Direction.class);
    static {
        for (Direction d : Direction.Plane.HORIZONTAL) SHAPES.put(d, KolkataPropBlock.box(d, 0, 0, 14, 16, 16, 16));
    }

    public KolkataSignBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(SIGN, 0));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, SIGN);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPES.get(state.getValue(FACING));
    }

    @Override
    protected boolean propagatesSkylightDown(BlockState state, BlockGetter level, BlockPos pos) {
        return true;
    }

    /** Lit panels (see {@link Signs#lit}) glow; the rest give no light. */
    public static int light(BlockState s) {
        return Signs.lit(s.getValue(SIGN)) ? 10 : 0;
    }
}
