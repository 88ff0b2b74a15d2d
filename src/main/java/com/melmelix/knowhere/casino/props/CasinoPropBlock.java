package com.melmelix.knowhere.casino.props;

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
 * The casino's prop furnishings — one block, {@link #KIND} selecting the prop,
 * with an outline and collision shape per kind and facing.
 */
public class CasinoPropBlock extends HorizontalDirectionalBlock {

    public static final MapCodec<CasinoPropBlock> CODEC = simpleCodec(CasinoPropBlock::new);

    /** Which prop this block shows. */
    public static final IntegerProperty KIND = IntegerProperty.create("kind", 0, 31);

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    public CasinoPropBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(KIND, 0));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, KIND);
    }

    // --- Outline and collision shapes per facing and kind, built once ---
    private static final Map<Direction, VoxelShape[]> OUTLINE = new EnumMap<>(Direction.class);
    private static final Map<Direction, VoxelShape[]> COLLIDE = new EnumMap<>(Direction.class);

    static {
        for (Direction d : Direction.Plane.HORIZONTAL) {
            // The arrays hold 32 slots, one per KIND value, so getShape can index by kind without
            // a bounds check.
            VoxelShape[] o = new VoxelShape[32];
            VoxelShape[] c = new VoxelShape[32];
            for (int k = 0; k < o.length; k++) {
                o[k] = outline(d, k);
                // Collision is built from the already-rotated outline, so the default case reuses
                // the same shape object.
                c[k] = collide(d, k, o[k]);
            }
            OUTLINE.put(d, o);
            COLLIDE.put(d, c);
        }
    }

    /** A box in the authored (north-facing) frame, rotated to facing {@code d}. */
    static VoxelShape box(Direction d, double x0, double y0, double z0, double x1, double y1, double z1) {
        return switch (d) {
            // This turns the north-frame box a quarter-turn. For example, the north box z 5..16
            // becomes x 0..11 when facing east, which puts the back of the prop on the west side.
            case EAST -> Block.box(16 - z1, y0, x0, 16 - z0, y1, x1);
            case SOUTH -> Block.box(16 - x1, y0, 16 - z1, 16 - x0, y1, 16 - z0);
            case WEST -> Block.box(z0, y0, 16 - x1, z1, y1, 16 - x0);
            default -> Block.box(x0, y0, z0, x1, y1, z1);
        };
    }

    private static VoxelShape outline(Direction d, int k) {
        return switch (k) {
            case 4, 5, 6 -> box(d, 0, 0, 5, 16, 16, 16);          // bookshelf
            case 7 -> box(d, 0, 0, 7, 16, 14, 16);                // bottle shelf
            case 8 -> box(d, 1, 0, 2, 15, 8, 16);                 // bar bottles
            // Kinds that are symmetric use Block.box directly, so they look the same for every
            // facing.
            case 13, 14 -> Block.box(0, 0, 0, 16, 0.5, 16);       // rug
            case 16 -> Block.box(3, 0, 3, 13, 16, 13);         // ice machine
            case 18 -> Block.box(1, 0, 1, 15, 16, 15);            // one-way glass
            case 19 -> Block.box(2.5, 6.5, 2.5, 13.5, 16, 13.5); // chandelier (hangs)
            case 20 -> Block.box(5, 0, 5, 11, 16, 11);
            case 21 -> box(d, 1, 0, 3, 15, 16, 14);               // dance pole
            case 22 -> box(d, 1, 0, 4, 15, 12, 12.5);             // dance podium
            case 23 -> Block.box(3, 0, 4, 13, 16, 12);            // speaker
            case 24 -> Block.box(3.5, 4, 3, 12.5, 16, 13);       // LED panel
            case 25 -> box(d, 0, 0, 5.5, 16, 15.6, 10.5);       // room partition
            // The lower half fills the whole cell, and the rotated upper part covers only the back
            // half, z 0..8 in the north frame.
            case 26 -> Shapes.or(Block.box(0, 0, 0, 16, 8, 16),
                    box(d, 0, 8, 0, 16, 16, 8));                  // bunk bed
            case 27, 30 -> Shapes.or(Block.box(1, 0, 1, 15, 8, 15),
                    box(d, 1, 8, 12, 15, 16, 16));                // vanity / safe upright
            case 28 -> Block.box(2.5, 0, 2.5, 13.5, 8, 13.5);    // bedside
            case 29 -> Block.box(1.5, 0, 1.5, 14.5, 14, 14.5);   // wardrobe
            case 31 -> Block.box(2.5, 0, 2.5, 13.5, 11, 13.5);   // safe horizontal
            // Unlisted kinds, including 0..3, 9..12, 15 and 17, fall back to a full cube outline.
            default -> Shapes.block();
        };
    }

    // --- Collision: soft/decorative props let you in; furniture blocks ---
    private static VoxelShape collide(Direction d, int k, VoxelShape outline) {
        return switch (k) {
            // Empty collision lets entities pass through these props, while the outline above
            // still allows them to be targeted and broken.
            case 13, 14, 18, 19, 20, 23, 24 -> Shapes.empty();  // walk-through props
            // The top is at 24/16, so the partition collides half a block above its own cell,
            // higher than its 15.6-high outline.
            case 25 -> box(d, 0, 0, 5, 16, 24, 11);             // partition rises above the block, mid-span
            // These kinds collide only on the 8-high lower box, so the raised rear part from their
            // outline has no collision.
            case 27, 28, 30 -> Block.box(2, 0, 2, 14, 8, 14);   // low footprint only
            default -> outline;
        };
    }

    /** Block light level per kind; 0 for props that don't glow. */
    public static int light(int kind) {
        return switch (kind) {
            case 4, 5, 6 -> 6;             // bookshelves
            case 7 -> 9;                   // bottle shelf
            case 18 -> 15;                 // one-way glass
            case 19 -> 13;                 // chandeliers
            case 24 -> 12;                 // LED panel
            case 29 -> 9;                  // wardrobe
            default -> 0;
        };
    }

    @Override
    protected boolean propagatesSkylightDown(BlockState state, BlockGetter level, BlockPos pos) {
        // Skylight passes through every kind, including the full-cube defaults.
        return true;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return OUTLINE.get(state.getValue(FACING))[state.getValue(KIND)];
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return COLLIDE.get(state.getValue(FACING))[state.getValue(KIND)];
    }
}
