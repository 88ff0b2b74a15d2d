package com.melmelix.ability.stone.soul.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;
import java.util.function.Function;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

/**
 * Wraps the buffers of a soul echo render: the entity's own skin, whatever cutout or solid type
 * it asks for, is drawn translucent, and every vertex colour is multiplied by the soul tint and
 * the echo's alpha. Other render types pass through, tinted.
 */
public class SoulTintBuffer implements MultiBufferSource {

    /** The render types a renderer may ask for its skin with. */
    private static final List<Function<ResourceLocation, RenderType>> SKIN_TYPES = List.of(
            RenderType::entityCutoutNoCull,
            RenderType::entityCutout,
            RenderType::entitySolid,
            RenderType::entityTranslucent,
            RenderType::entityTranslucentCull,
            RenderType::entitySmoothCutout);

    private final MultiBufferSource inner;
    private final ResourceLocation skin;
    private final float r, g, b, alpha;

    public SoulTintBuffer(MultiBufferSource inner, ResourceLocation skin, float r, float g, float b, float alpha) {
        this.inner = inner;
        this.skin = skin;
        this.r = r;
        this.g = g;
        this.b = b;
        this.alpha = alpha;
    }

    @Override
    public VertexConsumer getBuffer(RenderType type) {
        RenderType use = type;
        // A null skin (its renderer threw) leaves every type as asked.
        if (skin != null) {
            for (Function<ResourceLocation, RenderType> way : SKIN_TYPES) {
                if (way.apply(skin).equals(type)) {
                    use = skinType(skin);
                    break;
                }
            }
        }
        return new Tinted(inner.getBuffer(use), r, g, b, alpha);
    }

    /** The type the skin is drawn with instead: translucent. */
    protected RenderType skinType(ResourceLocation skin) {
        return RenderType.entityTranslucent(skin);
    }

    /** Passes every vertex through with its colour multiplied by the tint and alpha. */
    record Tinted(VertexConsumer inner, float r, float g, float b, float a) implements VertexConsumer {
        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            inner.addVertex(x, y, z);
            return this;
        }

        @Override
        public VertexConsumer setColor(int red, int green, int blue, int al) {
            inner.setColor((int) (red * r), (int) (green * g), (int) (blue * b), (int) (al * a));
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            inner.setUv(u, v);
            return this;
        }

        @Override
        public VertexConsumer setUv1(int u, int v) {
            inner.setUv1(u, v);
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            inner.setUv2(u, v);
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            inner.setNormal(x, y, z);
            return this;
        }

        /** The packed-vertex path, each ARGB channel scaled. */
        @Override
        public void addVertex(float x, float y, float z, int color,
                              float u, float v, int overlay, int light, float nx, float ny, float nz) {
            int al = (int) ((color >>> 24 & 255) * a), red = (int) ((color >> 16 & 255) * r);
            int green = (int) ((color >> 8 & 255) * g), blue = (int) ((color & 255) * b);
            inner.addVertex(x, y, z, al << 24 | red << 16 | green << 8 | blue, u, v, overlay, light, nx, ny, nz);
        }
    }
}
