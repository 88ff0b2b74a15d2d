/*
 * Draws the Doom entity on the vanilla player mesh and never shows its name tag.
 * DoomModel.setupAnim sets the arm and leg angles each frame from the entity's pose id and pose
 * age, blending scripted targets over a relaxed stance and adding kneeling for poses 6 and 7.
 * Plates then copies the posed arms and body onto extra armor boxes, followed by the worn-armor
 * layer. setupRotations adds a tumble and roll about the body's middle, and render finishes with
 * DoomCloak.
 */
package com.melmelix.battleworld.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.battleworld.DoomEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.model.HumanoidArmorModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * Renders Doom on the player mesh with scripted arm and leg poses, an extra layer of
 * armor plates, worn armor and a cloak.
 */
public class DoomRenderer extends LivingEntityRenderer<DoomEntity, DoomRenderer.DoomModel> {

    public static final ResourceLocation SKIN = MelmeLixMod.id("textures/entity/doom/doom.png");
    public static final ResourceLocation ARMOR = MelmeLixMod.id("textures/entity/doom/doom_armor.png");

    public DoomRenderer(EntityRendererProvider.Context context) {
        // 0.55 is the shadow radius, and layers draw in the order they are added, so the plates go
        // before the worn armor.
        super(context, new DoomModel(context.bakeLayer(ModelLayers.PLAYER)), 0.55f);
        addLayer(new Plates(this));
        addLayer(new HumanoidArmorLayer<>(this, new HumanoidArmorModel<>(
                context.bakeLayer(ModelLayers.PLAYER_INNER_ARMOR)),
                new HumanoidArmorModel<>(context.bakeLayer(ModelLayers.PLAYER_OUTER_ARMOR)),
                context.getModelManager()));
    }

    @Override
    public ResourceLocation getTextureLocation(DoomEntity entity) {
        return SKIN;
    }

    /** Applies the entity's tumble and roll, pivoting about the middle of the body. */
    @Override
    protected void setupRotations(DoomEntity e, PoseStack pose, float bob, float yBodyRot,
                                  float partial, float scale) {
        // Tumble and roll are applied after the standard body rotations, so they turn the
        // already-facing body.
        super.setupRotations(e, pose, bob, yBodyRot, partial, scale);
        float tumble = e.tumble(partial);
        float roll = e.roll(partial);
        if (tumble != 0f || roll != 0f) {
            // Moving up 0.9 blocks, rotating and moving back puts the pivot at the body's middle
            // instead of the feet. rotation() takes radians, and the whole block is skipped when
            // both angles are zero.
            pose.translate(0, 0.9f, 0);
            pose.mulPose(Axis.XP.rotation(tumble));
            pose.mulPose(Axis.ZP.rotation(roll));
            pose.translate(0, -0.9f, 0);
        }
    }

    @Override
    public void render(DoomEntity e, float yaw, float partial, PoseStack pose,
                       MultiBufferSource buffer, int light) {
        super.render(e, yaw, partial, pose, buffer, light);
        // The cloak is drawn after the body and its layers, starting from the entity's base
        // transform.
        DoomCloak.render(e, pose, buffer, light, partial);
    }

    @Override
    protected boolean shouldShowName(DoomEntity entity) {
        return false;
    }

    /** The player mesh, posed from the entity's pose id and pose age. */
    public static final class DoomModel extends PlayerModel<DoomEntity> {

        DoomModel(ModelPart root) {
            // false selects the wide-arm player mesh rather than the slim one.
            super(root, false);
        }

        @Override
        public void setupAnim(DoomEntity e, float limbSwing, float limbSwingAmount,
                              float age, float headYaw, float headPitch) {
            // No walking limb swing: he stands still.
            super.setupAnim(e, 0f, 0f, age, headYaw, headPitch);
            // super still sets the leg angles, so these overwrite them with a fixed stance before
            // any pose changes them.
            rightLeg.xRot = 0f;
            leftLeg.xRot = 0f;
            rightLeg.zRot = 0.03f;      // feet slightly apart
            leftLeg.zRot = -0.03f;
            // breathe swings by ±0.025 radians with a period of about 126 ticks (2π / 0.05),
            // widening and narrowing both arms together.
            float breathe = Mth.sin(age * 0.05f) * 0.025f;

            // Relaxed: arms out from the sides with a slow breath. Poses are blended in.
            float[] right = {-0.12f, 0.0f, 1.12f + breathe};
            float[] left = {-0.12f, 0.0f, -1.12f - breathe};
            // The age here is tick count plus partial tick, so age - tickCount recovers the
            // partial tick, and poseAge gets the same interpolation factor the camera uses.
            float t = e.poseAge(age - e.tickCount);
            switch (e.poseId()) {
                case 1 -> {     // right arm raised forward
                    // ease(t, 2, 8, 4) ramps in over 2 ticks, holds until t = 8 and falls back to
                    // 0 by t = 12. At t = 10, k is 0.5, halfway between the relaxed arm and the
                    // raised one.
                    float k = ease(t, 2f, 8f, 4f);
                    blend(right, new float[]{-1.55f, -0.12f, 0.05f}, k);
                }
                case 2 -> {     // left arm raised, sweeping across
                    float k = ease(t, 1.5f, 7f, 5f);
                    // The target's yaw moves from 1.00 to -0.75 over the first 5 ticks, which
                    // gives the sweep across the body while the blend weight rises.
                    blend(left, new float[]{-1.35f, Mth.lerp(Mth.clamp(t / 5f, 0f, 1f), 1.00f, -0.75f), 0f}, k);
                }
                case 3 -> {     // right arm held out, trembling
                    float tremble = Mth.sin(age * 2.7f) * 0.035f;
                    // A hold of 999 keeps full weight until t = 999, and the out time of 1 drops
                    // it to 0 one tick later.
                    blend(right, new float[]{-1.57f + tremble, -0.08f, 0.04f - tremble}, ease(t, 2f, 999f, 1f));
                }
                case 4 -> {     // left arm raised forward
                    float k = ease(t, 4f, 18f, 6f);
                    blend(left, new float[]{-1.60f, 0.12f, 0.0f}, k);
                }
                default -> { }
            }

            // kneel weights the kneeling stance, from 0 when standing to 1 when fully down.
            float kneel = 0f;
            if (e.poseId() == 5) {
                // Arms forward and together, legs raised, head bowed.
                right = new float[]{-1.25f, 0.45f, 0.15f};
                left = new float[]{-1.25f, -0.45f, -0.15f};
                rightLeg.xRot = -1.45f;
                leftLeg.xRot = -1.3f;
                rightLeg.zRot = 0.06f;
                leftLeg.zRot = -0.06f;
                head.xRot = 0.6f;
                hat.xRot = 0.6f;
            } else if (e.poseId() == 6) {
                // Drops to a kneel...
                kneel = Mth.clamp(t / 2f, 0f, 1f);
            } else if (e.poseId() == 7) {
                // ...and eases back up out of it.
                float r = Mth.clamp(t / 16f, 0f, 1f);
                // This is the smoothstep of the rise: at t = 8, r = 0.5 and kneel = 0.5, and by t
                // = 16 kneel is 0.
                kneel = 1f - r * r * (3f - 2f * r);
            }
            if (kneel > 0f) {
                // Model y grows downward, so adding drop lowers every part together, by about
                // 0.375 blocks at full kneel.
                float drop = 6f * kneel;     // model pixels
                head.y += drop;
                hat.y += drop;
                body.y += drop;
                jacket.y += drop;
                rightArm.y += drop;
                leftArm.y += drop;
                rightLeg.y += drop;
                leftLeg.y += drop;
                // Lerping from the base stance folds the legs gradually, reaching -1.05 and 1.05
                // at full kneel.
                rightLeg.xRot = Mth.lerp(kneel, rightLeg.xRot, -1.05f);
                leftLeg.xRot = Mth.lerp(kneel, leftLeg.xRot, 1.05f);
                rightLeg.zRot = Mth.lerp(kneel, rightLeg.zRot, 0.05f);
                leftLeg.zRot = Mth.lerp(kneel, leftLeg.zRot, -0.05f);
                head.xRot = Mth.lerp(kneel, head.xRot, 0.45f);
                // The hat is kept equal to the head so the outer head layer stays aligned.
                hat.xRot = head.xRot;
                blend(right, new float[]{-0.5f, -0.1f, 0.05f}, kneel);
                blend(left, new float[]{0.55f, 0.0f, -0.35f}, kneel);
            }

            // The arrays reach the model parts only here, after all blending is done.
            rightArm.xRot = right[0];
            rightArm.yRot = right[1];
            rightArm.zRot = right[2];
            leftArm.xRot = left[0];
            leftArm.yRot = left[1];
            leftArm.zRot = left[2];
            // The outer skin layers follow the posed limbs.
            rightSleeve.copyFrom(rightArm);
            leftSleeve.copyFrom(leftArm);
            rightPants.copyFrom(rightLeg);
            leftPants.copyFrom(leftLeg);
        }

        /** 0 -> 1 over `in`, then hold until `hold`, then back to 0 over `out`. */
        private static float ease(float t, float in, float hold, float out) {
            // Results stay within 0..1, and a negative t clamps to 0. For example, ease(t, 4, 18,
            // 6) is 0.5 at t = 2, 1 from 4 to 18, and 0 from t = 24.
            if (t < in) return Mth.clamp(t / in, 0f, 1f);
            if (t < hold) return 1f;
            return Mth.clamp(1f - (t - hold) / out, 0f, 1f);
        }

        private static void blend(float[] from, float[] to, float k) {
            // This mutates from in place, which is why right and left are new arrays on every
            // setupAnim call.
            for (int i = 0; i < 3; i++) from[i] = Mth.lerp(k, from[i], to[i]);
        }
    }

    /**
     * Armor plates (pauldrons, cuffs and a belt) drawn with doom_armor.png. Each piece
     * copies its limb's pose every frame, so it moves with the arms and body.
     */
    static final class Plates extends RenderLayer<DoomEntity, DoomModel> {

        private final ModelPart rightPauldron;
        private final ModelPart leftPauldron;
        private final ModelPart rightCuff;
        private final ModelPart leftCuff;
        private final ModelPart belt;

        Plates(RenderLayerParent<DoomEntity, DoomModel> parent) {
            super(parent);
            MeshDefinition mesh = new MeshDefinition();
            PartDefinition root = mesh.getRoot();
            // Every box is inflated by 0.15 on each side, so each plate is slightly larger than
            // its listed size.
            CubeDeformation plate = new CubeDeformation(0.15f);
            // Box coordinates are in the owning limb's local space, because each part later copies
            // its limb's pivot and rotation. The left pieces are shifted by 2 to match the left
            // arm's offset.
            root.addOrReplaceChild("right_pauldron", CubeListBuilder.create()
                    .texOffs(0, 0).addBox(-4f, -3f, -3f, 6, 4, 6, plate), PartPose.ZERO);
            root.addOrReplaceChild("left_pauldron", CubeListBuilder.create()
                    .texOffs(0, 10).addBox(-2f, -3f, -3f, 6, 4, 6, plate), PartPose.ZERO);
            root.addOrReplaceChild("right_cuff", CubeListBuilder.create()
                    .texOffs(24, 0).addBox(-3.5f, 5.5f, -2.5f, 5, 4, 5, plate), PartPose.ZERO);
            root.addOrReplaceChild("left_cuff", CubeListBuilder.create()
                    .texOffs(24, 10).addBox(-1.5f, 5.5f, -2.5f, 5, 4, 5, plate), PartPose.ZERO);
            root.addOrReplaceChild("belt", CubeListBuilder.create()
                    .texOffs(0, 20).addBox(-4.5f, 9f, -2.5f, 9, 2, 5, plate), PartPose.ZERO);
            // 64 by 32 is the texture size that the texOffs values index into.
            ModelPart baked = LayerDefinition.create(mesh, 64, 32).bakeRoot();
            rightPauldron = baked.getChild("right_pauldron");
            leftPauldron = baked.getChild("left_pauldron");
            rightCuff = baked.getChild("right_cuff");
            leftCuff = baked.getChild("left_cuff");
            belt = baked.getChild("belt");
        }

        @Override
        public void render(PoseStack pose, MultiBufferSource buffer, int light, DoomEntity e,
                           float limbSwing, float limbSwingAmount, float partial,
                           float age, float headYaw, float headPitch) {
            if (e.isInvisible()) return;
            DoomModel model = getParentModel();
            // setupAnim runs before layers render, so copyFrom picks up this frame's pivot and
            // rotations. The pauldron and cuff on each side both follow the whole arm.
            rightPauldron.copyFrom(model.rightArm);
            rightCuff.copyFrom(model.rightArm);
            leftPauldron.copyFrom(model.leftArm);
            leftCuff.copyFrom(model.leftArm);
            belt.copyFrom(model.body);
            // With 0 for the white flash, the overlay still carries the red tint while the entity
            // is hurt or dying, matching the body.
            int overlay = LivingEntityRenderer.getOverlayCoords(e, 0);
            // All five plates share one cutout buffer that does not cull back faces.
            VertexConsumer vc = buffer.getBuffer(RenderType.entityCutoutNoCull(ARMOR));
            rightPauldron.render(pose, vc, light, overlay);
            leftPauldron.render(pose, vc, light, overlay);
            rightCuff.render(pose, vc, light, overlay);
            leftCuff.render(pose, vc, light, overlay);
            belt.render(pose, vc, light, overlay);
        }
    }
}
