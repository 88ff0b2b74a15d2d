/*
 * The core block of a multi-block gantry; it declares a horizontal facing, a six-pixel platform
 * outline and a server-only ticker for its block entity. build places the core, sets owner and
 * colour on its block entity, then places one part block per GantryDesign.PARTS entry and links
 * each back to the core. dismantle removes only parts that name this core. A player break drops a
 * kit first, while the block entity still exists; onRemove then calls FabGantry.dropBuild and
 * takes the parts down. Clicks with or without an item go to GantryUse.use.
 */
package com.melmelix.ironman.lab.gantry;

import com.melmelix.ability.stone.reality.mirage.Mirage;
import com.melmelix.ironman.fab.BlueprintLibrary;
import com.melmelix.ironman.fab.FabGantry;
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
 * The Suit Assembly Gantry core block. It owns the rig: building places the
 * {@link GantryPartBlock} cells around it, removing it takes them down and
 * drops the gantry's build ({@link FabGantry}).
 */
public class SuitAssemblyGantryBlock extends BaseEntityBlock {
    public static final DirectionProperty FACING =
            HorizontalDirectionalBlock.FACING;
    public static final MapCodec<SuitAssemblyGantryBlock> CODEC =
            simpleCodec(SuitAssemblyGantryBlock::new);

    public SuitAssemblyGantryBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(this.stateDefinition.any()
                .setValue(FACING, Direction.NORTH));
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
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    /** Outline of the core: a full-width platform six pixels tall. */
    static final VoxelShape PLATFORM =
            Block.box(0, 0, 0, 16, 6, 16);

    @Override
    protected VoxelShape getShape(BlockState state,
            BlockGetter level, BlockPos pos,
            CollisionContext context) {
        return PLATFORM;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new SuitAssemblyGantryBlockEntity(pos, state);
    }

    // ticks on the server only
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(
            Level level, BlockState state, BlockEntityType<T> type) {
        // On the client this returns null, so no ticker runs there; createTickerHelper also yields
        // null unless the type is GANTRY_BE.
        return level.isClientSide ? null : createTickerHelper(type,
                GantryRegistry.GANTRY_BE.get(),
                (tickLevel, pos, tickState, be) ->
                        SuitAssemblyGantryBlockEntity.serverTick(
                                tickLevel, pos, tickState, be));
    }

    /** Builds the machine: core + every cell part, colour and owner set. */
    public static void build(ServerLevel level, BlockPos core, Direction facing,
            UUID owner, int colour) {
        // The core goes first so its block entity exists when setup sets the owner and the colour
        // masked to 24 bits.
        level.setBlock(core, GantryRegistry.GANTRY.get().defaultBlockState()
                .setValue(FACING, facing), Block.UPDATE_ALL);
        if (level.getBlockEntity(core) instanceof SuitAssemblyGantryBlockEntity be) {
            be.setup(owner, colour);
        }
        // Each PARTS entry holds three offsets that cell turns into a world position by facing,
        // and in c[3] the KIND value for that part.
        for (int[] c : GantryDesign.PARTS) {
            BlockPos p = GantryDesign.cell(core, facing, c[0], c[1], c[2]);
            level.setBlock(p, GantryRegistry.GANTRY_PART.get().defaultBlockState()
                    .setValue(GantryPartBlock.KIND, c[3]), Block.UPDATE_ALL);
            // The recorded core is what dismantle checks later, so a part placed without this link
            // is never removed by it.
            if (level.getBlockEntity(p) instanceof GantryPartBlockEntity part) {
                part.setCore(core);
            }
        }
    }

    /** Tears the rig down: every part owned by this core cell is removed. */
    static void dismantle(Level level, BlockPos core, Direction facing) {
        for (int[] c : GantryDesign.PARTS) {
            BlockPos p = GantryDesign.cell(core, facing, c[0], c[1], c[2]);
            // A cell holding another core's part, or any block that is not a gantry part, is left
            // alone; this keeps overlapping rigs intact.
            if (level.getBlockEntity(p) instanceof GantryPartBlockEntity part && core.equals(part.core())) {
                level.removeBlock(p, false);
            }
        }
    }

    /**
     * Drops a gantry kit in the gantry's colour, carrying its blueprints.
     * Nothing drops client-side or for a player in creative.
     */
    static void dropKit(Level level, BlockPos at, BlockPos core, Player player) {
        // Client calls and creative players get no kit, so a creative break yields nothing.
        if (level.isClientSide || player.getAbilities().instabuild) return;
        // With no gantry block entity at core, the kit falls back to 0xE3B21C, the same colour
        // paint gives for yellow, and carries no blueprints.
        int colour = level.getBlockEntity(core) instanceof SuitAssemblyGantryBlockEntity be
                ? be.colour() : 0xE3B21C;
        ItemStack kit = GantryKitItem.of(colour);
        // The lookup is repeated because the pattern variable in the ternary above is out of scope
        // here.
        if (level.getBlockEntity(core) instanceof SuitAssemblyGantryBlockEntity be) {
            BlueprintLibrary.toKit(kit, be.blueprints());
        }
        // The kit pops at the given position; playerWillDestroy passes the core position for both.
        Block.popResource(level, at, kit);
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // the kit drops while the block entity is still there
        dropKit(level, pos, pos, player);
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // sweeps the rig on a real break only: not while Mirage swaps blocks,
        // and not for a mirage copy
        if (!state.is(newState.getBlock()) && !level.isClientSide
                && !Mirage.swapping()
                && !Mirage.isMirageBlock(level, pos)) {
            // state.is(newState.getBlock()) holds when only the state changes, such as a new
            // facing, so the build drop and the part sweep run only when the core becomes a
            // different block.
            FabGantry.dropBuild(level, pos);
            dismantle(level, pos, state.getValue(FACING));
        }
        // Vanilla's onRemove removes the block entity when the block changes, so it runs last and
        // the steps above still find it at pos.
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
            Player player, BlockHitResult hit) {
        // An empty stack is not a dye, so GantryUse offers it to GantrySuits and, if that
        // declines, sends a hint message.
        GantryUse.use(level, pos, player, ItemStack.EMPTY);
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state,
            Level level, BlockPos pos, Player player, InteractionHand hand,
            BlockHitResult hit) {
        // main hand only, so one click is not handled twice
        if (hand != InteractionHand.MAIN_HAND) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        GantryUse.use(level, pos, player, stack);
        // Success is reported whether or not GantryUse acted, so the click never falls through to
        // item use; the client gets SUCCESS and the server CONSUME.
        return ItemInteractionResult.sidedSuccess(level.isClientSide);
    }
}
