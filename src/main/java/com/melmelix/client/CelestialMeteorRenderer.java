/*
 * Draws a meteor entity each frame from its fractional tick time. While the meteor is still
 * falling, render draws the warning rings at the target, the tumbling rock or moon body with its
 * fire glow, and a puff trail pointing back toward the start. After landing, only a giant draws
 * anything more: a shockwave band and a short fading burst of light. All geometry is placed
 * relative to the entity's interpolated position. The helpers glow, ring and quad write vertices,
 * and every pushPose is matched by a popPose so the caller's pose stack is left as it was.
 */
package com.melmelix.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.ronan.CelestialMeteorEntity;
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

/**
 * Meteor in flight: a glowing rock (or a moon) with a fire trail and warning rings
 * on the ground at its target. Once a giant one has landed it draws a shockwave ring
 * and a fading burst of light at the impact point.
 */
public class CelestialMeteorRenderer extends EntityRenderer<CelestialMeteorEntity> {
    private static final ResourceLocation ROCK =
            MelmeLixMod.id("textures/entity/celestial/asteroid.png");
    private static final ResourceLocation FIRE =
            MelmeLixMod.id("textures/misc/fire_glow.png");
    private static final ResourceLocation GLOW =
            MelmeLixMod.id("textures/misc/soft_glow.png");

    /**
     * Each row is an x, y, z offset and a cube size, all scaled by the meteor size s; the first
     * row is the centred core.
     */
    private static final float[][] LUMPS = {
            {0, 0, 0, 0.36f}, {0.22f, 0.1f, 0.05f, 0.24f}, {-0.2f, -0.08f, 0.12f, 0.26f},
            {0.05f, 0.2f, -0.18f, 0.22f}, {-0.06f, -0.2f, -0.15f, 0.2f}};

    public CelestialMeteorRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        // No ground shadow is drawn under the meteor.
        this.shadowRadius = 0;
    }

    @Override
    public boolean shouldRender(CelestialMeteorEntity e, Frustum frustum, double x, double y,
                                double z) {
        // Skip the shader shadow pass entirely.
        if (ShaderCompat.shadowPass()) {
            return false;
        }
        // Compares squared distances to avoid a square root, so the limit is 640 blocks (409600
        // squared).
        return e.distanceToSqr(x, y, z) < 640.0 * 640.0;
    }

    @Override
    public void render(CelestialMeteorEntity e, float yaw, float partialTick, PoseStack pose,
                       MultiBufferSource buffer, int light) {
        // Fractional ticks keep the motion smooth between game ticks.
        float t = e.tickCount + partialTick;
        Vec3 ePos = e.getPosition(partialTick);
        // The target is made relative to the entity's interpolated position because the pose
        // origin sits there.
        Vec3 target = e.target().subtract(ePos);
        float s = e.size();

        if (!e.landed(t)) {
            // e.at(t) is the flight position at this moment, so the body can be drawn away from
            // the entity's own position.
            Vec3 pos = e.at(t).subtract(ePos);
            marker(e, target, t, pose, buffer);
            body(e, pos, s, t, pose, buffer);
            trail(e, pos, s, t, pose, buffer);
        } else if (e.giant()) {
            // since counts ticks past e.fall(), which marker also uses as the length of the fall.
            float since = t - e.fall();
            wave(e, target, (float) e.wave(t), pose, buffer);
            // The burst alpha falls linearly over 24 ticks. At since = 12 it is 0.5 and the fire
            // glow is s * 1.92 wide; from 24 on nothing is drawn.
            float burst = Mth.clamp(1f - since / 24f, 0f, 1f);
            if (burst > 0) {
                glow(target.add(0, s * 0.3, 0), s * (1.2f + since * 0.06f), FIRE,
                        new float[]{1f, 1f, 1f, burst}, pose, buffer);
                glow(target.add(0, s * 0.3, 0), s * 0.8f, GLOW,
                        new float[]{1f, 0.85f, 0.6f, burst}, pose, buffer);
            }
        }
        // The base renderer still handles the name tag.
        super.render(e, yaw, partialTick, pose, buffer, light);
    }

    /** Camera-facing glow billboard. */
    private void glow(Vec3 at, float size, ResourceLocation tex, float[] rgba, PoseStack pose,
                      MultiBufferSource buffer) {
        pose.pushPose();
        pose.translate(at.x, at.y, at.z);
        // Rotating by the camera orientation turns the quad to face the viewer.
        pose.mulPose(this.entityRenderDispatcher.cameraOrientation());
        // 0xF000F0 is full packed light, so the glow ignores world lighting.
        FxDraw.quad(buffer.getBuffer(RenderType.eyes(tex)), pose.last(), size, rgba, 0xF000F0);
        pose.popPose();
    }

    private void body(CelestialMeteorEntity e, Vec3 pos, float s, float t,
                      PoseStack pose, MultiBufferSource buffer) {
        pose.pushPose();
        pose.translate(pos.x, pos.y, pos.z);

        // Kind 2 draws a moon in place of the rock. The entity id offsets its phase so that
        // meteors side by side do not turn in step.
        if (e.kind() == 2) {
            GiantMoonRenderer.moon(pose, buffer, s * 0.85f, t * 0.8f + e.getId() * 31, 20f);
        } else {
            // The rock model (five irregular lumps), tumbling; giants tumble slowly.
            float spin = t * (e.giant() ? 1.5f : 9f) + e.getId() * 37;
            // Adding id * 37 degrees gives each meteor a different starting angle.
            pose.mulPose(Axis.YP.rotationDegrees(spin));
            pose.mulPose(Axis.XP.rotationDegrees(t * (e.giant() ? 2.1f : 13f)));
            VertexConsumer cut = buffer.getBuffer(RenderType.entityCutout(ROCK));
            for (float[] l : LUMPS) {
                pose.pushPose();
                pose.translate(l[0] * s, l[1] * s, l[2] * s);
                FxDraw.cube(cut, pose.last(), l[3] * s, new float[]{1, 1, 1, 1},
                        0xF000F0, OverlayTexture.NO_OVERLAY);
                pose.popPose();
            }
        }
        pose.popPose();

        // Fire glow around the body; the flicker is off in low-performance mode
        float flick = LowPerf.on() ? 1f : 1f + 0.1f * Mth.sin(t * 1.7f + e.getId());
        // Drawn after popPose, so the glow is placed at pos without the tumble rotation.
        glow(pos, s * 0.95f * flick, FIRE, new float[]{1f, 1f, 1f, 0.9f}, pose, buffer);
    }

    /** Fire trail of glow puffs back along the flight line, plus a ribbon for giants.
     *  Low-performance mode uses fewer, steady puffs and a shorter trail. */
    private void trail(CelestialMeteorEntity e, Vec3 pos, float s, float t,
                       PoseStack pose, MultiBufferSource buffer) {
        // A unit vector from the target toward the start, so the puffs trail behind the direction
        // of motion.
        Vec3 back = e.start().subtract(e.target()).normalize();
        boolean low = LowPerf.on();
        // Puff counts: giants get 14 (5 in low mode) and other meteors 6 (2 in low mode).
        int n = low ? (e.giant() ? 5 : 2) : (e.giant() ? 14 : 6);
        // For example, a giant with s = 4 has a trail 28 blocks long, or 16.8 in low mode.
        float len = s * (e.giant() ? 7f : 4f) * (low ? 0.6f : 1f); // shorter trail in low
        for (int i = 1; i <= n; i++) {
            // k runs from 1/n to 1. With n = 6, i = 3 gives k = 0.5: a puff halfway along with
            // alpha 0.4 and size 0.6 * s. The last puff has alpha 0.
            float k = i / (float) n;
            Vec3 p = pos.add(back.scale(len * k));
            float fade = 1f - k;
            float flick = low ? 1f : 0.85f + 0.15f * Mth.sin(t * 2.1f + i * 1.7f);
            glow(p, s * (0.85f - 0.5f * k) * flick, FIRE,
                    new float[]{1f, 1f, 1f, 0.8f * fade}, pose, buffer);
        }
        if (e.giant()) {
            com.mojang.blaze3d.vertex.VertexConsumer vc =
                    buffer.getBuffer(net.minecraft.client.renderer.RenderType.lightning());
            // The ribbon reaches 1.4 times past the end of the puff trail.
            RibbonDraw.ribbon(vc, pose.last().pose(), pos, pos.add(back.scale(len * 1.4f)),
                    s * 0.25f, 1f, 0.55f, 0.2f, 0.35f);
        }
    }

    /** The strike warning: flat rings at the target, pulsing faster as the impact
     *  nears. A giant also gets a wide outer ring that fades in over the fall. */
    private void marker(CelestialMeteorEntity e, Vec3 target, float t,
                        PoseStack pose, MultiBufferSource buffer) {
        // Fall progress from 0 to 1; the clamp holds it at 1 once t passes e.fall().
        float k = Mth.clamp(t / e.fall(), 0f, 1f);
        // The pulse swings between 0.1 and 1.0, and its sine rate rises from 0.3 to 1.5 as k goes
        // from 0 to 1.
        float pulse = 0.55f + 0.45f * Mth.sin(t * (0.3f + 1.2f * k));
        com.mojang.blaze3d.vertex.VertexConsumer vc =
                buffer.getBuffer(net.minecraft.client.renderer.RenderType.lightning());
        org.joml.Matrix4f m = pose.last().pose();
        float r = (float) e.hitRadius();
        ring(vc, m, target, r - 0.8f, r, 1f, 0.15f, 0.05f, 0.9f * pulse);  // thin warning edge
        ring(vc, m, target, 0f, r, 1f, 0.25f, 0.05f, 0.18f * pulse);         // faint area fill
        ring(vc, m, target, r * 0.45f - 0.3f, r * 0.45f, 1f, 0.4f, 0.1f, 0.7f * pulse); // inner ring
        if (e.giant()) {
            // A fixed 48-block ring whose alpha grows with k up to 0.35 at impact.
            float w = 48f;
            ring(vc, m, target, w - 0.6f, w, 1f, 0.45f, 0.15f, 0.35f * k);
        }
    }

    /** The giant's shockwave: an expanding ground band with a short standing face,
     *  fading as it spreads out to radius 50. */
    private void wave(CelestialMeteorEntity e, Vec3 c, float r,
                      PoseStack pose, MultiBufferSource buffer) {
        // Radii outside 0 to 50 draw nothing, which ends the wave.
        if (r < 0 || r > 50) return;
        // Fade goes from 1.0 at r = 0 to 0.4 at r = 50; r = 25 gives 0.7.
        float fade = Mth.clamp(1f - r / 50f, 0f, 1f) * 0.6f + 0.4f;
        com.mojang.blaze3d.vertex.VertexConsumer vc =
                buffer.getBuffer(net.minecraft.client.renderer.RenderType.lightning());
        org.joml.Matrix4f m = pose.last().pose();
        // The segment count grows with the radius so each edge stays short. At r = 40 that is 120
        // segments, or 60 in low mode.
        int seg = LowPerf.on() ? Math.max(24, (int) (r * 1.5f)) : Math.max(32, (int) (r * 3f));
        // Sits 0.15 above the target, just above the rings at 0.12.
        float y = (float) c.y + 0.15f;
        for (int i = 0; i < seg; i++) {
            float a0 = i * Mth.TWO_PI / seg, a1 = (i + 1) * Mth.TWO_PI / seg;
            float c0 = Mth.cos(a0), s0 = Mth.sin(a0), c1 = Mth.cos(a1), s1 = Mth.sin(a1);
            // The band is 3 blocks wide, clamped at 0 so that an early wave is a full disc.
            float in = Math.max(0, r - 3f);
            // the ground band (orange, transparent at its inner edge)
            quad(vc, m, (float) c.x + c0 * in, y, (float) c.z + s0 * in,
                    (float) c.x + c1 * in, y, (float) c.z + s1 * in,
                    (float) c.x + c1 * r, y, (float) c.z + s1 * r,
                    (float) c.x + c0 * r, y, (float) c.z + s0 * r,
                    1f, 0.5f, 0.15f, 0f, 0.8f * fade);
            // the standing face, fading upward
            quad(vc, m, (float) c.x + c0 * r, y, (float) c.z + s0 * r,
                    (float) c.x + c1 * r, y, (float) c.z + s1 * r,
                    (float) c.x + c1 * r, y + 2.2f, (float) c.z + s1 * r,
                    (float) c.x + c0 * r, y + 2.2f, (float) c.z + s0 * r,
                    1f, 0.6f, 0.3f, 0.8f * fade, 0f);
        }
    }

    /** A flat ring on the ground between rIn and rOut, drawn double-sided. */
    private static void ring(com.mojang.blaze3d.vertex.VertexConsumer vc, org.joml.Matrix4f m,
                             Vec3 c, float rIn, float rOut,
                             float r, float g, float b, float alpha) {
        // At least 24 segments, else four per block of outer radius; rOut = 10 gives 40.
        int seg = Math.max(24, (int) (rOut * 4f));
        float y = (float) c.y + 0.12f;
        for (int i = 0; i < seg; i++) {
            float a0 = i * Mth.TWO_PI / seg, a1 = (i + 1) * Mth.TWO_PI / seg;
            float c0 = Mth.cos(a0), s0 = Mth.sin(a0), c1 = Mth.cos(a1), s1 = Mth.sin(a1);
            // Each segment is a trapezoid between two angles. With rIn = 0 its inner corners meet,
            // which fills the whole area.
            quad(vc, m, (float) c.x + c0 * rIn, y, (float) c.z + s0 * rIn,
                    (float) c.x + c1 * rIn, y, (float) c.z + s1 * rIn,
                    (float) c.x + c1 * rOut, y, (float) c.z + s1 * rOut,
                    (float) c.x + c0 * rOut, y, (float) c.z + s0 * rOut,
                    r, g, b, alpha, alpha);
        }
    }

    private static void quad(com.mojang.blaze3d.vertex.VertexConsumer vc, org.joml.Matrix4f m,
                             float ax, float ay, float az, float bx, float by, float bz,
                             float cx, float cy, float cz, float dx, float dy, float dz,
                             float r, float g, float b, float a0, float a1) {
        // corners a/b take alpha a0, c/d take a1; emitted in both windings
        float[][] p = {{ax, ay, az, a0}, {bx, by, bz, a0}, {cx, cy, cz, a1}, {dx, dy, dz, a1}};
        // Emitting the corners forward and then in reverse makes the face visible from both sides
        // whatever the culling.
        for (int k : new int[]{0, 1, 2, 3, 3, 2, 1, 0}) {
            // Only position and colour are written, matching the position-colour format of the
            // lightning render type.
            vc.addVertex(m, p[k][0], p[k][1], p[k][2])
                    .setColor(r, g, b, p[k][3]);
        }
    }

    @Override
    public ResourceLocation getTextureLocation(CelestialMeteorEntity e) {
        // Every drawing path gets its render type from its own texture or from lightning.
        return ROCK;
    }
}
