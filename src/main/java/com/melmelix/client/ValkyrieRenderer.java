package com.melmelix.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.valkyrie.ValkyrieEntity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;

/**
 * A Valkyrie: a player model with a per-entity skin and player-style armour
 * drawn from whatever sits in its armour slots. The spear arm is raised or
 * lowered depending on the current action.
 */
public class ValkyrieRenderer extends HumanoidMobRenderer<ValkyrieEntity, PlayerModel<ValkyrieEntity>> {

    public ValkyrieRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new Model(ctx.bakeLayer(ModelLayers.PLAYER)), 0.5f);
        addLayer(new HumanoidArmorLayer<>(this,
                new HumanoidModel<>(ctx.bakeLayer(ModelLayers.PLAYER_INNER_ARMOR)),
                new HumanoidModel<>(ctx.bakeLayer(ModelLayers.PLAYER_OUTER_ARMOR)),
                ctx.getModelManager()));
    }

    private static final Map<String, ResourceLocation> SKINS =
            new HashMap<>();

    @Override
    public ResourceLocation getTextureLocation(ValkyrieEntity e) {
        // Skin locations are cached per name so a ResourceLocation is not rebuilt every frame. The
        // map only grows and is accessed from the render thread.
        return SKINS.computeIfAbsent(e.skinName(),
                n -> MelmeLixMod.id("textures/entity/npc/" + n + ".png"));
    }

    /** Player model with the spear arm posed per action; a captain holds it in
     *  the left hand. */
    static final class Model extends PlayerModel<ValkyrieEntity> {
        Model(ModelPart root) { super(root, false); }

        @Override
        public void setupAnim(ValkyrieEntity e, float limbSwing, float limbSwingAmount,
                              float ageInTicks, float netHeadYaw, float headPitch) {
            super.setupAnim(e, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
            boolean capt = e.isCaptain();
            ModelPart arm = capt ? leftArm : rightArm;
            // Action 1 raises the arm overhead; half of the swing angle is kept so the arm still
            // sways slightly.
            if (e.action() == 1) {
                // arm raised over the head
                arm.xRot = arm.xRot * 0.5f - (float) Math.PI;
                arm.yRot = 0;
            } else if (attackTime <= 0 && !e.isAggressive() && !e.isPassenger()
                    && (e.action() == 2 || limbSwingAmount < 0.1f)
                    && !e.getItemBySlot(capt ? EquipmentSlot.OFFHAND
                        : EquipmentSlot.MAINHAND).isEmpty()) {
                // carrying the held item slightly forward while at rest
                arm.xRot = -0.35f;
                arm.yRot = 0;
            }
            // Only the sleeves are synced, because only the arms are overridden here.
            rightSleeve.copyFrom(rightArm);
            leftSleeve.copyFrom(leftArm);
        }
    }
}
