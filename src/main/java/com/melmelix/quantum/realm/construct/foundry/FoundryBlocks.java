/*
 * Defines the foundry block types and the state properties they share. Facing props extend Prop,
 * which turns them toward the placing player and passes server-side right-clicks to Foundry.use.
 * Console adds a lit flag, Valve adds a turn position, Note is a thin slab, and Part picks one of
 * four shape variants at random when placed. Lamp carries only a lit flag.
 */
package com.melmelix.quantum.realm.construct.foundry;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Foundry block classes and their shared state properties.
 */
public final class FoundryBlocks {

    private FoundryBlocks() {}

    /**
     * Reuses the vanilla lit property, so states read and write as lit=true or lit=false.
     */
    public static final BooleanProperty LIT = BlockStateProperties.LIT;

    /** Valve turn position, 0..3. */
    public static final IntegerProperty TURN = IntegerProperty.create("turn", 0, 3);

    /** Horizontal prop placed facing the player; server-side use is handed to {@link Foundry#use}. */
    public abstract static class Prop extends HorizontalDirectionalBlock {
        protected Prop(Properties properties) {
            super(properties);
        }

        @Override
        protected InteractionResult useWithoutItem(
                BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
            // The client reports success without calling Foundry.use, so only the server decides
            // what the interaction does.
            if (level.isClientSide) return InteractionResult.SUCCESS;
            // CONSUME only when a server player's use is handled; otherwise PASS, so the click is
            // not treated as handled by this block.
            return player instanceof ServerPlayer sp && Foundry.use(sp, pos, state) ? InteractionResult.CONSUME : InteractionResult.PASS;
        }

        @Override
        public BlockState getStateForPlacement(BlockPlaceContext ctx) {
            // Faces opposite the player's look direction, so a player looking north places the
            // block facing south, toward them.
            return defaultBlockState().setValue(FACING, ctx.getHorizontalDirection().getOpposite());
        }
    }

    public static class Console extends Prop {
        /**
         * Rebuilds the block from its Properties alone; codec() returns it.
         */
        public static final MapCodec<Console> CODEC = simpleCodec(Console::new);

        public Console(Properties properties) {
            super(properties);
            // Every property set here must also be added in createBlockStateDefinition, or
            // setValue throws for an unknown property.
            registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(LIT, false));
        }

        @Override
        protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
            return CODEC;
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            builder.add(FACING, LIT);
        }
    }

    public static class Valve extends Prop {
        public static final MapCodec<Valve> CODEC = simpleCodec(Valve::new);

        public Valve(Properties properties) {
            super(properties);
            // Starts at turn 0, the same state FM.valve asks for.
            registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(TURN, 0));
        }

        @Override
        protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
            return CODEC;
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            builder.add(FACING, TURN);
        }
    }

    /** Shape variants of {@link Part}; one is picked at random on placement. */
    public enum PartKind implements StringRepresentable {
        /**
         * getStateForPlacement picks by index into values(), so each kind has a one-in-four
         * chance. A new constant also needs a case in Part.getShape, because that switch
         * expression has no default.
         */
        HEAD("head"),
        TORSO("torso"),
        LEGS("legs"),
        LIMB("limb");

        /**
         * Text stored in the part state property, such as part=torso.
         */
        private final String id;

        PartKind(String id) {
            this.id = id;
        }

        @Override
        public String getSerializedName() {
            return this.id;
        }
    }

    public static class Part extends HorizontalDirectionalBlock {
        public static final MapCodec<Part> CODEC = simpleCodec(Part::new);
        public static final EnumProperty<PartKind> PART = EnumProperty.create("part", PartKind.class);

        /**
         * Block.box coordinates run from 0 to 16 per block: HEAD is an 8-wide cube on the floor,
         * TORSO and LEGS span the full height, and LIMB is a 4-high slab.
         */
        private static final VoxelShape HEAD = Block.box(4, 0, 4, 12, 8, 12);
        private static final VoxelShape TORSO = Block.box(3, 0, 4, 13, 16, 12);
        private static final VoxelShape LEGS = Block.box(4, 0, 5, 12, 16, 11);
        private static final VoxelShape LIMB = Block.box(2, 0, 2, 14, 4, 14);

        public Part(Properties properties) {
            super(properties);
            registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(PART, PartKind.HEAD));
        }

        @Override
        protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
            return CODEC;
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            builder.add(FACING, PART);
        }

        @Override
        public BlockState getStateForPlacement(BlockPlaceContext ctx) {
            // values() returns a new array on each call, and nextInt(4) draws 0..3 from the
            // level's random source.
            PartKind[] values = PartKind.values();
            return defaultBlockState()
                    .setValue(FACING, ctx.getHorizontalDirection().getOpposite())
                    .setValue(PART, values[ctx.getLevel().random.nextInt(values.length)]);
        }

        @Override
        protected VoxelShape getShape(
                BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
            // The shape does not rotate with FACING, so LEGS stays narrower along z whichever way
            // the part faces.
            return switch (state.getValue(PART)) {
                case HEAD -> HEAD;
                case TORSO -> TORSO;
                case LEGS -> LEGS;
                case LIMB -> LIMB;
            };
        }

        @Override
        protected boolean propagatesSkylightDown(BlockState state, BlockGetter level, BlockPos pos) {
            // Lets skylight pass down through this block.
            return true;
        }
    }

    /** Flat note prop that lets skylight through. */
    public static class Note extends Prop {
        public static final MapCodec<Note> CODEC = simpleCodec(Note::new);

        /**
         * A 12-by-12 sheet 1.5/16 of a block thick, lying on the floor.
         */
        private static final VoxelShape SHAPE = Block.box(2, 0, 2, 14, 1.5, 14);

        public Note(Properties properties) {
            super(properties);
            // Only FACING exists here, so this is also the full default state.
            registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
        }

        @Override
        protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
            return CODEC;
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            builder.add(FACING);
        }

        @Override
        protected VoxelShape getShape(
                BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
            return SHAPE;
        }

        @Override
        protected boolean propagatesSkylightDown(BlockState state, BlockGetter level, BlockPos pos) {
            return true;
        }
    }

    /** Block with a lit state, lit by default. */
    public static class Lamp extends Block {
        public Lamp(Properties properties) {
            super(properties);
            // New lamps start lit unless the placing code requests lit=false.
            registerDefaultState(stateDefinition.any().setValue(LIT, true));
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            // LIT is the only property, so each Lamp has just two states.
            builder.add(LIT);
        }
    }
}
