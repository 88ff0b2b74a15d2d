// Stand-in for the host's MultiBufferSource: only the members this mod calls.
package net.minecraft.client.renderer;

import java.util.HashMap;
import java.util.Map;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;

@FunctionalInterface
public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    static BufferSource immediate(ByteBufferBuilder buffer) {
        return new BufferSource(buffer);
    }

    /** Hands out one builder per render type; ending a batch drops what was drawn. */
    class BufferSource implements MultiBufferSource {
        protected final ByteBufferBuilder sharedBuffer;
        private final Map<RenderType, BufferBuilder> building = new HashMap<>();

        public BufferSource(ByteBufferBuilder sharedBuffer) {
            this.sharedBuffer = sharedBuffer;
        }

        @Override
        public VertexConsumer getBuffer(RenderType type) {
            // Here several types can build at once over the shared buffer, while Minecraft first
            // ends the last shared type's batch when another type asks.
            return building.computeIfAbsent(type, t -> new BufferBuilder(sharedBuffer, t.mode(), t.format()));
        }

        public void endBatch() {
            for (RenderType type : building.keySet().toArray(new RenderType[0])) endBatch(type);
        }

        public void endBatch(RenderType type) {
            BufferBuilder builder = building.remove(type);
            if (builder != null) {
                var mesh = builder.build();
                if (mesh != null) mesh.close();
            }
        }
    }
}
