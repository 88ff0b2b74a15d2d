package com.melmelix.ironman.workshop.arms;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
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
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The workshop arm's housing. Set against an advanced bench or a suit gantry, it faces the block
 * it was placed on ({@link #FACING}); its arm is run by {@link WorkshopArmBlockEntity} and drawn
 * by its renderer.
 */
public class WorkshopArmBlock extends BaseEntityBlock {
    public static final MapCodec<WorkshopArmBlock> CODEC = simpleCodec(WorkshopArmBlock::new);

    /** Toward the host the arm serves. */
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;

    /** The housing: a squat box. */
    private static final VoxelShape SHAPE = Block.box(2, 0, 2, 14, 10, 14);

    public WorkshopArmBlock(BlockBehaviour.Properties properties) {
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
        // Placed on a block's side, the arm faces that block; on a top or bottom face it faces
        // away from the player.
        Direction face = context.getClickedFace();
        Direction facing = face.getAxis().isHorizontal() ? face.getOpposite() : context.getHorizontalDirection();
        return defaultBlockState().setValue(FACING, facing);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new WorkshopArmBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(
            Level level, BlockState state, BlockEntityType<T> type) {
        return createTickerHelper(type, ArmRegistry.ARM_BE.get(), level.isClientSide
                ? WorkshopArmBlockEntity::clientTick : WorkshopArmBlockEntity::serverTick);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity by, ItemStack stack) {
        super.setPlacedBy(level, pos, state, by, stack);
        if (!level.isClientSide && by instanceof Player p && level.getBlockEntity(pos) instanceof WorkshopArmBlockEntity be) {
            be.placedBy(p);
        }
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // A removed arm lets go of what it carries.
        if (!state.is(newState.getBlock()) && level.getBlockEntity(pos) instanceof WorkshopArmBlockEntity be) {
            be.dropCarried();
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }
}
