/*
 * Renders the chapter's cast entities as player-shaped humanoids whose posture and texture come
 * from the entity's pose() and look() values. setupRotations moves and tilts the whole body for a
 * few poses, while the nested Model rewrites individual limb angles each frame. Both ramp their
 * motion from poseAge, so a new pose eases in rather than snapping. Textures come from a table
 * indexed by look, plus one texture kept for a single look and pose pairing, and the name tag is
 * suppressed.
 */
package com.melmelix.flashback.hellfire.ch6.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.flashback.hellfire.ch6.CastEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/** Humanoid renderer for the chapter cast. The entity's pose id drives the model animation; its look id
 *  picks the texture. The cast is rendered without a nametag. */
public class CastRenderer extends HumanoidMobRenderer<CastEntity, CastRenderer.Model> {

    /**
     * Indexed directly by look(); getTextureLocation clamps the index into 0..4, so the order of
     * entries is what maps look values to skins.
     */
    private static final ResourceLocation[] TEX = {
            tex("cop_a"), tex("cop_b"), tex("thug"), tex("punk"), tex("biker")
    };
    /**
     * Used instead of the table entry only when look is 4 and pose is 14.
     */
    private static final ResourceLocation BARE = tex("biker_bare");

    /**
     * Builds a mod-namespaced path under textures/entity/hellfire/ch6, so the name thug resolves
     * to .../ch6/thug.png.
     */
    static ResourceLocation tex(String name) {
        return MelmeLixMod.id("textures/entity/hellfire/ch6/" + name + ".png");
    }

    public CastRenderer(EntityRendererProvider.Context ctx) {
        // Bakes the vanilla player layer into the custom Model; 0.5 is the shadow radius.
        super(ctx, new Model(ctx.bakeLayer(ModelLayers.PLAYER)), 0.5f);
    }

    @Override
    protected void setupRotations(CastEntity e, PoseStack pose, float bob, float bodyYaw, float partial, float scale) {
        // The vanilla body rotation is applied first, so the extra translations and tilts below
        // happen in the entity's facing frame.
        super.setupRotations(e, pose, bob, bodyYaw, partial, scale);
        int p = e.pose();
        // Six ticks to reach full depth; for example poseAge 3 gives t = 0.5, so pose 9 lowers the
        // body by 0.21 blocks.
        float t = Mth.clamp(e.poseAge(partial) / 6f, 0f, 1f); // ease into the lowered poses
        switch (p) {
            case 7 -> {
                // Tilts 16 degrees per tick of pose age and reaches the 90 degree cap after 5.625
                // ticks; the translations around the rotation set its pivot height instead of
                // rotating about the feet.
                float ag = e.poseAge(partial); // tips over around a pivot, capped at 90°
                pose.translate(0f, 0.9f, 0f);
                pose.mulPose(Axis.XP.rotationDegrees(Math.min(90f, ag * 16f)));
                pose.translate(0f, -0.59999996f, 0f);
            }
            // Not animated: raised slightly and rotated the full 90 degrees at once, whereas pose
            // 7 reaches that angle gradually.
            case 8 -> { pose.translate(0f, 0.14f, 0f); pose.mulPose(Axis.XP.rotationDegrees(90f)); } // lying flat
            case 9, 14 -> pose.translate(0f, -0.42f * t, 0f); // hips settle down over time
            // Fixed drop with no easing, unlike poses 9 and 14.
            case 11 -> pose.translate(0f, -0.36f, 0f);
            default -> { }
        }
    }

    @Override
    public ResourceLocation getTextureLocation(CastEntity e) {
        // Checked before the table lookup, since look 4 otherwise maps to the last table entry.
        if (e.look() == 4 && e.pose() == 14) return BARE;
        // Out-of-range looks fall back to an end of the table: negative values give the first
        // texture, values above 4 the last.
        return TEX[Mth.clamp(e.look(), 0, TEX.length - 1)];
    }

    /**
     * Always false, so no cast member shows a name tag whatever its custom name.
     */
    @Override
    protected boolean shouldShowName(CastEntity e) { return false; }

    /** Player model posed per cast pose. Starts from the vanilla pose then overrides. */
    public static class Model extends PlayerModel<CastEntity> {
        /**
         * The false argument selects the wide-arm player model rather than the slim one.
         */
        public Model(ModelPart root) { super(root, false); }

        @Override
        public void setupAnim(CastEntity e, float ls, float la, float age, float netHeadYaw, float pitch) {
            // Passes zero limb swing so the vanilla walking swing never plays (pose 1 supplies its
            // own), and clamps head yaw to ±55 and pitch to ±35 before vanilla applies them.
            super.setupAnim(e, 0, 0, age, Mth.clamp(netHeadYaw, -55, 55), Mth.clamp(pitch, -35, 35));
            float a = age - (float) Math.floor(age); // fractional part of age, used as the partial tick
            // Seven-tick ramp, then smoothstep: poseAge 1.75 gives raw 0.25 and eased 0.15625,
            // while poseAge 3.5 gives 0.5 either way, so limbs start and stop moving gently.
            float t = Mth.clamp(e.poseAge(a) / 7f, 0f, 1f);
            t = t * t * (3f - 2f * t); // smoothstep
            // Slow sine used only by the default pose, swaying the arms by ±0.02 radians.
            float breathe = Mth.sin(age * 0.08f);
            switch (e.pose()) {
                case 1 -> { // walking swing
                    float s = Mth.sin(age * 0.5f);
                    rightLeg.xRot = s * 0.7f; leftLeg.xRot = -s * 0.7f;
                    rightArm.xRot = -s * 0.5f; leftArm.xRot = s * 0.5f;
                }
                case 2 -> { rightArm.xRot = -1.45f * t; rightArm.yRot = -0.1f * t; leftArm.zRot = -0.1f; }
                case 3 -> { rightArm.xRot = -0.95f * t; leftArm.xRot = -0.95f * t; rightArm.yRot = -0.75f * t; leftArm.yRot = 0.75f * t; head.xRot += 0.06f * t; }
                case 4 -> { float j = Mth.sin(age * 1.7f) * 0.03f; rightArm.xRot = -1.5f * t + j; leftArm.xRot = -1.5f * t + j; rightArm.yRot = -0.32f * t; leftArm.yRot = 0.32f * t; rightLeg.xRot = 0.12f * t; leftLeg.xRot = -0.12f * t; }
                // Uses its own three-tick linear ramp instead of the smoothed t, so this pose
                // settles faster.
                case 5 -> { float tc = Mth.clamp(e.poseAge(a) / 3f, 0f, 1f); rightArm.xRot = -1.5f * tc; leftArm.xRot = -1.5f * tc; body.xRot = 0.25f * tc; rightLeg.xRot = 0.35f * tc; leftLeg.xRot = -0.3f * tc; }
                case 6 -> { float w = Math.abs(Mth.sin(age * 0.9f)); head.xRot = -0.35f * t - w * 0.12f; body.xRot = -0.1f * t; rightArm.xRot = -0.4f * t; leftArm.xRot = -0.4f * t; rightArm.zRot = 0.25f + w * 0.1f; leftArm.zRot = -0.25f - w * 0.1f; }
                case 7 -> { float f = Mth.sin(age * 1.1f) * 0.3f; rightArm.xRot = -2.5f + f; leftArm.xRot = -2.3f - f; rightArm.zRot = 0.9f; leftArm.zRot = -0.9f; rightLeg.xRot = -0.6f + f; leftLeg.xRot = 0.4f - f; head.xRot = -0.4f; }
                case 8 -> { rightArm.xRot = -0.2f; leftArm.xRot = 0.15f; rightArm.zRot = 0.5f; leftArm.zRot = -0.35f; rightLeg.zRot = 0.1f; leftLeg.zRot = -0.16f; head.yRot = 0.6f; head.xRot = 0; }
                case 9, 14 -> { // legs raised, arms forward, with a slight shake
                    float r = Mth.sin(age * 2.1f) * 0.04f;
                    rightLeg.xRot = -1.35f * t; leftLeg.xRot = -1.35f * t; rightLeg.yRot = 0.2f; leftLeg.yRot = -0.2f;
                    body.xRot = 0.5f * t; head.xRot = 0.6f * t + r;
                    rightArm.xRot = -2.5f * t + r; leftArm.xRot = -2.5f * t - r; rightArm.yRot = -0.5f * t; leftArm.yRot = 0.5f * t;
                    // Pose 14 shares pose 9's raised-leg posture, but its arms are then
                    // overwritten with fixed angles, discarding the eased arm values set just
                    // above.
                    if (e.pose() == 14) { rightArm.xRot = -1.0f; leftArm.xRot = -1.0f; rightArm.yRot = -0.9f; leftArm.yRot = 0.9f; }
                }
                case 10 -> { rightArm.xRot = -2.9f * t; leftArm.xRot = -2.9f * t; rightArm.zRot = 0.3f * t; leftArm.zRot = -0.3f * t; head.xRot -= 0.05f; }
                case 11 -> { rightLeg.xRot = -1.4f; leftLeg.xRot = -1.4f; rightLeg.yRot = 0.2f; leftLeg.yRot = -0.2f; rightArm.xRot = -0.6f; leftArm.xRot = -0.6f; body.xRot = 0.1f; }
                case 12 -> { rightArm.xRot = -0.9f; leftArm.xRot = -0.9f; rightArm.yRot = -0.7f; leftArm.yRot = 0.7f; body.xRot = -0.08f; head.xRot += 0.1f; rightLeg.xRot = -0.35f; leftLeg.xRot = 0.1f; }
                case 13 -> { leftArm.xRot = -1.1f; leftArm.yRot = 0.4f; rightArm.xRot = -1.0f + Mth.sin(age * 0.8f) * 0.05f; rightArm.yRot = -0.5f; head.xRot += 0.3f; }
                // Any pose without a case, including 0, keeps the vanilla angles apart from a
                // small outward arm tilt.
                default -> { rightArm.zRot = 0.06f + 0.02f * breathe; leftArm.zRot = -0.06f - 0.02f * breathe; }
            }
            // The outer overlay parts must copy the final angles: vanilla copies them inside
            // super.setupAnim, before the overrides above, so without this the hat, jacket,
            // sleeves and pants would stay in the vanilla pose.
            hat.copyFrom(head); jacket.copyFrom(body); leftSleeve.copyFrom(leftArm); rightSleeve.copyFrom(rightArm);
            leftPants.copyFrom(leftLeg); rightPants.copyFrom(rightLeg);
        }
    }
}
