/*
 * Adds a forcefield sphere around players for whom ClientFx.has(player, 4) is true, textured and
 * tinted through the space stone's profile. In full mode two shells breathe, spin with age and
 * take opposite age-driven arguments. In low-performance mode one static shell is drawn with
 * coarser arguments.
 */
package com.melmelix.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.gauntlet.GemType;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * A translucent hex forcefield sphere around players with the matching effect: an inner
 * shell and a fainter counter-rotating outer one, or a single static shell in
 * low-performance mode.
 */
public class PowerLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

    private static final ResourceLocation HEX =
            MelmeLixMod.id("textures/misc/forcefield.png");
    private static final float RADIUS = 1.7f;

    public PowerLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
        super(parent);
    }

    @Override
    public void render(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player,
                       float limbSwing, float limbSwingAmount, float partialTick,
                       float ageInTicks, float netHeadYaw, float headPitch) {
        // Nothing has been pushed before this check, so returning early leaves the pose stack
        // unchanged.
        if (!ClientFx.has(player, 4)) {
            return;
        }
        float fx = 1.8133334f;
        if (LowPerf.on()) {
            // One static, more transparent shell — no swirl.
            pose.pushPose();
            // Raises the sphere's centre 0.49 units above the layer's origin; both paths use the
            // same offset.
            pose.translate(0.0f, 0.48766673f, 0.0f);
            FxDraw.sphere(buffers.getBuffer(RenderType.entityTranslucentEmissive(hex())),
                    pose.last(), fx, 12, 8, 6.0f, 4.0f, 0.0f,
                    space(new float[]{0.5f, 0.75f, 1.0f, 0.28f}), LightTexture.FULL_BRIGHT);
            // Popped before returning so the translation does not reach later layers.
            pose.popPose();
            return;
        }
        // The scale factor oscillates between 0.985 and 1.015.
        float breathe = 1.0f + 0.015f * Mth.sin(ageInTicks * 0.25f);

        pose.pushPose();
        pose.translate(0.0f, 0.48766673f, 0.0f);
        // Spins both shells by 1.5 degrees per tick about the vertical axis.
        pose.mulPose(Axis.YP.rotationDegrees(ageInTicks * 1.5f));

        // Both shells share this buffer because they use the same render type.
        VertexConsumer vc = buffers.getBuffer(RenderType.entityTranslucentEmissive(hex()));
        float a = 0.22f;
        float[] tint = space(new float[]{0.45f, 0.7f, 1.0f, a});
        FxDraw.sphere(vc, pose.last(), fx * breathe, 24, 16,
                6.0f, 4.0f, ageInTicks * 0.004f, tint, LightTexture.FULL_BRIGHT);
        // Faint counter-rotating shell for parallax and depth.
        float[] outer = space(new float[]{0.6f, 0.85f, 1.0f, 0.10f});
        // The outer shell is 4% larger, and its age-driven argument runs backwards at 0.006 per
        // tick against the inner shell's 0.004.
        FxDraw.sphere(vc, pose.last(), fx * breathe * 1.04f, 24, 16,
                6.0f, 4.0f, -ageInTicks * 0.006f, outer, LightTexture.FULL_BRIGHT);

        pose.popPose();
    }

    /**
     * The texture is resolved through StoneTextures for the space gem on every call.
     */
    private static ResourceLocation hex() {
        return StoneTextures.of(GemType.SPACE, HEX);
    }

    /** Shifts the colour through the space stone's colour profile. */
    private static float[] space(float[] rgba) {
        return StoneColours.shift(GemType.SPACE, rgba);
    }
}
