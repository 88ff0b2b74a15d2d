package com.melmelix.pointbreak.destroyer.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.ShaderCompat;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

/**
 * Thor's lightning eyes: while a player is marked by {@link DestroyerFxClient#thor}, the head is
 * drawn again full bright through an eyes texture, fading with {@link DestroyerFxClient#thorGlow}.
 */
public class ThorEyesLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

    static final ResourceLocation EYES = MelmeLixMod.id("textures/entity/thor_eyes.png");

    public ThorEyesLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
        super(parent);
    }

    @Override
    public void render(PoseStack pose, MultiBufferSource buffers, int light,
                       AbstractClientPlayer player, float limbSwing, float limbSwingAmount,
                       float partial, float age, float headYaw, float headPitch) {
        // No glow in shadow passes or on an invisible player.
        if (ShaderCompat.shadowPass() || player.isInvisible()) return;
        float glow = DestroyerFxClient.thorGlow(player);
        if (glow <= 0F) return;
        // The eyes render type adds light, so the fade is carried in the colour's brightness.
        int c = (int) (255 * glow);
        int color = 0xFF000000 | c << 16 | c << 8 | c;
        getParentModel().head.render(pose, buffers.getBuffer(RenderType.eyes(EYES)),
                LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY, color);
    }
}
