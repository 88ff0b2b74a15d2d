/*
 * The pod's floor pad is a horizontally facing block that owns a VitaPodBlockEntity, has a low
 * plinth shape and is drawn entirely by a block entity renderer. Most interactions go to static
 * helpers on VitaPodPartBlock. Item clicks go to useOnPod. A click without an item arms the pod
 * only when the pod is idle and the click is handled on the server; any other click falls back to
 * readOut. When a player breaks the pad, broken runs first. When the block is later removed, the
 * block entity reverts, unless the shared VitaPodBlockEntity.busy flag marks the removal as the
 * pod's own. The ticker exists only on the server.
 */
package com.melmelix.ironman.lab.supe.vita;

import com.melmelix.ironman.lab.supe.SupeRegistry;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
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
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The floor pad of an assembled vita pod, at the machine's origin. It keeps the
 * {@link VitaPodBlockEntity}; the pod is drawn by its renderer. An empty-handed click arms an
 * idle pod, otherwise it reads out like any part; loadable items go in as on the parts.
 */
public class VitaPodBlock extends BaseEntityBlock {

    /**
     * Built by simpleCodec from the constructor that takes only properties; codec() returns this
     * shared instance.
     */
    public static final MapCodec<VitaPodBlock> CODEC = simpleCodec(VitaPodBlock::new);

    /**
     * The vanilla horizontal facing property, so only the four compass directions are valid
     * values.
     */
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;

    /** The plinth the rider stands on. */
    private static final VoxelShape PLINTH = Block.box(0, 0, 0, 16, VitaPodBlockEntity.PLINTH * 16, 16);

    public VitaPodBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // A newly placed pad faces north unless something sets FACING afterwards.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // ENTITYBLOCK_ANIMATED skips the baked block model, so nothing appears unless the block
        // entity renderer draws the pod.
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The outline is the plinth slab for every state and facing, and it does not rotate with
        // FACING.
        return PLINTH;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Each pad gets a fresh block entity at its own position; that entity holds the pod's
        // state.
        return new VitaPodBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(
            Level level, BlockState state, BlockEntityType<T> type) {
        // Ticks on the server only.
        return level.isClientSide ? null
                : createTickerHelper(type, SupeRegistry.VITA_POD_BE.get(), VitaPodBlockEntity::serverTick);
    }

    @Override
    public ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state) {
        // Pick-block on the pad yields nothing rather than an item for the block.
        return ItemStack.EMPTY;
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        // Every item click is handed to the shared part handler, which returns the interaction
        // result unchanged.
        return VitaPodPartBlock.useOnPod(level, pos, player, hand, stack);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        // An idle pod is armed by an empty hand on its pad.
        if (player.getMainHandItem().isEmpty() && player instanceof ServerPlayer sp
                && level.getBlockEntity(pos) instanceof VitaPodBlockEntity be && be.state() == VitaPodBlockEntity.IDLE) {
            // Arming needs a ServerPlayer, so on the client this branch never runs and the click
            // falls through to readOut below.
            be.arm(sp);
            // CONSUME stops further handling once the pod has been armed.
            return InteractionResult.CONSUME;
        }
        // Covers every other case: a held main-hand item, a client-side call, a missing block
        // entity or a pod that is not IDLE.
        return VitaPodPartBlock.readOut(level, pos, player);
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // The part handler sees the pad before super runs the vanilla destroy steps.
        VitaPodPartBlock.broken(level, pos, state, player);
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Removals the pod makes itself don't revert it.
        if (!VitaPodBlockEntity.busy && !state.is(newState.getBlock()) && !level.isClientSide
                && level.getBlockEntity(pos) instanceof VitaPodBlockEntity be) {
            // Reverts only on the server, only when the block is actually replaced by a different
            // block (a FACING change alone does not count) and only while busy is false.
            be.revert(pos);
        }
        // Always called, even after a revert, so vanilla removal still runs, including dropping
        // the block entity.
        super.onRemove(state, level, pos, newState, movedByPiston);
    }
}
