/*
 * Converts a packed integer code into a BlockState. state() memoizes results per code. On a miss,
 * build() takes the base block from a lazily filled table of registry default states indexed by
 * KolkataCodes.base, then applies the facing, the top, open and explicit-facing flag bits, the
 * value field and four connection bits. The mod's own sign, prop, ghost, strip-lamp and keypad
 * blocks return as soon as their own properties are set. Every other block goes through the
 * generic steps, and each step changes a property only when the state has it.
 */
package com.melmelix.kolkata;

import com.melmelix.kolkata.plan.KolkataCodes;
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
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoorHingeSide;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.RailShape;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.block.state.properties.WallSide;

import org.slf4j.Logger;

/**
 * Turns a compact Kolkata code into its BlockState (slabs, stairs, doors, the
 * precise blocks and their properties). Every named block resolves from the
 * game registry; an unknown id falls back to air and is logged.
 */
public final class KolkataPalette {
    private KolkataPalette() {
    }

    private static final Logger LOG = LogUtils.getLogger();
    /**
     * Maps each full code to its finished state, so build runs only on a miss and later calls for
     * the same code reuse the stored state.
     */
    private static final ConcurrentHashMap<Integer, BlockState> CACHE = new ConcurrentHashMap<>();
    /**
     * Holds one default state per base index, filled on the first base call. It is volatile, so
     * other threads see either null or the completed array.
     */
    private static volatile BlockState[] bases;

    /**
     * Indexed by KolkataCodes.facing, so 0 is north, 1 east, 2 south and 3 west. Any other facing
     * value would throw an index exception.
     */
    private static final Direction[] HORIZONTAL = {
            Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST };

    /**
     * The NONE code yields null and never reaches the cache. Any other code is built once and then
     * reused.
     */
    public static BlockState state(int code) {
        if (code == KolkataCodes.NONE)
            return null;
        BlockState s = CACHE.get(code);
        if (s == null) {
            s = build(code);
            CACHE.put(code, s);
        }
        return s;
    }

    private static BlockState base(int b) {
        // Reads the volatile field once into a local, so the lookup below uses a single consistent
        // array. The field is assigned only after every slot is filled.
        BlockState[] arr = bases;
        if (arr == null) {
            arr = new BlockState[KolkataCodes.count()];
            for (int i = 0; i < arr.length; i++) {
                String name = KolkataCodes.name(i);
                // An empty name reserves the slot as air without a registry lookup.
                if (name.isEmpty()) {
                    arr[i] = Blocks.AIR.defaultBlockState();
                    continue;
                }
                ResourceLocation id = ResourceLocation.parse(name);
                Block block = BuiltInRegistries.BLOCK.get(id);
                // An unknown id makes the registry lookup come back as air. The warning therefore
                // fires only when the result is air but the id's path is not "air", so a real air
                // entry stays quiet.
                if (block == Blocks.AIR && !id.getPath().equals("air"))
                    LOG.warn("Kolkata: no block {} (built as air)", id);
                arr[i] = block.defaultBlockState();
            }
            bases = arr;
        }
        // A base index outside the table gives air rather than an exception.
        return b >= 0 && b < arr.length ? arr[b] : Blocks.AIR.defaultBlockState();
    }

    private static BlockState build(int code) {
        BlockState s = base(KolkataCodes.base(code));
        Block block = s.getBlock();
        Direction d = HORIZONTAL[KolkataCodes.facing(code)];
        // Bit 0x1000 is the single top flag behind slab, stair, door and hanging halves. Bit
        // 0x2000 sets OPEN.
        boolean top = (code & 0x1000) != 0;
        boolean open = (code & 0x2000) != 0;
        int v = KolkataCodes.value(code);

        // The custom blocks return early, so none of the generic property steps below ever touch
        // them. Out-of-range values are clamped to each property's upper bound; a sign with value
        // 120, for example, gets SIGN 93.
        if (block instanceof KolkataSignBlock) // a sign: facing and sign index
            return s.setValue(KolkataSignBlock.FACING, d)
                    .setValue(KolkataSignBlock.SIGN, Math.min(93, v));
        if (block instanceof KolkataPropBlock) // a prop: facing and kind
            return s.setValue(KolkataPropBlock.FACING, d)
                    .setValue(KolkataPropBlock.KIND, Math.min(98, v));
        // HEIGHT is clamped to 1..24, so a value of 0 gives height 1.
        if (block instanceof GhostBlock) // height only
            return s.setValue(GhostBlock.HEIGHT, Math.max(1, Math.min(24, v)));
        if (block instanceof StripLampBlock) { // a light strip: facing, mode and lit
            int mode = Math.min(6, v);
            return s.setValue(StripLampBlock.FACING, d)
                    .setValue(StripLampBlock.MODE, mode)
                    .setValue(StripLampBlock.LIT, KolkataCodes.lampLights(mode));
        }
        if (block instanceof KeypadBlock) // facing only
            return s.setValue(KeypadBlock.FACING, d);

        if (s.hasProperty(BlockStateProperties.HORIZONTAL_FACING))
            s = s.setValue(BlockStateProperties.HORIZONTAL_FACING, d);
        if (s.hasProperty(BlockStateProperties.FACING)) {
            // Six-way FACING follows the horizontal direction only when bit 0x4000 is set. Without
            // it, barrels point up and other blocks keep their default facing.
            if ((code & 0x4000) != 0)
                s = s.setValue(BlockStateProperties.FACING, d);
            // Barrels without an explicit facing stand upright.
            else if (block instanceof BarrelBlock)
                s = s.setValue(BlockStateProperties.FACING, Direction.UP);
        }
        // The same top bit maps onto whichever half-type property the block has. For example,
        // stairs with facing 2 and 0x1000 set become SOUTH-facing with HALF TOP.
        if (s.hasProperty(BlockStateProperties.HALF))
            s = s.setValue(BlockStateProperties.HALF, top ? Half.TOP : Half.BOTTOM);
        if (s.hasProperty(BlockStateProperties.SLAB_TYPE))
            s = s.setValue(BlockStateProperties.SLAB_TYPE,
                    top ? SlabType.TOP : SlabType.BOTTOM);
        if (s.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF))
            s = s.setValue(BlockStateProperties.DOUBLE_BLOCK_HALF,
                    top ? DoubleBlockHalf.UPPER : DoubleBlockHalf.LOWER);
        if (s.hasProperty(BlockStateProperties.OPEN))
            s = s.setValue(BlockStateProperties.OPEN, open);
        // Only value 1 puts the hinge on the right; any other value gives left.
        if (s.hasProperty(BlockStateProperties.DOOR_HINGE))
            s = s.setValue(BlockStateProperties.DOOR_HINGE,
                    v == 1 ? DoorHingeSide.RIGHT : DoorHingeSide.LEFT);
        if (s.hasProperty(BlockStateProperties.HANGING))
            s = s.setValue(BlockStateProperties.HANGING, top);
        // The value field also selects lit, axis and rail shape.
        if (v == 1 && s.hasProperty(BlockStateProperties.LIT))
            s = s.setValue(BlockStateProperties.LIT, true);
        // Values 1, 2 and 3 give axis X, Y and Z. Any other value leaves the block's default axis.
        // The one value field is shared with LIT and rail shape, so value 1 on a block with both
        // properties sets both.
        if (v >= 1 && v <= 3 && s.hasProperty(BlockStateProperties.AXIS))
            s = s.setValue(BlockStateProperties.AXIS,
                    v == 1 ? Direction.Axis.X : v == 2 ? Direction.Axis.Y : Direction.Axis.Z);
        // Value 1 gives EAST_WEST and any other nonzero value gives NORTH_SOUTH. Zero keeps the
        // default shape.
        if (v != 0 && s.hasProperty(BlockStateProperties.RAIL_SHAPE))
            s = s.setValue(BlockStateProperties.RAIL_SHAPE,
                    v == 1 ? RailShape.EAST_WEST : RailShape.NORTH_SOUTH);
        // Leaves stay persistent; nothing is waterlogged.
        if (s.hasProperty(BlockStateProperties.PERSISTENT))
            s = s.setValue(BlockStateProperties.PERSISTENT, true);
        if (s.hasProperty(BlockStateProperties.WATERLOGGED))
            s = s.setValue(BlockStateProperties.WATERLOGGED, false);
        // Bits 0x8000, 0x10000, 0x20000 and 0x40000 connect north, east, south and west.
        if (block instanceof CrossCollisionBlock)
            s = s.setValue(CrossCollisionBlock.NORTH, (code & 0x8000) != 0)
                    .setValue(CrossCollisionBlock.EAST, (code & 0x10000) != 0)
                    .setValue(CrossCollisionBlock.SOUTH, (code & 0x20000) != 0)
                    .setValue(CrossCollisionBlock.WEST, (code & 0x40000) != 0);
        // Walls reuse the same four bits, but a connection is LOW or NONE, never TALL, and the
        // centre post is always raised.
        if (block instanceof WallBlock)
            s = s.setValue(WallBlock.NORTH_WALL,
                    (code & 0x8000) != 0 ? WallSide.LOW : WallSide.NONE)
                    .setValue(WallBlock.EAST_WALL,
                            (code & 0x10000) != 0 ? WallSide.LOW : WallSide.NONE)
                    .setValue(WallBlock.SOUTH_WALL,
                            (code & 0x20000) != 0 ? WallSide.LOW : WallSide.NONE)
                    .setValue(WallBlock.WEST_WALL,
                            (code & 0x40000) != 0 ? WallSide.LOW : WallSide.NONE)
                    .setValue(WallBlock.UP, true);

        return s;
    }
}
