/*
 * Declares a half-transparent block type whose codec is built by simpleCodec from its constructor
 * that takes block properties.
 */
package com.melmelix.pointbreak.jotun;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.block.HalfTransparentBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;

/** Jotun ice: a half-transparent block. */
public class JotunIceBlock extends HalfTransparentBlock {

    public static final MapCodec<JotunIceBlock> CODEC = simpleCodec(JotunIceBlock::new);

    public JotunIceBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /**
     * Hands back the one shared CODEC, so every JotunIceBlock reports the same codec.
     */
    @Override
    protected MapCodec<? extends HalfTransparentBlock> codec() {
        return CODEC;
    }
}
