package com.melmelix.ironman.hulkbuster;

import com.melmelix.ability.stone.reality.mirage.Mirage;
import com.mojang.serialization.MapCodec;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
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
 * The Hulkbuster gantry's core, at the centre of the deck. It holds the
 * {@link HulkbusterGantryBlockEntity}; the frame around it is made of
 * {@link HulkbusterGantryPartBlock}s laid out by {@link HulkbusterGantryDesign}.
 */
public class HulkbusterGantryBlock extends BaseEntityBlock {
    public static final MapCodec<HulkbusterGantryBlock> CODEC = simpleCodec(HulkbusterGantryBlock::new);

    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;

    /** A deck plate: full width, up to the deck surface. */
    public static final VoxelShape PLATE = Block.box(0, 0, 0, 16, HulkbusterGantryDesign.DECK * 16, 16);

    public HulkbusterGantryBlock(BlockBehaviour.Properties properties) {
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

    /** The whole rig is drawn by its renderer. */
    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return PLATE;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new HulkbusterGantryBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(
            Level level, BlockState state, BlockEntityType<T> type) {
        // Ticks on the server only.
        return level.isClientSide ? null
                : createTickerHelper(type, HulkbusterRegistry.GANTRY_BE.get(), HulkbusterGantryBlockEntity::serverTick);
    }

    /** Builds the rig: the core facing {@code facing}, then every frame part linked to it. */
    public static void build(ServerLevel level, BlockPos core, Direction facing, UUID owner) {
        level.setBlock(core, HulkbusterRegistry.GANTRY.get().defaultBlockState().setValue(FACING, facing),
                Block.UPDATE_ALL);
        if (level.getBlockEntity(core) instanceof HulkbusterGantryBlockEntity be) be.setup(owner);
        for (int[] c : HulkbusterGantryDesign.PARTS) {
            BlockPos p = HulkbusterGantryDesign.cell(core, facing, c[0], c[1], c[2]);
            level.setBlock(p, HulkbusterRegistry.GANTRY_PART.get().defaultBlockState()
                    .setValue(HulkbusterGantryPartBlock.KIND, c[3]), Block.UPDATE_ALL);
            if (level.getBlockEntity(p) instanceof HulkbusterGantryPartBlockEntity part) part.setCore(core);
        }
    }

    /** Tears the frame down: every part linked to this core is removed. */
    static void dismantle(Level level, BlockPos core, Direction facing) {
        for (int[] c : HulkbusterGantryDesign.PARTS) {
            BlockPos p = HulkbusterGantryDesign.cell(core, facing, c[0], c[1], c[2]);
            // A cell held by another block or linked to another core stays.
            if (level.getBlockEntity(p) instanceof HulkbusterGantryPartBlockEntity part && core.equals(part.core())) {
                level.removeBlock(p, false);
            }
        }
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // What was paid in drops while the block entity still holds the counts.
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof HulkbusterGantryBlockEntity be) {
            be.dropEverything(player);
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // A real break sweeps the frame; not while Mirage swaps blocks, nor for a mirage copy.
        if (!state.is(newState.getBlock()) && !level.isClientSide
                && !Mirage.swapping()
                && !Mirage.isMirageBlock(level, pos)) {
            dismantle(level, pos, state.getValue(FACING));
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        if (level.getBlockEntity(pos) instanceof HulkbusterGantryBlockEntity be) be.use(player, ItemStack.EMPTY);
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        // Off-hand clicks are passed on, so one right-click is handled once.
        if (hand != InteractionHand.MAIN_HAND) return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        if (level.getBlockEntity(pos) instanceof HulkbusterGantryBlockEntity be) be.use(player, stack);
        return ItemInteractionResult.sidedSuccess(level.isClientSide);
    }
}
