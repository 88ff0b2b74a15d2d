/*
 * Renders a Hydra soldier with the player model and a fixed skin. The nested model first runs the
 * vanilla humanoid animation. Only while the entity reports it is aiming, it then overrides both
 * arms to follow the head's pitch and yaw, and copies the result onto the sleeve layers.
 */
package com.melmelix.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.hydra.HydraSoldierEntity;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/** A Hydra soldier: a player-model humanoid in the Hydra uniform skin, both arms levelled while it aims. */
public class HydraSoldierRenderer extends HumanoidMobRenderer<HydraSoldierEntity, PlayerModel<HydraSoldierEntity>> {
    private static final ResourceLocation SKIN =
            MelmeLixMod.id("textures/entity/npc/hydra_soldier.png");

    public HydraSoldierRenderer(EntityRendererProvider.Context ctx) {
        // The false flag builds the wide-armed player model rather than the slim one, and 0.5 is
        // the shadow radius.
        super(ctx, new Model(ctx.bakeLayer(ModelLayers.PLAYER)), 0.5F);
    }

    @Override public ResourceLocation getTextureLocation(HydraSoldierEntity e) { return SKIN; }

    /** The vanilla walk, then both arms raised along the head's aim while aiming. */
    static final class Model extends PlayerModel<HydraSoldierEntity> {
        Model(ModelPart root) { super(root, false); }

        @Override
        public void setupAnim(HydraSoldierEntity e, float ls, float lsa, float age, float yaw, float pitch) {
            super.setupAnim(e, ls, lsa, age, yaw, pitch);
            if (!e.aiming()) return;
            // A rotation of minus half pi lifts the arm straight forward, and adding the head
            // pitch makes it track the look: a head pitch of 0.3 gives -1.27.
            rightArm.xRot = -Mth.HALF_PI + head.xRot;
            // The yaw offsets, -0.1 here and 0.5 on the left arm, match vanilla's bow-and-arrow
            // arm pose.
            rightArm.yRot = -0.1F + head.yRot;
            leftArm.xRot = -Mth.HALF_PI + head.xRot;
            leftArm.yRot = 0.5F + head.yRot;
            // The sleeves are separate parts, so without these copies they would stay in the walk
            // pose while the arms aim.
            rightSleeve.copyFrom(rightArm);
            leftSleeve.copyFrom(leftArm);
        }
    }
}
