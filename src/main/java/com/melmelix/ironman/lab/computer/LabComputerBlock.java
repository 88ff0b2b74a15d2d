/*
 * A horizontally facing lab computer block whose state also carries formed and powered flags.
 * Placing it on the server hands the position and placing player to LabComputers.tryForm, clicks
 * on the server go to LabComputers.use, and replacing it with another block calls
 * LabComputers.unform with its block entity. Only the server gets a ticker, which forwards to
 * LabComputerBlockEntity.serverTick. The formed flag picks both the hitbox and how it renders: a
 * narrow tower with the baked model, or a desk drawn by the animated block entity renderer.
 */
package com.melmelix.ironman.lab.computer;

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
import net.minecraft.world.item.BlockItem;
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
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The lab computer. Unformed it is a single tower; once formed it renders
 * as a desk with its own shape.
 */
public class LabComputerBlock extends BaseEntityBlock {
    /**
     * simpleCodec rebuilds the block from its properties alone, so the codec carries no extra
     * fields.
     */
    public static final MapCodec<LabComputerBlock> CODEC = simpleCodec(LabComputerBlock::new);

    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;
    /**
     * While false, the tower shape and baked model apply and block items can be placed against the
     * block; while true, the desk shape and entity renderer apply.
     */
    public static final BooleanProperty FORMED =
            BooleanProperty.create("formed");
    public static final BooleanProperty POWERED =
            BooleanProperty.create("powered");

    /**
     * Box coordinates are in pixels, so the tower is 8 wide on X, 12 deep on Z and 14 tall; it
     * serves the north and south facings.
     */
    private static final VoxelShape TOWER =
            Block.box(4, 0, 2, 12, 14, 14);
    // The tower shape rotated for facings along the X axis.
    private static final VoxelShape TOWER_X =
            Block.box(2, 0, 4, 14, 14, 12);

    /** Full desk footprint, 15.5px tall. */
    static final VoxelShape DESK = Block.box(0, 0, 0, 16, 15.5, 16);
    /**
     * Each desk shape leaves a 3px strip open on the side the block faces; DESK_N covers z 3 to
     * 16, leaving the north edge open.
     */
    private static final VoxelShape DESK_N = Block.box(0, 0, 3, 16, 15.5, 16);
    private static final VoxelShape DESK_S = Block.box(0, 0, 0, 16, 15.5, 13);
    private static final VoxelShape DESK_W = Block.box(3, 0, 0, 16, 15.5, 16);
    private static final VoxelShape DESK_E = Block.box(0, 0, 0, 13, 15.5, 16);

    public LabComputerBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The block starts facing north, unformed and unpowered; placement changes only FACING.
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(FORMED, false)
                .setValue(POWERED, false));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // All three properties must be registered here, or the constructor's setValue calls would
        // fail.
        builder.add(FACING, FORMED, POWERED);
    }

    /**
     * The block faces back toward the player, so a player looking east places a computer facing
     * west.
     */
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Face toward the placing player.
        return defaultBlockState().setValue(FACING,
                context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // A formed computer skips the baked model, so its desk look comes only from the block
        // entity renderer.
        return state.getValue(FORMED)
                ? RenderShape.ENTITYBLOCK_ANIMATED
                : RenderShape.MODEL;
    }

    @Override
    protected VoxelShape getShape(BlockState state,
                                  BlockGetter level, BlockPos pos, CollisionContext context) {
        if (state.getValue(FORMED)) {
            // FACING only takes horizontal values, so the default branch is reached only for
            // NORTH.
            return switch (state.getValue(FACING)) {
                case SOUTH -> DESK_S;
                case WEST -> DESK_W;
                case EAST -> DESK_E;
                default -> DESK_N;
            };
        }
        // East and west facings use the X-rotated tower, north and south the plain one.
        return state.getValue(FACING).getAxis() == Direction.Axis.X
                ? TOWER_X : TOWER;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new LabComputerBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(
            Level level, BlockState state, BlockEntityType<T> type) {
        // The client gets a null ticker; createTickerHelper gives a ticker only when the type is
        // the registered computer block entity type.
        return level.isClientSide ? null
                : createTickerHelper(type,
                LabComputerRegistry.COMPUTER_BE.get(),
                (l, p, s, be) -> LabComputerBlockEntity.serverTick(l, p, s, be));
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state,
                            LivingEntity by, ItemStack stack) {
        super.setPlacedBy(level, pos, state, by, stack);
        // Forming runs only on the server, and a placer that is not a server player is passed as
        // null.
        if (level instanceof ServerLevel sl) {
            LabComputers.tryForm(sl, pos,
                    by instanceof ServerPlayer sp ? sp : null);
        }
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state,
                                               Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        if (level instanceof ServerLevel sl
                && player instanceof ServerPlayer sp) {
            LabComputers.use(sl, pos, sp);
        }
        // sidedSuccess gives SUCCESS on the client and CONSUME on the server.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state,
                                              Level level, BlockPos pos, Player player,
                                              InteractionHand hand, BlockHitResult hit) {
        // On an unformed tower, let block items be placed against it.
        if (stack.getItem() instanceof BlockItem && !state.getValue(FORMED)) {
            // Skipping the block interaction lets the held block item run its own placement
            // against the tower.
            return ItemInteractionResult.SKIP_DEFAULT_BLOCK_INTERACTION;
        }
        // Only the main hand opens the computer.
        if (hand != InteractionHand.MAIN_HAND) {
            // Off-hand clicks return pass, so this method reaches LabComputers.use only for the
            // main hand.
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        if (level instanceof ServerLevel sl
                && player instanceof ServerPlayer sp) {
            LabComputers.use(sl, pos, sp);
        }
        return ItemInteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected void onRemove(BlockState state, Level level,
                            BlockPos pos, BlockState newState, boolean movedByPiston) {
        // The check skips same-block state changes such as toggling FORMED or POWERED, so unform
        // runs only when the computer is really replaced, and it runs before super.onRemove while
        // the block entity is still there.
        if (!state.is(newState.getBlock())
                && level instanceof ServerLevel sl
                && level.getBlockEntity(pos) instanceof LabComputerBlockEntity be) {
            LabComputers.unform(sl, be);
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }
}
