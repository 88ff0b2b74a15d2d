package com.melmelix.client.arcade;

import com.melmelix.MelmeLixMod;
import com.mojang.blaze3d.platform.NativeImage;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

/**
 * A tiny sprite system for the arcade: colour palettes, a builder that packs
 * sprites drawn as ASCII art into one sheet texture, and a writable bitmap
 * canvas, all sized in texels. Textures are registered with Minecraft's
 * texture manager.
 */
public final class Sprites {
    private Sprites() {}

    /** ARGB (what palettes and the {@link Bitmap} work in) → the ABGR int
     *  {@code NativeImage} wants. */
    static int abgr(int argb) {
        // Alpha is taken with an unsigned shift so a high alpha byte does not sign-extend.
        int a = argb >>> 24, r = (argb >> 16) & 0xFF, g = (argb >> 8) & 0xFF, b = argb & 0xFF;
        // Red and blue swap places. Applying the swap twice gives back the input, which is why
        // get() reuses it.
        return (a << 24) | (b << 16) | (g << 8) | r;
    }

    /** Build a palette from {@code 'a', 0xAARRGGBB, ...} pairs. */
    public static Map<Character, Integer> palette(Object... pairs) {
        Map<Character, Integer> p = new HashMap<>();
        // A trailing unpaired element is ignored.
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            // The casts fail on wrongly typed pairs. For example, a value written as a long would
            // fail the Integer cast.
            p.put((Character) pairs[i], (Integer) pairs[i + 1]);
        }
        return p;
    }

    /** A sprite's position and size in its sheet, in texels. */
    public record Rect(int u, int v, int w, int h) {}

    /** A baked sprite sheet: one dynamic texture plus the rects to blit from. */
    public static final class Sheet {
        final ResourceLocation location;
        final int width;
        final int height;
        final Map<String, Rect> rects;
        private DynamicTexture texture;

        Sheet(ResourceLocation location, int width, int height,
              Map<String, Rect> rects, DynamicTexture texture) {
            this.location = location;
            this.width = width;
            this.height = height;
            this.rects = rects;
            this.texture = texture;
        }

        public Rect rect(String id) {
            return rects.get(id);
        }

        /** Frees the registered texture. */
        public void release() {
            if (texture != null) {
                Minecraft.getInstance().getTextureManager().release(location);
                texture = null;
            }
        }
    }

    public static Builder builder(String name, int width, int height) {
        return new Builder(name, width, height);
    }

    /**
     * Packs string-art sprites row by row into one sheet texture of the given
     * size. {@link #mirror} derives horizontally flipped frames.
     */
    public static final class Builder {
        private final String name;
        private final int width;
        private final int height;
        private final Map<String, Rect> rects = new LinkedHashMap<>();
        private final Map<String, int[]> pixels = new HashMap<>();
        private int x;
        private int y;
        private int rowH;

        Builder(String name, int width, int height) {
            this.name = name;
            this.width = width;
            this.height = height;
        }

        /** Art rows use palette chars; anything unmapped (e.g. {@code '.'}) is transparent. */
        public Builder add(String id, Map<Character, Integer> palette, String... rows) {
            int w = 0;
            for (String r : rows) w = Math.max(w, r.length());
            int h = rows.length;
            int[] px = new int[w * h];
            for (int j = 0; j < h; j++) {
                for (int i = 0; i < rows[j].length(); i++) {
                    Integer c = palette.get(rows[j].charAt(i));
                    // Short rows are padded with transparent texels out to the widest row.
                    px[j * w + i] = c == null ? 0 : c;
                }
            }
            return add(id, w, h, px);
        }

        public Builder add(String id, int w, int h, int[] argb) {
            // Shelf packing: when a sprite does not fit on the current row, packing moves to a new
            // row below the tallest sprite so far, plus the one-texel gutter.
            if (x + w > width) {
                x = 0;
                y = y + rowH + 1;
                rowH = 0;
            }
            if (y + h > height) {
                // A sprite wider than the sheet still goes on a new row and is not rejected here.
                throw new IllegalStateException("Sprite sheet " + name + " is full at " + id);
            }
            // Reusing an id replaces its rect and pixels, but the space taken by the earlier copy
            // stays used.
            rects.put(id, new Rect(x, y, w, h));
            pixels.put(id, argb);
            x += w + 1; // 1px gutter between neighbouring sprites
            rowH = Math.max(rowH, h);
            return this;
        }

        /** A horizontally flipped copy of an already-added sprite. */
        public Builder mirror(String id, String of) {
            // The source must already be added. An unknown id leaves r null, and the next lines
            // fail.
            Rect r = rects.get(of);
            int[] src = pixels.get(of);
            int[] px = new int[src.length];
            for (int j = 0; j < r.h(); j++) {
                for (int i = 0; i < r.w(); i++) {
                    px[j * r.w() + i] = src[j * r.w() + (r.w() - 1 - i)];
                }
            }
            return add(id, r.w(), r.h(), px);
        }

        /** A solid-colour silhouette of an already-added sprite: every texel with
         *  non-zero alpha takes {@code argb} outright. */
        public Builder tint(String id, String of, int argb) {
            Rect r = rects.get(of);
            int[] src = pixels.get(of);
            int[] px = new int[src.length];
            for (int i = 0; i < src.length; i++) {
                px[i] = src[i] >>> 24 == 0 ? 0 : argb;
            }
            return add(id, r.w(), r.h(), px);
        }

        public Sheet build() {
            NativeImage img = new NativeImage(width, height, true);
            for (Map.Entry<String, Rect> e : rects.entrySet()) {
                Rect r = e.getValue();
                int[] px = pixels.get(e.getKey());
                for (int j = 0; j < r.h(); j++) {
                    for (int i = 0; i < r.w(); i++) {
                        img.setPixelRGBA(r.u() + i, r.v() + j, abgr(px[j * r.w() + i]));
                    }
                }
            }
            // The serial number gives each sheet its own location, so rebuilding a sheet with the
            // same name does not replace a texture that is registered and still in use.
            ResourceLocation loc = MelmeLixMod.id("arcade/" + name + "_" + serial++);
            DynamicTexture tex = new DynamicTexture(img);
            Minecraft.getInstance().getTextureManager().register(loc, tex);
            // Rects are copied so later builder calls cannot change a built sheet.
            return new Sheet(loc, width, height, Map.copyOf(rects), tex);
        }
    }

    private static int serial;

    /**
     * A writable ARGB pixel canvas uploaded to one texture. Dirty-flagged:
     * call {@link #upload} once after drawing; a clean bitmap is not re-uploaded.
     */
    public static final class Bitmap {
        public final int width;
        public final int height;
        final ResourceLocation location;
        private DynamicTexture texture;
        private final NativeImage image;
        private boolean dirty;

        public Bitmap(String name, int width, int height) {
            this.width = width;
            this.height = height;
            this.image = new NativeImage(width, height, true);
            // Shares the serial counter with the sheets, so a bitmap and a sheet with the same
            // name still get different locations.
            this.location = MelmeLixMod.id("arcade/" + name + "_" + serial++);
            this.texture = new DynamicTexture(image);
            Minecraft.getInstance().getTextureManager().register(location, texture);
        }

        /** Sets one texel from ARGB; out-of-bounds is ignored. */
        public void set(int x, int y, int argb) {
            if (x < 0 || y < 0 || x >= width || y >= height) return;
            image.setPixelRGBA(x, y, abgr(argb));
            dirty = true;
        }

        /** Reads one texel back as ARGB (0 when out of bounds). */
        public int get(int x, int y) {
            if (x < 0 || y < 0 || x >= width || y >= height) return 0;
            int c = image.getPixelRGBA(x, y); // ABGR backing store
            // Applying the same swap again turns the stored ABGR back into ARGB.
            return abgr(c); // ABGR<->ARGB is the same byte swap as set()'s
        }

        public void fill(int x, int y, int w, int h, int argb) {
            for (int j = y; j < y + h; j++) {
                for (int i = x; i < x + w; i++) set(i, j, argb);
            }
        }

        /** Wipes to transparency. */
        public void clear() {
            // Goes through set(), so clearing marks the bitmap dirty even when it was already
            // clear.
            fill(0, 0, width, height, 0);
        }

        public void upload() {
            // After release, upload does nothing, because texture is null.
            if (dirty && texture != null) {
                texture.upload();
                dirty = false;
            }
        }

        public void release() {
            if (texture != null) {
                Minecraft.getInstance().getTextureManager().release(location);
                texture = null;
            }
        }
    }
}
