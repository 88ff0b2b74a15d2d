/*
 * Turns each CivMat constant into a concrete Minecraft BlockState, building the full lookup table
 * on the first request and serving every later call from it. get fills an array indexed by ordinal
 * by calling make once per constant, and make chooses a default state or sets one property
 * (facing, lit, open, hanging or age) through small helpers. Because the whole table is built at
 * once, the first call to get, for any material, also calls CivRegistry.GLIMCAP_BLOCK.get(). The
 * class has no instances and no state besides the cached array.
 */
package com.melmelix.space.civ;

import com.melmelix.space.civ.gen.CivMat;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.CopperBulbBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.RedstoneLampBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;

public final class CivBlocks {
    /**
     * Holds the finished table indexed by CivMat ordinal, or null before the first get; it is
     * volatile so a thread that reads a non-null reference also sees the array contents written
     * before it was published.
     */
    private static volatile BlockState[] cache;
    private CivBlocks() {}

    public static BlockState get(CivMat mat) {
        // Reads the field once into a local so the null check and the lookup use the same array
        // even if another thread publishes a table meanwhile.
        BlockState[] c = cache;
        // Two threads can both see null here and each build a table; both are filled by the same
        // make calls, and the later write simply replaces the earlier one.
        if (c == null) {
            c = new BlockState[CivMat.values().length];
            // Assigns every slot, not just the requested one, so later calls never need to build
            // anything.
            for (CivMat m : CivMat.values()) {
                c[m.ordinal()] = make(m);
            }
            // Publishing only after the loop finishes keeps other threads from seeing a partly
            // filled array.
            cache = c;
        }
        // A null mat throws NullPointerException from ordinal().
        return c[mat.ordinal()];
    }

    /**
     * Builds a vanilla chest facing the given horizontal direction; CHEST_N through CHEST_W pass
     * NORTH, EAST, SOUTH and WEST.
     */
    private static BlockState chest(Direction facing) {
        return Blocks.CHEST.defaultBlockState()
                .setValue(ChestBlock.FACING, facing);
    }

    /**
     * Same pattern for a lectern, whose facing property is the shared horizontal FACING.
     */
    private static BlockState lectern(Direction facing) {
        return Blocks.LECTERN.defaultBlockState()
                .setValue(HorizontalDirectionalBlock.FACING, facing);
    }

    /**
     * Spruce stairs with only FACING changed, so every other stair property keeps its default
     * value.
     */
    private static BlockState stairs(Direction facing) {
        return Blocks.SPRUCE_STAIRS.defaultBlockState()
                .setValue(StairBlock.FACING, facing);
    }

    /**
     * Used for every material that needs no property beyond the block's default state.
     */
    private static BlockState plain(Block block) {
        return block.defaultBlockState();
    }

    /**
     * Maps one material to its state; the switch expression has no default, so adding a CivMat
     * constant without a case here fails to compile. The glimcap cases derive AGE from the ordinal
     * offset from GLIMCAP_0, so GLIMCAP_2 gives GLIMCAP_2.ordinal() minus GLIMCAP_0.ordinal(),
     * which is 2 only while the four constants stay declared in that order with nothing between
     * them.
     */
    private static BlockState make(CivMat m) {
        return switch (m) {

            /* air */
            case AIR             -> plain(Blocks.AIR);
            /* quartz / deepslate / calcite */
            case QUARTZ          -> plain(Blocks.QUARTZ_BLOCK);
            case SMOOTH_QUARTZ   -> plain(Blocks.SMOOTH_QUARTZ);
            case QUARTZ_PILLAR   -> plain(Blocks.QUARTZ_PILLAR);
            case QUARTZ_BRICKS   -> plain(Blocks.QUARTZ_BRICKS);
            case CHISELED_QUARTZ -> plain(Blocks.CHISELED_QUARTZ_BLOCK);
            case CALCITE         -> plain(Blocks.CALCITE);
            case POLISHED_DEEPSLATE  -> plain(Blocks.POLISHED_DEEPSLATE);
            case DEEPSLATE_TILES     -> plain(Blocks.DEEPSLATE_TILES);
            case CHISELED_DEEPSLATE  -> plain(Blocks.CHISELED_DEEPSLATE);
            case POLISHED_DIORITE    -> plain(Blocks.POLISHED_DIORITE);
            case SMOOTH_STONE        -> plain(Blocks.SMOOTH_STONE);
            case POLISHED_ANDESITE   -> plain(Blocks.POLISHED_ANDESITE);
            case AMETHYST        -> plain(Blocks.AMETHYST_BLOCK);
            case AMETHYST_CLUSTER-> plain(Blocks.AMETHYST_CLUSTER);
            case PURPUR_PILLAR   -> plain(Blocks.PURPUR_PILLAR);
            /* glass */
            case TINTED_GLASS    -> plain(Blocks.TINTED_GLASS);
            case LIGHT_BLUE_GLASS-> plain(Blocks.LIGHT_BLUE_STAINED_GLASS);
            case CYAN_GLASS      -> plain(Blocks.CYAN_STAINED_GLASS);
            case CYAN_PANE       -> plain(Blocks.CYAN_STAINED_GLASS_PANE);
            case WHITE_GLASS     -> plain(Blocks.WHITE_STAINED_GLASS);
            /* copper / iron / tech */
            case CUT_COPPER      -> plain(Blocks.WAXED_CUT_COPPER);
            case OXIDIZED_COPPER -> plain(Blocks.WAXED_OXIDIZED_COPPER);
            case COPPER_GRATE    -> plain(Blocks.WAXED_COPPER_GRATE);
            case IRON_BLOCK      -> plain(Blocks.IRON_BLOCK);
            case IRON_BARS       -> plain(Blocks.IRON_BARS);
            case CHAIN           -> plain(Blocks.CHAIN);
            case LIGHTNING_ROD   -> plain(Blocks.LIGHTNING_ROD);
            case END_ROD         -> plain(Blocks.END_ROD);
            case SEA_LANTERN     -> plain(Blocks.SEA_LANTERN);
            // LIT is set so the bulb gives light without first receiving a redstone pulse.
            case COPPER_BULB     -> Blocks.WAXED_COPPER_BULB.defaultBlockState()
                    .setValue(CopperBulbBlock.LIT, true);
            case DAYLIGHT_PANEL  -> plain(Blocks.DAYLIGHT_DETECTOR);
            case LODESTONE       -> plain(Blocks.LODESTONE);
            case OBSERVER        -> plain(Blocks.OBSERVER);
            case TARGET          -> plain(Blocks.TARGET);
            // The lamp is given LIT true instead of its unlit default.
            case REDSTONE_LAMP   -> Blocks.REDSTONE_LAMP.defaultBlockState()
                    .setValue(RedstoneLampBlock.LIT, true);
            case MUD_BRICKS      -> plain(Blocks.MUD_BRICKS);
            case PACKED_MUD      -> plain(Blocks.PACKED_MUD);
            case MUD             -> plain(Blocks.MUD);
            case TERRACOTTA      -> plain(Blocks.TERRACOTTA);
            case BROWN_TERRACOTTA-> plain(Blocks.BROWN_TERRACOTTA);
            case ORANGE_TERRACOTTA-> plain(Blocks.ORANGE_TERRACOTTA);
            case HAY             -> plain(Blocks.HAY_BLOCK);
            case MOSS            -> plain(Blocks.MOSS_BLOCK);
            case MOSS_CARPET     -> plain(Blocks.MOSS_CARPET);
            case COARSE_DIRT     -> plain(Blocks.COARSE_DIRT);
            case ROOTED_DIRT     -> plain(Blocks.ROOTED_DIRT);
            case COBBLE          -> plain(Blocks.COBBLESTONE);
            case MOSSY_COBBLE    -> plain(Blocks.MOSSY_COBBLESTONE);
            case SPRUCE_PLANKS   -> plain(Blocks.SPRUCE_PLANKS);
            case SPRUCE_LOG      -> plain(Blocks.SPRUCE_LOG);
            case SPRUCE_FENCE    -> plain(Blocks.SPRUCE_FENCE);
            case SPRUCE_SLAB     -> plain(Blocks.SPRUCE_SLAB);
            case SPRUCE_STAIRS_N -> stairs(Direction.NORTH);
            case SPRUCE_STAIRS_E -> stairs(Direction.EAST);
            case SPRUCE_STAIRS_S -> stairs(Direction.SOUTH);
            case SPRUCE_STAIRS_W -> stairs(Direction.WEST);
            // The trapdoor is placed open; its facing and half stay at their defaults.
            case SPRUCE_TRAPDOOR -> Blocks.SPRUCE_TRAPDOOR.defaultBlockState()
                    .setValue(TrapDoorBlock.OPEN, true);
            case DARK_OAK_PLANKS -> plain(Blocks.DARK_OAK_PLANKS);
            case PACKED_ICE      -> plain(Blocks.PACKED_ICE);
            case BLUE_ICE        -> plain(Blocks.BLUE_ICE);
            case ICE             -> plain(Blocks.ICE);
            case SNOW            -> plain(Blocks.SNOW_BLOCK);
            // Blocks.SNOW is the thin layer block, while SNOW above maps to the full SNOW_BLOCK.
            case SNOW_LAYER      -> plain(Blocks.SNOW);
            // FROSTED_STONE and POLISHED_DIORITE resolve to the same state.
            case FROSTED_STONE   -> plain(Blocks.POLISHED_DIORITE);
            case PRISMARINE      -> plain(Blocks.PRISMARINE);
            case DARK_PRISMARINE -> plain(Blocks.DARK_PRISMARINE);
            case SOUL_LANTERN    -> plain(Blocks.SOUL_LANTERN);
            // HANGING true selects the lantern form that hangs from the block above; LANTERN_HANG
            // below does the same for the ordinary lantern.
            case SOUL_LANTERN_HANG -> Blocks.SOUL_LANTERN.defaultBlockState()
                    .setValue(LanternBlock.HANGING, true);
            case WOOL_ORANGE     -> plain(Blocks.ORANGE_WOOL);
            case WOOL_BROWN      -> plain(Blocks.BROWN_WOOL);
            case WOOL_LIME       -> plain(Blocks.LIME_WOOL);
            case WOOL_CYAN       -> plain(Blocks.CYAN_WOOL);
            case WOOL_RED        -> plain(Blocks.RED_WOOL);
            case WOOL_WHITE      -> plain(Blocks.WHITE_WOOL);
            case CARPET_ORANGE   -> plain(Blocks.ORANGE_CARPET);
            case CARPET_BROWN    -> plain(Blocks.BROWN_CARPET);
            case CARPET_CYAN     -> plain(Blocks.CYAN_CARPET);
            case CARPET_RED      -> plain(Blocks.RED_CARPET);
            case BARREL          -> plain(Blocks.BARREL);
            case CHEST_N         -> chest(Direction.NORTH);
            case CHEST_E         -> chest(Direction.EAST);
            case CHEST_S         -> chest(Direction.SOUTH);
            case CHEST_W         -> chest(Direction.WEST);
            case CAMPFIRE        -> Blocks.CAMPFIRE.defaultBlockState()
                    .setValue(CampfireBlock.LIT, true);
            case LANTERN         -> plain(Blocks.LANTERN);
            case LANTERN_HANG    -> Blocks.LANTERN.defaultBlockState()
                    .setValue(LanternBlock.HANGING, true);
            case LECTERN_N       -> lectern(Direction.NORTH);
            case LECTERN_E       -> lectern(Direction.EAST);
            case LECTERN_S       -> lectern(Direction.SOUTH);
            case LECTERN_W       -> lectern(Direction.WEST);
            case CRAFTING_TABLE  -> plain(Blocks.CRAFTING_TABLE);
            case SMITHING_TABLE  -> plain(Blocks.SMITHING_TABLE);
            case CARTOGRAPHY     -> plain(Blocks.CARTOGRAPHY_TABLE);
            case COMPOSTER       -> plain(Blocks.COMPOSTER);
            case OAK_FENCE       -> plain(Blocks.OAK_FENCE);
            case OAK_PLANKS      -> plain(Blocks.OAK_PLANKS);
            case SCAFFOLD        -> plain(Blocks.SCAFFOLDING);
            // The default state of Blocks.WATER is a source block.
            case WATER           -> plain(Blocks.WATER);
            /* glimcap growth stages map to AGE 0..3 */
            case GLIMCAP_0, GLIMCAP_1, GLIMCAP_2, GLIMCAP_3 ->
                    CivRegistry.GLIMCAP_BLOCK.get().defaultBlockState()
                            .setValue(GlimcapBlock.AGE, m.ordinal() - CivMat.GLIMCAP_0.ordinal());

            case FARM_SOIL       -> plain(Blocks.FARMLAND);
            case GRAVEL          -> plain(Blocks.GRAVEL);
            case STONE_BRICKS    -> plain(Blocks.STONE_BRICKS);
            case ANDESITE_WALL   -> plain(Blocks.ANDESITE_WALL);
            case COBBLE_WALL     -> plain(Blocks.COBBLESTONE_WALL);
        };
    }
}
