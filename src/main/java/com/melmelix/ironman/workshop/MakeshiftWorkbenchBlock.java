package com.melmelix.ironman.workshop;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The makeshift workbench: the stand the arc reactor and the Mark I pieces are built on. The
 * work itself lives in {@link MakeshiftWorkbenchBlockEntity}; the block routes clicks to it and
 * lights up while the reactor on it burns.
 */
public class MakeshiftWorkbenchBlock extends BaseEntityBlock {
    public static final MapCodec<MakeshiftWorkbenchBlock> CODEC = simpleCodec(MakeshiftWorkbenchBlock::new);

    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;
    /** Set while the reactor on the stand is lit. */
    public static final BooleanProperty LIT = BlockStateProperties.LIT;

    public MakeshiftWorkbenchBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(LIT, false));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, LIT);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Face toward the placing player.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new MakeshiftWorkbenchBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(
            Level level, BlockState state, BlockEntityType<T> type) {
        // Ticks only on the server.
        return level.isClientSide ? null
                : createTickerHelper(type, Workshop.WORKBENCH_BE.get(), MakeshiftWorkbenchBlockEntity::serverTick);
    }

    /** The stand's block entity, found through the main cell of a multi-block bench. */
    static MakeshiftWorkbenchBlockEntity bench(Level level, BlockPos pos) {
        return level.getBlockEntity(AdvancedWorkbenchBlock.mainPos(level, pos))
                instanceof MakeshiftWorkbenchBlockEntity be ? be : null;
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity by, ItemStack stack) {
        super.setPlacedBy(level, pos, state, by, stack);
        // A stand a player placed counts as crafted.
        if (!level.isClientSide && by instanceof Player && bench(level, pos) instanceof MakeshiftWorkbenchBlockEntity be) {
            be.placedByPlayer();
        }
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        MakeshiftWorkbenchBlockEntity be = bench(level, pos);
        if (be != null) be.use(player, ItemStack.EMPTY);
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        // Only the main hand works the stand, so one click never feeds twice.
        if (hand != InteractionHand.MAIN_HAND) return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        // A blueprint held to the stand is read first; anything else works the stand.
        if (player instanceof ServerPlayer sp
                && WorkbenchUnlocks.useOnBench(sp, stack, AdvancedWorkbenchBlock.mainPos(level, pos))) {
            return ItemInteractionResult.CONSUME;
        }
        MakeshiftWorkbenchBlockEntity be = bench(level, pos);
        if (be != null) be.use(player, stack);
        return ItemInteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Only a real removal, not a LIT change: free the worker, let go of the battery and drop
        // what the stand holds.
        if (!state.is(newState.getBlock()) && level instanceof ServerLevel server
                && level.getBlockEntity(pos) instanceof MakeshiftWorkbenchBlockEntity be) {
            be.released();
            CarBatteryBlockEntity.releaseFrom(server, pos);
            for (ItemStack s : be.contents()) Block.popResource(level, pos, s);
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }
}
