/*
 * Draws the chest-mounted arc reactor of a worn Mark suit on third-person players: render reads
 * the chest slot, resolves it to a MarkSuit, and hands the parent model's body part, the light and
 * the tick age to that mark's design for drawing.
 */
package com.melmelix.ironman.suit.client;

import com.melmelix.ironman.suit.Mark1Armor;
import com.melmelix.ironman.suit.MarkSuit;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.entity.EquipmentSlot;

/** Arc reactor drawn on players wearing a Mark suit's chest piece, in that mark's design. */
public class MarkSuitCoreLayer
        extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

    public MarkSuitCoreLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
        super(parent);
    }

    @Override
    public void render(PoseStack pose, MultiBufferSource buffers, int light,
                       AbstractClientPlayer player, float limbSwing, float limbSwingAmount,
                       float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        // Invisible players get no reactor, even when suited.
        if (player.isInvisible()) return;
        MarkSuit mark = MarkSuit.of(player.getItemBySlot(EquipmentSlot.CHEST));
        // A null mark or a false chest check for this player skips the draw.
        if (mark == null || !mark.chest(player)) return;
        // Passes the result of Mark1Armor.powered for the player.
        MarkSuitLooks.design(mark).drawWornCore(pose, buffers, light, ageInTicks,
                Mark1Armor.powered(player), getParentModel().body);
    }
}
