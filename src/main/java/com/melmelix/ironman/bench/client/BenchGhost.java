package com.melmelix.ironman.bench.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.ShaderCompat;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.Util;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

/**
 * See-through, tinted rendering for the bench.
 *
 * Everything a draw body renders is captured per texture, then replayed twice:
 * first a depth-only pass, then a colour-only pass with the tint and alpha applied,
 * so only the nearest surface of the model shows instead of overlapping layers.
 */
public final class BenchGhost extends RenderType {

    private BenchGhost(String name, VertexFormat format, VertexFormat.Mode mode, int capacity,
            boolean crumbling, boolean sort, Runnable setup, Runnable clear) {
        super(name, format, mode, capacity, crumbling, sort, setup, clear);
    }

    /** A white texture used for untextured quads. */
    private static final ResourceLocation WHITE = MelmeLixMod.id("textures/misc/white.png");

    /** The hologram tint. */
    public static final int HOLO = 0xBFEAFF;

    /**
     * Memoized per texture so each texture gets one RenderType per pass, not a new one on every
     * draw.
     */
    private static final Function<ResourceLocation, RenderType> DEPTH =
            Util.memoize(t -> make(t, true));
    private static final Function<ResourceLocation, RenderType> COLOUR =
            Util.memoize(t -> make(t, false));

    private static RenderType make(ResourceLocation texture, boolean depth) {
        return create(depth ? "melmelix_bench_ghost_depth" : "melmelix_bench_ghost",
                DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 1536, false, false,
                RenderType.CompositeState.builder()
                        .setShaderState(RenderStateShard.RENDERTYPE_ENTITY_TRANSLUCENT_SHADER)
                        .setTextureState(new RenderStateShard.TextureStateShard(texture, false, false))
                        .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
                        .setCullState(RenderStateShard.NO_CULL)
                        .setLightmapState(RenderStateShard.LIGHTMAP)
                        .setOverlayState(RenderStateShard.OVERLAY)
                        .setLayeringState(RenderStateShard.POLYGON_OFFSET_LAYERING)
                /* LEQUAL so the colour pass still passes where the depth pass wrote the same depth. */
                        .setDepthTestState(RenderStateShard.LEQUAL_DEPTH_TEST)
                /* The depth pass writes depth only, the colour pass colour only. */
                        .setWriteMaskState(depth ? RenderStateShard.DEPTH_WRITE : RenderStateShard.COLOR_WRITE)
                        .createCompositeState(false));
    }

    /** The texture of a render type, parsed from its string form and cached per type. */
    private static final Map<RenderType, Optional<ResourceLocation>> TEXTURES = new IdentityHashMap<>();

    private static ResourceLocation texture(RenderType type) {
        Optional<ResourceLocation> t = TEXTURES.get(type);
        if (t == null) {
            // The cache is keyed by identity and never evicts singly, so it is emptied wholesale
            // once it passes 1024 types to keep memoized types from piling up.
            if (TEXTURES.size() > 1024) TEXTURES.clear();
            ResourceLocation found = null;
            String s = String.valueOf(type);
            int i = s.indexOf("texture[Optional[");
            if (i >= 0) {
                // The index sits just past the 17-character marker "texture[Optional["; the
                // location runs to the next ']', and a missing or empty one leaves the type
                // untextured.
                int from = i + 17, to = s.indexOf(']', from);
                if (to > from) found = ResourceLocation.tryParse(s.substring(from, to));
            }
            // A miss is cached as an empty Optional too, so each type's string form is parsed at
            // most once between clears.
            t = Optional.ofNullable(found);
            TEXTURES.put(type, t);
        }
        return t.orElse(null);
    }

    /** Captures vertices into flat arrays so they can be replayed later with another render type and tint. */
    private static class Sink implements VertexConsumer {
        float[] data = new float[2048];
        int[] extra = new int[768];
        int count;
        final boolean flat;

        Sink(boolean flat) { this.flat = flat; }

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            // Each vertex takes 8 floats (position, uv, normal) and 3 ints (colour, overlay,
            // light); both arrays double together, so they always hold the same vertex count.
            if (count * 8 + 8 > data.length) {
                data = Arrays.copyOf(data, data.length * 2);
                extra = Arrays.copyOf(extra, extra.length * 2);
            }
            int i = count * 8, k = count * 3;
            data[i] = x;
            data[i + 1] = y;
            data[i + 2] = z;
            // Until setUv or setNormal overwrite them, uv is the texture centre and the normal
            // points up; flat sinks keep the centre uv so they sample the white texture.
            data[i + 3] = 0.5f;
            data[i + 4] = 0.5f;
            data[i + 5] = 0f;
            data[i + 6] = 1f;
            data[i + 7] = 0f;
            /* Defaults for attributes the caller does not set: white, no overlay, full light. */
            extra[k] = 0xFFFFFFFF;
            extra[k + 1] = OverlayTexture.NO_OVERLAY;
            extra[k + 2] = 0x00F000F0;
            count++;
            return this;
        }

        @Override public VertexConsumer setColor(int r, int g, int b, int a) {
            // Attribute setters write into the last added vertex; before any addVertex they are
            // ignored. Colour is packed as ARGB.
            if (count > 0) extra[count * 3 - 3] = (a & 0xFF) << 24 | (r & 0xFF) << 16 | (g & 0xFF) << 8 | (b & 0xFF);
            return this;
        }

        @Override public VertexConsumer setUv(float u, float v) {
            if (count > 0 && !flat) {
                data[count * 8 - 5] = u;
                data[count * 8 - 4] = v;
            }
            return this;
        }

        @Override public VertexConsumer setUv1(int u, int v) {
            // Both halves are packed into one int, u in the low 16 bits and v in the high 16, the
            // same layout setOverlay and setLight take back in emit.
            if (count > 0) extra[count * 3 - 2] = (u & 0xFFFF) | ((v & 0xFFFF) << 16);
            return this;
        }

        @Override public VertexConsumer setUv2(int u, int v) {
            if (count > 0) extra[count * 3 - 1] = (u & 0xFFFF) | ((v & 0xFFFF) << 16);
            return this;
        }

        @Override public VertexConsumer setNormal(float x, float y, float z) {
            if (count > 0) {
                data[count * 8 - 3] = x;
                data[count * 8 - 2] = y;
                data[count * 8 - 1] = z;
            }
            return this;
        }

        void emit(VertexConsumer vc, float r, float g, float b, float alpha, boolean depth, boolean fullBright) {
            // Only whole quads are replayed; a trailing partial quad, such as 10 vertices giving
            // 8, is dropped so the QUADS buffer stays aligned.
            int whole = count - count % 4;
            for (int v = 0; v < whole; v++) {
                int i = v * 8, k = v * 3, c = extra[k];
                /* The colour pass keeps a minimum alpha so faint surfaces stay visible. */
                int a = depth ? 255 : Math.max(30, Math.min(255, Math.round((c >>> 24) * alpha)));
                vc.addVertex(data[i], data[i + 1], data[i + 2])
                        .setColor(Math.min(255, Math.round(((c >> 16) & 0xFF) * r)),
                                Math.min(255, Math.round(((c >> 8) & 0xFF) * g)),
                                Math.min(255, Math.round((c & 0xFF) * b)), a)
                        .setUv(data[i + 3], data[i + 4])
                        .setOverlay(extra[k + 1])
                        .setLight(fullBright ? 0x00F000F0 : extra[k + 2])
                        .setNormal(data[i + 5], data[i + 6], data[i + 7]);
            }
        }
    }

    /** Discards everything written to it. */
    private static final VertexConsumer NOTHING = new Sink(true) {
        @Override public VertexConsumer addVertex(float x, float y, float z) { return this; }
    };

    /** Collects everything a draw body renders, keyed by texture; non-quad and glint types are dropped. */
    private static final class Capture implements MultiBufferSource {
        final Map<ResourceLocation, Sink> sinks = new LinkedHashMap<>();

        @Override public VertexConsumer getBuffer(RenderType type) {
            // The replay types are QUADS only, so other modes are discarded along with glint
            // layers, which would otherwise be drawn as solid tinted shells.
            if (type.mode() != VertexFormat.Mode.QUADS || String.valueOf(type).contains("glint"))
                return NOTHING;
            ResourceLocation tex = texture(type);
            boolean flat = tex == null;
            // Untextured types share one flat sink under WHITE. The LinkedHashMap keeps textures
            // in first-use order for both replay passes.
            return sinks.computeIfAbsent(flat ? WHITE : tex, k -> new Sink(flat));
        }
    }

    /**
     * Draws what `body` renders, tinted by `rgb` and faded to `alpha`.
     * `fullBright` replaces the captured light with full brightness.
     */
    public static void draw(MultiBufferSource real, int rgb, float alpha, boolean fullBright, Consumer<MultiBufferSource> body) {
        /* Opaque and untinted: draw straight into the real buffers. */
        if (alpha >= 0.999f && (rgb & 0xFFFFFF) == 0xFFFFFF && !fullBright) {
            // This path bypasses the shadow-pass and low-alpha checks below, so an opaque body
            // still draws in shadow passes.
            body.accept(real);
            return;
        }
        /* Nothing is drawn in a shadow pass or when practically invisible. */
        if (ShaderCompat.shadowPass() || alpha <= 0.01f) return;

        Capture capture = new Capture();
        // Body output is only collected here; nothing reaches the real buffers until every sink
        // has been captured.
        body.accept(capture);
        float r = ((rgb >> 16) & 0xFF) / 255f, g = ((rgb >> 8) & 0xFF) / 255f, b = (rgb & 0xFF) / 255f;
        /* Depth first, so only the nearest surface takes colour afterwards. */
        for (Map.Entry<ResourceLocation, Sink> e : capture.sinks.entrySet()) {
            // A sink needs at least one whole quad, so requesting a buffer for an empty one is
            // skipped.
            if (e.getValue().count >= 4)
                e.getValue().emit(real.getBuffer(DEPTH.apply(e.getKey())), r, g, b, 1f, true, fullBright);
        }
        /* Colour on top. */
        for (Map.Entry<ResourceLocation, Sink> e : capture.sinks.entrySet()) {
            if (e.getValue().count >= 4)
                e.getValue().emit(real.getBuffer(COLOUR.apply(e.getKey())), r, g, b, alpha, false, fullBright);
        }
    }

    /** Draws `body` as a full-bright hologram in the HOLO tint. */
    public static void hologram(MultiBufferSource real, float alpha, Consumer<MultiBufferSource> body) {
        draw(real, HOLO, alpha, true, body);
    }
}
