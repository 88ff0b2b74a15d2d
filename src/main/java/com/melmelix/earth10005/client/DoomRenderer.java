package com.melmelix.earth10005.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.earth10005.DoomEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.model.HumanoidArmorModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Renders Doom on the player model with an armor layer, his cloak, and a
 * seated rig for the chair pose.
 */
public class DoomRenderer extends LivingEntityRenderer<DoomEntity, DoomRenderer.DoomModel> {

    public DoomRenderer(EntityRendererProvider.Context context) {
        super(context, new DoomModel(VillainModels.armor()), 0.55F);
        this.addLayer(new HumanoidArmorLayer<>(
                this,
                new HumanoidArmorModel<>(context.bakeLayer(ModelLayers.PLAYER_INNER_ARMOR)),
                new HumanoidArmorModel<>(context.bakeLayer(ModelLayers.PLAYER_OUTER_ARMOR)),
                context.getModelManager()
        ));
    }

    /** The body skin. */
    public static final ResourceLocation BODY_TEXTURE =
            MelmeLixMod.id("textures/entity/doom/villain_armor_steel.png");

    @Override
    public ResourceLocation getTextureLocation(DoomEntity entity) {
        return BODY_TEXTURE;
    }

    /* ==================================================================
     * Gravity
     * ================================================================== */

    /**
     * Applies the entity's tumble (pitch) and roll about a pivot above the
     * feet, corrected for the entity scale.
     */
    @Override
    protected void setupRotations(DoomEntity entity, PoseStack poseStack, float bob,
                                  float yBodyRot, float partialTick, float scale) {
        super.setupRotations(entity, poseStack, bob, yBodyRot, partialTick, scale);

        float pitch = entity.tumble(partialTick);
        float roll = entity.roll(partialTick);
        // With both angles zero the rotations do nothing, so the pivot moves are skipped.
        if (pitch == 0.0F && roll == 0.0F) return;

        float pivot = 1.0439999F;
        // The pose stack is already scaled by the entity scale here, so dividing keeps the pivot
        // at about 1.044 blocks whatever the scale; at scale 2 it becomes 0.522. The 0.01 floor
        // stops a zero or negative scale from dividing by zero.
        pivot /= Math.max(0.01F, scale);

        // Moving up, rotating and moving back turns the body about the pivot instead of the feet.
        // Pitch is applied before roll, so roll happens in the already pitched frame.
        poseStack.translate(0.0F, pivot, 0.0F);
        poseStack.mulPose(Axis.XP.rotation(pitch));
        poseStack.mulPose(Axis.ZP.rotation(roll));
        poseStack.translate(0.0F, -pivot, 0.0F);
    }

    /** The cloak is drawn after the body. */
    @Override
    public void render(DoomEntity entity, float entityYaw, float partialTick,
                       PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        // The body is drawn first and the cloak after it, in the same pose stack state.
        super.render(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
        DoomCloak.render(entity, poseStack, buffer, packedLight, partialTick);
    }

    /* ==================================================================
     * Hands
     * ================================================================== */

    public static final float[] CLASP = {-3.2F, 1.75F, -3.65F, -0.20F, -0.15F, -1.0F};

    /**
     * Hand points in model pixels, right then left; rewritten by the model
     * on every pose pass.
     */
    private static final float[] HANDS = {-6.0F, 12.0F, 0.0F, 6.0F, 12.0F, 0.0F};

    /** World position of a hand, scaled and turned through the body yaw. */
    public static Vec3 hand(DoomEntity entity, boolean right, float partialTick) {
        // HANDS stores x, y, z per hand: right at 0 and left at 3.
        int at = right ? 0 : 3;
        float scale = entity.getScale();
        // Model pixels run downward from a point 1.501 blocks above the feet, 16 to a block, with
        // x mirrored. A hand at y 12 at scale 1 is 1.501 - 0.75 = 0.751 blocks up.
        double px = -HANDS[at] / 16.0 * scale;
        double py = (1.501 - HANDS[at + 1] / 16.0) * scale;
        double pz = HANDS[at + 2] / 16.0 * scale;

        // This is the same 180 minus body-yaw turn the renderer gives the body, so the point
        // follows the body and not the head. rotLerp interpolates across the 360-degree wrap.
        float turn = (180.0F - Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot))
                * Mth.DEG_TO_RAD;
        double cs = Math.cos(turn);
        double sn = Math.sin(turn);
        return entity.getPosition(partialTick)
                .add(px * cs + pz * sn, py, -px * sn + pz * cs);
    }

    @Override
    protected boolean shouldShowName(DoomEntity entity) {
        return false;
    }

    /* ==================================================================
     * The model
     * ================================================================== */

    /** The player model, posed by the entity's pose id and age. */
    public static final class DoomModel extends PlayerModel<DoomEntity> {
        private static final float[] FOLD_R = {-0.55F, -1.2F, -0.3F};
        private static final float[] FOLD_L = {-0.67F, 1.2F, 0.3F};
        private static final float FOLD_DROP = 1.4F;
        private static final float FOLD_FORWARD = 0.2F;
        private static final float RAISE_DROP = 2.0F;

        DoomModel(ModelPart root) {
            super(root, false);
        }

        @Override
        public void setupAnim(DoomEntity entity, float limbSwing, float limbSwingAmount,
                              float ageInTicks, float netHeadYaw, float headPitch) {
            // Limb swing is passed as zero so the inherited walk cycle never moves the limbs.
            super.setupAnim(entity, 0.0F, 0.0F, ageInTicks, netHeadYaw, headPitch);

            /* Legs stay straight, slightly splayed; no walk cycle. */
            rightLeg.xRot = 0.0F;
            leftLeg.xRot = 0.0F;
            rightLeg.zRot = 0.03F;
            leftLeg.zRot = -0.03F;

            /* Idle arm sway; none while seated (pose 10). */
            float breathe = entity.poseId() == DoomEntity.SEATED
                    ? 0.0F : Mth.sin(ageInTicks * 0.05F) * 0.025F;

            /* Arm angles (x, y, z), written to the arms at the end. */
            float[] right = {-0.12F, 0.0F, 1.12F + breathe};
            float[] left = {-0.12F, 0.0F, -1.12F - breathe};
            // ageInTicks minus tickCount is the partial tick, so pose timers interpolate between
            // ticks.
            float poseTime = entity.poseAge(ageInTicks - entity.tickCount);
            float fold = entity.folded(ageInTicks - entity.tickCount);
            /* Folded arms, eased in by the fold amount. */
            if (fold > 0.0F) {
                blend(right, new float[]{FOLD_R[0] - breathe, FOLD_R[1], FOLD_R[2] + breathe * 0.5F}, fold);
                blend(left, new float[]{FOLD_L[0] - breathe, FOLD_L[1], FOLD_L[2] - breathe * 0.5F}, fold);
                rightArm.y += FOLD_DROP * fold;
                leftArm.y += FOLD_DROP * fold;
                rightArm.z -= FOLD_FORWARD * fold;
                leftArm.z -= FOLD_FORWARD * fold;
                head.xRot -= 0.08F * fold;
                hat.xRot = head.xRot;
            }
            /* Timed single-arm gestures: ease in, hold, ease out. */
            switch (entity.poseId()) {
                // ease's hold is an end time, not a duration: full after 2 ticks, held until tick
                // 8, gone by tick 12. At tick 10 the weight is 0.5.
                case DoomEntity.BLOCK -> blend(right, new float[]{-1.55F, -0.12F, 0.05F}, ease(poseTime, 2, 8, 4));
                case DoomEntity.SMACK -> {
                    /* The arm sweeps across over the first five ticks. */
                    float out = Mth.clamp(poseTime / 5.0F, 0.0F, 1.0F);
                    blend(left, new float[]{-1.35F, Mth.lerp(out, 1.0F, -0.75F), 0.0F}, ease(poseTime, 1.5F, 7, 5));
                }
                case DoomEntity.CATCH -> {
                    /* Raised arm with a tremble; held until the pose ends. */
                    float tremble = Mth.sin(ageInTicks * 2.7F) * 0.035F;
                    // A hold of 999 keeps the arm up for the whole pose and only eases it in.
                    blend(right, new float[]{-1.57F + tremble, -0.08F, 0.04F - tremble},
                            ease(poseTime, 2, 999, 1));
                }
                case DoomEntity.BLAST -> blend(left, new float[]{-1.6F, 0.12F, 0.00F}, ease(poseTime, 4, 18, 6));
                default -> { }
            }

            boolean seated = entity.poseId() == DoomEntity.SEATED;
            /* Read by renderToBuffer to pick the seated rig. */
            this.seatedNow = seated;
            float kneel = 0.0F;
            if (entity.poseId() == DoomEntity.FALL) {
                /* Fixed kneeling pose: arms forward, legs bent, head bowed. */
                right = new float[]{-1.25F, 0.45F, 0.15F};
                left = new float[]{-1.25F, -0.45F, -0.15F};
                rightLeg.xRot = -1.45F;
                leftLeg.xRot = -1.30F;
                rightLeg.zRot = 0.06F;
                leftLeg.zRot = -0.06F;
                head.xRot = 0.60F;
                hat.xRot = 0.60F;
            } else if (entity.poseId() == DoomEntity.KNEEL) {
                /* Drops to one knee over two ticks. */
                kneel = Mth.clamp(poseTime / 2.0F, 0.0F, 1.0F);
            } else if (entity.poseId() == DoomEntity.SLAM) {
                kneel = 1.0F;
            } else if (entity.poseId() == DoomEntity.RISE) {
                /* Stands back up over sixteen ticks, smoothstepped. */
                float riseT = Mth.clamp(poseTime / 16.0F, 0.0F, 1.0F);
                // Smoothstep makes the rise start and end gently: at riseT 0.5, kneel is 0.5.
                kneel = 1.0F - riseT * riseT * (3.0F - 2.0F * riseT);
            }
            if (kneel > 0.0F) {
                /* Lower every part, then bend the legs into the kneel. */
                float sink = 6.0F * kneel;
                head.y += sink;
                hat.y += sink;
                body.y += sink;
                jacket.y += sink;
                rightArm.y += sink;
                leftArm.y += sink;
                rightLeg.y += sink;
                leftLeg.y += sink;
                rightLeg.xRot = Mth.lerp(kneel, rightLeg.xRot, -1.05F);
                leftLeg.xRot = Mth.lerp(kneel, leftLeg.xRot, 1.05F);
                rightLeg.zRot = Mth.lerp(kneel, rightLeg.zRot, 0.05F);
                leftLeg.zRot = Mth.lerp(kneel, leftLeg.zRot, -0.05F);
                head.xRot = Mth.lerp(kneel, head.xRot, 0.45F);
                hat.xRot = head.xRot;
                blend(right, new float[]{-0.50F, -0.10F, 0.05F}, kneel);
                blend(left, new float[]{0.55F, 0.0F, -0.35F}, kneel);
            }
            if (entity.poseId() == DoomEntity.SLAM) {
                /* Kneeling strike: slow wind-up, then a quick drive down. */
                float wind = smooth(Mth.clamp(poseTime / 9.0F, 0.0F, 1.0F));
                // The drive starts at tick 9 and is complete at tick 12. Squaring makes it
                // accelerate: at tick 10.5 it is 0.5 squared, or 0.25.
                float drive = Mth.clamp((poseTime - 9) / 3.0F, 0.0F, 1.0F);
                drive *= drive;

                float quiver = poseTime > 12 ? Mth.sin(ageInTicks * 2.9F) * 0.030F : 0.0F;

                // The drive blend starts from the wound-up result, so the drive must come after
                // the wind.
                blend(right, new float[]{-2.75F, -0.25F, 0.35F},    wind);
                blend(right, new float[]{-0.30F + quiver, -0.10F, 0.34F}, drive);
                blend(left, new float[]{0.35F, 0.0F, -0.75F},  wind);

                /* The torso leans into the drive; parts shift forward and
                 * down to follow the lean. */
                float lean = 0.80F * drive - 0.12F * wind * (1.0F - drive);
                body.xRot = lean;
                jacket.xRot = lean;
                // Parts shift as if the torso swings about a point 12 pixels below the neck. At
                // lean 0.8, reach is about -8.6 and sink about 3.6 + 2.5 = 6.1.
                float reach = -Mth.sin(lean) * 12.0F;
                float sink = (1.0F - Mth.cos(lean)) * 12.0F
                           + 2.5F * drive;
                rightArm.z += reach; leftArm.z += reach;
                // These are assigned, not added, and the else branch zeroes them. Their values
                // would otherwise stay on the parts into later frames.
                head.z = reach;      hat.z = reach;
                body.z = reach;      jacket.z = reach;
                rightArm.y += sink; leftArm.y += sink;
                head.y += sink;      hat.y += sink;
                body.y += sink;      jacket.y += sink;

                head.xRot = Mth.lerp(drive, -0.25F * wind, 0.55F);
                hat.xRot = head.xRot;
            } else {
                /* Reset what the strike pose sets. */
                body.xRot = 0.0f;
                jacket.xRot = 0.0f;
                head.z = 0.0f; hat.z = 0.0f;
                body.z = 0.0f; jacket.z = 0.0f;
            }

            /* Arms spread out and held, head tilted up; released as the
             * scene runs out. */
            if (entity.poseId() == DoomEntity.COMMAND) {
                float offering = smooth(Mth.clamp(poseTime / 44.0F, 0.0F, 1.0F));
                float remaining = entity.sceneTicks() - entity.ringAge(ageInTicks - entity.tickCount);
                // The pose fades out over the scene's last 18 ticks. remaining is the number of
                // ticks left in the scene.
                float inhale = offering * smooth(Mth.clamp(remaining / 18.0F, 0.0F, 1.0F));
                float held = Mth.sin(ageInTicks * 1.9F) * 0.025F * inhale;
                /* The arms spread wider over the pose. */
                float lift = Mth.clamp(poseTime / 190.0F, 0.0F, 1.0F);
                float out = Mth.lerp(lift, 1.18F, 1.46F) + breathe;
                blend(right, new float[]{-0.50F + held, 0.35F, +out + held}, inhale);
                blend(left,  new float[]{-0.50F - held, -0.35F, -out + held}, inhale);
                head.xRot = Mth.lerp(inhale, head.xRot, -0.32F);
                hat.xRot = head.xRot;
            }

            if (seated) {
                seatedTorso(right, left);
            } else {
                /* Clear offsets the seated rig may have left. */
                body.x = 0.0F;
                body.zRot = 0.0F;
                jacket.x = 0.0F;
                jacket.zRot = 0.0F;
                head.x = 0.0F;
                head.zRot = 0.0F;
                hat.x = 0.0F;
                hat.zRot = 0.0F;
                /* A raised arm drops a little at the shoulder. */
                rightArm.y += RAISE_DROP * raised(right[0]);
                // At full, a raised arm's shoulder drops by 2 pixels.
                leftArm.y += RAISE_DROP * raised(left[0]);
            }

            // Arm angles are written once, after every blend. In the seated pose the rig has
            // already overwritten them.
            rightArm.xRot = right[0]; rightArm.yRot = right[1]; rightArm.zRot = right[2];
            leftArm.xRot = left[0];   leftArm.yRot = left[1];   leftArm.zRot = left[2];

            /* Smaller head, hat layer included. */
            head.xScale = head.yScale = head.zScale = 0.90F;
            hat.xScale = hat.yScale = hat.zScale = 0.90F;

            // Sleeves copy the arms only after the arm pose is final.
            rightSleeve.copyFrom(rightArm);
            leftSleeve.copyFrom(leftArm);
            /* Record the hand points for hand(). */
            fist(rightArm, -1, HANDS, 0);
            fist(leftArm, 1, HANDS, 3);

            rightPants.copyFrom(rightLeg);
            leftPants.copyFrom(leftLeg);
        }

        /* The seated rig. */

        public static final float[] SEATED_RIG = {
                0.54f, -0.1f, 0.8f,   0.6f, -4.8f, 9.4f,
                -4.0f, -3.4f, 9.8f,   -8.4f, 8.2f, 9.2f,  0.5f,
                8.6f, 9.0f, -6.6f,  -2.6f, 11.6f,
                -5.0f, -2.9f, 19.6f, -6.0f, 3.6f, 11.4f,
                -4.7f, 4.6f, 19.6f, -5.4f, -1.4f,
                1.35f, 0.09f, 0.0f,
                0.42f,
        };
        private final DoomSeatedRig rig = new DoomSeatedRig();
        /** Set by the pose pass; selects the seated rig at render time. */
        private boolean seatedNow;

        private void seatedTorso(float[] right, float[] left) {
            float[] p = SEATED_RIG;
            rig.pose(p);
            /* Torso and head sit at the rig's neck point. */
            body.setPos(rig.neck[0], rig.neck[1], rig.neck[2]);
            // Entries 30 to 32 of SEATED_RIG set the head and chest angles directly.
            body.setRotation(p[32], rig.chestRot[1], rig.chestRot[2]);
            jacket.copyFrom(body);
            head.setPos(rig.neck[0], rig.neck[1], rig.neck[2]);
            head.setRotation(p[30], 0.0F, p[31]);
            hat.copyFrom(head);

            /* Arms hang from the rig's shoulders, offset one pixel outward
             * through the upper-arm rotation. */
            float[] rs = DoomSeatedRig.apply(DoomSeatedRig.zyx(rig.rUpperRot[2], 0.0F,      rig.rUpperRot[0]), +1, 0.0f, 0.0f);
            float[] ls = DoomSeatedRig.apply(DoomSeatedRig.zyx(rig.lUpperRot[2], 0.0F,    rig.lUpperRot[0]), -1, 0.0f, 0.0f);
            rightArm.setPos(rig.rShoulder[0] + rs[0], rig.rShoulder[1] + rs[1], rig.rShoulder[2] + rs[2]);
            leftArm.setPos(rig.lShoulder[0] + ls[0], rig.lShoulder[1] + ls[1], rig.lShoulder[2] + ls[2]);
            // Copying the rig's angles into right and left replaces every gesture blended above
            // while seated.
            System.arraycopy(rig.rUpperRot, 0, right, 0, 3);
            System.arraycopy(rig.lUpperRot, 0, left, 0, 3);
            rightLeg.setRotation(rig.rThighRot[0], rig.rThighRot[1], rig.rThighRot[2]);
            leftLeg.setRotation(rig.lThighRot[0], rig.lThighRot[1], rig.lThighRot[2]);
        }

        @Override
        public void renderToBuffer(PoseStack pose, VertexConsumer out, int light, int overlay, int color) {
            // seatedNow comes from the last setupAnim. While seated, the rig is drawn in place of
            // the player model parts.
            if (seatedNow) {
                rig.render(pose, out, light, overlay, color);
            } else {
                super.renderToBuffer(pose, out, light, overlay, color);
            }
        }

        /** Writes the arm's end point into {@code out} at {@code at}. */
        private static void fist(ModelPart arm, float side, float[] out, int at) {
            // The 10.2-pixel arm vector is rotated in Z, Y, X order, matching the part's own angle
            // order.
            Vector3f v = new Quaternionf().rotationZYX(arm.zRot, arm.yRot, arm.xRot)
                    .transform(new Vector3f(side, 10.2f, 0.0f));
            out[at] = arm.x + v.x;
            out[at + 1] = arm.y + v.y;
            out[at + 2] = arm.z + v.z;
        }

        private static float smooth(float x) {
            return x * x * (3.0f - 2.0f * x);
        }

        /** How far an arm's pitch is past raised, from 0 to 1. */
        private static float raised(float x) {
            // The weight is 0 at pitch -0.6 and 1 at -1.5. A pitch of -1.57 clamps to 1.
            return Mth.clamp((-x - 0.6f) / 0.9f, 0, 1);
        }

        private static float ease(float t, float in, float hold, float out) {
            if (t < in) return Mth.clamp(t / in, 0, 1);
            if (t < hold) return 1;
            return Mth.clamp(1 - (t - hold) / out, 0, 1);
        }

        /** Eases all three angles toward the target by the same amount. */
        private static void blend(float[] from, float[] to, float k) {
            // A k of 0 keeps the current angles, and 1 reaches the target.
            for (int i = 0; i < 3; i++) from[i] = Mth.lerp(k, from[i], to[i]);
        }

    }
}
