/*
 * StorySet turns the integer palette codes of the story world into Minecraft block states, and it
 * is shared as one stateless singleton. at looks up the code that StoryPlan holds for a position
 * and passes it to block. block checks code ranges in a fixed order: codes below 140 go to
 * ArenaSet, codes 400 to 599 go to FinaleSet, and the rest are resolved by two local switch
 * tables. A code that neither table lists becomes air, so null comes back only where the plan
 * itself has no code. minY and maxY give the vertical band from 55 to 236.
 */
package com.melmelix.flashback.hellfire.story;

import com.melmelix.flashback.hellfire.ArenaSet;
import com.melmelix.flashback.hellfire.finale.FinaleSet;
import com.melmelix.flashback.sets.FlashbackSet;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.SlabType;

/**
 * The story world's blocks: maps {@link StoryPlan}'s palette codes to real
 * Minecraft states. Codes below 140 belong to {@link ArenaSet}, codes 400-599
 * to {@link FinaleSet}; everything else is resolved here.
 */
public final class StorySet implements FlashbackSet {

    /**
     * The single shared instance; the constructor is private, so callers go through this field or
     * the static block method.
     */
    public static final StorySet INSTANCE = new StorySet();
    private StorySet() {}

    /**
     * Math.min(58, 55) evaluates to 55, the lowest layer this set reports.
     */
    @Override public int minY() { return Math.min(58, 55); }
    /**
     * Math.max(132, 236) evaluates to 236, the highest layer this set reports.
     */
    @Override public int maxY() { return Math.max(132, 236); }

    /** The block the plan puts at a position, or null where the plan has no code (-1). */
    @Override public BlockState at(int x, int y, int z) {
        // StoryPlan supplies the raw palette code, with -1 marking a position that holds no block.
        final var code = StoryPlan.at(x, y, z);
        // Only -1 is turned into null; every other code, even an unknown one, goes through block
        // and comes back as a real state, often air, so callers can tell "no block planned" apart
        // from "planned air".
        return code == -1 ? null : block(code);
    }

    /**
     * The order NORTH, EAST, SOUTH, WEST matters: each four-code stair group indexes this array by
     * its offset from the group's first code.
     */
    private static final Direction[] OUT = {
            Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST };
    /**
     * The block must have a HORIZONTAL_FACING property, because setValue rejects a property the
     * state does not have with an IllegalArgumentException.
     */
    private static BlockState facing(final Block b, final Direction facing) {
        return b.defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, facing);
    }

    // The arena and finale ranges are delegated first; the 3xx codes have their own table.
    public static BlockState block(final int code) {
        // Negative codes also take this branch, so -1 reaches ArenaSet if a caller passes it to
        // block directly rather than through at.
        if (code < 140) return ArenaSet.block(code);
        // The finale range is tested before the general code >= 300 branch; without this order,
        // codes 400 to 599 would fall into the 3xx table and turn to air.
        if (code >= 400 && code < 600)
            return FinaleSet.block(code);
        // This branch catches 300 to 399 and everything from 600 up; only 300 to 308 and 320 to
        // 325 are listed, so 309 to 319, 326 to 399 and all codes of 600 or more give air.
        if (code >= 300) return switch (code) {
            // The default water state has level 0, which is a source block.
            case 300 -> Blocks.WATER.defaultBlockState();
            // The east and west connection flags are set in the state itself, so the bars describe
            // an east-west run; 302 is the north-south counterpart.
            case 301 -> Blocks.IRON_BARS.defaultBlockState()
                    .setValue(BlockStateProperties.EAST, true).setValue(BlockStateProperties.WEST, true);
            case 302 -> Blocks.IRON_BARS.defaultBlockState()
                    .setValue(BlockStateProperties.NORTH, true).setValue(BlockStateProperties.SOUTH, true);
            case 303 -> Blocks.MUD.defaultBlockState();
            // Trapdoors here sit in the upper half of their block space; facing and open keep
            // their defaults.
            case 304 -> Blocks.IRON_TRAPDOOR.defaultBlockState()
                    .setValue(BlockStateProperties.HALF, Half.TOP);
            case 305 -> Blocks.MOSSY_STONE_BRICKS.defaultBlockState();
            case 306 -> Blocks.SEA_LANTERN.defaultBlockState();
            case 307 -> Blocks.YELLOW_CONCRETE.defaultBlockState();
            case 308 -> Blocks.BLACK_CONCRETE_POWDER.defaultBlockState();
            case 320 -> Blocks.COBBLED_DEEPSLATE.defaultBlockState();
            case 321 -> Blocks.BROWN_TERRACOTTA.defaultBlockState();
            case 322 -> Blocks.CYAN_TERRACOTTA.defaultBlockState();
            case 323 -> Blocks.STONE_BRICKS.defaultBlockState();
            case 324 -> Blocks.POLISHED_ANDESITE.defaultBlockState();
            case 325 -> Blocks.POLISHED_DEEPSLATE.defaultBlockState();
            default -> Blocks.AIR.defaultBlockState();
        };
        // Codes 140 to 277 are all listed in this table, so only 278 to 299 reach the air default
        // below.
        return switch (code) {
            case 140 -> Blocks.GRAVEL.defaultBlockState();
            case 141 -> Blocks.COARSE_DIRT.defaultBlockState();
            case 142 -> Blocks.DEAD_BUSH.defaultBlockState();
            case 143 -> Blocks.SPRUCE_FENCE.defaultBlockState();
            // Chain axis X runs east-west; 145 and its aliases use Z, and 166 keeps the default
            // vertical Y axis.
            case 144 -> Blocks.CHAIN.defaultBlockState().setValue(BlockStateProperties.AXIS, Direction.Axis.X);
            // Three codes share one state, so several palette codes can map to the same block; the
            // same is true of white concrete (182, 201, 216, 228, 245, 267) and others, so a state
            // cannot be mapped back to one code.
            case 145, 197, 244 -> Blocks.CHAIN.defaultBlockState().setValue(BlockStateProperties.AXIS, Direction.Axis.Z);
            case 146 -> Blocks.STRIPPED_SPRUCE_LOG.defaultBlockState();
            case 147 -> Blocks.STRIPPED_SPRUCE_LOG.defaultBlockState().setValue(BlockStateProperties.AXIS, Direction.Axis.Z);
            case 148 -> Blocks.DARK_OAK_LOG.defaultBlockState();
            case 149 -> Blocks.TUFF.defaultBlockState();
            case 150 -> Blocks.TERRACOTTA.defaultBlockState();
            case 151 -> Blocks.SHORT_GRASS.defaultBlockState();
            case 152 -> Blocks.SMOOTH_STONE.defaultBlockState();
            case 153 -> Blocks.BRICKS.defaultBlockState();
            case 154 -> Blocks.LIGHT_GRAY_TERRACOTTA.defaultBlockState();
            case 155 -> Blocks.GRAY_CONCRETE.defaultBlockState();
            case 156 -> Blocks.IRON_TRAPDOOR.defaultBlockState().setValue(BlockStateProperties.HALF, Half.TOP);
            case 157 -> Blocks.SPRUCE_SLAB.defaultBlockState().setValue(BlockStateProperties.SLAB_TYPE, SlabType.TOP);
            // The anvil is rotated through the facing helper; the grindstone below is set with its
            // attach face on the floor instead.
            case 158 -> facing(Blocks.ANVIL, Direction.EAST);
            case 159 -> Blocks.GRINDSTONE.defaultBlockState().setValue(BlockStateProperties.ATTACH_FACE, AttachFace.FLOOR);
            case 160 -> Blocks.BIRCH_PLANKS.defaultBlockState();
            case 161 -> Blocks.LIGHTNING_ROD.defaultBlockState().setValue(BlockStateProperties.FACING, Direction.SOUTH);
            case 162 -> Blocks.SPRUCE_TRAPDOOR.defaultBlockState().setValue(BlockStateProperties.HALF, Half.TOP);
            case 163 -> Blocks.CAULDRON.defaultBlockState();
            case 164 -> Blocks.BLACK_WOOL.defaultBlockState();
            case 165 -> Blocks.END_ROD.defaultBlockState().setValue(BlockStateProperties.FACING, Direction.SOUTH);
            case 166 -> Blocks.CHAIN.defaultBlockState();
            case 167 -> Blocks.GRAY_CARPET.defaultBlockState();
            case 168, 215 -> Blocks.GLASS.defaultBlockState();
            case 169 -> Blocks.GRAY_WOOL.defaultBlockState();
            case 170 -> Blocks.SPRUCE_PLANKS.defaultBlockState();
            // Four stair codes in a row, one per outward direction.
            case 171, 172, 173, 174 -> facing(Blocks.SPRUCE_STAIRS, OUT[code - 171]);
            case 175 -> Blocks.RED_WOOL.defaultBlockState();
            case 176 -> Blocks.YELLOW_WOOL.defaultBlockState();
            case 177 -> Blocks.BLUE_WOOL.defaultBlockState();
            case 178 -> Blocks.WHITE_WOOL.defaultBlockState();
            case 179 -> Blocks.STRIPPED_OAK_LOG.defaultBlockState();
            case 180 -> Blocks.REDSTONE_LAMP.defaultBlockState().setValue(BlockStateProperties.LIT, true);
            case 181 -> Blocks.LIGHT_GRAY_CONCRETE.defaultBlockState();
            case 182, 201 -> Blocks.WHITE_CONCRETE.defaultBlockState();
            case 183 -> Blocks.LIGHT_BLUE_STAINED_GLASS.defaultBlockState();
            case 184 -> Blocks.GRAY_CONCRETE.defaultBlockState();
            case 185 -> Blocks.PEARLESCENT_FROGLIGHT.defaultBlockState();
            case 186, 238 -> Blocks.SEA_LANTERN.defaultBlockState();
            case 187 -> Blocks.OCHRE_FROGLIGHT.defaultBlockState();
            // The same offset scheme as the spruce stairs: 188 gives NORTH, 190 gives OUT[2] =
            // SOUTH, and 191 gives WEST.
            case 188, 189, 190, 191 -> facing(Blocks.DARK_PRISMARINE_STAIRS, OUT[code - 188]);
            // Worked case: 195 - 192 = 3, and OUT[3] is WEST.
            case 192, 193, 194, 195 -> facing(Blocks.QUARTZ_STAIRS, OUT[code - 192]);
            case 196 -> Blocks.SMOOTH_QUARTZ.defaultBlockState();
            case 198 -> Blocks.VERDANT_FROGLIGHT.defaultBlockState();
            case 199 -> Blocks.BLACK_STAINED_GLASS.defaultBlockState();
            case 200 -> Blocks.BLACK_CONCRETE.defaultBlockState();
            case 202 -> Blocks.LIGHT_GRAY_CONCRETE.defaultBlockState();
            case 203 -> Blocks.BRICKS.defaultBlockState();
            case 204 -> Blocks.SMOOTH_STONE.defaultBlockState();
            case 205 -> Blocks.ANDESITE.defaultBlockState();
            case 206 -> Blocks.IRON_TRAPDOOR.defaultBlockState().setValue(BlockStateProperties.HALF, Half.TOP);
            case 207 -> Blocks.WHITE_CARPET.defaultBlockState();
            case 208 -> Blocks.LIGHT_GRAY_CARPET.defaultBlockState();
            case 209 -> facing(Blocks.DARK_OAK_STAIRS, Direction.SOUTH);
            // The trapdoor's facing is set by the helper before it is flagged open; 211 is the
            // west-facing twin.
            case 210 -> facing(Blocks.DARK_OAK_TRAPDOOR, Direction.EAST).setValue(BlockStateProperties.OPEN, true);
            case 211 -> facing(Blocks.DARK_OAK_TRAPDOOR, Direction.WEST).setValue(BlockStateProperties.OPEN, true);
            case 212 -> Blocks.BLACK_CONCRETE.defaultBlockState();
            case 213 -> Blocks.STRIPPED_OAK_WOOD.defaultBlockState();
            case 214 -> Blocks.LIGHTNING_ROD.defaultBlockState().setValue(BlockStateProperties.FACING, Direction.EAST);
            case 216 -> Blocks.WHITE_CONCRETE.defaultBlockState();
            case 217 -> Blocks.SMOOTH_QUARTZ_SLAB.defaultBlockState().setValue(BlockStateProperties.SLAB_TYPE, SlabType.TOP);
            case 218 -> Blocks.CAULDRON.defaultBlockState();
            case 219 -> Blocks.BROWN_CARPET.defaultBlockState();
            case 220 -> Blocks.YELLOW_TERRACOTTA.defaultBlockState();
            case 221 -> Blocks.DARK_OAK_PLANKS.defaultBlockState();
            // Doors: 222/223 face south, 236/237 north; 222/236 are the lower halves.
            case 222, 223, 236, 237 -> facing(Blocks.DARK_OAK_DOOR,
                    code != 222 && code != 223 ? Direction.NORTH : Direction.SOUTH)
                    .setValue(BlockStateProperties.DOUBLE_BLOCK_HALF,
                    code != 222 && code != 236 ? DoubleBlockHalf.UPPER : DoubleBlockHalf.LOWER);
            case 224 -> Blocks.DIRT_PATH.defaultBlockState();
            case 225 -> Blocks.POLISHED_BLACKSTONE_WALL.defaultBlockState();
            case 226 -> Blocks.RED_WOOL.defaultBlockState();
            case 227 -> Blocks.WHITE_WOOL.defaultBlockState();
            case 228 -> Blocks.WHITE_CONCRETE.defaultBlockState();
            case 229 -> Blocks.RED_CONCRETE.defaultBlockState();
            case 230 -> Blocks.REDSTONE_LAMP.defaultBlockState().setValue(BlockStateProperties.LIT, true);
            // Light blocks give fixed brightness levels, 7 here and 11 for code 232.
            case 231 -> Blocks.LIGHT.defaultBlockState().setValue(LightBlock.LEVEL, 7);
            case 232 -> Blocks.LIGHT.defaultBlockState().setValue(LightBlock.LEVEL, 11);
            case 233 -> Blocks.OAK_LOG.defaultBlockState();
            // PERSISTENT is set so that Minecraft does not let these leaves decay, even though no
            // log is required near them; code 263 does the same for azalea leaves.
            case 234 -> Blocks.OAK_LEAVES.defaultBlockState().setValue(BlockStateProperties.PERSISTENT, true);
            case 235 -> Blocks.IRON_BARS.defaultBlockState();
            case 239 -> Blocks.WHITE_WOOL.defaultBlockState();
            case 240 -> Blocks.SPRUCE_FENCE.defaultBlockState();
            case 241 -> Blocks.LANTERN.defaultBlockState();
            case 242 -> Blocks.SMITHING_TABLE.defaultBlockState();
            case 243 -> Blocks.LANTERN.defaultBlockState().setValue(BlockStateProperties.HANGING, true);
            case 245 -> Blocks.WHITE_CONCRETE.defaultBlockState();
            case 246 -> Blocks.POLISHED_BLACKSTONE.defaultBlockState();
            case 247 -> Blocks.LIGHT_BLUE_STAINED_GLASS_PANE.defaultBlockState()
                    .setValue(BlockStateProperties.EAST, true).setValue(BlockStateProperties.WEST, true);
            case 248 -> Blocks.RED_CONCRETE.defaultBlockState();
            case 249 -> Blocks.BLACK_CONCRETE.defaultBlockState();
            case 250 -> facing(Blocks.BLAST_FURNACE, Direction.WEST);
            case 251 -> Blocks.RED_TERRACOTTA.defaultBlockState();
            case 252 -> Blocks.RED_CANDLE.defaultBlockState();
            case 253 -> Blocks.YELLOW_CONCRETE.defaultBlockState();
            case 254 -> Blocks.CYAN_STAINED_GLASS.defaultBlockState();
            case 255 -> Blocks.GRAY_STAINED_GLASS.defaultBlockState();
            case 256 -> Blocks.BLUE_STAINED_GLASS.defaultBlockState();
            case 257 -> Blocks.MAGENTA_CONCRETE.defaultBlockState();
            case 258 -> Blocks.BLUE_CONCRETE.defaultBlockState();
            case 259 -> Blocks.ORANGE_CONCRETE.defaultBlockState();
            case 260 -> Blocks.BLACK_CONCRETE.defaultBlockState();
            case 261 -> Blocks.SMOOTH_QUARTZ.defaultBlockState();
            case 262 -> Blocks.IRON_BLOCK.defaultBlockState();
            case 263 -> Blocks.AZALEA_LEAVES.defaultBlockState().setValue(BlockStateProperties.PERSISTENT, true);
            case 264 -> Blocks.STONE_BRICK_WALL.defaultBlockState();
            case 265 -> Blocks.SPRUCE_SLAB.defaultBlockState();
            case 266 -> Blocks.SMOOTH_STONE.defaultBlockState();
            case 267 -> Blocks.WHITE_CONCRETE.defaultBlockState();
            case 268 -> Blocks.REDSTONE_LAMP.defaultBlockState().setValue(BlockStateProperties.LIT, true);
            // This is the only trapdoor state that sets all three of half, facing and open; 156,
            // 206 and 304 set only the upper half.
            case 269 -> Blocks.IRON_TRAPDOOR.defaultBlockState()
                    .setValue(BlockStateProperties.HALF, Half.TOP)
                    .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH)
                    .setValue(BlockStateProperties.OPEN, true);
            // The same state as code 144, a chain along the X axis, under a second code.
            case 270 -> Blocks.CHAIN.defaultBlockState()
                    .setValue(BlockStateProperties.AXIS, Direction.Axis.X);
            case 271 -> Blocks.NETHER_BRICKS.defaultBlockState();
            case 272 -> Blocks.BARREL.defaultBlockState();
            case 273 -> Blocks.DARK_OAK_SLAB.defaultBlockState().setValue(BlockStateProperties.SLAB_TYPE, SlabType.TOP);
            case 274 -> facing(Blocks.DARK_OAK_STAIRS, Direction.WEST);
            case 275 -> Blocks.LIGHT_BLUE_STAINED_GLASS_PANE.defaultBlockState()
                    .setValue(BlockStateProperties.NORTH, true).setValue(BlockStateProperties.SOUTH, true);
            case 276 -> Blocks.IRON_BARS.defaultBlockState()
                    .setValue(BlockStateProperties.EAST, true).setValue(BlockStateProperties.WEST, true);
            case 277 -> Blocks.IRON_BARS.defaultBlockState()
                    .setValue(BlockStateProperties.NORTH, true).setValue(BlockStateProperties.SOUTH, true);
            // Reached only by codes 278 to 299 in this range, which turn into air.
            default -> Blocks.AIR.defaultBlockState();
        };
    }
}
