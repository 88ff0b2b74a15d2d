package com.melmelix.earth10005.client;

import com.melmelix.ironman.suit.client.SuitOverlays;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;

/**
 * While a closed helmet is worn, draws the player's own eyes, cut from the
 * face of the skin and scaled down, just in front of the head.
 */
public final class MaskEyesLayer
        extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

    /**
     * The eye patch on the skin's face, in pixels: x out from the face's
     * centre line, y up from its bottom edge.
     */
    private static final float SKIN_X0 = 0.5f;
    /**
     * The patch is 3 by 2 skin pixels.
     */
    private static final float SKIN_X1 = 3.5f;
    private static final float SKIN_Y0 = 2.5f;
    private static final float SKIN_Y1 = 4.5f;

    /** Size of the drawn eyes against the skin's. */
    private static final float SCALE = 0.7f;

    /** One eye's centre on the head, in pixels; the other mirrors it. */
    private static final float AT_X = 1.9f;
    /**
     * Measured downward from the head's pivot, since the head's y axis points down.
     */
    private static final float AT_Y = 5.3f;

    /** Distance of the eyes in front of the head's centre, in pixels. */
    private static final float Z = 4.36f;

    /** Grey level the eyes are tinted with. */
    private static final int SHADE = 183;

    public MaskEyesLayer(final RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
        super(parent);
    }

    @Override
    public void render(final PoseStack pose, final MultiBufferSource buffers, final int light,
                       final AbstractClientPlayer player, final float limbSwing, final float limbSwingAmount,
                       final float partialTick, final float ageInTicks, final float faceYaw, final float facePitch) {
        // Eyes are drawn only with a closed helmet, and never on an invisible player.
        if (player.isInvisible() || !SuitOverlays.closeHelmet(player)) {
            return;
        }

        // No-cull, so the quads show whichever way their corners wind on the mirrored side.
        final VertexConsumer vc = buffers.getBuffer(RenderType.entityCutoutNoCull(player.getSkin().texture()));
        final int overlay = LivingEntityRenderer.getOverlayCoords(player, 0f);

        pose.pushPose();
        ((PlayerModel<?>) getParentModel()).head.translateAndRotate(pose);
        final PoseStack.Pose p = pose.last();
        // One pass for side 1, then one for side -1, which mirrors x and the skin's u.
        for (int side = 1; side >= -1; side -= 2) {
            corner(vc, p, side, SKIN_X0, SKIN_Y0, light, overlay);
            corner(vc, p, side, SKIN_X1, SKIN_Y0, light, overlay);
            corner(vc, p, side, SKIN_X1, SKIN_Y1, light, overlay);
            corner(vc, p, side, SKIN_X0, SKIN_Y1, light, overlay);
        }
        pose.popPose();
    }

    private static void corner(final VertexConsumer vc, final PoseStack.Pose p, final int side,
                               final float sx, final float sy, final int light, final int overlay) {
        // 2 is the centre of the patch across, so each eye is scaled about its own centre; for
        // example, sx 0.5 gives 1.9 - 1.05 = 0.85.
        final float x = side * (AT_X + (sx - 2f) * SCALE);
        final float y = AT_Y + (sy - 3.5f) * SCALE;
        // The face spans skin x 8 to 16, with its centre line at 12; the skin is taken as 64
        // pixels wide.
        final float u = (8f + side * sx + 4f) / 64f;
        // The face's bottom edge is at skin y 16; y counts upward from there.
        final float v = (16f - sy) / 64f;
        // The pose's y points down and z points out of the back, so y and Z are negated to sit in
        // front of the face.
        vc.addVertex(p, x / 16f, -y / 16f, -Z / 16f)
                .setColor(SHADE, SHADE, SHADE, 255)
                .setUv(u, v)
                .setOverlay(overlay)
                .setLight(light)
                .setNormal(p, 0f, 0f, -1f);
    }
}
