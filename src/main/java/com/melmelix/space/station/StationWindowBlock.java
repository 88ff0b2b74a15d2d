/*
 * Defines a glass-like station window block with no state properties of its own; its codec
 * rebuilds it from the block properties for TransparentBlock's codec().
 */
package com.melmelix.space.station;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.block.TransparentBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;

/** A see-through station window pane, built like glass. */
public class StationWindowBlock extends TransparentBlock {
    public static final MapCodec<StationWindowBlock> CODEC = simpleCodec(StationWindowBlock::new);

    public StationWindowBlock(BlockBehaviour.Properties props) { super(props); }

    @Override protected MapCodec<? extends TransparentBlock> codec() { return CODEC; }
}
