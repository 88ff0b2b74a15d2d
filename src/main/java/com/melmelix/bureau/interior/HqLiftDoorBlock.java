package com.melmelix.bureau.interior;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * One block of a lift landing door leaf. A doorway is two leaves wide and
 * three blocks tall; the lift car sets these states as it opens and closes.
 * Closed, the block is a thin plate on the side it faces; open, it has no
 * shape and is not drawn as a model. It lets skylight through.
 */
public class HqLiftDoorBlock extends HorizontalDirectionalBlock {

    public static final MapCodec<HqLiftDoorBlock> CODEC = simpleCodec(HqLiftDoorBlock::new);
    /** closed = thin plate; open = pass-through, no model drawn */
    public static final BooleanProperty OPEN = BlockStateProperties.OPEN;
    /** which of the two leaves of the doorway this block belongs to */
    public static final BooleanProperty RIGHT = BooleanProperty.create("right");
    /** which of the three stacked blocks of the leaf, counted from the bottom */
    public static final IntegerProperty ROW = IntegerProperty.create("row", 0, 2);

    /**
     * Each plate is 3 pixels thick and sits one pixel in from the face it names. Its direction
     * matches the FACING that the car sets from the shaft face.
     */
    private static final VoxelShape N = Block.box(0, 0, 1, 16, 16, 4);
    private static final VoxelShape S = Block.box(0, 0, 12, 16, 16, 15);
    private static final VoxelShape E = Block.box(12, 0, 0, 15, 16, 16);
    private static final VoxelShape W = Block.box(1, 0, 0, 4, 16, 16);

    public HqLiftDoorBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Default is a closed, left, bottom-row leaf facing north. The car always sets all four
        // properties explicitly.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH)
                .setValue(OPEN, false).setValue(RIGHT, false).setValue(ROW, 0));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() { return CODEC; }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
        b.add(FACING, OPEN, RIGHT, ROW);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        // An open leaf has no shape at all, so entities pass through the doorway.
        if (state.getValue(OPEN)) return Shapes.empty();
        return switch (state.getValue(FACING)) {
            case SOUTH -> S;
            case EAST -> E;
            case WEST -> W;
            default -> N;
        };
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // Open leaves are not drawn as a block model. Only closed leaves render as blocks.
        return state.getValue(OPEN) ? RenderShape.INVISIBLE : RenderShape.MODEL;
    }

    @Override
    protected boolean propagatesSkylightDown(BlockState state, BlockGetter level, BlockPos pos) { return true; }
}
