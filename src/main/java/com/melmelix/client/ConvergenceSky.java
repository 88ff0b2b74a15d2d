package com.melmelix.client;

import com.melmelix.MelmeLixMod;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * The Convergence sky over the overworld: after the vanilla sky, a dark red haze dome is
 * drawn around the camera and the realm paintings are placed in an arc across it, each with
 * an additive halo. The fog colour is pulled toward dark red as well.
 *
 * <p>In {@link LowPerf} mode the dome is coarser and the paintings are drawn without halos
 * or size pulse.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class ConvergenceSky {

    private static final String[] REALMS = {"muspelheim", "jotunheim", "vanaheim", "alfheim",
            "asgard", "svartalfheim", "niflheim", "helheim"};
    private static final ResourceLocation[] TEX = new ResourceLocation[REALMS.length];
    // Additive glow drawn behind each painting.
    private static final ResourceLocation HALO =
            MelmeLixMod.id("textures/environment/convergence/halo.png");

    static {
        for (int i = 0; i < REALMS.length; i++)
            TEX[i] = MelmeLixMod.id("textures/environment/convergence/" + REALMS[i] + ".png");
    }

    /** Halo tint per realm, in {@link #REALMS} order. */
    private static final float[][] TINT = {
            {0.77f, 0.63f, 0.58f}, {0.98f, 0.97f, 0.99f}, {0.65f, 0.82f, 0.65f}, {0.98f, 0.97f, 0.99f},
            {0.98f, 0.93f, 0.77f}, {0.73f, 0.69f, 0.68f}, {0.92f, 0.97f, 0.99f}, {0.63f, 0.70f, 0.60f}
    };
    /** Haze colours at the horizon, at the zenith and below the horizon. */
    private static final float[] HORIZON = {0.38f, 0.05f, 0.06f};
    private static final float[] ZENITH = {0.10f, 0.02f, 0.05f};
    private static final float[] BELOW = {0.12f, 0.01f, 0.02f};

    private static boolean on;
    private static float amount, amountO;
    // The dome depends only on (slices, rings) — built once and replayed every frame.
    private static float[] domeAt;        // (rings+1) × (slices+1) × 3: one row per elevation
    private static float[][] domeColour;  // per-row haze colour (elevation-only)
    private static int domeSlices;

    private ConvergenceSky() {
    }

    public static void set(boolean active) { on = active; }

    private static float amount(float pt) { return Mth.lerp(pt, amountO, amount); }

    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post e) {
        // Keeps the previous value so frames can lerp between ticks with the partial tick.
        amountO = amount;
        Minecraft mc = Minecraft.getInstance();
        boolean here = on && mc.level != null && mc.level.dimension() == Level.OVERWORLD;
        // A step of 0.025 per tick takes 40 ticks, about 2 s at 20 ticks per second, to go from 0
        // to 1 or back.
        amount = Mth.approach(amount, here ? 1f : 0f, 0.025f); // ~2 s fade in, ~2 s fade out
        // Leaving a world resets both values, so the next world starts with no leftover fade.
        if (mc.level == null) { on = false; amount = amountO = 0f; }
    }

    @SubscribeEvent
    public static void onStage(RenderLevelStageEvent ev) {
        // Skipped during a shader shadow pass, so the sky is never drawn into shadow maps.
        if (ev.getStage() != RenderLevelStageEvent.Stage.AFTER_SKY || ShaderCompat.shadowPass()) return;
        float pt = Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false);
        float a = amount(pt);
        if (a <= 0.01f || Minecraft.getInstance().level == null
                || Minecraft.getInstance().level.dimension() != Level.OVERWORLD) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        // Wraps at one day so the float time stays small and keeps its precision.
        float t = (mc.level.getGameTime() % 24000) + pt;
        Matrix4f m = ev.getModelViewMatrix();

        // The dome is drawn without depth writes and without culling, so it is seen from inside
        // and does not hide world geometry drawn later.
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();

        haze(m, a * 0.92f);

        for (int i = 0; i < REALMS.length; i++) {
            float u = (i + 0.5f) / REALMS.length;
            // Spreads the eight paintings over 2.5 radians of azimuth, shifted by 0.35.
            float az = Mth.lerp(u, -1.25f, 1.25f) + 0.35f;
            // The ends sit near 0.18 rad elevation and the middle near 1.1 rad.
            float el = 0.18f + Mth.sin(u * (float)Math.PI) * 0.95f; // arc, highest in the middle
            Vector3f c = SkyDraw.dir(az, el).mul(100f);
            // Low-perf keeps the paintings but drops the halo and the size pulse.
            boolean low = LowPerf.on();
            float size = 11f + 4f * Mth.sin(u * (float)Math.PI) + (low ? 0f : 1.5f * Mth.sin(t * 0.02f + i));
            float[] tint = TINT[i];

            if (low) {
                // Low-perf still resets blending each time, since the halo path elsewhere may have
                // left additive blending on.
                RenderSystem.defaultBlendFunc();
                smooth(mc, TEX[i]);
                SkyDraw.sprite(m, TEX[i], c, size, 1f, 1f, 1f, a);
            } else {
                // additive halo behind the painting
                RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA,
                        GlStateManager.DestFactor.ONE);
                smooth(mc, HALO);
                SkyDraw.sprite(m, HALO, c, size * 2.4f,
                        tint[0], tint[1] * 0.9f, tint[2] * 0.9f, 0.42f * a);
                RenderSystem.defaultBlendFunc();
                smooth(mc, TEX[i]);
                SkyDraw.sprite(m, TEX[i], c, size, 1f, 1f, 1f, a);
            }
        }

        // Returns the render state to defaults so later stages do not inherit blend, cull or depth
        // changes from the sky.
        RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
        RenderSystem.enableCull();
        RenderSystem.depthMask(true);
        RenderSystem.disableBlend();
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
    }

    /** Switches the texture to linear filtering without mipmaps. */
    private static void smooth(Minecraft mc, ResourceLocation tex) {
        mc.getTextureManager().getTexture(tex).setFilter(true, false);
    }

    /**
     * The whole-dome colour haze: a sphere around the camera coloured by elevation
     * (horizon glow, dark zenith above, darker red below), drawn under the paintings.
     */
    private static void haze(Matrix4f m, float alpha) {
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        BufferBuilder b = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS,
                DefaultVertexFormat.POSITION_COLOR);
        boolean low = LowPerf.on();
        int slices = low ? 24 : 96;
        int rings = low ? 12 : 48;
        // Only the slice count is checked; low and full modes pair 24/12 and 96/48, so slices
        // alone tell which dome is built.
        if (domeAt == null || domeSlices != slices) buildDome(slices, rings);
        float[] at = domeAt;
        // Each ring stores slices + 1 points, the last repeating the first angle so the seam
        // closes without wrapping indices.
        int row = slices + 1;
        for (int r = 0; r < rings; r++) {
            float[] c0 = domeColour[r], c1 = domeColour[r + 1];
            for (int i = 0; i < slices; i++) {
                int k0 = r * row + i, k1 = k0 + row;
                hazePoint(b, m, at, k0, c0, alpha);
                hazePoint(b, m, at, k0 + 1, c0, alpha);
                // Quad corners go k0, k0+1, k1+1, k1, walking once around the cell.
                hazePoint(b, m, at, k1 + 1, c1, alpha);
                hazePoint(b, m, at, k1, c1, alpha);
            }
        }
        MeshDraw.draw(b);
    }

    /** The dome buffers once per (slices, rings); only the shared alpha varies per frame. */
    private static void buildDome(int slices, int rings) {
        // For example, at full quality this is 49 × 97 × 3 = 14,259 floats.
        float[] at = new float[(rings + 1) * (slices + 1) * 3];
        float[][] colour = new float[rings + 1][];
        for (int r = 0; r <= rings; r++) {
            // rings step evenly from straight down to straight up
            float e = -Mth.HALF_PI + (float) Math.PI * r / rings;
            float[] col = hazeColour(e);
            colour[r] = col;
            for (int i = 0; i <= slices; i++) {
                Vector3f p = SkyDraw.dir(Mth.TWO_PI * i / slices, e).mul(100f);
                int k = (r * (slices + 1) + i) * 3;
                at[k] = p.x;
                at[k + 1] = p.y;
                at[k + 2] = p.z;
            }
        }
        domeAt = at;
        domeColour = colour;
        domeSlices = slices;
    }

    /** The dome colour at an elevation: horizon glow → dark zenith above, a darker red below. */
    private static float[] hazeColour(float e) {
        float u, d; float[] lo, hi;
        if (e >= 0f) {
            u = e / Mth.HALF_PI;
            // Ease-out: the colour leaves the horizon quickly, then flattens toward the zenith.
            u = 1f - (1f - u) * (1f - u); lo = HORIZON; hi = ZENITH;
        } else {
            // Below the horizon a smoothstep reaches full BELOW colour at 0.45 rad down, so the
            // horizon glow stays a thin band.
            d = Mth.clamp(-e / 0.45f, 0f, 1f); d = d * d * (3f - 2f * d); lo = HORIZON; hi = BELOW; u = d;
        }
        return new float[]{Mth.lerp(u, lo[0], hi[0]), Mth.lerp(u, lo[1], hi[1]), Mth.lerp(u, lo[2], hi[2])};
    }

    private static void hazePoint(BufferBuilder b, Matrix4f m, float[] at, int v, float[] c, float alpha) {
        int k = v * 3;
        b.addVertex(m, at[k], at[k + 1], at[k + 2]).setColor(c[0], c[1], c[2], alpha);
    }

    /** Pulls the overworld fog colour toward dark red while the Convergence sky is showing. */
    @SubscribeEvent
    public static void onFog(ViewportEvent.ComputeFogColor e) {
        float a = amount((float) e.getPartialTick());
        if (a <= 0.01f || Minecraft.getInstance().level == null
                || Minecraft.getInstance().level.dimension() != Level.OVERWORLD) return;
        // Even at full strength the fog moves only 70% of the way to the red target.
        e.setRed(Mth.lerp(a * 0.7f, e.getRed(), 0.32f));
        e.setGreen(Mth.lerp(a * 0.7f, e.getGreen(), 0.06f));
        e.setBlue(Mth.lerp(a * 0.7f, e.getBlue(), 0.08f));
    }

}
