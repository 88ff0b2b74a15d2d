package com.melmelix.client;

import com.melmelix.options.AppearanceOptions;
import com.melmelix.options.Opt;
import com.melmelix.storm.MjolnirItem;
import com.melmelix.storm.StormbreakerItem;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.joml.Vector3f;

/**
 * Lightning colours for each weapon and for the Lightning move attack mode. Each
 * carries its own chosen base colour, and every derived colour follows that base
 * through {@link ColourShift}. At the default base no shift is applied, so the
 * default look stays unchanged.
 */
public final class LightningColours {
    // The factory-default base, also the identity point of every shift below.
    private static final int BASE = 0x4080FF;

    // Default palette — the reference point and the original look.
    private static final float[] CORE = {0.78f, 0.9f, 1.0f, 0.85f};
    private static final float[] HALO = {0.25f, 0.5f, 1.0f, 0.32f};
    private static final int ARC = ColourShift.pack(0.62f, 0.85f, 1.0f);
    private static final int GLOW = ColourShift.pack(0.25f, 0.55f, 1.0f);
    private static final int SPRITE_GLOW = 0x78D6FF;
    private static final int SPRITE_CORE = 0xFFFFFF;
    private static final int EYES = 0x5FA0E6;

    /** Minimum value passed to {@link ColourShift#follow} for the core colours. */
    private static final float MIN_CORE_VALUE = 0.5f;

    private static final Slot MJOLNIR = new Slot(AppearanceOptions.MJOLNIR_LIGHTNING);
    private static final Slot STORMBREAKER = new Slot(AppearanceOptions.STORMBREAKER_LIGHTNING);
    private static final Slot MODE = new Slot(AppearanceOptions.LIGHTNING_MODE);

    private LightningColours() {
    }

    /** Every colour derived from one base. */
    public static final class Palette {
        public final int base;
        /** True only for the factory-default base — callers keep the untouched assets then. */
        public final boolean original;
        public final float[] core;
        public final float[] halo;
        public final DustParticleOptions arcDust;
        public final DustParticleOptions glowDust;
        public final int spriteCore;
        public final int spriteGlow;
        public final int eyes;

        private Palette(int base) {
            this.base = base;
            this.original = base == BASE;
            // At the default base the shift is skipped, so the stored colours stay bit-for-bit the
            // defaults rather than passing through a round trip.
            int core = original ? ColourShift.pack(CORE[0], CORE[1], CORE[2])
                    : ColourShift.follow(base, BASE, ColourShift.pack(CORE[0], CORE[1], CORE[2]), MIN_CORE_VALUE);
            // Clones keep callers from altering the shared default arrays.
            this.core = original ? CORE.clone() : ColourShift.rgba(core, CORE[3]);
            // Away from the default the halo takes the base colour itself, keeping the default
            // halo alpha.
            this.halo = original ? HALO.clone() : ColourShift.rgba(base, HALO[3]);
            float[] arc = ColourShift.rgba(original ? ARC : ColourShift.follow(base, BASE, ARC), 1.0f);
            float[] glow = ColourShift.rgba(original ? GLOW : ColourShift.follow(base, BASE, GLOW), 1.0f);
            this.arcDust = new DustParticleOptions(new Vector3f(arc[0], arc[1], arc[2]), 0.55f);
            this.glowDust = new DustParticleOptions(new Vector3f(glow[0], glow[1], glow[2]), 0.9f);
            this.spriteCore = original ? SPRITE_CORE : ColourShift.follow(base, BASE, SPRITE_CORE, MIN_CORE_VALUE);
            this.spriteGlow = original ? SPRITE_GLOW : ColourShift.follow(base, BASE, SPRITE_GLOW);
            this.eyes = original ? EYES : ColourShift.follow(base, BASE, EYES);
        }
    }

    /** Resolves one setting, rebuilding the palette only when the setting changes. */
    private static final class Slot {
        private final Opt<Integer> opt;
        private volatile Palette palette;

        Slot(Opt<Integer> opt) {
            this.opt = opt;
        }

        Palette get() {
            Integer v = opt.get();
            // A null setting falls back to the option's default; otherwise the top byte is masked
            // off, so 0xFF4080FF and 0x4080FF give the same base and reuse the cached palette.
            int rgb = v == null ? opt.defaultValue : v & 0xFFFFFF;
            Palette p = palette;
            // The palette is rebuilt only when the base differs; two threads may both rebuild,
            // which only costs a duplicate Palette since each is built entirely from the base.
            if (p == null || p.base != rgb) {
                palette = p = new Palette(rgb);
            }
            return p;
        }
    }

    /** The palette of Mjolnir's bolts. */
    public static Palette mjolnir() {
        return MJOLNIR.get();
    }

    /** The palette of Stormbreaker's bolts. */
    public static Palette stormbreaker() {
        return STORMBREAKER.get();
    }

    /** The palette of the Lightning move attack mode. */
    public static Palette lightningMode() {
        return MODE.get();
    }

    /** The palette of whichever weapon an item stack is. */
    public static Palette weapon(ItemStack stack) {
        // Anything that is not Mjolnir, including an empty stack, gets Stormbreaker's palette.
        return stack.getItem() instanceof MjolnirItem ? mjolnir() : stormbreaker();
    }

    /**
     * The palette of whatever arcs around a casting entity: the main hand's when it
     * holds Stormbreaker, otherwise the off hand's weapon palette. Anything that is
     * not a living entity falls back to Stormbreaker's colour.
     */
    public static Palette caster(Entity caster) {
        if (caster instanceof LivingEntity l) {
            ItemStack main = l.getMainHandItem();
            // When the main hand is not Stormbreaker the off-hand item decides, and it falls back
            // to Stormbreaker unless it is Mjolnir.
            return weapon(main.getItem() instanceof StormbreakerItem ? main : l.getOffhandItem());
        }
        return stormbreaker();
    }

    private static final Map<ResourceLocation, int[]> SPRITES = new HashMap<>();

    /**
     * A texture's opaque pixels as flat {@code x, y, kind} triples, kind 1 for the
     * near-white core and 0 for glow, within the top-left 16x16 pixels. Cached per
     * texture. Null for a texture that cannot be read, so the caller falls back to
     * the plain blit.
     */
    public static int[] spritePixels(ResourceLocation tex) {
        synchronized (SPRITES) {
            // containsKey is checked rather than a null result, so a texture that failed to read
            // is cached as null and never retried.
            if (SPRITES.containsKey(tex)) {
                return SPRITES.get(tex);
            }
            int[] px = read(tex);
            SPRITES.put(tex, px);
            return px;
        }
    }

    private static int[] read(ResourceLocation tex) {
        try (InputStream in = Minecraft.getInstance().getResourceManager().open(tex);
             NativeImage img = NativeImage.read(in)) {
            int w = Math.min(16, img.getWidth());
            int h = Math.min(16, img.getHeight());
            // Sized for every pixel being opaque; trimmed to the used length on return.
            int[] out = new int[w * h * 3];
            int n = 0;
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int c = img.getPixelRGBA(x, y);
                    // Pixels with alpha below 128 are skipped, so half-transparent edges drop out.
                    if (c >>> 24 < 128) {
                        continue;
                    }
                    // Core needs all three colour channels at 240 or above; this test does not
                    // depend on channel order.
                    boolean core = (c & 0xFF) >= 240 && ((c >> 8) & 0xFF) >= 240 && ((c >> 16) & 0xFF) >= 240;
                    out[n++] = x;
                    out[n++] = y;
                    out[n++] = core ? 1 : 0;
                }
            }
            return Arrays.copyOf(out, n);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Blits a 16px bolt sprite re-painted in the palette's colours; plain blit at the
     * default base or when the texture cannot be read.
     */
    public static void blitBolts(GuiGraphics g, ResourceLocation tex, int x, int y, Palette p) {
        // At the default base the texture is never read, so the untouched asset is drawn directly.
        int[] px = p.original ? null : spritePixels(tex);
        if (px == null) {
            g.blit(tex, x, y, 0.0f, 0.0f, 16, 16, 16, 16);
            return;
        }
        // Steps over x, y, kind triples; the i + 2 bound ignores a trailing partial triple.
        for (int i = 0; i + 2 < px.length; i += 3) {
            int c = px[i + 2] == 1 ? p.spriteCore : p.spriteGlow;
            // Each opaque pixel becomes a 1x1 fill, forced fully opaque.
            g.fill(x + px[i], y + px[i + 1], x + px[i] + 1, y + px[i + 1] + 1, 0xFF000000 | c);
        }
    }
}
