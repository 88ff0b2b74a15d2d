/*
 * A flat floor block facing one of four horizontal directions that carries a
 * GantryBlueprintBlockEntity and hands the player's clicks to it. On placement it faces back
 * toward the player, and on the server a placing player is recorded as the entity's owner. An item
 * click in the main hand calls the entity's use with the held stack, and an empty-hand click calls
 * it with an empty stack; a true result counts as success. The entity ticks only on the server
 * through serverTick, and replacing the block with a different block calls released on the entity
 * before the default removal.
 */
package com.melmelix.ironman.lab.gantry;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.LivingEntity;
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

/**
 * The suit-assembly gantry's drafting blueprint, laid on the floor. The bill of materials is fed
 * into it piece by piece and the finishes are worked on it ({@link GantryBlueprintBlockEntity}).
 */
public class GantryBlueprintBlock extends BaseEntityBlock {
    /**
     * Built from the properties-only constructor and returned by codec(), so the constructor must
     * keep taking just the properties.
     */
    public static final MapCodec<GantryBlueprintBlock> CODEC = simpleCodec(GantryBlueprintBlock::new);

    /**
     * Reuses the vanilla horizontal facing property, so only the four horizontal directions are
     * possible.
     */
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;

    /** A flat sheet one pixel high. */
    private static final VoxelShape SHAPE = Block.box(0, 0, 0, 16, 1, 16);

    public GantryBlueprintBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // North is only the fallback; getStateForPlacement sets the real facing for a placed
        // sheet.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Without this the state definition has no FACING, and setting it on the default state in
        // the constructor would fail.
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The sheet faces back toward the player who placed it.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // Overrides BaseEntityBlock's invisible default, so the sheet is drawn by its block model.
        return RenderShape.MODEL;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The same shape is used for every facing, and the default collision shape reuses it.
        return SHAPE;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Every sheet gets its own entity, which the click, placement and removal handlers look up
        // by position.
        return new GantryBlueprintBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(
            Level level, BlockState state, BlockEntityType<T> type) {
        // The client gets no ticker; createTickerHelper returns null unless the type is the
        // registered blueprint type.
        return level.isClientSide ? null
                : createTickerHelper(type, GantryRegistry.BLUEPRINT_BE.get(), GantryBlueprintBlockEntity::serverTick);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity by, ItemStack stack) {
        super.setPlacedBy(level, pos, state, by, stack);
        // Whoever lays the sheet owns it.
        if (!level.isClientSide && by instanceof Player && level.getBlockEntity(pos) instanceof GantryBlueprintBlockEntity be) {
            // Only a Player placer sets an owner; a sheet placed by any other living entity stays
            // unowned.
            be.setOwner(by.getUUID());
        }
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        // Only the main hand feeds the sheet, so one click places one piece.
        if (hand != InteractionHand.MAIN_HAND) return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        // Runs on both sides, and use decides whether the click is handled; sidedSuccess answers
        // SUCCESS on the client and CONSUME on the server.
        if (level.getBlockEntity(pos) instanceof GantryBlueprintBlockEntity be && be.use(player, stack, true)) {
            return ItemInteractionResult.sidedSuccess(level.isClientSide);
        }
        // Passing lets the game fall through to useWithoutItem, which tries use again with an
        // empty stack.
        return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        // Same call as the item path but with an empty stack, so use must cope with
        // ItemStack.EMPTY.
        if (level.getBlockEntity(pos) instanceof GantryBlueprintBlockEntity be && be.use(player, ItemStack.EMPTY, true)) {
            return InteractionResult.sidedSuccess(level.isClientSide);
        }
        // Nothing was done, so the game carries on with its other interactions.
        return InteractionResult.PASS;
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // A sheet removed mid-finish lets its worker move again.
        if (!state.is(newState.getBlock()) && level.getBlockEntity(pos) instanceof GantryBlueprintBlockEntity be) {
            // Only runs when the block turns into a different block, so a facing change keeps the
            // finish going; it runs before super.onRemove, which drops the block entity.
            be.released();
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }
}
