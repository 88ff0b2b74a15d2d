package com.melmelix.mystic.arts.client;

import com.melmelix.client.LateGlow;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/** Player layer that draws nothing itself: during a deferred glow pass it records each arm's
 * world-space pose in {@link HandAnchors} for the effects to attach to. */
public final class ArtsLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

  public ArtsLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
    super(parent);
  }

  @Override
  public void render(
      PoseStack pose, MultiBufferSource buffers, int packedLight, AbstractClientPlayer player,
      float limbSwing, float limbSwingAmount, float partialTick,
      float ageInTicks, float netHeadYaw, float headPitch) {
    // Anchors are recorded only in the deferred glow pass and only for players whose effects want
    // their hands.
    if (LateGlow.deferring() && com.melmelix.mystic.arts.client.ArtsFx.wantsHands(player)) {
      // The pose stack is camera-relative; adding the camera position gives world space.
      Vec3 cam = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
      PlayerModel<AbstractClientPlayer> model = getParentModel();
      // Side 0 is the right arm and side 1 the left; both are recorded each pass.
      for (int side = 0; side < 2; side++) {
        boolean right = side == 0;
        // Push and pop keep the arm transform from leaking into the next arm or later layers.
        pose.pushPose();
        (right ? model.rightArm : model.leftArm).translateAndRotate(pose);
        // The camera translation goes first so the matrix maps model-space points to world space
        // rather than camera-relative space.
        Matrix4f m = new Matrix4f().translate((float) cam.x, (float) cam.y, (float) cam.z)
            .mul(pose.last().pose());
        pose.popPose();
        HandAnchors.recordWorld(player, right, m);
      }
    }
  }
}
