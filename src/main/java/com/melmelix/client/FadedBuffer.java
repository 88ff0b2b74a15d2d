package com.melmelix.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

/**
 * Wraps a buffer source so everything drawn through it has its alpha scaled by a factor: a body
 * fading in or out (its renderer picks a translucent type while it fades).
 */
public final class FadedBuffer implements MultiBufferSource {

    private final MultiBufferSource inner;
    private final float alpha;

    public FadedBuffer(MultiBufferSource inner, float alpha) {
        this.inner = inner;
        this.alpha = Math.max(0f, Math.min(1f, alpha));
    }

    @Override
    public VertexConsumer getBuffer(RenderType type) {
        return new Faded(inner.getBuffer(type), alpha);
    }

    /** Passes every element on, the colour's alpha scaled. */
    private record Faded(VertexConsumer inner, float alpha) implements VertexConsumer {
        @Override public VertexConsumer addVertex(float x, float y, float z) { inner.addVertex(x, y, z); return this; }
        @Override public VertexConsumer setColor(int r, int g, int b, int a) { inner.setColor(r, g, b, Math.round(a * alpha)); return this; }
        @Override public VertexConsumer setUv(float u, float v) { inner.setUv(u, v); return this; }
        @Override public VertexConsumer setUv1(int u, int v) { inner.setUv1(u, v); return this; }
        @Override public VertexConsumer setUv2(int u, int v) { inner.setUv2(u, v); return this; }
        @Override public VertexConsumer setNormal(float x, float y, float z) { inner.setNormal(x, y, z); return this; }
    }
}
