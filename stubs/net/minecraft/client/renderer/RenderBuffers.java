// Stand-in for the host's RenderBuffers: only the members this mod calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.ByteBufferBuilder;

public class RenderBuffers {
    private final MultiBufferSource.BufferSource bufferSource = MultiBufferSource.immediate(new ByteBufferBuilder(1 << 16));

    public MultiBufferSource.BufferSource bufferSource() {
        return bufferSource;
    }
}
