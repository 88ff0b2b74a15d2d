/*
 * Represents one block of a trap structure, with block-state properties recording which cage
 * material it stands for (KIND), whether the structure is formed (FORMED) and its light level
 * (GLOW). Formed parts draw no block model and take outline shapes by kind, some depending on
 * whether other parts sit directly above or below. Main-hand interactions go to the trap block
 * entity found through TrapBlockEntity.of. Breaking by a player may drop the recorded original
 * block and then reverts that position; other removals revert through TrapBlockEntity.around
 * unless the static TrapBlockEntity.busy flag is set.
 */
package com.melmelix.quantum.trap;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A single block of the Penning Trap structure, standing in for one of six
 * cage materials. Once formed it is no longer rendered as a block model.
 */
public class TrapPartBlock extends Block {
    /**
     * Built by simpleCodec from the block's properties and returned by codec().
     */
    public static final MapCodec<TrapPartBlock> CODEC = simpleCodec(TrapPartBlock::new);

    public static final BooleanProperty FORMED = BooleanProperty.create("formed");
    public static final EnumProperty<Kind> KIND = EnumProperty.create("kind", Kind.class);
    /** Light level emitted by this part. */
    public static final IntegerProperty GLOW = IntegerProperty.create("glow", 0, 15);

    /** Column inset by one pixel on every side. */
    private static final VoxelShape COLUMN = Block.box(1, 0, 1, 15, 16, 15);
    /** Cage box, narrower front to back. */
    private static final VoxelShape CAGE = Block.box(1, 0, 2, 15, 16, 12);
    /** Half slab. */
    private static final VoxelShape SLAB = Block.box(0, 0, 0, 16, 8, 16);
    /** Tank, inset by two pixels on every side. */
    private static final VoxelShape TANK = Block.box(2, 0, 2, 14, 16, 14);

    public enum Kind implements StringRepresentable {
        IRON("iron"),
        COPPER("copper"),
        GLASS("glass"),
        PACKED_ICE("packed_ice"),
        BLUE_ICE("blue_ice"),
        IRON_BARS("iron_bars");

        /**
         * Used as the value of the "kind" property in serialized block states, so each name must
         * be unique and lowercase.
         */
        private final String name;

        Kind(String name) {
            this.name = name;
        }

        @Override
        public String getSerializedName() {
            return name;
        }
    }

    public TrapPartBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The default is an unformed iron part with GLOW 0, which gives light level 0 through the
        // light function set in the registry.
        registerDefaultState(stateDefinition.any()
                .setValue(KIND, Kind.IRON)
                .setValue(FORMED, false)
                .setValue(GLOW, 0));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // All three properties must be added here, because setValue on a property missing from the
        // state definition throws, including in the constructor.
        builder.add(KIND, FORMED, GLOW);
    }

    /** The part kind matching a cage material as it currently stands. */
    static Kind kindOf(BlockState state) {
        // Checks run in order and the first match wins; any block not listed here, such as an
        // oxidized or waxed copper block, falls through to IRON.
        if (state.is(Blocks.COPPER_BLOCK)) return Kind.COPPER;
        if (state.is(Blocks.GLASS)) return Kind.GLASS;
        if (state.is(Blocks.PACKED_ICE)) return Kind.PACKED_ICE;
        if (state.is(Blocks.BLUE_ICE)) return Kind.BLUE_ICE;
        if (state.is(Blocks.IRON_BARS)) return Kind.IRON_BARS;
        return Kind.IRON; // iron and anything unknown
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return state.getValue(FORMED) ? RenderShape.INVISIBLE : RenderShape.MODEL;
    }

    /**
     * The default collision shape is taken from this shape, so these boxes also decide what
     * entities collide with.
     */
    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        if (!state.getValue(FORMED)) {
            // Unformed iron bars stand as slim pillars; other materials as full blocks.
            return state.getValue(KIND) == Kind.IRON_BARS
                    ? Block.box(6, 0, 6, 10, 16, 10) : Shapes.block();
        }
        return switch (state.getValue(KIND)) {
            // Slab only when another part lies directly below.
            case IRON -> level.getBlockState(pos.below()).getBlock() instanceof TrapPartBlock
                    ? SLAB : Shapes.block();
            case COPPER -> COLUMN;
            // Tank on the top part of a stack, column elsewhere.
            case GLASS -> level.getBlockState(pos.below()).getBlock() instanceof TrapPartBlock
                    && !(level.getBlockState(pos.above()).getBlock() instanceof TrapPartBlock)
                    ? TANK : COLUMN;
            case IRON_BARS -> CAGE;
            // PACKED_ICE and BLUE_ICE reach this branch.
            default -> Shapes.block();
        };
    }

    @Override
    protected boolean propagatesSkylightDown(BlockState state, BlockGetter level, BlockPos pos) {
        // Skylight passes through every formed part, and through unformed glass and iron bars.
        return state.getValue(FORMED)
                || state.getValue(KIND) == Kind.GLASS
                || state.getValue(KIND) == Kind.IRON_BARS;
    }

    @Override
    protected float getShadeBrightness(BlockState state, BlockGetter level, BlockPos pos) {
        // 1.0 leaves formed and glass parts undarkened by ambient occlusion; 0.2 gives the usual
        // darkening of solid blocks.
        return state.getValue(FORMED) || state.getValue(KIND) == Kind.GLASS ? 1.0F : 0.2F;
    }

    @Override
    protected boolean skipRendering(BlockState state, BlockState adjacent, Direction direction) {
        // Adjacent glass parts hide the face between them.
        if (state.getValue(KIND) == Kind.GLASS && adjacent.is(this)
                && adjacent.getValue(KIND) == Kind.GLASS) return true;
        // Any other pair of faces follows the vanilla rule.
        return super.skipRendering(state, adjacent, direction);
    }

    @Override
    public ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state) {
        // Pick-block on a part gives nothing.
        return ItemStack.EMPTY;
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack held, BlockState state, Level level, BlockPos pos,
            Player player, InteractionHand hand, BlockHitResult hit) {
        return use(held, level, pos, player, hand);
    }

    /** Passes a main-hand interaction on to the owning trap. */
    static ItemInteractionResult use(ItemStack held, Level level, BlockPos pos, Player player, InteractionHand hand) {
        // Off-hand calls and spectators fall back to default handling, so a click is sent to the
        // trap only once.
        if (hand != InteractionHand.MAIN_HAND || player.isSpectator()) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        TrapBlockEntity trap = TrapBlockEntity.of(level, pos);
        // If no trap is found or trap.use returns false, the click falls through to default
        // handling.
        if (trap != null && trap.use(player, held, pos)) {
            // Gives SUCCESS on the client, so the hand swings, and CONSUME on the server.
            return ItemInteractionResult.sidedSuccess(level.isClientSide);
        }
        return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    /** A broken part drops the original block it replaced. */
    static void broken(Level level, BlockPos pos, BlockState state, Player player) {
        // Drops and reverts happen only on the server.
        if (level.isClientSide) return;
        TrapBlockEntity trap = TrapBlockEntity.of(level, pos);
        if (trap == null) return;
        BlockState original = trap.originalAt(pos);
        // The tool check is against the original block, not the part; a creative player, or no
        // recorded original, gets no drop.
        if (original != null && !player.isCreative() && player.hasCorrectToolForDrops(original)) {
            Block.popResource(level, pos, new ItemStack(original.getBlock()));
        }
        // Reverts even when nothing was dropped.
        trap.revert(pos);
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // Runs while the part is still in the level, before super and the later removal.
        broken(level, pos, state, player);
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Only a removal the trap is not itself performing makes it revert.
        if (!TrapBlockEntity.busy && !state.is(newState.getBlock()) && !level.isClientSide) {
            TrapBlockEntity trap = TrapBlockEntity.around(level, pos);
            if (trap != null) trap.revert(pos);
        }
        // Always calls super, whatever the branch above did.
        super.onRemove(state, level, pos, newState, movedByPiston);
    }
}
