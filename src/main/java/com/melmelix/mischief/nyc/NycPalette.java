/*
 * Turns a packed palette code into a placeable BlockState for the city footprint: state() is the
 * cached entry point, base() maps the code's block index to a default state through a lazily
 * filled array, and build() then sets only those properties the block actually has from the code's
 * bits. The flag bits, a facing index and a small value field are shared across block kinds, so
 * one bit can mean top half, top slab, upper door half or hanging depending on the block.
 */
package com.melmelix.mischief.nyc;

import com.melmelix.mischief.nyc.plan.NycCodes;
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
 * The packed palette code → BlockState bridge. {@link #base} caches one
 * default state per block id, {@link #build} layers the code's
 * facing/half/wall/axis bits on top, and {@link #state} caches the final
 * state per full code.
 *
 * Block ids missing from the registry are built as air, with a warning.
 */
public final class NycPalette {
    private NycPalette() {}

    private static final Logger LOG = LogUtils.getLogger();
    /**
     * Keyed by the full packed code, so states differing only in facing or flag bits are cached
     * separately.
     */
    private static final ConcurrentHashMap<Integer, BlockState> CACHE = new ConcurrentHashMap<>();
    private static volatile BlockState[] bases;

    /**
     * Indexed by NycCodes.facing, which must be 0 to 3; the order north, east, south, west sets
     * what each index means.
     */
    private static final Direction[] HORIZONTAL = {
            Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST};

    /** The placing state for packed {@code code}, or null for NONE. */
    public static BlockState state(int code) {
        // NONE has to come back as null, which ConcurrentHashMap cannot store, so it is answered
        // before touching the cache.
        if (code == NycCodes.NONE) return null;
        BlockState s = CACHE.get(code);
        if (s == null) {
            s = build(code);
            CACHE.put(code, s);
        }
        return s;
    }

    private static BlockState base(int baseCode) {
        BlockState[] arr = bases;
        // Filled once on first use and published through the volatile field; concurrent first
        // calls may each fill an array with the same contents.
        if (arr == null) {
            arr = new BlockState[NycCodes.count()];
            for (int i = 0; i < arr.length; i++) {
                String id = NycCodes.name(i);
                if (id.isEmpty()) {
                    arr[i] = Blocks.AIR.defaultBlockState();
                    continue;
                }
                ResourceLocation rl = ResourceLocation.parse(id);
                Block b = BuiltInRegistries.BLOCK.get(rl);
                // The registry hands back air for unknown ids, so air with any path other than air
                // itself means the id was not found.
                if (b == Blocks.AIR && !rl.getPath().equals("air"))
                    LOG.warn("Manhattan: no block {} (built as air)", rl);
                arr[i] = b.defaultBlockState();
            }
            bases = arr;
        }
        // Base codes outside the table fall back to air instead of throwing.
        return baseCode >= 0 && baseCode < arr.length ? arr[baseCode] : Blocks.AIR.defaultBlockState();
    }

    private static BlockState build(int code) {
        BlockState s = base(NycCodes.base(code));
        Block b = s.getBlock();
        Direction facing = HORIZONTAL[NycCodes.facing(code)];
        // Bit 0x1000 selects the upper variant: top half for stairs and trapdoors, top slab, upper
        // door half, and hanging where those properties exist.
        boolean hi = (code & 0x1000) != 0;
        boolean open = (code & 0x2000) != 0;
        int val = NycCodes.value(code);

        // Scaffolding is pinned settled (distance 0), not bottom, and dry.
        if (b instanceof ScaffoldingBlock) {
            s = s.setValue(ScaffoldingBlock.DISTANCE, 0);
            s = s.setValue(ScaffoldingBlock.BOTTOM, false);
            s = s.setValue(ScaffoldingBlock.WATERLOGGED, false);
            return s;
        }

        if (s.hasProperty(BlockStateProperties.HORIZONTAL_FACING))
            s = s.setValue(BlockStateProperties.HORIZONTAL_FACING, facing);
        if (s.hasProperty(BlockStateProperties.FACING)) {
            // Bit 0x4000 points a full-facing block in the code's horizontal direction.
            if ((code & 0x4000) != 0)
                s = s.setValue(BlockStateProperties.FACING, facing);
            // Barrels without that bit stand upright.
            else if (b instanceof BarrelBlock)
                s = s.setValue(BlockStateProperties.FACING, Direction.UP);
        }
        if (s.hasProperty(BlockStateProperties.HALF))
            s = s.setValue(BlockStateProperties.HALF, hi ? Half.TOP : Half.BOTTOM);
        if (s.hasProperty(BlockStateProperties.SLAB_TYPE))
            s = s.setValue(BlockStateProperties.SLAB_TYPE, hi ? SlabType.TOP : SlabType.BOTTOM);
        if (s.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF))
            s = s.setValue(BlockStateProperties.DOUBLE_BLOCK_HALF, hi ? DoubleBlockHalf.UPPER : DoubleBlockHalf.LOWER);
        if (s.hasProperty(BlockStateProperties.OPEN))
            s = s.setValue(BlockStateProperties.OPEN, open);
        // Value 1 means right hinge; every other value, including 0, gives left.
        if (s.hasProperty(BlockStateProperties.DOOR_HINGE))
            s = s.setValue(BlockStateProperties.DOOR_HINGE,
                    val == 1 ? DoorHingeSide.RIGHT : DoorHingeSide.LEFT);
        if (s.hasProperty(BlockStateProperties.HANGING))
            s = s.setValue(BlockStateProperties.HANGING, hi);
        // Value 1 lights blocks that can be lit.
        if (val == 1 && s.hasProperty(BlockStateProperties.LIT))
            s = s.setValue(BlockStateProperties.LIT, true);
        // Values 1, 2, 3 pick X, Y, Z; 0 or anything above 3 leaves the block's default axis.
        if (val >= 1 && val <= 3 && s.hasProperty(BlockStateProperties.AXIS))
            s = s.setValue(BlockStateProperties.AXIS,
                    val == 1 ? Direction.Axis.X : val == 2 ? Direction.Axis.Y : Direction.Axis.Z);
        // Value 1 lays the rail east-west; any other non-zero value lays it north-south, and 0
        // keeps the default shape.
        if (val != 0 && s.hasProperty(BlockStateProperties.RAIL_SHAPE))
            s = s.setValue(BlockStateProperties.RAIL_SHAPE,
                    val == 1 ? RailShape.EAST_WEST : RailShape.NORTH_SOUTH);
        // Keep leaves from decaying.
        if (s.hasProperty(BlockStateProperties.PERSISTENT))
            s = s.setValue(BlockStateProperties.PERSISTENT, true);
        // Cleared for every block that can hold water, so placed states never carry water whatever
        // the default.
        if (s.hasProperty(BlockStateProperties.WATERLOGGED))
            s = s.setValue(BlockStateProperties.WATERLOGGED, false);

        // Bits 0x8000, 0x10000, 0x20000 and 0x40000 connect north, east, south and west; a code
        // with 0x8000 and 0x20000 set gives a straight north-south run. Each side is set both
        // ways, so unset bits clear the connection.
        if (b instanceof CrossCollisionBlock) {
            s = s.setValue(CrossCollisionBlock.NORTH, (code & 0x8000) != 0);
            s = s.setValue(CrossCollisionBlock.EAST, (code & 0x10000) != 0);
            s = s.setValue(CrossCollisionBlock.SOUTH, (code & 0x20000) != 0);
            s = s.setValue(CrossCollisionBlock.WEST, (code & 0x40000) != 0);
        }
        if (b instanceof WallBlock) {
            s = s.setValue(WallBlock.NORTH_WALL, (code & 0x8000) != 0 ? WallSide.LOW : WallSide.NONE);
            s = s.setValue(WallBlock.EAST_WALL, (code & 0x10000) != 0 ? WallSide.LOW : WallSide.NONE);
            s = s.setValue(WallBlock.SOUTH_WALL, (code & 0x20000) != 0 ? WallSide.LOW : WallSide.NONE);
            s = s.setValue(WallBlock.WEST_WALL, (code & 0x40000) != 0 ? WallSide.LOW : WallSide.NONE);
            // Walls always keep their centre post, and connected sides are always the low height.
            s = s.setValue(WallBlock.UP, true);
        }
        return s;
    }
}
