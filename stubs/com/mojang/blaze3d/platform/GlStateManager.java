// Stand-in for the host's GlStateManager: only the members this mod calls.
package com.mojang.blaze3d.platform;

public class GlStateManager {
    /**
     * These bodies are empty here, while the real methods call OpenGL.
     */
    public static void _glBindFramebuffer(int target, int framebuffer) {
    }

    public static void _glBlitFrameBuffer(int srcX0, int srcY0, int srcX1, int srcY1, int dstX0, int dstY0, int dstX1,
                                          int dstY1, int mask, int filter) {
    }

    public enum DestFactor {
        ONE, ZERO, ONE_MINUS_SRC_ALPHA, ONE_MINUS_SRC_COLOR
    }

    public enum SourceFactor {
        SRC_ALPHA, ONE, ZERO, DST_COLOR, ONE_MINUS_DST_COLOR
    }
}
