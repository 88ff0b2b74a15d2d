package com.melmelix.kolkata;

import com.melmelix.kolkata.plan.KolkataCodes;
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
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A ceiling light strip. FACING runs the strip along an axis; MODE is one of the
 * {@code KolkataCodes.LAMP_*} modes (steady, flicker, dead, dim, erratic, hanging, smashed);
 * LIT is switched by the facility's mood and dread, and a lit strip gives its mode's light.
 */
public class StripLampBlock extends HorizontalDirectionalBlock {

    public static final MapCodec<StripLampBlock> CODEC = simpleCodec(StripLampBlock::new);
    public static final IntegerProperty MODE = IntegerProperty.create("mode", 0, KolkataCodes.LAMP_MODES - 1);
    public static final BooleanProperty LIT = BooleanProperty.create("lit");

    /** Per facing: the strip under the ceiling, and the hanging one a little lower. */
    private static final Map<Direction, VoxelShape[]> SHAPES = new EnumMap<>(Direction.class);
    static {
        for (Direction d : Direction.Plane.HORIZONTAL) SHAPES.put(d, new VoxelShape[]{
                KolkataPropBlock.box(d, 6, 14, 0, 10, 16, 16),
                KolkataPropBlock.box(d, 6, 8, 0, 10, 16, 16)});
    }

    public StripLampBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH)
                .setValue(MODE, KolkataCodes.LAMP_STEADY).setValue(LIT, true));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, MODE, LIT);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPES.get(state.getValue(FACING))[state.getValue(MODE) == KolkataCodes.LAMP_HANGING ? 1 : 0];
    }

    @Override
    protected boolean propagatesSkylightDown(BlockState state, BlockGetter level, BlockPos pos) {
        return true;
    }

    /** A lit strip gives its mode's light ({@link KolkataCodes#lampLight}); an unlit one none. */
    public static int light(BlockState s) {
        return s.getValue(LIT) ? KolkataCodes.lampLight(s.getValue(MODE)) : 0;
    }
}
