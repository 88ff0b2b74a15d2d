/*
 * Draws the containment entity from the shape it reports for the partial tick. The shape's quads
 * go into a cutout buffer, each with one flat normal. Outside shader shadow passes, glow segments
 * are gathered: the shape's own lines plus arcs from the pylons to the target. A closure holding
 * these is handed to LateGlow, which draws the beams and flares later. A static per-tick routine
 * reads the same shape state to spawn smoke, exhaust and sparks, and registration installs it as
 * the entity's CLIENT_TICK hook.
 */
package com.melmelix.ironman.hulkbuster.containment.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.LateGlow;
import com.melmelix.client.LowPerf;
import com.melmelix.client.ShaderCompat;
import com.melmelix.ironman.hulkbuster.client.HbFxClient;
import com.melmelix.ironman.hulkbuster.containment.ContainmentShape;
import com.melmelix.ironman.hulkbuster.containment.VeronicaContainmentEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

import org.joml.Matrix4f;

/**
 * Renders {@link VeronicaContainmentEntity} as the {@link ContainmentShape}'s textured quads, with a
 * deferred glow pass for beams, target arcs and pylon flares.
 */
public class ContainmentRenderer extends EntityRenderer<VeronicaContainmentEntity> {

    /** The containment texture. */
    public static final ResourceLocation TEX = MelmeLixMod.id("textures/entity/hulkbuster/containment.png");

    /**
     * Plain texture for the eyes render type, used when LateGlow reports emissive bloom.
     */
    private static final ResourceLocation WHITE = MelmeLixMod.id("textures/misc/white.png");
    /**
     * Shared random source for the particle chance rolls and jitter in clientTick and rnd.
     */
    private static final RandomSource RNG = RandomSource.create();

    public ContainmentRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        // A zero radius switches off the entity's ground shadow.
        this.shadowRadius = 0f;
    }

    @Override
    public void render(VeronicaContainmentEntity e, float yaw, float pt, PoseStack ps, MultiBufferSource buf, int light) {
        // The shape is sampled once per frame and reused by both the quad pass and the glow pass.
        ContainmentShape s = e.shape(pt);

        PoseStack.Pose last = ps.last();
        final VertexConsumer vc = buf.getBuffer(RenderType.entityCutoutNoCull(TEX));
        // The overlay v(true) row gives the red hurt tint; only quads reported with tint 1 get it.
        final int hurt = OverlayTexture.pack(OverlayTexture.u(0f), OverlayTexture.v(true));
        // UVs come in pixels of a 256-wide texture, so a uv of 128 becomes 0.5.
        final float InvAtlas = 1f / 256f;
        // q holds the four corners as twelve coordinates (x,y,z per corner), and uv holds eight
        // values, one u,v pair per corner.
        s.build((q, uv, shade, tint) -> {
            // The face normal is the cross product of edge 0→1 and edge 0→3.
            float ux = (float) (q[3] - q[0]), uy = (float) (q[4] - q[1]), uz = (float) (q[5] - q[2]);
            float vx = (float) (q[9] - q[0]), vy = (float) (q[10] - q[1]), vz = (float) (q[11] - q[2]);
            float nx = uy * vz - uz * vy, ny = uz * vx - ux * vz, nz = ux * vy - uy * vx;
            float len = Mth.sqrt(nx * nx + ny * ny + nz * nz);
            // If corner 3 lies on edge 0→1 or on corner 0, the cross product vanishes, so the
            // diagonal 0→2 is used instead; the max keeps the division finite.
            if (len < 1e-6f) {
                vx = (float) (q[6] - q[0]); vy = (float) (q[7] - q[1]); vz = (float) (q[8] - q[2]);
                nx = uy * vz - uz * vy; ny = uz * vx - ux * vz; nz = ux * vy - uy * vx;
                len = Math.max(1e-6f, Mth.sqrt(nx * nx + ny * ny + nz * nz));
            }
            nx /= len; ny /= len; nz /= len;
            int ov = (tint == 1) ? hurt : OverlayTexture.NO_OVERLAY;
            // Shade is used as a grey level clamped to 0..1, with full alpha.
            float v = Mth.clamp(shade, 0f, 1f);
            for (int i = 0; i < 4; i++) {
                vc.addVertex(last, (float) q[i * 3], (float) q[i * 3 + 1], (float) q[i * 3 + 2])
                        .setColor(v, v, v, 1f)
                        .setUv(uv[i * 2] * InvAtlas, uv[i * 2 + 1] * InvAtlas)
                        .setOverlay(ov).setLight(light).setNormal(last, nx, ny, nz);
            }
        });

        // Glow is only queued from normal passes, not from shader shadow-map renders.
        if (!ShaderCompat.shadowPass()) glow(e, s, pt);
        super.render(e, yaw, pt, ps, buf, light);
    }

    private void glow(VeronicaContainmentEntity e, ContainmentShape s, float pt) {
        // Nothing is collected unless LateGlow is currently deferring.
        if (!LateGlow.deferring()) return;

        Vec3 cam = entityRenderDispatcher.camera.getPosition();
        // The origin is taken relative to the camera now, and the deferred closure adds each local
        // offset to it.
        Vec3 origin = e.getPosition(pt).subtract(cam);

        List<float[]> beams = new ArrayList<>();
        // Each beam is packed as 11 floats: start xyz, end xyz, width, rgb, alpha; the closure
        // reads them by these indexes.
        s.lines((ax, ay, az, bx, by, bz, w, col, a) -> beams.add(new float[] {
                (float) ax, (float) ay, (float) az, (float) bx, (float) by, (float) bz, w, col[0], col[1], col[2], a }));

        // Arcs from the pylons toward the target's chest while the cage closes.
        Entity target = e.level().getEntity(e.targetId());
        // Arcs appear only in phase 0, for ages 21 to 46 inclusive.
        if (target != null && s.phase == 0 && s.age >= 21 && s.age <= 46) {
            // The aim point is at 55% of the target's box height, taken relative to the entity, so
            // it shares the shape's local frame.
            Vec3 trel = target.getPosition(pt).add(0, target.getBbHeight() * 0.55, 0).subtract(e.getPosition(pt));
            long tick = (long) Math.floor(s.clock);
            for (int p = 0; p < 6; p++) {
                // Only pylons where tick+p is even fire, alternating each tick: tick 10 gives
                // pylons 0,2,4 and tick 11 gives 1,3,5.
                if (((tick + p) % 2) != 0) continue;
                // In low-performance mode only pylons 0 and 1 are considered, and parity lets just
                // one of them through.
                if (LowPerf.on() && p > 1) break;
                // The start height is 0.30 of the pylon height plus 0.40 times a hash of tick and
                // pylon, so it stays fixed within a tick.
                double ht = s.height * (0.30 + 0.40 * ContainmentShape.hash(tick, p, 5));
                double[] ap = s.axisAt(p, ht);
                ContainmentShape.arc((ax, ay, az, bx, by, bz, w, col, a) -> beams.add(new float[] {
                        (float) ax, (float) ay, (float) az, (float) bx, (float) by, (float) bz, w,
                        col[0], col[1], col[2], a }),
                        ap, new double[] { trel.x, trel.y, trel.z }, tick * 13 + p, 0.8f);
            }
        }

        // With no beams the closure is never queued, so the pylon flares below are skipped too.
        if (beams.isEmpty()) return;
        // Beams dim to 0.6 alpha when the effects intensity is not positive; flares keep their own
        // strength.
        float I = HbFxClient.intensity() > 0f ? 1f : 0.6f;
        final boolean bloom = LateGlow.emissive();

        LateGlow.defer((poseIn, src) -> {
            // With emissive bloom the white eyes type is used; otherwise LateGlow supplies its
            // glow type.
            VertexConsumer vc = src.getBuffer(bloom ? RenderType.eyes(WHITE) : LateGlow.glowType());
            Matrix4f m = poseIn.last().pose();
            for (float[] b : beams) {
                Vec3 pa = origin.add(b[0], b[1], b[2]);
                Vec3 pb = origin.add(b[3], b[4], b[5]);
                HbFxClient.beam(vc, m, pa, pb, b[6], new float[] { b[7], b[8], b[9] }, b[10] * I, bloom);
            }

            // Pulsing alert flares atop each pylon, fading as the field fails.
            if (s.phase != 0 || s.age > 19) {
                // k swings between 0.20 and 0.50 with the clock, then shrinks by failK until it
                // vanishes at failK 1.
                float k = (float) (0.35 + 0.15 * Math.sin(s.clock * 0.18)) * (float) (1 - s.failK());
                for (int p = 0; p < 6; p++) {
                    double[] ap = s.axisAt(p, s.height);
                    HbFxClient.flare(vc, m, origin.add(ap[0], ap[1], ap[2]), 0.55f, ContainmentShape.ALERT, k, bloom);
                }
            }
            // Blue exhaust sits 0.2 below each burning pylon's base, and an orange flare sits
            // under each pylon raised above 0.5 in phase 0; a NaN pylonY skips both.
            for (int p = 0; p < 6; p++) {
                double b = s.pylonBurn(p);
                double py = s.pylonY(p);
                if (b > 0 && !Double.isNaN(py)) {
                    double[] ap = s.axisAt(p, 0);
                    HbFxClient.flare(vc, m, origin.add(ap[0], ap[1] - 0.2, ap[2]), 0.9f, HbFxClient.BLUE, (float) b * 0.8f, bloom);
                }
                // Orange flare under each raised pylon during phase 0.
                if (s.phase == 0 && !Double.isNaN(py) && py > 0.5) {
                    double[] ap = s.axisAt(p, 0);
                    HbFxClient.flare(vc, m, origin.add(ap[0], ap[1] - 0.3, ap[2]), 1.3f, HbFxClient.ORANGE, 0.9f, bloom);
                }
            }
        });
    }

    @Override
    public boolean shouldRender(VeronicaContainmentEntity e, Frustum frustum, double camX, double camY, double camZ) {
        // Rendering needs both the entity's own distance test and frustum visibility.
        return e.shouldRenderAtSqrDistance(e.distanceToSqr(camX, camY, camZ)) && frustum.isVisible(e.getBoundingBoxForCulling());
    }

    @Override
    public ResourceLocation getTextureLocation(VeronicaContainmentEntity e) { return TEX; }

    /**
     * Per-tick particles: smoke over raised pylons, exhaust under burning ones, and sparks off failing
     * walls.
     */
    static void clientTick(VeronicaContainmentEntity e, ContainmentShape s) {
        // Particles spawn only in a client level while the game is not paused.
        if (!(e.level() instanceof ClientLevel level) || Minecraft.getInstance().isPaused()) return;
        Vec3 o = e.position();
        // frac scales every chance below; a value of zero or less spawns nothing.
        float frac = HbFxClient.intensity() * HbFxClient.lod(o);
        if (frac <= 0f) return;

        for (int p = 0; p < 6; p++) {
            double py = s.pylonY(p);
            if (Double.isNaN(py)) continue;
            double[] ap = s.axisAt(p, 0);
            // Smoke rises above pylons raised over 1.0 in phase 0; with frac 0.5 the chance is 0.4
            // per pylon per tick.
            if (s.phase == 0 && py > 1.0 && RNG.nextFloat() < 0.8f * frac)
                HbFxClient.puff(level, o.add(ap[0], ap[1] + 1.0, ap[2]), new Vec3(rnd(0.05), 0.05, rnd(0.05)),
                        1.4f, 0.08f, 30, new float[] { 0.55f, 0.52f, 0.5f }, 0.55f, 0.01f);
            if (s.pylonBurn(p) > 0 && RNG.nextFloat() < 0.7f * frac)
                HbFxClient.puff(level, o.add(ap[0], ap[1] - 0.5, ap[2]), new Vec3(rnd(0.08), -0.15, rnd(0.08)),
                        1.0f, 0.06f, 24, new float[] { 0.75f, 0.78f, 0.82f }, 0.45f, 0f);
        }

        for (int i = 0; i < 6; i++) {
            int stage = s.stage(i);
            // Wall i sparks with weight 0.35 at stage 3, or 0.9 at stage 4 during phase 3;
            // otherwise it does not spark.
            float strut = (stage == 3) ? 0.35f : (stage == 4 && s.phase == 3) ? 0.9f : 0f;
            if (strut > 0 && RNG.nextFloat() < strut * frac) {
                double[] n2 = ContainmentShape.normal(i);
                Vec3 n = new Vec3(n2[0], 0, n2[1]);
                double hy = s.height * (0.1 + 0.8 * RNG.nextDouble());
                // The spark point sits 0.25 outside the wall offset at height hy along the normal,
                // then slides sideways along the tangent (n.z,0,-n.x) by up to half that offset.
                Vec3 pos = o.add(n.scale(s.wallOff(hy) + 0.25)).add(0, hy, 0)
                        .add(new Vec3(n.z, 0, -n.x).scale(rnd(0.5) * s.wallOff(hy)));
                // Each burst has 2 to 5 sparks.
                int count = 2 + RNG.nextInt(4);
                for (int c = 0; c < count; c++)
                    HbFxClient.spark(pos, n.scale(0.15 + RNG.nextDouble() * 0.2)
                            .add(rnd(0.25), 0.1 + RNG.nextDouble() * 0.2, rnd(0.25)), 10 + RNG.nextInt(10),
                            0.05f, HbFxClient.SPARK_HOT, HbFxClient.SPARK_COLD, 0.04f);
            }
        }
    }

    /**
     * Returns a value in [-r, r).
     */
    private static double rnd(double r) { return (RNG.nextDouble() - 0.5) * 2 * r; }

    /** Registers the renderer and hooks the per-tick particles. */
    @EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Registration {
        private Registration() {}

        @SubscribeEvent
        public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
            event.registerEntityRenderer(VeronicaContainmentEntity.TYPE, ContainmentRenderer::new);
            // Hooks clientTick into the entity so it runs with the shape each client tick.
            VeronicaContainmentEntity.CLIENT_TICK = ContainmentRenderer::clientTick;
        }
    }
}
