package com.melmelix.rider.zarathos.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.rider.zarathos.ZarathosPalette;
import com.melmelix.rider.zarathos.ZarathosRamp;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.entity.Entity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;

/** Texture twins for the Zarathos palette: a recoloured copy of a texture is built
 *  once on demand, registered as a dynamic texture and cached, and handed out in
 *  place of the original while the palette (or the render scope) is on. Caches are
 *  released on resource reload. */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class ZarathosTex {

    /**
     * A failed build caches the original texture itself, so the build is not retried until a
     * clear.
     */
    private static final Map<ResourceLocation, ResourceLocation> TWINS = new ConcurrentHashMap<>();

    private ZarathosTex() {
    }

    /** The texture {@code tex} should draw with: its twin when the owner's palette
     *  is on, the original otherwise. */
    public static ResourceLocation of(Entity owner, ResourceLocation tex) {
        return of(ZarathosPalette.on(owner), tex);
    }

    /** Gate-taking form: the twin when {@code zarathos} is set and {@code tex} is
     *  non-null, built and cached on first use. */
    public static ResourceLocation of(boolean zarathos, ResourceLocation tex) {
        if (!zarathos || tex == null) return tex;
        ResourceLocation twin = TWINS.get(tex);
        if (twin == null) {
            twin = build(tex);
            TWINS.put(tex, twin);
        }
        return twin;
    }

    // ---- Base twins with glow masks -----------------------------------------

    private static final Map<ResourceLocation, ResourceLocation> BASES = new ConcurrentHashMap<>();
    /** The render scope: set by {@link ZarathosScope} around entity draws and read by {@link #cur}. */
    private static boolean scope;

    /** {@link #flesh} under the current render scope. */
    public static ResourceLocation curFlesh(ResourceLocation tex, ResourceLocation... glows) {
        return flesh(scope, tex, glows);
    }

    /** {@link #base} under the current render scope. */
    public static ResourceLocation curBase(ResourceLocation tex, ResourceLocation... glows) {
        return base(scope, tex, glows);
    }

    /** The base twin of {@code tex}, remapped by the {@code glows} masks and by each
     *  pixel's own flame weight. Cached in the same map as {@link #flesh}. */
    public static ResourceLocation base(boolean zarathos, ResourceLocation tex, ResourceLocation... glows) {
        if (!zarathos || tex == null) return tex;
        ResourceLocation twin = BASES.get(tex);
        if (twin == null) {
            twin = buildBase(tex, glows, true);
            BASES.put(tex, twin);
        }
        return twin;
    }

    /** Like {@link #base}, but remapped by the {@code glows} masks only, without the
     *  pixels' own flame weight. Shares the {@link #base} cache. */
    public static ResourceLocation flesh(boolean zarathos, ResourceLocation tex, ResourceLocation... glows) {
        if (!zarathos || tex == null) return tex;
        // base and flesh share BASES, so whichever one runs first for a texture decides the cached
        // variant.
        ResourceLocation twin = BASES.get(tex);
        if (twin == null) {
            twin = buildBase(tex, glows, false);
            BASES.put(tex, twin);
        }
        return twin;
    }

    private static NativeImage read(ResourceLocation tex) throws IOException {
        Optional<Resource> res =
                Minecraft.getInstance().getResourceManager().getResource(tex);
        if (res.isEmpty()) {
            if (Minecraft.getInstance().getTextureManager().getTexture(tex, null) instanceof DynamicTexture dyn
                    && dyn.getPixels() != null) {
                NativeImage src = dyn.getPixels();
                NativeImage im = new NativeImage(src.getWidth(), src.getHeight(), false);
                // The copy is closed by the caller; the source pixels are never closed here.
                im.copyFrom(src);   // copy: the dynamic texture keeps ownership of its own pixels
                return im;
            }
            return null;
        }
        try (InputStream in = res.get().open()) {
            return NativeImage.read(in);
        }
    }

    private static ResourceLocation buildBase(ResourceLocation tex, ResourceLocation[] glows, boolean ident) {
        Minecraft mc = Minecraft.getInstance();
        NativeImage im = null;
        try {
            im = read(tex);
            if (im == null) return tex;
            int w = im.getWidth(), h = im.getHeight();
            // Per-pixel glow mask from all glow layers of matching size
            float[] lum = new float[w * h];
            if (glows != null) for (ResourceLocation g : glows) {
                NativeImage gi = g == null ? null : read(g);
                if (gi == null) continue;
                try {
                    // Glow layers whose size differs from the base texture are skipped, not
                    // scaled.
                    if (gi.getWidth() == w && gi.getHeight() == h) for (int y = 0; y < h; y++)
                        for (int x = 0; x < w; x++) {
                            int c = gi.getPixelRGBA(x, y);
                            int lmax = Math.max(c & 0xFF, Math.max((c >> 8) & 0xFF, (c >> 16) & 0xFF));
                            // Glow strength is alpha scaled by the brightest channel, reaching
                            // full at 96. Example: alpha 255 with max 48 gives 0.5.
                            float v = (c >>> 24) / 255f * Math.min(1f, lmax / 96f);
                            if (v > lum[y * w + x]) lum[y * w + x] = v;   // keep the strongest layer
                        }
                } finally {
                    gi.close();
                }
            }
            for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
                int c = im.getPixelRGBA(x, y);
                int a8 = c >>> 24;
                if (a8 == 0) continue;
                // NativeImage pixels are ABGR, so the low byte is red and channels are written
                // back in reverse order.
                float[] o = ZarathosRamp.remapBase(
                        (c & 0xFF) / 255f, ((c >> 8) & 0xFF) / 255f, ((c >> 16) & 0xFF) / 255f,
                        lum[y * w + x], ident);
                im.setPixelRGBA(x, y, (a8 << 24)
                        | (Math.round(o[2] * 255) << 16) | (Math.round(o[1] * 255) << 8) | Math.round(o[0] * 255));
            }
            ResourceLocation twin = MelmeLixMod.id(
                    "zarathos_base/" + tex.getNamespace() + "/" + tex.getPath());
            mc.getTextureManager().register(twin, new DynamicTexture(im));
            // Nulling the image stops the finally block from closing pixels the texture now owns.
            im = null; // ownership transferred to the texture
            return twin;
        } catch (Exception e) {
            // On any failure the original is cached as its own twin. forget and clear skip such
            // self-mappings when releasing.
            return tex;
        } finally {
            if (im != null) im.close();
        }
    }

    /** Release every registered twin in {@code seats} and empty the map. */
    private static void forget(Map<ResourceLocation, ResourceLocation> seats) {
        Minecraft mc = Minecraft.getInstance();
        seats.forEach((src, twin) -> { if (!twin.equals(src)) mc.getTextureManager().release(twin); });
        seats.clear();
    }

    /** {@link #of(boolean, ResourceLocation)} under the current render scope. */
    public static ResourceLocation cur(ResourceLocation tex) {
        return of(scope, tex);
    }

    public static boolean scoped() {
        return scope;
    }

    /** Set the scope, returning the previous state. */
    public static boolean scope(boolean on) {
        boolean was = scope;
        scope = on;
        return was;
    }

    private static ResourceLocation build(ResourceLocation tex) {
        Minecraft mc = Minecraft.getInstance();
        NativeImage im = null;
        try {
            Optional<Resource> res =
                    mc.getResourceManager().getResource(tex);
            if (res.isEmpty()) {
                // Textures without a resource can only be twinned when they are dynamic textures
                // with readable pixels.
                if (!(mc.getTextureManager().getTexture(tex, null) instanceof DynamicTexture dyn)
                        || dyn.getPixels() == null) return tex;
                NativeImage src = dyn.getPixels();
                im = new NativeImage(src.getWidth(), src.getHeight(), false);
                im.copyFrom(src);   // copy, as in read()
            } else {
                try (InputStream in = res.get().open()) {
                    im = NativeImage.read(in);
                }
            }
            for (int y = 0; y < im.getHeight(); y++) {
                for (int x = 0; x < im.getWidth(); x++) {
                    int c = im.getPixelRGBA(x, y); // packed 0xAABBGGRR
                    int a8 = c >>> 24;
                    // Fully transparent pixels are left as they are.
                    if (a8 == 0) continue;
                    float[] o = ZarathosPalette.rgb(true,
                            (c & 0xFF) / 255f, ((c >> 8) & 0xFF) / 255f, ((c >> 16) & 0xFF) / 255f);
                    im.setPixelRGBA(x, y, (a8 << 24)
                            | (Math.round(o[2] * 255) << 16) | (Math.round(o[1] * 255) << 8) | Math.round(o[0] * 255));
                }
            }
            ResourceLocation twin = MelmeLixMod.id(
                    "zarathos/" + tex.getNamespace() + "/" + tex.getPath());
            // As in buildBase, a failure after register leaves the image owned by the texture,
            // and a failure before it closes the image in the finally block.
            mc.getTextureManager().register(twin, new DynamicTexture(im));
            im = null; // ownership transferred to the texture
            return twin;
        } catch (Exception e) {
            return tex; // fall back to the original texture
        } finally {
            if (im != null) im.close();
        }
    }

    /** Release all twins; they are rebuilt on demand. */
    public static void clear() {
        Minecraft mc = Minecraft.getInstance();
        TWINS.forEach((src, twin) -> {
            if (!twin.equals(src)) mc.getTextureManager().release(twin);
        });
        TWINS.clear();
        forget(BASES);
    }

    @SubscribeEvent
    public static void reload(RegisterClientReloadListenersEvent event) {
        // Twins are derived from resources that a reload may replace, so both caches are emptied
        // and rebuilt on next use.
        event.registerReloadListener((ResourceManagerReloadListener) rm -> {
            Minecraft mc = Minecraft.getInstance();
            TWINS.forEach((src, twin) -> {
                if (!twin.equals(src)) mc.getTextureManager().release(twin);
            });
            TWINS.clear();
            forget(BASES);
        });
    }
}
