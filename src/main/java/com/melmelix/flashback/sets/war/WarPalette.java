/*
 * Turns packed war codes into block states through two caches. The first is an array built lazily
 * with the default state of each palette entry; the second maps each full code to its finished
 * state. state() is the entry point; on a miss it calls build(), which takes the base state and
 * sets each property the code's bits describe, but only where the block has that property. Both
 * caches fill on first use and are never cleared, so whatever the registry returned at that time
 * stays for the rest of the process.
 */
package com.melmelix.flashback.sets.war;

import com.mojang.logging.LogUtils;

import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CrossCollisionBlock;
import net.minecraft.world.level.block.WallBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoorHingeSide;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.RailShape;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.block.state.properties.WallSide;

import org.slf4j.Logger;

/**
 * Resolves war-set block codes ({@link WarCodes}) to {@link BlockState}s, cached. The base
 * table is resolved through the block registry — a name that doesn't exist comes back as air
 * plus a warning (check the log of the first boot after editing {@code WarCodes}).
 */
public final class WarPalette {
    private WarPalette() {}

    private static final Logger LOG = LogUtils.getLogger();
    /**
     * Keyed by the full code, so the same block with different flags gets separate entries. The
     * map only grows.
     */
    private static final ConcurrentHashMap<Integer, BlockState> CACHE = new ConcurrentHashMap<>();
    /**
     * Holds default states indexed like the palette and is filled once by base(). It is volatile
     * so that a thread that sees the array also sees every slot filled.
     */
    private static volatile BlockState[] bases;

    /**
     * The order matches WarCodes N=0, E=1, S=2, W=3, so the facing field indexes it directly.
     */
    private static final Direction[] HORIZONTAL = {
            Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST
    };

    /** The state for a packed code, or null when the code is the NONE stamp marker. */
    public static BlockState state(final int code) {
        // Only the exact value 0 returns null. A code with palette index 0 but a flag set, such as
        // TOP alone (4096), is built as air instead.
        if (code == WarCodes.NONE) return null;
        BlockState s = CACHE.get(code);
        // Get, build and put are separate steps, so two threads missing the same code together may
        // each build it. build depends only on the code, so both states are equal and the second
        // put just replaces the first.
        if (s == null) {
            s = build(code);
            CACHE.put(code, s);
        }
        return s;
    }

    private static BlockState base(final int b) {
        BlockState[] arr = bases;
        // Built on the first call and then reused. If two threads arrive together, each may build
        // a full array; the last assignment wins, with the same contents.
        if (arr == null) {
            arr = new BlockState[WarCodes.count()];
            for (int i = 0; i < arr.length; i++) {
                final String name = WarCodes.name(i);
                // The NONE slot has no block id to look up, so it is filled with air directly.
                if (name.isEmpty()) {
                    arr[i] = Blocks.AIR.defaultBlockState(); // the NONE marker slot
                } else {
                    final ResourceLocation id = ResourceLocation.parse(name);
                    // The block registry returns air for an unknown id rather than null, so a typo
                    // shows up here only as air.
                    final Block block = BuiltInRegistries.BLOCK.get(id);
                    // The path check keeps the real minecraft:air entry from logging a warning.
                    if (block == Blocks.AIR && !id.getPath().equals("air")) {
                        LOG.warn("Flashback war sets: no block {} (built as air)", id);
                    }
                    arr[i] = block.defaultBlockState();
                }
            }
            bases = arr;
        }
        // Out-of-range indices give air instead of throwing. This covers masked indices between
        // the palette's end and 1023.
        return b >= 0 && b < arr.length ? arr[b] : Blocks.AIR.defaultBlockState();
    }

    private static BlockState build(final int code) {
        BlockState s = base(WarCodes.base(code));
        final Block block = s.getBlock();
        // facing() is always 0..3, so this never indexes outside the array.
        final Direction d = HORIZONTAL[WarCodes.facing(code)];
        final boolean top = (code & 0x1000) != 0;
        final boolean open = (code & 0x2000) != 0;
        final int v = WarCodes.value(code);

        // every property each war block can carry, set only when the base has it
        if (s.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) {
            s = s.setValue(BlockStateProperties.HORIZONTAL_FACING, d);
        }
        // Six-way facing is taken from the code only when F6 is set. Otherwise barrels are turned
        // up, and other six-way blocks keep their default facing.
        if (s.hasProperty(BlockStateProperties.FACING)) {
            if ((code & 0x4000) != 0) s = s.setValue(BlockStateProperties.FACING, d);
            else if (block instanceof BarrelBlock) {
                s = s.setValue(BlockStateProperties.FACING, Direction.UP);
            }
        }
        // The TOP bit serves four properties: stair and trapdoor half, slab type, door half and
        // hanging. setValue throws on a property the state lacks, which is why each one is behind
        // hasProperty.
        if (s.hasProperty(BlockStateProperties.HALF)) {
            s = s.setValue(BlockStateProperties.HALF, top ? Half.TOP : Half.BOTTOM);
        }
        if (s.hasProperty(BlockStateProperties.SLAB_TYPE)) {
            s = s.setValue(BlockStateProperties.SLAB_TYPE, top ? SlabType.TOP : SlabType.BOTTOM);
        }
        if (s.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)) {
            s = s.setValue(BlockStateProperties.DOUBLE_BLOCK_HALF, top ? DoubleBlockHalf.UPPER : DoubleBlockHalf.LOWER);
        }
        if (s.hasProperty(BlockStateProperties.OPEN)) {
            s = s.setValue(BlockStateProperties.OPEN, open);
        }
        // Value 1 means a right hinge; 0 and every other value mean left.
        if (s.hasProperty(BlockStateProperties.DOOR_HINGE)) {
            s = s.setValue(BlockStateProperties.DOOR_HINGE, v == 1 ? DoorHingeSide.RIGHT : DoorHingeSide.LEFT);
        }
        if (s.hasProperty(BlockStateProperties.HANGING)) {
            s = s.setValue(BlockStateProperties.HANGING, top);
        }
        // LIT is only ever switched on here; with any other value the block keeps its default.
        if (v == 1 && s.hasProperty(BlockStateProperties.LIT)) {
            s = s.setValue(BlockStateProperties.LIT, true);
        }
        // 1, 2 and 3 map to X, Y and Z; 0 and values above 3 leave the default axis.
        if (v >= 1 && v <= 3 && s.hasProperty(BlockStateProperties.AXIS)) {
            s = s.setValue(BlockStateProperties.AXIS, v == 1 ? Direction.Axis.X : v == 2 ? Direction.Axis.Y : Direction.Axis.Z);
        }
        // 1 gives east-west, any other nonzero value gives north-south, and 0 keeps the default
        // shape.
        if (v != 0 && s.hasProperty(BlockStateProperties.RAIL_SHAPE)) {
            s = s.setValue(BlockStateProperties.RAIL_SHAPE, v == 1 ? RailShape.EAST_WEST : RailShape.NORTH_SOUTH);
        }
        // Value 1 puts attach-face blocks such as buttons and levers on the floor; otherwise the
        // default face stays.
        if (v == 1 && s.hasProperty(BlockStateProperties.ATTACH_FACE)) {
            s = s.setValue(BlockStateProperties.ATTACH_FACE, AttachFace.FLOOR);
        }
        // Capped at 8, so a value of 12 becomes level 8.
        if (v > 0 && s.hasProperty(BlockStateProperties.LEVEL_COMPOSTER)) {
            s = s.setValue(BlockStateProperties.LEVEL_COMPOSTER, Math.min(8, v));
        }
        if (s.hasProperty(BlockStateProperties.PERSISTENT)) {
            s = s.setValue(BlockStateProperties.PERSISTENT, Boolean.TRUE); // leaves: no decay
        }

        // Fences, panes and iron bars share these four boolean sides, each true when its flag bit
        // is set. For example, CNS (163840) connects north and south only.
        if (block instanceof CrossCollisionBlock) {
            s = s.setValue(CrossCollisionBlock.NORTH, (code & 0x8000) != 0)
                 .setValue(CrossCollisionBlock.EAST,  (code & 0x10000) != 0)
                 .setValue(CrossCollisionBlock.SOUTH, (code & 0x20000) != 0)
                 .setValue(CrossCollisionBlock.WEST,  (code & 0x40000) != 0);
        }
        // Walls take a side type rather than a boolean: a set flag gives a low side and a clear
        // flag gives none. The centre post is always raised.
        if (block instanceof WallBlock) {
            s = s.setValue(WallBlock.NORTH_WALL,
                                (code & 0x8000) != 0 ? WallSide.LOW : WallSide.NONE)
                 .setValue(WallBlock.EAST_WALL,
                                (code & 0x10000) != 0 ? WallSide.LOW : WallSide.NONE)
                 .setValue(WallBlock.SOUTH_WALL,
                                (code & 0x20000) != 0 ? WallSide.LOW : WallSide.NONE)
                 .setValue(WallBlock.WEST_WALL,
                                (code & 0x40000) != 0 ? WallSide.LOW : WallSide.NONE)
                 .setValue(WallBlock.UP, Boolean.TRUE);
        }

        if (block instanceof WarPanelBlock) {
            // Caps the panel index at 106, so a value of 120 shows panel 106.
            s = s.setValue(WarPanelBlock.PANEL, Math.min(106, v));
        }
        if (block instanceof DialWallBlock) {
            // Caps the dial kind at 3, so a value of 5 gives kind 3.
            s = s.setValue(DialWallBlock.KIND, Math.min(3, v));
        }
        return s;
    }
}
