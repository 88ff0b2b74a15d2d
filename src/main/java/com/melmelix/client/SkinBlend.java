package com.melmelix.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.logging.LogUtils;

import java.io.InputStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

import org.slf4j.Logger;

/**
 * A skin that turns into another texel by texel: each texel has its own threshold (from a fixed
 * seed), and at blend k every texel whose threshold is below k shows the second skin. Between 0
 * and 1 the mix is written into one dynamic texture, rebuilt only when k moves a step (1/64).
 * Both skins must be the same size; if either cannot be read the blend just switches at 0.5.
 */
public final class SkinBlend {

    private static final Logger LOGGER = LogUtils.getLogger();
    private static final int STEPS = 64;

    private final ResourceLocation from;
    private final ResourceLocation to;
    private final ResourceLocation id;
    private final long seed;

    private NativeImage a, b;
    private DynamicTexture texture;
    private int built = -1;
    private boolean failed;

    public SkinBlend(ResourceLocation from, ResourceLocation to, ResourceLocation id, long seed) {
        this.from = from;
        this.to = to;
        this.id = id;
        this.seed = seed;
    }

    /** The texture to draw at blend k (0 = the first skin, 1 = the second). */
    public ResourceLocation at(float k) {
        if (k <= 0f) return from;
        if (k >= 1f) return to;
        if (failed) return k < 0.5f ? from : to;
        int step = Math.round(k * STEPS);
        if (step <= 0) return from;
        if (step >= STEPS) return to;
        try {
            if (texture != null && built == step) return id;
            if (a == null) a = read(from);
            if (b == null) b = read(to);
            int w = a.getWidth(), h = a.getHeight();
            if (b.getWidth() != w || b.getHeight() != h) throw new IllegalStateException("skins differ in size");
            if (texture == null) {
                texture = new DynamicTexture(w, h, false);
                Minecraft.getInstance().getTextureManager().register(id, texture);
            }
            NativeImage out = texture.getPixels();
            float cut = step / (float) STEPS;
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    out.setPixelRGBA(x, y, threshold(x, y) < cut ? b.getPixelRGBA(x, y) : a.getPixelRGBA(x, y));
                }
            }
            texture.upload();
            built = step;
            return id;
        } catch (Exception e) {
            LOGGER.warn("Infinity Bound: couldn't blend {} into {}", from, to, e);
            failed = true;
            if (a != null) a.close();
            if (b != null) b.close();
            a = null;
            b = null;
            return k < 0.5f ? from : to;
        }
    }

    /** A texel's own threshold in 0..1, fixed by the seed. */
    private float threshold(int x, int y) {
        long h = seed * 0x9E3779B97F4A7C15L + x * 0xC2B2AE3D27D4EB4FL + y * 0x165667B19E3779F9L;
        h ^= h >>> 31;
        h *= 0xBF58476D1CE4E5B9L;
        h ^= h >>> 29;
        return (h >>> 40) / (float) (1L << 24);
    }

    private static NativeImage read(ResourceLocation tex) throws Exception {
        try (InputStream in = Minecraft.getInstance().getResourceManager().open(tex)) {
            return NativeImage.read(in);
        }
    }
}
