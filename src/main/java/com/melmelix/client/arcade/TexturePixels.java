package com.melmelix.client.arcade;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;

/**
 * Reads texture files from the loaded resource packs into plain ARGB pixel arrays, so the arcade
 * games can paint with the game's own art (and whatever pack replaces it).
 */
public final class TexturePixels {

    private TexturePixels() {}

    /** A decoded texture: width by height ARGB pixels, row by row. */
    public static final class Img {
        public final int width, height;
        public final int[] argb;

        Img(int width, int height, int[] argb) {
            this.width = width;
            this.height = height;
            this.argb = argb;
        }

        /** The pixel at (x, y), clamped to the image. */
        public int get(int x, int y) {
            x = Math.max(0, Math.min(width - 1, x));
            y = Math.max(0, Math.min(height - 1, y));
            return argb[y * width + x];
        }

        /**
         * The top square of the image (the first frame of an animated strip) scaled to n by n
         * by nearest texel.
         */
        public int[] square(int n) {
            int side = Math.min(width, height);
            int[] out = new int[n * n];
            for (int y = 0; y < n; y++)
                for (int x = 0; x < n; x++)
                    out[y * n + x] = get(x * side / n, y * side / n);
            return out;
        }

        /**
         * A w by h region at (u, v), given in texels of a texW-wide texture; a higher resolution
         * pack's image is sampled at the matching spots.
         */
        public int[] region(int u, int v, int w, int h, int texW) {
            float k = width / (float) texW;
            int[] out = new int[w * h];
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++)
                    out[y * w + x] = get((int) ((u + x) * k), (int) ((v + y) * k));
            return out;
        }
    }

    /** Loaded textures by path, misses included, so each file is read once a game. */
    public static final class Cache {
        private final Map<String, Optional<Img>> images = new HashMap<>();

        /** A texture of the game (the minecraft namespace) by its path, or null when missing. */
        public Img vanilla(String path) {
            return images.computeIfAbsent(path,
                    p -> Optional.ofNullable(load(ResourceLocation.withDefaultNamespace(p)))).orElse(null);
        }
    }

    /** Reads a texture from the resource packs; null when it is missing or unreadable. */
    public static Img load(ResourceLocation tex) {
        try {
            Optional<Resource> res = Minecraft.getInstance().getResourceManager().getResource(tex);
            if (res.isEmpty()) return null;
            try (InputStream in = res.get().open(); NativeImage img = NativeImage.read(in)) {
                int w = img.getWidth(), h = img.getHeight();
                int[] px = new int[w * h];
                for (int y = 0; y < h; y++) {
                    for (int x = 0; x < w; x++) {
                        // getPixelRGBA holds red in the low byte: swap red and blue into ARGB.
                        int c = img.getPixelRGBA(x, y);
                        px[y * w + x] = (c & 0xFF00FF00) | ((c & 0xFF) << 16) | ((c >> 16) & 0xFF);
                    }
                }
                return new Img(w, h, px);
            }
        } catch (Exception e) {
            return null;
        }
    }

    /** The share of texels that are mostly opaque, 0..1. */
    public static float coverage(int[] px) {
        if (px.length == 0) return 0f;
        int n = 0;
        for (int c : px) if (c >>> 24 > 127) n++;
        return n / (float) px.length;
    }

    /** The colour with its red, green and blue scaled by f (clamped); alpha is kept. */
    public static int shade(int argb, float f) {
        int r = Math.min(255, (int) (((argb >> 16) & 0xFF) * f));
        int g = Math.min(255, (int) (((argb >> 8) & 0xFF) * f));
        int b = Math.min(255, (int) ((argb & 0xFF) * f));
        return (argb & 0xFF000000) | (r << 16) | (g << 8) | b;
    }
}
