/*
 * Turns integer block codes into Minecraft block states for building Doomstadt, using a 256-slot
 * table that the first call to state fills in and later calls only read. The state method builds
 * each slot from code 2 upward by asking make for a fresh state and turning it by a fixed
 * rotation, then publishes the finished array. The make method handles glass and light codes
 * arithmetically through DoomstadtCodes tests, and maps the remaining codes one by one to vanilla
 * or DoomstadtBlocks states, with stair built by a small helper. Codes without a mapping, and any
 * code outside 0 to 255, come back as null.
 */
package com.melmelix.latveria;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.SlabType;

/** Maps Doomstadt block codes to block states. */
public final class DoomstadtPalette {
    private DoomstadtPalette() {}

    /**
     * Null until the first call to state; being volatile, a reader sees either null or the whole
     * array, never a half-filled one.
     */
    private static volatile BlockState[] states = null;

    public static BlockState state(int code) {
        // Reads the field once so the null test and the lookup below use the same array, even if
        // another thread publishes meanwhile.
        BlockState[] s = states;
        // Two threads arriving here together may each build their own table; whichever one is
        // stored last is kept.
        if (s == null) {
            s = new BlockState[256];
            // The selector is the constant 0, so the default arm picks Rotation.NONE and rotate
            // applies no turn to the built states.
            Rotation turn = switch (0) {
                case 1 -> Rotation.CLOCKWISE_90;
                case 2 -> Rotation.CLOCKWISE_180;
                case 3 -> Rotation.COUNTERCLOCKWISE_90;
                default -> Rotation.NONE;
            };
            // Starts at 2, so slots 0 and 1 are never filled and stay null.
            for (int c = 2; c < 256; c++) {
                BlockState b = make(c);
                s[c] = b == null ? null : b.rotate(turn);
            }
            // publish only once the table is fully built
            states = s;
        }
        // Range check keeps negative or large codes from indexing the array; they return null just
        // like unmapped codes.
        return code >= 0 && code <= 255 ? s[code] : null;
    }

    /** A stairs state with the given facing and half. */
    private static BlockState stair(Block block, Direction facing, boolean upsideDown) {
        // Only facing and half are set; stair shape and any other properties keep the block's
        // defaults.
        return block.defaultBlockState()
            .setValue(StairBlock.FACING, facing)
            .setValue(StairBlock.HALF, upsideDown ? Half.TOP : Half.BOTTOM);
    }

    /** Builds a fresh block state for one code, or null if the code has none. */
    private static BlockState make(int c) {
        // Glass and light tests run before the switch, so a code they accept never reaches the
        // case list below.
        if (DoomstadtCodes.isGlass(c)) {
            // Codes count from 60 in groups of five, one group per colour; for example c = 72
            // gives 12 / 5 = 2 (lime) and 12 % 5 = 2 as the pattern.
            int colour = (c - 60) / 5;
            int pattern = (c - 60) % 5;
            var b = switch (colour) {
                case 0 -> DoomstadtBlocks.GLASS_EMERALD.get();
                case 1 -> DoomstadtBlocks.GLASS_GREEN.get();
                case 2 -> DoomstadtBlocks.GLASS_LIME.get();
                case 3 -> DoomstadtBlocks.GLASS_GOLD.get();
                // Every colour index of 4 or more falls to the pale glass.
                default -> DoomstadtBlocks.GLASS_PALE.get();
            };
            return b.defaultBlockState().setValue(DoomstadtBlocks.Glass.PATTERN, pattern);
        }
        // The light level is c minus 104, so c = 110 gives level 6; isLight must accept only codes
        // whose difference is a valid LightBlock level, since setValue rejects other values.
        if (DoomstadtCodes.isLight(c))
            return Blocks.LIGHT.defaultBlockState()
                .setValue(LightBlock.LEVEL, c - 104);
        return switch (c) {
            case 2 -> Blocks.DEEPSLATE_BRICKS.defaultBlockState();
            // Several pairs of codes, such as 3 and 30, or 9 and 91, share one block state.
            case 3, 30 -> Blocks.DEEPSLATE_TILES.defaultBlockState();
            case 4 -> Blocks.POLISHED_DEEPSLATE.defaultBlockState();
            case 5 -> Blocks.POLISHED_BLACKSTONE.defaultBlockState();
            case 6 -> Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState();
            case 7 -> Blocks.CHISELED_POLISHED_BLACKSTONE.defaultBlockState();
            case 8 -> Blocks.CRACKED_DEEPSLATE_BRICKS.defaultBlockState();
            case 9, 91 -> Blocks.COBBLED_DEEPSLATE.defaultBlockState();
            case 10, 31 -> Blocks.BLACKSTONE.defaultBlockState();
            case 11 -> Blocks.SMOOTH_BASALT.defaultBlockState();
            // Default slab state, which is the bottom half; code 14 is the same slab set to the
            // top half.
            case 12 -> Blocks.DEEPSLATE_TILE_SLAB.defaultBlockState();
            case 13 -> Blocks.POLISHED_BLACKSTONE_SLAB.defaultBlockState();
            case 14 ->
                Blocks.POLISHED_BLACKSTONE_SLAB.defaultBlockState().setValue(SlabBlock.TYPE, SlabType.TOP);
            // Codes 15 to 18 are right-way-up blackstone stairs facing south, north, east and
            // west; codes 26 to 29 repeat those facings upside down.
            case 15 -> stair(Blocks.POLISHED_BLACKSTONE_STAIRS, Direction.SOUTH, false);
            case 16 -> stair(Blocks.POLISHED_BLACKSTONE_STAIRS, Direction.NORTH, false);
            case 17 -> stair(Blocks.POLISHED_BLACKSTONE_STAIRS, Direction.EAST, false);
            case 18 -> stair(Blocks.POLISHED_BLACKSTONE_STAIRS, Direction.WEST, false);
            case 19 -> stair(Blocks.DEEPSLATE_TILE_STAIRS, Direction.SOUTH, false);
            case 20 -> Blocks.WAXED_OXIDIZED_CUT_COPPER.defaultBlockState();
            // Default chain state, upright along Y; code 22 lays it along X.
            case 21 -> Blocks.CHAIN.defaultBlockState();
            case 22 ->
                Blocks.CHAIN.defaultBlockState().setValue(RotatedPillarBlock.AXIS, Direction.Axis.X);
            case 24 -> Blocks.CHISELED_DEEPSLATE.defaultBlockState();
            case 25 -> Blocks.TUFF_BRICKS.defaultBlockState();
            case 26 -> stair(Blocks.POLISHED_BLACKSTONE_STAIRS, Direction.SOUTH, true);
            case 27 -> stair(Blocks.POLISHED_BLACKSTONE_STAIRS, Direction.NORTH, true);
            case 28 -> stair(Blocks.POLISHED_BLACKSTONE_STAIRS, Direction.EAST, true);
            case 29 -> stair(Blocks.POLISHED_BLACKSTONE_STAIRS, Direction.WEST, true);
            case 32 -> Blocks.POLISHED_BLACKSTONE_WALL.defaultBlockState();
            case 33 -> stair(Blocks.WAXED_OXIDIZED_CUT_COPPER_STAIRS, Direction.SOUTH, false);
            case 34 -> stair(Blocks.DEEPSLATE_TILE_STAIRS, Direction.WEST, false);
            case 35 -> stair(Blocks.WAXED_OXIDIZED_CUT_COPPER_STAIRS, Direction.WEST, false);
            case 36 -> Blocks.WATER.defaultBlockState();
            case 52 -> DoomstadtBlocks.BRONZE.get().defaultBlockState();
            case 54 -> DoomstadtBlocks.RUNE_BAND.get().defaultBlockState();
            case 56 -> DoomstadtBlocks.RELIEF.get().defaultBlockState();
            case 40 -> DoomstadtBlocks.FLOOR.get().defaultBlockState();
            case 43 -> DoomstadtBlocks.FLOOR_NODE.get().defaultBlockState();
            // Floor line runs along X for code 41 and along Z for code 42.
            case 41 ->
                DoomstadtBlocks.FLOOR_LINE.get().defaultBlockState().setValue(RotatedPillarBlock.AXIS, Direction.Axis.X);
            case 42 ->
                DoomstadtBlocks.FLOOR_LINE.get().defaultBlockState().setValue(RotatedPillarBlock.AXIS, Direction.Axis.Z);
            case 51 -> DoomstadtBlocks.RADIAL.get().defaultBlockState();
            case 53 -> DoomstadtBlocks.THRONE.get().defaultBlockState();
            case 57 -> DoomstadtBlocks.THRONE_TRIM.get().defaultBlockState();
            // All three throne parts at codes 58, 59 and 37 face north.
            case 58 -> DoomstadtBlocks.THRONE_SEAT.get().defaultBlockState()
                .setValue(HorizontalDirectionalBlock.FACING, Direction.NORTH);
            case 59 -> DoomstadtBlocks.THRONE_BACK.get().defaultBlockState()
                .setValue(HorizontalDirectionalBlock.FACING, Direction.NORTH);
            case 37 -> DoomstadtBlocks.THRONE_CREST.get().defaultBlockState()
                .setValue(HorizontalDirectionalBlock.FACING, Direction.NORTH);
            case 44 -> DoomstadtBlocks.RING_EMERALD.get().defaultBlockState();
            // Inlay blocks come in pairs, with the next code setting LIT; codes 44/45, 46/47 and
            // 49/50 follow this pattern, while code 48 has only an unlit form.
            case 45 -> DoomstadtBlocks.RING_EMERALD.get().defaultBlockState().setValue(DoomstadtBlocks.Inlay.LIT, true);
            case 46 -> DoomstadtBlocks.RING_GOLD.get().defaultBlockState();
            case 47 -> DoomstadtBlocks.RING_GOLD.get().defaultBlockState().setValue(DoomstadtBlocks.Inlay.LIT, true);
            case 48 -> DoomstadtBlocks.RING_GREEN.get().defaultBlockState();
            case 49 -> DoomstadtBlocks.FISSURE.get().defaultBlockState();
            case 50 -> DoomstadtBlocks.FISSURE.get().defaultBlockState().setValue(DoomstadtBlocks.Inlay.LIT, true);
            case 55 -> DoomstadtBlocks.SCONCE.get().defaultBlockState();
            case 90 -> Blocks.STONE.defaultBlockState();
            case 92 -> Blocks.ANDESITE.defaultBlockState();
            case 93 -> Blocks.TUFF.defaultBlockState();
            case 94 -> Blocks.COARSE_DIRT.defaultBlockState();
            case 95 -> Blocks.PODZOL.defaultBlockState();
            case 96 -> Blocks.GRASS_BLOCK.defaultBlockState();
            case 97 -> Blocks.GRAVEL.defaultBlockState();
            case 98 -> Blocks.DEEPSLATE.defaultBlockState();
            case 99 -> Blocks.SPRUCE_LOG.defaultBlockState();
            // PERSISTENT is set so the placed leaves do not decay when no log is nearby.
            case 100 -> Blocks.SPRUCE_LEAVES.defaultBlockState().setValue(LeavesBlock.PERSISTENT, true);
            case 101 -> Blocks.SNOW_BLOCK.defaultBlockState();
            // Unlisted codes such as 23, 38 and 39 have no block and leave their table slot null.
            default -> null;
        };
    }
}
