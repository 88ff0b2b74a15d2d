package com.melmelix.ironman.bench.client;

import com.melmelix.client.ShaderCompat;
import com.melmelix.ironman.bench.Tool;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;

import org.joml.Quaternionf;

/**
 * The player-arm tool: while the player is working at the bench, the shown tool is drawn
 * in the right hand and, when the solver asks for it, the spool in the left hand.
 */
public final class BenchToolLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

    // Scale of the tool model in the hand.
    private static final float TOOL_ZOOM = 1.25F;

    public BenchToolLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
        super(parent);
    }

    @Override
    public void render(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player,
                       float limbSwing, float limbSwingAmount, float partial, float age, float headYaw, float headPitch) {
        BenchBody.Body b = BenchBody.posed(player);
        // Nothing while not posed, invisible, or barely working.
        if (b == null || player.isInvisible() || b.work < 0.02F) return;
        BenchBodySolver s = BenchBody.solver(b);
        Tool tool = BenchBody.shownTool(b);
        // The tool grows in with the smoothed grow phase, scaled by how much the player works.
        float grow = b.work * BenchGeo.smooth(b.toolGrow);
        PlayerModel<AbstractClientPlayer> m = getParentModel();
        // These tools are never drawn in the right hand. SPOOL goes only in the left hand below.
        if (tool != Tool.HAND
                && tool != Tool.PRESS
                && tool != Tool.SPOOL
                && grow > 0.01F && m.rightArm.visible) {
            Quaternionf q = s.toolQ;
            // The solder iron gets an extra emissive pass, except during the shader shadow pass.
            boolean glow = tool == Tool.SOLDER_IRON
                    && !ShaderCompat.shadowPass();
            draw(pose, buffers, m.rightArm, s.toolGrip, q, tool, grow, light, false);
            // The second pass draws part selection 1 over the normal pass with the eyes render
            // type.
            if (glow) draw(pose, buffers, m.rightArm, s.toolGrip, q, tool, grow, light, true);
        }
        // the spool is held in the left hand when the solver asks for it
        if (s.spool && b.work > 0.02F && m.leftArm.visible)
            draw(pose, buffers, m.leftArm, s.spoolGrip, s.spoolQ, Tool.SPOOL,
                    b.work, light, false);
    }

    private static void draw(PoseStack pose, MultiBufferSource buffers, ModelPart arm,
                             float[] grip, Quaternionf q, Tool tool,
                             float grow, int light, boolean glow) {
        pose.pushPose();
        // The try/finally keeps the pose stack balanced if emitting throws.
        try {
            arm.translateAndRotate(pose);
            // The grip is in model pixels, with 16 to a block unit.
            pose.translate(grip[0] / 16F, grip[1] / 16F, grip[2] / 16F);
            pose.mulPose(q);
            float s = TOOL_ZOOM * grow;
            pose.scale(s, s, s);
            VertexConsumer vc = buffers.getBuffer(glow
                    ? RenderType.eyes(BenchModels.atlas(0))
                    : RenderType.entityCutoutNoCull(BenchModels.atlas(0)));
            // the emissive pass is drawn at full brightness
            BenchTools.emit(vc, pose.last(), tool, glow ? 1 : 0,
                    glow ? net.minecraft.client.renderer.LightTexture.FULL_BRIGHT : light);
        } finally {
            pose.popPose();
        }
    }
}
