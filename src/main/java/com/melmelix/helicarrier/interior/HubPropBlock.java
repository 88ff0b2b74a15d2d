/*
 * Implements one block that stands for twenty-three kitchen and lab props, chosen by the KIND
 * state together with a horizontal FACING. A static initialiser builds each facing-and-kind
 * outline once, using box() to rotate north-facing coordinates, and getShape only indexes that
 * table. light() maps a kind to its block light. The registry's lightLevel callback reads it for
 * every state, so changing a state's KIND also changes its glow.
 */
package com.melmelix.helicarrier.interior;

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
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A kitchen or lab prop. {@link #KIND} selects which prop it is, which sets
 * its shape and light level.
 */
public class HubPropBlock extends HorizontalDirectionalBlock {
    public static final MapCodec<HubPropBlock> CODEC = simpleCodec(HubPropBlock::new);

    /**
     * Kind ids run from 0 to 22. KINDS is the count; it is used only to size the shape arrays and
     * is not itself a valid KIND value.
     */
    public static final int K_STOVE = 0, K_GRIDDLE = 1, K_COUNTER = 2, K_KITCHEN_SINK = 3,
            K_FRIDGE_LOW = 4, K_FRIDGE_TOP = 5, K_HOOD = 6, K_TRAYS = 7, K_RACK_CART = 8,
            K_ISLAND = 9, K_POT_SHELF = 10, K_DUCT = 11, K_LAB_BENCH = 12, K_MICROSCOPE = 13,
            K_CENTRIFUGE = 14, K_SAMPLES = 15, K_WORKSTATION = 16, K_FUME_LOW = 17,
            K_FUME_TOP = 18, K_LAB_SINK = 19, K_REAGENTS = 20, K_CRYO_CONSOLE = 21,
            K_COOLANT_TANK = 22, KINDS = 23;

    /**
     * The upper bound is K_COOLANT_TANK, so a new kind must also raise this bound and KINDS, or
     * state values and shape lookups fall out of step.
     */
    public static final IntegerProperty KIND = IntegerProperty.create("kind", 0, K_COOLANT_TANK);

    // Precomputed shape per facing and kind.
    private static final Map<Direction, VoxelShape[]> SHAPES = new EnumMap<>(Direction.class);

    static {
        // The horizontal plane yields the four horizontal facings, so the map holds 4 arrays of 23
        // shapes, one for each value FACING can take.
        for (Direction d : Direction.Plane.HORIZONTAL) {
            VoxelShape[] s = new VoxelShape[KINDS];
            for (int k = 0; k < KINDS; k++) s[k] = shape(d, k);
            SHAPES.put(d, s);
        }
    }

    /** A box given in north-facing pixel coords, rotated to the facing. */
    static VoxelShape box(Direction d, double x0, double y0, double z0, double x1, double y1, double z1) {
        // Rotates a north-facing box. For the duct (x 3..13, z 6..16), EAST gives x 0..10, z
        // 3..13; SOUTH gives x 3..13, z 0..10; WEST gives x 6..16, z 3..13. NORTH and any vertical
        // direction return the box unchanged.
        return switch (d) {
            case EAST -> Block.box(16 - z1, y0, x0, 16 - z0, y1, x1);
            case SOUTH -> Block.box(16 - x1, y0, 16 - z1, 16 - x0, y1, 16 - z0);
            case WEST -> Block.box(z0, y0, 16 - x1, z1, y1, 16 - x0);
            default -> Block.box(x0, y0, z0, x1, y1, z1);
        };
    }

    private static VoxelShape shape(Direction d, int kind) {
        return switch (kind) {
            case K_HOOD -> box(d, 0, 6, 0, 16, 16, 16);
            // These boxes are centred in the cell, so they skip rotation and are the same for
            // every facing.
            case K_RACK_CART, K_ISLAND -> Block.box(0.5, 0, 0.5, 15.5, 16, 15.5);
            case K_POT_SHELF -> box(d, 0, 0, 11, 16, 14, 16);
            case K_DUCT -> box(d, 3, 0, 6, 13, 16, 16);
            case K_REAGENTS -> box(d, 0, 0, 4, 16, 16, 16);
            case K_CRYO_CONSOLE -> box(d, 0.6, 0, 2, 15.4, 16, 15.4);
            case K_COOLANT_TANK -> Block.box(1.6, 0, 1.6, 14.4, 16, 14.4);
            // Every other kind fills the whole cell.
            default -> Shapes.block();
        };
    }

    /** Block light emitted by each kind; unlisted kinds stay dark. */
    public static int light(int kind) {
        // Read for every state by the registry's lightLevel callback; for example KIND 6 (hood)
        // gives 12, while KIND 2 (counter) falls to the default 0.
        return switch (kind) {
            case K_HOOD -> 12;
            case K_FUME_TOP -> 10;
            case K_CRYO_CONSOLE -> 7;
            case K_STOVE, K_COOLANT_TANK -> 4;
            case K_WORKSTATION -> 5;
            case K_FRIDGE_LOW, K_FRIDGE_TOP, K_MICROSCOPE, K_CENTRIFUGE -> 3;
            default -> 0;
        };
    }

    public HubPropBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The default state is a north-facing stove (KIND 0), which emits light 4.
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH).setValue(KIND, K_STOVE));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, KIND);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Two lookups and no allocation; KIND's range 0..22 fits the arrays' length of 23.
        return SHAPES.get(state.getValue(FACING))[state.getValue(KIND)];
    }

    @Override
    protected boolean propagatesSkylightDown(BlockState state, BlockGetter level, BlockPos pos) {
        // Skylight passes down through every kind, including those that fill the whole cell.
        return true;
    }
}
