package com.melmelix.soulstone.forms.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.soulstone.forms.SoulTint;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.Util;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

/**
 * Wraps the real {@link MultiBufferSource} of a soul-form render. Every requested
 * {@link RenderType} is swapped: a known body skin (or its soul counterpart) draws the
 * current animated flame frame as translucent emissive, a known glow texture draws the
 * soul's own glow, and everything else is passed through unchanged.
 *
 * <p>Every vertex colour written through the wrap is run through {@link SoulTint}.
 */
public record SoulBuffer(MultiBufferSource inner) implements MultiBufferSource {
    /** mod body skin → soul skin. */
    public static final Map<ResourceLocation, ResourceLocation> SKINS = new LinkedHashMap<>();

    /** mod eye/lens/glow texture → the soul's own. */
    public static final Map<ResourceLocation, ResourceLocation> GLOWS = new LinkedHashMap<>();

    /** Number of stored flame frames per soul skin. */
    public static final int FRAMES = 16;

    /** Milliseconds each stored frame is shown; the loop repeats every 1.6 s. */
    private static final long FRAME_MS = 100;
    /**
     * Soul skin to its FRAMES flame-frame textures. Several source skins may share one soul skin
     * (both Malekith skins map to "malekith"), so the array is built only on the first of them.
     */
    private static final Map<ResourceLocation, ResourceLocation[]> FRAMES_OF = new HashMap<>();

    /**
     * Lazily filled by build() on the first getBuffer call; null until then. Both maps are
     * assigned only after they are complete, swaps last, so a non-null swaps means animated is
     * ready too.
     */
    private static Map<RenderType, RenderType> swaps;
    private static Map<RenderType, ResourceLocation[]> animated;

    static {
        skin("entity/celestial/celestial.png", "celestial");
        skin("entity/celestial/asteroid.png", "asteroid");
        skin("entity/celestial/moon.png", "moon");
        skin("entity/npc/malekith_aether.png", "malekith");
        skin("entity/npc/malekith.png", "malekith");
        skin("entity/malekith_wing.png", "malekith_wing");
        skin("entity/npc/vision_white.png", "vision_white");
        skin("entity/npc/vision_ultron.png", "vision_ultron");
        skin("entity/npc/vision.png", "vision");
        skin("entity/npc/ancient_one.png", "ancient_one");
        skin("entity/aether_hound.png", "aether_hound");
        skin("entity/aether_crystal.png", "aether_crystal");
        skin("entity/npc/ultron_sentry.png", "ultron_sentry");
        skin("entity/npc/dark_elf_1.png", "dark_elf_1");
        skin("entity/npc/dark_elf_2.png", "dark_elf_2");

        glow("entity/celestial/celestial_glow.png", "celestial_glow");
        glow("entity/npc/malekith_aether_eyes.png", "malekith_eyes");
        glow("entity/npc/vision_ultron_glow.png", "vision_ultron_glow");
        glow("entity/aether_hound_eyes.png", "aether_hound_eyes");
        glow("entity/npc/ultron_sentry_glow.png", "ultron_sentry_glow");
        glow("misc/time_mandala.png", "time_mandala");
    }

    /**
     * Registers a mod skin, keyed as "textures/" + from, and makes sure its soul skin has frame
     * textures named to_0.png through to_15.png.
     */
    private static void skin(String from, String to) {
        var soul = soul(to);
        SKINS.put(MelmeLixMod.id("textures/" + from), soul);

        // The animated frames of this soul skin, built once per soul texture.
        FRAMES_OF.computeIfAbsent(soul, k -> {
            var frames = new ResourceLocation[FRAMES];
            for (int i = 0; i < FRAMES; i++)
                frames[i] = MelmeLixMod.id("textures/entity/soul_forms/frames/" + to + "_" + i + ".png");
            return frames;
        });
    }

    private static void glow(String from, String to) {
        GLOWS.put(MelmeLixMod.id("textures/" + from), soul(to));
    }

    public static ResourceLocation soul(String name) {
        return MelmeLixMod.id("textures/entity/soul_forms/" + name + ".png");
    }

    /** The current flame frame, picked by time alone. */
    public static int frame() {
        // Wall-clock based, so every soul form shows the same frame at once. For example 12_345 ms
        // / 100 = 123, and 123 % 16 gives frame 11.
        return (int) (Util.getMillis() / FRAME_MS % FRAMES);
    }

    /** Wraps the buffer, never wrapping one that is already a soul buffer. */
    public static MultiBufferSource wrap(MultiBufferSource buffer) {
        // Nested wraps would swap and tint twice, so an existing soul buffer is returned as is.
        return buffer instanceof SoulBuffer ? buffer : new SoulBuffer(buffer);
    }

    private static void build() {
        // Already built. The tables depend only on the static SKINS and GLOWS maps, so they are
        // built once.
        if (swaps != null) return;
        var r = new HashMap<RenderType, RenderType>();
        var a = new HashMap<RenderType, ResourceLocation[]>();

        // Every render type a base renderer may request for a skin. A skin drawn through a type
        // missing from this list is passed through without animation.
        List<Function<ResourceLocation, RenderType>> ways = List.of(
                RenderType::entityCutoutNoCull,
                RenderType::entityCutout,
                RenderType::entitySolid,
                RenderType::entityTranslucent,
                RenderType::entityTranslucentCull,
                RenderType::itemEntityTranslucentCull,
                RenderType::entitySmoothCutout,
                RenderType::entityTranslucentEmissive,
                RenderType::eyes);

        // Both the original skin and its soul texture map to the animated frames, for
        // every render type a renderer may use.
        SKINS.forEach((from, to) -> {
            var frames = FRAMES_OF.get(to);
            for (var way : ways) {
                a.put(way.apply(from), frames);
                a.put(way.apply(to), frames);
            }
        });

        // Only these three glow render types are swapped. Any other type using a glow texture
        // passes through unchanged.
        GLOWS.forEach((from, to) -> {
            r.put(RenderType.eyes(from), RenderType.eyes(to));
            r.put(RenderType.entityTranslucentEmissive(from), RenderType.entityTranslucentEmissive(to));
            // Cutout glow layers are drawn translucent in soul form.
            r.put(RenderType.entityCutoutNoCull(from), RenderType.entityTranslucent(to));
        });
        SoulBuffer.animated = a;
        SoulBuffer.swaps = r;
    }

    private static RenderType swap(RenderType type) {
        build();
        // Animated skins take precedence over plain swaps.
        var frames = animated.get(type);
        if (frames != null)
            return RenderType.entityTranslucentEmissive(frames[frame()]);
        return swaps.getOrDefault(type, type);
    }

    @Override
    public VertexConsumer getBuffer(RenderType type) {
        // Every buffer, swapped or passed through, is wrapped so that all colours are tinted.
        return new Tinted(inner.getBuffer(swap(type)));
    }

    /** Passes every vertex through, replacing its colour with the {@link SoulTint} one. */
    private record Tinted(VertexConsumer inner) implements VertexConsumer {
        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            inner.addVertex(x, y, z);
            return this;
        }

        @Override
        public VertexConsumer setColor(int r, int g, int b, int a) {
            // Only RGB is tinted and alpha is passed through untouched. Inputs are masked to 0–255
            // before packing, so out-of-range ints cannot bleed into other channels.
            int c = SoulTint.rgb((r & 255) << 16 | (g & 255) << 8 | b & 255);
            inner.setColor((c >> 16) & 255, (c >> 8) & 255, c & 255, a);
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

        /** The packed-vertex path, with the ARGB colour tinted. */
        @Override
        public void addVertex(float x, float y, float z, int color,
                              float u, float v, int overlay, int light, float nx, float ny, float nz) {
            // SoulTint.argb is applied to the packed colour as a whole, unlike setColor above,
            // which rebuilds the colour from separate channels.
            inner.addVertex(x, y, z, SoulTint.argb(color), u, v, overlay, light, nx, ny, nz);
        }
    }
}
