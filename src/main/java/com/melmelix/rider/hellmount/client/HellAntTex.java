/*
 * Derives hellfire textures at runtime from the quantum ant's skin and glow images. ensure() runs
 * build once and caches the outcome in state, and a resource reload listener resets state to 0 so
 * the next ensure rebuilds from the reloaded images. build measures per-pixel luminance, glow and
 * seams, then writes a charred skin, a glow sheet and five crack stages, registering each as a
 * DynamicTexture under a fixed id. If the base skin cannot be read, all seven ids get blank
 * transparent images instead. LOOK bundles these ids with the crack anchors for the renderer and
 * its HellLayer.
 */
package com.melmelix.rider.hellmount.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.quantum.realm.creature.client.QuantumAntModel;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.logging.LogUtils;

import java.io.InputStream;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;

/**
 * Hellfire sheets derived at runtime from the quantum-ant skin and glow textures:
 * a charred skin, a matching glow sheet, and five crack stages (the last one a burst).
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class HellAntTex {

    /**
     * The ids come out as quantum_ant.png, quantum_ant_glow.png and quantum_ant_cracks_0.png
     * through _cracks_4.png under this directory, via MelmeLixMod.id.
     */
    private static final String DIR = "hellmount_dyn/quantum_ant";

    /** Generated sheets, registered as dynamic textures. */
    static final ResourceLocation SKIN = MelmeLixMod.id(DIR + ".png");
    static final ResourceLocation GLOW = MelmeLixMod.id(DIR + "_glow.png");
    /**
     * These are indexed by crack stage, and index 4 is the burst sheet that build draws with
     * different rules.
     */
    static final ResourceLocation[] CRACKS = new ResourceLocation[5];

    static {
        for (int i = 0; i < CRACKS.length; i++) {
            CRACKS[i] = MelmeLixMod.id(DIR + "_cracks_" + i + ".png");
        }
    }

    /** Bone paths the anchors below are placed in. */
    private static String[] bonePath(String... path) { return path; }

    private static final String[] BODY = bonePath("body");
    private static final String[] GASTER = bonePath("body", "gaster");
    private static final String[] HEAD = bonePath("body", "head");

    /* Crack anchors on the body, gaster, head, antennae, legs and mandibles. */
    static final HellLook.Anchor[] ANT_A = {
        // thorax
        new HellLook.Anchor(BODY, 5.0F, -4.5F, -4.0F, 4f, 6f, 0),
        new HellLook.Anchor(BODY, -5.0F, -4.5F, -4.0F, 4f, 6f, 0),
        new HellLook.Anchor(BODY, 5.0F, -4.5F, 4.5F, 4f, 6f, 0),
        new HellLook.Anchor(BODY, -5.0F, -4.5F, 4.5F, 4f, 6f, 0),
        // gaster
        new HellLook.Anchor(GASTER, 0.0F, -5.0F, 4.0F, 6f, 9f, 0),
        new HellLook.Anchor(GASTER, 0.0F, -5.0F, 9.0F, 7f, 10f, 0),
        new HellLook.Anchor(GASTER, 0.0F, -5.0F, 14.0F, 6f, 9f, 0),
        new HellLook.Anchor(GASTER, 5.5F, -3.0F, 9.0F, 4f, 6f, 0),
        new HellLook.Anchor(GASTER, -5.5F, -3.0F, 9.0F, 4f, 6f, 0),
        new HellLook.Anchor(GASTER, 0.0F, 0.0F, 17.0F, 4f, 6f, 0),
        // head
        new HellLook.Anchor(HEAD, 0.0F, -4.5F, -5.0F, 5f, 7f, 0),
        new HellLook.Anchor(HEAD, 0.0F, -4.5F, -8.5F, 4f, 6f, 0),
        // antennae, tips
        new HellLook.Anchor(bonePath("body", "head", "antenna_l", "antenna_l_tip"), 0.0F, -6.0F, 0.0F, 2f, 3.5f, 0),
        new HellLook.Anchor(bonePath("body", "head", "antenna_r", "antenna_r_tip"), 0.0F, -6.0F, 0.0F, 2f, 3.5f, 0),
        // lower leg segments
        new HellLook.Anchor(bonePath("body", "leg1_l", "leg1_l_low"), 0.0F, 0.0F, -15.5F, 3f, 3.5f, 2),
        new HellLook.Anchor(bonePath("body", "leg1_r", "leg1_r_low"), 0.0F, 0.0F, -15.5F, 3f, 3.5f, 2),
        new HellLook.Anchor(bonePath("body", "leg2_l", "leg2_l_low"), 0.0F, 0.0F, -15.5F, 3f, 3.5f, 2),
        new HellLook.Anchor(bonePath("body", "leg2_r", "leg2_r_low"), 0.0F, 0.0F, -15.5F, 3f, 3.5f, 2),
        new HellLook.Anchor(bonePath("body", "leg3_l", "leg3_l_low"), 0.0F, 0.0F, -15.5F, 3f, 3.5f, 2),
        new HellLook.Anchor(bonePath("body", "leg3_r", "leg3_r_low"), 0.0F, 0.0F, -15.5F, 3f, 3.5f, 2),
        // mandible tips
        new HellLook.Anchor(HEAD, 3.0F, 2.5F, -10.5F, 1.8f, 3.2f, 4, 0.5F, 0.3F, -1f),
        new HellLook.Anchor(HEAD, -3.0F, 2.5F, -10.5F, 1.8f, 3.2f, 4, -0.5F, 0.3F, -1f),
    };

    /**
     * The renderer uses this both for its HellLayer and to choose the entity texture.
     */
    public static final HellLook LOOK = new HellLook(SKIN, GLOW, CRACKS, ANT_A);

    /** Colour ramps: charred shell, and ember heat for the glow and cracks. */
    private static final int[] CHAR = {0x0C0909, 0x1A1210, 0x2A1D17, 0x3D2A1F, 0x57402E, 0x7A6048};
    private static final int[] EMBER = {0x6A1204, 0xA8280A, 0xE2560E, 0xFF8E24, 0xFFC65A, 0xFFF0B4};
    /** Seam colour mixed into the skin. */
    private static final int MAGMA = 0x3A0D06;

    /**
     * Any result other than 0 is cached, so a failed build is not retried until a reload resets
     * the state.
     */
    private static int state; // 0 unbuilt, 1 real sheets, -1 blank fallback

    private HellAntTex() {}

    /**
     * Called on every render and every texture lookup, but only the first call after a reset does
     * any work. It returns true only when the real sheets were built.
     */
    public static boolean ensure() {
        if (state == 0) {
            state = build() ? 1 : -1;
        }
        return state > 0;
    }

    @SubscribeEvent
    public static void reload(RegisterClientReloadListenersEvent event) {
        // The listener only clears the state, so the rebuild is deferred to the next ensure call
        // rather than done during the reload.
        event.registerReloadListener((ResourceManagerReloadListener) manager -> state = 0);
    }

    /**
     * Returns null both when the resource is absent and when reading throws. A non-null image
     * belongs to the caller, which must close it.
     */
    private static NativeImage read(ResourceLocation tex) {
        try {
            Optional<Resource> res = Minecraft.getInstance().getResourceManager().getResource(tex);
            if (res.isEmpty()) return null;
            try (InputStream in = res.get().open()) {
                return NativeImage.read(in);
            }
        } catch (Exception e) {
            return null;
        }
    }

    private static boolean build() {
        // Without the base skin nothing can be derived, but every id still gets a registered
        // texture.
        NativeImage base = read(QuantumAntModel.TEXTURE);
        if (base == null) {
            for (ResourceLocation rl : all()) register(rl, blank());
            return false;
        }
        // The glow source is optional. If it is missing or a different size, glow stays all zero,
        // so the skin gets no ember tint and the glow sheet comes only from seams and scorch.
        NativeImage glowSrc = read(QuantumAntModel.GLOW);
        try {
            int w = base.getWidth(), h = base.getHeight();
            boolean[] op = new boolean[w * h];
            float[] lum = new float[w * h];
            float[] glow = new float[w * h];
            int[] alpha = new int[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int px = base.getPixelRGBA(x, y);
                    // getPixelRGBA packs alpha in the top byte and red in the low byte, so the
                    // 0.299, 0.587 and 0.114 weights fall on red, green and blue.
                    int a = px >>> 24;
                    int i = y * w + x;
                    alpha[i] = a;
                    op[i] = a > 0;
                    lum[i] = (0.299F * (px & 0xFF) + 0.587F * ((px >> 8) & 0xFF) + 0.114F * ((px >> 16) & 0xFF)) / 255F;
                }
            }
            if (glowSrc != null && glowSrc.getWidth() == w && glowSrc.getHeight() == h) {
                for (int y = 0; y < h; y++) {
                    for (int x = 0; x < w; x++) {
                        int px = glowSrc.getPixelRGBA(x, y);
                        int lit = Math.max(px & 0xFF, Math.max((px >> 8) & 0xFF, (px >> 16) & 0xFF));
                        // Glow is the alpha fraction times the brightest channel, saturating at
                        // 120. For example, alpha 255 with a peak channel of 60 gives 0.5.
                        glow[y * w + x] = ((px >>> 24) / 255F) * Math.min(1F, lit / 120F);
                    }
                }
            }

            // luminance range of the opaque pixels, 2nd to 98th percentile
            int[] hist = new int[256];
            int n = 0;
            for (int i = 0; i < w * h; i++) {
                if (op[i]) {
                    hist[Mth.clamp((int) (lum[i] * 255), 0, 255)]++;
                    n++;
                }
            }
            // hi is kept at least 0.05 above lo so the later divisions by hi - lo stay bounded. If
            // every opaque pixel has luminance 0.4, lo and the raw hi are both 0.4, and hi is
            // raised to 0.45.
            float lo = pct(hist, n, 0.02F), hi = Math.max(lo + 0.05F, pct(hist, n, 0.98F));

            // seam: pixels darker than the average of their opaque 4-neighbours,
            // kept only where a neighbour is a strong seam as well
            float[] seam = new float[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int i = y * w + x;
                    if (!op[i]) continue;
                    float sum = 0; int c = 0;
                    for (int k = 0; k < 4; k++) {
                        int nx = x + (k == 0 ? 1 : k == 1 ? -1 : 0), ny = y + (k == 2 ? 1 : k == 3 ? -1 : 0);
                        if (nx >= 0 && ny >= 0 && nx < w && ny < h && op[ny * w + nx]) {
                            sum += lum[ny * w + nx];
                            c++;
                        }
                    }
                    // At least three opaque neighbours are required, so pixels on the silhouette
                    // edge never count as seams. d is the neighbour average minus this pixel,
                    // scaled by the range: d at or below 0.10 gives 0, d at or above 0.32 gives 1,
                    // and 0.21 gives 0.5.
                    if (c >= 3) {
                        float d = (sum / c - lum[i]) / (hi - lo);
                        seam[i] = Mth.clamp((d - 0.10F) / 0.22F, 0, 1);
                    }
                }
            }
            // This reads only the unfiltered seam array, so dropping an isolated speck here does
            // not cascade to its neighbours.
            float[] lined = new float[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int i = y * w + x;
                    if (seam[i] <= 0) continue;
                    for (int k = 0; k < 4; k++) {
                        int nx = x + (k == 0 ? 1 : k == 1 ? -1 : 0), ny = y + (k == 2 ? 1 : k == 3 ? -1 : 0);
                        if (nx >= 0 && ny >= 0 && nx < w && ny < h && seam[ny * w + nx] > 0.2F) {
                            lined[i] = seam[i];
                            break;
                        }
                    }
                }
            }
            seam = lined;
            // Noise scales below are multiplied by this, so cracks keep the same size relative to
            // the texture. A 256-wide sheet gives 2.
            float texel = w / 128F;

            // ── skin ──
            NativeImage skin = new NativeImage(w, h, true);
            NativeImage glowOut = new NativeImage(w, h, true);
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int i = y * w + x;
                    if (!op[i]) {
                        skin.setPixelRGBA(x, y, 0);
                        glowOut.setPixelRGBA(x, y, 0);
                        continue;
                    }
                    float t = Mth.clamp((lum[i] - lo) / (hi - lo), 0, 1);
                    // t is the contrast-stretched luminance, and the 1.1 power darkens midtones
                    // slightly, for example 0.5 becomes about 0.47.
                    int col = ramp(CHAR, (float) Math.pow(t, 1.1));
                    // scorch: rare ember specks away from the seams
                    float scorch = hash(x, y, 71) > 0.996F && seam[i] < 0.2F ? 1F : 0F;
                    col = mix(col, MAGMA, seam[i] * 0.85F);
                    col = mix(col, EMBER[1], scorch * 0.6F);
                    // Glow is mixed in last so glowing areas override the seam and scorch
                    // colouring in proportion to their strength.
                    col = mix(col, ramp(EMBER, 0.6F + 0.3F * glow[i]), glow[i]);
                    // The base alpha is kept so the skin's outline matches the source exactly.
                    skin.setPixelRGBA(x, y, abgr(alpha[i], col));
                    float heat = Math.max(Math.max(glow[i], seam[i] * 0.85F), scorch * 0.45F);
                    // heat takes the strongest of glow, seam and scorch. lit turns it into an
                    // opaque scaled colour, or a transparent pixel below 0.04.
                    glowOut.setPixelRGBA(x, y, lit(ramp(EMBER, 0.35F + 0.65F * heat), heat));
                }
            }
            register(SKIN, skin);
            register(GLOW, glowOut);

            // ── cracks: value-noise contour ridges plus strong seams ──
            float[] ridge = new float[w * h];
            float[] order = new float[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int i = y * w + x;
                    if (!op[i]) continue;
                    // The noise cell is 9 pixels at width 128.
                    float sc = 9 * texel;
                    float v = vnoise(x / sc, y / sc, 13);
                    float gx = (vnoise((x + 1) / sc, y / sc, 13) - vnoise((x - 1) / sc, y / sc, 13)) * .5F;
                    float gy = (vnoise(x / sc, (y + 1) / sc, 13) - vnoise(x / sc, (y - 1) / sc, 13)) * .5F;
                    // This approximates the distance in pixels to the noise's 0.5 contour as the
                    // value offset over the gradient length, with the floor avoiding division by
                    // zero on flat noise. line is 1 on the contour, falls to 0.5 at distance 0.6,
                    // and is 0 beyond that, which gives thin lines.
                    float dist = Math.abs(v - 0.5F) / Math.max(1e-4F, Mth.sqrt(gx * gx + gy * gy));
                    float line = dist < 0.6F ? 1 - 0.5F * dist / 0.6F : 0;
                    ridge[i] = Math.max(line, seam[i] > 0.4F ? seam[i] : 0);
                    // order sets the stage at which each pixel opens. It is mostly low-frequency
                    // noise, plus a term that is lower on seams so seams open earlier.
                    order[i] = 0.75F * vnoise(x / (40 * texel), y / (40 * texel), 29) + 0.25F * (1 - seam[i]);
                }
            }
            for (int s = 0; s < 5; s++) {
                boolean burst = s == 4;
                // Thresholds rise with the stage, so each sheet contains the previous one's
                // cracks: about 0.36, 0.58, 0.79 and 1.0. order stays below 1, so stage 3 already
                // shows every ridge, and the burst threshold of 2 does too.
                float th = burst ? 2F : 0.15F + 0.85F * (s + 1) / 4F;
                NativeImage im = new NativeImage(w, h, true);
                for (int y = 0; y < h; y++) {
                    for (int x = 0; x < w; x++) {
                        int i = y * w + x;
                        float k = 0;
                        if (op[i]) {
                            float r = ridge[i];
                            // burst: widen the ridges by one pixel
                            if (burst) {
                                for (int q = 0; q < 4; q++) {
                                    int nx = x + (q == 0 ? 1 : q == 1 ? -1 : 0), ny = y + (q == 2 ? 1 : q == 3 ? -1 : 0);
                                    if (nx >= 0 && ny >= 0 && nx < w && ny < h) {
                                        // Neighbouring ridges spread in at 80 percent of their
                                        // strength.
                                        r = Math.max(r, ridge[ny * w + nx] * 0.8F);
                                    }
                                }
                            }
                            // k stays 0 where the ridge is weak or the pixel's order has not been
                            // reached yet.
                            if (r > 0.05F && order[i] < th) k = r;
                            // burst: a faint glow over the whole body
                            if (burst) k = Math.max(k, 0.24F + 0.10F * glow[i]);
                        }
                        // Pixels that are not opaque keep k at 0, and lit turns them transparent.
                        im.setPixelRGBA(x, y, lit(ramp(EMBER, 0.55F + 0.45F * k), k));
                    }
                }
                register(CRACKS[s], im);
            }
            return true;
        } catch (Exception e) {
            LogUtils.getLogger().warn("Hellfire ant sheets could not be derived", e);
            return false;
        } finally {
            // The source images are closed on both the success and failure paths. The generated
            // images are handed to DynamicTexture and are not closed here.
            base.close();
            if (glowSrc != null) glowSrc.close();
        }
    }

    private static ResourceLocation[] all() {
        // Returns seven ids in order: SKIN, GLOW, then the five crack stages.
        ResourceLocation[] out = new ResourceLocation[CRACKS.length + 2];
        out[0] = SKIN;
        out[1] = GLOW;
        System.arraycopy(CRACKS, 0, out, 2, CRACKS.length);
        return out;
    }

    private static NativeImage blank() {
        // A 16 by 16 image, fully transparent.
        NativeImage im = new NativeImage(16, 16, true);
        im.fillRect(0, 0, 16, 16, 0);
        return im;
    }

    private static void register(ResourceLocation rl, NativeImage im) {
        Minecraft mc = Minecraft.getInstance();
        // Releasing first drops any texture left under this id by an earlier build before the new
        // one is registered.
        mc.getTextureManager().release(rl);
        mc.getTextureManager().register(rl, new DynamicTexture(im));
    }

    private static float pct(int[] hist, int n, float q) {
        // Returns the first bin whose cumulative count exceeds n times q, as a value from 0 to 1.
        // For example, with n of 1000 and q of 0.02 it is the first bin with more than 20 pixels
        // at or below it. An empty histogram yields 1.
        int want = (int) (n * q), acc = 0;
        for (int i = 0; i < 256; i++) {
            acc += hist[i];
            if (acc > want) return i / 255F;
        }
        return 1F;
    }

    /** Scales rgb by k into an opaque ABGR pixel; a near-zero k gives a transparent one. */
    private static int lit(int rgb, float k) {
        if (k < 0.04F) return 0;
        k = Math.min(1F, k);
        // The input is 0xRRGGBB and the output is ABGR with full alpha. For example, 0xFF8040 at k
        // 0.5 gives r 128, g 64 and b 32, which is 0xFF204080.
        int r = Math.round((rgb >> 16 & 0xFF) * k), g = Math.round((rgb >> 8 & 0xFF) * k), b = Math.round((rgb & 0xFF) * k);
        return 0xFF000000 | b << 16 | g << 8 | r;
    }

    private static int abgr(int a, int rgb) {
        // Reorders an RGB colour into NativeImage's ABGR layout using the given alpha.
        return a << 24 | (rgb & 0xFF) << 16 | (rgb & 0xFF00) | (rgb >> 16 & 0xFF);
    }

    private static int ramp(int[] cols, float t) {
        // t is spread across the gaps between stops. With six stops, t of 0.5 becomes 2.5, which
        // blends halfway between stops 2 and 3. The min keeps t of 1 on the last gap at blend 1,
        // which gives the final stop.
        t = Mth.clamp(t, 0, 1) * (cols.length - 1);
        int i = Math.min(cols.length - 2, (int) t);
        return mix(cols[i], cols[i + 1], t - i);
    }

    /**
     * Blends each RGB channel separately with t clamped to 0 to 1. Any alpha bits in a or b are
     * dropped.
     */
    private static int mix(int a, int b, float t) {
        t = Mth.clamp(t, 0, 1);
        int r = Math.round(Mth.lerp(t, a >> 16 & 0xFF, b >> 16 & 0xFF));
        int g = Math.round(Mth.lerp(t, a >> 8 & 0xFF, b >> 8 & 0xFF));
        int bl = Math.round(Mth.lerp(t, a & 0xFF, b & 0xFF));
        return r << 16 | g << 8 | bl;
    }

    private static float hash(int x, int y, int seed) {
        // Deterministic in x, y and seed, and returns the low 24 bits scaled into the range 0 to
        // just under 1.
        int hsh = x * 374761393 + y * 668265263 + seed * 1442695041;
        hsh = (hsh ^ (hsh >>> 13)) * 1274126177;
        hsh ^= hsh >>> 16;
        return (hsh & 0xFFFFFF) / (float) 0x1000000;
    }

    /**
     * Value noise: hashes at the four surrounding integer corners, blended with smoothstep weights
     * 3f² − 2f³, so the result is continuous and stays below 1. At x of 2.5 the horizontal weight
     * is 0.5.
     */
    private static float vnoise(float x, float y, int seed) {
        int x0 = Mth.floor(x), y0 = Mth.floor(y);
        float fx = x - x0, fy = y - y0;
        fx = fx * fx * (3 - 2 * fx);
        fy = fy * fy * (3 - 2 * fy);
        float a = hash(x0, y0, seed), b = hash(x0 + 1, y0, seed);
        float c = hash(x0, y0 + 1, seed), d = hash(x0 + 1, y0 + 1, seed);
        return Mth.lerp(fy, Mth.lerp(fx, a, b), Mth.lerp(fx, c, d));
    }
}
