package com.melmelix.ironman.workshop.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.ironman.workshop.CaptiveTechnicianEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.resources.ResourceLocation;

/** The captive technician, rendered in a fixed seated pose. */
public class TechnicianRenderer
        extends HumanoidMobRenderer<CaptiveTechnicianEntity, PlayerModel<CaptiveTechnicianEntity>> {

    /**
     * Shared by every technician; getTextureLocation always returns this one skin.
     */
    private static final ResourceLocation SKIN =
            MelmeLixMod.id("textures/entity/npc/captive_technician.png");

    public TechnicianRenderer(EntityRendererProvider.Context context) {
        // Bakes the vanilla player layer so the wide-arm PlayerModel parts exist; 0.4 is the
        // shadow radius.
        super(context, new Model(context.bakeLayer(ModelLayers.PLAYER)), 0.4F);
    }

    @Override
    public ResourceLocation getTextureLocation(CaptiveTechnicianEntity e) {
        return SKIN;
    }

    @Override
    public void render(CaptiveTechnicianEntity e, float yaw, float partial,
                       PoseStack pose, MultiBufferSource buffers, int light) {
        // The riding pose alone leaves the model floating, so lower the whole
        // render by 0.6 blocks.
        pose.pushPose();
        // Applied inside push/pop so the offset affects only this entity and not what renders
        // after it.
        pose.translate(0D, -0.6D, 0D);
        super.render(e, yaw, partial, pose, buffers, light);
        pose.popPose();
    }

    /** PlayerModel posed seated, head bowed and arms held out. */
    static final class Model extends PlayerModel<CaptiveTechnicianEntity> {
        Model(ModelPart root) {
            super(root, false); // wide (non-slim) arms
        }

        @Override
        public void setupAnim(CaptiveTechnicianEntity e, float limbSwing, float limbSwingAmount,
                              float age, float headYaw, float headPitch) {
            this.riding = true;           // seated legs
            // Zeroed inputs make the vanilla pass produce a still seated base, which the fixed
            // angles below then override.
            super.setupAnim(e, 0F, 0F, 0F, 0F, 0F); // ignore movement and look input

            head.xRot = 0.7F;             // head bowed
            head.yRot = -0.18F;
            head.zRot = -0.2F;
            body.xRot = 0.1F;             // slumped a touch

            rightArm.xRot = -0.75F;       // forearm held out in front
            rightArm.yRot = -0.3F;
            rightArm.zRot = 0.05F;
            leftArm.xRot = -2.75F;        // left arm raised high
            leftArm.yRot = 0.1F;
            leftArm.zRot = -0.35F;

            rightLeg.xRot = -1.4F;        // seated
            rightLeg.yRot = 0.25F;
            leftLeg.xRot = -1.3F;
            leftLeg.yRot = -0.3F;

            // The outer layers must copy the final inner-part angles, or hat, jacket, sleeves and
            // pants would stay in the vanilla pose.
            hat.copyFrom(head);
            jacket.copyFrom(body);
            rightSleeve.copyFrom(rightArm);
            leftSleeve.copyFrom(leftArm);
            rightPants.copyFrom(rightLeg);
            leftPants.copyFrom(leftLeg);
        }
    }
}
