/*
 * Gives a player-facing radio block with a 1–5 charges property, and hands every use to a
 * ScavengeBlockEntity created for each radio. An empty-hand click or a main-hand click with an
 * item reaches scavenge(ServerPlayer) on the server. On the client, an empty-hand click only
 * decides whether to swing by checking anyLeft() on its copy of the entity. The outline is one
 * fixed box that does not turn with facing.
 */
package com.melmelix.ironman.workshop;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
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
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A busted radio. Each player can strip it for electronic scrap, {@link #CHARGES} times per
 * refill ({@link ScavengeBlockEntity}).
 */
public class BustedRadioBlock extends BaseEntityBlock {
    /**
     * simpleCodec rebuilds the block from its Properties alone; codec() hands it out.
     */
    public static final MapCodec<BustedRadioBlock> CODEC = simpleCodec(BustedRadioBlock::new);

    /**
     * The vanilla horizontal facing, so only the four compass directions are possible.
     */
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;
    /** How much scrap a player can take before it runs dry. */
    public static final IntegerProperty CHARGES = IntegerProperty.create("charges", 1, 5);

    /**
     * In pixels, the box runs from (2,0,3) to (14,9,13), 12 wide, 9 tall and 10 deep, and it is
     * the same for every facing.
     */
    private static final VoxelShape SHAPE = Block.box(2, 0, 3, 14, 9, 13);

    public BustedRadioBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Placement sets only FACING, so every newly placed radio starts with 3 charges.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(CHARGES, 3));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Both properties must be declared here, or the setValue calls in the constructor would
        // throw for an unknown property.
        builder.add(FACING, CHARGES);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The front turns toward the placer: a player looking north places a radio facing south.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // BaseEntityBlock renders as INVISIBLE by default, so MODEL is needed for the block model
        // to be drawn.
        return RenderShape.MODEL;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Every radio gets its own entity, which keeps the scavenging state the clicks work on.
        return new ScavengeBlockEntity(pos, state);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        // With no scavenge entity at the position, PASS leaves the click to other handling.
        if (!(level.getBlockEntity(pos) instanceof ScavengeBlockEntity be)) return InteractionResult.PASS;
        // The client swings only while its copy still has something to take.
        if (level.isClientSide) return be.anyLeft() ? InteractionResult.SUCCESS : InteractionResult.CONSUME;
        // A Player that is not a ServerPlayer takes nothing, but the click still returns CONSUME.
        if (player instanceof ServerPlayer sp) be.scavenge(sp);
        return InteractionResult.CONSUME;
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        // An off-hand click is not handled here and goes on to the default block interaction.
        if (hand != InteractionHand.MAIN_HAND) return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        if (player instanceof ServerPlayer sp && level.getBlockEntity(pos) instanceof ScavengeBlockEntity be) {
            // A held item changes nothing: the main hand scavenges just as an empty hand does, and
            // the item is neither checked nor used.
            be.scavenge(sp);
        }
        // SUCCESS on the client and CONSUME on the server; unlike the empty-hand path, the client
        // swings even when nothing is left.
        return ItemInteractionResult.sidedSuccess(level.isClientSide);
    }
}
