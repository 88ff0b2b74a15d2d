/*
 * Defines one block type that plays three roles, told apart by the part property: the stand, the
 * console and an end table, each with a horizontal facing and an active flag. The stand and table
 * hit shapes are built once, in static initializers, for all four facings by rotating a single
 * reference layout. getShape then looks them up by the facing's 2D index, while the console uses
 * one fixed box. Every state, whatever its part, carries a block entity and renders through its
 * block model.
 */
package com.melmelix.quantum.story;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;

/**
 * The scepter mount's block: a charging stand, a laptop console and the end
 * tables beside the stand all share this block, one {@link #PART} each.
 */
public class ScepterMountBlock extends BaseEntityBlock {
    /**
     * Rebuilds the block from its properties alone, and codec() hands it back as BaseEntityBlock
     * requires.
     */
    public static final MapCodec<ScepterMountBlock> CODEC = simpleCodec(ScepterMountBlock::new);

    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;

    /**
     * The part names become the property's values in saved block states and blockstate files, so
     * renaming one leaves existing blocks and models without a match.
     */
    public static final EnumProperty<Part> PART = EnumProperty.create("part", Part.class);

    public static final BooleanProperty ACTIVE = BooleanProperty.create("active");

    /**
     * Each constant's id is its serialized name, for example part=table.
     */
    public enum Part implements StringRepresentable {
        STAND("stand"), CONSOLE("console"), TABLE("table");

        private final String id;

        Part(String id) {
            this.id = id;
        }

        @Override
        public String getSerializedName() {
            return id;
        }
    }

    public ScepterMountBlock(BlockBehaviour.Properties props) {
        super(props);
        // A hand-placed block keeps this default part and flag, so it is always an inactive stand;
        // only FACING is changed on placement.
        registerDefaultState(stateDefinition.any()
            .setValue(FACING, Direction.SOUTH)
            .setValue(PART, Part.STAND)
            .setValue(ACTIVE, false));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
        // All three properties must be registered here before any setValue on them, or state
        // lookups throw.
        b.add(FACING, PART, ACTIVE);
    }

    // Faces the player who placed it
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // The block's front faces back toward the placer: a player looking north places a block
        // facing south.
        return defaultBlockState().setValue(FACING, ctx.getHorizontalDirection().getOpposite());
    }

    // Stand by facing: shelf, back panel and top, rotated from the south-facing layout
    private static final net.minecraft.world.phys.shapes.VoxelShape[] STAND = new net.minecraft.world.phys.shapes.VoxelShape[4];

    static {
        // Builds one shape per horizontal facing, indexed by get2DDataValue(), turned as the
        // renderer turns the model, so the back panel lies on the facing side.
        double[][] boxes = {{0, 3, 2, 16, 4, 14}, {1, 4, 13.5, 15, 12.4, 15}, {0, 12.4, 0.5, 16, 15, 15.5}};
        // Direction.Plane.HORIZONTAL yields all four sides, so every slot of the array is filled
        // before getShape can read it.
        for (Direction d : Direction.Plane.HORIZONTAL) {
            net.minecraft.world.phys.shapes.VoxelShape v = Shapes.empty();
            for (double[] box : boxes) {
                // Only the horizontal extents are rotated; the y range (box[1], box[4]) is copied
                // unchanged.
                double x0 = box[0], z0 = box[2], x1 = box[3], z1 = box[5];
                double[] b;
                switch (d) {
                    case SOUTH -> b = new double[]{x0, z0, x1, z1};
                    // North is the south layout rotated 180 degrees: both axes are mirrored.
                    case NORTH -> b = new double[]{16 - x1, 16 - z1, 16 - x0, 16 - z0};
                    // West swaps the axes: the new x is 16 minus the old z and the new z is the
                    // old x. The back panel (z 13.5 to 15 when facing south) thus becomes x 1 to
                    // 2.5, on the west side.
                    case WEST -> b = new double[]{16 - z1, x0, 16 - z0, x1};
                    // Any other side is east, which maps the old z to x and 16 minus the old x to
                    // z, so the back panel lands at x 13.5 to 15.
                    default -> b = new double[]{z0, 16 - x1, z1, 16 - x0};
                }
                // Boxes are joined into one shape, so the stand's shelf, panel and top hit and
                // collide as a single outline.
                v = Shapes.or(v, Block.box(b[0], box[1], b[1], b[2], box[4], b[3]));
            }
            STAND[d.get2DDataValue()] = v;
        }
    }

    // End table by facing: top, shelf and two legs, rotated from the west-facing layout
    private static final net.minecraft.world.phys.shapes.VoxelShape[] TABLE_END = new net.minecraft.world.phys.shapes.VoxelShape[4];

    static {
        for (Direction d : Direction.Plane.HORIZONTAL) {
            // Both legs sit on the low-x side in the west layout and run from 0 to 13 high,
            // reaching up into the top slab at 12.4.
            double[][] legs = {{0.5, 1, 2.5, 3}, {0.5, 13, 2.5, 15}}; // x0, z0, x1, z1
            net.minecraft.world.phys.shapes.VoxelShape v = Shapes.or(
                    Block.box(0, 12.4, 0, 16, 15, 16),
                    d.getAxis() == Direction.Axis.X ? Block.box(0, 3, 2, 16, 4, 14) : Block.box(2, 3, 0, 14, 4, 16));
            for (double[] leg : legs) {
                double x0 = leg[0], z0 = leg[1], x1 = leg[2], z1 = leg[3];
                double[] b;
                switch (d) {
                    case WEST -> b = new double[]{x0, z0, x1, z1};
                    // East mirrors both axes, so the legs move to x 13.5 to 15.5 and z 13 to 15 or
                    // 1 to 3.
                    case EAST -> b = new double[]{16 - x1, 16 - z1, 16 - x0, 16 - z0};
                    // North maps the old z to x and the old x to z, putting the legs at z 0.5 to
                    // 2.5, on the north side.
                    case NORTH -> b = new double[]{16 - z1, x0, 16 - z0, x1};
                    // The default branch is south, which puts the legs at z 13.5 to 15.5.
                    default -> b = new double[]{z0, 16 - x1, z1, 16 - x0};
                }
                v = Shapes.or(v, Block.box(b[0], 0, b[1], b[2], 13, b[3]));
            }
            TABLE_END[d.get2DDataValue()] = v;
        }
    }

    // Console: one loose box
    private static final net.minecraft.world.phys.shapes.VoxelShape CONSOLE = Block.box(1, 0, 1, 15, 14, 15);

    @Override
    protected net.minecraft.world.phys.shapes.VoxelShape getShape(BlockState state,
                                                                  BlockGetter level,
                                                                  BlockPos pos,
                                                                  CollisionContext ctx) {
        return switch (state.getValue(PART)) {
            case STAND -> STAND[state.getValue(FACING).get2DDataValue()];
            case TABLE -> TABLE_END[state.getValue(FACING).get2DDataValue()];
            // The default branch covers CONSOLE, the only part not matched above.
            default -> CONSOLE;
        };
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // BaseEntityBlock renders invisibly by default, so without this override the block model
        // would not draw.
        return RenderShape.MODEL;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Every part, tables and console included, gets a block entity, not just the stand.
        return new ScepterMountBlockEntity(pos, state);
    }
}
