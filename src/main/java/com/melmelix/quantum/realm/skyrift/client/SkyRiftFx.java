package com.melmelix.quantum.realm.skyrift.client;

import com.melmelix.asgard.trial.fx.client.FxPass;
import com.melmelix.client.LowPerf;
import com.melmelix.client.MeshDraw;
import com.melmelix.client.ShaderCompat;
import com.melmelix.quantum.realm.QuantumRealm;
import com.melmelix.quantum.realm.skyrift.SkyRiftGeom;
import com.melmelix.quantum.realm.skyrift.SkyRiftSounds;
import com.melmelix.quantum.realm.skyrift.SkyRifts;
import com.melmelix.quantum.realm.skyrift.SkyRifts.Rift;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Client-side rendering and sound for sky rifts. Two passes:
 *
 * <ul>
 *   <li>The <b>ground tier</b>, together with great rifts close enough to be
 *       handed off, renders in world space inside the fx pass.</li>
 *   <li>The <b>great tier</b> renders in the sky pass through the vanilla
 *       position-texture-colour shader.</li>
 * </ul>
 *
 * <h2>Draw ordering</h2>
 * The rifts of a frame are sorted and drawn back-to-front.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class SkyRiftFx {

    /** Upper bound on how far out the ground tier is drawn. */
    public static final double GROUND_FAR = 240;
    /** Where the ground tier starts to fade out at full reach. */
    public static final double GROUND_FADE = 180;

    private SkyRiftFx() {}

    // ---- client-side state -----------------------------------------------------

    private static List<SkyRifts.Rift> grounds = List.of();
    private static List<SkyRifts.Rift> greats = List.of();
    private static double scanX = Double.NaN;
    private static double scanZ;
    private static long scanAt;

    /** Last 7-tick thunder slot that was checked. */
    private static long lastSlot = Long.MIN_VALUE;
    /** Game time of the last hum (at most one every 70 ticks). */
    private static long humAt = Long.MIN_VALUE;

    /** One render failure and the pass stands down rather than re-throwing every frame. */
    private static boolean worldBroken;
    private static boolean skyBroken;

    /** Reused, culled and depth-ordered frame list. */
    private static final List<SkyRifts.Rift> FRAME = new ArrayList<>();

    /**
     * The ground reach follows the view distance in blocks, kept between 64 and 240 (120 in
     * low-performance mode). At 8 chunks that gives 128.
     */
    private static double groundReach() {
        double view = Minecraft.getInstance().options.getEffectiveRenderDistance() * 16;
        return Math.min(LowPerf.on() ? 120 : GROUND_FAR, Math.max(64, view));
    }

    private static double greatReach() {
        return LowPerf.on() ? 1820 : 2800;
    }

    /**
     * Whether a great rift is near enough to be drawn by the world pass instead
     * of the sky pass: closer than the view distance (clamped to 96..320) and
     * with its whole disc (three radii past its centre) inside 90% of the
     * camera's far plane.
     */
    private static boolean handoff(SkyRifts.Rift r, double d) {
        Minecraft mc = Minecraft.getInstance();
        double view = mc.options.getEffectiveRenderDistance() * 16;
        // With a 12-chunk view (192 blocks), a rift of radius 20 at 150 blocks hands off only if
        // 210 is below 90% of the far plane.
        return d < Math.min(Math.max(view, 96), 320)
                && d + r.r * 3 < mc.gameRenderer.getDepthFar() * 0.9;
    }

    private static double time(ClientLevel level) {
        return level.getGameTime() + Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false);
    }

    private static void clear() {
        grounds = List.of();
        greats = List.of();
        scanX = Double.NaN;
    }

    // ---- events ----------------------------------------------------------------

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }

    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null || mc.player == null || !QuantumRealm.isLevel(level)) {
            // The lists are cleared once on leaving the realm. scanX being NaN marks the
            // already-cleared state.
            if (!Double.isNaN(scanX)) clear();
            return;
        }
        // Nothing happens while paused, so sounds are not queued and no rescan is made.
        if (mc.isPaused()) return;

        Vec3 cam = mc.gameRenderer.getMainCamera().getPosition();

        // -- content scan: redone after moving 32 blocks or every 200 ticks -------
        long now = level.getGameTime();
        // The scan is stale when nothing has been scanned yet, the camera has moved more than 32
        // blocks on x or z, the deadline has passed, or game time has jumped backwards by more
        // than the 200-tick window. That last case covers a world whose clock was set back. Lists
        // reach 40 blocks past each render reach so a rift just outside the reach is already known
        // before it comes into view.
        if (Double.isNaN(scanX)
                || Math.abs(cam.x - scanX) > 32 || Math.abs(cam.z - scanZ) > 32
                || now >= scanAt || now < scanAt - 200) {
            scanX = cam.x;
            scanZ = cam.z;
            scanAt = now + 200;
            grounds = SkyRifts.groundNear(cam.x, cam.z, groundReach() + 40);
            greats = SkyRifts.skyNear(cam.x, cam.z, greatReach() + 40);
        }

        // -- hum: at most every 70 ticks, one at a time, the strongest wins ------
        if (humAt == Long.MIN_VALUE || now - humAt >= 70 || now < humAt) {
            Rift best = null;
            double bestK = 0;
            for (int pass = 0; pass < 2; pass++) {
                for (Rift r : pass == 0 ? grounds : greats) {
                    // Audible range grows with the radius. Kind 2 uses 3.5 radii; the others use 5
                    // radii plus 30. For r = 10 that is 35 against 80 blocks. k runs from 1 at the
                    // centre down to 0 at the range edge.
                    double range = r.kind == 2 ? r.r * 3.5 : r.r * 5.0 + 30;
                    double k = 1.0 - Math.sqrt(cam.distanceToSqr(r.x, r.y, r.z)) / range;
                    if (k > bestK) {
                        bestK = k;
                        best = r;
                    }
                }
            }
            if (best != null) {
                humAt = now;
                // Volume ranges from 0.15 at the range edge to 0.9 at the centre. Pitch is lower
                // for larger kinds.
                play(level, cam, best, SkyRiftSounds.HUM, (float) (0.15 + 0.75 * bestK),
                        best.kind == 2 ? 0.7f : best.kind == 1 ? 0.9f : 1.1f);
            }
        }

        // -- thunder: one check per 7-tick slot, the strongest striking rift wins -
        long slot = Math.floorDiv(now, 7);
        if (slot != lastSlot) {
            lastSlot = slot;
            Rift best = null;
            // A floor of 0.05 keeps near-silent thunder from being played at the very edge of a
            // rift's range.
            double bestK = 0.05;
            for (int pass = 0; pass < 2; pass++) {
                for (Rift r : pass == 0 ? grounds : greats) {
                    if (!SkyRiftGeom.boltAt(r, slot)) continue;
                    double range = r.kind == 2 ? r.r * 5 : r.r * 6 + 40;
                    double k = 1.0 - Math.sqrt(cam.distanceToSqr(r.x, r.y, r.z)) / range;
                    if (k > bestK) {
                        bestK = k;
                        best = r;
                    }
                }
            }
            if (best != null) {
                play(level, cam, best, SkyRiftSounds.THUNDER,
                        (float) (0.7 * bestK * bestK + 0.08),
                        (best.kind == 2 ? 0.62f : 0.95f) + level.random.nextFloat() * 0.25f);
            }
        }
    }

    /**
     * Plays the sound at most 4 blocks from the listener, on the ray toward the
     * rift, so that a distant rift does not attenuate into silence.
     */
    private static void play(ClientLevel level, Vec3 cam, Rift r, SoundEvent sound, float volume, float pitch) {
        double dx = r.x - cam.x;
        double dy = r.y - cam.y;
        double dz = r.z - cam.z;
        double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // k scales the offset to at most 4 blocks. A rift 100 blocks away gives k = 0.04. A rift
        // within a millimetre plays at the camera itself, which avoids dividing by zero.
        double k = d < 1.0E-3 ? 0 : Math.min(d, 4) / d;
        level.playLocalSound(cam.x + dx * k, cam.y + dy * k, cam.z + dz * k, sound, SoundSource.AMBIENT,
                Math.min(1.0f, volume), pitch, false);
    }

    // ---- render ----------------------------------------------------------------

    /**
     * The two projections of SkyRiftGeom's vertex stream. The rgb is
     * premultiplied by the clamped alpha here, and a vertex flagged as
     * <b>light</b> gets the reserved alpha value {@code 0.004} instead of its
     * own alpha.
     */
    private abstract static class Premultiplied implements SkyRiftGeom.Sink {
        @Override
        public final void v(double x, double y, double z, float u, float v,
                            float r, float g, float b, float a, boolean light) {
            // Alpha is clamped to 0..1 before it premultiplies the colour, so out-of-range
            // geometry alphas cannot brighten or invert the rgb.
            a = a < 0 ? 0 : a > 1 ? 1 : a;
            put((float) x, (float) y, (float) z, u, v, r * a, g * a, b * a,
                    light ? 0.004f : a);
        }

        abstract void put(float x, float y, float z, float u, float v, float r, float g, float b, float a);
    }

    private static final class WorldSink extends Premultiplied {
        PoseStack.Pose pose;
        VertexConsumer vc;

        @Override
        void put(float x, float y, float z, float u, float v, float r, float g, float b, float a) {
            vc.addVertex(pose, x, y, z).setUv(u, v).setColor(r, g, b, a);
        }
    }

    private static final class SkySink extends Premultiplied {
        Matrix4f m;
        BufferBuilder b;

        @Override
        void put(float x, float y, float z, float u, float v, float r, float g, float bl, float a) {
            b.addVertex(m, x, y, z).setUv(u, v).setColor(r, g, bl, a);
        }
    }

    private static final WorldSink WORLD = new WorldSink();
    private static final SkySink SKY = new SkySink();

    private static void sortFrame(Vec3 cam) {
        // Comparing b to a sorts by descending squared distance, so the farthest rift comes first.
        // Squared distances order the same as true ones.
        FRAME.sort((a, b) -> Double.compare(
                cam.distanceToSqr(b.x, b.y, b.z), cam.distanceToSqr(a.x, a.y, a.z)));
    }

    @SubscribeEvent
    public static void onStage(RenderLevelStageEvent event) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // Only AFTER_PARTICLES draws. Shadow passes from a shader pack are skipped so rifts do not
        // cast into the shadow map.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES
                || worldBroken || level == null || !QuantumRealm.isLevel(level)
                || ShaderCompat.shadowPass() || (grounds.isEmpty() && greats.isEmpty())) return;

        Vec3 cam = event.getCamera().getPosition();
        Frustum frustum = event.getFrustum();
        double reach = groundReach();
        // The ground fade starts at three quarters of the reach.
        double fadeFrom = reach * 0.75;

        FRAME.clear();
        for (Rift r : grounds) {
            // The culling box reaches 2.2 radii from the centre on each axis.
            double span = r.r * 2.2;
            if (cam.distanceToSqr(r.x, r.y, r.z) >= reach * reach) continue;
            if (!frustum.isVisible(new AABB(r.x - span, r.y - span, r.z - span, r.x + span, r.y + span, r.z + span))) continue;
            FRAME.add(r);
        }

        // Great rifts close enough for handoff are drawn here instead of in the
        // sky pass.
        for (Rift r : greats) {
            double span = r.r * 2.2;
            if (!handoff(r, Math.sqrt(cam.distanceToSqr(r.x, r.y, r.z)))) continue;
            if (!frustum.isVisible(new AABB(r.x - span, r.y - span, r.z - span, r.x + span, r.y + span, r.z + span))) continue;
            FRAME.add(r);
        }
        if (FRAME.isEmpty()) return;
        sortFrame(cam);

        boolean low = LowPerf.on();
        boolean pack = ShaderCompat.shaderPackOn();
        double time = time(level);
        PoseStack pose = FxPass.begin(event);
        try {
            WORLD.pose = pose.last();
            WORLD.vc = FxPass.buffers().getBuffer(SkyRiftRenderTypes.RIFT);
            for (Rift r : FRAME) {
                double d = Math.sqrt(cam.distanceToSqr(r.x, r.y, r.z));
                // Kind-2 rifts stay at full strength; the rest fade out over the
                // last quarter of the reach.
                float fade = r.kind == 2 ? 1f
                        : (float) Math.min(1, (reach - d) / Math.max(1, reach - fadeFrom));
                SkyRiftGeom.draw(WORLD, r, cam.x, cam.y, cam.z, time, 1, fade,
                        SkyRiftGeom.lod(r.r, d, low), pack);
            }
        } catch (RuntimeException e) {
            worldBroken = true;
            LogUtils.getLogger().warn("Quantum Realm sky rifts (world pass) failed; switched off", e);
        } finally {
            // The consumer reference is dropped so the sink does not hold the buffer source
            // between frames. FxPass.end runs even after a failure.
            WORLD.vc = null;
            FxPass.end();
        }
    }

    /**
     * Draws the great rifts that the world pass has not taken over, during the
     * sky pass, with the given matrix at a scale of 1/32.
     */
    public static void sky(Matrix4f m, Camera camera) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (skyBroken || level == null || greats.isEmpty()) return;

        Vec3 cam = camera.getPosition();
        Vector3f look = camera.getLookVector();
        double reach = greatReach();

        FRAME.clear();
        for (Rift r : greats) {
            double dx = r.x - cam.x;
            double dy = r.y - cam.y;
            double dz = r.z - cam.z;
            double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
            if (d >= reach) continue;
            // Once the world pass owns this rift, the sky pass steps back so it
            // is not drawn twice.
            if (handoff(r, d)) continue;
            // Rear cull: skip rifts well behind the camera, allowing for the
            // disc's extent.
            if (d > 1 && (dx * look.x() + dy * look.y() + dz * look.z()) / d < -0.25 - 2.8 * r.r / d) continue;
            FRAME.add(r);
        }
        if (FRAME.isEmpty()) return;
        sortFrame(cam);

        boolean low = LowPerf.on();
        boolean pack = ShaderCompat.shaderPackOn();
        double time = time(level);
        try {
            SKY.m = m;
            SKY.b = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS,
                    DefaultVertexFormat.POSITION_TEX_COLOR);
            for (Rift r : FRAME) {
                double d = Math.sqrt(cam.distanceToSqr(r.x, r.y, r.z));
                // Fade out over the last 500 blocks of reach and dim with distance.
                float fade = (float) (Math.min(1, (reach - d) / 500.0)
                        * (1 - 0.3 * Math.min(1, d / 2800.0)));
                // The sky matrix works at 1/32 scale, so geometry is scaled down to match.
                SkyRiftGeom.draw(SKY, r, cam.x, cam.y, cam.z, time, 1.0 / 32, fade,
                        SkyRiftGeom.lod(r.r, d, low), pack);
            }
            RenderSystem.enableBlend();
            // ONE with ONE_MINUS_SRC_ALPHA suits the rgb already premultiplied by the sinks. Light
            // vertices carry alpha 0.004, so they barely darken what lies behind them and mostly
            // add their colour.
            RenderSystem.blendFunc(GlStateManager.SourceFactor.ONE,
                    GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
            RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
            RenderSystem.setShaderTexture(0, SkyRiftRenderTypes.ATLAS);
            RenderSystem.setShaderColor(1, 1, 1, 1);
            MeshDraw.draw(SKY.b);
        } catch (RuntimeException e) {
            skyBroken = true;
            LogUtils.getLogger().warn("Quantum Realm sky rifts (sky pass) failed; switched off", e);
        } finally {
            // The builder is dropped so a later frame always begins a fresh one.
            SKY.b = null;
            // Reset blend, depth-mask and cull state.
            RenderSystem.enableBlend();
            RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
            RenderSystem.depthMask(false);
            RenderSystem.disableCull();
        }
    }
}
