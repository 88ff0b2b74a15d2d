/*
 * Renders the insurgent mob with the standard player model layer, a single fixed skin and a 0.5
 * shadow radius. The nested model runs the usual player animation and then overrides both arms
 * with an aiming pose.
 */
package com.melmelix.ironman.workshop.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.ironman.story.InsurgentEntity;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/** Basic player model; raises both arms to aim while it has a target or is aggressive and holds an item. */
public class InsurgentRenderer extends HumanoidMobRenderer<InsurgentEntity, PlayerModel<InsurgentEntity>> {
    private static final ResourceLocation SKIN = MelmeLixMod.id("textures/entity/npc/insurgent.png");

    public InsurgentRenderer(EntityRendererProvider.Context context) {
        super(context, new Model(context.bakeLayer(ModelLayers.PLAYER)), 0.5f);
    }

    @Override public ResourceLocation getTextureLocation(InsurgentEntity entity) {
        return SKIN;
    }

    static final class Model extends PlayerModel<InsurgentEntity> {
        /**
         * The false argument selects the wide-arm player model rather than the slim one.
         */
        Model(ModelPart root) { super(root, false); }

        @Override public void setupAnim(InsurgentEntity entity, float walkAnim, float walkAmount, float ageInTicks,
                float netHeadYaw, float headPitch) {
            super.setupAnim(entity, walkAnim, walkAmount, ageInTicks, netHeadYaw, headPitch);
            // The vanilla pose is kept unless the mob both holds something in its main hand and
            // has a target or is aggressive.
            if ((entity.getTarget() == null && !entity.isAggressive()) || entity.getMainHandItem().isEmpty()) return;
            // Adding the head pitch, in radians, to both arms makes the aim follow where the head
            // looks up or down. A base of about -1.4 rad swings each arm forward to roughly
            // horizontal.
            float pitch = headPitch * Mth.DEG_TO_RAD;
            rightArm.xRot = -1.45f + pitch;
            // Both arms also turn with the head's yaw, with the left arm turned 0.45 rad against
            // the right arm's -0.10.
            rightArm.yRot = -0.10f + head.yRot;
            leftArm.xRot = -1.40f + pitch;
            leftArm.yRot = 0.45f + head.yRot;
            // The sleeves are separate overlay parts, so they must copy the new arm rotations or
            // they would stay in the vanilla pose.
            rightSleeve.copyFrom(rightArm);
            leftSleeve.copyFrom(leftArm);
        }
    }
}
