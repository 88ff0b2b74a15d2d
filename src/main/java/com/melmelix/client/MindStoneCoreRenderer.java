/*
 * Draws a MindStoneCore as nothing at all, except while it is hurt. Then a full-bright glow quad
 * faces the camera at the middle of its bounding box, and its size and alpha shrink as hurtTime
 * counts down.
 */
package com.melmelix.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.westview.MindStoneCore;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

/** Draws only a glow flash at the core's centre while it is hurt, fading with hurtTime. */
public class MindStoneCoreRenderer extends EntityRenderer<MindStoneCore> {
    private static final ResourceLocation GLOW = MelmeLixMod.id("textures/misc/soft_glow.png");
    public MindStoneCoreRenderer(EntityRendererProvider.Context ctx) { super(ctx); }
    @Override
    public void render(MindStoneCore core, float yaw, float partial, PoseStack pose,
                       MultiBufferSource buffer, int light) {
        if (core.hurtTime <= 0) return;
        pose.pushPose();
        // Raising the pose by half the bounding-box height centres the flash on the body instead
        // of the feet.
        pose.translate(0, core.getBbHeight() / 2f, 0);
        // Applying the camera orientation turns the quad to face the viewer.
        pose.mulPose(entityRenderDispatcher.cameraOrientation());
        VertexConsumer vc = buffer.getBuffer(RenderType.eyes(GLOW));
        // k scales with hurtTime, where 10 gives k = 1, for a size of 1.2 and alpha 0.8; at 5, k =
        // 0.5 gives a size of 0.6 and alpha 0.4.
        float k = core.hurtTime / 10f;
        FxDraw.quad(vc, pose.last(), 1.2f * k, new float[]{1, 1, 1, 0.8f * k}, 15728880);
        // The superclass render is never called, so no name tag is drawn.
        pose.popPose();
    }
    @Override public ResourceLocation getTextureLocation(MindStoneCore e) { return GLOW; }
}
