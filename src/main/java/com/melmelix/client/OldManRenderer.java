package com.melmelix.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.tonsberg.OldManEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.resources.ResourceLocation;

/** The old man: a player-model humanoid in his own skin, lowered into the
 *  ground and held in a fixed seated pose with no animation. */
public class OldManRenderer extends HumanoidMobRenderer<OldManEntity, PlayerModel<OldManEntity>> {
    private static final ResourceLocation SKIN =
            MelmeLixMod.id("textures/entity/npc/tonsberg_old_man.png");

    public OldManRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new Model(ctx.bakeLayer(ModelLayers.PLAYER)), 0.4f);
    }

    @Override public ResourceLocation getTextureLocation(OldManEntity e) { return SKIN; }

    @Override
    public void render(OldManEntity e, float yaw, float partialTick,
                       PoseStack pose, MultiBufferSource buffers, int light) {
        pose.pushPose();
        // Lowering by 0.6 blocks puts the seated model on the ground; the riding pose alone would
        // leave it floating at standing height.
        pose.translate(0, -0.6, 0); // sink the model into the ground
        super.render(e, yaw, partialTick, pose, buffers, light);
        pose.popPose();
    }

    /** Fixed seated posture with the head bowed and turned aside. */
    static final class Model extends PlayerModel<OldManEntity> {
        Model(ModelPart root) { super(root, false); }

        @Override
        public void setupAnim(OldManEntity e, float ls, float lsa, float age, float yaw, float pitch) {
            // riding is set before the super call so the vanilla setup produces the seated legs,
            // which the lines below then adjust.
            riding = true; // the seated leg pose
            // Zeros are passed so no walk, idle, age or head-look motion is applied, whatever the
            // entity is doing.
            super.setupAnim(e, 0, 0, 0, 0, 0);
            head.xRot = 0.62f;  // head bowed
            head.yRot = 0.22f;
            head.zRot = 0.16f;
            body.xRot = 0.08f;
            rightArm.xRot = -0.72f; rightArm.yRot = -0.32f; rightArm.zRot = 0.06f;
            leftArm.xRot = -0.12f;  leftArm.yRot = 0;     leftArm.zRot = -0.22f;
            rightLeg.xRot = -1.45f; rightLeg.yRot = 0.32f;
            leftLeg.xRot = -1.20f;  leftLeg.yRot = -0.22f;
            // The outer layers are copied last so they match the final rotations set above.
            hat.copyFrom(head);
            jacket.copyFrom(body);
            rightSleeve.copyFrom(rightArm); leftSleeve.copyFrom(leftArm);
            rightPants.copyFrom(rightLeg);  leftPants.copyFrom(leftLeg);
        }
    }
}
