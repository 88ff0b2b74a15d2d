/*
 * Renders any of the HQ prop kinds as a single horizontally facing block, choosing the kind from
 * an integer state and the outline from a table built once when the class loads. The static
 * initialiser fills that table by calling shape for each horizontal facing and each kind. shape
 * calls box to turn a box drawn facing north toward the given facing. getShape then only indexes
 * the table by the state's facing and kind. KIND's range comes from HqProps.KINDS, so adding a
 * kind there widens both the state and the table.
 */
package com.melmelix.bureau.interior;

import com.mojang.serialization.MapCodec;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * One prop per block: its kind is the {@link #KIND} state (see {@link HqProps}), its outline a
 * {@link VoxelShape} per kind, precomputed for every horizontal facing.
 */
public class HqPropBlock extends HorizontalDirectionalBlock {
    public static final MapCodec<HqPropBlock> CODEC = simpleCodec(HqPropBlock::new);
    /**
     * The values run from 0 to KINDS - 1, which is 0..35. That matches the length of each
     * per-facing array, so the index in getShape stays in bounds.
     */
    public static final IntegerProperty KIND = IntegerProperty.create("kind", 0, HqProps.KINDS - 1);

    /** facing, kind -> shape. */
    private static final Map<Direction, VoxelShape[]> SHAPES = new EnumMap<>(Direction.class);

    static {
        // Only the four horizontal directions get entries. FACING from HorizontalDirectionalBlock
        // takes only those values, so SHAPES.get in getShape finds an array for every state.
        for (Direction d : Direction.Plane.HORIZONTAL) {
            VoxelShape[] s = new VoxelShape[HqProps.KINDS];
            for (int k = 0; k < s.length; k++) s[k] = shape(d, k);
            SHAPES.put(d, s);
        }
    }

    /** An axis-aligned box given as if facing north, rotated to {@code d}'s frame. */
    static VoxelShape box(Direction d, double x0, double y0, double z0, double x1, double y1, double z1) {
        // The vertical bounds never change; only x and z are mirrored or swapped. Take the
        // typewriter's north box, x 1.5..14.5 and z 2..12. SOUTH mirrors both axes to x 1.5..14.5,
        // z 4..14. EAST gives x 16-12..16-2 = 4..14 with z 1.5..14.5. WEST gives x 2..12 with z
        // 1.5..14.5. UP and DOWN fall to the default and are returned unrotated.
        return switch (d) {
            case NORTH -> Block.box(x0, y0, z0, x1, y1, z1);
            case SOUTH -> Block.box(16 - x1, y0, 16 - z1, 16 - x0, y1, 16 - z0);
            case EAST  -> Block.box(16 - z1, y0, x0, 16 - z0, y1, x1);
            case WEST  -> Block.box(z0, y0, 16 - x1, z1, y1, 16 - x0);
            default    -> Block.box(x0, y0, z0, x1, y1, z1);
        };
    }

    /**
     * The kinds that call Block.box directly ignore d. Their boxes are centred in x and z, so they
     * are the same for every facing. Kinds with no case, such as DESK, get a full cube.
     */
    private static VoxelShape shape(Direction d, int k) {
        return switch (k) {
            case HqProps.CRT -> box(d, 1.5, 0, 0.5, 14.5, 12.5, 15.5);
            case HqProps.CRT_ORANGE -> box(d, 1, 0, 0.5, 15, 14, 15.5);
            case HqProps.TYPEWRITER -> box(d, 1.5, 0, 2, 14.5, 6, 12);
            case HqProps.LAMP_GREEN -> box(d, 2, 0, 6, 14, 9.2, 11);
            case HqProps.LAMP_ARM -> box(d, 4, 0, 5, 15, 10, 15);
            case HqProps.CHAIR -> box(d, 2.5, 0, 2.5, 13.5, 9, 13.5);
            case HqProps.FILES, HqProps.PHONE -> box(d, 1, 0, 1.5, 15, 4, 14.5);
            case HqProps.TUBE -> box(d, 2, 0, 3, 14, 16, 13);
            case HqProps.TUBE_PIPE -> Block.box(5, 0, 5, 11, 16, 11);
            case HqProps.WATER_COOLER, HqProps.PLANT -> Block.box(3.5, 0, 3.5, 12.5, 16, 12.5);
            case HqProps.COFFEE -> box(d, 1, 0, 2.5, 15, 13, 14.5);
            case HqProps.PASTRY -> box(d, 0.5, 0, 2, 15.5, 11.6, 15);
            case HqProps.CAFE_TABLE -> Block.box(1, 0, 1, 15, 14, 15);
            case HqProps.CAFE_CHAIR -> box(d, 2.5, 0, 2.5, 13.5, 9.5, 13.5);
            case HqProps.SOFA -> box(d, 0, 0, 1, 16, 8, 15);
            case HqProps.COIL -> Block.box(2, 0, 2, 14, 16, 14);
            case HqProps.PROTOTYPE -> Block.box(3, 0, 3, 13, 13, 13);
            case HqProps.CHALKBOARD -> box(d, 0, 1, 12.5, 16, 16, 16);
            case HqProps.BENCH -> box(d, 0, 0, 2, 16, 8.5, 13);
            case HqProps.TICKET -> box(d, 4, 0, 5, 12, 16, 11);
            case HqProps.CABLES -> Block.box(0, 0, 0, 16, 1, 16);
            case HqProps.BOOK_CART -> box(d, 1, 0, 2.5, 15, 12, 13.5);
            case HqProps.COT -> box(d, 0, 0, 2, 16, 8, 15.5);
            case HqProps.CLOCK -> box(d, 0.5, 0.5, 14.6, 15.5, 15.5, 16);
            case HqProps.MONITORS -> box(d, 0, 0, 5.4, 16, 16, 16);
            // Every other kind fills the whole block.
            default -> Shapes.block();
        };
    }

    /**
     * The default state faces north with kind 0 (DESK), which has no case in shape and so gets a
     * full-block outline.
     */
    public HqPropBlock(BlockBehaviour.Properties props) {
        super(props);
        registerDefaultState(stateDefinition.any()
            .setValue(FACING, Direction.NORTH)
            .setValue(KIND, 0));
    }

    @Override protected MapCodec<? extends HorizontalDirectionalBlock> codec() { return CODEC; }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Block's constructor calls this method before the constructor body runs. So both
        // properties are registered before registerDefaultState sets them; setting a property the
        // state does not have would throw.
        builder.add(FACING, KIND);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        // A plain array lookup in the precomputed table, so no shape is built on each call.
        return SHAPES.get(state.getValue(FACING))[state.getValue(KIND)];
    }

    // Props let skylight pass down through them.
    @Override protected boolean propagatesSkylightDown(BlockState s, BlockGetter g, BlockPos p) { return true; }
}
