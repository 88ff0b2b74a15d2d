/*
 * Gives a horizontally facing battery block whose behaviour lives in CarBatteryBlockEntity.
 * Right-clicks with an empty hand or a main-hand item call the entity's use(player) on both sides,
 * and a server-only ticker calls serverTick. When the battery is replaced by a different block,
 * letGo() runs before the base class removes the entity. The block itself keeps only its facing,
 * and it uses that to pick between two outline boxes that are mirror images across the diagonal.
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

/**
 * A car battery. Its cables are picked up, clamped to a workbench and fired through
 * {@link CarBatteryBlockEntity}.
 */
public class CarBatteryBlock extends BaseEntityBlock {
    /**
     * simpleCodec rebuilds the block from its Properties alone.
     */
    public static final MapCodec<CarBatteryBlock> CODEC = simpleCodec(CarBatteryBlock::new);

    /**
     * The vanilla horizontal facing, which is the only property the battery has.
     */
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;

    /** The battery box facing along Z: long across X, terminals on top. */
    private static final VoxelShape SHAPE_Z = Block.box(2, 0, 4, 14, 11, 12);
    /** The same box turned for facings along X. */
    private static final VoxelShape SHAPE_X = Block.box(4, 0, 2, 12, 11, 14);

    /**
     * A battery built from its default state faces north until placement sets the facing.
     */
    public CarBatteryBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // FACING must be declared here, or the setValue calls in the constructor and in placement
        // would throw.
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The front turns toward the placer; for example, a player looking east places a battery
        // facing west.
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
        // East and west facings get SHAPE_X, 8 pixels wide by 12 deep, and north and south get
        // SHAPE_Z, 12 by 8; both boxes are 11 tall.
        return state.getValue(FACING).getAxis() == Direction.Axis.X ? SHAPE_X : SHAPE_Z;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Every battery gets its own entity, which holds the cable and bench state.
        return new CarBatteryBlockEntity(pos, state);
    }

    /**
     * createTickerHelper returns null unless the requested type is CAR_BATTERY_BE, so only the
     * battery's own entity is ticked.
     */
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(
            Level level, BlockState state, BlockEntityType<T> type) {
        // Ticks only on the server.
        return level.isClientSide ? null
                : createTickerHelper(type, Workshop.CAR_BATTERY_BE.get(), CarBatteryBlockEntity::serverTick);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        // use(player) is called on the client as well as the server; the click then swings on the
        // client and is consumed on the server.
        if (level.getBlockEntity(pos) instanceof CarBatteryBlockEntity be) be.use(player);
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        // Only the main hand works the cables; the off hand falls back to useWithoutItem.
        if (hand != InteractionHand.MAIN_HAND) return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        // Holding an item does not change the result: the cables are used just as with an empty
        // hand.
        if (level.getBlockEntity(pos) instanceof CarBatteryBlockEntity be) be.use(player);
        return ItemInteractionResult.sidedSuccess(level.isClientSide);
    }

    /**
     * Comparing blocks rather than states means a mere state change, such as a new facing, keeps
     * the cables attached.
     */
    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // A removed battery lets go of its cables and of the bench they were clamped to.
        if (!state.is(newState.getBlock()) && level.getBlockEntity(pos) instanceof CarBatteryBlockEntity be) {
            // This must run before super.onRemove, which removes the block entity once the block
            // changes, after which the entity could no longer be reached.
            be.letGo();
        }
        // The base call removes the block entity.
        super.onRemove(state, level, pos, newState, movedByPiston);
    }
}
