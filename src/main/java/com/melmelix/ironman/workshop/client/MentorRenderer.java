package com.melmelix.ironman.workshop.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.ironman.workshop.CaveMentorEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * The cave mentor: the player model with its own skin, posed sitting with
 * its legs dangling, and drawn lowered so the legs hang below its position.
 */
public class MentorRenderer
        extends HumanoidMobRenderer<CaveMentorEntity, PlayerModel<CaveMentorEntity>> {

private static final ResourceLocation SKIN =
        MelmeLixMod.id("textures/entity/npc/cave_mentor.png");

public MentorRenderer(EntityRendererProvider.Context context) {
    // The 0.4 is the shadow radius; the player model layer is reused, so the skin must follow the
    // player texture layout.
    super(context, new Model(context.bakeLayer(ModelLayers.PLAYER)), 0.4f);
}

@Override
public ResourceLocation getTextureLocation(CaveMentorEntity mentor) {
    return SKIN;
}

@Override
public void render(CaveMentorEntity mentor, float yaw, float partialTicks,
                   PoseStack pose, MultiBufferSource buffers, int packedLight) {
    pose.pushPose();
    // The translate sits inside push/pop so the lowering does not leak into later entities drawn
    // with the same pose stack.
    pose.translate(0.0D, -0.6D, 0.0D); // lower the seated body so the legs hang down
    super.render(mentor, yaw, partialTicks, pose, buffers, packedLight);
    pose.popPose();
}

/** Humanoid pose re-aimed at "sitting on a ledge, legs dangling". */
static final class Model extends PlayerModel<CaveMentorEntity> {

    Model(ModelPart root) {
        super(root, false);
    }

    @Override
    public void setupAnim(CaveMentorEntity mentor, float limbSwing, float limbSwingAmount,
                          float ageInTicks, float netHeadYaw, float headPitch) {
        // Set before calling the superclass so the humanoid pose takes its seated branch; the walk
        // inputs are zeroed so no leg swing is added.
        this.riding = true; // seated hip pose
        super.setupAnim(mentor, 0.0f, 0.0f, ageInTicks, netHeadYaw, headPitch);
        // Head pitch is limited to about -0.5..0.6 radians, then tipped 0.08 further forward.
        this.head.xRot = Mth.clamp(this.head.xRot, -0.5f, 0.6f) + 0.08f;
        this.body.xRot = 0.06f;
        // arms held forward, moving with a slow idle sway
        float sway = Mth.sin(ageInTicks * 0.09f) * 0.06f;
        this.rightArm.xRot = -0.95f + sway;
        this.rightArm.yRot = -0.35f;
        this.rightArm.zRot = 0.0f;
        this.leftArm.xRot = -0.9f - sway;
        this.leftArm.yRot = 0.4f;
        this.leftArm.zRot = 0.0f;
        // seated legs point forward instead of swinging with the walk cycle
        this.rightLeg.xRot = -1.45f;
        this.rightLeg.yRot = 0.12f;
        this.leftLeg.xRot = -1.45f;
        this.leftLeg.yRot = -0.05f;
        this.leftLeg.zRot = 0.08f;
        // The overlay layers must copy after every base part is final, or hat, jacket, sleeves and
        // pants lag behind the posed limbs.
        this.hat.copyFrom(this.head);
        this.jacket.copyFrom(this.body);
        this.rightSleeve.copyFrom(this.rightArm);
        this.leftSleeve.copyFrom(this.leftArm);
        this.rightPants.copyFrom(this.rightLeg);
        this.leftPants.copyFrom(this.leftLeg);
    }
}
}
