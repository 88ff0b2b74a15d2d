/*
 * Defines the monitor block, whose state carries a horizontal FACING and the shared FORMED flag.
 * When a server-side placement happens, setPlacedBy asks LabComputers for candidate tower spots
 * and attempts formation through the first computer block that accepts. Once FORMED, the block's
 * appearance, hit box and right-click behaviour all defer to the computer. The tower is looked up
 * again through LabComputers.towerOf each time, so the monitor itself stores no link to it.
 * Removing a formed monitor unforms the controller's block entity.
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
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The lab computer's monitor piece. Placing it next to a tower tries to form
 * the computer; once formed it takes the desk's shape, renders nothing itself
 * and routes interaction to its tower.
 */
public class LabMonitorBlock extends Block {

    /**
     * simpleCodec builds the codec from the block properties through the one-argument constructor.
     */
    public static final MapCodec<LabMonitorBlock> CODEC = simpleCodec(LabMonitorBlock::new);

    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;
    /**
     * Reuses the computer block's own property object, so a FORMED value has the same meaning on
     * both blocks.
     */
    public static final BooleanProperty FORMED = LabComputerBlock.FORMED;

    /** Thin slab for a monitor facing along the Z axis. */
    private static final VoxelShape SHAPE_Z = Block.box(1, 0, 6, 15, 14, 10);
    /** The same slab, turned for the X axis. */
    private static final VoxelShape SHAPE_X = Block.box(6, 0, 1, 10, 14, 15);

    public LabMonitorBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // getStateForPlacement only changes FACING, so every placed monitor starts with FORMED
        // false.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(FORMED, false));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Both properties must be registered here, or the setValue calls in the constructor would
        // throw IllegalArgumentException.
        builder.add(FACING, FORMED);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Facing back toward the placer.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // Renders nothing while FORMED; unformed, it's the plain model.
        return state.getValue(FORMED) ? RenderShape.INVISIBLE : RenderShape.MODEL;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // FORMED: takes the desk's shape.
        if (state.getValue(FORMED)) return LabComputerBlock.DESK;
        // Picks the unformed slab by axis: a monitor facing EAST has axis X and gets SHAPE_X,
        // which is 4 pixels thick along X, from 6 to 10.
        return state.getValue(FACING).getAxis() == Direction.Axis.X ? SHAPE_X : SHAPE_Z;
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // Formation runs on the server only. Player stays null when the placer is not a
        // ServerPlayer, including a null placer.
        if (level instanceof ServerLevel server) {
            ServerPlayer player = placer instanceof ServerPlayer sp ? sp : null;
            // Candidate spots are tried in order. A spot without a computer block, or one whose
            // tryForm fails, moves on to the next, and the first success ends the loop.
            for (BlockPos controller : LabComputers.towerSpots(pos)) {
                if (server.getBlockState(controller).getBlock() instanceof LabComputerBlock
                        && LabComputers.tryForm(server, controller, player)) {
                    return;
                }
            }
            // No tower: the screen stands alone until one exists.
        }
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // Formed: the screen routes the use to its tower. Unformed: inert.
        if (!state.getValue(FORMED)) return InteractionResult.PASS;
        // On the client nothing is forwarded. On the server, use reaches the tower only when
        // towerOf finds one; otherwise the click still counts as handled.
        if (level instanceof ServerLevel server && player instanceof ServerPlayer sp) {
            BlockPos tower = LabComputers.towerOf(server, pos);
            if (tower != null) LabComputers.use(server, tower, sp);
        }
        // Returns SUCCESS on the client and CONSUME on the server.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        // For a formed monitor clicked with the main hand, the default interaction is let through,
        // so useWithoutItem still routes to the tower while the player holds an item. The off
        // hand, or any unformed monitor, skips it.
        if (state.getValue(FORMED) && hand == InteractionHand.MAIN_HAND) return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        return ItemInteractionResult.SKIP_DEFAULT_BLOCK_INTERACTION;
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // A monitor vanishing tears its formation down (the controller owns
        // the assembly).
        if (!state.is(newState.getBlock()) && state.getValue(FORMED) && level instanceof ServerLevel server) {
            // Reached only when a formed monitor becomes a different block. A state change of the
            // monitor itself, such as FORMED flipping during unform, is excluded, which keeps
            // unform from re-entering here.
            BlockPos controller = LabComputers.towerOf(server, pos);
            if (controller != null && server.getBlockEntity(controller) instanceof LabComputerBlockEntity desk) {
                LabComputers.unform(server, desk);
            }
        }
        // The base removal still runs after unforming, so it works for every removal.
        super.onRemove(state, level, pos, newState, movedByPiston);
    }
}
