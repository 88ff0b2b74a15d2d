package com.melmelix.copter.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.LowPerf;
import com.melmelix.client.ShaderCompat;
import com.melmelix.copter.ThanoscopterEntity;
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
import net.minecraft.world.entity.LivingEntity;

/**
 * Draws the Thanoscopter: the hull, the tail rotor and the top rotor with a
 * cutout layer, the deployable guns, then the glass with a translucent layer.
 * Above the 0.55 rotor fraction a flat translucent rotor disc is drawn whose
 * alpha tracks the speed, and from 0.9 on the blades themselves are hidden.
 * The frame is pitched and rolled by the flight's tilt.
 *
 * In low-performance mode the tilt and the disc are skipped; during a shader
 * shadow pass the disc is skipped.
 */
public class ThanoscopterRenderer extends EntityRenderer<ThanoscopterEntity> {

    private static final ResourceLocation TEX =
            MelmeLixMod.id("textures/entity/thanoscopter/thanoscopter.png");
    /** The flat rotor-disc sprite shown while the blades are a blur. */
    private static final ResourceLocation DISC =
            MelmeLixMod.id("textures/entity/thanoscopter/rotor_disc.png");
    /** The deployable-gun texture. */
    private static final ResourceLocation GUNS =
            MelmeLixMod.id("textures/entity/thanoscopter/guns.png");

    private static final float BLUR_FROM = 0.55f;
    private static final float BLUR_FULL = 0.9f;

    private final ThanoscopterModel model;
    private final CopterGunsModel guns;

    public ThanoscopterRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.shadowRadius = 1.1f;
        this.model = new ThanoscopterModel(ThanoscopterModel.createLayer().bakeRoot());
        this.guns = new CopterGunsModel(CopterGunsModel.createLayer().bakeRoot());
        ThanoscopterClient.init();
    }

    /**
     * Culls against the bounding box grown by 2.5 blocks, so the blades and
     * tail that reach past the hitbox are not culled while still in view.
     */
    @Override
    public boolean shouldRender(ThanoscopterEntity e, Frustum frustum,
            double x, double y, double z) {
        // Both checks must pass: the entity's own distance check, and the frustum test against the
        // grown box.
        return e.shouldRender(x, y, z)
                && frustum.isVisible(e.getBoundingBox().inflate(2.5));
    }

    @Override
    public void render(ThanoscopterEntity e, float yaw, float pt, PoseStack pose,
            MultiBufferSource buf, int light) {
        boolean low = LowPerf.on();
        float rotor = e.rotor(pt);
        float spin = e.spin(pt);

        pose.pushPose();
        // Facing runs 180 - yaw, so the model's authored front follows the entity's facing.
        pose.mulPose(Axis.YP.rotationDegrees(180f - yaw));
        if (!low) {
            // Pitch and roll by the flight tilt, about a point 0.75 above the origin.
            pose.translate(0f, 0.75f, 0f);
            pose.mulPose(Axis.XP.rotationDegrees(-e.tiltPitch(pt)));
            pose.mulPose(Axis.ZP.rotationDegrees(-e.tiltRoll(pt)));
            pose.translate(0f, -0.75f, 0f);
        }
        // The model is authored upside-down: flip it and lift it onto the origin.
        pose.scale(-1f, -1f, 1f);
        // Model units are 1/16 block, so 1.5 here is 24 model units.
        pose.translate(0f, -1.501f, 0f);

        // The top rotor spins about its mast-top pivot.
        model.rotor.yRot = spin * Mth.DEG_TO_RAD;
        // The tail rotor spins about its x axis at 1.7x the top rotor's rate.
        model.tailRotor.xRot = spin * 1.7f * Mth.DEG_TO_RAD;

        // Blur requires all three: full-performance mode, a rotor fraction above BLUR_FROM, and no
        // shader shadow pass. This flag gates both the disc and the hiding of the blades.
        boolean blur = !low && rotor > BLUR_FROM && !ShaderCompat.shadowPass();
        VertexConsumer solid = buf.getBuffer(RenderType.entityCutoutNoCull(TEX));
        model.hull.render(pose, solid, light, OverlayTexture.NO_OVERLAY);
        model.tailRotor.render(pose, solid, light, OverlayTexture.NO_OVERLAY);
        // While the disc is drawn, the blades are hidden once the rotor reaches
        // BLUR_FULL; the hub itself always draws.
        model.blades.visible = !blur || rotor < BLUR_FULL;
        // The visibility is assigned on every frame, because one model instance is shared by every
        // Thanoscopter drawn. A value left over from another copter would otherwise carry over.
        model.rotor.render(pose, solid, light, OverlayTexture.NO_OVERLAY);

        // Guns swing out with `deploy`, their barrels spin and they follow the
        // pilot's view.
        float gunsAmt = e.deploy(pt);
        if (gunsAmt > 0f) {
            LivingEntity gunner = e.getControllingPassenger();
            float traverse = 0f;
            float pitch = 0f;
            if (gunner != null) {
                // Yaw relative to the hull's own facing; pitch is the view pitch.
                float body = net.minecraft.util.Mth.rotLerp(pt,
                        e.yRotO, e.getYRot());
                // wrapDegrees keeps the traverse within -180..180. Turning from a body yaw of 170
                // to a view yaw of -170 gives 20, not -340.
                traverse = Mth.wrapDegrees(gunner.getViewYRot(pt) - body);
                pitch = gunner.getViewXRot(pt);
            }
            guns.pose(gunsAmt, e.barrels(pt), traverse, pitch);
            // Both wings go into one buffer.
            VertexConsumer gunsVc =
                    buf.getBuffer(RenderType.entityCutoutNoCull(GUNS));
            // Both wings render under the same pose, so they inherit the tilt and the flip.
            guns.wing[0].render(pose, gunsVc, light, OverlayTexture.NO_OVERLAY);
            guns.wing[1].render(pose, gunsVc, light, OverlayTexture.NO_OVERLAY);
        }

        // The glass shares the main texture but is drawn translucent.
        VertexConsumer glass = buf.getBuffer(RenderType.entityTranslucent(TEX));
        model.glass.render(pose, glass, light, OverlayTexture.NO_OVERLAY);

        if (blur) {
            // The disc fades in from BLUR_FROM and is fully opaque at BLUR_FULL.
            float t = Mth.clamp((rotor - BLUR_FROM) / (BLUR_FULL - BLUR_FROM), 0f, 1f);
            // The translation matches BLADE_Y and BLADE_Z in blocks: -17.5 / 16 = -1.09375 and -1
            // / 16 = -0.0625.
            pose.pushPose();
            // The disc sits at the blade plane and turns slowly with the rotor.
            pose.translate(0f, -1.09375f, -0.0625f);
            pose.mulPose(Axis.YP.rotationDegrees(spin * 0.35f));
            // A radius of 1.75 blocks is 28 model units. That is just past the 27-unit
            // BLADE_REACH, so the disc covers the blade tips.
            float r = 1.75f;
            int a = (int) (t * 255f);
            VertexConsumer disc = buf.getBuffer(RenderType.entityTranslucent(DISC));
            PoseStack.Pose pm = pose.last();
            // One quad with corners in order round the edge, UVs 0..1 across the disc sprite. The
            // normal is -Y because the frame has been flipped upside-down.
            disc.addVertex(pm, -r, 0f, -r).setColor(255, 255, 255, a).setUv(0, 0)
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(pm, 0f, -1f, 0f);
            disc.addVertex(pm, -r, 0f, r).setColor(255, 255, 255, a).setUv(0, 1)
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(pm, 0f, -1f, 0f);
            disc.addVertex(pm, r, 0f, r).setColor(255, 255, 255, a).setUv(1, 1)
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(pm, 0f, -1f, 0f);
            disc.addVertex(pm, r, 0f, -r).setColor(255, 255, 255, a).setUv(1, 0)
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(pm, 0f, -1f, 0f);
            pose.popPose();
        }

        pose.popPose();
        // super.render runs after the final pop, in the unflipped entity frame.
        super.render(e, yaw, pt, pose, buf, light);
    }

    @Override
    public ResourceLocation getTextureLocation(ThanoscopterEntity e) {
        return TEX;
    }
}
