package com.melmelix.kolkata;

import com.mojang.serialization.MapCodec;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A flat decal laid on the face it points away from: FACING UP lies on the floor, a horizontal
 * FACING hangs on the wall behind. KIND picks the picture: stains, cracks, puddles, scratch
 * marks, notes (12 on the floor, 17 on a wall), the vent grille (15) and its open frame (16),
 * duct dents (14).
 */
public class DecalBlock extends Block {

    public static final MapCodec<DecalBlock> CODEC = simpleCodec(DecalBlock::new);
    public static final DirectionProperty FACING = BlockStateProperties.FACING;
    public static final IntegerProperty KIND = IntegerProperty.create("kind", 0, 17);

    /** Notes, the kinds a player is meant to find in the dark. */
    private static final int FLOOR_NOTE = 12, WALL_NOTE = 17;

    private static final Map<Direction, VoxelShape> SHAPES = new EnumMap<>(Direction.class);
    static {
        SHAPES.put(Direction.UP, Block.box(0, 0, 0, 16, 0.5, 16));
        SHAPES.put(Direction.DOWN, Block.box(0, 15.5, 0, 16, 16, 16));
        SHAPES.put(Direction.NORTH, Block.box(0, 0, 15.5, 16, 16, 16));
        SHAPES.put(Direction.SOUTH, Block.box(0, 0, 0, 16, 16, 0.5));
        SHAPES.put(Direction.WEST, Block.box(15.5, 0, 0, 16, 16, 16));
        SHAPES.put(Direction.EAST, Block.box(0, 0, 0, 0.5, 16, 16));
    }

    public DecalBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Facilities lay most decals on the floor, so the default lies flat.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.UP).setValue(KIND, 0));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, KIND);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPES.get(state.getValue(FACING));
    }

    @Override
    protected boolean propagatesSkylightDown(BlockState state, BlockGetter level, BlockPos pos) {
        return true;
    }

    /** Notes give a faint glow so they can be found in the dark; other decals none. */
    public static int light(BlockState s) {
        int kind = s.getValue(KIND);
        return kind == FLOOR_NOTE || kind == WALL_NOTE ? 3 : 0;
    }
}
