package com.melmelix.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.ronan.RonanEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * Ronan the Accuser on the player model, his arms following his pose (the rod raised, slammed
 * down or aimed, the orb offered), kneeling when fallen and fading out in the final fade.
 */
public class RonanRenderer extends HumanoidMobRenderer<RonanEntity, PlayerModel<RonanEntity>> {
    private static final ResourceLocation SKIN =
            MelmeLixMod.id("textures/entity/npc/ronan.png");

    public RonanRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new Model(ctx.bakeLayer(ModelLayers.PLAYER)), 0.7F);
    }

    @Override public ResourceLocation getTextureLocation(RonanEntity e) { return SKIN; }

    @Override
    protected RenderType getRenderType(RonanEntity e, boolean visible, boolean trans, boolean glow) {
        // Translucent once he starts to fade.
        if (e.presence(0F) < 1F) return RenderType.entityTranslucent(SKIN);
        return super.getRenderType(e, visible, trans, glow);
    }

    @Override
    public void render(RonanEntity e, float yaw, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int light) {
        // Nothing is drawn once he has faded out.
        if (e.presence(partialTick) <= 0.02F) return;
        ((Model) model).alpha = Math.min(e.presence(partialTick), 1F);
        pose.pushPose();
        // Kneeling lowers the body so the knees rest on the ground.
        if (e.kneeling()) pose.translate(0, -0.45 * e.getScale(), 0);
        super.render(e, yaw, partialTick, pose, buffers, light);
        pose.popPose();
    }

    /** The arms set by his pose after the vanilla walk. */
    static final class Model extends PlayerModel<RonanEntity> {
        float alpha = 1F;

        Model(ModelPart root) { super(root, false); }

        @Override
        public void renderToBuffer(PoseStack pose, VertexConsumer buf, int light, int overlay, int color) {
            // The alpha byte of the colour is scaled by the fade.
            super.renderToBuffer(pose, buf, light, overlay, Math.round((color >>> 24) * alpha) << 24 | color & 0xFFFFFF);
        }

        @Override
        public void setupAnim(RonanEntity e, float ls, float lsa, float age, float yaw, float pitch) {
            riding = e.kneeling();
            super.setupAnim(e, ls, lsa, age, yaw, pitch);
            switch (e.pose()) {
                case RonanEntity.ACT_RAISE -> {
                    rightArm.xRot = -Mth.PI;
                    rightArm.zRot = 0.1F;
                }
                case RonanEntity.ACT_SLAM -> rightArm.xRot = -0.4F;
                case RonanEntity.ACT_AIM -> {
                    rightArm.xRot = -Mth.HALF_PI + head.xRot;
                    rightArm.yRot = head.yRot;
                }
                case RonanEntity.ACT_OFFER -> {
                    leftArm.xRot = -1.25F;
                    leftArm.yRot = 0.2F;
                }
                default -> { }
            }
            if (e.kneeling()) {
                // One knee down, head bowed.
                rightLeg.xRot = -1.5F;
                leftLeg.xRot = -0.2F;
                head.xRot = 0.5F;
            }
            hat.copyFrom(head);
            jacket.copyFrom(body);
            rightSleeve.copyFrom(rightArm); leftSleeve.copyFrom(leftArm);
            rightPants.copyFrom(rightLeg);  leftPants.copyFrom(leftLeg);
        }
    }
}
