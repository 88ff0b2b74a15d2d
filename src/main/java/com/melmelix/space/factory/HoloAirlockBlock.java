/*
 * Defines a half-transparent block with no added behaviour. Its codec rebuilds it from its
 * properties alone, which is all the constructor takes.
 */
package com.melmelix.space.factory;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.block.HalfTransparentBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;

/** The workshop's holo airlock: a glowing field you walk through. */
public class HoloAirlockBlock extends HalfTransparentBlock {
    public static final MapCodec<HoloAirlockBlock> CODEC = simpleCodec(HoloAirlockBlock::new);

    public HoloAirlockBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends HalfTransparentBlock> codec() {
        return CODEC;
    }
}
