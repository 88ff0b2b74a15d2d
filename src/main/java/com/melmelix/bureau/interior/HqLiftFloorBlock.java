package com.melmelix.bureau.interior;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The floor of a parked lift car: {@link HqLiftCabin#setFloor} lays these over the 4x4 bay at
 * the stop the car waits at and clears them when it leaves. They are solid to stand on but not
 * drawn; the cabin renderer draws the car's floor.
 */
public class HqLiftFloorBlock extends Block {

    public static final MapCodec<HqLiftFloorBlock> CODEC = simpleCodec(HqLiftFloorBlock::new);

    public HqLiftFloorBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends Block> codec() { return CODEC; }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.INVISIBLE;
    }

    @Override
    protected boolean propagatesSkylightDown(BlockState state, BlockGetter level, BlockPos pos) { return true; }
}
