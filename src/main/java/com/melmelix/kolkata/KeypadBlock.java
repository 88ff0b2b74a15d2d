/*
 * A wall-mounted keypad that faces one of the four horizontal directions and hands a server
 * player's empty-handed use to KolkataTrip.useKeypad with its own position. The outline shapes are
 * built once in the static block and looked up by FACING, so getShape does no work per call.
 * FACING is the only state property, so the codec, the state definition and the default state all
 * revolve around it.
 */
package com.melmelix.kolkata;

import com.mojang.serialization.MapCodec;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The keypad beside the facility door. Using it hands the player to
 * {@link KolkataTrip#useKeypad}, which decides whether the keypad opens.
 */
public class KeypadBlock extends HorizontalDirectionalBlock {

    public static final MapCodec<KeypadBlock> CODEC = simpleCodec(KeypadBlock::new);

    /** A small box on the wall behind it, per facing. */
    private static final Map<Direction, VoxelShape> SHAPES = new EnumMap<>(Direction.class);
    static {
        // The same pixel box (4,3,14 to 12,13,16) goes through KolkataPropBlock.box once per
        // horizontal facing, which covers every FACING value this block can hold.
        for (Direction d : Direction.Plane.HORIZONTAL) SHAPES.put(d, KolkataPropBlock.box(d, 4, 3, 14, 12, 13, 16));
    }

    public KeypadBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Only FACING is set, since it is the only property registered in
        // createBlockStateDefinition.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Leaving FACING out here would make the setValue calls in the constructor and in getShape
        // fail.
        builder.add(FACING);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Never null, because FACING is horizontal-only and the static block filled a shape for
        // each horizontal direction.
        return SHAPES.get(state.getValue(FACING));
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        // The keypad is opened from the server only; both sides report success.
        if (!level.isClientSide && player instanceof ServerPlayer sp) KolkataTrip.useKeypad(sp, pos);
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
