package com.melmelix.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.westview.UltronArsenal;
import com.melmelix.westview.VisionEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Ultron's arms on the Vision variant: both arms rise and aim along their
 * sweep beams, with armour, glow rings, palm glows and the beams themselves.
 */
public final class UltronArms {

    private static final ResourceLocation METAL = UltronOrbRenderer.METAL;
    private static final ResourceLocation RED = UltronOrbRenderer.RED;
    private static final ResourceLocation SOFT = MelmeLixMod.id("textures/misc/soft_glow.png");

    // Arm pivot - shoulder sockets straddling the torso, scaled with the body
    private static final double SHOULDER_Y = 1.375;
    /**
     * Shoulder offset sideways from the body centre, 5/16 of a block (0.3125) before scaling by
     * the entity scale.
     */
    private static final double SHOULDER_X = 5 / 16f;

    private UltronArms() {}

    static boolean active(VisionEntity v) {
        // The arms only take over on variant 2, while a sweep is running (sweepTicks non-negative)
        // and the entity is not dying; every pose and layer path bails out early otherwise.
        return v.variant() == 2 && v.sweepTicks() >= 0 && v.deathTime <= 0;
    }

    // Smoothstep up over the first 20 ticks, back down after tick 176
    private static float raise(float t) {
        // Smoothstep 3k^2 - 2k^3 eases in and out with zero slope at both ends, e.g. t = 10 gives
        // k = 0.5 and a weight of 0.5.
        if (t < 20) {
            float k = t / 20f;
            return k * k * (3 - 2 * k);
        }
        // The lowering takes 16 ticks, so the weight is back to 0 from t = 192 on; the clamp keeps
        // later times from going negative.
        if (t > 176) {
            float k = Mth.clamp((t - 176) / 16f, 0, 1);
            return 1 - k * k * (3 - 2 * k);
        }
        return 1;
    }

    /** Beam ray for one arm at sweep time t, or null when there is none. */
    static Vec3[] line(VisionEntity v, Vec3 pos, int side, float t) {
        return UltronArsenal.ray(v, pos, side, UltronArsenal.spread(v, pos, t));
    }

    /** Swing the arm + sleeve layer toward the target. */
    public static void pose(PlayerModel<VisionEntity> model, VisionEntity v, float age) {
        if (!active(v)) return;
        // The age minus tickCount is the partial tick, clamped so a stale or early age cannot
        // extrapolate the pose beyond one tick.
        float partial = Mth.clamp(age - v.tickCount, 0, 1);
        float t = UltronArsenal.sweepTime(v, partial);
        float w = raise(t);

        Vec3 pos = v.getPosition(partial);
        float body = Mth.rotLerp(partial, v.yBodyRotO, v.yBodyRot);

        // Side +1 is the right arm and -1 the left; the layer's palm and beam loops use the same
        // convention, so swapping it here would aim each arm at the other beam.
        Model.aim(model.rightArm, v, pos, body, +1, t, w);
        Model.aim(model.leftArm, v, pos, body, -1, t, w);
        // Sleeves copy the final arm rotation so the outer layer stays glued to the arm.
        model.rightSleeve.copyFrom(model.rightArm);
        model.leftSleeve.copyFrom(model.leftArm);
    }

    private static final class Model {

        private static void aim(ModelPart arm, VisionEntity v, Vec3 pos, float body, int side, float t, float w) {
            Vec3[] r = UltronArms.line(v, pos, side, t);
            if (r == null) return;// leave the walk cycle alone when it's off

            // Body yaw in radians; the shoulder offset is rotated by it so the socket follows the
            // torso turn.
            double yr = body * Mth.DEG_TO_RAD;
            double s = v.getScale();

            // The shoulder socket, in world space.
            // The arm bends until it lies along the shot
            Vec3 shoulder = pos.add(
                    -Math.cos(yr) * SHOULDER_X * s * side,
                    SHOULDER_Y * s,
                    -Math.sin(yr) * SHOULDER_X * s * side);

            Vec3 d = r[0].subtract(shoulder);
            // atan2 measures from +X, while Minecraft yaw 0 faces +Z, hence the -90 degree shift.
            float yaw = (float) (Mth.atan2(d.z, d.x) * Mth.RAD_TO_DEG) - 90f;
            float pitch = (float) (-Mth.atan2(d.y, Math.sqrt(d.x * d.x + d.z * d.z)) * Mth.RAD_TO_DEG);

            // A hanging arm points down, so -90 degrees of xRot lifts it level before the pitch is
            // added.
            float xr = (-90f + pitch) * Mth.DEG_TO_RAD;
            // Wrapped into -180..180 relative to the body, so the arm takes the short way round
            // instead of spinning a full turn.
            float ry = Mth.wrapDegrees(yaw - body) * Mth.DEG_TO_RAD;

            // The raise weight blends from the walk-cycle pose (w = 0) to the aim (w = 1), so the
            // arms rise and fall smoothly.
            arm.xRot = Mth.lerp(w, arm.xRot, xr);
            arm.yRot = Mth.lerp(w, arm.yRot, ry);
            arm.zRot = Mth.lerp(w, arm.zRot, 0f);
        }
    }

    public static final class Layer extends RenderLayer<VisionEntity, PlayerModel<VisionEntity>> {

        public Layer(RenderLayerParent<VisionEntity, PlayerModel<VisionEntity>> parent) {
            super(parent);
        }

        @Override
        public void render(PoseStack pose, MultiBufferSource buffer, int light, VisionEntity v,
                           float limb, float limbAmount, float partial, float age, float headYaw, float headPitch) {
            if (!active(v)) return;

            float t = UltronArsenal.sweepTime(v, partial);
            Vector3f[] palms = new Vector3f[2];

            // Armour on each arm; also records the palm position for the beams
            for (int i = 0; i < 2; i++) {
                int side = i == 0 ? 1 : -1;
                ModelPart arm = side > 0 ? model().rightArm : model().leftArm;
                // Arm-local centre in pixels; right and left arms mirror about the shoulder, which
                // is why the sign flips with side.
                float c = side > 0 ? -1 : 1;

                pose.pushPose();
                arm.translateAndRotate(pose);
                VertexConsumer vc = buffer.getBuffer(RenderType.entityCutoutNoCull(METAL));

                // Forearm casing
                float[] grey = {0.85f, 0.85f, 0.88f, 1f};
                box(vc, pose, c - 2.6f, 3.5f, -2.6f, c + 2.6f, 10.6f, 2.6f, grey, light);

                // Fin on the outer side of the arm
                float out = side > 0 ? c - 2.9f : c + 2.0f;
                box(vc, pose, out, 5f, -1f, out + 0.9f, 9.5f, 1f, grey, light);

                // Palm point in camera-relative space, taken while the arm transform is still
                // pushed; 0.7125 blocks is 11.4 pixels, just past the wrist ring.
                palms[i] = pose.last().pose().transformPosition(new Vector3f(c / 16f, 0.7125f, 0f));
                pose.popPose();
            }

            // Glow rings on each arm, brightening from 0.6 to full as the charge builds
            float hum = t < 56f
                    ? 0.6f + 0.4f * Mth.clamp((t - 20f) / 36f, 0, 1)
                    : 1f;
            for (int i = 0; i < 2; i++) {
                int side = i == 0 ? 1 : -1;
                ModelPart arm = side > 0 ? model().rightArm : model().leftArm;
                float c = side > 0 ? -1 : 1;

                pose.pushPose();
                arm.translateAndRotate(pose);
                VertexConsumer glow = buffer.getBuffer(RenderType.eyes(RED));
                float[] red = {hum, hum, hum, 1f};

                // 15728880 is full block and sky light, so the rings glow regardless of
                // surroundings.
                box(glow, pose, c - 1.3f, 10.6f, -1.3f, c + 1.3f, 11.3f, 1.3f, red, 15728880);// wrist ring
                box(glow, pose, c - 2.75f, 6f, -2.75f, c + 2.75f, 6.8f, 2.75f, red, 15728880);// mid-arm ring
                pose.popPose();
            }

            // Everything below is decoration and is skipped in the shader shadow pass
            if (ShaderCompat.shadowPass()) return;

            // Camera-facing glow at each palm
            Vec3 cam = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
            float s = v.getScale();
            VertexConsumer soft = buffer.getBuffer(RenderType.eyes(SOFT));

            for (Vector3f p : palms) {
                // A fresh stack is identity, so the halo is placed directly at the camera-relative
                // palm point recorded earlier.
                PoseStack halo = new PoseStack();
                halo.translate(p.x, p.y, p.z);
                halo.mulPose(Minecraft.getInstance().getEntityRenderDispatcher().cameraOrientation());
                // During full fire (56 to 176) the halo is fixed at 0.22; while charging it grows
                // with hum, 0.072 to 0.12 times the scale.
                float size = s * (t >= 56f && t < 176 ? 0.22f : 0.12f * hum);
                FxDraw.quad(soft, halo.last(), size, new float[]{1f, 0.12f, 0.06f, 0.9f}, 15728880);
                if (!LowPerf.on()) FxDraw.quad(soft, halo.last(), size * 0.4f, new float[]{1f, 0.85f, 0.75f, 1f}, 15728880);
            }

            // The beams, ending where UltronArsenal.reach stops them
            if (t < 20 || t >= 176) return;

            VertexConsumer vc = buffer.getBuffer(RenderType.lightning());
            // Identity matrix: the beam endpoints below are already made camera-relative by
            // subtracting cam.
            Matrix4f m = new PoseStack().last().pose();
            Vec3 pos = v.getPosition(partial);
            double lift = 0.35;// clears the ground
            // Beams fade linearly over the last 10 ticks, reaching 0 at t = 176 where drawing
            // stops.
            float fade = t < 166 ? 1f : 1f - (t - 166) / 10f;

            for (int i = 0; i < 2; i++) {
                // Palm 0 is the RIGHT arm - side +1, same convention as UltronArms.pose
                int side = i == 0 ? 1 : -1;

                Vec3[] r = UltronArms.line(v, pos, side, t);
                if (r == null) continue;

                Vec3 palm = new Vec3(palms[i].x, palms[i].y, palms[i].z);
                Vec3 end = UltronArsenal.reach(v.level(), r[0], r[1], v);

                // Ray start and end are lifted 0.35 so the beam does not clip into the ground it
                // sweeps along.
                Vec3 n = r[0].add(0, lift, 0).subtract(cam);
                Vec3 e = end.add(0, lift, 0).subtract(cam);

                if (t < 56f) {
                    // Charging: thin pulsing threads from both palms
                    float a = 0.3f + 0.25f * Mth.sin(t * 2.3f + i);
                    RibbonDraw.ribbon(vc, m, palm, n, 0.06f * s * 0.2f + 0.05f, 1f, 0.15f, 0.08f, a);
                    // The second thread is dropped back to 0.05 above the ray, hugging the ground
                    // closer than the firing beam.
                    RibbonDraw.ribbon(vc, m, n.subtract(0, lift - 0.05, 0), e.subtract(0, lift - 0.05, 0), 0.12f, 1f, 0.15f, 0.08f, a);
                } else {
                    // Firing: three nested ribbons per segment (one on low settings),
                    // each arm pulsing out of phase with the other
                    boolean low = LowPerf.on();
                    float pulse = low ? 1f : 1f + 0.12f * Mth.sin(t * 1.7f + i);
                    // Width never drops below 0.6 blocks, so small-scaled bodies still get a
                    // visible beam.
                    float w = Math.max(0.6f, s * 0.09f) * pulse;
                    float g = (float) lift * pulse;
                    if (low) {
                        RibbonDraw.ribbon(vc, m, palm, n, w * 0.8f, 1f, 0.3f, 0.18f, 0.85f * fade);
                        RibbonDraw.ribbon(vc, m, n, e, g, 1f, 0.3f, 0.18f, 0.85f * fade);
                    } else {
                        RibbonDraw.ribbon(vc, m, palm, n, w * 1.6f, 0.8f, 0.04f, 0.02f, 0.3f * fade);
                        RibbonDraw.ribbon(vc, m, palm, n, w * 0.8f, 1f, 0.18f, 0.08f, 0.55f * fade);
                        RibbonDraw.ribbon(vc, m, palm, n, w * 0.3f, 1f, 0.85f, 0.75f, 0.95f * fade);
                        RibbonDraw.ribbon(vc, m, n, e, g * 1.5f, 0.8f, 0.04f, 0.02f, 0.3f * fade);
                        RibbonDraw.ribbon(vc, m, n, e, g, 1f, 0.18f, 0.08f, 0.6f * fade);
                        RibbonDraw.ribbon(vc, m, n, e, g * 0.35f, 1f, 0.85f, 0.75f, 0.95f * fade);
                    }

                    // A faint guide along where the beam will be 14 ticks ahead
                    if (t < 158f) {
                        Vec3[] ahead = UltronArms.line(v, pos, side, t + 14f);
                        if (ahead != null) {
                            Vec3 an = ahead[0].add(0, 0.05, 0).subtract(cam);
                            Vec3 ae = UltronArsenal.reach(v.level(), ahead[0], ahead[1], v).add(0, 0.05, 0).subtract(cam);
                            RibbonDraw.ribbon(vc, m, an, ae, 0.18f, 1f, 0.2f, 0.1f, 0.22f + 0.1f * Mth.sin(t * 3f));
                        }
                    }
                }
            }
        }

        private PlayerModel<VisionEntity> model() {
            return getParentModel();
        }

        // Coordinates arrive in pixels from the call sites; convert once here
        private static void box(VertexConsumer vc, PoseStack pose, float x0, float y0, float z0,
                                float x1, float y1, float z1, float[] c, int light) {
            FxDraw.box(vc, pose.last(),
                    x0 / 16f, y0 / 16f, z0 / 16f,
                    x1 / 16f, y1 / 16f, z1 / 16f,
                    c, light, OverlayTexture.NO_OVERLAY);
        }
    }
}
