/*
 * Turns packed plan cells into Minecraft block states for the Hydra structure set. Callers go
 * through at, which reads the cell from the plan and returns null for an empty cell. It sends
 * Tonsberg cells to TonsbergBlocks through the part layout and takes every other state from state.
 * That method memoises each distinct cell value in a shared concurrent cache and builds misses
 * with make, which picks a block from a lazily filled code table and then sets properties from the
 * facing, extra and top values read from the cell. Grass and podzol get their snowy flag only in
 * at, because it depends on the cell above.
 */
package com.melmelix.flashback.sets.hydra;

import com.melmelix.flashback.sets.hydra.plan.M;
import com.melmelix.flashback.sets.hydra.plan.Plan;
import com.melmelix.tonsberg.TonsbergBlocks;
import com.melmelix.tonsberg.TonsbergLayout;

import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoorHingeSide;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.RailShape;
import net.minecraft.world.level.block.state.properties.SlabType;

/**
 * Resolves what block should occupy a plan coordinate.
 * Tonsberg cells are dispatched to {@link TonsbergBlocks}; everything else is mapped here.
 */
public final class HydraBlocks {
    /**
     * Only static members; the class is never instantiated.
     */
    private HydraBlocks() {
    }

    /**
     * Keyed by the whole cell value, so two cells that differ in any bit are cached apart even if
     * they resolve to the same state. The cache is static, shared by every plan and thread, never
     * cleared, and grows by one entry per distinct cell value seen.
     */
    private static final ConcurrentHashMap<Integer, BlockState> CACHE = new ConcurrentHashMap<>();

    /** Block at local plan coordinate; Tonsberg cells come from Tonsberg, empty cells give null. */
    public static BlockState at(Plan plan, int lx, int y, int lz) {
        int cell = plan.cell(lx, y, lz);
        // A zero cell yields null, which is distinct from the air state that unknown codes produce
        // in block.
        if (cell == 0) return null;
        // Tonsberg cells bypass both the cache and the code table; their state comes from the
        // Tonsberg part data.
        if (M.isTons(cell)) return tons(cell, lx, y, lz);
        int code = M.code(cell);
        // Grass and podzol turn "snowy" if snow lies on top of them.
        if (code == 2 || code == 5) {
            // Reads the cell directly above; the snowy value is recomputed on every call and not
            // cached, since it depends on a neighbour rather than on this cell alone.
            int above = plan.cell(lx, y + 1, lz);
            // Snow counts only when the cell above is not a Tonsberg cell and its code is 8 (snow
            // layer) or 7 (snow block); any other block above, or an empty cell, leaves snowy
            // false.
            boolean snowy = !M.isTons(above) && (M.code(above) == 8 || M.code(above) == 7);
            // setValue returns a different state and leaves the cached one as it was, so the cache
            // keeps holding the plain variant.
            return state(cell).setValue(BlockStateProperties.SNOWY, snowy);
        }
        return state(cell);
    }

    /** Tonsberg cell at a local plan coordinate, using its recorded part and the Tonsberg layout. */
    private static BlockState tons(int cell, int lx, int y, int lz) {
        int index = M.tonsPart(cell);
        // An index outside the Tonsberg part list gives air instead of throwing, so a bad part
        // number shows up as a gap in the build.
        if (index < 0 || index >= TonsbergLayout.PARTS.length) return Blocks.AIR.defaultBlockState();
        TonsbergLayout.Part p = TonsbergLayout.PARTS[index];
        // Converts plan coordinates into the part's own frame by subtracting the part origin and
        // then undoing its rotation. For a part at x 10, z 20, the cell at lx 12, lz 25 is passed
        // as offsets 2 and 5 together with the part's rotation.
        int[] l = TonsbergLayout.unrotate(lx - p.x(), lz - p.z(), p.rot());
        // The y value is shifted down by 63 before the lookup, and the cell's Tonsberg value is
        // passed alongside it.
        return TonsbergBlocks.state(p, M.tonsCell(cell), l[0], y - 63, l[1]);
    }

    /**
     * Builds the state from the cell alone, with no Tonsberg dispatch and no snowy check; only at
     * performs those. Get-then-put is not atomic, so two threads that miss at once may each run
     * make, and the later put replaces the earlier entry.
     */
    public static BlockState state(int cell) {
        BlockState s = CACHE.get(cell);
        if (s == null) {
            s = make(cell);
            CACHE.put(cell, s);
        }
        return s;
    }

    /**
     * Maps facing values 1 to 4 to north, east, south and west; every other value, zero included,
     * means up.
     */
    private static Direction dir(int f) {
        return switch (f) {
            case 1 -> Direction.NORTH;
            case 2 -> Direction.EAST;
            case 3 -> Direction.SOUTH;
            case 4 -> Direction.WEST;
            default -> Direction.UP;
        };
    }

    /**
     * Properties that accept only horizontal directions would reject up, so any value outside 1 to
     * 4 falls back to south here.
     */
    private static Direction horizontal(int f) {
        Direction d = dir(f);
        return d == Direction.UP ? Direction.SOUTH : d;
    }

    /**
     * North and south facings run along the Z axis, east and west along X; any other value gives a
     * vertical Y axis, as for an upright log.
     */
    private static Direction.Axis axis(int f) {
        return switch (f) {
            case 1, 3 -> Direction.Axis.Z;
            case 2, 4 -> Direction.Axis.X;
            default -> Direction.Axis.Y;
        };
    }

    /**
     * The table supplies the block, and the switch sets only the properties that block has; codes
     * with no case keep the default state. Setting a property the block lacks would throw, so a
     * new code must go into a case whose properties match its block.
     */
    private static BlockState make(int cell) {
        int code = M.code(cell);
        int f = M.facing(cell);
        int extra = M.extra(cell);
        boolean top = M.top(cell);
        Block b = block(code);
        BlockState s = b.defaultBlockState();

        switch (code) {
            // Stairs: top selects the upside-down, upper-half shape.
            case 60, 63, 65, 67, 69 ->
                    s = s.setValue(BlockStateProperties.HORIZONTAL_FACING, horizontal(f))
                            .setValue(BlockStateProperties.HALF, top ? Half.TOP : Half.BOTTOM);
            // Slabs: top places the slab in the upper half, otherwise the lower.
            case 61, 62, 64, 66, 68, 136 ->
                    s = s.setValue(BlockStateProperties.SLAB_TYPE, top ? SlabType.TOP : SlabType.BOTTOM);
            // Iron door: each half is its own cell, with top marking the upper one. Bit 1 of extra
            // opens it and bit 2 puts the hinge on the right, so extra 3 gives an open door hinged
            // right.
            case 47 ->
                    s = s.setValue(BlockStateProperties.HORIZONTAL_FACING, horizontal(f))
                            .setValue(BlockStateProperties.DOUBLE_BLOCK_HALF, top ? DoubleBlockHalf.UPPER : DoubleBlockHalf.LOWER)
                            .setValue(BlockStateProperties.OPEN, (extra & 1) != 0)
                            .setValue(BlockStateProperties.DOOR_HINGE, (extra & 2) != 0 ? DoorHingeSide.RIGHT : DoorHingeSide.LEFT);
            // Iron trapdoor: top sets it in the upper half of the block, and bit 1 of extra opens
            // it.
            case 48 ->
                    s = s.setValue(BlockStateProperties.HORIZONTAL_FACING, horizontal(f))
                            .setValue(BlockStateProperties.HALF, top ? Half.TOP : Half.BOTTOM)
                            .setValue(BlockStateProperties.OPEN, (extra & 1) != 0);
            case 70 ->
                    s = s.setValue(BlockStateProperties.HORIZONTAL_FACING, horizontal(f));
            // Log, deepslate, chain, hay and basalt codes take their axis from the facing value.
            case 18, 27, 46, 105, 123 ->
                    s = s.setValue(BlockStateProperties.AXIS, axis(f));
            // Leaves are marked persistent so they do not decay away from logs.
            case 19 -> s = s.setValue(BlockStateProperties.PERSISTENT, true);
            // Large fern: the two halves are separate cells, with top marking the upper one.
            case 21 -> s = s.setValue(BlockStateProperties.DOUBLE_BLOCK_HALF,
                    top ? DoubleBlockHalf.UPPER : DoubleBlockHalf.LOWER);
            // Lanterns hang from the block above when top is set.
            case 82, 83 ->
                    s = s.setValue(BlockStateProperties.HANGING, top);
            // Panes, bars and fences: a nonzero extra gives the connection bits directly (1 north,
            // 2 east, 4 south, 8 west). With extra zero the facing picks a straight run, so f 2
            // gives 0b1010 and connects east and west; any other facing leaves every side
            // unconnected.
            case 45, 86, 89, 93, 94, 96, 121, 122 -> {
                int mask = extra != 0 ? extra
                        : (f == 1 || f == 3) ? 0b0101 : (f == 2 || f == 4) ? 0b1010 : 0;
                s = s.setValue(BlockStateProperties.NORTH, (mask & 1) != 0)
                        .setValue(BlockStateProperties.EAST, (mask & 2) != 0)
                        .setValue(BlockStateProperties.SOUTH, (mask & 4) != 0)
                        .setValue(BlockStateProperties.WEST, (mask & 8) != 0);
            }
            // Snow layers are clamped to 1 to 8, so extra 0 gives one layer and extra 12 gives
            // eight.
            case 8 -> s = s.setValue(BlockStateProperties.LAYERS, Math.max(1, Math.min(8, extra)));
            // The redstone lamp is lit when top is set.
            case 81 -> s = s.setValue(BlockStateProperties.LIT, top);
            // The light block level is clamped to 1 to 15; extra 0 gives level 1.
            case 91 -> s = s.setValue(BlockStateProperties.LEVEL, Math.max(1, Math.min(15, extra)));
            case 72 ->
                    s = s.setValue(BlockStateProperties.HORIZONTAL_FACING, horizontal(f));
            // These blocks accept all six directions, so facing values outside 1 to 4 point them
            // up; down is never produced.
            case 73, 92, 101, 111, 117 ->
                    s = s.setValue(BlockStateProperties.FACING, dir(f));
            case 125, 126, 132 -> {
                // Checks for the property first, so a block in this group without horizontal
                // facing keeps its default state instead of throwing.
                if (s.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) {
                    s = s.setValue(BlockStateProperties.HORIZONTAL_FACING, horizontal(f));
                }
            }
            // Lever and stone button: top mounts the block on the floor, otherwise on a wall,
            // facing the horizontal direction.
            case 71, 120 ->
                    s = s.setValue(BlockStateProperties.ATTACH_FACE, top ? AttachFace.FLOOR : AttachFace.WALL)
                            .setValue(BlockStateProperties.HORIZONTAL_FACING, horizontal(f));
            // The campfire is always lit; top makes it a signal fire.
            case 106 ->
                    s = s.setValue(BlockStateProperties.LIT, true)
                            .setValue(BlockStateProperties.SIGNAL_FIRE, top)
                            .setValue(BlockStateProperties.HORIZONTAL_FACING, horizontal(f));
            // Blast furnace: top shows it lit.
            case 112 ->
                    s = s.setValue(BlockStateProperties.HORIZONTAL_FACING, horizontal(f))
                            .setValue(BlockStateProperties.LIT, top);
            // Rail: an east or west facing lays it east-west; every other value, up included,
            // gives north-south.
            case 107 ->
                    s = s.setValue(BlockStateProperties.RAIL_SHAPE,
                            (f == 2 || f == 4) ? RailShape.EAST_WEST : RailShape.NORTH_SOUTH);
            default -> {
            }
        }
        return s;
    }

    private static Block block(int code) {
        // Reads the volatile field once into a local, so the null check and the lookup use the
        // same array.
        Block[] all = blocks;
        // Built lazily on first use. Two threads may both build the table, but each fills
        // identical contents and the last write is kept.
        if (all == null) {
            // Length 141 covers codes 0 to 140, so a code above 140 needs a bigger array.
            // Unassigned slots such as 0 and 57 to 59 stay null.
            Block[] b = new Block[141];
            b[1] = Blocks.AIR;
            b[2] = Blocks.GRASS_BLOCK;
            b[3] = Blocks.DIRT;
            b[4] = Blocks.COARSE_DIRT;
            b[5] = Blocks.PODZOL;
            b[6] = Blocks.STONE;
            b[7] = Blocks.SNOW_BLOCK;
            b[8] = Blocks.SNOW;
            b[9] = Blocks.GRAVEL;
            b[10] = Blocks.PACKED_ICE;
            b[11] = Blocks.ICE;
            b[12] = Blocks.BLUE_ICE;
            b[13] = Blocks.WATER;
            b[14] = Blocks.MOSS_BLOCK;
            b[15] = Blocks.ANDESITE;
            b[16] = Blocks.COBBLESTONE;
            b[17] = Blocks.MOSSY_COBBLESTONE;
            b[18] = Blocks.SPRUCE_LOG;
            b[19] = Blocks.SPRUCE_LEAVES;
            b[20] = Blocks.FERN;
            b[21] = Blocks.LARGE_FERN;
            b[22] = Blocks.SHORT_GRASS;
            b[23] = Blocks.FERN;
            b[24] = Blocks.DIRT_PATH;
            b[25] = Blocks.TUFF;
            b[26] = Blocks.CALCITE;
            b[27] = Blocks.DEEPSLATE;
            b[28] = Blocks.ROOTED_DIRT;
            b[29] = Blocks.MUD;
            b[30] = Blocks.GRAY_CONCRETE;
            b[31] = Blocks.LIGHT_GRAY_CONCRETE;
            b[32] = Blocks.BLACK_CONCRETE;
            b[33] = Blocks.WHITE_CONCRETE;
            b[34] = Blocks.YELLOW_CONCRETE;
            b[35] = Blocks.POLISHED_ANDESITE;
            b[36] = Blocks.STONE_BRICKS;
            b[37] = Blocks.CRACKED_STONE_BRICKS;
            b[38] = Blocks.DEEPSLATE_TILES;
            b[39] = Blocks.DEEPSLATE_BRICKS;
            b[40] = Blocks.POLISHED_DEEPSLATE;
            b[41] = Blocks.POLISHED_BLACKSTONE_BRICKS;
            b[42] = Blocks.POLISHED_BLACKSTONE;
            b[43] = Blocks.BRICKS;
            b[44] = Blocks.IRON_BLOCK;
            b[45] = Blocks.IRON_BARS;
            b[46] = Blocks.CHAIN;
            b[47] = Blocks.IRON_DOOR;
            b[48] = Blocks.IRON_TRAPDOOR;
            b[49] = Blocks.SMOOTH_STONE;
            b[50] = Blocks.CRACKED_DEEPSLATE_TILES;
            b[51] = Blocks.MOSSY_STONE_BRICKS;
            b[52] = Blocks.CHISELED_DEEPSLATE;
            b[53] = Blocks.SMOOTH_BASALT;
            b[54] = Blocks.CYAN_TERRACOTTA;
            b[55] = Blocks.GRAY_TERRACOTTA;
            b[56] = Blocks.LIGHT_GRAY_TERRACOTTA;
            b[60] = Blocks.DEEPSLATE_TILE_STAIRS;
            b[61] = Blocks.DEEPSLATE_TILE_SLAB;
            b[62] = Blocks.SMOOTH_STONE_SLAB;
            b[63] = Blocks.POLISHED_ANDESITE_STAIRS;
            b[64] = Blocks.POLISHED_ANDESITE_SLAB;
            b[65] = Blocks.POLISHED_BLACKSTONE_STAIRS;
            b[66] = Blocks.POLISHED_BLACKSTONE_SLAB;
            b[67] = Blocks.SPRUCE_STAIRS;
            b[68] = Blocks.SPRUCE_SLAB;
            b[69] = Blocks.DARK_OAK_STAIRS;
            b[70] = Blocks.LADDER;
            b[71] = Blocks.LEVER;
            b[72] = Blocks.TRIPWIRE_HOOK;
            b[73] = Blocks.LIGHTNING_ROD;
            b[80] = Blocks.SEA_LANTERN;
            b[81] = Blocks.REDSTONE_LAMP;
            b[82] = Blocks.LANTERN;
            b[83] = Blocks.SOUL_LANTERN;
            b[84] = Blocks.GLOWSTONE;
            b[85] = Blocks.GLASS;
            b[86] = Blocks.GLASS_PANE;
            b[87] = Blocks.TINTED_GLASS;
            b[88] = Blocks.LIGHT_BLUE_STAINED_GLASS;
            b[89] = Blocks.GRAY_STAINED_GLASS_PANE;
            b[90] = Blocks.BLACK_STAINED_GLASS;
            b[91] = Blocks.LIGHT;
            b[92] = Blocks.END_ROD;
            b[93] = Blocks.LIGHT_BLUE_STAINED_GLASS_PANE;
            b[94] = Blocks.LIGHT_GRAY_STAINED_GLASS_PANE;
            b[95] = Blocks.SHROOMLIGHT;
            b[96] = Blocks.WHITE_STAINED_GLASS_PANE;
            b[100] = Blocks.BARRIER;
            b[101] = Blocks.BARREL;
            b[102] = Blocks.SPRUCE_PLANKS;
            b[103] = Blocks.DARK_OAK_PLANKS;
            b[104] = Blocks.COBWEB;
            b[105] = Blocks.HAY_BLOCK;
            b[106] = Blocks.CAMPFIRE;
            b[107] = Blocks.RAIL;
            b[108] = Blocks.CAULDRON;
            b[109] = Blocks.COAL_BLOCK;
            b[110] = Blocks.BLACKSTONE;
            b[111] = Blocks.OBSERVER;
            b[112] = Blocks.BLAST_FURNACE;
            b[113] = Blocks.HOPPER;
            b[114] = Blocks.GRAY_WOOL;
            b[115] = Blocks.BLACK_CARPET;
            b[116] = Blocks.GRAY_CARPET;
            b[117] = Blocks.DISPENSER;
            b[118] = Blocks.TARGET;
            b[119] = Blocks.SCAFFOLDING;
            b[120] = Blocks.STONE_BUTTON;
            b[121] = Blocks.DARK_OAK_FENCE;
            b[122] = Blocks.SPRUCE_FENCE;
            b[123] = Blocks.POLISHED_BASALT;
            b[124] = Blocks.SOUL_SOIL;
            b[125] = Blocks.ANVIL;
            b[126] = Blocks.GRINDSTONE;
            b[127] = Blocks.LODESTONE;
            b[128] = Blocks.DAYLIGHT_DETECTOR;
            b[129] = Blocks.CRAFTER;
            b[130] = Blocks.RED_CARPET;
            b[131] = Blocks.BOOKSHELF;
            b[132] = Blocks.LECTERN;
            b[133] = Blocks.RED_TERRACOTTA;
            b[134] = Blocks.QUARTZ_BLOCK;
            b[135] = Blocks.SMOOTH_QUARTZ;
            b[136] = Blocks.SMOOTH_QUARTZ_SLAB;
            b[137] = Blocks.WHITE_WOOL;
            b[138] = Blocks.WHITE_CARPET;
            b[139] = Blocks.LIGHT_GRAY_CARPET;
            b[140] = Blocks.CYAN_CONCRETE;
            all = b;
            blocks = b;
        }
        // Codes of zero or below, codes past the end and codes with a null slot all resolve to
        // air.
        Block b = code > 0 && code < all.length ? all[code] : null;
        return b == null ? Blocks.AIR : b;
    }

    /**
     * Declared volatile so that a thread which sees the field as non-null also sees the slots
     * filled before it was published.
     */
    private static volatile Block[] blocks;
}
