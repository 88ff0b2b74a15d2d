// Stand-in for the host's ItemBlockRenderTypes: only the members this mod calls.
package net.minecraft.client.renderer;

import net.minecraft.world.level.block.state.BlockState;

public class ItemBlockRenderTypes {
    /** Every block draws in the solid layer here. */
    public static RenderType getChunkRenderType(BlockState state) {
        return RenderType.chunkBufferLayers().get(0);
    }
}
