/*
 * Looks up the skin each frame from the client's player list by the astral body's owner, draws it
 * with the wide-armed player model at player scale, and never shows a name tag.
 */
package com.melmelix.client;

import com.melmelix.sanctum.AstralBodyEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.resources.ResourceLocation;

/**
 * Renders an astral body on the player model with its owner's skin, or the
 * default skin when the owner is unknown.
 */
public class AstralBodyRenderer extends LivingEntityRenderer<AstralBodyEntity, PlayerModel<AstralBodyEntity>> {

    public AstralBodyRenderer(EntityRendererProvider.Context ctx) {
        // The false argument asks for the wide-armed model, so owners with slim-armed skins are
        // still drawn with wide arms.
        super(ctx, new PlayerModel<>(ctx.bakeLayer(ModelLayers.PLAYER), false), 0.5f);
    }

    @Override
    public ResourceLocation getTextureLocation(AstralBodyEntity e) {
        var conn = Minecraft.getInstance().getConnection();
        // With no server connection, no owner, or an owner missing from the player list, info
        // stays null and the default skin is used.
        PlayerInfo info = (conn != null && e.owner() != null) ? conn.getPlayerInfo(e.owner()) : null;
        return info == null ? DefaultPlayerSkin.getDefaultTexture() : info.getSkin().texture();
    }

    @Override
    protected boolean shouldShowName(AstralBodyEntity e) {
        return false;
    }

    @Override
    protected void scale(AstralBodyEntity e, PoseStack pose, float partial) {
        pose.scale(0.9375f, 0.9375f, 0.9375f); // same scale as a rendered player
    }
}
