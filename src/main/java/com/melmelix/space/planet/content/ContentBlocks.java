/*
 * Translates each CMat constant into a concrete block state, mostly plain default states, with a
 * few constants getting a set property such as a hanging lantern, a lit bulb or a facing
 * direction. The public get builds, on its first call, one array indexed by ordinal that holds the
 * state for every constant, filled by running make over all values, and serves each later call
 * from that array. make is a single switch that hands facing variants to small helpers, each of
 * which sets one direction property. Because the whole table is built at once, the first get of
 * any constant also resolves the two blocks taken from DepotRegistry, so that registry must be
 * usable before any lookup.
 */
package com.melmelix.space.planet.content;

import com.melmelix.space.depot.DepotRegistry;
import com.melmelix.space.planet.content.gen.CMat;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.CopperBulbBlock;
import net.minecraft.world.level.block.DispenserBlock;
import net.minecraft.world.level.block.FaceAttachedHorizontalDirectionalBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.AttachFace;

/**
 * CMat → BlockState mapping. The table is built lazily on first use and then cached.
 */
public final class ContentBlocks {
    /**
     * Static lookup only; the private constructor keeps the class from being instantiated.
     */
    private ContentBlocks() {}

    /**
     * Null until the first get; once assigned it holds one state per CMat at index ordinal. It is
     * volatile and assigned only after the array is filled, so a thread that reads a non-null
     * value also sees every entry.
     */
    private static volatile BlockState[] cache;

    /**
     * Returns the state at index m.ordinal() of the cached table. A null m throws
     * NullPointerException at m.ordinal(), after the table has been built if it was still null.
     */
    public static BlockState get(CMat m) {
        // Reading the volatile field once into a local means the null check and the lookup use the
        // same array.
        BlockState[] c = cache;
        // There is no lock: two threads arriving together may each build a full table, and the
        // later write wins. Both tables come from the same make calls, so the cost is duplicate
        // work.
        if (c == null) {
            // Sized from values().length so that every ordinal from 0 to length minus one has a
            // slot, and a newly added constant gets one automatically.
            c = new BlockState[CMat.values().length];
            // Every constant is resolved here, not only m. If make throws for any constant, the
            // exception propagates, cache stays null and the next call tries again.
            for (CMat x : CMat.values()) c[x.ordinal()] = make(x);
            // Published only after the loop has filled every slot.
            cache = c;
        }
        return c[m.ordinal()];
    }

    /**
     * Sets only the facing; other chest properties such as its type keep their default values.
     */
    private static BlockState chest(Direction f) { return Blocks.CHEST.defaultBlockState().setValue(ChestBlock.FACING, f); }
    /**
     * Builds a floor-mounted lever whose FACING is the given direction and is explicitly
     * unpowered; for example lever(Direction.EAST) gives an off lever on the floor facing east.
     */
    private static BlockState lever(Direction f) {
        return Blocks.LEVER.defaultBlockState()
                .setValue(FaceAttachedHorizontalDirectionalBlock.FACE, AttachFace.FLOOR)
                .setValue(HorizontalDirectionalBlock.FACING, f)
                .setValue(LeverBlock.POWERED, false);
    }
    /**
     * LadderBlock.FACING accepts only horizontal directions, and make passes only north, east,
     * south and west.
     */
    private static BlockState ladder(Direction f) { return Blocks.LADDER.defaultBlockState().setValue(LadderBlock.FACING, f); }
    /**
     * DispenserBlock.FACING also allows up and down, but make uses only the four horizontal
     * directions.
     */
    private static BlockState dispenser(Direction f) { return Blocks.DISPENSER.defaultBlockState().setValue(DispenserBlock.FACING, f); }

    /** Fuel pump block facing the given direction. */
    private static BlockState pump(Direction f) {
        // DepotRegistry.PUMP.get() runs while the table is being built. setValue needs the pump
        // block to declare HorizontalDirectionalBlock.FACING, or it throws
        // IllegalArgumentException.
        return DepotRegistry.PUMP.get().defaultBlockState().setValue(HorizontalDirectionalBlock.FACING, f);
    }

    /** Depot terminal block facing the given direction. */
    private static BlockState terminal(Direction f) {
        // Same pattern as pump: the block comes from DepotRegistry.TERMINAL at build time and must
        // declare HorizontalDirectionalBlock.FACING.
        return DepotRegistry.TERMINAL.get().defaultBlockState().setValue(HorizontalDirectionalBlock.FACING, f);
    }

    /**
     * A switch expression over the enum with no default must cover every constant, so adding a
     * CMat value without a case here stops compilation rather than leaving a null slot in the
     * cache.
     */
    private static BlockState make(CMat m) {
        return switch (m) {
            case AIR -> Blocks.AIR.defaultBlockState();

            // ---- stones / floors / filler ----
            case SMOOTH_STONE -> Blocks.SMOOTH_STONE.defaultBlockState();
            // A slab's default state is the bottom half, so this places a half-height block, not a
            // double slab.
            case SMOOTH_STONE_SLAB -> Blocks.SMOOTH_STONE_SLAB.defaultBlockState();
            case STONE_BRICKS -> Blocks.STONE_BRICKS.defaultBlockState();
            case POLISHED_ANDESITE -> Blocks.POLISHED_ANDESITE.defaultBlockState();
            case POLISHED_DEEPSLATE -> Blocks.POLISHED_DEEPSLATE.defaultBlockState();
            case DEEPSLATE_TILES -> Blocks.DEEPSLATE_TILES.defaultBlockState();
            case DEEPSLATE_BRICKS -> Blocks.DEEPSLATE_BRICKS.defaultBlockState();
            case CHISELED_DEEPSLATE -> Blocks.CHISELED_DEEPSLATE.defaultBlockState();
            case COBBLED_DEEPSLATE -> Blocks.COBBLED_DEEPSLATE.defaultBlockState();
            case REINFORCED_DEEPSLATE -> Blocks.REINFORCED_DEEPSLATE.defaultBlockState();
            case POLISHED_BLACKSTONE -> Blocks.POLISHED_BLACKSTONE.defaultBlockState();
            // BLACKSTONE_BRICKS, CHISELED_BLACKSTONE and BLACKSTONE_SLAB resolve to the polished
            // blackstone variants, while BLACKSTONE below is the plain block.
            case BLACKSTONE_BRICKS -> Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState();
            case CHISELED_BLACKSTONE -> Blocks.CHISELED_POLISHED_BLACKSTONE.defaultBlockState();
            case GILDED_BLACKSTONE -> Blocks.GILDED_BLACKSTONE.defaultBlockState();
            case BLACKSTONE -> Blocks.BLACKSTONE.defaultBlockState();
            case BLACKSTONE_SLAB -> Blocks.POLISHED_BLACKSTONE_SLAB.defaultBlockState();
            case BASALT -> Blocks.BASALT.defaultBlockState();
            case POLISHED_BASALT -> Blocks.POLISHED_BASALT.defaultBlockState();
            case SMOOTH_BASALT -> Blocks.SMOOTH_BASALT.defaultBlockState();
            case TUFF_BRICKS -> Blocks.TUFF_BRICKS.defaultBlockState();
            case POLISHED_TUFF -> Blocks.POLISHED_TUFF.defaultBlockState();
            case CHISELED_TUFF -> Blocks.CHISELED_TUFF.defaultBlockState();
            case CHISELED_TUFF_BRICKS -> Blocks.CHISELED_TUFF_BRICKS.defaultBlockState();
            case CALCITE -> Blocks.CALCITE.defaultBlockState();
            case QUARTZ -> Blocks.QUARTZ_BLOCK.defaultBlockState();
            case SMOOTH_QUARTZ -> Blocks.SMOOTH_QUARTZ.defaultBlockState();
            case QUARTZ_PILLAR -> Blocks.QUARTZ_PILLAR.defaultBlockState();
            case QUARTZ_BRICKS -> Blocks.QUARTZ_BRICKS.defaultBlockState();
            case CHISELED_QUARTZ -> Blocks.CHISELED_QUARTZ_BLOCK.defaultBlockState();
            // QUARTZ_SLAB yields the smooth quartz slab, the same state as SMOOTH_QUARTZ_SLAB
            // further down, so several constants can share one state and going from a state back
            // to a CMat is not one-to-one.
            case QUARTZ_SLAB -> Blocks.SMOOTH_QUARTZ_SLAB.defaultBlockState();
            case PURPUR -> Blocks.PURPUR_BLOCK.defaultBlockState();
            case PURPUR_PILLAR -> Blocks.PURPUR_PILLAR.defaultBlockState();
            case END_STONE_BRICKS -> Blocks.END_STONE_BRICKS.defaultBlockState();
            case PRISMARINE -> Blocks.PRISMARINE.defaultBlockState();
            case PRISMARINE_BRICKS -> Blocks.PRISMARINE_BRICKS.defaultBlockState();
            case DARK_PRISMARINE -> Blocks.DARK_PRISMARINE.defaultBlockState();
            case RED_SANDSTONE -> Blocks.RED_SANDSTONE.defaultBlockState();
            case CUT_RED_SANDSTONE -> Blocks.CUT_RED_SANDSTONE.defaultBlockState();
            case SMOOTH_RED_SANDSTONE -> Blocks.SMOOTH_RED_SANDSTONE.defaultBlockState();
            case CHISELED_RED_SANDSTONE -> Blocks.CHISELED_RED_SANDSTONE.defaultBlockState();
            case SMOOTH_SANDSTONE -> Blocks.SMOOTH_SANDSTONE.defaultBlockState();
            case MUD_BRICKS -> Blocks.MUD_BRICKS.defaultBlockState();
            case TERRACOTTA -> Blocks.TERRACOTTA.defaultBlockState();
            case WHITE_TERRACOTTA -> Blocks.WHITE_TERRACOTTA.defaultBlockState();
            case CYAN_TERRACOTTA -> Blocks.CYAN_TERRACOTTA.defaultBlockState();
            case GRAY_TERRACOTTA -> Blocks.GRAY_TERRACOTTA.defaultBlockState();
            case OBSIDIAN -> Blocks.OBSIDIAN.defaultBlockState();
            case CRYING_OBSIDIAN -> Blocks.CRYING_OBSIDIAN.defaultBlockState();
            case AMETHYST -> Blocks.AMETHYST_BLOCK.defaultBlockState();
            case PACKED_ICE -> Blocks.PACKED_ICE.defaultBlockState();
            case BLUE_ICE -> Blocks.BLUE_ICE.defaultBlockState();
            case SNOW -> Blocks.SNOW_BLOCK.defaultBlockState();
            case MAGMA -> Blocks.MAGMA_BLOCK.defaultBlockState();
            case GRAVEL -> Blocks.GRAVEL.defaultBlockState();

            // ---- metals / structural / details ----
            case IRON_BLOCK -> Blocks.IRON_BLOCK.defaultBlockState();
            case IRON_BARS -> Blocks.IRON_BARS.defaultBlockState();
            case CHAIN -> Blocks.CHAIN.defaultBlockState();
            case LIGHTNING_ROD -> Blocks.LIGHTNING_ROD.defaultBlockState();
            // Every copper constant maps to a waxed block, which the game does not oxidize
            // further, so the chosen stage stays as placed. COPPER and EXPOSED_COPPER give full
            // blocks, while WEATHERED_COPPER and OXIDIZED_COPPER give cut copper.
            case COPPER -> Blocks.WAXED_COPPER_BLOCK.defaultBlockState();
            case CUT_COPPER -> Blocks.WAXED_CUT_COPPER.defaultBlockState();
            case EXPOSED_COPPER -> Blocks.WAXED_EXPOSED_COPPER.defaultBlockState();
            case WEATHERED_COPPER -> Blocks.WAXED_WEATHERED_CUT_COPPER.defaultBlockState();
            case OXIDIZED_COPPER -> Blocks.WAXED_OXIDIZED_CUT_COPPER.defaultBlockState();
            case COPPER_GRATE -> Blocks.WAXED_COPPER_GRATE.defaultBlockState();
            case OXIDIZED_GRATE -> Blocks.WAXED_OXIDIZED_COPPER_GRATE.defaultBlockState();
            case CHISELED_COPPER -> Blocks.WAXED_CHISELED_COPPER.defaultBlockState();
            case CUT_COPPER_SLAB -> Blocks.WAXED_CUT_COPPER_SLAB.defaultBlockState();
            case IRON_TRAPDOOR -> Blocks.IRON_TRAPDOOR.defaultBlockState();

            // ---- colours ----
            case WHITE_CONCRETE -> Blocks.WHITE_CONCRETE.defaultBlockState();
            case LIGHT_GRAY_CONCRETE -> Blocks.LIGHT_GRAY_CONCRETE.defaultBlockState();
            case GRAY_CONCRETE -> Blocks.GRAY_CONCRETE.defaultBlockState();
            case BLACK_CONCRETE -> Blocks.BLACK_CONCRETE.defaultBlockState();
            case CYAN_CONCRETE -> Blocks.CYAN_CONCRETE.defaultBlockState();
            case LIGHT_BLUE_CONCRETE -> Blocks.LIGHT_BLUE_CONCRETE.defaultBlockState();
            case BLUE_CONCRETE -> Blocks.BLUE_CONCRETE.defaultBlockState();
            case ORANGE_CONCRETE -> Blocks.ORANGE_CONCRETE.defaultBlockState();
            case YELLOW_CONCRETE -> Blocks.YELLOW_CONCRETE.defaultBlockState();
            case RED_CONCRETE -> Blocks.RED_CONCRETE.defaultBlockState();
            // GLASS and TINTED_GLASS are the clear and tinted blocks; the three coloured glass
            // constants map to the stained glass of that colour.
            case GLASS -> Blocks.GLASS.defaultBlockState();
            case TINTED_GLASS -> Blocks.TINTED_GLASS.defaultBlockState();
            case LIGHT_BLUE_GLASS -> Blocks.LIGHT_BLUE_STAINED_GLASS.defaultBlockState();
            case CYAN_GLASS -> Blocks.CYAN_STAINED_GLASS.defaultBlockState();
            case ORANGE_GLASS -> Blocks.ORANGE_STAINED_GLASS.defaultBlockState();
            case GLASS_PANE -> Blocks.GLASS_PANE.defaultBlockState();

            // ---- light / energy ----
            case SEA_LANTERN -> Blocks.SEA_LANTERN.defaultBlockState();
            case SHROOMLIGHT -> Blocks.SHROOMLIGHT.defaultBlockState();
            case OCHRE_LIGHT -> Blocks.OCHRE_FROGLIGHT.defaultBlockState();
            case PEARL_LIGHT -> Blocks.PEARLESCENT_FROGLIGHT.defaultBlockState();
            case VERDANT_LIGHT -> Blocks.VERDANT_FROGLIGHT.defaultBlockState();
            case GLOWSTONE -> Blocks.GLOWSTONE.defaultBlockState();
            case LANTERN -> Blocks.LANTERN.defaultBlockState();
            // LANTERN keeps the default standing form; LANTERN_HANG sets HANGING so the lantern
            // attaches to the block above.
            case LANTERN_HANG -> Blocks.LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, true);
            case SOUL_LANTERN -> Blocks.SOUL_LANTERN.defaultBlockState();
            case END_ROD -> Blocks.END_ROD.defaultBlockState();
            // The copper bulb's default state is unlit, so LIT is set to true to make it give
            // light as placed.
            case COPPER_BULB -> Blocks.WAXED_COPPER_BULB.defaultBlockState().setValue(CopperBulbBlock.LIT, true);

            // ---- nature / fluids ----
            case WATER -> Blocks.WATER.defaultBlockState();
            case LAVA -> Blocks.LAVA.defaultBlockState();
            case MOSS -> Blocks.MOSS_BLOCK.defaultBlockState();
            case MOSS_CARPET -> Blocks.MOSS_CARPET.defaultBlockState();
            // AZALEA resolves to the flowering azalea bush, not the plain one.
            case AZALEA -> Blocks.FLOWERING_AZALEA.defaultBlockState();
            case FERN -> Blocks.FERN.defaultBlockState();

            // ---- props / wool ----
            case BARREL -> Blocks.BARREL.defaultBlockState();
            case WOOL_WHITE -> Blocks.WHITE_WOOL.defaultBlockState();
            case WOOL_CYAN -> Blocks.CYAN_WOOL.defaultBlockState();
            case WOOL_ORANGE -> Blocks.ORANGE_WOOL.defaultBlockState();
            case WOOL_GRAY -> Blocks.GRAY_WOOL.defaultBlockState();
            case CARPET_GRAY -> Blocks.GRAY_CARPET.defaultBlockState();
            case CARPET_CYAN -> Blocks.CYAN_CARPET.defaultBlockState();
            case CARPET_ORANGE -> Blocks.ORANGE_CARPET.defaultBlockState();
            case CARPET_WHITE -> Blocks.WHITE_CARPET.defaultBlockState();

            // ---- containers + furniture (FACING) ----
            case CHEST_N -> chest(Direction.NORTH);
            case CHEST_E -> chest(Direction.EAST);
            case CHEST_S -> chest(Direction.SOUTH);
            case CHEST_W -> chest(Direction.WEST);
            case LEVER_N -> lever(Direction.NORTH);
            case LEVER_E -> lever(Direction.EAST);
            case LEVER_S -> lever(Direction.SOUTH);
            case LEVER_W -> lever(Direction.WEST);
            case DISPENSER_N -> dispenser(Direction.NORTH);
            case DISPENSER_E -> dispenser(Direction.EAST);
            case DISPENSER_S -> dispenser(Direction.SOUTH);
            case DISPENSER_W -> dispenser(Direction.WEST);

            case LODESTONE -> Blocks.LODESTONE.defaultBlockState();
            // RESPAWN uses the anchor's default state, which carries no charge.
            case RESPAWN -> Blocks.RESPAWN_ANCHOR.defaultBlockState();
            case BELL -> Blocks.BELL.defaultBlockState();

            // Mod blocks from DepotRegistry.
            case PUMP_N -> pump(Direction.NORTH);
            case PUMP_E -> pump(Direction.EAST);
            case PUMP_S -> pump(Direction.SOUTH);
            case PUMP_W -> pump(Direction.WEST);
            case TERMINAL_N -> terminal(Direction.NORTH);
            case TERMINAL_E -> terminal(Direction.EAST);
            case TERMINAL_S -> terminal(Direction.SOUTH);
            case TERMINAL_W -> terminal(Direction.WEST);

            // ---- fine geometry, texture variants, industrial fillers ----
            case POLISHED_TUFF_SLAB -> Blocks.POLISHED_TUFF_SLAB.defaultBlockState();
            // CHISELED_STONE resolves to chiseled stone bricks.
            case CHISELED_STONE -> Blocks.CHISELED_STONE_BRICKS.defaultBlockState();
            case CRACKED_STONE_BRICKS -> Blocks.CRACKED_STONE_BRICKS.defaultBlockState();
            case CRACKED_DEEPSLATE_TILES -> Blocks.CRACKED_DEEPSLATE_TILES.defaultBlockState();
            case MOSSY_STONE_BRICKS -> Blocks.MOSSY_STONE_BRICKS.defaultBlockState();
            case DIRT -> Blocks.DIRT.defaultBlockState();
            case COARSE_DIRT -> Blocks.COARSE_DIRT.defaultBlockState();
            // Ladders follow the same N, E, S, W order, with the ladder helper setting
            // LadderBlock.FACING.
            case LADDER_N -> ladder(Direction.NORTH);
            case LADDER_E -> ladder(Direction.EAST);
            case LADDER_S -> ladder(Direction.SOUTH);
            case LADDER_W -> ladder(Direction.WEST);

            case GOLD_BLOCK -> Blocks.GOLD_BLOCK.defaultBlockState();
            case RED_SAND -> Blocks.RED_SAND.defaultBlockState();
            case ICE -> Blocks.ICE.defaultBlockState();
            case BOOKSHELF -> Blocks.BOOKSHELF.defaultBlockState();
            case ANVIL -> Blocks.ANVIL.defaultBlockState();
            // CRACKED_BLACKSTONE_BRICKS, like the other blackstone brick constants, resolves to
            // the polished blackstone form.
            case CRACKED_BLACKSTONE_BRICKS -> Blocks.CRACKED_POLISHED_BLACKSTONE_BRICKS.defaultBlockState();
            case END_STONE -> Blocks.END_STONE.defaultBlockState();
            case AMETHYST_CLUSTER -> Blocks.AMETHYST_CLUSTER.defaultBlockState();
            case DEEPSLATE -> Blocks.DEEPSLATE.defaultBlockState();
            case PURPUR_SLAB -> Blocks.PURPUR_SLAB.defaultBlockState();
            // CHISELED_TUFF_BRICKS_2 resolves to the same state as CHISELED_TUFF_BRICKS, so both
            // constants place an identical block.
            case CHISELED_TUFF_BRICKS_2 -> Blocks.CHISELED_TUFF_BRICKS.defaultBlockState();
            // Same state as QUARTZ_SLAB: the table holds two equal entries under different
            // ordinals.
            case SMOOTH_QUARTZ_SLAB -> Blocks.SMOOTH_QUARTZ_SLAB.defaultBlockState();
        };
    }
}
