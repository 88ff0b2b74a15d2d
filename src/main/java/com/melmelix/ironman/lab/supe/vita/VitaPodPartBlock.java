package com.melmelix.ironman.lab.supe.vita;

import com.melmelix.ironman.lab.supe.SupeRegistry;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * An invisible part of an assembled vita pod. Its {@link #KIND} decides the collision: solid,
 * open (no collision) or cap (upper slab). Using any part talks to the pod block entity.
 */
public class VitaPodPartBlock extends Block {

    public static final MapCodec<VitaPodPartBlock> CODEC = simpleCodec(VitaPodPartBlock::new);

    /**
     * KIND spans exactly SOLID..CAP, so new kinds must extend this range and the switch in
     * getCollisionShape.
     */
    public static final int SOLID = 0, OPEN = 1, CAP = 2;

    /** Solid shell / open doorway / cap slab. */
    public static final IntegerProperty KIND = IntegerProperty.create("kind",
            SOLID, CAP);

    /** The cap slab: the block from 6/16 up. */
    private static final VoxelShape CAP_SHAPE =
            Block.box(0, 6, 0, 16, 16, 16);

    public VitaPodPartBlock(BlockBehaviour.Properties properties) {
        super(properties);
        this.registerDefaultState(this.stateDefinition.any().setValue(KIND, SOLID));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(KIND);
    }

    /**
     * The part kind at machine offsets {@code (x, y, z)}: the X=0 column at Z=0 and Z=-1 is
     * open, with a cap on top and a solid block at (0, 0, 0); everything else is solid.
     */
    static int kindAt(int x, int y, int z) {
        // Every block off the x = 0 column, or outside z = 0 and z = -1, stays solid. Examples:
        // (1,0,0) and (0,1,1) are SOLID.
        if (x != 0 || (z != 0 && z != -1)) return SOLID;
        // The top of the open column is a cap. Example: (0,2,-1) is CAP.
        if (y == 2) return CAP;
        // (0,0,0) stays solid, while (0,0,-1), (0,1,0) and (0,1,-1) are OPEN and form the doorway.
        if (z == 0 && y == 0) return SOLID;
        return OPEN;
    }

    @Override
    protected net.minecraft.world.level.block.RenderShape getRenderShape(BlockState state) {
        return net.minecraft.world.level.block.RenderShape.INVISIBLE;
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, net.minecraft.world.phys.shapes.CollisionContext context) {
        return switch (state.getValue(KIND)) {
            case OPEN -> Shapes.empty();
            case CAP -> CAP_SHAPE;
            default -> Shapes.block();
        };
    }

    @Override
    protected boolean propagatesSkylightDown(BlockState state, BlockGetter level, BlockPos pos) {
        // The parts are invisible, so they must not block light or darken the pod's interior.
        return true;
    }

    @Override
    protected float getShadeBrightness(BlockState state, BlockGetter level, BlockPos pos) {
        return 1.0F;
    }

    // ---------------------------------------------------------------- interaction

    @Override
    public net.minecraft.world.item.ItemStack getCloneItemStack(net.minecraft.world.level.LevelReader level, net.minecraft.core.BlockPos pos, BlockState state) {
        // An empty clone item keeps pick-block from handing out this internal block.
        return net.minecraft.world.item.ItemStack.EMPTY;
    }

    /** The pod block entity at {@code pos}, or null if this isn't our part of an assembled pod. */
    static VitaPodBlockEntity pod(BlockGetter level, BlockPos pos) {
        // The pod block itself can be the clicked position.
        if (level.getBlockState(pos).is(SupeRegistry.VITA_POD.get())
                && level.getBlockEntity(pos) instanceof VitaPodBlockEntity be) return be;
        // Parts sit up to two blocks above the pod block and at most one block to the side.
        for (int dy = 0; dy <= 2; dy++) for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
            // The search only goes down, because the pod block is the lowest layer. Example: a cap
            // at (0,2,-1) finds the pod two below and one over.
            BlockPos m = pos.offset(dx, -dy, dz);
            if (level.getBlockState(m).is(SupeRegistry.VITA_POD.get())
                    && level.getBlockEntity(m) instanceof VitaPodBlockEntity be) return be;
        }
        return null;
    }

    /** Loads a loadable item used on any part into the pod. */
    static net.minecraft.world.ItemInteractionResult useOnPod(Level level, BlockPos pos, Player player, net.minecraft.world.InteractionHand hand, net.minecraft.world.item.ItemStack stack) {
        // Items that can't be loaded fall through to normal block use, so they don't consume the
        // click.
        if (!VitaPodBlockEntity.isLoadable(stack))
            return net.minecraft.world.ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        // The client reports success without a lookup, and the server does the real load.
        if (level.isClientSide) return net.minecraft.world.ItemInteractionResult.SUCCESS;
        VitaPodBlockEntity be = pod(level, pos);
        return be == null ? net.minecraft.world.ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION
                : be.load(player, hand, stack);
    }

    /**
     * Shows the pod's state to a player with an empty main hand: not armed, loading progress,
     * loaded or busy.
     */
    static net.minecraft.world.InteractionResult readOut(Level level, BlockPos pos, Player player) {
        // A held item means useItemOn already handled or passed this click, so the read-out stays
        // silent.
        if (!player.getMainHandItem().isEmpty()) return net.minecraft.world.InteractionResult.PASS;
        if (level.isClientSide) return net.minecraft.world.InteractionResult.SUCCESS;
        VitaPodBlockEntity be = pod(level, pos);
        if (be != null) {
            String key = switch (be.state()) {
                case 0 -> "message.melmelix.vita_pod.not_armed";
                // A null key means "still loading". The progress message then shows speed and
                // strength against 2 each.
                case 1 -> be.loaded() ? "message.melmelix.vita_pod.loaded" : null;
                default -> "message.melmelix.vita_pod.busy";
            };
            var msg = key != null ? net.minecraft.network.chat.Component.translatable(key)
                    : net.minecraft.network.chat.Component.translatable("message.melmelix.vita_pod.loading",
                            be.speed(), 2, be.strength(), 2);
            player.displayClientMessage(msg.copy().withStyle(net.minecraft.ChatFormatting.AQUA), true);
        }
        // CONSUME is returned even when no pod is found, so the click never reaches other
        // handlers.
        return net.minecraft.world.InteractionResult.CONSUME;
    }

    @Override
    protected net.minecraft.world.ItemInteractionResult useItemOn(net.minecraft.world.item.ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, net.minecraft.world.InteractionHand hand, net.minecraft.world.phys.BlockHitResult hit) {
        return useOnPod(level, pos, player, hand, stack);
    }

    @Override
    protected net.minecraft.world.InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, net.minecraft.world.phys.BlockHitResult hit) {
        return readOut(level, pos, player);
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // Runs before super, while the pod can still be located from this position.
        broken(level, pos, state, player);
        return super.playerWillDestroy(level, pos, state, player);
    }

    /** Drops the part's original block for a survival player with the right tool, then reverts the pod. */
    static void broken(Level level, BlockPos pos, BlockState state, Player player) {
        if (level.isClientSide) return;
        VitaPodBlockEntity be = pod(level, pos);
        if (be == null) return;
        // The original state is read before revert(pos) runs.
        BlockState was = be.originalAt(pos);
        // Creative players and players without the right tool get no drop. The pod still reverts.
        if (was != null && !player.isCreative() && player.hasCorrectToolForDrops(was)) {
            Block.popResource(level, pos, new net.minecraft.world.item.ItemStack(was.getBlock()));
        }
        be.revert(pos);
    }

    /**
     * Reverts the pod when a part is removed or replaced by another block, unless
     * {@link VitaPodBlockEntity#busy} is set.
     */
    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // A same-block replacement, such as a KIND change, isn't a removal. While busy is set,
        // part removals done by the pod itself don't trigger a revert.
        if (!VitaPodBlockEntity.busy && !state.is(newState.getBlock())
                && !level.isClientSide) {
            VitaPodBlockEntity be = pod(level, pos);
            if (be != null) be.revert(pos);
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }
}
