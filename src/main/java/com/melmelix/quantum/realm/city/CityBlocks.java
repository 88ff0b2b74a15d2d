/*
 * Defines the city's custom block types, each used directly by the game through its overrides with
 * no state shared between them. Rail, Lift, Seat and Mural each build their codec with simpleCodec
 * from their one-argument constructor. Lift reshapes the vertical velocity of living entities
 * inside it every tick. Shaped and Seat supply fixed outline shapes, while Seat and Mural add
 * block-state properties: a horizontal facing, and a column and row.
 */
package com.melmelix.quantum.realm.city;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The city's own blocks: a railing, a lift field, fixed-shape fittings,
 * a seat and mural tiles.
 */
public final class CityBlocks {
    private CityBlocks() {}

    /**
     * A railing that connects like iron bars.
     */
    public static class Rail extends IronBarsBlock {
        public static final MapCodec<Rail> CODEC = simpleCodec(Rail::new);

        public Rail(BlockBehaviour.Properties p) { super(p); }

        @Override
        public MapCodec<? extends IronBarsBlock> codec() { return CODEC; }
    }

    /**
     * A lift field with no collision. Living entities inside are pulled
     * toward a target vertical speed: players rise while looking up, sink
     * while looking down and otherwise hover; other mobs hover.
     */
    public static class Lift extends net.minecraft.world.level.block.HalfTransparentBlock {
        public static final MapCodec<Lift> CODEC = simpleCodec(Lift::new);
        /**
         * The target vertical speeds entityInside picks from: rising, hovering and sinking.
         */
        static final double UP = 0.72;
        /**
         * Positive rather than zero, so a hovering entity is still pushed upward slightly each
         * tick instead of being left at rest.
         */
        static final double HOVER = 0.146;
        static final double DOWN = -0.3;

        public Lift(BlockBehaviour.Properties p) { super(p); }

        @Override
        protected MapCodec<? extends net.minecraft.world.level.block.HalfTransparentBlock> codec() {
            return CODEC;
        }

        @Override
        protected net.minecraft.world.phys.shapes.VoxelShape getCollisionShape(BlockState s,
                net.minecraft.world.level.BlockGetter l, BlockPos p,
                net.minecraft.world.phys.shapes.CollisionContext c) {
            // With no collision, entities pass into the block's space, where the game calls
            // entityInside for them.
            return net.minecraft.world.phys.shapes.Shapes.empty();
        }

        @Override
        protected boolean propagatesSkylightDown(BlockState s,
                net.minecraft.world.level.BlockGetter l, BlockPos p) {
            // Skylight passes down through the field, so a lift shaft does not darken the blocks
            // beneath it.
            return true;
        }

        @Override
        protected void entityInside(BlockState s, Level level, BlockPos pos, Entity entity) {
            // Only living, non-spectator entities are steered; items and other entities pass
            // through unaffected.
            if (!(entity instanceof LivingEntity) || entity.isSpectator()) return;
            // Flying players keep their own flight, so the field does not fight creative flight.
            if (entity instanceof Player pl && pl.getAbilities().flying) return;
            // Pitch picks the target speed: looking up rises, looking down sinks.
            float pitch = entity.getXRot();
            // Pitch is negative when looking up: below -25 rises, above 35 sinks, and anything in
            // between hovers; non-players always get HOVER.
            double want = !(entity instanceof Player) ? HOVER
                : pitch < -25.0F ? UP : pitch > 35.0F ? DOWN : HOVER;
            net.minecraft.world.phys.Vec3 v = entity.getDeltaMovement();
            // Vertical speed closes 35% of the gap to the target each tick, and horizontal speed
            // decays by 8%. Rising from rest: 0 becomes 0 + (0.72 - 0) * 0.35 = 0.252, then 0.252
            // + 0.468 * 0.35 = 0.4158, and so on toward 0.72.
            entity.setDeltaMovement(v.x * 0.92, v.y + (want - v.y) * 0.35, v.z * 0.92);
            // Clearing fall distance each tick means a sink or drop through the field builds up no
            // fall damage.
            entity.resetFallDistance();
            // Runs on the server only, and only on ticks where the player's tick count is a
            // multiple of 80, so the hint repeats at that interval while the player stays inside.
            if (!level.isClientSide && entity instanceof ServerPlayer sp
                    && sp.tickCount % 80 == 0) {
                // The true flag shows the translated hint above the hotbar instead of in chat.
                sp.displayClientMessage(net.minecraft.network.chat.Component
                    .translatable("block.melmelix.city_lift.hint"), true);
            }
        }
    }

    /**
     * A block with a fixed shape; when not solid it has no collision.
     */
    public static class Shaped extends Block {
        private final VoxelShape shape;
        /**
         * False makes the block walk-through while keeping the same shape for outline and
         * targeting.
         */
        private final boolean solid;

        public Shaped(BlockBehaviour.Properties p, VoxelShape shape, boolean solid) {
            super(p);
            this.shape = shape;
            this.solid = solid;
        }

        @Override
        protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos,
                                      CollisionContext context) {
            return shape;
        }

        @Override
        protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos,
                                               CollisionContext context) {
            return solid ? shape : Shapes.empty();
        }

        @Override
        protected boolean propagatesSkylightDown(BlockState state, BlockGetter level, BlockPos pos) {
            return true;
        }
    }

    /**
     * A low, half-height seat that faces the way it was placed.
     */
    public static class Seat extends HorizontalDirectionalBlock {
        public static final MapCodec<Seat> CODEC = simpleCodec(Seat::new);
        /**
         * Box units are sixteenths of a block: a one-pixel inset on every side and eight pixels
         * tall. Because the shape is square, the same shape serves every facing.
         */
        private static final VoxelShape SHAPE = Block.box(1, 0, 1, 15, 8, 15);

        public Seat(BlockBehaviour.Properties p) {
            super(p);
            // FACING is already registered at this point, since createBlockStateDefinition runs
            // inside the Block constructor.
            registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
        }

        @Override
        protected MapCodec<? extends HorizontalDirectionalBlock> codec() { return CODEC; }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
            b.add(FACING);
        }

        @Override
        public BlockState getStateForPlacement(BlockPlaceContext ctx) {
            // The seat takes the placing player's horizontal facing.
            return defaultBlockState().setValue(FACING, ctx.getHorizontalDirection());
        }

        @Override
        protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos,
                                      CollisionContext context) {
            return SHAPE;
        }

        @Override
        protected boolean propagatesSkylightDown(BlockState state, BlockGetter level, BlockPos pos) {
            return true;
        }
    }

    /**
     * One tile of a wall mural; {@code col} and {@code row} select which
     * cell of the mural this block shows.
     */
    public static class Mural extends Block {
        /**
         * A range of 0 to 15 on each axis gives 16 × 16 = 256 states, enough for a mural of up to
         * 16 tiles by 16 tiles.
         */
        public static final IntegerProperty COL = IntegerProperty.create("col", 0, 15);
        public static final IntegerProperty ROW = IntegerProperty.create("row", 0, 15);
        public static final MapCodec<Mural> CODEC = simpleCodec(Mural::new);

        public Mural(BlockBehaviour.Properties p) {
            super(p);
            // A freshly created tile shows cell (0, 0) until a state with other values is set.
            registerDefaultState(stateDefinition.any().setValue(COL, 0).setValue(ROW, 0));
        }

        @Override
        protected MapCodec<? extends Block> codec() { return CODEC; }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
            b.add(COL, ROW);
        }
    }
}
