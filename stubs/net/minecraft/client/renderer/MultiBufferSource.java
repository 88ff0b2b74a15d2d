// Stand-in for the host's MultiBufferSource: only the members this mod calls.
package net.minecraft.client.renderer;

public interface MultiBufferSource {
    public static class BufferSource {
    }
}
