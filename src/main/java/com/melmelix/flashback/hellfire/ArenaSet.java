/*
 * Translates the integer block codes produced by ArenaPlan into block states for the arena and
 * offers them through the FlashbackSet interface as one shared instance. at() asks ArenaPlan for
 * the code at a local position and turns it into a state through block(), while minY and maxY
 * bound the vertical span the set covers. block() is a pure lookup: a switch for codes 0 to 106,
 * then two arrays for the ranges 110 to 117 and 120 to 129, with air for every other code.
 * ArenaRetro also calls block(104) directly to get the tuff state it compares against its marker
 * block.
 */
package com.melmelix.flashback.hellfire;

import com.melmelix.flashback.sets.FlashbackSet;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.block.state.properties.SlabType;

//
// The arena's building set: maps the block codes of ArenaPlan to block states.
//
public final class ArenaSet implements FlashbackSet {

	/**
	 * Sole instance; the private constructor below keeps any other from being made, so callers
	 * share this stateless object.
	 */
	public static final ArenaSet INSTANCE = new ArenaSet();

	private ArenaSet() {
	}

	/**
	 * The span 58 to 184 is the same vertical range ArenaRetro passes to realm.rebuild and the
	 * height of its tuff marker, so changing one side without the other leaves rebuilt chunks out
	 * of step with this set.
	 */
	@Override
	public int minY() {
		return 58;
	}

	@Override
	public int maxY() {
		return 184;
	}

	/**
	 * playRadius is ignored; whether a column is in play depends only on ArenaPlan's own layout.
	 */
	@Override
	public boolean inPlay(int lx, int lz, int playRadius) {
		return ArenaPlan.inPlay(lx, lz);
	}

	/**
	 * Returns null rather than air for code -1 so callers can tell a position this set does not
	 * claim from one it fills with air (code 0).
	 */
	@Override
	public BlockState at(int lx, int y, int lz) {
		int c = ArenaPlan.at(lx, y, lz);
		return c == -1 ? null : block(c); // -1 → not part of this set
	}

	/**
	 * Only the facing is set; half and shape keep their default values from defaultBlockState, so
	 * every stair built here sits upright and straight.
	 */
	private static BlockState stairs(Block block, Direction facing) {
		return block.defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, facing);
	}

	/**
	 * Order matters: codes 7 to 10 and 11 to 14 index this array by offset, so reordering it turns
	 * every stair in the plan.
	 */
	private static final Direction[] OUT = {Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST};

	/**
	 * Several codes map to the same state (15, 20, 29, 36, 55, 66 and 86 are all black concrete),
	 * so the code only tells which state to place, not a unique block. Codes 107 to 109, 118, 119,
	 * negative values and anything from 130 up fall through to air.
	 */
	public static BlockState block(int c) {
		return switch (c) {
			case 0 -> Blocks.AIR.defaultBlockState();
			case 1 -> Blocks.PACKED_MUD.defaultBlockState();
			case 2 -> Blocks.COARSE_DIRT.defaultBlockState();
			case 3 -> Blocks.MUD_BRICKS.defaultBlockState();
			case 4 -> Blocks.STONE.defaultBlockState();
			case 5 -> Blocks.GRASS_BLOCK.defaultBlockState();
			case 6 -> Blocks.GRAY_CONCRETE.defaultBlockState();
			// Offset from the first code picks the facing, for example code 9 gives OUT[2], south,
			// and code 12 gives OUT[1], east.
			case 7, 8, 9, 10 -> stairs(Blocks.RED_NETHER_BRICK_STAIRS, OUT[c - 7]);
			case 11, 12, 13, 14 -> stairs(Blocks.STONE_BRICK_STAIRS, OUT[c - 11]);
			case 15 -> Blocks.BLACK_CONCRETE.defaultBlockState();
			case 16 -> Blocks.RED_CONCRETE.defaultBlockState();
			case 17 -> Blocks.YELLOW_CONCRETE.defaultBlockState();
			case 18 -> Blocks.WHITE_CONCRETE.defaultBlockState();
			case 19 -> Blocks.BLUE_CONCRETE.defaultBlockState();
			case 20 -> Blocks.BLACK_CONCRETE.defaultBlockState();
			// A double slab is a full block, unlike code 27, which keeps the default bottom half.
			case 21 -> Blocks.SMOOTH_STONE_SLAB.defaultBlockState().setValue(BlockStateProperties.SLAB_TYPE, SlabType.DOUBLE);
			case 22 -> Blocks.GRAY_CONCRETE.defaultBlockState();
			case 23 -> Blocks.SEA_LANTERN.defaultBlockState();
			case 24 -> Blocks.IRON_BLOCK.defaultBlockState();
			case 25 -> Blocks.SEA_LANTERN.defaultBlockState();
			case 26 -> Blocks.POLISHED_ANDESITE.defaultBlockState();
			case 27 -> Blocks.POLISHED_ANDESITE_SLAB.defaultBlockState();
			case 28 -> Blocks.YELLOW_CONCRETE.defaultBlockState();
			case 29 -> Blocks.BLACK_CONCRETE.defaultBlockState();
			case 30 -> Blocks.GRAY_CONCRETE.defaultBlockState();
			case 31 -> Blocks.IRON_BARS.defaultBlockState();
			case 32 -> Blocks.WAXED_CUT_COPPER.defaultBlockState();
			case 33 -> Blocks.IRON_BARS.defaultBlockState();
			// An invisible light source at the maximum level of 15.
			case 34 -> Blocks.LIGHT.defaultBlockState().setValue(LightBlock.LEVEL, 15);
			case 35 -> Blocks.HAY_BLOCK.defaultBlockState();
			case 36 -> Blocks.BLACK_CONCRETE.defaultBlockState();
			case 37 -> Blocks.STONE_BRICKS.defaultBlockState();
			case 38 -> Blocks.REDSTONE_LAMP.defaultBlockState().setValue(BlockStateProperties.LIT, true);
			case 39 -> Blocks.GRAY_CONCRETE_POWDER.defaultBlockState();
			case 40 -> Blocks.WHITE_CONCRETE.defaultBlockState();
			case 41 -> Blocks.IRON_BARS.defaultBlockState();
			case 42 -> Blocks.WHITE_CONCRETE.defaultBlockState();
			case 43 -> Blocks.RED_CONCRETE.defaultBlockState();
			case 44 -> Blocks.GLASS.defaultBlockState();
			case 45 -> Blocks.SMOOTH_QUARTZ.defaultBlockState();
			case 46 -> Blocks.SPRUCE_PLANKS.defaultBlockState();
			// The door takes two codes, one per half, both facing south, so the plan must place 47
			// directly below 48 for a whole door to appear; hinge and open state stay at their
			// defaults.
			case 47 -> Blocks.SPRUCE_DOOR.defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.SOUTH).setValue(BlockStateProperties.DOUBLE_BLOCK_HALF, DoubleBlockHalf.LOWER);
			case 48 -> Blocks.SPRUCE_DOOR.defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.SOUTH).setValue(BlockStateProperties.DOUBLE_BLOCK_HALF, DoubleBlockHalf.UPPER);
			case 49 -> Blocks.WHITE_WOOL.defaultBlockState();
			case 50 -> Blocks.RED_CARPET.defaultBlockState();
			case 51 -> stairs(Blocks.DARK_OAK_STAIRS, Direction.EAST);
			case 52 -> Blocks.SPRUCE_SLAB.defaultBlockState().setValue(BlockStateProperties.SLAB_TYPE, SlabType.TOP);
			case 53 -> Blocks.LANTERN.defaultBlockState();
			// Same lantern as code 53 but in its hanging form, for lanterns under a ceiling.
			case 54 -> Blocks.LANTERN.defaultBlockState().setValue(BlockStateProperties.HANGING, true);
			case 55 -> Blocks.BLACK_CONCRETE.defaultBlockState();
			case 56 -> Blocks.DARK_OAK_PLANKS.defaultBlockState();
			case 57 -> Blocks.LIGHT_GRAY_STAINED_GLASS.defaultBlockState();
			case 58 -> Blocks.STRIPPED_SPRUCE_WOOD.defaultBlockState();
			// A closed trapdoor in the lower half of its block, facing north.
			case 59 -> Blocks.SPRUCE_TRAPDOOR.defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH).setValue(BlockStateProperties.HALF, Half.BOTTOM);
			case 60 -> Blocks.ORANGE_TERRACOTTA.defaultBlockState();
			case 61 -> Blocks.YELLOW_TERRACOTTA.defaultBlockState();
			case 62 -> Blocks.RED_TERRACOTTA.defaultBlockState();
			case 63 -> stairs(Blocks.STONE_BRICK_STAIRS, Direction.SOUTH);
			case 64 -> Blocks.WHITE_CONCRETE.defaultBlockState();
			case 65 -> Blocks.RED_CONCRETE.defaultBlockState();
			case 66 -> Blocks.BLACK_CONCRETE.defaultBlockState();
			case 67 -> Blocks.DARK_OAK_FENCE.defaultBlockState();
			case 68 -> Blocks.LANTERN.defaultBlockState();
			case 69 -> Blocks.BLACK_STAINED_GLASS.defaultBlockState();
			case 70 -> Blocks.SEA_LANTERN.defaultBlockState();
			case 71 -> Blocks.RED_WOOL.defaultBlockState();
			case 72 -> Blocks.IRON_BARS.defaultBlockState();
			case 73 -> Blocks.DIRT.defaultBlockState();
			case 74 -> Blocks.LIGHT_GRAY_CONCRETE.defaultBlockState();
			case 75 -> Blocks.SMOOTH_STONE.defaultBlockState();
			case 76 -> Blocks.POLISHED_ANDESITE.defaultBlockState();
			case 77 -> Blocks.GRAY_CONCRETE.defaultBlockState();
			case 78 -> Blocks.YELLOW_TERRACOTTA.defaultBlockState();
			case 79 -> Blocks.SMOOTH_STONE.defaultBlockState();
			case 80 -> Blocks.POLISHED_BLACKSTONE_WALL.defaultBlockState();
			case 81 -> Blocks.POLISHED_BLACKSTONE_SLAB.defaultBlockState().setValue(BlockStateProperties.SLAB_TYPE, SlabType.TOP);
			case 82 -> Blocks.OCHRE_FROGLIGHT.defaultBlockState();
			case 83 -> Blocks.SEA_LANTERN.defaultBlockState();
			case 84 -> Blocks.TINTED_GLASS.defaultBlockState();
			case 85 -> Blocks.GRAY_CONCRETE.defaultBlockState();
			case 86 -> Blocks.BLACK_CONCRETE.defaultBlockState();
			case 87 -> Blocks.BLUE_TERRACOTTA.defaultBlockState();
			case 88 -> Blocks.OCHRE_FROGLIGHT.defaultBlockState();
			case 89 -> Blocks.PEARLESCENT_FROGLIGHT.defaultBlockState();
			case 90 -> Blocks.GLOWSTONE.defaultBlockState();
			case 91 -> Blocks.SHROOMLIGHT.defaultBlockState();
			case 92 -> Blocks.SPRUCE_PLANKS.defaultBlockState();
			case 93 -> Blocks.SPRUCE_FENCE.defaultBlockState();
			case 94 -> Blocks.SPRUCE_SLAB.defaultBlockState();
			case 95 -> Blocks.MAGMA_BLOCK.defaultBlockState();
			case 96 -> Blocks.ANDESITE.defaultBlockState();
			case 97 -> Blocks.OAK_LOG.defaultBlockState();
			// Persistent leaves are not removed by decay, so they stay even with no log nearby.
			case 98 -> Blocks.OAK_LEAVES.defaultBlockState().setValue(BlockStateProperties.PERSISTENT, true);
			case 99 -> Blocks.GREEN_CONCRETE.defaultBlockState();
			case 100 -> Blocks.ORANGE_CONCRETE.defaultBlockState();
			case 101 -> Blocks.BROWN_CONCRETE.defaultBlockState();
			case 102 -> Blocks.LIGHT_BLUE_CONCRETE.defaultBlockState();
			case 103 -> Blocks.SEA_LANTERN.defaultBlockState();
			// ArenaRetro reads this code as its marker: a chunk whose block at y=58 equals this
			// state is treated as already rebuilt, so the plan must put tuff there.
			case 104 -> Blocks.TUFF.defaultBlockState();
			case 105 -> Blocks.ORANGE_TERRACOTTA.defaultBlockState();
			case 106 -> Blocks.GRASS_BLOCK.defaultBlockState();
			// Codes 110 to 117 index CARS_ (code 113 gives blue concrete) and 120 to 129 index
			// WALLS (code 125 gives deepslate tiles); both checks stop at the array length, so no
			// code outside these ranges can index past the end.
			default -> c >= 110 && c < 118 ? CARS_[c - 110] : (c >= 120 && c < 130 ? WALLS[c - 120] : Blocks.AIR.defaultBlockState());
		};
	}

	/**
	 * Eight states for codes 110 to 117, in code order.
	 */
	private static final BlockState[] CARS_ = {
			Blocks.RED_CONCRETE.defaultBlockState(),
			Blocks.WHITE_CONCRETE.defaultBlockState(),
			Blocks.BLACK_CONCRETE.defaultBlockState(),
			Blocks.BLUE_CONCRETE.defaultBlockState(),
			Blocks.GRAY_CONCRETE.defaultBlockState(),
			Blocks.LIGHT_GRAY_CONCRETE.defaultBlockState(),
			Blocks.YELLOW_CONCRETE.defaultBlockState(),
			Blocks.GREEN_CONCRETE.defaultBlockState()
	};

	/**
	 * Ten states for codes 120 to 129, in code order.
	 */
	private static final BlockState[] WALLS = {
			Blocks.BRICKS.defaultBlockState(),
			Blocks.STONE_BRICKS.defaultBlockState(),
			Blocks.LIGHT_GRAY_CONCRETE.defaultBlockState(),
			Blocks.SMOOTH_SANDSTONE.defaultBlockState(),
			Blocks.POLISHED_ANDESITE.defaultBlockState(),
			Blocks.DEEPSLATE_TILES.defaultBlockState(),
			Blocks.MUD_BRICKS.defaultBlockState(),
			Blocks.BROWN_TERRACOTTA.defaultBlockState(),
			Blocks.SMOOTH_QUARTZ.defaultBlockState(),
			Blocks.POLISHED_DEEPSLATE.defaultBlockState()
	};
}
