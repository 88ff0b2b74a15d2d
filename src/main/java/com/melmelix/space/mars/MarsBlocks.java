/*
 * Translates each material the Mars generator places into the concrete block state to put in the
 * world, so generator code can stay free of block types. A single array indexed by enum ordinal is
 * built on first use and then shared by all callers; later lookups are one array read. Most
 * entries are plain default states, while some fix a property such as facing, hanging, moisture or
 * crop age, and a few come from the mod's own registries.
 */
package com.melmelix.space.mars;

import com.melmelix.space.mars.gen.MMat;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/** Maps Mars generator materials to block states, cached per material. */
public final class MarsBlocks {
    private MarsBlocks() {}

    /**
     * Volatile so a thread that reads a non-null array also sees every slot the building thread
     * filled in; null means nothing has been built yet.
     */
    private static volatile BlockState[] cache;

    /**
     * Two threads calling this at the same time may both build an array; each build yields the
     * same states, so whichever write lands last is harmless. A null material throws a
     * NullPointerException at the ordinal lookup.
     */
    public static BlockState get(MMat m) {
        BlockState[] c = cache;
        if (c == null) {
            c = new BlockState[MMat.values().length];
            // Every material is resolved here, not only the one asked for, so the registry lookups
            // for hematite ore, terminal and pump run on the first call whatever the argument is,
            // and any failure in them surfaces there.
            for (MMat x : MMat.values()) c[x.ordinal()] = make(x);
            // Published only after the loop, so no reader can see a half-filled array.
            cache = c;
        }
        return c[m.ordinal()];
    }

    /**
     * Benches are smooth sandstone stairs turned towards the given horizontal side.
     */
    private static BlockState bench(Direction d) {
        return Blocks.SMOOTH_SANDSTONE_STAIRS.defaultBlockState()
                .setValue(BlockStateProperties.HORIZONTAL_FACING, d);
    }

    /**
     * Depot terminal block from the mod registry, turned to the given side.
     */
    private static BlockState terminal(Direction d) {
        return com.melmelix.space.depot.DepotRegistry.TERMINAL.get().defaultBlockState()
                .setValue(net.minecraft.world.level.block.HorizontalDirectionalBlock.FACING, d);
    }

    /**
     * Depot pump block from the mod registry, turned to the given side.
     */
    private static BlockState pump(Direction d) {
        return com.melmelix.space.depot.DepotRegistry.PUMP.get().defaultBlockState()
                .setValue(net.minecraft.world.level.block.HorizontalDirectionalBlock.FACING, d);
    }

    private static BlockState make(MMat m) {
        // A switch expression over the enum with no default must list every constant, so adding a
        // material to MMat will not compile until a case is added here.
        return switch (m) {
            case AIR -> Blocks.AIR.defaultBlockState();
            case CALCITE -> Blocks.CALCITE.defaultBlockState();
            case SMOOTH_SANDSTONE -> Blocks.SMOOTH_SANDSTONE.defaultBlockState();
            case CUT_SANDSTONE -> Blocks.CUT_SANDSTONE.defaultBlockState();
            case SANDSTONE_SLAB -> Blocks.SMOOTH_SANDSTONE_SLAB.defaultBlockState();
            case SMOOTH_RED_SANDSTONE -> Blocks.SMOOTH_RED_SANDSTONE.defaultBlockState();
            case CUT_RED_SANDSTONE -> Blocks.CUT_RED_SANDSTONE.defaultBlockState();
            case CHISELED_RED_SANDSTONE -> Blocks.CHISELED_RED_SANDSTONE.defaultBlockState();
            case RED_SANDSTONE -> Blocks.RED_SANDSTONE.defaultBlockState();
            case WHITE_TERRACOTTA -> Blocks.WHITE_TERRACOTTA.defaultBlockState();
            case ORANGE_TERRACOTTA -> Blocks.ORANGE_TERRACOTTA.defaultBlockState();
            case CYAN_TERRACOTTA -> Blocks.CYAN_TERRACOTTA.defaultBlockState();
            case MUD_BRICKS -> Blocks.MUD_BRICKS.defaultBlockState();
            case SMOOTH_STONE -> Blocks.SMOOTH_STONE.defaultBlockState();
            case POLISHED_BLACKSTONE -> Blocks.POLISHED_BLACKSTONE.defaultBlockState();
            case HEMATITE_ORE -> com.melmelix.space.mars.people.MarsPeopleRegistry
                .HEMATITE_ORE.get().defaultBlockState();
            // Waxed copper variants keep their look instead of weathering over time.
            case COPPER -> Blocks.WAXED_CUT_COPPER.defaultBlockState();
            case VERDIGRIS -> Blocks.WAXED_OXIDIZED_CUT_COPPER.defaultBlockState();
            case GRATE -> Blocks.WAXED_OXIDIZED_COPPER_GRATE.defaultBlockState();
            case LIGHTNING_ROD -> Blocks.LIGHTNING_ROD.defaultBlockState();
            case IRON_BLOCK -> Blocks.IRON_BLOCK.defaultBlockState();
            case IRON_BARS -> Blocks.IRON_BARS.defaultBlockState();
            case CHAIN -> Blocks.CHAIN.defaultBlockState();
            case GLASS -> Blocks.GLASS.defaultBlockState();
            case FROGLIGHT -> Blocks.OCHRE_FROGLIGHT.defaultBlockState();
            case FROGLIGHT_PEARL -> Blocks.PEARLESCENT_FROGLIGHT.defaultBlockState();
            case LANTERN -> Blocks.LANTERN.defaultBlockState();
            // Hanging lantern, for lights placed under a ceiling.
            case LANTERN_HANG -> Blocks.LANTERN.defaultBlockState().setValue(BlockStateProperties.HANGING, true);
            case WHITE_CONCRETE -> Blocks.WHITE_CONCRETE.defaultBlockState();
            case YELLOW_CONCRETE -> Blocks.YELLOW_CONCRETE.defaultBlockState();
            case GREY_CONCRETE -> Blocks.GRAY_CONCRETE.defaultBlockState();
            case WATER -> Blocks.WATER.defaultBlockState();
            // Moisture 7 is the top of the 0 to 7 range, so the farmland starts fully hydrated.
            case FARMLAND -> Blocks.FARMLAND.defaultBlockState().setValue(BlockStateProperties.MOISTURE, 7);
            // Crops use the top value of their age property so they generate fully grown: 7 on
            // AGE_7 for wheat, potatoes and carrots, 3 on AGE_3 for beetroots.
            case WHEAT -> Blocks.WHEAT.defaultBlockState().setValue(BlockStateProperties.AGE_7, 7);
            case POTATOES -> Blocks.POTATOES.defaultBlockState().setValue(BlockStateProperties.AGE_7, 7);
            case BEETROOTS -> Blocks.BEETROOTS.defaultBlockState().setValue(BlockStateProperties.AGE_3, 3);
            case CARROTS -> Blocks.CARROTS.defaultBlockState().setValue(BlockStateProperties.AGE_7, 7);
            case MOSS -> Blocks.MOSS_BLOCK.defaultBlockState();
            case AZALEA -> Blocks.FLOWERING_AZALEA.defaultBlockState();
            case FERN -> Blocks.FERN.defaultBlockState();
            case WOOL_ORANGE -> Blocks.ORANGE_WOOL.defaultBlockState();
            case WOOL_CYAN -> Blocks.CYAN_WOOL.defaultBlockState();
            case WOOL_BROWN -> Blocks.BROWN_WOOL.defaultBlockState();
            case WOOL_WHITE -> Blocks.WHITE_WOOL.defaultBlockState();
            case CARPET_ORANGE -> Blocks.ORANGE_CARPET.defaultBlockState();
            case CARPET_CYAN -> Blocks.CYAN_CARPET.defaultBlockState();
            case BARREL -> Blocks.BARREL.defaultBlockState();
            case POT -> Blocks.DECORATED_POT.defaultBlockState();
            case LOOM -> Blocks.LOOM.defaultBlockState();
            case BENCH_N -> bench(Direction.NORTH);
            case BENCH_E -> bench(Direction.EAST);
            case BENCH_S -> bench(Direction.SOUTH);
            case BENCH_W -> bench(Direction.WEST);
            case TERMINAL_N -> terminal(Direction.NORTH);
            case TERMINAL_E -> terminal(Direction.EAST);
            case TERMINAL_S -> terminal(Direction.SOUTH);
            case TERMINAL_W -> terminal(Direction.WEST);
            case PUMP_N -> pump(Direction.NORTH);
            case PUMP_E -> pump(Direction.EAST);
            case PUMP_S -> pump(Direction.SOUTH);
            case PUMP_W -> pump(Direction.WEST);
            case PACKED_ICE -> Blocks.PACKED_ICE.defaultBlockState();
            case BLUE_GLASS -> Blocks.LIGHT_BLUE_STAINED_GLASS.defaultBlockState();
            case LIGHT_BLUE_CONCRETE -> Blocks.LIGHT_BLUE_CONCRETE.defaultBlockState();
            case SEA_LANTERN -> Blocks.SEA_LANTERN.defaultBlockState();
        };
    }
}
