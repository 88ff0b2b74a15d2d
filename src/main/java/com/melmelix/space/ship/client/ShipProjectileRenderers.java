/*
 * Draws ship bolts as glowing streaks built from their velocity, and missiles as packed-colour
 * boxes with an exhaust flame. Glow geometry is skipped in a shader shadow pass. It is drawn
 * through LateGlow.energy with the lightning render type, which calls back with a matrix and a
 * vertex consumer. The missile exhaust reuses ShipTierRenderer.flame, so changing that shape
 * changes missiles too.
 */
package com.melmelix.space.ship.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.LateGlow;
import com.melmelix.client.ShaderCompat;
import com.melmelix.space.ship.ShipBoltEntity;
import com.melmelix.space.ship.ShipMissileEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Bolt (emissive coloured streak) and missile (cuboid + exhaust flame) renderers. */
public final class ShipProjectileRenderers {
    /**
     * The missile samples this texture's centre at every vertex, so its visible colour comes from
     * the vertex colour alone.
     */
    private static final ResourceLocation WHITE =
            MelmeLixMod.id("textures/misc/white.png");

    private ShipProjectileRenderers() {}

    /**
     * Ignores the entity's rotation; the streak trails behind the origin along the velocity
     * vector.
     */
    public static class Bolt extends EntityRenderer<ShipBoltEntity> {
        public Bolt(EntityRendererProvider.Context context) {
            super(context);
        }

        @Override
        public boolean shouldRender(ShipBoltEntity e, Frustum frustum, double x,
                                    double y, double z) {
            // The box is widened by 4 because the streak reaches up to 4 blocks behind the entity.
            // A bolt whose box is just off-screen can still show its tail.
            return e.shouldRender(x, y, z)
                    && frustum.isVisible(e.getBoundingBox().inflate(4.0));
        }

        @Override
        public void render(ShipBoltEntity e, float yaw, float partial, PoseStack pose,
                           MultiBufferSource buffer, int light) {
            if (ShaderCompat.shadowPass()) return;
            Vec3 v = e.velocity();
            double s = v.length();
            // Near-zero velocity gives no usable direction, and normalising it would divide by
            // almost zero, so nothing is drawn.
            if (s < 1.0e-4) return;
            Vec3 dir = v.scale(1.0 / s);
            // Streak length grows with speed and is capped at 4: speed 2 gives 1.6, and speed 10
            // gives 4.
            float len = (float) Math.min(4.0, s * 0.8);

            int col = e.colour();
            int r = (col >> 16) & 0xFF, g = (col >> 8) & 0xFF, b = col & 0xFF;
            pose.pushPose();
            // Render in world orientation: a local stretched quad along the
            // travel axis, two perpendicular planes for a voluminous streak.
            Vector3f d = dir.toVector3f();
            // The first side axis is the direction crossed with world up. When the bolt moves
            // almost vertically (|d.y| of 0.9 or more), that product shrinks towards zero and
            // normalises badly, so the X axis is used instead.
            Vector3f a1 = Math.abs(d.y) < 0.9f
                    ? new Vector3f(0, 1, 0).cross(d).normalize()
                    : new Vector3f(1, 0, 0).cross(d).normalize();
            Vector3f a2 = new Vector3f(d).cross(a1).normalize();
            LateGlow.energy(pose, buffer, RenderType.lightning(), (m, vc) -> {
                // Wide coloured passes at partial alpha go first, then a shorter, thinner white
                // core at higher alpha on the same two axes.
                streak(m, vc, d, a1, len, 0.22f, r, g, b, 170);
                streak(m, vc, d, a2, len, 0.22f, r, g, b, 170);
                streak(m, vc, d, a1, len * 0.85f, 0.08f, 255, 255, 255, 230);
                streak(m, vc, d, a2, len * 0.85f, 0.08f, 255, 255, 255, 230);
            });
            pose.popPose();
        }

        /**
         * Emits one tapered quad from a head 0.15 ahead of the origin to a tail len behind it. The
         * head is 2w wide at full alpha; the tail is 30% as wide at zero alpha, so the streak
         * fades out. The last four vertices repeat the quad in reverse order, giving it a face on
         * each side.
         */
        private static void streak(Matrix4f m, VertexConsumer vc, Vector3f d,
                                   Vector3f across, float len, float w,
                                   int r, int g, int b, int a) {
            float hx = d.x * 0.15f, hy = d.y * 0.15f, hz = d.z * 0.15f;
            float tx = -d.x * len, ty = -d.y * len, tz = -d.z * len;
            float ax = across.x * w, ay = across.y * w, az = across.z * w;
            vc.addVertex(m, hx - ax, hy - ay, hz - az).setColor(r, g, b, a);
            vc.addVertex(m, hx + ax, hy + ay, hz + az).setColor(r, g, b, a);
            vc.addVertex(m, tx + ax * 0.3f, ty + ay * 0.3f, tz + az * 0.3f).setColor(r, g, b, 0);
            vc.addVertex(m, tx - ax * 0.3f, ty - ay * 0.3f, tz - az * 0.3f).setColor(r, g, b, 0);
            vc.addVertex(m, tx - ax * 0.3f, ty - ay * 0.3f, tz - az * 0.3f).setColor(r, g, b, 0);
            vc.addVertex(m, tx + ax * 0.3f, ty + ay * 0.3f, tz + az * 0.3f).setColor(r, g, b, 0);
            vc.addVertex(m, hx + ax, hy + ay, hz + az).setColor(r, g, b, a);
            vc.addVertex(m, hx - ax, hy - ay, hz - az).setColor(r, g, b, a);
        }

        @Override
        public ResourceLocation getTextureLocation(ShipBoltEntity e) {
            return WHITE;
        }
    }

    public static class Missile extends EntityRenderer<ShipMissileEntity> {
        public Missile(EntityRendererProvider.Context context) {
            super(context);
        }

        @Override
        public void render(ShipMissileEntity e, float yaw, float partial,
                           PoseStack pose, MultiBufferSource buffer, int light) {
            // rotLerp interpolates yaw the short way across the ±180° wrap; pitch does not wrap,
            // so a plain lerp serves.
            float yRot = Mth.rotLerp(partial, e.yRotO, e.getYRot());
            float xRot = Mth.lerp(partial, e.xRotO, e.getXRot());
            pose.pushPose();
            pose.translate(0, 0.25f, 0);
            pose.mulPose(Axis.YP.rotationDegrees(-yRot));
            pose.mulPose(Axis.XP.rotationDegrees(xRot));

            VertexConsumer vc =
                    buffer.getBuffer(RenderType.entityCutoutNoCull(WHITE));
            PoseStack.Pose p = pose.last();
            // Body (local +Z forward: nose toward +Z, flame toward -Z).
            cuboid(p, vc, -0.09f, 0.09f, -0.09f, 0.09f, -0.5f, 0.35f, 0xFFB4B9C2, light);
            // Warhead nose.
            cuboid(p, vc, -0.07f, 0.07f, -0.07f, 0.07f, 0.35f, 0.55f, 0xFFD23C32, light);
            // Fins.
            cuboid(p, vc, -0.22f, 0.22f, -0.015f, 0.015f, -0.5f, -0.3f, 0xFF3C4048, light);
            cuboid(p, vc, -0.015f, 0.015f, -0.22f, 0.22f, -0.5f, -0.3f, 0xFF3C4048, light);

            if (e.lit() && !ShaderCompat.shadowPass()) {
                pose.pushPose();
                // Moves to the tail face at z = -0.5 and turns 180° about Y, because flame()
                // extends along local +Z and the exhaust must point backwards.
                pose.translate(0, 0, -0.5f);
                pose.mulPose(Axis.YP.rotationDegrees(180));
                float t = e.tickCount + partial;
                // Flame length pulses between 0.7 and 1.1 with the entity's age plus the partial
                // tick.
                float l = 0.9f + 0.2f * Mth.sin(t * 2.7f);
                LateGlow.energy(pose, buffer, RenderType.lightning(),
                        (m, c) -> ShipTierRenderer.flame(m, c, l, 0.12f));
                pose.popPose();
            }
            pose.popPose();
            super.render(e, yaw, partial, pose, buffer, light);
        }

        /** Solid cuboid quads (6 faces) with flat packed colour. */
        private static void cuboid(PoseStack.Pose p, VertexConsumer vc,
                                   float x0, float x1, float y0, float y1,
                                   float z0, float z1, int colour, int light) {
            // Each row is one face: four corners as x,y,z triples in indices 0 to 11, then the
            // outward normal in 12 to 14. The faces are top, bottom, -Z, +Z, -X, +X.
            float[][] f = {
                    // x0..x1, y0..y1, z0..z1 face sets as quads
                    {x0, y1, z0, x0, y1, z1, x1, y1, z1, x1, y1, z0, 0, 1, 0},
                    {x0, y0, z1, x0, y0, z0, x1, y0, z0, x1, y0, z1, 0, -1, 0},
                    {x0, y0, z0, x0, y1, z0, x1, y1, z0, x1, y0, z0, 0, 0, -1},
                    {x1, y0, z1, x1, y1, z1, x0, y1, z1, x0, y0, z1, 0, 0, 1},
                    {x0, y0, z1, x0, y1, z1, x0, y1, z0, x0, y0, z0, -1, 0, 0},
                    {x1, y0, z0, x1, y1, z0, x1, y1, z1, x1, y0, z1, 1, 0, 0}};
            for (float[] q : f) {
                for (int i = 0; i < 4; i++) {
                    // Colour is packed ARGB, so callers pass 0xFF alpha in the top byte; UV stays
                    // fixed at the texture centre.
                    vc.addVertex(p, q[i * 3], q[i * 3 + 1], q[i * 3 + 2])
                            .setColor(colour)
                            .setUv(0.5f, 0.5f)
                            .setOverlay(OverlayTexture.NO_OVERLAY)
                            .setLight(light)
                            .setNormal(p, q[12], q[13], q[14]);
                }
            }
        }

        @Override
        public ResourceLocation getTextureLocation(ShipMissileEntity e) {
            return WHITE;
        }
    }
}
