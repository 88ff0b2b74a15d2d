package com.melmelix.gamma.materials;

import com.melmelix.gamma.chamber.GammaFeed;
import com.melmelix.quantum.trap.TrapRegistry;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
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
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A tank that faces a direction, can be connected, and has five fill levels. The block entity
 * holds the tubing route, and GammaFeed decides what using or removing the tank does.
 */
public class GammaTankBlock extends BaseEntityBlock {

    /**
     * The codec rebuilds the block from its Properties only, through the Properties constructor.
     */
    public static final MapCodec<GammaTankBlock> CODEC = simpleCodec(GammaTankBlock::new);

    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;
    /** Set while the tank is connected to a chamber. */
    public static final BooleanProperty CONNECTED = BooleanProperty.create("connected");
    /** Fill level 0..{@link #FULL}, drives the block light and the comparator output. */
    public static final IntegerProperty FILL = IntegerProperty.create("fill", 0, 4);
    /**
     * Must equal FILL's maximum of 4. setFill clamps to it, and the comparator output divides by
     * it.
     */
    public static final int FULL = 4;

    /** The default drop-rise (blocks) of the tubing route. */
    public static final int DEFAULT_RISE = 3;

    /** The default reach (blocks) of the tubing route. */
    public static final double DEFAULT_REACH = 1.0;

    /** A low base plate, the 12px-tall body, a narrower neck and a small cap on top. */
    private static final VoxelShape SHAPE = Shapes.or(
            Block.box(2, 0, 2, 14, 2, 14),
            Block.box(2.5, 2, 2.5, 13.5, 14, 13.5),
            Block.box(4, 14, 4, 12, 15, 12),
            Block.box(6.5, 15, 6.5, 9.5, 16, 9.5));

    public GammaTankBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // A freshly placed tank is unconnected and empty, because getStateForPlacement changes
        // only FACING.
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(CONNECTED, false)
                .setValue(FILL, 0));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // All three properties must be declared here. setValue throws for a property the state
        // does not have.
        builder.add(FACING, CONNECTED, FILL);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // face the placing player
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // A mirror is applied as the rotation it implies for the current facing.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // BaseEntityBlock renders as INVISIBLE by default, so MODEL is needed for the block model
        // to show.
        return RenderShape.MODEL;
    }

    /** The same tank silhouette is used for selection and collision. */
    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Every box is centred in x and z, so one shape serves all facings.
        return SHAPE;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new GammaTankBlockEntity(pos, state);
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        // The off-hand is ignored, so a single click is handled at most once.
        if (hand != InteractionHand.MAIN_HAND) return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;

        // feed the tank by right-clicking it with a reagent in hand
        if (GammaFeed.reagent(stack) != 0) {
            // On the server, a use that GammaFeed refuses falls through to the default
            // interaction. On the client this branch always succeeds.
            if (level instanceof ServerLevel sl && player instanceof ServerPlayer sp
                    && !GammaFeed.tankUse(sp, sl, pos, stack)) {
                return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
            }
            return ItemInteractionResult.sidedSuccess(level.isClientSide);
        }
        // otherwise hook up tubing by right-clicking the tank with the vacuum tubing
        if (stack.is((Item) TrapRegistry.VACUUM_TUBING.get())) {
            if (level instanceof ServerLevel sl && player instanceof ServerPlayer sp
                    && !GammaFeed.tankUse(sp, sl, pos, stack)) {
                return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
            }
            // the client always succeeds so the click swings the hand
            return ItemInteractionResult.sidedSuccess(level.isClientSide);
        }
        return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        // empty hand: on the client, only take the click if tubing hangs off this tank
        if (level.isClientSide) {
            // The client cannot ask GammaFeed, so it goes by the tubing flag synced to its block
            // entity.
            return level.getBlockEntity(pos) instanceof GammaTankBlockEntity tank && tank.hasTubing()
                    ? InteractionResult.SUCCESS : InteractionResult.PASS;
        }
        if (!(level instanceof ServerLevel sl) || !(player instanceof ServerPlayer sp)) return InteractionResult.PASS;
        // on the server, GammaFeed decides what an empty-hand use does
        return GammaFeed.tankEmptyHand(sp, sl, pos)
                ? InteractionResult.CONSUME : InteractionResult.PASS;
    }

    /**
     * Cleanup runs only when the block itself is replaced. setFill and setConnected swap states of
     * the same block, and those swaps also pass through here.
     */
    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        // a removed tank lets GammaFeed clean up after it
        if (!state.is(newState.getBlock()) && level.getBlockEntity(pos) instanceof GammaTankBlockEntity tank) {
            GammaFeed.tankRemoved(level, pos, tank);
        }
        // Super removes the block entity, so GammaFeed must see the tank before this call.
        super.onRemove(state, level, pos, newState, moved);
    }

    @Override
    protected boolean hasAnalogOutputSignal(BlockState state) {
        return true;
    }

    @Override
    protected int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos) {
        // Fill levels 0..4 map to signals 0, 4 (from 3.75), 8 (from 7.5), 12 (from 11.25) and 15.
        return Mth.ceil(state.getValue(FILL) * 15f / FULL);
    }

    // ---- static helpers -------------------------------------------------------------------------

    public static boolean isTank(BlockGetter level, BlockPos pos) {
        return level.getBlockState(pos).getBlock() instanceof GammaTankBlock;
    }

    public static boolean isConnected(BlockGetter level, BlockPos pos) {
        BlockState s = level.getBlockState(pos);
        // The block is checked first, because reading CONNECTED from another block's state throws.
        return s.getBlock() instanceof GammaTankBlock && s.getValue(CONNECTED);
    }

    public static int fill(BlockGetter level, BlockPos pos) {
        BlockState s = level.getBlockState(pos);
        // -1 means "not a tank", which is distinct from an empty tank's 0.
        return s.getBlock() instanceof GammaTankBlock ? s.getValue(FILL) : -1;
    }

    /**
     * The tank's {@link #FACING}, or {@code null} if this block isn't a tank.
     */
    public static Direction facing(BlockGetter level, BlockPos pos) {
        BlockState s = level.getBlockState(pos);
        return s.getBlock() instanceof GammaTankBlock ? s.getValue(FACING) : null;
    }

    /**
     * Sets the tank's connected state, skipping the write when it already has that value.
     * Returns {@code false} if {@code pos} isn't a tank.
     */
    public static boolean setConnected(Level level, BlockPos pos, boolean connected) {
        BlockState s = level.getBlockState(pos);
        if (!(s.getBlock() instanceof GammaTankBlock)) return false;
        if (s.getValue(CONNECTED) != connected) {
            // UPDATE_ALL notifies neighbours and syncs clients. Skipping an unchanged value avoids
            // a redundant block update.
            level.setBlock(pos, s.setValue(CONNECTED, connected), Block.UPDATE_ALL);
        }
        return true;
    }

    /**
     * Sets the connected state AND the tubing route stored in the block entity
     * ({@code toward}, drop-{@code rise} blocks, {@code reach}). Returns {@code false} if
     * {@code pos} isn't a tank.
     */
    public static boolean setConnected(Level level, BlockPos pos, boolean connected, Direction toward, int rise, double reach) {
        if (!isTank(level, pos)) return false;
        // The route is stored before the connected flag changes. If the block entity is missing,
        // the route is skipped, but the state is still set and the method returns true.
        if (level.getBlockEntity(pos) instanceof GammaTankBlockEntity tank) tank.route(toward, rise, reach);
        return setConnected(level, pos, connected);
    }

    /**
     * Writes the fill level (clamped to 0..{@link #FULL}), skipping the write when it hasn't
     * changed. Returns {@code false} if {@code pos} isn't a tank.
     */
    public static boolean setFill(Level level, BlockPos pos, int fill) {
        BlockState s = level.getBlockState(pos);
        if (!(s.getBlock() instanceof GammaTankBlock)) return false;
        // For example, 7 becomes 4 and -2 becomes 0.
        int f = Mth.clamp(fill, 0, FULL);
        if (s.getValue(FILL) != f) {
            // A new fill level also changes the light (4 when above 0) and the comparator output.
            level.setBlock(pos, s.setValue(FILL, f), Block.UPDATE_ALL);
        }
        return true;
    }
}
