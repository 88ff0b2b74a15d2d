/*
 * Defines the custom blocks of the Chronopolis as nested block classes, each with a codec built
 * from its Properties and a state definition listing the properties its constructor and placement
 * set. Light and Decal are single blocks. Decal takes a random look and a facing when placed, and
 * is removed once the block below it becomes air. Soldier keeps a three-block figure consistent
 * through updateShape: each part checks the neighbor where its partner belongs, so losing any one
 * part removes the others in a chain. A Soldier bust resting on two stacked walls rebuilds itself
 * into a full figure on a random tick. Prop hands server-side use to Chronopolis.useProp along
 * with its kind.
 */
package com.melmelix.quantum.realm.chronopolis;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The custom blocks of the Chronopolis.
 */
public final class ChronoBlocks {

	private ChronoBlocks() {}

	// =================================================================
	// 1. Light — a block with a LIT state, lit by default.
	// =================================================================

	public static class Light extends Block {
		public static final BooleanProperty LIT = BlockStateProperties.LIT;

		public Light(Properties props) {
			super(props);
			// The super constructor has already run createBlockStateDefinition, so LIT is part of
			// stateDefinition by the time this default is set.
			registerDefaultState(stateDefinition.any().setValue(LIT, true));
		}

		/**
		 * simpleCodec rebuilds the block from its Properties alone, which is all this constructor
		 * takes.
		 */
		public static final MapCodec<Light> CODEC = simpleCodec(Light::new);

		@Override
		protected MapCodec<? extends Block> codec() {
			return CODEC;
		}

		@Override
		protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
			builder.add(LIT);
		}
	}

	// =================================================================
	// 2. Decal — a flat, pass-through floor marking. VARIANT 0..3 is
	//    picked at random on placement, FACING faces the placer. Never
	//    survives over air.
	// =================================================================

	public static class Decal extends HorizontalDirectionalBlock {
		/**
		 * The range 0 to 3 matches the nextInt(4) bound at placement; setValue rejects any value
		 * outside a property's range.
		 */
		public static final IntegerProperty VARIANT = IntegerProperty.create("variant", 0, 3);
		public static final MapCodec<Decal> CODEC = simpleCodec(Decal::new);
		/**
		 * A slab one sixteenth of a block high over the full footprint, used as the outline shape,
		 * while collision stays empty.
		 */
		private static final VoxelShape SHAPE = box(0, 0, 0, 16, 1, 16);

		public Decal(Properties props) {
			super(props);
			registerDefaultState(stateDefinition.any()
					.setValue(FACING, Direction.NORTH)
					.setValue(VARIANT, 0));
		}

		@Override
		protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
			return CODEC;
		}

		@Override
		protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
			builder.add(FACING, VARIANT);
		}

		@Override
		public BlockState getStateForPlacement(BlockPlaceContext ctx) {
			// Taking the opposite of the placer's horizontal look direction makes the decal face
			// the player.
			return defaultBlockState()
					.setValue(FACING, ctx.getHorizontalDirection().getOpposite())
					.setValue(VARIANT, ctx.getLevel().random.nextInt(4));
		}

		@Override
		protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
			return SHAPE;
		}

		@Override
		protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
			return Shapes.empty();
		}

		@Override
		protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
			// Any block below that is not air counts as support, including another pass-through
			// block.
			return !level.isEmptyBlock(pos.below());
		}

		@Override
		protected BlockState updateShape(BlockState state, Direction dir, BlockState other,
				LevelAccessor level, BlockPos pos, BlockPos otherPos) {
			// Only a change below can take away support, so updates from other directions skip the
			// survival check.
			if (dir == Direction.DOWN && !canSurvive(state, level, pos)) {
				return Blocks.AIR.defaultBlockState();
			}
			return super.updateShape(state, dir, other, level, pos, otherPos);
		}

		@Override
		protected boolean propagatesSkylightDown(BlockState state, BlockGetter level, BlockPos pos) {
			// Skylight passes through the decal as if its space were open.
			return true;
		}
	}

	// =================================================================
	// 3. Soldier — a figure of three stacked parts (legs, body, head),
	//    or a single bust when there is no room above. Breaking one part
	//    brings down the rest. A bust set on two stacked walls rebuilds
	//    itself into a full figure on a random tick.
	// =================================================================

	public static class Soldier extends HorizontalDirectionalBlock {

		public enum Part implements StringRepresentable {
			BUST("bust"),
			LEGS("legs"),
			BODY("body"),
			HEAD("head");

			private final String id;

			Part(String id) {
				this.id = id;
			}

			@Override
			public String getSerializedName() {
				return id;
			}
		}

		public static final EnumProperty<Part> PART = EnumProperty.create("part", Part.class);
		public static final MapCodec<Soldier> CODEC = simpleCodec(Soldier::new);

		private static final VoxelShape LEGS = box(4, 0, 4, 12, 16, 12);
		private static final VoxelShape BODY = box(3, 0, 3, 13, 16, 13);
		private static final VoxelShape HEAD = box(4.5f, 0, 4.5f, 11.5f, 8, 11.5f);
		private static final VoxelShape BUST = box(3, 0, 3, 13, 16, 13);

		public Soldier(Properties props) {
			super(props);
			registerDefaultState(stateDefinition.any()
					.setValue(FACING, Direction.NORTH)
					.setValue(PART, Part.BUST));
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
		protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
			// The default branch is reached only by BUST, because the other three parts have their
			// own cases.
			return switch (state.getValue(PART)) {
				case LEGS -> LEGS;
				case BODY -> BODY;
				case HEAD -> HEAD;
				default -> BUST;
			};
		}

		@Override
		public BlockState getStateForPlacement(BlockPlaceContext ctx) {
			BlockPos pos = ctx.getClickedPos();
			Level level = ctx.getLevel();
			// The head's row must stay below the build limit. For example, with a limit of 320, a
			// click at y 317 gives 319 < 320 and places legs, while a click at y 318 gives 320 and
			// places a bust.
			boolean room = pos.getY() + 2 < level.getMaxBuildHeight()
					&& level.getBlockState(pos.above()).canBeReplaced(ctx)
					&& level.getBlockState(pos.above(2)).canBeReplaced(ctx);
			return defaultBlockState()
					.setValue(FACING, ctx.getHorizontalDirection().getOpposite())
					.setValue(PART, room ? Part.LEGS : Part.BUST);
		}

		@Override
		public void setPlacedBy(Level level, BlockPos pos, BlockState state,
				LivingEntity placer, ItemStack stack) {
			if (state.getValue(PART) == Part.LEGS) {
				// Each part is written with full updates, so its neighbors get shape updates. The
				// legs then see a BODY above, and the body sees a HEAD once it is placed.
				level.setBlock(pos.above(), state.setValue(PART, Part.BODY), Block.UPDATE_ALL);
				level.setBlock(pos.above(2), state.setValue(PART, Part.HEAD), Block.UPDATE_ALL);
			}
		}

		private boolean is(BlockState other, Part part) {
			// Matches only this same block holding the given part, so any other block or a
			// mismatched part counts as broken.
			return other.is(this) && other.getValue(PART) == part;
		}

		/**
		 * A broken part brings the rest of the figure down with it.
		 */
		@Override
		protected BlockState updateShape(BlockState state, Direction dir, BlockState other,
				LevelAccessor level, BlockPos pos, BlockPos otherPos) {
			// When a body is broken, the legs get an UP update with air, fail the check and turn
			// to air. The head gets a DOWN update and goes the same way, so the whole figure
			// clears.
			boolean gone = switch (state.getValue(PART)) {
				case LEGS -> dir == Direction.UP && !is(other, Part.BODY);
				case BODY -> (dir == Direction.DOWN && !is(other, Part.LEGS))
						|| (dir == Direction.UP && !is(other, Part.HEAD));
				case HEAD -> dir == Direction.DOWN && !is(other, Part.BODY);
				// a bust stands on its own
				default -> false;
			};
			return gone
					? Blocks.AIR.defaultBlockState()
					: super.updateShape(state, dir, other, level, pos, otherPos);
		}

		/**
		 * Only a bust ticks; see {@link #randomTick}.
		 */
		@Override
		protected boolean isRandomlyTicking(BlockState state) {
			// Only busts are checked by random ticks, while placed figures stay static.
			return state.getValue(PART) == Part.BUST;
		}

		@Override
		protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
			// This repeats the isRandomlyTicking condition, so the method changes nothing unless
			// the block is a bust.
			if (state.getValue(PART) != Part.BUST) {
				return;
			}

			// Both blocks below must be in the walls tag. Otherwise the bust stays as it is and is
			// checked again on a later random tick.
			if (!level.getBlockState(pos.below()).is(BlockTags.WALLS)
					|| !level.getBlockState(pos.below(2)).is(BlockTags.WALLS)) {
				return; // only a bust on two stacked walls rebuilds
			}

			// A north-facing bust inside the planned area takes the facing the plan gives
			// for its position relative to the center; otherwise it keeps its own.
			Direction facing = state.getValue(FACING);
			int nx = pos.getX() - 5376;
			// Subtracting -5936 adds 5936, so z = -5900 gives nz = 36.
			int nz = pos.getZ() - -5936;
			// Shifting right by 4 turns block coordinates into chunk coordinates, flooring
			// negatives. For example, x = -1 gives chunk -1. Busts facing any other way keep their
			// facing.
			if (facing == Direction.NORTH && ChronopolisPlan.touches(pos.getX() >> 4, pos.getZ() >> 4)) {
				var replanned = net.minecraft.core.Direction.byName(ChronopolisPlan.soldierFacing(nx, nz));
				// Direction.byName yields null for a name that matches no direction, and in that
				// case the current facing stays.
				facing = replanned != null ? replanned : facing;
			}
			// All three parts take this one state, so the rebuilt figure faces a single way.
			BlockState fresh = state.setValue(FACING, facing);

			// The two walls below are replaced by legs and body, the bust becomes the head.
			level.setBlock(pos.below(2), fresh.setValue(PART, Part.LEGS), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
			// These writes notify clients but carry UPDATE_KNOWN_SHAPE, which skips neighbor shape
			// updates. Without it, the half-built figure would be judged by updateShape between
			// writes, and a part without its partner would turn to air.
			level.setBlock(pos.below(), fresh.setValue(PART, Part.BODY), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
			// The bust's own position is written last and becomes the head, which completes the
			// figure.
			level.setBlock(pos, fresh.setValue(PART, Part.HEAD), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
		}
	}

	// =================================================================
	// 4. Prop — helmet / device. Using one on the server hands off to
	//    Chronopolis.useProp.
	// =================================================================

	public static class Prop extends HorizontalDirectionalBlock {
		/**
		 * simpleCodec passes only Properties, so this codec supplies kind 0, HELMET.
		 */
		public static final MapCodec<Prop> CODEC = simpleCodec(p -> new Prop(p, 0));

		public static final int HELMET = 0;
		public static final int DEVICE = 1;

		/**
		 * The kind belongs to the block object rather than to a state property, so every state of
		 * one Prop shares it.
		 */
		private final int kind;

		public Prop(Properties props, int kind) {
			super(props);
			this.kind = kind;
			registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
		}

		public int kind() {
			return kind;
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
		public BlockState getStateForPlacement(BlockPlaceContext ctx) {
			return defaultBlockState().setValue(FACING, ctx.getHorizontalDirection().getOpposite());
		}

		@Override
		protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
			// The helmet is a 10 by 9 by 10 pixel box, and the device a low box 6 wide, 3 high and
			// 8 deep.
			return kind == HELMET ? box(3, 0, 3, 13, 9, 13) : box(5, 0, 4, 11, 3, 12);
		}

		@Override
		protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
				Player player, BlockHitResult hit) {
			// The client reports success without calling useProp, and the server decides what the
			// use does.
			if (level.isClientSide) {
				return InteractionResult.SUCCESS;
			}
			// useProp is called only for a ServerPlayer. CONSUME is returned when it reports true,
			// and otherwise PASS signals that the block did not handle the use.
			return player instanceof ServerPlayer sp && Chronopolis.useProp(sp, pos, kind)
					? InteractionResult.CONSUME
					: InteractionResult.PASS;
		}

		@Override
		protected boolean propagatesSkylightDown(BlockState state, BlockGetter level, BlockPos pos) {
			// Like Decal, the prop lets skylight through its space.
			return true;
		}
	}
}
