package com.melmelix.bureau.interior;

import com.mojang.serialization.MapCodec;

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
 * A lift button plate on the wall beside a shaft. Pressing it hands the press to
 * {@link HqLifts}, which tells the call plate at the door from the panel plate in the car
 * by where the plate stands.
 */
public class HqLiftPanelBlock extends HorizontalDirectionalBlock {

    public static final MapCodec<HqLiftPanelBlock> CODEC = simpleCodec(HqLiftPanelBlock::new);

    /** A plate 2 pixels thick against the wall on the side it faces away from. */
    private static final VoxelShape N = Block.box(4, 3, 14, 12, 13, 16);
    private static final VoxelShape S = Block.box(4, 3, 0, 12, 13, 2);
    private static final VoxelShape E = Block.box(0, 3, 4, 2, 13, 12);
    private static final VoxelShape W = Block.box(14, 3, 4, 16, 13, 12);

    public HqLiftPanelBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() { return CODEC; }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
        b.add(FACING);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return switch (state.getValue(FACING)) {
            case SOUTH -> S;
            case EAST -> E;
            case WEST -> W;
            default -> N;
        };
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The press is resolved on the server; the client only swings the arm.
        if (player instanceof ServerPlayer sp) HqLifts.use(sp, pos);
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
