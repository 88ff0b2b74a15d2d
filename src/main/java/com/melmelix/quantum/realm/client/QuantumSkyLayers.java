package com.melmelix.quantum.realm.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.LowPerf;
import com.melmelix.client.MeshDraw;
import com.melmelix.client.ShaderCompat;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.logging.LogUtils;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Draws the Quantum Realm sky layers: the colour dome, the painted sky (back and front passes
 * through {@link QuantumSkyGeom}) and the per-profile {@link QuantumSkyProfiles.SkyLayer}s.
 * The per-frame {@link #CTX} is reused, and a layer that throws is switched off on its own.
 */
public final class QuantumSkyLayers {

    private QuantumSkyLayers() {}

    /** Below this blended weight a profile's layers do not draw. */
    private static final float MIN_WEIGHT = 0.02F;

    /** Per-frame draw context handed to every layer. */
    private static final QuantumSkyProfiles.Ctx CTX = new QuantumSkyProfiles.Ctx();

    /** Identity set: layers that threw once and stay off. */
    private static final Set<QuantumSkyProfiles.SkyLayer> BROKEN = Collections.newSetFromMap(new IdentityHashMap<>());

    /** Texture per {@link QuantumSkyGeom} texture index, bound per batch in {@link GameSink#flush}. */
    private static final ResourceLocation[] TEXTURES = new ResourceLocation[QuantumSkyGeom.TEX.length];
    static {
        for (int i = 0; i < TEXTURES.length; i++) {
            TEXTURES[i] = MelmeLixMod.id("textures/environment/quantum_sky/" + QuantumSkyGeom.TEX[i] + ".png");
        }
    }

    /** Solid white, bound for colour-only draws that go through the textured shader. */
    private static final ResourceLocation WHITE = MelmeLixMod.id("textures/misc/white.png");

    /** Set once the painted sky threw; it is not drawn again. */
    private static boolean broken;
    private static final GameSink SINK = new GameSink();

    /**
     * Open a quad batch for colour vertices: {@code POSITION_COLOR} normally, or
     * {@code POSITION_TEX_COLOR} with {@link #WHITE} bound when a shader pack is on. Pair with
     * {@link #colourVertex}. Caller draws with {@code MeshDraw.draw}.
     */
    public static BufferBuilder beginColourQuads() {
        if (ShaderCompat.shaderPackOn()) {
            RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
            RenderSystem.setShaderTexture(0, WHITE);
            return Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
        }
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        return Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
    }

    /** Emit one colour vertex in the format {@link #beginColourQuads} opened; channels are
     *  clamped, not pre-multiplied. With a shader pack on, a centre UV is set before the colour. */
    public static void colourVertex(BufferBuilder b, Matrix4f m, float x, float y, float z,
                                     float r, float g, float bl, float a) {
        if (ShaderCompat.shaderPackOn()) {
            b.addVertex(m, x, y, z).setUv(0.5F, 0.5F).setColor(
                GameSink.clamp012(r), GameSink.clamp012(g), GameSink.clamp012(bl), GameSink.clamp012(a));
        } else {
            b.addVertex(m, x, y, z)
                .setColor(GameSink.clamp012(r), GameSink.clamp012(g), GameSink.clamp012(bl), GameSink.clamp012(a));
        }
    }

    /**
     * Draw a sky dome around the eye, coloured from the horizon to the zenith colour, with one
     * extra ring below the horizon in the {@code below} colour.
     */
    static void dome(Matrix4f m, float[] horizon, float[] zenith, float[] below) {
        RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
        RenderSystem.setShaderTexture(0, WHITE);
        BufferBuilder b = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
        int slices = 24;
        int rings = 8;
        float rad = 100F;
        // r = -1 is the ring from straight down (-90 degrees) up to the horizon.
        for (int r = -1; r < rings; r++) {
            // The ring at r = -1 spans -90 to 0 degrees; the other rings split 0 to 90 degrees
            // into eight steps, e.g. r = 2 covers 22.5 to 33.75 degrees.
            float e0 = r < 0 ? -(float) (Math.PI / 2) : (float) (Math.PI / 2) * r / rings;
            float e1 = r < 0 ? 0F : (float) (Math.PI / 2) * (r + 1) / rings;
            // Square-root ramp from the horizon colour to the zenith colour.
            float k0 = r < 0 ? 0F : (float) Math.sqrt((float) r / rings);
            float k1 = r < 0 ? 0F : (float) Math.sqrt((float) (r + 1) / rings);
            for (int i = 0; i < slices; i++) {
                float a0 = (float) (2 * Math.PI) * i / slices;
                float a1 = (float) (2 * Math.PI) * (i + 1) / slices;
                // The four corners of the quad: two on the lower edge, then two on the upper edge.
                for (int k = 0; k < 4; k++) {
                    boolean top = k >= 2;
                    float az = k == 0 || k == 3 ? a0 : a1;
                    float el = top ? e1 : e0;
                    float t = top ? k1 : k0;
                    // In the bottom ring only the lower edge takes the below colour, and the upper
                    // edge at the horizon takes the horizon colour, so the colour fades into the
                    // first ring above it without a seam.
                    float[] from = r < 0 && !top ? below : horizon;
                    float cr = r < 0 ? from[0] : horizon[0] + (zenith[0] - horizon[0]) * t;
                    float cg = r < 0 ? from[1] : horizon[1] + (zenith[1] - horizon[1]) * t;
                    float cb = r < 0 ? from[2] : horizon[2] + (zenith[2] - horizon[2]) * t;
                    float ce = (float) Math.cos(el);
                    // Azimuth 0 points along -Z, and the radius is 100 around the pose origin.
                    b.addVertex(m, ce * (float) Math.sin(az) * rad, (float) Math.sin(el) * rad,
                        -ce * (float) Math.cos(az) * rad)
                        .setUv(0.5F, 0.5F).setColor(
                            GameSink.clamp012(cr), GameSink.clamp012(cg), GameSink.clamp012(cb), 1F);
                }
            }
        }
        // Draws with whatever blend and depth state the caller has set; dome changes only the
        // shader and texture.
        MeshDraw.draw(b);
    }

    /**
     * The live-game {@link QuantumSkyGeom.Sink}: one batch per {@code texture / blend} key.
     * Channels arrive raw and get clamped and pre-multiplied here.
     */
    private static final class GameSink implements QuantumSkyGeom.Sink {
        Matrix4f pose;
        private BufferBuilder buffer;
        private int tex;
        private boolean add;
        boolean pack;

        @Override
        public void begin(int texture, boolean additive) {
            // Consecutive calls with the same texture and blend mode keep filling the open batch,
            // so a run of same-key quads costs one draw call; any key change flushes the previous
            // batch first.
            if (buffer != null && texture == tex && additive == add) return;
            flush();
            tex = texture;
            add = additive;
            // A negative texture index means colour-only; it gets POSITION_COLOR unless a shader
            // pack is on, when it goes through the textured format with WHITE bound instead.
            buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS,
                texture < 0 && !pack ? DefaultVertexFormat.POSITION_COLOR : DefaultVertexFormat.POSITION_TEX_COLOR);
        }

        @Override
        public void v(float x, float y, float z, float u, float v, float r, float g, float b, float a) {
            // Alpha is clamped before it scales the colour channels, e.g. r=1.5, a=0.5 gives
            // r=0.5, matching the ONE source factor used in flush.
            a = clamp012(a);
            r = clamp012(r) * a;
            g = clamp012(g) * a;
            b = clamp012(b) * a;
            // In POSITION_TEX_COLOR buffers the UV is set before the colour.
            if (tex < 0 && !pack) {
                buffer.addVertex(pose, x, y, z).setColor(r, g, b, a);
            } else if (tex < 0) {
                // Colour-only under a shader pack: sample the centre of the white texture.
                buffer.addVertex(pose, x, y, z).setUv(0.5F, 0.5F).setColor(r, g, b, a);
            } else {
                buffer.addVertex(pose, x, y, z).setUv(u, v).setColor(r, g, b, a);
            }
        }

        static float clamp012(float v) {
            return v < 0F ? 0F : v > 1F ? 1F : v;
        }

        void flush() {
            if (buffer == null) return;
            RenderSystem.enableBlend();
            // Additive batches add colour with no dimming of what is behind; the others use
            // premultiplied "over" blending, which relies on the multiply in v.
            if (add) RenderSystem.blendFunc(GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE);
            else RenderSystem.blendFunc(GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
            if (tex < 0 && !pack) RenderSystem.setShader(GameRenderer::getPositionColorShader);
            else {
                RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
                // The texture index must be below TEXTURES.length, because TEXTURES is sized from
                // QuantumSkyGeom.TEX.
                RenderSystem.setShaderTexture(0, tex < 0 ? WHITE : TEXTURES[tex]);
            }
            // Reset the shader colour so vertex colours are drawn unchanged.
            RenderSystem.setShaderColor(1F, 1F, 1F, 1F);
            MeshDraw.draw(buffer);
            // Clearing the buffer makes a second flush a no-op and makes the next begin open a
            // fresh batch.
            buffer = null;
        }
    }

    /** The back pass of the painted sky, turned by {@code spin}. */
    static void back(Matrix4f m, Vec3 cam, float time, float[] w, double spin) {
        painted(m, cam, time, w, spin, true);
    }

    /** The front pass of the painted sky. */
    static void front(Matrix4f m, Vec3 cam, float time, float[] w) {
        painted(m, cam, time, w, 0D, false);
    }

    private static void painted(Matrix4f m, Vec3 cam, float time, float[] w, double spin, boolean back) {
        if (!broken) {
            boolean shaders = ShaderCompat.shaderPackOn();
            boolean low = LowPerf.on();
            // The sink is shared static state, so pose and pack must be set before every pass;
            // this is single-threaded render code.
            SINK.pose = m;
            SINK.pack = shaders;
            try {
                if (back) QuantumSkyGeom.back(
                    SINK, w, cam.x, cam.y, cam.z, time, spin, low, shaders);
                else {
                    // Near distance follows the render distance, at least 224 blocks.
                    double near = Math.max(224D,
                        Minecraft.getInstance().options.getEffectiveRenderDistance() * 16D);
                    QuantumSkyGeom.front(SINK, w, cam.x, cam.y, cam.z, time, near, low, shaders);
                }
                // The flush sends the last open batch, because begin flushes only when the key
                // changes.
                SINK.flush();
            } catch (RuntimeException e) {
                // After the first failure both passes skip drawing for the rest of the session,
                // although the render state below is still reset.
                broken = true;
                // Try to draw what was batched; if that fails too, drop the batch.
                try {
                    SINK.flush();
                } catch (RuntimeException ignored) {
                    // If the retry throws, the buffer is dropped so the next begin does not flush
                    // the half-built batch again.
                    SINK.buffer = null;
                }
                LogUtils.getLogger().warn("Quantum Realm painted sky failed; switched off", e);
            }
        }
        // Leave the sky render state set, whether or not this frame drew.
        RenderSystem.enableBlend();
        // Whether drawn or skipped, the pass leaves additive SRC_ALPHA/ONE blending, no depth
        // writes and no culling, since the sink's flush changes the blend function.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
    }

    /** Draw every profile's layers, weighted by the per-profile weights {@code w}. A profile
     *  whose weight is below {@link #MIN_WEIGHT} doesn't draw. */
    static void draw(Matrix4f m, Vec3 cam, float time, float[] w) {
        QuantumSkyProfiles.Profile[] ps = QuantumSkyProfiles.all();
        CTX.pose = m;
        CTX.cam = cam;
        CTX.time = time;
        CTX.lowPerf = LowPerf.on();
        CTX.shaders = ShaderCompat.shaderPackOn();
        for (int i = 0; i < ps.length && i < w.length; i++) {
            float blend = w[i];
            // Every frame starts from the weight check, so a profile skipped at a low weight draws
            // again once its weight rises.
            if (blend < MIN_WEIGHT || ps[i].layers.isEmpty()) continue;
            // Remap the weight so a profile reaches full strength before its weight reaches 1.
            CTX.weight = Math.min(1F, (blend - MIN_WEIGHT) / (1F - MIN_WEIGHT) * 1.25F);
            for (int k = 0; k < ps[i].layers.size(); k++) {
                QuantumSkyProfiles.SkyLayer layer = ps[i].layers.get(k);
                // BROKEN compares by identity, so only the exact layer instance that threw is
                // skipped.
                if (BROKEN.contains(layer)) continue;
                try {
                    layer.draw(CTX);
                } catch (RuntimeException e) {
                    BROKEN.add(layer);
                    LogUtils.getLogger().warn("Quantum Realm sky layer of {} failed; switched off", ps[i].region, e);
                }
                // Put back the sky render state after each layer.
                RenderSystem.enableBlend();
                RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
                RenderSystem.depthMask(false);
                RenderSystem.disableCull();
            }
        }
    }

}
