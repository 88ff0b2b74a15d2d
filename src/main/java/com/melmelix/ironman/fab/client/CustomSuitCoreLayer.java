/*
 * Adds a player render layer that draws the chest core of a custom suit. It skips invisible
 * players and players without a custom chest piece. Otherwise it reads whether the worn suit is
 * powered and hands the design's look the pose, buffers, light, age and the parent model's body
 * part, so the core follows the torso.
 */
package com.melmelix.ironman.fab.client;

import com.melmelix.ironman.fab.CustomSuitData;
import com.melmelix.ironman.fab.SuitRuntime;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;

/**
 * Draws the core of a custom-built suit on the wearer's chest, lit when the worn suit is powered.
 */
public class CustomSuitCoreLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

    public CustomSuitCoreLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
        super(parent);
    }

    @Override
    public void render(PoseStack pose, MultiBufferSource buffer, int light,
                       AbstractClientPlayer player, float limbSwing, float limbSwingAmount,
                       float partial, float age, float headYaw, float headPitch) {
        // Invisible players get no core drawn.
        if (player.isInvisible()) {
            return;
        }
        CustomSuitData chest = SuitRuntime.chest(player);
        if (chest == null) {
            return;
        }
        // When there is no worn-suit state, the core is drawn unpowered.
        boolean powered = SuitRuntime.worn(player).map(ws -> ws.powered()).orElse(false);
        FabLooks.look(chest.designId()).drawWornCore(pose, buffer, light, age, powered, this.getParentModel().body);
    }

}
