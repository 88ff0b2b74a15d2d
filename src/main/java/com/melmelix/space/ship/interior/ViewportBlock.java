/*
 * A transparent block type with no behaviour of its own beyond its parent, plus the codec it needs
 * for block serialization.
 */
package com.melmelix.space.ship.interior;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.block.TransparentBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;

/** A transparent viewport block. */
public class ViewportBlock extends TransparentBlock {
    /**
     * simpleCodec builds each instance through the properties constructor below, and codec()
     * returns this shared value.
     */
    public static final MapCodec<ViewportBlock> CODEC = simpleCodec(ViewportBlock::new);

    public ViewportBlock(BlockBehaviour.Properties props) { super(props); }

    @Override protected MapCodec<? extends TransparentBlock> codec() { return CODEC; }
}
