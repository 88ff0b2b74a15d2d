/*
 * Horizontal-facing container block. Placement turns its front toward the placer, and server-side
 * use opens the menu of its SalvageCrateBlockEntity. Breaking the crate spills its stacks before
 * the entity is removed. Rotation and mirroring only change FACING, so structure transforms keep
 * the crate turned correctly.
 */
package com.melmelix.space.adventure.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;

/** A salvage crate in a wreck. Right-click opens it; its loot rolls on first opening. */
public class SalvageCrateBlock extends BaseEntityBlock {
    /**
     * Built from the properties-only constructor. BaseEntityBlock requires codec() to return it.
     */
    public static final MapCodec<SalvageCrateBlock> CODEC = simpleCodec(SalvageCrateBlock::new);

    /**
     * This is the vanilla horizontal facing property, so only the four horizontal directions are
     * valid.
     */
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;

    public SalvageCrateBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // North is the default until getStateForPlacement sets the real facing.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // Takes the opposite of the placer's horizontal look so the front faces them. For example,
        // a player looking east places a crate facing west.
        return defaultBlockState().setValue(FACING, ctx.getHorizontalDirection().getOpposite());
    }

    /**
     * BaseEntityBlock defaults to an invisible render shape, so MODEL is needed for the block
     * model to be drawn.
     */
    @Override protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    /**
     * The menu opens only on the server. If the block entity is missing or of another type,
     * nothing opens, but the use still counts as handled.
     */
    @Override protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof SalvageCrateBlockEntity crate) {
            player.openMenu(crate);
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    /**
     * dropContentsOnDestroy does nothing when newState is the same block, so a state change such
     * as a rotation keeps the items. It must run before super.onRemove, which removes the block
     * entity.
     */
    @Override protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        // Whatever is still inside spills when the crate is broken.
        Containers.dropContentsOnDestroy(state, newState, level, pos);
        super.onRemove(state, level, pos, newState, moved);
    }

    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new SalvageCrateBlockEntity(pos, state);
    }

    /**
     * Sends FACING through the rotation. For example, NORTH under CLOCKWISE_90 becomes EAST.
     */
    @Override protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    /**
     * Mirroring becomes the rotation the mirror implies for the current facing, applied through
     * rotate. For example, FRONT_BACK on EAST gives CLOCKWISE_180, so the crate faces WEST, while
     * on NORTH it gives NONE.
     */
    @Override protected BlockState mirror(BlockState state, Mirror mirror) {
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }
}
