/*
 * Turns each Mat palette constant into the concrete BlockState a generator places, mixing vanilla
 * blocks with registered blocks from ModBlocks. The public get is the entry point: on first use it
 * calls build, which runs map once for every constant and stores the results in an array indexed
 * by ordinal, so later calls are plain array reads. map is one exhaustive switch, and oriented or
 * configured variants such as stairs, beds, chests, banners, furnaces, lecterns, shelves and logs
 * go through small helpers. Each helper starts from a block's default state and sets FACING, AXIS,
 * PART, LIT or slot properties on it.
 */
package com.melmelix.world.asgard;

import com.melmelix.asgardforge.UruAnvilBlock;
import com.melmelix.registry.ModBlocks;
import com.melmelix.world.asgard.gen.Mat;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.BlastFurnaceBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CandleBlock;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.ChiseledBookShelfBlock;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.FarmBlock;
import net.minecraft.world.level.block.FurnaceBlock;
import net.minecraft.world.level.block.GrindstoneBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.LayeredCauldronBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.LecternBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.WallBannerBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.SlabType;

/**
 * Maps each palette {@link Mat} to a {@link BlockState}, built lazily once and cached. Asgard uses
 * its own custom blocks where they exist ({@link ModBlocks}): cream sandstone → Asgardian stone,
 * paved floors → Asgardian tile, gold block → Radiant Gold, glass → Asgardian window, lamps →
 * Asgardian lamp, the keystone → the Himinbjörg keystone, and so on.
 */
public final class AsgardBlocks {
    /**
     * Holds only static lookups, so there are no instances.
     */
    private AsgardBlocks() {}

    /**
     * Null until the first get call, then a full table with one entry per Mat constant; volatile
     * so a thread that sees the reference also sees every slot filled before it was assigned.
     */
    private static volatile BlockState[] states;

    /**
     * Returns the cached state for m; a null m fails with a NullPointerException at ordinal().
     * Because the table is built once, the ModBlocks.get() results it holds are the ones returned
     * at that first call, and they are never refreshed.
     */
    public static BlockState get(Mat m) {
        // Reads the volatile field once into a local so the check and the lookup use the same
        // array.
        BlockState[] s = states;
        // There is no lock: threads that arrive together before the first assignment may each
        // build their own table, and the last write wins; each build runs the same switch over the
        // same constants.
        if (s == null) {
            s = build();
            // Assigned only after build returns, so no thread can observe a partly filled array
            // through this field.
            states = s;
        }
        // Index by ordinal; e.g. AIR is the first constant, so it reads slot 0 if AIR is declared
        // first in Mat.
        return s[m.ordinal()];
    }

    /**
     * Allocates exactly Mat.values().length slots and fills each, so every ordinal that get can
     * produce has an entry.
     */
    private static BlockState[] build() {
        Mat[] all = Mat.values();
        BlockState[] s = new BlockState[all.length];
        for (Mat m : all) s[m.ordinal()] = map(m);
        return s;
    }

    /**
     * A switch expression over an enum with no default must cover every constant, so adding a Mat
     * constant without a case here stops compilation instead of leaving a null slot. setValue
     * throws IllegalArgumentException when the block lacks that property, so each block paired
     * with a property below must actually carry it.
     */
    private static BlockState map(Mat m) {
        return switch (m) {
            case AIR -> Blocks.AIR.defaultBlockState();
            case STONE -> Blocks.STONE.defaultBlockState();
            case DEEPSLATE -> Blocks.DEEPSLATE.defaultBlockState();
            case DIRT -> Blocks.DIRT.defaultBlockState();
            case GRASS -> Blocks.GRASS_BLOCK.defaultBlockState();
            case SAND -> Blocks.SAND.defaultBlockState();
            case GRAVEL -> Blocks.GRAVEL.defaultBlockState();
            case SNOW -> Blocks.SNOW_BLOCK.defaultBlockState();
            case WATER -> Blocks.WATER.defaultBlockState();
            case URU_ORE -> ModBlocks.URU_ORE.get().defaultBlockState();

            // CREAM and QUARTZ, further down, both resolve to the same Asgardian stone state.
            case CREAM -> ModBlocks.ASGARDIAN_STONE.get().defaultBlockState();
            case PAVING -> ModBlocks.ASGARDIAN_TILES.get().defaultBlockState();
            case GOLD -> ModBlocks.ASGARDIAN_GOLD.get().defaultBlockState();
            case GOLD_FLUTED -> ModBlocks.ASGARDIAN_GOLD_FLUTED.get().defaultBlockState();
            case GOLD_BLOCK -> ModBlocks.RADIANT_GOLD.get().defaultBlockState();
            case QUARTZ -> ModBlocks.ASGARDIAN_STONE.get().defaultBlockState();
            case GLASS -> ModBlocks.ASGARDIAN_WINDOW.get().defaultBlockState();
            case LIGHT -> ModBlocks.ASGARDIAN_LAMP.get().defaultBlockState();
            case SEA_LANTERN -> Blocks.SEA_LANTERN.defaultBlockState();
            case LANTERN -> Blocks.LANTERN.defaultBlockState();
            case BIFROST -> ModBlocks.BIFROST.get().defaultBlockState();
            case KEYSTONE -> ModBlocks.HIMINBJORG_KEYSTONE.get().defaultBlockState();
            case FALLS -> ModBlocks.COSMIC_FALLS.get().defaultBlockState();
            case MIST -> ModBlocks.COSMIC_MIST.get().defaultBlockState();
            case LOG -> Blocks.OAK_LOG.defaultBlockState();
            // PERSISTENT true keeps generated leaves from decaying, since they are not grown from
            // a tree whose logs the game tracks.
            case LEAVES -> Blocks.OAK_LEAVES.defaultBlockState()
                    .setValue(LeavesBlock.PERSISTENT, true);
            case BLOSSOM -> Blocks.FLOWERING_AZALEA_LEAVES.defaultBlockState()
                    .setValue(LeavesBlock.PERSISTENT, true);
            case PLANKS -> Blocks.OAK_PLANKS.defaultBlockState();
            case CAMPFIRE -> Blocks.CAMPFIRE.defaultBlockState();
            case RED_CARPET -> Blocks.RED_CARPET.defaultBlockState();

            case POPPY -> Blocks.POPPY.defaultBlockState();
            case DANDELION -> Blocks.DANDELION.defaultBlockState();
            case CORNFLOWER -> Blocks.CORNFLOWER.defaultBlockState();
            case LILY -> Blocks.LILY_OF_THE_VALLEY.defaultBlockState();
            case SHORT_GRASS -> Blocks.SHORT_GRASS.defaultBlockState();

            // A ladder needs a facing to know which neighbouring block it hangs on, hence one
            // constant per horizontal direction.
            case LADDER_N -> Blocks.LADDER.defaultBlockState()
                    .setValue(LadderBlock.FACING, Direction.NORTH);
            case LADDER_E -> Blocks.LADDER.defaultBlockState()
                    .setValue(LadderBlock.FACING, Direction.EAST);
            case LADDER_S -> Blocks.LADDER.defaultBlockState()
                    .setValue(LadderBlock.FACING, Direction.SOUTH);
            case LADDER_W -> Blocks.LADDER.defaultBlockState()
                    .setValue(LadderBlock.FACING, Direction.WEST);
            // Only FACING is set; half and shape stay at the stair block's defaults.
            case STAIRS_N -> Blocks.SMOOTH_SANDSTONE_STAIRS.defaultBlockState()
                    .setValue(StairBlock.FACING, Direction.NORTH);
            case STAIRS_E -> Blocks.SMOOTH_SANDSTONE_STAIRS.defaultBlockState()
                    .setValue(StairBlock.FACING, Direction.EAST);
            case STAIRS_S -> Blocks.SMOOTH_SANDSTONE_STAIRS.defaultBlockState()
                    .setValue(StairBlock.FACING, Direction.SOUTH);
            case STAIRS_W -> Blocks.SMOOTH_SANDSTONE_STAIRS.defaultBlockState()
                    .setValue(StairBlock.FACING, Direction.WEST);
            // STEP is a full block of the stair material, and STEP_SLAB is its default slab state.
            case STEP -> Blocks.SMOOTH_SANDSTONE.defaultBlockState();
            case STEP_SLAB -> Blocks.SMOOTH_SANDSTONE_SLAB.defaultBlockState();
            // sandstone wall stands in for the railing
            case RAIL -> Blocks.SANDSTONE_WALL.defaultBlockState();
            case COBBLE -> Blocks.COBBLESTONE.defaultBlockState();
            case MOSSY_COBBLE -> Blocks.MOSSY_COBBLESTONE.defaultBlockState();
            case STONE_BRICKS -> Blocks.STONE_BRICKS.defaultBlockState();
            case SMOOTH_STONE -> Blocks.SMOOTH_STONE.defaultBlockState();
            case PATH -> Blocks.DIRT_PATH.defaultBlockState();

            case SPRUCE_LOG -> Blocks.SPRUCE_LOG.defaultBlockState();
            case SPRUCE_PLANKS -> Blocks.SPRUCE_PLANKS.defaultBlockState();
            case DARK_PLANKS -> Blocks.DARK_OAK_PLANKS.defaultBlockState();
            case STRIPPED_LOG -> Blocks.STRIPPED_SPRUCE_LOG.defaultBlockState();
            // Roofs use dark oak stairs through roof(), unlike the sandstone STAIRS_* cases above.
            case ROOF_N -> roof(Direction.NORTH);
            case ROOF_E -> roof(Direction.EAST);
            case ROOF_S -> roof(Direction.SOUTH);
            case ROOF_W -> roof(Direction.WEST);
            case ROOF_SLAB -> Blocks.DARK_OAK_SLAB.defaultBlockState();
            case WINDOW -> Blocks.GLASS.defaultBlockState();
            // Moisture 7 is the top of the 0 to 7 range, so the farmland starts fully hydrated.
            case FARMLAND -> Blocks.FARMLAND.defaultBlockState().setValue(FarmBlock.MOISTURE, 7);
            // getStateForAge picks the crop's growth stage; 7 is the last stage for wheat, carrots
            // and potatoes, so these generate fully grown.
            case WHEAT -> ((CropBlock) Blocks.WHEAT).getStateForAge(7);
            case CARROTS -> ((CropBlock) Blocks.CARROTS).getStateForAge(7);
            case POTATOES -> ((CropBlock) Blocks.POTATOES).getStateForAge(7);
            // Beetroots stop at age 3 rather than 7, so 3 is their fully grown stage.
            case BEETROOTS -> ((CropBlock) Blocks.BEETROOTS).getStateForAge(3);
            case HAY -> Blocks.HAY_BLOCK.defaultBlockState();
            case FENCE -> Blocks.SPRUCE_FENCE.defaultBlockState();
            case TARGET -> Blocks.TARGET.defaultBlockState();
            case CRAFTING -> Blocks.CRAFTING_TABLE.defaultBlockState();
            case ANVIL -> Blocks.ANVIL.defaultBlockState();
            // FURNACE keeps the block's default facing and only turns LIT on; the E, S and W
            // variants go through furnace(), which sets both.
            case FURNACE -> Blocks.FURNACE.defaultBlockState().setValue(FurnaceBlock.LIT, true);
            case FURNACE_E -> furnace(Blocks.FURNACE, Direction.EAST);
            case FURNACE_S -> furnace(Blocks.FURNACE, Direction.SOUTH);
            case FURNACE_W -> furnace(Blocks.FURNACE, Direction.WEST);
            case BLAST_FURNACE -> Blocks.BLAST_FURNACE.defaultBlockState()
                    .setValue(BlastFurnaceBlock.LIT, true);
            // furnace() accepts the blast furnace as well, since both blocks share
            // AbstractFurnaceBlock's FACING and LIT properties.
            case BLAST_FURNACE_S -> furnace(Blocks.BLAST_FURNACE, Direction.SOUTH);
            case SMITHING -> Blocks.SMITHING_TABLE.defaultBlockState();
            // Setting FACE to FLOOR makes the grindstone stand on the block beneath it rather than
            // hang from a wall.
            case GRINDSTONE -> Blocks.GRINDSTONE.defaultBlockState().setValue(GrindstoneBlock.FACE,
                    AttachFace.FLOOR);
            case BARREL -> Blocks.BARREL.defaultBlockState();
            case COMPOSTER -> Blocks.COMPOSTER.defaultBlockState();
            // Level 3 is the highest water level a cauldron can hold.
            case CAULDRON -> Blocks.WATER_CAULDRON.defaultBlockState()
                    .setValue(LayeredCauldronBlock.LEVEL, 3);
            case MAGMA -> Blocks.MAGMA_BLOCK.defaultBlockState();
            case WOOL_RED -> Blocks.RED_WOOL.defaultBlockState();
            case WOOL_BLUE -> Blocks.BLUE_WOOL.defaultBlockState();
            case WOOL_YELLOW -> Blocks.YELLOW_WOOL.defaultBlockState();
            case WOOL_WHITE -> Blocks.WHITE_WOOL.defaultBlockState();
            case WOOL_GREEN -> Blocks.GREEN_WOOL.defaultBlockState();
            case DARK_LOG -> Blocks.DARK_OAK_LOG.defaultBlockState();
            // Beams are dark oak logs lying along the X or Z axis; BEAM_X and BEAM_Z give the same
            // states as Q_DARK_LOG_X and Q_DARK_LOG_Z below.
            case BEAM_X -> Blocks.DARK_OAK_LOG.defaultBlockState()
                    .setValue(RotatedPillarBlock.AXIS, Direction.Axis.X);
            case BEAM_Z -> Blocks.DARK_OAK_LOG.defaultBlockState()
                    .setValue(RotatedPillarBlock.AXIS, Direction.Axis.Z);
            // Three lit candles in one block; CANDLES counts from 1 up to 4.
            case CANDLES -> Blocks.WHITE_CANDLE.defaultBlockState().setValue(CandleBlock.CANDLES, 3)
                    .setValue(CandleBlock.LIT, true);
            case CAKE -> Blocks.CAKE.defaultBlockState();
            case CARPET_BLUE -> Blocks.BLUE_CARPET.defaultBlockState();
            case CARPET_GOLD -> Blocks.YELLOW_CARPET.defaultBlockState();
            case BOOKSHELF -> Blocks.BOOKSHELF.defaultBlockState();
            // Each bed takes two constants, one per half, and both must be placed: the head half
            // goes one block from the foot in the FACING direction, so BED_HEAD_N sits directly
            // north of BED_FOOT_N.
            case BED_HEAD_N -> bed(Direction.NORTH, true);
            case BED_FOOT_N -> bed(Direction.NORTH, false);
            case BED_HEAD_S -> bed(Direction.SOUTH, true);
            case BED_FOOT_S -> bed(Direction.SOUTH, false);
            // HANGING true draws the lantern suspended from the block above instead of resting on
            // the one below.
            case HANGING_LANTERN -> Blocks.LANTERN.defaultBlockState()
                    .setValue(LanternBlock.HANGING, true);
            case CHAIN -> Blocks.CHAIN.defaultBlockState();
            case POLISHED_STONE -> Blocks.POLISHED_DIORITE.defaultBlockState();
            // A wall banner hangs on the block opposite its FACING, so BANNER_RED faces south from
            // a wall on its north side.
            case BANNER_RED -> Blocks.RED_WALL_BANNER.defaultBlockState()
                    .setValue(WallBannerBlock.FACING, Direction.SOUTH);
            case BANNER_RED_N -> Blocks.RED_WALL_BANNER.defaultBlockState()
                    .setValue(WallBannerBlock.FACING, Direction.NORTH);
            // Axis Y is an upright log; the X and Z variants lie on their side.
            case Q_DARK_LOG -> log(Blocks.DARK_OAK_LOG, Direction.Axis.Y);
            case Q_DARK_LOG_X -> log(Blocks.DARK_OAK_LOG, Direction.Axis.X);
            case Q_DARK_LOG_Z -> log(Blocks.DARK_OAK_LOG, Direction.Axis.Z);
            case Q_SPRUCE_LOG_X -> log(Blocks.SPRUCE_LOG, Direction.Axis.X);
            case Q_SPRUCE_LOG_Z -> log(Blocks.SPRUCE_LOG, Direction.Axis.Z);
            case Q_STRIPPED_DARK -> Blocks.STRIPPED_DARK_OAK_LOG.defaultBlockState();
            // Only FACING is set, so each chest keeps the default single-chest type.
            case Q_CHEST_N -> chest(Direction.NORTH);
            case Q_CHEST_E -> chest(Direction.EAST);
            case Q_CHEST_S -> chest(Direction.SOUTH);
            case Q_CHEST_W -> chest(Direction.WEST);
            case Q_BED_HEAD_E -> blueBed(Direction.EAST, true);
            case Q_BED_FOOT_E -> blueBed(Direction.EAST, false);
            case Q_BED_HEAD_W -> blueBed(Direction.WEST, true);
            case Q_BED_FOOT_W -> blueBed(Direction.WEST, false);
            case Q_BANNER_BLUE_N -> banner(Blocks.BLUE_WALL_BANNER, Direction.NORTH);
            case Q_BANNER_BLUE_E -> banner(Blocks.BLUE_WALL_BANNER, Direction.EAST);
            case Q_BANNER_BLUE_S -> banner(Blocks.BLUE_WALL_BANNER, Direction.SOUTH);
            case Q_BANNER_BLUE_W -> banner(Blocks.BLUE_WALL_BANNER, Direction.WEST);
            case Q_BANNER_GREEN_N -> banner(Blocks.GREEN_WALL_BANNER, Direction.NORTH);
            case Q_BANNER_GREEN_E -> banner(Blocks.GREEN_WALL_BANNER, Direction.EAST);
            case Q_BANNER_GREEN_S -> banner(Blocks.GREEN_WALL_BANNER, Direction.SOUTH);
            case Q_BANNER_GREEN_W -> banner(Blocks.GREEN_WALL_BANNER, Direction.WEST);
            case Q_CARPET_GREEN -> Blocks.GREEN_CARPET.defaultBlockState();
            // URU_BRICKS, FORGE_FIRE, URU_ANVIL, FORGE_RUNE, MYSTIC_FIRE, CELESTIAL and NEBULA are
            // resolved from ModBlocks on the first get call, like the other registry cases.
            case URU_BRICKS -> ModBlocks.URU_BRICKS.get().defaultBlockState();
            case FORGE_FIRE -> ModBlocks.FORGE_FIRE.get().defaultBlockState();
            // The uru anvil is always placed facing north, using the FACING property declared on
            // UruAnvilBlock.
            case URU_ANVIL -> ModBlocks.URU_ANVIL.get().defaultBlockState()
                    .setValue(UruAnvilBlock.FACING, Direction.NORTH);
            case COAL_BLOCK -> Blocks.COAL_BLOCK.defaultBlockState();
            case LAVA_CAULDRON -> Blocks.LAVA_CAULDRON.defaultBlockState();

            case DEEPSLATE_BRICKS -> Blocks.DEEPSLATE_BRICKS.defaultBlockState();
            case DEEPSLATE_TILES -> Blocks.DEEPSLATE_TILES.defaultBlockState();
            case POLISHED_DEEPSLATE -> Blocks.POLISHED_DEEPSLATE.defaultBlockState();
            case CHISELED_DEEPSLATE -> Blocks.CHISELED_DEEPSLATE.defaultBlockState();
            // A TOP slab fills the upper half of its block space, leaving the lower half open.
            case SPOUT -> Blocks.POLISHED_DEEPSLATE_SLAB.defaultBlockState()
                    .setValue(SlabBlock.TYPE, SlabType.TOP);
            case FORGE_RUNE -> ModBlocks.FORGE_RUNE.get().defaultBlockState();
            case MYSTIC_FIRE -> ModBlocks.MYSTIC_FIRE.get().defaultBlockState();
            case BLACK_GLASS -> Blocks.BLACK_STAINED_GLASS.defaultBlockState();
            case BLUE_GLASS -> Blocks.LIGHT_BLUE_STAINED_GLASS.defaultBlockState();
            // Unlike the plain LANTERN case, the soul lantern is set to hang from the block above.
            case SOUL_LANTERN -> Blocks.SOUL_LANTERN.defaultBlockState()
                    .setValue(LanternBlock.HANGING, true);
            case SOUL_SOIL -> Blocks.SOUL_SOIL.defaultBlockState();
            case SOUL_FIRE -> Blocks.SOUL_FIRE.defaultBlockState();
            case SOUL_CAMPFIRE -> Blocks.SOUL_CAMPFIRE.defaultBlockState();
            case AMETHYST -> Blocks.AMETHYST_BLOCK.defaultBlockState();
            case AMETHYST_CLUSTER -> Blocks.AMETHYST_CLUSTER.defaultBlockState();
            case BLACKSTONE -> Blocks.BLACKSTONE.defaultBlockState();
            case POLISHED_BLACKSTONE -> Blocks.POLISHED_BLACKSTONE.defaultBlockState();
            case BLACKSTONE_BRICKS -> Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState();
            case CHISELED_BLACKSTONE -> Blocks.CHISELED_POLISHED_BLACKSTONE.defaultBlockState();
            case GILDED_BLACKSTONE -> Blocks.GILDED_BLACKSTONE.defaultBlockState();
            // DARK_STAIRS_S sits apart from the other dark stair facings, which appear further
            // down.
            case DARK_STAIRS_S -> Blocks.POLISHED_BLACKSTONE_BRICK_STAIRS.defaultBlockState()
                    .setValue(StairBlock.FACING, Direction.SOUTH);
            case DARK_RAIL -> Blocks.POLISHED_BLACKSTONE_WALL.defaultBlockState();
            case POLISHED_TUFF -> Blocks.POLISHED_TUFF.defaultBlockState();
            case CHISELED_TUFF -> Blocks.CHISELED_TUFF.defaultBlockState();
            case TUFF_BRICKS -> Blocks.TUFF_BRICKS.defaultBlockState();
            case WHITE_CONCRETE -> Blocks.WHITE_CONCRETE.defaultBlockState();
            case BLACK_CONCRETE -> Blocks.BLACK_CONCRETE.defaultBlockState();
            case SMOOTH_SLAB -> Blocks.SMOOTH_STONE_SLAB.defaultBlockState();
            case BARS -> Blocks.IRON_BARS.defaultBlockState();
            case ENCHANTING -> Blocks.ENCHANTING_TABLE.defaultBlockState();
            case BREWING -> Blocks.BREWING_STAND.defaultBlockState();
            case CRYING_OBSIDIAN -> Blocks.CRYING_OBSIDIAN.defaultBlockState();
            case PURPLE_GLASS -> Blocks.PURPLE_STAINED_GLASS.defaultBlockState();
            case CARPET_PURPLE -> Blocks.PURPLE_CARPET.defaultBlockState();
            case END_ROD -> Blocks.END_ROD.defaultBlockState();
            // The MARBLE cases are built from quartz blocks.
            case MARBLE -> Blocks.SMOOTH_QUARTZ.defaultBlockState();
            case MARBLE_BRICKS -> Blocks.QUARTZ_BRICKS.defaultBlockState();
            case MARBLE_PILLAR -> Blocks.QUARTZ_PILLAR.defaultBlockState();
            case CHISELED_MARBLE -> Blocks.CHISELED_QUARTZ_BLOCK.defaultBlockState();
            case MARBLE_SLAB -> Blocks.SMOOTH_QUARTZ_SLAB.defaultBlockState();
            case GOLD_HEAP -> Blocks.GOLD_BLOCK.defaultBlockState();
            case RAW_GOLD -> Blocks.RAW_GOLD_BLOCK.defaultBlockState();
            case CELESTIAL -> ModBlocks.CELESTIAL_VAULT.get().defaultBlockState();
            case NEBULA -> ModBlocks.CELESTIAL_NEBULA.get().defaultBlockState();
            case FROG_OCHRE -> Blocks.OCHRE_FROGLIGHT.defaultBlockState();
            case FROG_PEARL -> Blocks.PEARLESCENT_FROGLIGHT.defaultBlockState();
            case FROG_VERDANT -> Blocks.VERDANT_FROGLIGHT.defaultBlockState();
            case GLOWSTONE -> Blocks.GLOWSTONE.defaultBlockState();
            case SHROOMLIGHT -> Blocks.SHROOMLIGHT.defaultBlockState();
            case OBSIDIAN -> Blocks.OBSIDIAN.defaultBlockState();
            case LECTERN_N -> lectern(Direction.NORTH);
            case LECTERN_E -> lectern(Direction.EAST);
            case LECTERN_S -> lectern(Direction.SOUTH);
            case LECTERN_W -> lectern(Direction.WEST);
            // SHELF_* produce chiseled bookshelves with every slot marked filled; see shelf().
            case SHELF_N -> shelf(Direction.NORTH);
            case SHELF_E -> shelf(Direction.EAST);
            case SHELF_S -> shelf(Direction.SOUTH);
            case SHELF_W -> shelf(Direction.WEST);
            case MARBLE_STAIRS_N -> Blocks.SMOOTH_QUARTZ_STAIRS.defaultBlockState()
                    .setValue(StairBlock.FACING, Direction.NORTH);
            case MARBLE_STAIRS_E -> Blocks.SMOOTH_QUARTZ_STAIRS.defaultBlockState()
                    .setValue(StairBlock.FACING, Direction.EAST);
            case MARBLE_STAIRS_S -> Blocks.SMOOTH_QUARTZ_STAIRS.defaultBlockState()
                    .setValue(StairBlock.FACING, Direction.SOUTH);
            case MARBLE_STAIRS_W -> Blocks.SMOOTH_QUARTZ_STAIRS.defaultBlockState()
                    .setValue(StairBlock.FACING, Direction.WEST);
            case DARK_STAIRS_N -> Blocks.POLISHED_BLACKSTONE_BRICK_STAIRS.defaultBlockState()
                    .setValue(StairBlock.FACING, Direction.NORTH);
            case DARK_STAIRS_E -> Blocks.POLISHED_BLACKSTONE_BRICK_STAIRS.defaultBlockState()
                    .setValue(StairBlock.FACING, Direction.EAST);
            case DARK_STAIRS_W -> Blocks.POLISHED_BLACKSTONE_BRICK_STAIRS.defaultBlockState()
                    .setValue(StairBlock.FACING, Direction.WEST);
            case WOOL_PURPLE -> Blocks.PURPLE_WOOL.defaultBlockState();
            case WOOL_BLACK -> Blocks.BLACK_WOOL.defaultBlockState();
            // CARPET_RED produces the same state as RED_CARPET above.
            case CARPET_RED -> Blocks.RED_CARPET.defaultBlockState();
            case PURPUR -> Blocks.PURPUR_BLOCK.defaultBlockState();
            case CYAN_GLASS -> Blocks.CYAN_STAINED_GLASS.defaultBlockState();
        };
    }

    /**
     * Dark oak stairs oriented by facing, used for the four ROOF_* cases.
     */
    private static BlockState roof(Direction facing) {
        return Blocks.DARK_OAK_STAIRS.defaultBlockState().setValue(StairBlock.FACING, facing);
    }

    /**
     * Sets HAS_BOOK so the lectern's state shows a book lying on it.
     */
    private static BlockState lectern(Direction facing) {
        return Blocks.LECTERN.defaultBlockState()
                .setValue(LecternBlock.FACING, facing)
                .setValue(LecternBlock.HAS_BOOK, true);
    }

    /**
     * Takes FACING from HorizontalDirectionalBlock, which the chiseled bookshelf carries, then
     * marks its slots as filled.
     */
    private static BlockState shelf(Direction facing) {
        BlockState s = Blocks.CHISELED_BOOKSHELF.defaultBlockState()
                .setValue(HorizontalDirectionalBlock.FACING, facing);
        // Walks every entry in SLOT_OCCUPIED_PROPERTIES; because BlockState is immutable, each
        // setValue returns a new state that must be reassigned to s, or the change is lost.
        for (BooleanProperty slot : ChiseledBookShelfBlock.SLOT_OCCUPIED_PROPERTIES) s = s.setValue(slot, true);
        return s;
    }

    /**
     * The red bed used by the BED_* cases; head picks BedPart.HEAD, otherwise FOOT, and both
     * halves of one bed must be given the same facing.
     */
    private static BlockState bed(Direction toward, boolean head) {
        return Blocks.RED_BED.defaultBlockState().setValue(BedBlock.FACING, toward)
                .setValue(BedBlock.PART, head ? BedPart.HEAD : BedPart.FOOT);
    }

    /**
     * Works for any block with RotatedPillarBlock's AXIS property; here dark oak and spruce logs.
     */
    private static BlockState log(Block block, Direction.Axis axis) {
        return block.defaultBlockState().setValue(RotatedPillarBlock.AXIS, axis);
    }

    /**
     * Plain chest turned to the given horizontal facing.
     */
    private static BlockState chest(Direction facing) {
        return Blocks.CHEST.defaultBlockState().setValue(ChestBlock.FACING, facing);
    }

    /**
     * Same as bed() but for the blue bed, used by the Q_BED_* cases facing east or west.
     */
    private static BlockState blueBed(Direction toward, boolean head) {
        return Blocks.BLUE_BED.defaultBlockState().setValue(BedBlock.FACING, toward)
                .setValue(BedBlock.PART, head ? BedPart.HEAD : BedPart.FOOT);
    }

    /**
     * Expects a wall banner block, since WallBannerBlock.FACING must exist on the state.
     */
    private static BlockState banner(Block banner, Direction facing) {
        return banner.defaultBlockState().setValue(WallBannerBlock.FACING, facing);
    }

    /**
     * Sets facing and turns LIT on; shared by the regular furnace and the blast furnace.
     */
    private static BlockState furnace(Block block, Direction facing) {
        return block.defaultBlockState().setValue(AbstractFurnaceBlock.FACING, facing)
                .setValue(AbstractFurnaceBlock.LIT, true);
    }
}
