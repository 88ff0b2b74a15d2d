/*
 * Defines the laptop block, which hands every use to a LaptopBlockEntity at the same position and
 * ticks that entity on the server. Placement only sets FACING, and the outline is a fixed centred
 * slab. When the block is really replaced, the entity's released() runs before the normal removal
 * so it can undo its hold on its user.
 */
package com.melmelix.ironman.workshop;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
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
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** The old laptop in the cave; using it boots it ({@link LaptopBlockEntity}). */
public class OldLaptopBlock extends BaseEntityBlock {
    public static final MapCodec<OldLaptopBlock> CODEC = simpleCodec(OldLaptopBlock::new);

    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;

    /** A low slab: the base with the lid up. */
    private static final VoxelShape SHAPE = Block.box(2, 0, 2, 14, 8, 14);

    public OldLaptopBlock(BlockBehaviour.Properties properties) {
        super(properties);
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
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Faces the placing player: looking east gives FACING west.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The 12-by-12 slab is centred and square, so it needs no turning with FACING.
        return SHAPE;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new LaptopBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(
            Level level, BlockState state, BlockEntityType<T> type) {
        // The client gets no ticker; on the server createTickerHelper yields one only when the
        // requested type is LAPTOP_BE, and null otherwise.
        return level.isClientSide ? null
                : createTickerHelper(type, Workshop.LAPTOP_BE.get(), LaptopBlockEntity::serverTick);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        // A missing or foreign block entity just skips the use; the click still counts as handled.
        if (level.getBlockEntity(pos) instanceof LaptopBlockEntity be) be.use(player);
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        // Refusing the off hand keeps one click from calling use twice.
        if (hand != InteractionHand.MAIN_HAND) return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        // The held stack is ignored, so using the laptop with an item does the same as with an
        // empty hand.
        if (level.getBlockEntity(pos) instanceof LaptopBlockEntity be) be.use(player);
        return ItemInteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // A laptop broken mid-boot lets its user move again.
        if (!state.is(newState.getBlock()) && level.getBlockEntity(pos) instanceof LaptopBlockEntity be) {
            be.released();
        }
        // The entity is read before this call because super.onRemove is where the block entity is
        // removed; a change that keeps the same block, such as a new FACING, skips released() and
        // keeps the entity.
        super.onRemove(state, level, pos, newState, movedByPiston);
    }
}
