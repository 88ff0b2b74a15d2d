/*
 * Render layer added to player renderers that draws the player's skin face for a faceplate
 * animation. It draws only when the player is not invisible, the faceplate amount for this frame
 * is above zero, and the head item resolves to a suit design. It then calls FaceplatePose.drawFace
 * inside the model head's transform, using the design's head parameters.
 */
package com.melmelix.ironman.suitfx.mask.client;

import com.melmelix.ironman.suit.client.FaceplatePose;
import com.melmelix.ironman.suit.client.SuitDesign;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;

public class FaceplateLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
   public FaceplateLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
      super(parent);
   }

   @Override
   public void render(PoseStack pose, MultiBufferSource buffer, int light, AbstractClientPlayer player, float limbSwing, float limbSwingAmount, float partial, float age, float headYaw, float headPitch) {
      if(!player.isInvisible()) {
         // Players with no animation entry get 0 here, so the helmet lookup is skipped.
         if(!(FaceplateClient.amount(player, partial) <= 0.0F)) {
            SuitDesign look = FaceplateClient.helmetLook(player);
            if(look != null) {
               pose.pushPose();
               // Uses the head part's transform so the face follows head rotation; push and pop
               // stop it from reaching later layers.
               this.getParentModel().head.translateAndRotate(pose);
               FaceplatePose.drawFace(pose, buffer, light, player.getSkin().texture(), look.params.head());
               pose.popPose();
            }
         }
      }
   }
}
