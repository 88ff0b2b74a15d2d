package com.melmelix.earth10005.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.LowPerf;
import com.melmelix.client.MeshDraw;
import com.melmelix.client.ShaderCompat;
import com.melmelix.earth10005.Earth10005;
import com.melmelix.earth10005.Earth10005Options;
import com.melmelix.world.realm.RealmNoise;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

import org.joml.Matrix4f;

/**
 * Client dust haze and wind-blown ash for Earth-10005.
 *
 * <p>A full-screen GUI layer draws a graded dust bank tinted by the current
 * shader fog colour, and a client tick spawns drifting ash particles around
 * the player while the haze is visible.</p>
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class Earth10005Haze implements LayeredDraw.Layer {

    /** Warm dust tint mixed into the fog colour. */
    private static final float[] DUST = { 0.56f, 0.48f, 0.37f };
    /** Haze strength from which the larger particle burst is used. */
    private static final float PEAK_FALLBACK = 0.78f;
    /** Haze strength in "always" mode without a shader pack and with vanilla fog on. */
    private static final float PEAK_LAYER = 0.22f;
    /** Minimum strength of the dust band at any elevation. */
    private static final float VEIL = 0.16f;
    /** Vanilla fog-far beyond this counts as fog switched off. */
    private static final float DEFEATED_END = 100f;

    private static volatile float fov = 70f;
    /** Last Earth-10005 shader fog colour. */
    private static final float[] fogRgb = { Earth10005Sky.HAZE[0], Earth10005Sky.HAZE[1], Earth10005Sky.HAZE[2] };
    /** Vanilla fog appears to be switched off. */
    private static boolean fogOff;
    /** Temporal hysteresis so a short fog change cannot flicker the haze. */
    private static int fogOffFrames;
    private static float shown;               // 0..1 eased haze strength

    private static final double WIND_X = 0.035;
    private static final double WIND_Z = 0.018;

    /* ---------- wiring ---------- */

    @EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Setup {
        private Setup() {}

        @SubscribeEvent
        public static void layers(final RegisterGuiLayersEvent event) {
            event.registerBelowAll(MelmeLixMod.id("earth_10005_haze"), new Earth10005Haze());
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onFov(final ViewportEvent.ComputeFov event) {
        if (event.usedConfiguredFov()) fov = (float) event.getFOV();
    }

    @SubscribeEvent
    public static void onStage(final RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) return;
        // Shadow passes from shader packs would give the wrong fog values, so they are skipped.
        if (ShaderCompat.shadowPass()) return;
        final Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || !Earth10005.isLevel(mc.level)) {
            // Leaving the dimension resets the fog-off state so it never carries over into another
            // visit.
            fogOff = false;
            fogOffFrames = 0;
            return;
        }
        final float[] color = RenderSystem.getShaderFogColor();
        if (color != null && color.length >= 3) {
            fogRgb[0] = color[0];
            fogRgb[1] = color[1];
            fogRgb[2] = color[2];
        }
        // A fog end beyond 100 blocks is taken as vanilla fog being switched off.
        final boolean off = RenderSystem.getShaderFogEnd() > DEFEATED_END;
        // The counter is held between 0 and 20; fogOff turns on at 10 and off only at 0, so
        // several frames of change are needed before it flips either way.
        fogOffFrames = off ? Math.min(fogOffFrames + 1, 20) : Math.max(fogOffFrames - 1, 0);
        if (fogOffFrames >= 10) fogOff = true;
        else if (fogOffFrames == 0) fogOff = false;
    }

    /** Haze strength wanted for the current frame: none outside Earth-10005, when
     *  disabled or inside a fluid; otherwise derived from the arrival fog distance
     *  when a shader pack is on or vanilla fog is off. */
    private static float target(final Minecraft mc) {
        if (mc.level == null || mc.player == null || !Earth10005.isLevel(mc.level)) return 0f;
        final String mode = Earth10005Options.haze();
        if ("off".equals(mode)) return 0f;
        if (mc.gameRenderer.getMainCamera().getFluidInCamera() != FogType.NONE) {
            return 0f; // fluids already fog; don't stack veils
        }
        if (!ShaderCompat.shaderPackOn() && !fogOff) {
            return "always".equals(mode) ? PEAK_LAYER : 0f;
        }
        // The strength is inversely proportional to the arrival fog distance, for example 39 over
        // a fog far of 78 gives 0.5.
        return 39f / DoomArrivalFx.fogFar();
    }

    @Override
    public void render(final GuiGraphics g, final DeltaTracker delta) {
        final Minecraft mc = Minecraft.getInstance();
        final float want = target(mc);
        // Eases toward the target by at most 0.02 per frame, so going from 0 to full strength
        // takes 50 frames.
        shown += Mth.clamp(want - shown, -0.02f, 0.02f);
        // Below 0.004 the overlay would not be visible, so nothing is drawn.
        if (shown <= 0.004f || mc.level == null) return;

        // Flush pending GUI batches before drawing the overlay.
        g.flush();
        final Matrix4f mat = g.pose().last().pose();
        final int w = g.guiWidth();
        final int h = g.guiHeight();
        final Camera camera = mc.gameRenderer.getMainCamera();
        final float camPitch = camera.getXRot() * Mth.DEG_TO_RAD;
        final float camYaw = camera.getYRot() * Mth.DEG_TO_RAD;
        // The field of view is clamped to 10 to 170 degrees so the tangent stays finite and
        // positive.
        final float tanY = (float) Math.tan(Mth.clamp(fov, 10f, 170f) * 0.5f * Mth.DEG_TO_RAD);
        // The horizontal half-angle follows the aspect ratio, and the height is floored at 1 to
        // avoid division by zero.
        final float tanX = tanY * w / Math.max(1f, h);

        // Low-performance mode uses a coarser grid without noise.
        final boolean low = LowPerf.on();
        final int rows = low ? 12 : 28;
        final int cols = low ? 1 : 20;
        // Drift the noise with the game clock; low-performance mode stays static.
        final float t = low ? 0f : (mc.level.getGameTime() % 1_000_000L + delta.getGameTimeDeltaPartialTick(false)) * 0.0035f;
        // Vertex values are stored on a grid of (rows + 1) × (cols + 1) points shared between
        // adjacent quads.
        final float[] alpha = new float[(rows + 1) * (cols + 1)];
        final float[] shade = new float[alpha.length];
        for (int r = 0; r <= rows; r++) {
            final float screenY = 1f - 2f * r / rows;
            // Elevation is measured relative to the view ray through this row minus the camera
            // pitch, with positive values above the horizon.
            final float elev = (float) Math.atan(screenY * tanY) - camPitch;
            // Densest at the eye line, thinning overhead and falling off below it.
            final float base = elev >= 0f
                    ? (float) Math.exp(-elev / 0.24f) * 0.62f
                    : (float) Math.exp(elev / 0.30f);
            // With VEIL at 0.16, the band stays between 0.16 and 1 at every elevation.
            final float band = VEIL + (1f - VEIL) * base;
            for (int c = 0; c <= cols; c++) {
                final int vertex = r * (cols + 1) + c;
                final float noise;
                if (low) {
                    noise = 0.5f;
                } else {
                    final float screenX = 2f * c / cols - 1f;
                    final float azimuth = camYaw + (float) Math.atan(screenX * tanX);
                    noise = (float) RealmNoise.fbm(azimuth * 2.2 + t, elev * 3.0 - t * 0.35, 1.0, 2, 41771L);
                }
                // Alpha is capped at 0.92 so the scene always shows through the haze.
                alpha[vertex] = Mth.clamp(band * (0.78f + 0.44f * noise) * shown, 0f, 0.92f);
                // Slightly darker below the horizon, a bright rim at the horizon.
                final float down = elev < 0f ? 0.93f : 1f;
                // The bright rim adds up to 0.06 at the horizon, and shading can exceed 1, which
                // vertex clamps per channel.
                shade[vertex] = down + 0.06f * (float) Math.exp(-Math.abs(elev) / 0.08f)
                        + 0.05f * (noise - 0.5f);
            }
        }

        // Tint: the cached fog colour pulled slightly toward the dust colour.
        final float dr = Mth.lerp(0.18f, fogRgb[0], DUST[0]);
        final float dg = Mth.lerp(0.18f, fogRgb[1], DUST[1]);
        final float db = Mth.lerp(0.18f, fogRgb[2], DUST[2]);

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        final BufferBuilder buf = Tesselator.getInstance()
                .begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        for (int r = 0; r < rows; r++) {
            final float y0 = (float) h * r / rows;
            final float y1 = (float) h * (r + 1) / rows;
            for (int c = 0; c < cols; c++) {
                final float x0 = (float) w * c / cols;
                final float x1 = (float) w * (c + 1) / cols;
                // Quad corners are given in order top-left, bottom-left, bottom-right, top-right,
                // each using the grid index of that corner.
                vertex(buf, mat, x0, y0, alpha, shade, r * (cols + 1) + c, dr, dg, db);
                vertex(buf, mat, x0, y1, alpha, shade, (r + 1) * (cols + 1) + c, dr, dg, db);
                vertex(buf, mat, x1, y1, alpha, shade, (r + 1) * (cols + 1) + c + 1, dr, dg, db);
                vertex(buf, mat, x1, y0, alpha, shade, r * (cols + 1) + c + 1, dr, dg, db);
            }
        }
        MeshDraw.draw(buf);
        // Restores depth and blend state after the draw so later GUI layers render normally.
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
        RenderSystem.disableBlend();
    }

    private static void vertex(final BufferBuilder buf, final Matrix4f mat, final float x, final float y,
                               final float[] alpha, final float[] shade, final int index,
                               final float dr, final float dg, final float db) {
        final float multiply = shade[index];
        buf.addVertex(mat, x, y, 0f).setColor(
                Math.min(1f, dr * multiply),
                Math.min(1f, dg * multiply),
                Math.min(1f, db * multiply),
                alpha[index]);
    }

    /* ---------- wind-blown dust motes ---------- */

    @SubscribeEvent
    public static void onTick(final ClientTickEvent.Post event) {
        final Minecraft mc = Minecraft.getInstance();
        // Particles appear only once the eased haze is visibly present and the game is not paused.
        if (mc.isPaused() || shown < 0.05f) return;
        if (target(mc) <= 0f) return;
        final ParticleStatus ps = mc.options.particles().get();
        if (ps == ParticleStatus.MINIMAL) return;

        final ClientLevel level = mc.level;
        final LocalPlayer player = mc.player;
        int burst = target(mc) >= PEAK_FALLBACK ? 6 : 3;
        // Decreased particles halve the burst, rounding up, so 3 becomes 2 and 6 becomes 3.
        if (ps == ParticleStatus.DECREASED) burst = (burst + 1) / 2;
        burst = LowPerf.particles(burst);
        final RandomSource rng = level.random;
        final Vec3 eye = player.getEyePosition();
        for (int i = 0; i < burst; i++) {
            // Particles spawn in a 28 by 28 block area around the eye, with vertical offsets from
            // about 4 below to 8 above.
            final double x = eye.x + (rng.nextDouble() - 0.5) * 28;
            final double y = eye.y + (rng.nextDouble() - 0.35) * 12;
            final double z = eye.z + (rng.nextDouble() - 0.5) * 28;
            // Ash particles drifting with the wind.
            final SimpleParticleType type = rng.nextInt(3) == 0 ? ParticleTypes.ASH : ParticleTypes.WHITE_ASH;
            level.addParticle(type, x, y, z,
                    WIND_X * (0.6 + rng.nextDouble() * 0.8),
                    -0.004 - rng.nextDouble() * 0.01,
                    WIND_Z * (0.6 + rng.nextDouble() * 0.8));
        }
    }
}
