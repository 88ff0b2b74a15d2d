package com.melmelix.lostintime.sky.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.ContainerRenderer;
import com.melmelix.client.FadedBuffer;
import com.melmelix.client.FxDraw;
import com.melmelix.client.LowPerf;
import com.melmelix.client.RibbonDraw;
import com.melmelix.container.ContainerKind;
import com.melmelix.lostintime.sky.SkullActorEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public class SkullActorRenderer extends HumanoidMobRenderer<SkullActorEntity, PlayerModel<SkullActorEntity>> {

    private static final ResourceLocation SKIN = MelmeLixMod.id("textures/entity/npc/red_skull_boss.png");
    private static final ResourceLocation HUMAN = MelmeLixMod.id("textures/entity/npc/schmidt.png");
    private static final ResourceLocation RIFT = MelmeLixMod.id("textures/entity/rift.png");
    private static final ResourceLocation SWIRL = MelmeLixMod.id("textures/entity/rift_swirl.png");
    private static final ResourceLocation GLOW = MelmeLixMod.id("textures/misc/soft_glow.png");

    private final ContainerRenderer containers;
    private float presence = 1f;

    public SkullActorRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new Model(ctx.bakeLayer(ModelLayers.PLAYER)), 0.5f);
        this.containers = new ContainerRenderer(ctx);
    }

    @Override
    protected void scale(SkullActorEntity e, PoseStack pose, float partial) {
        pose.scale(1.134375f, 1.134375f, 1.134375f);
    }

    /**
     * Player model with the scripted poses layered on top: the unmask arm
     * cycle, the cube raised overhead, the cube held out, and the stunned slump.
     */
    static final class Model extends PlayerModel<SkullActorEntity> {

        Model(ModelPart root) { super(root, false); }

        @Override
        public void setupAnim(SkullActorEntity e, float limbSwing, float limbAmount,
                              float age, float headYaw, float headPitch) {
            super.setupAnim(e, limbSwing, limbAmount, age, headYaw, headPitch);
            // age - tickCount is the partial tick, so this is the interpolated unmask time;
            // outside 0..62 the unmask pose is skipped entirely.
            float u = e.unmaskTicks(age - e.tickCount);
            if (u >= 0f && u < 62f) {
                float rx, ry, rz;
                if (u < 12f) { // looks up, arm rising
                    float k = ease(u / 12f);
                    rx = -2.25f * k; ry = -0.5f * k; rz = 0f;
                } else if (u < 34f) {
                    // hand reaches the face, head tipping back
                    float k = ease((u - 12f) / 22f);
                    rx = -2.25f - 0.35f * k; ry = -0.5f + 0.55f * k; rz = 0f;
                    head.xRot -= 0.25f * Mth.sin(k * Mth.PI);
                } else if (u < 50f) { // mask pulled off and held out
                    float k = ease((u - 34f) / 16f);
                    rx = -2.6f + 1.2f * k; ry = 0.05f + 0.25f * k; rz = 0f;
                    head.xRot += 0.3f * k;
                } else { // arm drops back to rest
                    float k = ease((u - 50f) / 12f);
                    rx = -1.4f * (1f - k); ry = 0.3f * (1f - k); rz = 0f;
                    head.xRot += 0.3f * (1f - k);
                }
                // Set after super.setupAnim so these values override the walk and look animation
                // for the right arm.
                rightArm.xRot = rx; rightArm.yRot = ry; rightArm.zRot = rz;
                // Sleeve and hat layers are separate parts and must copy their base part or they
                // stay in the old pose.
                rightSleeve.copyFrom(rightArm);
                hat.copyFrom(head);
            }
            // Runs after the unmask block, so a raise or a held cube overrides its arm pose.
            if (e.raising()) {
                // Both arms raised overhead, offering the cube to the sky.
                rightArm.xRot = -2.85f; leftArm.xRot = -2.85f;
                leftArm.zRot = 0.15f; rightArm.zRot = -0.15f;
                leftSleeve.copyFrom(leftArm); rightSleeve.copyFrom(rightArm);
            } else if (e.holdsCube()) {
                leftArm.xRot = -0.9f; // left hand out, holding the cube
                leftSleeve.copyFrom(leftArm);
            } else if (e.mode() == SkullActorEntity.Mode.STUNNED) {
                head.xRot = 0.5f; hat.copyFrom(head);
                rightArm.xRot = 0.2f; leftArm.xRot = 0.2f;
                leftSleeve.copyFrom(leftArm); rightSleeve.copyFrom(rightArm);
            }
        }
    }

    /**
     * Smoothstep: clamps to 0..1, then 3k² - 2k³, so 0.5 maps to 0.5 and the ends have zero slope.
     */
    private static float ease(float k) {
        k = Mth.clamp(k, 0f, 1f);
        return k * k * (3f - 2f * k);
    }

    @Override
    public ResourceLocation getTextureLocation(SkullActorEntity e) {
        return e.human(0f) ? HUMAN : SKIN;
    }

    /**
     * Returning true while the rift is open lets the rift and beam keep drawing off-screen
     * body-wise.
     */
    @Override
    public boolean shouldRender(SkullActorEntity e, Frustum frustum, double x, double y, double z) {
        // Keep drawing while the rift is open, even when the body itself is culled.
        return e.rift(0f) > 0f || super.shouldRender(e, frustum, x, y, z);
    }

    @Override
    protected RenderType getRenderType(SkullActorEntity e, boolean bodyVisible,
                                       boolean translucent, boolean glowing) {
        // Reads the field set at the start of render(), so this must run after presence is updated
        // for this frame.
        if (presence < 1f) return RenderType.entityTranslucent(getTextureLocation(e));
        return super.getRenderType(e, bodyVisible, translucent, glowing);
    }

    @Override
    public void render(SkullActorEntity e, float yaw, float partial, PoseStack pose,
                       MultiBufferSource buffer, int light) {
        // Stored in a field because getRenderType, called from inside super.render, has no partial
        // tick to compute it itself.
        presence = e.presence(partial);
        float t = e.modeTicks(partial);
        float age = (float) e.tickCount + partial;
        boolean kneel = e.mode() == SkullActorEntity.Mode.STUNNED;

        if (presence > 0f) {
            pose.pushPose();
            // Translated inside the push so only the body sinks; the cube, arcs, mask and rift
            // below use the unshifted pose.
            if (kneel) pose.translate(0, -0.4, 0); // kneeling when stunned
            super.render(e, yaw, partial, pose,
                    presence < 1f ? new FadedBuffer(buffer, presence) : buffer, light);
            pose.popPose();

            float body = Mth.rotLerp(partial, e.yBodyRotO, e.yBodyRot) * Mth.DEG_TO_RAD;
            Vec3 fwd = new Vec3(-Mth.sin(body), 0, Mth.cos(body));
            Vec3 left = new Vec3(Mth.cos(body), 0, Mth.sin(body));

            if (e.raising()) {
                // The cube held overhead, shaking harder as the raise goes on;
                // positions are scaled to match the model scale.
                Vec3 at = new Vec3(0, 2.55, 0).add(fwd.scale(0.15)).scale(1.134375f);
                // Shake amplitude ramps from 0.03 at t = 50 to 0.13 at t = 130 and stays there.
                float shake = 0.03f + 0.1f * Mth.clamp((t - 50f) / 80f, 0f, 1f);
                // Seeded from age*3, so the jitter changes about three times a tick and is
                // identical for every frame drawn within that third of a tick.
                RandomSource rnd = RandomSource.create((long) (age * 3));
                at = at.add((rnd.nextFloat() - 0.5) * shake,
                        (rnd.nextFloat() - 0.5) * shake,
                        (rnd.nextFloat() - 0.5) * shake);
                cube(at, 0.9f, age, pose, buffer);
                if (t >= 60f) {
                    // Arc strength ramps over 40 ticks from t = 60 but never drops below 0.2, so
                    // arcs are visible as soon as they start.
                    electricity(e, at, age, pose, buffer, Mth.clamp((t - 60f) / 40f, 0.2f, 1f));
                }
            } else if (e.holdsCube()) {
                Vec3 at = new Vec3(0, 1.05, 0).add(left.scale(0.35)).add(fwd.scale(0.55));
                cube(at.scale(1.134375f), 0.8f, age, pose, buffer);
            }
            if (e.mode() == SkullActorEntity.Mode.REJECT && t >= 150f && t < 180f) {
                // fading arcs around the body after the rejection
                Vec3 hand = new Vec3(0, 1.2 * 1.134375f, 0);
                // Fades linearly from 1 at t = 150 to near 0 just before t = 180.
                electricity(e, hand, age, pose, buffer, 1f - (t - 150f) / 30f);
            }
        }

        mask(e, partial, pose, buffer, light);

        float rift = e.rift(partial);
        if (rift > 0f) rift(e, rift, t, age, partial, pose, buffer);
    }

    /**
     * The removed mask, drawn as a two-sided quad using the face of the human
     * skin: pulled from the face into the hand, held out and turned, then
     * dropped to where it lies on the ground.
     */
    private void mask(SkullActorEntity e, float partial, PoseStack pose,
                      MultiBufferSource buffer, int light) {
        float u = e.unmaskTicks(partial);
        // Before tick 24 the mask is still on the face and is drawn by the skin, not as a separate
        // quad.
        if (u < 24f) return;
        float body = Mth.rotLerp(partial, e.yBodyRotO, e.yBodyRot) * Mth.DEG_TO_RAD;
        Vec3 fwd = new Vec3(-Mth.sin(body), 0, Mth.cos(body));
        Vec3 right = new Vec3(-Mth.cos(body), 0, -Mth.sin(body));
        Vec3 temple = new Vec3(0, 1.75, 0).add(fwd.scale(0.27))
                .scale(1.134375f);
        Vec3 hand = new Vec3(0, 1.5, 0).add(fwd.scale(0.62))
                .add(right.scale(0.3)).scale(1.134375f);
        Vec3 at;
        float pitch;
        float yawOff = 0f;
        if (u < 34f) { // the yank: off the face, into the hand
            float k = ease((u - 24f) / 10f);
            // Lifts along a half-sine arc of up to 0.12 above the straight line between temple and
            // hand.
            at = temple.lerp(hand, k).add(0, 0.12 * Mth.sin(k * Mth.PI), 0);
            pitch = -20f * k;
        } else if (u < 50f) { // held in the open
            at = hand;
            pitch = -20f;
            yawOff = 25f * ease((u - 34f) / 16f);
        } else {
            // falls to its resting spot and tips over flat
            Vec3 dir = e.maskAt();
            // With no resting spot known, the falling mask is not drawn at all.
            if (dir == null) return;
            // Converted to entity-relative coordinates; the 0.03 lift keeps the flat mask above
            // the ground surface.
            Vec3 dst = dir.subtract(e.getPosition(partial)).add(0, 0.03, 0);
            float k = Mth.clamp((u - 50f) / 12f, 0f, 1f);
            // k² makes the fall accelerate rather than move at constant speed.
            at = hand.lerp(dst, k * k);
            pitch = Mth.lerp(k, -20f, -90f);
            yawOff = 25f + 40f * k;
        }
        VertexConsumer vc = buffer.getBuffer(RenderType.entityCutoutNoCull(HUMAN));
        pose.pushPose();
        pose.translate(at.x, at.y, at.z);
        pose.mulPose(Axis.YP.rotationDegrees(
                -body * Mth.RAD_TO_DEG + yawOff));
        pose.mulPose(Axis.XP.rotationDegrees(pitch));
        float r = 0.25f;
        // UVs select the 8x8 face region of the 64x64 human skin.
        float u0 = 8f / 64f, v0 = 8f / 64f, u1 = 16f / 64f, v1 = 16f / 64f;
        // front face...
        FxDraw.vertex(vc, pose.last(), -r, -r, 0, u0, v1, 1, 1, 1, 1, light);
        FxDraw.vertex(vc, pose.last(), r, -r, 0, u1, v1, 1, 1, 1, 1, light);
        FxDraw.vertex(vc, pose.last(), r, r, 0, u1, v0, 1, 1, 1, 1, light);
        FxDraw.vertex(vc, pose.last(), -r, r, 0, u0, v0, 1, 1, 1, 1, light);
        // ...and the dark inside once turned over (a thin back face)
        FxDraw.vertex(vc, pose.last(), -r, r, -0.01f, u0, v0, 0.45f, 0.4f, 0.38f, 1f, light);
        FxDraw.vertex(vc, pose.last(), r, r, -0.01f, u1, v0, 0.45f, 0.4f, 0.38f, 1f, light);
        FxDraw.vertex(vc, pose.last(), r, -r, -0.01f, u1, v1, 0.45f, 0.4f, 0.38f, 1f, light);
        FxDraw.vertex(vc, pose.last(), -r, -r, -0.01f, u0, v1, 0.45f, 0.4f, 0.38f, 1f, light);
        pose.popPose();
    }

    /** A cube at {@code at}: the tesseract, spinning, with a core glow. */
    private void cube(Vec3 at, float scale, float age, PoseStack pose, MultiBufferSource buffer) {
        pose.pushPose();
        pose.translate(at.x, at.y, at.z);
        pose.scale(scale, scale, scale);
        pose.mulPose(Axis.YP.rotationDegrees(age * 2f));
        containers.drawArtifact(ContainerKind.TESSERACT,
                pose, buffer, 0xF000F0, -1f, age);
        pose.popPose();
        // The glow is half the cube scale and is skipped in low-perf mode.
        if (!LowPerf.on()) glow(at, 0.5f * scale, new float[]{0.35f, 0.7f, 1f, 0.45f}, pose, buffer);
    }

    private void glow(Vec3 at, float size, float[] c, PoseStack pose, MultiBufferSource buffer) {
        pose.pushPose();
        pose.translate(at.x, at.y, at.z);
        // Billboarded toward the camera so the glow quad never shows edge-on.
        pose.mulPose(entityRenderDispatcher.cameraOrientation());
        FxDraw.quad(buffer.getBuffer(RenderType.eyes(GLOW)), pose.last(), size, c, 0xF000F0);
        pose.popPose();
    }

    /**
     * Jagged arcs around the body, most of them starting at {@code from},
     * re-rolled every few ticks (less often and fewer in low-perf mode).
     */
    private void electricity(SkullActorEntity e, Vec3 from, float age,
                              PoseStack pose, MultiBufferSource buffer, float k) {
        boolean low = LowPerf.on();
        // Seed changes every 2 ticks (6 in low-perf) and mixes in the entity id, so arcs hold
        // steady between re-rolls and two actors never share a pattern.
        RandomSource rnd = RandomSource.create((long) (age / (low ? 6 : 2)) * 7919L + e.getId());
        VertexConsumer vc = buffer.getBuffer(RenderType.lightning());
        Matrix4f m = pose.last().pose();
        // Arc count grows with k: at k = 1, 2 + 5 = 7 arcs normally, 1 + 2 = 3 in low-perf; at k =
        // 0.2, 3 and 1.
        int arcs = low ? 1 + (int) (k * 2) : 2 + (int) (k * 5);
        for (int i = 0; i < arcs; i++) {
            // a five-segment arc to a random point around the body, kinked at
            // each inner joint so it reads as current
            Vec3 to = new Vec3((rnd.nextFloat() - 0.5) * 0.9,
                               0.1 + rnd.nextFloat() * 1.9, (rnd.nextFloat() - 0.5) * 0.9);
            Vec3 start = rnd.nextFloat() < 0.6f ? from : new Vec3(
                    (rnd.nextFloat() - 0.5) * 0.9, rnd.nextFloat() * 2.0,
                    (rnd.nextFloat() - 0.5) * 0.9);
            Vec3 prev = start;
            for (int s = 1; s <= 5; s++) {
                Vec3 p = start.lerp(to, s / 5.0);
                // The last joint is left unjittered so every arc ends exactly on its target point.
                if (s < 5) p = p.add((rnd.nextFloat() - 0.5) * 0.35,
                        (rnd.nextFloat() - 0.5) * 0.35,
                        (rnd.nextFloat() - 0.5) * 0.35);
                if (low) {
                    RibbonDraw.ribbon(vc, m, prev, p, 0.03f, 0.75f, 0.9f, 1f, 0.9f * k);
                } else {
                    RibbonDraw.ribbon(vc, m, prev, p, 0.05f, 0.55f, 0.8f, 1f, 0.75f * k);
                    RibbonDraw.ribbon(vc, m, prev, p, 0.018f, 1f, 1f, 1f, 0.95f * k);
                }
                prev = p;
            }
        }
    }

    /**
     * The rift: a horizontal disc of up to three spinning layers (the rift
     * texture plus two emissive swirls; one static layer in low-perf mode)
     * with a glow, and between ticks 150 and 254 a beam down to the base.
     */
    private void rift(SkullActorEntity e, float open, float t, float age, float partial,
                      PoseStack pose, MultiBufferSource buffer) {
        // The rift and beam are drawn relative to the entity, so world points have the
        // interpolated position subtracted.
        Vec3 c = e.riftCentre().subtract(e.getPosition(partial));
        // Radius scales with how far the rift is open, reaching 2.6 at full open.
        float rad = 2.6f * open;
        boolean low = LowPerf.on();
        pose.pushPose();
        pose.translate(c.x, c.y, c.z);
        pose.mulPose(Axis.XP.rotationDegrees(90)); // lie flat
        for (int layer = 0; layer < (low ? 1 : 3); layer++) {
            pose.pushPose();
            if (!low) {
                pose.mulPose(Axis.ZP.rotationDegrees(
                        age * (layer == 0 ? 2f : layer == 1 ? -5f : 3.5f)));
            }
            VertexConsumer vc = buffer.getBuffer(layer == 0
                    ? RenderType.entityTranslucent(RIFT)
                    : RenderType.entityTranslucentEmissive(SWIRL));
            float s = rad * (layer == 0 ? 1f : layer == 1 ? 1.15f : 1.3f);
            float alpha = layer == 0 ? 0.95f : 0.6f;
            float[][] q = {{-s, -s, 0, 1}, {s, -s, 1, 1}, {s, s, 1, 0}, {-s, s, 0, 0}};
            // two passes (both faces) so the portal holds from either side
            for (int k : new int[]{0, 1, 2, 3, 3, 2, 1, 0}) {
                // Each layer sits 0.02 higher than the one below so the stacked discs do not
                // z-fight.
                FxDraw.vertex(vc, pose.last(), q[k][0], q[k][1], layer * 0.02f,
                        q[k][2], q[k][3], 0.7f, 0.85f, 1f, alpha, 0xF000F0);
            }
            pose.popPose();
        }
        pose.popPose();
        if (!low) {
            glow(c, rad * 1.2f, new float[]{0.35f, 0.65f, 1f, 0.5f * open}, pose, buffer);
        }
        if (t >= 150f && t < 254f) {
            // The beam: pulsing outer layers that grow in over 8 ticks, a white
            // core and tendrils around it.
            float pulse = 0.85f + 0.15f * Mth.sin(age * 1.1f);
            // Outer width grows from 0 to full over ticks 150-158 and then pulses between 0.7 and
            // 1.0.
            float w = 1.0f * pulse * Mth.clamp((t - 150f) / 8f, 0f, 1f);
            Vec3 down = e.base().subtract(e.getPosition(partial)).add(0, 0.1, 0);
            VertexConsumer vc = buffer.getBuffer(RenderType.lightning());
            Matrix4f m = pose.last().pose();
            float grow = Mth.clamp((t - 150f) / 8f, 0f, 1f);
            if (low) {
                RibbonDraw.ribbon(vc, m, c, down, 0.6f * grow, 0.6f, 0.85f, 1f, 0.8f);
                // Low-perf draws a single ribbon and returns before the layered beam and tendrils.
                return;
            }
            RibbonDraw.ribbon(vc, m, c, down, w, 0.3f, 0.6f, 1f, 0.45f);
            RibbonDraw.ribbon(vc, m, c, down, w * 0.5f, 0.6f, 0.85f, 1f, 0.7f);
            RibbonDraw.ribbon(vc, m, c, down, 0.18f * grow, 1f, 1f, 1f, 1f);
            // undulating tendrils around the core
            for (int i = 0; i < 3; i++) {
                // Each tendril's phase is offset by 9 so the three do not overlap.
                RibbonDraw.tendril(vc, m, c, down, 0.06f, age + i * 9,
                        0.6f, 0.85f, 1f, 0.7f);
            }
        }
    }
}
