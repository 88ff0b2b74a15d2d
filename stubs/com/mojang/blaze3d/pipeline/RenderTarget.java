// Stand-in for the host's RenderTarget: only the members this mod calls.
package com.mojang.blaze3d.pipeline;

public class RenderTarget {
    private static int nextId = 1;

    public int width;
    public int height;
    public int frameBufferId;
    protected final boolean useDepth;
    private final int colorTextureId;
    private final int depthTextureId;
    private boolean stencil;

    public RenderTarget(boolean useDepth) {
        this.useDepth = useDepth;
        // Ids come from a shared counter here, while the real class has OpenGL create the
        // framebuffer and its textures.
        this.frameBufferId = nextId++;
        this.colorTextureId = nextId++;
        this.depthTextureId = useDepth ? nextId++ : -1;
    }

    public void resize(int width, int height, boolean clearError) {
        this.width = width;
        this.height = height;
    }

    public void clear(boolean clearError) {
    }

    public void bindWrite(boolean setViewport) {
    }

    public void setClearColor(float r, float g, float b, float a) {
    }

    public void setFilterMode(int mode) {
    }

    public void destroyBuffers() {
    }

    public void copyDepthFrom(RenderTarget other) {
    }

    public boolean isStencilEnabled() {
        return stencil;
    }

    public void enableStencil() {
        stencil = true;
    }

    public int getColorTextureId() {
        return colorTextureId;
    }

    public int getDepthTextureId() {
        return depthTextureId;
    }
}
