/*
 * Turns packed BureauCodes integers into block states and caches each result by its code. The
 * first lookup builds a table of default states, indexed by base id, from the block registry.
 * build then starts from that default and sets only the properties the block has, using the code's
 * facing, value and flag bits. Flag 0x1000 picks the upper or top variant, 0x2000 opens, 0x4000
 * applies the packed facing to six-way blocks, and bits 0x8000 to 0x40000 set side connections.
 */
package com.melmelix.bureau;

import com.mojang.logging.LogUtils;

import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CrossCollisionBlock;
import net.minecraft.world.level.block.ScaffoldingBlock;
import net.minecraft.world.level.block.WallBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoorHingeSide;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.RailShape;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.block.state.properties.WallSide;

import org.slf4j.Logger;

/**
 * Builds block states from packed {@link BureauCodes} codes, cached per code. A block name the
 * registry doesn't know is logged and built as air.
 */
public final class BureauPalette {

    private BureauPalette() {}

    /**
     * Keyed by the full code, so two codes that differ only in bits a block ignores get separate
     * entries holding the same state.
     */
    private static final ConcurrentHashMap<Integer, BlockState> CACHE = new ConcurrentHashMap<>();
    private static volatile BlockState[] bases;

    /** The block state for {@code code}, cached; null for {@link BureauCodes#NONE}. */
    public static BlockState state(int code) {
        if (code == BureauCodes.NONE) {
            return null;
        }
        // This check-then-put takes no lock, so two threads may both build the same code. The
        // later put replaces the first with a state built from the same input.
        BlockState cached = CACHE.get(code);
        if (cached == null) {
            cached = build(code);
            CACHE.put(code, cached);
        }
        return cached;
    }

    private static BlockState base(int baseId) {
        BlockState[] states = bases;
        // Concurrent first calls may each build a table; the last assignment is kept, and every
        // table holds the same registry lookups.
        if (states == null) {
            states = new BlockState[BureauCodes.count()];
            for (int i = 0; i < states.length; i++) {
                String name = BureauCodes.name(i);
                if (name.isEmpty()) {
                    states[i] = Blocks.AIR.defaultBlockState();
                } else {
                    ResourceLocation id = ResourceLocation.parse(name);
                    Block block = BuiltInRegistries.BLOCK.get(id);
                    // The registry answers unknown ids with air. A result of air for a name whose
                    // path is not "air" therefore means the name was missing, so it is logged and
                    // the air state is kept.
                    if (block == Blocks.AIR && !id.getPath().equals("air")) {
                        LOG.warn("Temporal Bureau: no block {} (built as air)", id);
                    }
                    states[i] = block.defaultBlockState();
                }
            }
            bases = states;
        }
        // A base id outside the table, whether negative or past count(), falls back to air instead
        // of throwing.
        return baseId >= 0 && baseId < states.length ? states[baseId] : Blocks.AIR.defaultBlockState();
    }

    private static final Direction[] HORIZONTAL =
            {Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST};

    private static BlockState build(int code) {
        BlockState state = base(BureauCodes.base(code));
        Block block = state.getBlock();
        // The facing field indexes HORIZONTAL, so 0 gives north and 2 gives south; a value outside
        // 0..3 would throw here.
        Direction facing = HORIZONTAL[BureauCodes.facing(code)];
        boolean top = (code & 0x1000) != 0;
        boolean open = (code & 0x2000) != 0;
        int value = BureauCodes.value(code);

        // scaffolding gets a fixed free-standing state and nothing else
        if (block instanceof ScaffoldingBlock) {
            // Returning here means scaffolding ignores every flag and value bit in its code.
            return state.setValue(ScaffoldingBlock.DISTANCE, 0)
                    .setValue(ScaffoldingBlock.BOTTOM, false)
                    .setValue(ScaffoldingBlock.WATERLOGGED, false);
        }

        if (state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) {
            state = state.setValue(BlockStateProperties.HORIZONTAL_FACING, facing);
        }
        // six-way facing: the packed facing when flag 0x4000 is set, barrels otherwise face up
        if (state.hasProperty(BlockStateProperties.FACING)) {
            // Without the flag only barrels change, turning to face up; other six-way blocks keep
            // their default facing.
            if ((code & 0x4000) != 0) {
                state = state.setValue(BlockStateProperties.FACING, facing);
            } else if (block instanceof BarrelBlock) {
                state = state.setValue(BlockStateProperties.FACING, Direction.UP);
            }
        }
        // One bit, 0x1000, drives HALF, SLAB_TYPE, DOUBLE_BLOCK_HALF and HANGING alike, marking
        // stair tops, top slabs, upper door halves and hanging blocks.
        if (state.hasProperty(BlockStateProperties.HALF)) {
            state = state.setValue(BlockStateProperties.HALF, top ? Half.TOP : Half.BOTTOM);
        }
        if (state.hasProperty(BlockStateProperties.SLAB_TYPE)) {
            state = state.setValue(BlockStateProperties.SLAB_TYPE, top ? SlabType.TOP : SlabType.BOTTOM);
        }
        if (state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)) {
            state = state.setValue(BlockStateProperties.DOUBLE_BLOCK_HALF,
                    top ? DoubleBlockHalf.UPPER : DoubleBlockHalf.LOWER);
        }
        if (state.hasProperty(BlockStateProperties.OPEN)) {
            state = state.setValue(BlockStateProperties.OPEN, open);
        }
        if (state.hasProperty(BlockStateProperties.DOOR_HINGE)) {
            // Value 1 selects the right hinge; any other value, 0 included, gives the left hinge.
            state = state.setValue(BlockStateProperties.DOOR_HINGE,
                    value == 1 ? DoorHingeSide.RIGHT : DoorHingeSide.LEFT);
        }
        if (state.hasProperty(BlockStateProperties.HANGING)) {
            state = state.setValue(BlockStateProperties.HANGING, top);
        }
        // LIT is only ever switched on: value 1 lights it, and any other value leaves the block's
        // default.
        if (value == 1 && state.hasProperty(BlockStateProperties.LIT)) {
            state = state.setValue(BlockStateProperties.LIT, true);
        }
        // Values 1, 2 and 3 map to X, Y and Z; 0 or anything above 3 keeps the default axis.
        if (value >= 1 && value <= 3 && state.hasProperty(BlockStateProperties.AXIS)) {
            state = state.setValue(BlockStateProperties.AXIS,
                    value == 1 ? Direction.Axis.X : value == 2 ? Direction.Axis.Y : Direction.Axis.Z);
        }
        // Value 1 lays an east-west rail and any other non-zero value a north-south one; 0 keeps
        // the default shape.
        if (value != 0 && state.hasProperty(BlockStateProperties.RAIL_SHAPE)) {
            state = state.setValue(BlockStateProperties.RAIL_SHAPE,
                        value == 1 ? RailShape.EAST_WEST : RailShape.NORTH_SOUTH);
        }
        // placed leaves never decay
        if (state.hasProperty(BlockStateProperties.PERSISTENT)) {
            state = state.setValue(BlockStateProperties.PERSISTENT, true);
        }
        // never waterlogged
        if (state.hasProperty(BlockStateProperties.WATERLOGGED)) {
            state = state.setValue(BlockStateProperties.WATERLOGGED, false);
        }

        // connections: 0x8000 north, 0x10000 east, 0x20000 south, 0x40000 west
        if (block instanceof CrossCollisionBlock) {
            // A code with 0x8000 and 0x20000 set, for example, joins a pane or fence north and
            // south only, leaving east and west false.
            state = state.setValue(CrossCollisionBlock.NORTH, (code & 0x8000) != 0)
                    .setValue(CrossCollisionBlock.EAST, (code & 0x10000) != 0)
                    .setValue(CrossCollisionBlock.SOUTH, (code & 0x20000) != 0)
                    .setValue(CrossCollisionBlock.WEST, (code & 0x40000) != 0);
        }

        if (block instanceof WallBlock) {
            // Walls reuse the same four bits, giving LOW sides where a bit is set and NONE
            // elsewhere, and always keep the centre post up.
            state = state.setValue(WallBlock.NORTH_WALL,
                            (code & 0x8000) != 0 ? WallSide.LOW : WallSide.NONE)
                    .setValue(WallBlock.EAST_WALL,
                            (code & 0x10000) != 0 ? WallSide.LOW : WallSide.NONE)
                    .setValue(WallBlock.SOUTH_WALL,
                            (code & 0x20000) != 0 ? WallSide.LOW : WallSide.NONE)
                    .setValue(WallBlock.WEST_WALL,
                            (code & 0x40000) != 0 ? WallSide.LOW : WallSide.NONE)
                    .setValue(WallBlock.UP, true);
        }
        return state;
    }

    /**
     * Declared after the methods that use it, yet assigned during class initialisation, which
     * finishes before any of them can be called from outside.
     */
    private static final Logger LOG = LogUtils.getLogger();
}
